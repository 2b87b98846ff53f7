/*
 * Exercises the flash-sale screen (code 305). The first test reads the goods list out of its
 * pull-to-refresh wrapper and checks the slot label, the countdown against the rule's to_time, a
 * row's price and the buy link. It then opens the slot list with the right action-bar button and
 * switches slots. The second test sets every rule's to_time to 0 before opening, so the list holds
 * only its empty-view header.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.veltanor.androidclient.R;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

/** Flash sale (305): slots, countdown, the slot's goods, buy, the empty view. */
@RunWith(RobolectricTestRunner.class)
public class FlashSaleTest extends ScreensTestBase {

	static ListView goods(Activity a) {
		return ((PullToRefreshListView) a.findViewById(android.R.id.list)).getRefreshableView();
	}

	/**
	 * Folds the three topbar fields into one count with weights 3600, 60 and 1, so "1", "02", "05"
	 * gives 3725. The count is compared with seconds left, so the fields are read as hours,
	 * minutes and seconds.
	 */
	static int remaining(Activity a) {
		return Integer.parseInt(text(a, R.id.second_kill_topbar_day)) * 3600
				+ Integer.parseInt(text(a, R.id.second_kill_topbar_hour)) * 60
				+ Integer.parseInt(text(a, R.id.second_kill_topbar_minute));
	}

	@Test
	public void slotGoodsCountdownAndBuy() throws Exception {
		final Activity a = open(305);
		final ListView list = goods(a);
		TestServer.waitFor("goods of the first slot", () -> list.getAdapter().getCount() == 3);
		assertEquals("正在疯抢", text(a, R.id.second_kill_topbar_timeline));
		assertTrue(a.findViewById(R.id.second_kill_topbar_remain_time).isShown());
		int left = remaining(a);
		long end = server("timedbuy_rules", "rule_id", "1").getLong("to_time");
		// Seconds from now to the rule's end, allowed to differ from the screen's count by up to
		// 10 to cover the time between load and check.
		assertEquals(end - System.currentTimeMillis() / 1000, left, 10);
		// Both the wall clock and the main looper's clock move by a second, so the countdown has a
		// tick to show and must drop below its first reading.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(remaining(a) < left);
		TextView price = (TextView) row(list, 0).findViewById(R.id.second_kill_item_price);
		assertEquals(a.getString(R.string.second_kill_item_price, "149.00"), price.getText().toString());
		row(list, 0).findViewById(R.id.second_kill_item_buy).performClick();
		Intent it = TestServer.startedIntent(a);
		assertEquals(259, it.getIntExtra("extra_fragment", -1));
		assertEquals("5", it.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));

		((DoActivity) a).getDoActionBar().getRightButton().performClick();
		ListView slots = (ListView) a.findViewById(R.id.second_kill_timeline_listview);
		assertTrue(slots.isShown());
		clickRow(slots, 1);
		TestServer.waitFor("goods of the second slot", () -> list.getAdapter().getCount() == 2);
		assertEquals("即将开始", text(a, R.id.second_kill_topbar_timeline));
		// Choosing slot 0 and then at once slot 1 starts two loads. After settle the list must
		// still hold slot 1's 2 goods, so the answer for a slot no longer chosen must not replace
		// it.
		clickRow(slots, 0);
		clickRow(slots, 1);
		TestServer.settle();
		assertEquals("the first slot's late answer is dropped", 2, list.getAdapter().getCount());
	}

	@Test
	public void noSlotShowsTheEmptyView() throws Exception {
		JSONArray rules = ShopServer.data().getJSONArray("timedbuy_rules");
		for (int i = 0; i < rules.length(); i++) {
			rules.getJSONObject(i).put("to_time", 0);
		}
		Activity a = open(305);
		final ListView list = goods(a);
		TestServer.waitFor("empty view", () -> list.getHeaderViewsCount() == 1);
		assertEquals(a.getString(R.string.second_kill_empty), ((TextView) row(list, 0)).getText().toString());
	}
}
