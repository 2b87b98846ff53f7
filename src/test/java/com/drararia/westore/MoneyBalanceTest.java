/*
 * Robolectric tests for the balance detail list, the transfer from balance into the shopping
 * treasure, the treasure screen and the recharge screens. Each test logs in through TestServer and
 * opens a screen by its fragment code. Helpers read what the detail list and result panel show and
 * poll with TestServer.waitFor until the server's answer arrives. member and server read stored
 * rows to check what a transfer or recharge changed. The tests expect the demo member to start
 * with 500.00 in advance and 50.00 in buygoods, and transfers move money from the first field to
 * the second.
 */
package com.drararia.westore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.veltanor.androidclient.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Balance details, transfer to the shopping treasure, the treasure screens, recharge. */
@RunWith(RobolectricTestRunner.class)
public class MoneyBalanceTest extends ScreensTestBase {

	/** The detail rows the list holds (headers aside), each as "method date advance amount". */
	static String details(Activity a) {
		// The pull-to-refresh view wraps the real ListView, whose adapter may be wrapped again for
		// header views, so the wrapper is stripped to count only detail rows.
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.account_details_list_listview)).getRefreshableView();
		Adapter ad = list.getAdapter();
		if (ad instanceof HeaderViewListAdapter) {
			ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ad.getCount(); i++) {
			// Each row is built fresh from the adapter with no view to reuse, so rows are read
			// even when they are not laid out on screen.
			View row = ad.getView(i, null, list);
			// An incoming row shows its amount in details_pay_money and an outgoing one in
			// details_pay_rem_money; whichever is visible supplies the last field of the entry.
			boolean in = row.findViewById(R.id.details_pay_money).getVisibility() == View.VISIBLE;
			// Entries are joined by a bar, so an empty list gives the empty string, which
			// waitDetails can then match.
			sb.append(sb.length() > 0 ? "|" : "").append(text(row, R.id.detail_pay_method)).append(' ')
					.append(text(row, R.id.details_pay_time)).append(' ').append(text(row, R.id.detail_member_advance))
					.append(' ').append(text(row, in ? R.id.details_pay_money : R.id.details_pay_rem_money));
		}
		return sb.toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void waitDetails(Activity a, String rows) {
		TestServer.waitFor("details " + rows, () -> details(a).equals(rows));
	}

	/** The screen's own title bar (the activity's is hidden). */
	static View bar(Activity a, int id) {
		// Looks the id up in the current fragment's root view, where that title bar lives.
		return ((BaseDoFragment) TestServer.fragment(a)).rootView.findViewById(id);
	}

	static void filter(Activity a, int id) {
		// Clicking the title opens the filter menu in a new window; the last view the window
		// manager holds is taken as that menu and the option is clicked in it.
		bar(a, R.id.action_bar_titlebar_title).performClick();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		windows.get(windows.size() - 1).findViewById(id).performClick();
	}

	/**
	 * Rows are newest first, and the third field is the balance after each entry: 300.00 after the
	 * Alipay recharge, 300+250=550.00 after WeChat, 550-50=500.00 after the transfer.
	 */
	static final String TRANSFER = "转入购物宝 2025-01-03 500.00 -50.00", WX = "充值(微信支付) 2025-01-02 550.00 +250.00",
			ALIPAY = "充值(支付宝) 2025-01-01 300.00 +300.00";

	@Test
	public void detailsListFiltersRefreshesAndReturnsOk() {
		TestServer.login("demo", "123456");
		Activity a = open(345);
		waitDetails(a, TRANSFER + "|" + WX + "|" + ALIPAY);
		// details_in keeps only the incoming recharges, details_ex only the outgoing transfer, and
		// details_all brings all three back.
		filter(a, R.id.details_in);
		waitDetails(a, WX + "|" + ALIPAY);
		filter(a, R.id.details_ex);
		waitDetails(a, TRANSFER);
		filter(a, R.id.details_all);
		waitDetails(a, TRANSFER + "|" + WX + "|" + ALIPAY);

		// A transfer of 10 is made on a separate screen, so this list only shows it after a
		// refresh.
		transfer(open(384), "10");
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.account_details_list_listview);
		long t = SystemClock.uptimeMillis();
		// A long downward drag from y 10 to 2000 and a release, dispatched to the pull-to-refresh
		// view, which should turn it into a reload.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 2000 }, { MotionEvent.ACTION_UP, 2000 } }) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		}
		TestServer.waitFor("refreshed", () -> details(a).split("\\|").length == 4);
		assertTrue(details(a).startsWith("转入购物宝 "));
		// The new transfer leaves 500-10=490.00 and sits directly above the older transfer.
		assertTrue(details(a).contains(" 490.00 -10.00|" + TRANSFER));

		bar(a, R.id.action_bar_titlebar_left).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aFilterWithNoRowsClearsTheOldRows() {
		// alice's only detail is the transfer made here, so filtering to incoming rows must leave
		// the list empty rather than keep the old row.
		TestServer.login("alice", "123456");
		transfer(open(384), "5");
		Activity a = open(345);
		TestServer.waitFor("one row", () -> details(a).startsWith("转入购物宝 "));
		filter(a, R.id.details_in);
		waitDetails(a, "");
	}

	static void transfer(Activity a, String money) {
		type(a, R.id.the_to_balance_total_money, money);
		a.findViewById(R.id.the_to_balance_btn).performClick();
		// Waits only for the result panel to show, not for success, so callers check the outcome
		// themselves.
		TestServer.waitFor("result panel", () -> a.findViewById(R.id.confirm_order_paystate).isShown());
	}

	static String member(String key) {
		// Reads a field of member 1, the demo account these tests log in as, as a string.
		return server("members", "member_id", "1").optString(key);
	}

	@Test
	public void transferLowersTheBalanceAndASecondOneWorksFromTheNewBalance() {
		TestServer.login("demo", "123456");
		Activity a = open(384);
		// The transfer screen shows the balance without decimals, while the stored field has two.
		assertEquals("500", text(a, R.id.user_balance));
		transfer(a, "100");
		assertEquals(a.getString(R.string.caozuo_success), text(a, R.id.confirm_order_pay_state_text));
		assertEquals("400.00", member("advance"));
		// buygoods is the treasure amount: the 50.00 it held plus the 100 moved gives 150.00.
		assertEquals("150.00", member("buygoods"));
		// The balance hub's first row follows the new balance.
		assertEquals("400元", MoneyTest.info(MoneyTest.child(open(322), 0, 0)));
		Activity again = open(384);
		assertEquals("400", text(again, R.id.user_balance));
		// Moving the whole remaining 400 brings advance to 0.00 and buygoods to 550.00, and the
		// cached logged-in user follows.
		transfer(again, "400");
		assertEquals("0.00", member("advance"));
		assertEquals("550.00", member("buygoods"));
		assertEquals("0", AgentApplication.getLoginedUser(again).getBalance());
	}

	@Test
	public void badTransferAmountsAreRefusedAndAFailedOneIsShown() {
		TestServer.login("demo", "123456");
		Activity a = open(384);
		// Empty, fractional and over-balance amounts (501 against 500) each set the same field
		// error.
		for (String bad : new String[] { "", "1.5", "501" }) {
			type(a, R.id.the_to_balance_total_money, bad);
			a.findViewById(R.id.the_to_balance_btn).performClick();
			assertEquals("金额不对", ((TextView) a.findViewById(R.id.the_to_balance_total_money)).getError().toString());
		}
		// A second screen empties the balance first, so screen a, still showing 500, sends 100
		// that the server refuses.
		transfer(open(384), "500");
		transfer(a, "100");
		assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.confirm_order_pay_failed), text(a, R.id.confirm_order_pay_state_text));
		assertEquals("0.00", member("advance"));
		assertEquals("550.00", member("buygoods"));
		assertEquals("0", AgentApplication.getLoginedUser(a).getBalance());
	}

	@Test
	public void shoppingTreasureShowsItsAmountAndLeadsToTransferAndRecharge() {
		TestServer.login("demo", "123456");
		Activity a = open(360);
		// The treasure amount comes from the server, so the test polls until it shows 50.00.
		TestServer.waitFor("amount", () -> text(a, R.id.fragment_yu_ebao_money).equals("50.00"));
		a.findViewById(R.id.fragment_put_in_money).performClick();
		// The put-in button opens a further screen whose two buttons lead to the transfer screen
		// 384 and the recharge methods screen 376.
		Activity t = MoneyTest.follow(TestServer.startedIntent(a));
		t.findViewById(R.id.trea_sure_balance).performClick();
		assertEquals(384, TestServer.startedIntent(t).getIntExtra("extra_fragment", 0));
		t.findViewById(R.id.trea_sure_chongzhi).performClick();
		assertEquals(376, TestServer.startedIntent(t).getIntExtra("extra_fragment", 0));
	}

	@Test
	public void rechargeMethodsListThePaymentAppsAndOpenRechargeWithTheChosenOne() {
		TestServer.login("demo", "123456");
		Activity a = open(376);
		// Two groups of payment apps are expected: Alipay in group 0 and WeChat in group 1.
		TestServer.waitFor("payment apps", () -> ((android.widget.ExpandableListView) a.findViewById(android.R.id.list))
				.getExpandableListAdapter().getGroupCount() == 2);
		View wx = MoneyTest.child(a, 1, 0);
		assertEquals("微信支付", text(wx, R.id.fragment_wealth_title));
		// The image view's tag holds the icon's URI.
		assertEquals(Uri.parse("http://www.shop.example/images/pay/wxpay.png"),
				((ImageView) wx.findViewById(R.id.fragment_wealth_img)).getTag());
		View alipay = MoneyTest.child(a, 0, 0);
		assertEquals("支付宝", text(alipay, R.id.fragment_wealth_title));
		alipay.performClick();
		android.content.Intent i = TestServer.startedIntent(a);
		// Choosing Alipay opens the recharge screen 352 with the app's id and display name, the
		// same extras recharge() passes.
		assertEquals(352, i.getIntExtra("extra_fragment", 0));
		assertEquals("alipay", i.getStringExtra("pay_id"));
		assertEquals("支付宝支付", i.getStringExtra("pay_display_name"));
	}

	/**
	 * Opens the recharge screen directly with the extras an Alipay choice gives.
	 */
	static Activity recharge() {
		return open(352, "pay_id", "alipay", "pay_display_name", "支付宝支付");
	}

	@Test
	public void rechargeRecordsAnUnpaidPaymentAndShowsItUnpaid() {
		TestServer.login("demo", "123456");
		Activity a = recharge();
		type(a, R.id.recharge_total_money, "100");
		a.findViewById(R.id.racharge_btn).performClick();
		// The panel shows the unpaid text even though a payment record is created.
		MoneyTest.waitPanel(a, R.string.confirm_order_pay_failed);
		JSONObject pay = server("payments", "kind", "recharge");
		// The stored payment is for member 1, 100.00, through alipay and still in status ready,
		// while the balance stays 500.00.
		assertEquals("1 100.00 alipay ready", pay.optString("member_id") + " " + pay.optString("money") + " "
				+ pay.optString("pay_app_id") + " " + pay.optString("status"));
		assertEquals("500.00", member("advance"));
	}

	@Test
	public void aRefusedRechargeGoesToThePaymentAppAndIsNotShownPaid() {
		TestServer.login("demo", "123456");
		Activity a = recharge();
		// Clicked with no amount typed.
		a.findViewById(R.id.racharge_btn).performClick();
		String unpaid = a.getString(R.string.confirm_order_pay_failed);
		// The only sign is the unpaid toast: the form list stays, the result panel stays hidden
		// and no recharge payment is stored.
		TestServer.waitFor("payment app's answer", () -> unpaid.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.findViewById(R.id.balance_recharge_list).isShown());
		assertFalse(a.findViewById(R.id.confirm_order_paystate).isShown());
		assertNull(server("payments", "kind", "recharge"));
	}
}
