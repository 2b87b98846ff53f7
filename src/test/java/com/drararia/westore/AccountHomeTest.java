/*
 * Robolectric tests of the account home, reached as tab 3 of the main tab activity or as the
 * account centre fragment; they log in through the test server, wait for list rows by their text,
 * and check which fragment code each click starts.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.activity.account.AccountHomeFragment;
import com.veltanor.androidclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The account home (tab 3, and the account centre 0x105). */
@RunWith(RobolectricTestRunner.class)
public class AccountHomeTest extends AccountTestBase {

	/**
	 * Builds and sets up the main tab activity, switches to tab index 3 and lets pending work run
	 * before returning it.
	 */
	private static MainTabFragmentActivity tab3() {
		MainTabFragmentActivity tabs = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
		tabs.setCurrentTabByIndex(3);
		idle();
		return tabs;
	}

	/**
	 * The fragment code an intent asks AgentActivity for, or -1 when the extra is absent.
	 */
	private static int code(Intent intent) {
		return intent.getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1);
	}

	/** Waits for the list's first row to show text and returns that row. */
	private static View rowShowing(Activity a, final String text) {
		final ListView list = (ListView) a.findViewById(android.R.id.list);
		// The adapter is checked for null and for rows before row 0 is read, since the list may
		// have no adapter or data until the server answers.
		TestServer.waitFor(text, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& shows(row(list, 0), text));
		return row(list, 0);
	}

	@Test
	public void loggedOutItAsksForTheLoginAndACancelledOneGoesToTab0() {
		MainTabFragmentActivity tabs = tab3();
		// Logged out, opening tab 3 starts the login screen (262) for a result.
		IntentForResult login = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(262, code(login.intent));
		// A cancelled login sends the tab bar back to its first tab.
		shadowOf(tabs).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(((RadioButton) tabs.findViewById(R.id.tabbar1)).isChecked());
	}

	@Test
	public void theLoginBroadcastLoadsTheFollowedShops() {
		MainTabFragmentActivity tabs = tab3();
		// Consumes the pending login request; the followed shops must then load from the login
		// broadcast alone, without that screen returning a result.
		shadowOf(tabs).getNextStartedActivityForResult();
		TestServer.login("demo", "123456");
		rowShowing(tabs, "爱丽丝的小铺");
	}

	@Test
	public void itsTabsShowFollowedShopsFavouriteGoodsAndAlbums() {
		TestServer.login("demo", "123456");
		MainTabFragmentActivity tabs = tab3();
		assertTrue(shows(tabs.findViewById(R.id.account_header_view_uname), "演示店主"));
		rowShowing(tabs, "爱丽丝的小铺").findViewById(R.id.goods_list_item_small_one).performClick();
		Intent shop = TestServer.startedIntent(tabs);
		assertEquals(294, code(shop));
		// The shop row passes its shop id as the class id extra.
		assertEquals("2", shop.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
		((RadioButton) tabs.findViewById(R.id.account_home_radio_fav)).setChecked(true);
		rowShowing(tabs, "西湖龙井").findViewById(R.id.goods_list_item_small_one).performClick();
		Intent goods = TestServer.startedIntent(tabs);
		assertEquals(259, code(goods));
		assertEquals("11", goods.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
		((RadioButton) tabs.findViewById(R.id.account_home_radio_album)).setChecked(true);
		rowShowing(tabs, "零食推荐");
	}

	@Test
	public void shopsAndAlbumsAnsweredAfterTheSwitchToFavouritesLeaveTheGoods() {
		TestServer.login("demo", "123456");
		MainTabFragmentActivity tabs = tab3();
		TestServer.settle();
		// Switching four tabs in quick succession, ending on favourites, leaves replies for shops
		// and albums arriving late; the list must still show goods once they settle.
		for (int id : new int[] { R.id.account_home_radio_fav, R.id.account_home_radio_follow,
				R.id.account_home_radio_album, R.id.account_home_radio_fav }) {
			((RadioButton) tabs.findViewById(id)).setChecked(true);
		}
		TestServer.settle();
		assertTrue(shows(row((ListView) tabs.findViewById(android.R.id.list), 0), "西湖龙井"));
	}

	@Test
	public void theAccountCentreOpensSettingsStoreOrdersAndRating() {
		TestServer.login("demo", "123456");
		Activity a = open(AgentActivity.FRAGMENT_ACCOUNT_CENTER);
		assertTrue(TestServer.fragment(a) instanceof AccountHomeFragment);
		a.findViewById(R.id.account_header_view_setting).performClick();
		assertEquals(276, code(TestServer.startedIntent(a)));
		a.findViewById(R.id.account_header_view_open_store).performClick();
		assertEquals(294, code(TestServer.startedIntent(a)));
		for (int id : new int[] { R.id.account_orders_paying, R.id.account_orders_shipping,
				R.id.account_orders_receiving, R.id.account_orders_ended }) {
			a.findViewById(id).performClick();
			Intent orders = TestServer.startedIntent(a);
			assertEquals(279, code(orders));
			// Each order button passes its own view id as the value extra.
			assertEquals(id, orders.getIntExtra("com.drararia.westore.EXTRA_VALUE", 0));
		}
		a.findViewById(R.id.account_orders_rating).performClick();
		assertEquals(309, code(TestServer.startedIntent(a)));
	}
}
