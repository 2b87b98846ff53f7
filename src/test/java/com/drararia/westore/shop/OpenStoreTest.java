/*
 * Drives the open-store screen (fragment 281) under Robolectric. Each test uses submit() to page
 * the splash ViewPager to the form fragment, fill in the agency id and shop name, and click
 * submit. It then checks the outcome from outside the screen: which activity intent was started,
 * whether a new dialog appeared, which form layout is visible, and what ShopServer.data() holds.
 * setUp runs TestServer.reset() before every test, and three of the tests log in as demo first.
 */
package com.drararia.westore.shop;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.drararia.westore.AgentApplication;
import com.drararia.westore.TestServer;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.store.OpenStoreFragment;
import com.veltanor.androidclient.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Open store (281): three splash pages, then the form that opens a shop. */
@RunWith(RobolectricTestRunner.class)
public class OpenStoreTest {

	@Before
	public void setUp() {
		TestServer.reset();
	}

	/** Pages to the form, fills it and submits it; returns the form's view. */
	private static View submit(AgentActivity a, String agency, String name) {
		// The adapter holds four pages: three splash pages and the form. Index 3 is therefore the
		// form, so setCurrentItem(3) jumps straight to it without swiping.
		ViewPager pager = (ViewPager) a.findViewById(R.id.open_store_pages);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		// The pager creates the form fragment's view only after the page change, so form() can
		// still return null here; the wait polls until it does not.
		TestServer.waitFor("form page", () -> form(a) != null);
		View form = form(a);
		((EditText) form.findViewById(R.id.open_store_agencyid)).setText(agency);
		((EditText) form.findViewById(R.id.open_store_name)).setText(name);
		// submit() does not wait for any answer, because the result differs per test: a login
		// intent, a toast, a completion layout, or nothing at all.
		form.findViewById(R.id.open_store_submit).performClick();
		return form;
	}

	private static View form(AgentActivity a) {
		// Returns the view of the first attached RegistStoreFragment that already has one; a
		// fragment whose view is not built yet is skipped.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof OpenStoreFragment.RegistStoreFragment && f.getView() != null) {
				return f.getView();
			}
		}
		// null means the form page is not built yet, which is what submit's wait polls on.
		return null;
	}

	private static int shops() throws Exception {
		return ShopServer.data().getJSONArray("shops").length();
	}

	@Test
	public void loggedOutSubmitOpensLoginAndSendsNothing() throws Exception {
		// Nobody is logged in here. The submit click has to start the login screen (fragment 262)
		// instead of sending the form. The test treats the absence of any dialog as proof that no
		// request was made.
		AgentActivity a = (AgentActivity) TestServer.open(281, null);
		submit(a, "3", "新开小店");
		Intent login = TestServer.startedIntent(a);
		assertEquals(262, login.getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
		assertNull("no request", ShadowDialog.getLatestDialog());
	}

	@Test
	public void recreatedScreenStillWorks() {
		// setup() takes the activity through create, start and resume. recreate() then destroys it
		// and builds a new instance, so the fragments and the pager are restored rather than
		// freshly created.
		ActivityController<AgentActivity> c = Robolectric.buildActivity(AgentActivity.class,
				AgentActivity.intentForFragment(RuntimeEnvironment.getApplication(), 281)).setup();
		c.recreate();
		TestServer.settle();
		// After recreate, c.get() returns the new activity instance, so submit searches that
		// instance's fragment manager for the form.
		submit(c.get(), "3", "新开小店");
		assertEquals(262, TestServer.startedIntent(c.get()).getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
	}

	@Test
	public void memberWithoutShopOpensOne() throws Exception {
		// demo owns the first seeded shop. Setting its member_id to "0" detaches it, so demo
		// becomes a member without a shop. The change is made under the ShopServer class lock so
		// it cannot interleave with other code that locks the same object.
		TestServer.login("demo", "123456");
		synchronized (ShopServer.class) {
			ShopServer.data().getJSONArray("shops").getJSONObject(0).put("member_id", "0");
		}
		AgentActivity a = (AgentActivity) TestServer.open(281, null);
		View form = submit(a, "3", "新开小店");
		// The completion layout appears only after the server has answered the open request.
		TestServer.waitFor("opened", () -> form.findViewById(R.id.open_store_complete_layout).getVisibility() == View.VISIBLE);
		JSONArray shops = ShopServer.data().getJSONArray("shops");
		// The new shop is appended at the end of the list and must belong to member "1", the
		// logged-in demo account.
		assertEquals("1", shops.getJSONObject(shops.length() - 1).getString("member_id"));
		JSONObject info = AgentApplication.getLoginedUser(a).getUserInfo();
		// info is fetched once and then polled. The wait passes only if the app writes the new
		// shop name into this same user-info object's microshop_info.
		TestServer.waitFor("the user's shop", () -> "新开小店".equals(info.optJSONObject("microshop_info").optString("shop_name")));
		form.findViewById(R.id.open_store_watch_westore).performClick();
		// The watch-store button ends the screen, which shows up as isFinishing().
		assertTrue(a.isFinishing());
	}

	@Test
	public void emptyNameSendsNothing() throws Exception {
		TestServer.login("demo", "123456");
		AgentActivity a = (AgentActivity) TestServer.open(281, null);
		// Dialogs are compared by identity: if the latest dialog is still the one from before
		// submit, the empty name never reached a request.
		Dialog before = ShadowDialog.getLatestDialog();
		View form = submit(a, "3", "");
		assertSame("no request", before, ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, form.findViewById(R.id.open_store_inputview).getVisibility());
	}

	@Test
	public void refusedOpeningIsShownAndNotTaken() throws Exception {
		TestServer.login("demo", "123456");
		AgentActivity a = (AgentActivity) TestServer.open(281, null);
		// demo still owns the first shop, so the server refuses a second one with its "already
		// opened a shop" toast. The input view stays visible and the shop count stays at the 4
		// seeded rows.
		View form = submit(a, "3", "第二家店");
		TestServer.waitFor("refusal", () -> "您已经开过店了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, form.findViewById(R.id.open_store_inputview).getVisibility());
		assertEquals(4, shops());
	}
}
