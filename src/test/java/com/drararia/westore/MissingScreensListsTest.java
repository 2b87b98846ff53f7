/*
 * Tests list and detail screens opened by code, each against ShopServer data. rows, row and
 * clickRow reach list rows, startedIntent returns what a click opened, and follow opens that
 * intent as the next screen. The cases cover category picks, group buy, orders by status, order
 * detail and its refusal, coupons by tab, inventory, earnings and articles. They also cover the
 * full path from goods detail to a placed order with address, express and invoice picks, the
 * empty-cart refusal, the contacts-based invitation and the about screen's update offer.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drararia.westore.activity.CategoryFragment;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.veltanor.androidclient.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** The list and detail screens AgentActivity names, each against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensListsTest extends ScreensTestBase {

	private static final String X = "com.drararia.westore.";

	@Test
	public void categoryPickOpensTheGoodsList() {
		Activity a = open(256);
		ListView top = rows(a, R.id.fragment_category_level1);
		clickRow(top, 0);
		ListView sub = rows(a, R.id.fragment_category_level2);
		clickRow(sub, 1);
		Intent it = TestServer.startedIntent(a);
		assertEquals(258, it.getIntExtra("extra_fragment", -1));
		// Top row 0 then sub row 1 must open the goods list for category 12 with the title 女装.
		assertEquals("12", it.getStringExtra(X + "EXTRA_CLASS_ID"));
		assertEquals("女装", it.getStringExtra(X + "EXTRA_TITLE"));
	}

	@Test
	public void categoryInTheSelectionDrawerReopensTheSelectionWithThePick() {
		TestServer.login("demo", "123456");
		// With ADD_BOOLEAN 1 and ADD_SPECIAL_ID 1 the screen hosts the category drawer. A pick
		// must reopen 385 with the chosen class, ADD_BOOLEAN set to 0 and the special id kept.
		Activity a = open(385, X + "ADD_BOOLEAN", "1", X + "ADD_SPECIAL_ID", "1");
		idle();
		CategoryFragment c = null;
		// Keeps the last CategoryFragment found among the screen's fragments. The later check only
		// requires that one is present.
		for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
			if (f instanceof CategoryFragment) {
				c = (CategoryFragment) f;
			}
		}
		ListView top = rows(a, R.id.fragment_category_level1);
		clickRow(top, 0);
		clickRow(rows(a, R.id.fragment_category_level2), 0);
		Intent it = TestServer.startedIntent(a);
		assertTrue(c != null);
		assertEquals(385, it.getIntExtra("extra_fragment", -1));
		assertEquals("11", it.getStringExtra(X + "EXTRA_CLASS_ID"));
		assertEquals("0", it.getStringExtra(X + "ADD_BOOLEAN"));
		assertEquals("1", it.getStringExtra(X + "ADD_SPECIAL_ID"));
	}

	@Test
	public void groupBuyListsRunningOffersAndOpensTheGoods() {
		Activity a = open(306);
		ListView list = rows(a, R.id.group_buy_listview);
		assertEquals(3, list.getAdapter().getCount());
		clickRow(list, 0);
		Intent it = TestServer.startedIntent(a);
		assertEquals(259, it.getIntExtra("extra_fragment", -1));
		assertEquals(((JSONObject) list.getAdapter().getItem(0)).optString("goods_id"), it.getStringExtra(X + "EXTRA_CLASS_ID"));
	}

	@Test
	public void accountOrdersShowsTheChosenStatusAndOpensAnOrder() {
		TestServer.login("demo", "123456");
		Bundle b = new Bundle();
		// EXTRA_VALUE carries the id of the radio button to preselect, here the receiving tab,
		// which lists one of demo's orders.
		b.putInt(X + "EXTRA_VALUE", R.id.account_orders_receiving);
		Activity a = TestServer.open(279, b);
		ListView list = rows(a, android.R.id.list);
		assertTrue(((RadioButton) a.findViewById(R.id.account_orders_receiving)).isChecked());
		assertEquals(1, list.getAdapter().getCount());
		clickRow(list, 0);
		Intent it = TestServer.startedIntent(a);
		assertEquals(293, it.getIntExtra("extra_fragment", -1));
		assertEquals("20250104004", it.getStringExtra(X + "EXTRA_CLASS_ID"));
	}

	@Test
	public void orderDetailAndPurchaseDetailShowTheOrder() {
		TestServer.login("demo", "123456");
		// Codes 293 and 361 must both show the same order number for the same order.
		for (int code : new int[] { 293, 361 }) {
			final Activity a = open(code, X + "EXTRA_CLASS_ID", "20250104004");
			TestServer.waitFor("order shown", () -> text(a, R.id.order_detail_orderno).length() > 0);
			assertEquals("20250104004", text(a, R.id.order_detail_orderno));
		}
	}

	@Test
	public void orderDetailOfAnotherMembersOrderShowsTheFailure() {
		TestServer.login("demo", "123456");
		// Order 20250106006 belongs to another member. The refusal is toasted and the order number
		// field stays empty.
		Activity a = open(293, X + "EXTRA_CLASS_ID", "20250106006");
		TestServer.waitFor("answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(a, R.id.order_detail_orderno));
	}

	@Test
	public void ticketsListsTheCouponsOfTheChosenTab() {
		TestServer.login("demo", "123456");
		Activity a = open(274);
		final ListView list = rows(a, android.R.id.list);
		assertEquals("C10-0001", ((JSONObject) list.getAdapter().getItem(0)).optString("coupon_code"));
		((RadioButton) a.findViewById(R.id.ticket_expired)).performClick();
		// Switching to the expired tab reloads the list. The wait ends when the first coupon is
		// the expired one.
		TestServer.waitFor("expired coupons", () -> "C5-0001".equals(((JSONObject) list.getAdapter().getItem(0)).optString("coupon_code")));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void inventoryListsTheStockAndItsTotal() {
		TestServer.login("demo", "123456");
		Activity a = open(329);
		assertEquals(3, rows(a, R.id.invntory_list_item).getAdapter().getCount());
		assertEquals(a.getString(R.string.invntation_total_number, 65), text(a, R.id.goods_list_dutor));
	}

	@Test
	public void earningListsThePlatformSales() {
		TestServer.login("demo", "123456");
		final Activity a = open(297);
		final ListView list = ((PullToRefreshListView) a.findViewById(R.id.sales_list_listview)).getRefreshableView();
		TestServer.waitFor("sales", () -> list.getAdapter().getCount() > 0);
		assertEquals(a.getString(R.string.account_earning_title), ((DoActivity) a).getDoActionBar().getTitleTV().getText().toString());
	}

	@Test
	public void articleReaderShowsTheArticleNamedByItsExtra() {
		final Activity a = open(307, X + "EXTRA_ARTICLE_ID", "60");
		TestServer.waitFor("article shown", () -> text(a, R.id.article_title).length() > 0);
		assertEquals("注册有礼", text(a, R.id.article_title));
	}

	@Test
	public void goodsDetailToCartToConfirmOrderPlacesTheOrderWithThePicks() {
		TestServer.login("demo", "123456");
		Activity detail = open(259, X + "EXTRA_CLASS_ID", "2");
		assertEquals("男士休闲裤", text(detail, R.id.goods_detail_title));
		detail.findViewById(R.id.goods_detail_addto_shopcar).performClick();
		// Each add to the cart is settled before moving on, so the cart opened later already
		// includes it.
		TestServer.settle();
		detail = open(259, X + "EXTRA_CLASS_ID", "3", X + "EXTRA_BUY_CODE", "BC2");
		detail.findViewById(R.id.goods_detail_addto_shopcar).performClick();
		TestServer.settle();
		assertEquals(detail.getString(R.string.add_to_shoping_car_success), ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.goods_detail_topbar_shoppingcar).performClick();
		Activity car = follow(TestServer.startedIntent(detail));
		assertEquals(3, rows(car, R.id.shopping_car_listview).getAdapter().getCount());
		car.findViewById(R.id.shopping_car_checkout).performClick();
		final Activity a = follow(TestServer.startedIntent(car));
		assertEquals("张三", text(a, R.id.my_address_book_item_name));
		a.findViewById(R.id.confirm_order_address).performClick();
		// On the address list the click opened, row 1 replaces the default 张三 with 王二. That
		// address is later sent as addr_id 3.
		pick(a, p -> clickRow(rows(p, android.R.id.list), 1));
		assertEquals("王二", text(a, R.id.my_address_book_item_name));
		a.findViewById(R.id.confirm_order_express_title).performClick();
		// The express picker's fragment view is the list itself, so it is cast directly. Row 1
		// picks 圆通快递, which is sent as shipping_id 2.
		pick(a, p -> clickRow((ListView) TestServer.fragment(p).getView(), 1));
		assertEquals("圆通快递", text(a, R.id.confirm_order_express_name));
		a.findViewById(R.id.invoice_title).performClick();
		pick(a, p -> {
			type(p, R.id.invoice_title, "某某公司");
			p.findViewById(R.id.action_bar_titlebar_right).performClick();
		});
		assertEquals("某某公司", text(a, R.id.invoice_title));
		a.findViewById(R.id.confirm_order_checkout).performClick();
		TestServer.waitFor("order placed", () -> a.findViewById(R.id.confirm_order_paystate).isShown());
		assertEquals(a.getString(R.string.confirm_order_pay_failed), text(a, R.id.confirm_order_pay_state_text));
		// The newest order on the server must carry every pick, hold products 3 and 4, and leave
		// no cart for member_id 1.
		org.json.JSONArray orders = ShopServer.data().optJSONArray("orders");
		JSONObject order = orders.optJSONObject(orders.length() - 1);
		assertEquals("3", order.optString("addr_id"));
		assertEquals("2", order.optString("shipping_id"));
		assertEquals("某某公司", order.optString("tax_title"));
		String items = order.optJSONArray("items").toString();
		assertTrue(items, items.contains("\"product_id\":\"3\"") && items.contains("\"product_id\":\"4\""));
		assertNull(server("carts", "member_id", "1"));
	}

	@Test
	public void confirmOrderWithAnEmptyCartSendsNothing() {
		// alice has nothing in her cart, so checkout toasts shopping_car_empty and the order count
		// stays the same.
		TestServer.login("alice", "123456");
		Activity a = open(288);
		idle();
		int orders = count("orders");
		a.findViewById(R.id.confirm_order_checkout).performClick();
		idle();
		assertEquals(a.getString(R.string.shopping_car_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(orders, count("orders"));
	}

	@Test
	public void invitationSendsAnSmsWithTheSignupLink() {
		// Registers Contacts under the contacts authority, so the invitation screen's phone list
		// reads its single row.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		TestServer.login("demo", "123456");
		Activity a = open(310);
		ListView list = rows(a, R.id.listPhone);
		// The row's button starts an SMS to the contact's number, with a body that holds the
		// sign-up link.
		row(list, 0).findViewById(R.id.friends_btn).performClick();
		Intent it = TestServer.startedIntent(a);
		assertEquals(Intent.ACTION_SENDTO, it.getAction());
		assertEquals("smsto:13911112222", it.getDataString());
		assertTrue(it.getStringExtra("sms_body").contains("passport-signup-1.html"));
	}

	/** The device's contacts: one. */
	public static class Contacts extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// addRow needs exactly one value per requested column, so a query for any number of
			// columns other than two would fail. Values go by position: the name first, then the
			// number.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "小明", "13911112222" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aboutShowsTheVersionAndOffersANewerOne() throws Exception {
		// Raising the server's version to 99, above the app's 1.0, is what makes the update button
		// offer a new version.
		ShopServer.data().getJSONObject("config").getJSONObject("version").put("version", 99);
		Activity a = open(291);
		assertEquals(a.getString(R.string.about_version, "1.0"), text(a, R.id.about_version_info));
		a.findViewById(R.id.about_update).performClick();
		// Waiting for the custom message view as well means the wait passes only once the update
		// dialog itself is the latest dialog.
		TestServer.waitFor("update offered", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("1.0 首个版本", ((TextView) d.findViewById(R.id.custom_dialog_message)).getText().toString());
	}
}
