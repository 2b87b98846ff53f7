/*
 * Robolectric tests of the personal settings, nickname, account details and settings screens; they
 * log in through the test server, click expandable list children, build the captured intents into
 * real activities, and check the server record, the fields shown and what logout does to the tab
 * header.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.veltanor.androidclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Personal settings (344), nickname (278, 338), account details (339) and settings (276). */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends AccountTestBase {

	/**
	 * Builds the child view from the adapter with no view to reuse, so each call shows the
	 * adapter's current data.
	 */
	private static View child(Activity a, int group, int child) {
		ExpandableListView list = (ExpandableListView) a.findViewById(android.R.id.list);
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	private static int code(Intent intent) {
		return intent.getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1);
	}

	/**
	 * A started intent is only recorded, so the next screen is built and set up from it here, with
	 * pending work run.
	 */
	private static AgentActivity start(Intent intent) {
		AgentActivity a = Robolectric.buildActivity(AgentActivity.class, intent).setup().get();
		idle();
		return a;
	}

	@Test
	public void personalSettingsAsksForTheLoginWhenLoggedOut() {
		Activity a = open(344);
		// Logged out, the personal settings ask for the login screen (262).
		assertEquals(262, code(shadowOf(a).getNextStartedActivityForResult().intent));
	}

	@Test
	public void theNicknameIsChangedFromPersonalSettings() {
		TestServer.login("demo", "123456");
		Activity settings = open(344);
		assertTrue(shows(child(settings, 0, 0), "演示店主"));
		child(settings, 0, 0).performClick();
		// The first child opens the nickname editor, prefilled with the current name.
		final AgentActivity name = start(TestServer.startedIntent(settings));
		assertEquals("演示店主", text(name, R.id.user_update_new_mobile));
		type(name, R.id.user_update_new_mobile, "新昵称");
		name.getDoActionBar().getRightButton().performClick();
		TestServer.waitFor("name changed", name::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
		// The server's member record holds the new name once the editor finishes with RESULT_OK,
		// and reopening the editor from the same settings shows it.
		assertEquals("新昵称", server("members", "member_id", "1").optString("name"));
		child(settings, 0, 0).performClick();
		assertEquals("新昵称", start(TestServer.startedIntent(settings)).<TextView>findViewById(
				R.id.user_update_new_mobile).getText().toString());
	}

	@Test
	public void aNicknameOfNoneOrOver15CharactersSendsNothing() {
		TestServer.login("demo", "123456");
		AgentActivity a = (AgentActivity) open(338);
		Dialog before = ShadowDialog.getLatestDialog();
		// Both an empty name and one of sixteen characters are refused with the field error.
		for (String bad : new String[] { "", "一二三四五六七八九十一二三四五六" }) {
			type(a, R.id.user_update_new_mobile, bad);
			a.getDoActionBar().getRightButton().performClick();
			assertEquals("输入有误", ((EditText) a.findViewById(R.id.user_update_new_mobile)).getError().toString());
		}
		idle();
		// The latest dialog is still the one from before, so no loading dialog was shown, and the
		// server name is unchanged.
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals("演示店主", server("members", "member_id", "1").optString("name"));
	}

	@Test
	public void aRefusedNicknameIsShownAndTheScreenStays() {
		// Opened logged out, the nickname screen gets a refusal toast, stays open and leaves no
		// username.
		AgentActivity a = (AgentActivity) open(278);
		type(a, R.id.user_update_new_mobile, "新昵称");
		a.getDoActionBar().getRightButton().performClick();
		TestServer.waitFor("answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(a.isFinishing());
		assertNull(AgentApplication.getLoginedUser(a).getUsername());
	}

	@Test
	public void detailsShowTheRealNameAccountAndMaskedPhone() {
		TestServer.login("alice", "123456");
		Activity settings = open(344);
		child(settings, 0, 1).performClick();
		final Activity a = start(TestServer.startedIntent(settings));
		// The real name arrives from the server, so the test waits for it; the phone is shown with
		// its middle four digits masked.
		TestServer.waitFor("real name", () -> shows(child(a, 0, 0), "王丽"));
		assertTrue(shows(child(a, 0, 1), "爱丽丝"));
		assertTrue(shows(child(a, 1, 0), "已认证"));
		assertTrue(shows(child(a, 1, 1), "138****0003"));
		// The two rows of the second group open different screens, and the settings' second group
		// opens another.
		child(a, 1, 0).performClick();
		assertEquals(356, code(TestServer.startedIntent(a)));
		child(a, 1, 1).performClick();
		assertEquals(357, code(TestServer.startedIntent(a)));
		child(settings, 1, 0).performClick();
		assertEquals(277, code(TestServer.startedIntent(settings)));
	}

	@Test
	public void settingsShowHotlineAndVersionAndOpenFeedbackAndAbout() {
		TestServer.login("demo", "123456");
		final Activity a = open(276);
		// The hotline text comes from the server, so the test waits for it before checking the
		// version row.
		TestServer.waitFor("hotline", () -> shows(child(a, 2, 0), "400-820-8820"));
		assertTrue(shows(child(a, 1, 0), a.getString(R.string.about_version, "1.0")));
		child(a, 0, 0).performClick();
		assertEquals(292, code(TestServer.startedIntent(a)));
		child(a, 1, 0).performClick();
		assertEquals(291, code(TestServer.startedIntent(a)));
		child(a, 2, 0).performClick();
		// Calling the hotline asks through a custom dialog first; only its OK starts the call
		// intent.
		customDialog(a.getString(R.string.call_phone)).findViewById(R.id.custom_dialog_ok).performClick();
		Intent call = TestServer.startedIntent(a);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-820-8820", call.getDataString());
	}

	@Test
	public void logoutAfterTheConfirmClearsTheUserAndCloses() {
		TestServer.login("demo", "123456");
		ActivityController<MainTabFragmentActivity> tabs = Robolectric.buildActivity(MainTabFragmentActivity.class).setup();
		tabs.get().setCurrentTabByIndex(3);
		final ImageView cover = (ImageView) tabs.get().findViewById(R.id.account_header_view_cover);
		// The cover counts as loaded once its drawable no longer comes from a resource, which the
		// shadow reports as -1.
		TestServer.waitFor("member's cover", () -> shadowOf(cover.getDrawable()).getCreatedFromResId() == -1);
		assertEquals("关注 2", text(tabs.get(), R.id.account_header_view_followed));
		final Activity a = open(276);
		a.findViewById(R.id.account_logout_button).performClick();
		customDialog(a.getString(R.string.account_logout_confirm)).findViewById(R.id.custom_dialog_ok).performClick();
		TestServer.waitFor("logged out", a::isFinishing);
		LoginedUser user = AgentApplication.getLoginedUser(a);
		assertFalse(user.isLogined());
		assertNull(user.getUserInfo());
		// Pausing and resuming the tab activity refreshes the header from the cleared user,
		// bringing back the default cover and empty counts.
		tabs.pause().resume();
		assertEquals("未登录", text(tabs.get(), R.id.account_header_view_uname));
		assertEquals("", text(tabs.get(), R.id.account_header_view_followed) + text(tabs.get(), R.id.account_header_view_followers));
		assertEquals(R.drawable.westore_header_bgimage, shadowOf(cover.getDrawable()).getCreatedFromResId());
	}
}
