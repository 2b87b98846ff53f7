/*
 * Tests the hot stores screen (fragment 296) against the test shop server, which is reset before
 * each test. open starts the screen with the given extras and waits until an exact number of shop
 * names is visible. names reads those names from the visible cells of the two-per-row list. The
 * tests cover the default list and opening a shop, a keyword search and its empty result, the
 * recommended shops, and a pull-to-refresh that picks up a changed name.
 */
package com.drararia.westore.shop;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drararia.westore.TestServer;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.veltanor.androidclient.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

/** Hot stores (296): the shop list by name or the recommended shops; a shop opens its page. */
@RunWith(RobolectricTestRunner.class)
public class HotStoreTest {

	@Before
	public void setUp() {
		TestServer.reset();
	}

	/**
	 * Rows live in the refreshable ListView inside the pull-to-refresh wrapper, not in the wrapper
	 * itself.
	 */
	private static ListView list(AgentActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.hot_store_listview)).getRefreshableView();
	}

	/** The shop names shown, row by row. */
	private static List<String> names(AgentActivity a) {
		// Reads text1 from each VISIBLE cell of the attached rows, first cell then second, so the
		// order matches the screen; rows without these cells are skipped.
		List<String> names = new ArrayList<String>();
		ListView list = list(a);
		for (int i = 0; i < list.getChildCount(); i++) {
			for (int id : new int[] { R.id.goods_list_item_small_one, R.id.goods_list_item_small_two }) {
				View cell = list.getChildAt(i).findViewById(id);
				if (cell != null && cell.getVisibility() == View.VISIBLE) {
					names.add(((TextView) cell.findViewById(android.R.id.text1)).getText().toString());
				}
			}
		}
		return names;
	}

	private static AgentActivity open(Bundle extras, int shops) {
		AgentActivity a = (AgentActivity) TestServer.open(296, extras);
		TestServer.waitFor("shops", () -> names(a).size() == shops);
		return a;
	}

	@Test
	public void shopsAreListedByVisitsAndOpenTheirPage() {
		AgentActivity a = open(null, 4);
		assertEquals(a.getString(R.string.hot_store), a.getDoActionBar().getTitleTV().getText().toString());
		assertEquals("演示微店", names(a).get(0));
		// Row 0's second cell is the second shop listed; it opens fragment 294 with that shop's id
		// 3 as the class id.
		list(a).getChildAt(0).findViewById(R.id.goods_list_item_small_two).performClick();
		Intent i = TestServer.startedIntent(a);
		assertEquals(294, i.getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
		assertEquals("3", i.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
	}

	@Test
	public void searchByNameAndEmptyView() {
		Bundle extras = new Bundle();
		extras.putString("com.drararia.westore.EXTRA_KEYWORDS", "爱丽丝");
		extras.putString("com.drararia.westore.EXTRA_TITLE", "爱丽丝");
		AgentActivity a = open(extras, 1);
		assertEquals("爱丽丝的小铺", names(a).get(0));
		// A matching search shows no header, while a keyword with no match adds one header view,
		// the empty view.
		assertEquals(0, list(a).getHeaderViewsCount());
		extras.putString("com.drararia.westore.EXTRA_KEYWORDS", "没有这家店");
		AgentActivity none = (AgentActivity) TestServer.open(296, extras);
		TestServer.waitFor("empty view", () -> list(none).getHeaderViewsCount() == 1);
	}

	@Test
	public void recommendedShops() {
		Bundle extras = new Bundle();
		// EXTRA_VALUE set to true selects the recommended shops instead of the full list.
		extras.putBoolean("com.drararia.westore.EXTRA_VALUE", true);
		AgentActivity a = open(extras, 2);
		assertEquals("演示微店", names(a).get(0));
		assertEquals("爱丽丝的小铺", names(a).get(1));
	}

	@Test
	public void pullToRefreshReloads() throws Exception {
		AgentActivity a = open(null, 4);
		// The edit locks on ShopServer.class, which the server code shares with this data.
		synchronized (ShopServer.class) {
			ShopServer.data().getJSONArray("shops").getJSONObject(0).put("shop_name", "改过名的店");
		}
		View pull = a.findViewById(R.id.hot_store_listview);
		long t = SystemClock.uptimeMillis();
		// A drag from y=10 down to y=2000 in two moves goes far past the header; after the reload
		// the renamed first shop shows up and there are still four shops.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 2000, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 2000, 0));
		TestServer.waitFor("reloaded", () -> names(a).contains("改过名的店"));
		assertEquals(4, names(a).size());
	}
}
