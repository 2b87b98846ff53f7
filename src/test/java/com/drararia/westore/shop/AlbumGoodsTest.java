/*
 * Tests the album goods screen (fragment 295) against the test shop server, which the app calls
 * and the tests also read directly through ShopServer.data(). Each test resets the server, logs in
 * as demo, opens the screen with album, shop and title extras, and waits for an exact count of
 * visible goods cells. Helpers count the visible cells across two-cell rows and map a flat cell
 * index to a row and a side. products counts an album's rows in the server data. The tests cover
 * opening a product, adding goods and returning, sharing, deleting and renaming in edit mode,
 * deleting the album, server refusals and paging.
 */
package com.drararia.westore.shop;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drararia.westore.TestServer;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.veltanor.androidclient.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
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

/** Album goods (295), opened from an album of the own shop as the shop page opens it. */
@RunWith(RobolectricTestRunner.class)
public class AlbumGoodsTest {

	@Before
	public void setUp() {
		// Several tests change albums and products on the server, so the data is reset and the
		// session logged in again before each test.
		TestServer.reset();
		TestServer.login("demo", "123456");
	}

	/** The screen last opened, which a test can pause and resume as a return to it does. */
	private static ActivityController<AgentActivity> screen;

	/**
	 * Puts the album id, shop id and title on the intent for fragment 295, sets up the activity
	 * and keeps its controller in screen, lets TestServer settle, then waits until exactly cells
	 * goods cells are visible.
	 */
	private static AgentActivity open(String specialId, String shopId, String title, int cells) {
		Bundle extras = new Bundle();
		extras.putString("com.drararia.westore.ADD_SPECIAL_ID", specialId);
		extras.putString("com.drararia.westore.EXTRA_VALUE", shopId);
		extras.putString("com.drararia.westore.EXTRA_TITLE", title);
		screen = Robolectric.buildActivity(AgentActivity.class,
				AgentActivity.intentForFragment(RuntimeEnvironment.getApplication(), 295).putExtras(extras)).setup();
		TestServer.settle();
		AgentActivity a = screen.get();
		TestServer.waitFor("products", () -> cells(a) == cells);
		return a;
	}

	/**
	 * Counts only the ListView's attached children, so rows scrolled off screen are left out; a
	 * row with one item adds 1 because its second cell is not VISIBLE.
	 */
	private static int cells(AgentActivity a) {
		ListView list = (ListView) a.findViewById(R.id.goods_list_listview);
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			for (int id : new int[] { R.id.goods_list_item_small_one, R.id.goods_list_item_small_two }) {
				n += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
			}
		}
		return n;
	}

	/**
	 * Maps a flat index to child row index/2 and side index%2; for example index 3 is the second
	 * cell of child row 1.
	 */
	private static View cell(AgentActivity a, int index) {
		View row = ((ListView) a.findViewById(R.id.goods_list_listview)).getChildAt(index / 2);
		return row.findViewById(index % 2 == 0 ? R.id.goods_list_item_small_one : R.id.goods_list_item_small_two);
	}

	@Test
	public void productOpensGoodsDetail() {
		// Album 1 of shop 1 shows four cells, and the EXTRA_TITLE given to open appears as the
		// action bar title.
		AgentActivity a = open("1", "1", "夏日穿搭", 4);
		assertEquals("夏日穿搭", a.getDoActionBar().getTitleTV().getText().toString());
		cell(a, 0).performClick();
		Intent i = TestServer.startedIntent(a);
		assertEquals(259, i.getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
		assertFalse(i.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID").isEmpty());
		// The detail intent carries a non-empty class id and a buy code starting with BC.
		assertTrue(i.getStringExtra("com.drararia.westore.EXTRA_BUY_CODE").startsWith("BC"));
	}

	@Test
	public void goodsAddedByTheButtonShowOnReturnAndTheAddCellOpensAddGoods() {
		// Album 3 starts with one cell; after one product is added there are two, with the product
		// first and the cell that opens the add screen last.
		AgentActivity a = open("3", "1", "零食推荐", 1);
		a.findViewById(R.id.add_this_album).performClick();
		Intent i = TestServer.startedIntent(a);
		assertEquals(385, i.getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
		assertEquals("3", i.getStringExtra("com.drararia.westore.ADD_SPECIAL_ID"));
		// The add screen is opened by hand from the captured intent's extras, because Robolectric
		// records a started intent without launching it.
		AgentActivity add = TestServer.open(385, i.getExtras());
		ListView goods = ((PullToRefreshListView) add.findViewById(R.id.goods_list_listview)).getRefreshableView();
		// A header count of zero means the goods loaded rather than an empty view being shown.
		TestServer.waitFor("goods", () -> goods.getCount() > 0 && goods.getHeaderViewsCount() == 0);
		// Selecting the first goods' image and then pressing the button sends the addition; the
		// add screen finishes after that.
		goods.getAdapter().getView(0, null, goods).findViewById(R.id.add_goods_list_imageView).performClick();
		add.findViewById(R.id.add_goods_list_button).performClick();
		TestServer.waitFor("goods added", add::isFinishing);
		// Pausing and resuming the album screen's controller acts as the return from the add
		// screen, after which its goods are shown again with the new product.
		screen.pause().resume();
		TestServer.waitFor("added goods shown", () -> cells(a) == 2);
		assertEquals(View.VISIBLE, cell(a, 0).findViewById(android.R.id.text1).getVisibility());
		cell(a, 1).performClick();
		i = TestServer.startedIntent(a);
		assertEquals(385, i.getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
		assertEquals("3", i.getStringExtra("com.drararia.westore.ADD_SPECIAL_ID"));
		// The last cell opens the same add screen for album 3, with ADD_BOOLEAN set to "1".
		assertEquals("1", i.getStringExtra("com.drararia.westore.ADD_BOOLEAN"));
	}

	@Test
	public void shareShowsTheShareView() {
		AgentActivity a = open("1", "1", "夏日穿搭", 4);
		// Outside edit mode the button with id delete_this_album shows the share view; in edit
		// mode it carries the delete text, as the edit test checks.
		a.findViewById(R.id.delete_this_album).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.share_view).getVisibility());
	}

	@Test
	public void editModeDeletesAProductAndRenamesTheAlbum() throws Exception {
		AgentActivity a = open("1", "1", "夏日穿搭", 4);
		// The action bar's right button enters edit mode, showing the top bar with the rename
		// field and a delete button in each cell.
		a.getDoActionBar().getRightButton().performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.album_goods_list_topbar).getVisibility());
		assertEquals(a.getString(R.string.delete_this_album), ((Button) a.findViewById(R.id.delete_this_album)).getText().toString());
		cell(a, 0).findViewById(R.id.delete_this_goods).performClick();
		// After the delete, three cells stay on screen and the server holds two product rows for
		// album 1.
		TestServer.waitFor("product deleted", () -> cells(a) == 3);
		assertEquals(2, products("1"));
		((EditText) a.findViewById(R.id.album_new_name)).setText("秋日穿搭");
		a.findViewById(R.id.album_save_new_name).performClick();
		TestServer.waitFor("renamed", () -> "秋日穿搭".equals(a.getDoActionBar().getTitleTV().getText().toString()));
		// The server check reads the first specials entry, which is taken to be album 1.
		assertEquals("秋日穿搭", ShopServer.data().getJSONArray("specials").getJSONObject(0).getString("special_name"));
	}

	@Test
	public void albumIsDeletedAfterItsConfirm() throws Exception {
		AgentActivity a = open("1", "1", "夏日穿搭", 4);
		a.getDoActionBar().getRightButton().performClick();
		a.findViewById(R.id.delete_this_album).performClick();
		// Confirming the CustomDialog's OK deletes album 1; the screen finishes, shows the
		// delete_this_album_ok toast, and no specials entry keeps id 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok).performClick();
		TestServer.waitFor("album deleted", a::isFinishing);
		assertEquals(a.getString(R.string.delete_this_album_ok), ShadowToast.getTextOfLatestToast());
		JSONArray specials = ShopServer.data().getJSONArray("specials");
		for (int i = 0; i < specials.length(); i++) {
			assertNotEquals("1", specials.getJSONObject(i).getString("special_id"));
		}
	}

	@Test
	public void refusedRenameIsShownAndNotTaken() throws Exception {
		// The server refuses changes to album 4 of shop 2; after the refusal toast the title is
		// still the old one.
		AgentActivity a = open("4", "2", "好茶", 2);
		a.getDoActionBar().getRightButton().performClick();
		((EditText) a.findViewById(R.id.album_new_name)).setText("别人的专辑");
		a.findViewById(R.id.album_save_new_name).performClick();
		TestServer.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("好茶", a.getDoActionBar().getTitleTV().getText().toString());
	}

	@Test
	public void refusedProductDeleteKeepsTheList() {
		AgentActivity a = open("4", "2", "好茶", 2);
		a.getDoActionBar().getRightButton().performClick();
		cell(a, 0).findViewById(R.id.delete_this_goods).performClick();
		TestServer.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		// settle lets any follow-up reload finish before counting; the two remaining cells fill
		// one row.
		TestServer.settle();
		assertEquals(1, ((ListView) a.findViewById(R.id.goods_list_listview)).getAdapter().getCount());
	}

	@Test
	public void nextPageIsAddedAfterTheFirst() throws Exception {
		// Adds products 1 to 14 to album 3 by raw POSTs to the server's API, then marks the first
		// goods entry as not marketable.
		for (int p = 1; p <= 14; p++) {
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("westore.server") + "/index.php/api").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(("method=microshop.special.add_product&special_id=3&product_id=" + p).getBytes());
			c.getInputStream().close();
		}
		ShopServer.data().getJSONArray("goods").getJSONObject(0).put("marketable", 0);
		Bundle extras = new Bundle();
		extras.putString("com.drararia.westore.ADD_SPECIAL_ID", "3");
		AgentActivity a = TestServer.open(295, extras);
		// Twelve goods plus the add cell make 13 cells, which fill 7 rows of two with the last row
		// half empty.
		assertEquals("12 goods on sale and the add cell", 7, ((ListView) a.findViewById(R.id.goods_list_listview)).getAdapter().getCount());
		// The count of answered server requests stays the same across settle, showing that no page
		// past the last is requested.
		int answered = ShopServer.answered();
		TestServer.settle();
		assertEquals("no page past the end", answered, ShopServer.answered());
	}

	/**
	 * Counts the rows of special_products whose special_id equals specialId, reading the server's
	 * data directly.
	 */
	private static int products(String specialId) throws Exception {
		JSONArray rows = ShopServer.data().getJSONArray("special_products");
		int n = 0;
		for (int i = 0; i < rows.length(); i++) {
			n += specialId.equals(rows.getJSONObject(i).getString("special_id")) ? 1 : 0;
		}
		return n;
	}
}
