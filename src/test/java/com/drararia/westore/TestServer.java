package com.drararia.westore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.drararia.westore.activity.AgentActivity;
import com.veltanor.androidclient.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

/** Test helper: the server stand-in, and the app's screens opened as the app opens them. */
public class TestServer {

	/** Starts the server once, points the app at it and reloads its seed data. */
	public static void reset() {
		System.setProperty("westore.server", ShopServer.startShared());
		ShopServer.reset();
	}

	/** Idles the main looper (where answers arrive) until cond holds; fails after 15 s. */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Idles the main looper until the server has had no request for a while (the screen's loads are in). */
	public static void settle() {
		int last = -2;
		long end = System.currentTimeMillis() + 15000;
		for (int still = 0; still < 10 && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				break;
			}
			int answered = ShopServer.answered();
			still = answered >= 0 && answered == last ? still + 1 : 0;
			last = answered;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen of code, opened like AgentActivity.intentForFragment does, with extras added. */
	public static AgentActivity open(int code, Bundle extras) {
		Intent intent = AgentActivity.intentForFragment(RuntimeEnvironment.getApplication(), code);
		if (extras != null) {
			intent.putExtras(extras);
		}
		AgentActivity activity = Robolectric.buildActivity(AgentActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T fragment(Activity activity) {
		return (T) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.do_activity_fragment);
	}

	/** The next activity the app started from activity, or null. */
	public static Intent startedIntent(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Logs in through the app's own login screen. */
	public static void login(String username, String password) {
		final AgentActivity login = open(262, null);
		((EditText) login.findViewById(R.id.account_login_username)).setText(username);
		((EditText) login.findViewById(R.id.account_login_passwd)).setText(password);
		login.findViewById(R.id.account_login_submit_button).performClick();
		waitFor("login", () -> login.isFinishing());
	}
}
