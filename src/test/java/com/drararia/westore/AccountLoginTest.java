/*
 * Robolectric tests of the login screen: a correct login finishes with RESULT_OK, stores the
 * member and sends the login broadcast, while empty fields, a wrong password and a member without
 * a shop keep the screen open.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.drararia.westore.activity.AgentActivity;
import com.veltanor.androidclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen (262). */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest extends AccountTestBase {

	/**
	 * Set by the receiver when the login broadcast arrives.
	 */
	private final boolean[] broadcast = new boolean[1];

	@Test
	public void loginStoresTheUserAndReturnsOk() {
		// Registered before the submit so the broadcast sent on success is caught.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcast[0] = true;
			}
		}, new IntentFilter("ACTION_USER_LOGINED"));
		final Activity a = submit("demo", "123456");
		TestServer.waitFor("logged in", a::isFinishing);
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		LoginedUser user = AgentApplication.getLoginedUser(a);
		assertTrue(user.isLogined());
		assertEquals("1", user.getMemberId());
		assertEquals("1", user.getShopId());
		assertEquals("演示店主", user.getUserInfo().optString("name"));
		assertTrue(broadcast[0]);
		// Reopening the screen shows the remembered username but an empty password, and the
		// password is not among the saved preference values.
		Activity again = open(262);
		assertEquals("demo", text(again, R.id.account_login_username));
		assertEquals("", text(again, R.id.account_login_passwd));
		assertFalse(a.getSharedPreferences("westore", 0).getAll().containsValue("123456"));
	}

	/**
	 * Opens the login screen, types both fields and taps submit without waiting for the answer.
	 */
	private static Activity submit(String username, String password) {
		Activity a = open(262);
		type(a, R.id.account_login_username, username);
		type(a, R.id.account_login_passwd, password);
		a.findViewById(R.id.account_login_submit_button).performClick();
		return a;
	}

	@Test
	public void registerAndForgottenPasswordOpenTheirScreens() {
		AgentActivity a = (AgentActivity) open(262);
		a.getDoActionBar().getRightButton().performClick();
		assertEquals(263, TestServer.startedIntent(a).getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
		a.findViewById(R.id.account_login_forget_passwd).performClick();
		assertEquals(308, TestServer.startedIntent(a).getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
	}

	@Test
	public void anEmptyFieldTakesTheFocusAndSendsNothing() {
		Activity a = open(262);
		// With both fields empty the username takes the focus; once it is filled, the password
		// does.
		a.findViewById(R.id.account_login_submit_button).performClick();
		assertTrue(a.findViewById(R.id.account_login_username).hasFocus());
		type(a, R.id.account_login_username, "demo");
		a.findViewById(R.id.account_login_submit_button).performClick();
		assertTrue(a.findViewById(R.id.account_login_passwd).hasFocus());
		idle();
		// Since no dialog appeared at all, no loading dialog was shown for a request.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aWrongPasswordIsToldAndNotLoggedIn() {
		final Activity a = submit("demo", "654321");
		TestServer.waitFor("answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("帐号或密码错误", ShadowToast.getTextOfLatestToast());
		// The loading dialog is closed once the refusal arrives.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(AgentApplication.getLoginedUser(a).isLogined());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aMemberWithoutShopIsAskedToOpenOneAndTheLoadingEnds() {
		final Activity a = submit("buyer", "123456");
		TestServer.waitFor("dialog", () -> customDialog(a.getString(R.string.open_shopping)) != null);
		// Every dialog shown is either a custom message dialog or no longer showing, so the
		// loading dialog ended when the open-shop question came.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertTrue(d.findViewById(R.id.custom_dialog_message) != null || !d.isShowing());
		}
		assertFalse(AgentApplication.getLoginedUser(a).isLogined());
		assertFalse(a.isFinishing());
	}
}
