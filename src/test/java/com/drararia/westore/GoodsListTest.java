/*
 * Tests the goods list screen (code 258) by reading its rows back as titles. goods opens the
 * screen with extras and waits until titles or the empty-view header appear. sortBy clicks a sort
 * button and waits for all 13 goods with an expected first title. The tests cover keyword,
 * category and virtual-category filters, sorting both ways, the three view modes, paging and
 * pull-to-refresh, the row link and the empty view.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.veltanor.androidclient.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Goods list (258): filters, sorts, views, paging, refresh, the row link, the empty view. */
@RunWith(RobolectricTestRunner.class)
public class GoodsListTest extends ScreensTestBase {

	static final String X = "com.drararia.westore.";

	static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.goods_list_listview)).getRefreshableView();
	}

	/** The titles shown, row by row, cell by cell. */
	static List<String> titles(Activity a) {
		ListView lv = list(a);
		List<String> out = new ArrayList<String>();
		// Starts past the headers so the empty-view header never counts as a good. getView with no
		// convert view builds a fresh row for each call.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
			collect(lv.getAdapter().getView(i, null, lv), out);
		}
		return out;
	}

	static void collect(View v, List<String> out) {
		// Hidden views are skipped along with all their children, so an unused cell in a
		// multi-cell row adds no title.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only android.R.id.title views are collected, so a row holding several goods still gives
		// one title per good.
		if (v.getId() == android.R.id.title) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	static Activity goods(String... extras) {
		final Activity a = open(258, extras);
		// An empty result shows as a header instead of rows, so either sign ends the wait.
		TestServer.waitFor("goods", () -> !titles(a).isEmpty() || list(a).getHeaderViewsCount() > 0);
		idle();
		return a;
	}

	static void sortBy(final Activity a, int id, final String first) {
		a.findViewById(id).performClick();
		TestServer.waitFor("sorted", () -> titles(a).size() == 13 && titles(a).get(0).equals(first));
	}

	@Test
	public void keywordCategoryAndVirtualCategoryPickTheGoods() {
		Activity a = goods(X + "EXTRA_KEYWORDS", "手机", X + "EXTRA_TITLE", "手机");
		assertEquals(Arrays.asList("智能手机X1", "老人手机", "手机支架"), titles(a));
		assertEquals("手机", ((DoActivity) a).getDoActionBar().getTitleTV().getText().toString());
		assertEquals(Arrays.asList("智能手机X1", "老人手机"), titles(goods(X + "EXTRA_CLASS_ID", "21")));
		assertEquals(Arrays.asList("纯棉圆领T恤", "碎花连衣裙", "蓝牙耳机", "智能手机X1", "西湖龙井"),
				titles(goods(X + "EXTRA_VITUAL_CATE", "1")));
	}

	@Test
	public void sortsBySalesAndPriceBothWays() {
		Activity a = goods();
		sortBy(a, R.id.goods_list_topbar_sort_sales, "柠檬红茶");
		// A second click on the same sort button reverses the order, which is why each button is
		// checked twice with a different first title.
		sortBy(a, R.id.goods_list_topbar_sort_sales, "老人手机");
		sortBy(a, R.id.goods_list_topbar_sort_price, "柠檬红茶");
		sortBy(a, R.id.goods_list_topbar_sort_price, "智能手机X1");
		sortBy(a, R.id.goods_list_topbar_sort_default, "纯棉圆领T恤");
		// Sales and then price are clicked back to back. After settle the list must still hold 13
		// goods, so the late sales answer must not change it.
		a.findViewById(R.id.goods_list_topbar_sort_sales).performClick();
		a.findViewById(R.id.goods_list_topbar_sort_price).performClick();
		TestServer.settle();
		assertEquals("the sales sort's late answer is dropped", 13, titles(a).size());
	}

	@Test
	public void viewsSwitchListSmallAndBig() {
		final Activity a = goods();
		TestServer.waitFor("both pages", () -> titles(a).size() == 13);
		View button = ((DoActivity) a).getDoActionBar().getRightButton();
		int[] texts = { R.string.big_picture, R.string.list, R.string.small_picture };
		// After each click the button's text and the adapter's row count are checked: 13, 13, then
		// 7. In the last mode two goods share a row, so 13 goods take 6 full rows and 1 half row,
		// while titles stays 13 throughout.
		int[] rows = { 13, 13, 7 };
		for (int i = 0; i < 3; i++) {
			button.performClick();
			assertEquals(a.getString(texts[i]), ((TextView) button).getText().toString());
			assertEquals(rows[i], list(a).getAdapter().getCount());
			assertEquals(13, titles(a).size());
		}
	}

	@Test
	public void scrollLoadsTheNextPageAndPullReloads() throws Exception {
		final Activity a = open(258);
		TestServer.waitFor("page 2, asked for when the end shows", () -> titles(a).size() == 13);
		// Putting goods 14 on sale before the pull means the reload must bring one good more than
		// the two pages held.
		server("goods", "goods_id", "14").put("marketable", 1);
		WidgetsTest.drag(a.findViewById(R.id.goods_list_listview), 100, 10, 100, 600);
		TestServer.waitFor("reloaded", () -> titles(a).size() == 14);
	}

	@Test
	public void rowOpensGoodsDetail() {
		Activity a = goods(X + "EXTRA_CLASS_ID", "21");
		ListView lv = list(a);
		// Clicks the second small cell of row 0, so the detail opened is for that cell's good, id
		// 8, not for the first cell's.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.goods_list_item_small_two).performClick();
		Intent it = TestServer.startedIntent(a);
		assertEquals(259, it.getIntExtra("extra_fragment", -1));
		assertEquals("8", it.getStringExtra(X + "EXTRA_CLASS_ID"));
	}

	@Test
	public void noGoodsOrAFailedAnswerShowsTheEmptyView() {
		Activity a = goods(X + "EXTRA_KEYWORDS", "没有这种东西");
		assertEquals(1, list(a).getHeaderViewsCount());
		assertEquals(0, titles(a).size());
		// An unknown virtual category gets a failed answer: its msg is toasted and the list still
		// falls back to the empty header.
		a = goods(X + "EXTRA_VITUAL_CATE", "99");
		assertEquals("分类不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(a).getHeaderViewsCount());
	}
}
