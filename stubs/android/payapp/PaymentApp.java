package payapp;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Stand-in for the third-party payment app that a recharge is handed to (a billing service, which
 * cannot be had here). It pays nothing: every order it is given stays unpaid, unless a test's own
 * call has said that the next one is paid.
 */
public class PaymentApp {

	private static boolean sPayNext;

	/** For tests only: the next order handed over is reported paid. */
	public static void payNextForTest() {
		sPayNext = true;
	}

	/** Returns whether the order was paid. */
	public static boolean pay(Activity activity, JSONObject order) {
		boolean paid = sPayNext;
		sPayNext = false;
		return paid;
	}
}
