/*
 * Robolectric tests of the trade screens opened by fragment code through TestServer.open: adding
 * goods to an album (385), third-party goods (386), the member lists (324, 325, 326), purchases
 * (327) and sales (328). Most tests log in through TestServer.login, wait with list and waitRows
 * for the pull-to-refresh list to fill, then tap views and compare the list with rows read from
 * ShopServer.data. A header view in the list marks the empty or failed state, so waitRows waits
 * for data rows and no header. The picture tests answer the picker with content Uris served by
 * Pictures, whose static path names the file.
 */
package com.drararia.westore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.CategoryFragment;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.veltanor.androidclient.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Add goods to an album, third-party goods, customers, distributors, retailers, purchases, sales. */
@RunWith(RobolectricTestRunner.class)
public class TradeTest extends ScreensTestBase {

	/**
	 * extras() puts every key under this prefix, and the started intents are read back with the
	 * same prefix.
	 */
	private static final String X = "com.drararia.westore.";
	/**
	 * The toast each list must show when opened without logging in.
	 */
	private static final String NEED_LOGIN = "请先登录";

	// ---------------------------------------------------------------- add goods to an album (385)

	@Test
	public void addGoodsTicksProductsSortsAndAddsThemToTheAlbum() throws Exception {
		TestServer.login("demo", "123456");
		// Opened with only ADD_SPECIAL_ID, the screen starts with the left drawer open and a
		// CategoryFragment in left_drawer.
		Activity a = TestServer.open(385, extras("ADD_SPECIAL_ID", "3"));
		ListView lv = list(a, R.id.goods_list_listview);
		assertTrue(((DrawerLayout) a.findViewById(R.id.add_drawer_layout)).isDrawerOpen(Gravity.LEFT));
		assertTrue(((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.left_drawer) instanceof CategoryFragment);
		View row = row(lv, 0);
		// Checks the row text formats: the label prefix with its four spaces, and the price as
		// digits between the currency sign and the unit.
		assertTrue(text(row, android.R.id.text2).startsWith("提    成: "));
		assertTrue(text(row, R.id.add_goods_list_item_list_text3).matches("￥[0-9.]+元"));
		ImageView image = (ImageView) row.findViewById(android.R.id.icon);
		// Images load asynchronously, so the drawable is polled instead of read once.
		TestServer.waitFor("image", () -> image.getDrawable() != null);
		// Selecting the last row scrolls to the end, which must load page 2; each poll advances
		// the clock 20 ms so delayed tasks run, until 14 rows are shown.
		lv.setSelection(lv.getCount() - 1);
		TestServer.waitFor("page 2", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return lv.getCount() == 14;
		});

		// The first tap on the price header must give an ascending list and the second a
		// descending one; both checks compare the first and last rows.
		a.findViewById(R.id.add_goods_list_topbar_sort_price).performClick();
		waitRows(lv);
		List<Double> prices = prices(lv);
		a.findViewById(R.id.add_goods_list_topbar_sort_price).performClick();
		waitRows(lv);
		assertTrue(prices.get(0) <= prices.get(prices.size() - 1));
		assertTrue(prices(lv).get(0) >= prices(lv).get(prices.size() - 1));

		// The first three product ids are taken in the descending order, then row 2 is ticked
		// twice, which unticks it, so the selected count must read 2.
		String p0 = productId(lv, 0), p1 = productId(lv, 1), p2 = productId(lv, 2);
		tick(lv, 0);
		tick(lv, 1);
		tick(lv, 2);
		tick(lv, 2);
		assertEquals("2", text(a, R.id.add_goods_list_textView11));
		// After re-sorting by sales, each row's tick icon must follow its product id rather than
		// its position: add_good_special for p0 and p1, add_goods_w for every other row.
		a.findViewById(R.id.add_goods_list_topbar_sort_sales).performClick();
		waitRows(lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			String pid = productId(lv, i);
			int icon = shadowOf(((ImageView) row(lv, i).findViewById(R.id.add_goods_list_imageView)).getDrawable())
					.getCreatedFromResId();
			assertEquals(pid, pid.equals(p0) || pid.equals(p1) ? R.drawable.add_good_special : R.drawable.add_goods_w, icon);
		}

		// Toasts are reset so that only the add answers count; stepUntil stops on the task that
		// finishes the screen, and the test expects one toast per added product, 2 here, before
		// that happens.
		ShadowToast.reset();
		a.findViewById(R.id.add_goods_list_button).performClick();
		stepUntil(() -> a.isFinishing());
		assertEquals("closes after the last answer", 2, ShadowToast.shownToastCount());
		// Album 3 on the server must then hold exactly p0 and p1, and not the unticked p2.
		List<String> added = albumProducts("3");
		assertTrue(added.contains(p0) && added.contains(p1) && !added.contains(p2));
		assertEquals(2, added.size());
	}

	@Test
	public void addGoodsRowOpensGoodsDetail() throws Exception {
		TestServer.login("demo", "123456");
		// With ADD_BOOLEAN "1" the title bar must show its own fixed text rather than the
		// EXTRA_TITLE that was passed.
		Activity a = TestServer.open(385, extras("ADD_SPECIAL_ID", "3", "ADD_BOOLEAN", "1", "EXTRA_TITLE", "演示微店"));
		assertEquals("选品", text(a, R.id.action_bar_titlebar_title));
		ListView lv = list(a, R.id.goods_list_listview);
		JSONObject item = (JSONObject) lv.getAdapter().getItem(0);
		// Tapping the row's add_goods_RelativeLayout opens screen 259 with the row's goods_id and
		// product_id in prefixed extras.
		row(lv, 0).findViewById(R.id.add_goods_RelativeLayout).performClick();
		Intent it = TestServer.startedIntent(a);
		assertEquals(259, it.getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
		assertEquals(item.getString("goods_id"), it.getStringExtra(X + "EXTRA_CLASS_ID"));
		assertEquals(item.getString("product_id"), it.getStringExtra(X + "ADD_PRODUCT_ID"));
	}

	@Test
	public void addGoodsCategoryDrawerOpensTheCategorysGoods() throws Exception {
		TestServer.login("demo", "123456");
		Activity a = TestServer.open(385, extras("ADD_SPECIAL_ID", "3", "ADD_BOOLEAN", "1"));
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.add_drawer_layout);
		ListView top = (ListView) a.findViewById(R.id.fragment_category_level1);
		TestServer.waitFor("categories", () -> top.getCount() > 0);
		// Picks the third top-level category and the second subcategory; the drawer must close
		// after the pick and reopen from the right button, and slide lets each animation finish
		// before the check.
		top.performItemClick(row(top, 2), 2, 2);
		ListView sub = (ListView) a.findViewById(R.id.fragment_category_level2);
		sub.performItemClick(row(sub, 1), 1, 1);
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		((DoActivity) a).getDoActionBar().getRightButton().performClick();
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

		// The pick started an intent carrying category id "32"; reopening 385 with its extras must
		// show that category's title, a closed drawer and just its two goods.
		Intent it = TestServer.startedIntent(a);
		assertEquals("32", it.getStringExtra(X + "EXTRA_CLASS_ID"));
		Activity cat = TestServer.open(385, it.getExtras());
		assertEquals("茶饮", text(cat, R.id.action_bar_titlebar_title));
		assertFalse(((DrawerLayout) cat.findViewById(R.id.add_drawer_layout)).isDrawerOpen(Gravity.LEFT));
		ListView lv = list(cat, R.id.goods_list_listview);
		assertEquals(2, lv.getCount());
		assertTrue(((JSONObject) lv.getAdapter().getItem(0)).getString("name").matches("西湖龙井|柠檬红茶"));
	}

	@Test
	public void addGoodsWithNothingTickedOrAFailedAddDoesNotSucceed() throws Exception {
		TestServer.login("demo", "123456");
		Activity a = TestServer.open(385, extras("ADD_SPECIAL_ID", "1"));
		ListView lv = list(a, R.id.goods_list_listview);
		// With nothing ticked, the button only shows a toast and the screen stays open.
		a.findViewById(R.id.add_goods_list_button).performClick();
		assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		List<String> before = albumProducts("1");
		// Looks for the first listed product that album 1 already holds; if page 1 lists none,
		// getItem throws and the test fails.
		int i = 0;
		while (!before.contains(productId(lv, i))) {
			i++;
		}
		tick(lv, i);
		// Adding a product the album already holds must close the screen, show the server's
		// message and leave the album's rows unchanged.
		a.findViewById(R.id.add_goods_list_button).performClick();
		TestServer.waitFor("answer", () -> a.isFinishing());
		assertEquals("该商品已在专辑中", ShadowToast.getTextOfLatestToast());
		assertEquals(before, albumProducts("1"));
	}

	// ---------------------------------------------------------------- third-party goods (386)

	@Test
	public void thirdGoodsUploadsEachPickedPictureOnce() throws Exception {
		TestServer.login("demo", "123456");
		Activity a = TestServer.open(386, extras("ADD_SHOPPING", "ewewewew"));
		View gallery = a.findViewById(R.id.id_gallery1);
		File one = picture("one.jpg", false), two = picture("two.jpg", false), big = picture("big.jpg", true);
		// one.jpg picked twice must add a single thumbnail, the file over 1 MB must be refused
		// with the shop_thumb_large_size toast, and two.jpg must add the second thumbnail.
		pick(a, one);
		pick(a, one);
		pick(a, big);
		assertEquals(a.getString(R.string.shop_thumb_large_size), ShadowToast.getTextOfLatestToast());
		pick(a, two);
		assertEquals(2, ((android.view.ViewGroup) gallery).getChildCount());
		int goods = ShopServer.data().getJSONArray("goods").length();
		fill(a, "三方好茶", "99.50", "7");
		DoActivity da = (DoActivity) a;
		// Saving must add exactly one goods row, one more than before, even though the button is
		// tapped twice.
		da.getDoActionBar().getRightButton().performClick();
		da.getDoActionBar().getRightButton().performClick(); // a second tap while the upload runs
		TestServer.waitFor("goods saved", () -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		JSONArray all = ShopServer.data().getJSONArray("goods");
		assertEquals(goods + 1, all.length());
		JSONObject g = all.getJSONObject(all.length() - 1);
		assertEquals("三方好茶", g.getString("name"));
		assertEquals("99.50", g.getString("price"));
		assertEquals(1, g.getJSONArray("images").length());
	}

	@Test
	public void thirdGoodsWithoutPictureOrWithABadPriceCreatesNothing() throws Exception {
		TestServer.login("demo", "123456");
		Activity a = TestServer.open(386, null);
		int goods = ShopServer.data().getJSONArray("goods").length();
		fill(a, "三方好茶", "99.50", "7");
		((DoActivity) a).getDoActionBar().getRightButton().performClick();
		// A condition that is already true idles the looper once, enough for an immediate
		// reaction; with no picture picked the save must not close the screen.
		TestServer.waitFor("nothing sent", () -> true);
		assertFalse(a.isFinishing());

		pick(a, picture("one.jpg", false));
		// A price of "abc" must end in the price error toast, with the screen still open and the
		// goods table unchanged; mending the price and saving again must then add one row.
		fill(a, "三方好茶", "abc", "7");
		((DoActivity) a).getDoActionBar().getRightButton().performClick();
		TestServer.waitFor("answer", () -> "价格错误".equals(ShadowToast.getTextOfLatestToast()));
		TestServer.settle();
		assertFalse("stays open to be mended", a.isFinishing());
		assertEquals(goods, ShopServer.data().getJSONArray("goods").length());
		fill(a, "三方好茶", "99.50", "7");
		((DoActivity) a).getDoActionBar().getRightButton().performClick();
		TestServer.waitFor("saved", () -> a.isFinishing());
		assertEquals(goods + 1, ShopServer.data().getJSONArray("goods").length());
	}

	// ---------------------------------------------------------------- customers, distributors, retailers

	@Test
	public void memberListsShowRowsSortEachWayAndRefresh() throws Exception {
		TestServer.login("demo", "123456");
		// Screens 326, 324 and 325 share customer_list_list_view and the three sort headers;
		// tapping a header twice must sort its column first descending, then ascending.
		int[] codes = { 326, 324, 325 };
		for (int code : codes) {
			Activity a = TestServer.open(code, extras("EXTRA_TITLE", "x"));
			ListView lv = list(a, R.id.customer_list_list_view);
			for (int header : new int[] { R.id.goods_list_order_number, R.id.goods_list_sales_number, R.id.goods_list_bution_value }) {
				a.findViewById(header).performClick();
				waitRows(lv);
				List<Double> desc = column(lv, header);
				a.findViewById(header).performClick();
				waitRows(lv);
				List<Double> asc = column(lv, header);
				for (int i = 1; i < desc.size(); i++) {
					assertTrue(code + " desc", desc.get(i - 1) >= desc.get(i));
					assertTrue(code + " asc", asc.get(i - 1) <= asc.get(i));
				}
				// The tapped header's first child must be selected; the tap on order_number
				// afterwards must leave the other two headers unselected.
				assertTrue(selected(a, header));
			}
			a.findViewById(R.id.goods_list_order_number).performClick();
			assertFalse(code + " deselects", selected(a, R.id.goods_list_bution_value) || selected(a, R.id.goods_list_sales_number));
			waitRows(lv);
			// A pull must empty the list at once, count 0, before the reload fills it again.
			pull(a, R.id.customer_list_list_view);
			assertEquals(0, lv.getCount());
			waitRows(lv);
		}
	}

	@Test
	public void tradeListsLoadTheirNextPageOnScroll() throws Exception {
		TestServer.login("demo", "123456");
		// Sets page_size to 5 in the config object, so every list below needs a second page to
		// show its rows.
		ShopServer.data().getJSONObject("config").put("page_size", 5);
		for (int i = 0; i < 6; i++) {
			// Each pass adds one member and shop under agency_id 1, one member and shop under
			// agency_id 3, one paid online order on shop 1, and one order by member 1 with an
			// empty shop_id.
			addRow("members", "{member_id:'m" + i + "',agency_id:'1'}");
			addRow("shops", "{shop_id:'s" + i + "',member_id:'m" + i + "'}");
			addRow("members", "{member_id:'r" + i + "',agency_id:'3'}");
			addRow("shops", "{shop_id:'t" + i + "',member_id:'r" + i + "'}");
			addRow("orders", "{order_id:'o" + i + "',member_id:'m" + i + "',shop_id:'1',online:1,pay_status:1}");
			addRow("orders", "{order_id:'p" + i + "',member_id:'1',shop_id:''}");
		}
		// Each entry is {fragment code, list id, row count expected after page 2}: 8 for most
		// screens and 7 for 325.
		int[][] screens = { { 324, R.id.customer_list_list_view, 8 }, { 325, R.id.customer_list_list_view, 7 },
				{ 326, R.id.customer_list_list_view, 8 }, { 327, R.id.purchase_list_item, 8 }, { 328, R.id.sales_list_listview, 8 } };
		for (int[] s : screens) {
			ListView lv = list(TestServer.open(s[0], null), s[1]);
			lv.setSelection(lv.getCount() - 1);
			// Polls in 20 ms clock steps until at least the expected count, then settles and
			// checks the exact count, so a third page or a repeated page fails.
			TestServer.waitFor(s[0] + " page 2", () -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				return lv.getCount() >= s[2];
			});
			TestServer.settle();
			assertEquals(s[0] + " rows", s[2], lv.getCount());
		}
	}

	@Test
	public void listsShowOnlyTheAnswerToTheLastSortTapped() {
		TestServer.login("demo", "123456");
		int[][] screens = { { 324, R.id.customer_list_list_view, R.id.goods_list_sales_number },
				{ 385, R.id.goods_list_listview, R.id.add_goods_list_topbar_sort_price } };
		for (int[] s : screens) {
			Activity a = TestServer.open(s[0], extras("ADD_SPECIAL_ID", "3"));
			ListView lv = list(a, s[1]);
			int n = lv.getCount();
			// Two quick taps on the same sort header; after settle the row count must equal the
			// count of a single load, as the test name requires the list to show only the last
			// tap's answer.
			a.findViewById(s[2]).performClick();
			a.findViewById(s[2]).performClick();
			TestServer.settle();
			assertEquals(s[0] + " rows", n, lv.getCount());
		}
	}

	@Test
	public void guestBuyerShowsAsAnonymous() throws Exception {
		TestServer.login("demo", "123456");
		// Synchronizes on ShopServer.class, the monitor that any static synchronized ShopServer
		// method also holds, while editing the orders array.
		synchronized (ShopServer.class) {
			JSONArray orders = ShopServer.data().getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				// Sets one order's member_id to "0", a buyer with no member; the customer list and
				// the offline sales tab must both show that buyer as the anonymous name.
				if (orders.getJSONObject(i).getString("order_id").equals("20250107007")) {
					orders.getJSONObject(i).put("member_id", "0");
				}
			}
		}
		ListView lv = list(TestServer.open(326, null), R.id.customer_list_list_view);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			names.add(text(row(lv, i), R.id.txt1));
		}
		assertTrue(names.toString(), names.contains("匿名"));
		Activity sales = TestServer.open(328, null);
		ListView slv = list(sales, R.id.sales_list_listview);
		sales.findViewById(R.id.offline_purchase_list).performClick();
		waitRows(slv);
		assertEquals("匿名", text(row(slv, 0), R.id.txt3));
	}

	@Test
	public void tradeListsShowAFailedAnswerAndNoRows() {
		int[][] screens = { { 326, R.id.customer_list_list_view }, { 324, R.id.customer_list_list_view },
				{ 325, R.id.customer_list_list_view }, { 327, R.id.purchase_list_item }, { 328, R.id.sales_list_listview } };
		for (int[] s : screens) {
			// Reset for each screen, so the previous screen's toast can't satisfy the wait.
			ShadowToast.reset();
			Activity a = TestServer.open(s[0], null);
			ListView lv = ((PullToRefreshListView) a.findViewById(s[1])).getRefreshableView();
			TestServer.waitFor("failure shown", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(NEED_LOGIN, ShadowToast.getTextOfLatestToast());
			// The empty view is one header, so the wrapping adapter's count is 1 even though no
			// data rows exist.
			assertEquals(s[0] + " empty view", 1, lv.getHeaderViewsCount());
			assertEquals(1, lv.getAdapter().getCount());
		}
	}

	// ---------------------------------------------------------------- purchases (327), sales (328)

	@Test
	public void purchasesShowOnFirstLoadAndOpenTheirDetail() throws Exception {
		TestServer.login("demo", "123456");
		Activity a = TestServer.open(327, null);
		ListView lv = list(a, R.id.purchase_list_item);
		View row = row(lv, 0);
		JSONObject item = (JSONObject) lv.getAdapter().getItem(0);
		// The row must show order_id and cost_item as received, and its state text must contain a
		// comma.
		assertEquals(item.getString("order_id"), text(row, R.id.pur_no));
		assertEquals(item.getString("cost_item"), text(row, R.id.pur_money));
		assertTrue(text(row, R.id.pur_state).contains(","));
		// Tapping the row opens screen 361 with the order id in EXTRA_CLASS_ID.
		row.performClick();
		Intent it = TestServer.startedIntent(a);
		assertEquals(361, it.getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
		assertEquals(item.getString("order_id"), it.getStringExtra(X + "EXTRA_CLASS_ID"));
	}

	@Test
	public void salesTabsShowTheirOwnRowsAndRefreshTheTabShown() throws Exception {
		TestServer.login("demo", "123456");
		Activity a = TestServer.open(328, null);
		ListView lv = list(a, R.id.sales_list_listview);
		// The platform tab shows first; the offline tab's ids must be non-empty and none of them
		// may appear on the platform tab.
		List<String> platform = orderIds(lv);
		a.findViewById(R.id.offline_purchase_list).performClick();
		waitRows(lv);
		List<String> offline = orderIds(lv);
		assertTrue(offline.size() > 0 && !offline.get(0).isEmpty());
		for (String id : offline) {
			assertFalse(platform.contains(id));
		}
		// A pull refreshes only the tab shown, reloading the same offline ids, and switching back
		// must show the platform ids unchanged.
		pull(a, R.id.sales_list_listview);
		assertEquals(0, lv.getCount());
		waitRows(lv);
		assertEquals(offline, orderIds(lv));
		a.findViewById(R.id.sales_platform_list).performClick();
		waitRows(lv);
		assertEquals(platform, orderIds(lv));
	}

	// ---------------------------------------------------------------- helpers

	private static Bundle extras(String... kv) {
		// Takes the arguments as key, value pairs with each key prefixed by X; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			b.putString(X + kv[i], kv[i + 1]);
		}
		return b;
	}

	private static ListView list(Activity a, int id) {
		// The id names the PullToRefreshListView wrapper, and its rows live in the refreshable
		// ListView inside it.
		ListView lv = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		waitRows(lv);
		return lv;
	}

	private static void waitRows(ListView lv) {
		// getCount includes header views, so the header count must be 0 as well; otherwise the
		// empty-state header alone would pass.
		TestServer.waitFor("rows", () -> lv.getCount() > 0 && lv.getHeaderViewsCount() == 0);
	}

	/** Runs the main looper's tasks one at a time until cond holds, so the task that made it is the last run. */
	private static void stepUntil(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// When the queue is empty it sleeps 5 ms so work from other threads can post tasks; it
		// fails after 15 s.
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	/** Lets the drawer's slide finish: frames pass and are drawn, which moves a sliding view. */
	private static void slide(View v) {
		// Forty steps of 20 ms advance the clock 800 ms, with the root drawn after each step.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			v.getRootView().draw(canvas);
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String productId(ListView lv, int i) {
		// optString gives "" when a row has no product_id.
		return ((JSONObject) lv.getAdapter().getItem(i)).optString("product_id");
	}

	private static void tick(ListView lv, int i) {
		// Builds the row afresh through the adapter and taps its tick image; tapping the same row
		// again unticks it.
		row(lv, i).findViewById(R.id.add_goods_list_imageView).performClick();
	}

	private static List<Double> prices(ListView lv) {
		List<Double> l = new ArrayList<Double>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// optDouble gives NaN for a missing or non-numeric price, and every comparison with
			// NaN is false, so the sort checks would fail.
			l.add(((JSONObject) lv.getAdapter().getItem(i)).optDouble("price"));
		}
		return l;
	}

	private static List<Double> column(ListView lv, int header) {
		// Maps each sort header to the column it sorts: order_number to txt2, sales_number to
		// txt3, any other header to txt4.
		int txt = header == R.id.goods_list_order_number ? R.id.txt2 : header == R.id.goods_list_sales_number ? R.id.txt3 : R.id.txt4;
		List<Double> l = new ArrayList<Double>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// parseDouble throws on text that isn't a number, which fails the test.
			l.add(Double.parseDouble(text(row(lv, i), txt)));
		}
		return l;
	}

	private static boolean selected(Activity a, int header) {
		// The header is a group whose first child carries the selected state.
		return ((android.view.ViewGroup) a.findViewById(header)).getChildAt(0).isSelected();
	}

	private static List<String> orderIds(ListView lv) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			l.add(text(row(lv, i), R.id.txt1));
		}
		return l;
	}

	private static List<String> albumProducts(String specialId) throws Exception {
		List<String> l = new ArrayList<String>();
		// Reads the server's special_products table directly; getJSONArray throws if the table is
		// missing.
		JSONArray rows = ShopServer.data().getJSONArray("special_products");
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("special_id").equals(specialId)) {
				l.add(rows.getJSONObject(i).getString("product_id"));
			}
		}
		return l;
	}

	/** Appends a row to a table of the server stand-in, whose data() hands out copies of the tables. */
	@SuppressWarnings("unchecked")
	private static void addRow(String table, String json) throws Exception {
		// Reflection reaches the private static map T from table name to row list; get(table) is
		// null for an unknown table, so add would throw.
		java.lang.reflect.Field t = ShopServer.class.getDeclaredField("T");
		t.setAccessible(true);
		((java.util.Map<String, List<JSONObject>>) t.get(null)).get(table).add(new JSONObject(json));
	}

	/** Drags the list down past its header and lets go, as a finger pulling to refresh. */
	private static void pull(Activity a, int id) {
		View v = a.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp; the moves go from y 30 to 930 in 100 px steps, and the
		// finger lifts at 1000, far below the header.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 30; y <= 1000; y += 100) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
	}

	/** A small JPEG, or a file over 1 MB when big. */
	private static File picture(String name, boolean big) throws Exception {
		// Files are written to the app's cache dir; big writes 1100 × 1024 = 1,126,400 bytes, over
		// 1 MB (1,048,576), and otherwise ImageIO writes an 8×8 RGB JPEG.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		if (big) {
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(new byte[1100 * 1024]);
			}
		} else {
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
		}
		return f;
	}

	/** Answers the picker the screen started with a content Uri whose DATA column is the file. */
	private static void pick(Activity a, File file) {
		a.findViewById(R.id.id_add_img).performClick();
		Intent picker = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The provider is registered again on each call and path is reset, and query ignores the
		// Uri, so the name in the Uri doesn't matter: the file set last is the one served.
		Uri uri = Uri.parse("content://trade.test/" + file.getName());
		Robolectric.setupContentProvider(Pictures.class, "trade.test");
		Pictures.path = file.getAbsolutePath();
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/**
	 * The three arguments go, in order, into the fields add_goods_linear20, add_goods_linear22 and
	 * add_goods_linear23.
	 */
	private static void fill(Activity a, String name, String price, String store) {
		((EditText) a.findViewById(R.id.add_goods_linear20)).setText(name);
		((EditText) a.findViewById(R.id.add_goods_linear22)).setText(price);
		((EditText) a.findViewById(R.id.add_goods_linear23)).setText(store);
	}

	/** The gallery's content provider: one picture file. */
	public static class Pictures extends MissingScreensListsTest.Contacts {
		/**
		 * Static, so the test and the registered provider share it; it is set before each picker
		 * result is delivered.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A one-row cursor with only the DATA column, whatever projection, selection or order
			// was asked for.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}
	}
}
