/*
 * Drives the shared list, popup and paging widgets inside real screens under Robolectric. Screens
 * come from the inherited open or are built directly, and TestServer waits for data that arrives
 * asynchronously. Each test then acts through clicks or synthetic touch events and checks the
 * started intent or the widget's own state.
 */
package com.drararia.westore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.ui.FlowView;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.veltanor.androidclient.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widgets in the screens that use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsScreensTest extends ScreensTestBase {

	@Test
	public void goodsGridOpensCellAndPullDownReloads() {
		// The goods list fills asynchronously, so the adapter is polled until it has items before
		// any row is touched.
		Activity a = open(258);
		PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.goods_list_listview);
		final ListView list = pull.getRefreshableView();
		TestServer.waitFor("goods", () -> list.getAdapter().getCount() > 0);
		// The first item's iid is captured before the click so the started intent can be matched
		// against it.
		String iid = ((JSONObject) list.getAdapter().getItem(0)).optString("iid");
		// Row 0's first cell shows adapter item 0; clicking it should start fragment 259 with that
		// iid as the class id.
		row(list, 0).findViewById(R.id.goods_list_item_small_one).performClick();
		Intent detail = TestServer.startedIntent(a);
		assertEquals(259, detail.getIntExtra("extra_fragment", 0));
		assertEquals(iid, detail.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));

		// A straight downward drag from y=10 to y=610 in ten 60-pixel moves, all with one
		// timestamp, pulls the list from its top past the header.
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 1; i <= 10; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 10 + i * 60, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 610, 0));
		// Right after release the adapter is empty because the reload restarts at page 1, and a
		// negative scrollY shows the header is in view; once the page arrives the scroll returns
		// to 0.
		assertEquals("reloading from page 1", 0, list.getAdapter().getCount());
		assertTrue("header shown", pull.getScrollY() < 0);
		TestServer.waitFor("goods again", () -> list.getAdapter().getCount() > 0);
		assertEquals(0, pull.getScrollY());
	}

	@Test
	public void searchTypeMenuSwitchesToShops() {
		Activity a = open(260);
		// Tapping the type label opens a popup whose content is a two-entry ListView; picking
		// position 1 should switch the label to search_westore and dismiss the popup.
		a.findViewById(R.id.fragment_search_type).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView();
		assertEquals(2, menu.getAdapter().getCount());
		menu.performItemClick(null, 1, 1);
		assertEquals(a.getString(R.string.search_westore), text(a, R.id.fragment_search_type));
		assertFalse(popup.isShowing());
	}

	@Test
	public void homeAdsPageByThemselves() {
		MainTabFragmentActivity a = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
		final FlowView ads = (FlowView) a.findViewById(R.id.main_top_adsview);
		// The ads arrive asynchronously, so the test waits until the FlowView holds more than one
		// page, giving it a page to move to.
		TestServer.waitFor("ads", () -> ads.getViewsCount() > 1);
		android.view.View dots = a.findViewById(R.id.main_top_adsview_indicator);
		// The indicator must be laid out wider than its horizontal padding, or the dots have no
		// room.
		assertTrue("room for the dots", dots.getWidth() > dots.getPaddingLeft() + dots.getPaddingRight());
		// Advancing the main looper's clock five seconds with no touch input should move the view
		// by itself to position 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, ads.getSelectedItemPosition());
	}
}
