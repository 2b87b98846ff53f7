/*
 * Robolectric tests for the main screen's wealth tab, the balance hub and the bank card list and
 * form. Most checks click a row or button and read the intent the click starts through
 * assertOpens, which compares the fragment code and title extras instead of opening the screen.
 * Card tests keep the list in an ActivityController so pause and resume act out a return from the
 * add or edit screen, after which the list must show the server's new state. waitPanel, child,
 * info and follow are also used by the other money tests.
 */
package com.drararia.westore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.veltanor.androidclient.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Wealth tab, balance hub, bank cards. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest extends ScreensTestBase {

	static void assertOpens(Activity a, int code, String title) {
		Intent i = TestServer.startedIntent(a);
		// A missing extra reads as 0 or null, so passing null as title checks a screen opened
		// without one.
		assertEquals(code, i.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
		assertEquals(title, i.getStringExtra("com.drararia.westore.EXTRA_TITLE"));
	}

	/** Lets the views lay out what their adapters changed. */
	static void frame() {
		// Runs the main looper 100 ms ahead so posted adapter and layout work takes effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The view the screen's expandable list gives for a row. */
	static View child(Activity a, int group, int pos) {
		ExpandableListView list = (ExpandableListView) a.findViewById(android.R.id.list);
		// Asks the adapter for a new child view with no convertView, so a row can be read and
		// clicked without being on screen.
		return list.getExpandableListAdapter().getChildView(group, pos, false, null, list);
	}

	/** Lays the screen out now, before any answer has come. */
	static void layout(Activity a) {
		View d = a.getWindow().getDecorView();
		// Measures and lays out the whole window at a fixed 480x1600 so the list has laid-out
		// children for shownRow.
		d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		d.layout(0, 0, 480, 1600);
	}

	/** The laid-out row whose title is text, or null. */
	static View shownRow(ViewGroup list, String title) {
		// Walks only laid-out children; a child without the title view gives null and is skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.fragment_wealth_title);
			if (t != null && title.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static String info(View row) {
		return ((TextView) row.findViewById(R.id.fragment_wealth_total_info)).getText().toString();
	}

	@Test
	public void wealthTabShowsBalanceAndCardCountAndOpensItsScreens() {
		TestServer.login("demo", "123456");
		MainTabFragmentActivity a = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
		// Index 2 is the wealth tab, which needs the login made above.
		a.setCurrentTabByIndex(2);
		layout(a);
		final ViewGroup list = (ViewGroup) a.findViewById(android.R.id.list);
		// Each poll runs a frame first, so rows changed by the card count answer are laid out
		// again before being read.
		TestServer.waitFor("card count", () -> {
			frame();
			View row = shownRow(list, "我的银行卡");
			return row != null && info(row).equals("1张");
		});
		assertEquals("500.00", info(shownRow(list, "账户余额")));
		assertEquals("演示店主", text(a, R.id.fragment_user_uname));
		String[] titles = { "账户余额", "我的银行卡", "购物宝", "我的经销商", "我的分销商", "我的客户", "分销政策" };
		int[] codes = { 322, 355, 360, 324, 325, 326, 341 };
		// The group and position of each row, in the same order as titles and codes.
		int[][] rows = { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 2, 0 }, { 2, 1 }, { 2, 2 }, { 3, 0 } };
		for (int i = 0; i < codes.length; i++) {
			View row = child(a, rows[i][0], rows[i][1]);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.fragment_wealth_title)).getText().toString());
			row.performClick();
			assertOpens(a, codes[i], titles[i]);
		}
		a.findViewById(R.id.fragment_user_basic).performClick();
		// The user block opens 344 with no title extra.
		assertOpens(a, 344, null);
		assertTrue(a.getDoActionBar().getTitleTV().isShown());
		assertEquals("我的财富", a.getDoActionBar().getTitleTV().getText().toString());
		a.getDoActionBar().getRightButton().performClick();
		// The right bar button opens 276.
		assertOpens(a, 276, null);
	}

	@Test
	public void aCancelledLoginLeavesTheWealthTabForHome() {
		// No login here, so choosing the wealth tab starts the login screen 262.
		ActivityController<MainTabFragmentActivity> c = Robolectric.buildActivity(MainTabFragmentActivity.class).setup();
		c.get().setCurrentTabByIndex(2);
		Intent login = TestServer.startedIntent(c.get());
		assertEquals(262, login.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
		// Paused before the result and resumed after, as Android does on return from the login
		// screen.
		c.pause();
		shadowOf(c.get()).receiveResult(login, Activity.RESULT_CANCELED, null);
		c.resume();
		idle();
		// The cancel sends the user back to the first tab and no other screen is expected to
		// start.
		assertTrue(((RadioButton) c.get().findViewById(R.id.tabbar1)).isChecked());
		assertNull(TestServer.startedIntent(c.get()));
	}

	@Test
	public void balanceHubShowsBalanceAndOpensDetailsRechargeAndWithdraw() {
		TestServer.login("demo", "123456");
		Activity a = open(322);
		// The hub shows the balance with the 元 suffix.
		assertEquals("500.00元", info(child(a, 0, 0)));
		String[] titles = { "账户余额", "充值", "余额提现" };
		int[] codes = { 345, 376, 304 };
		for (int i = 0; i < codes.length; i++) {
			child(a, 0, i).performClick();
			assertOpens(a, codes[i], titles[i]);
		}
	}

	/** The card list, in an activity the test can pause and resume as a return to it does. */
	static ActivityController<AgentActivity> cardList() {
		// Opens fragment 355, the card list, through the same intent factory the app uses.
		return Robolectric.buildActivity(AgentActivity.class,
				AgentActivity.intentForFragment(RuntimeEnvironment.getApplication(), 355)).setup();
	}

	static ListView cards(Activity a, final int n) {
		final ListView list = (ListView) a.findViewById(R.id.my_back_card_list);
		// The list fills from the server's answer, so the count is polled.
		TestServer.waitFor(n + " cards", () -> list.getCount() == n);
		return list;
	}

	static void waitPanel(Activity a, int textId) {
		// The panel shows either the success or the failure text, so after it appears its text is
		// checked against textId.
		TestServer.waitFor("result panel", () -> a.findViewById(R.id.confirm_order_paystate).isShown());
		assertEquals(a.getString(textId), text(a, R.id.confirm_order_pay_state_text));
	}

	static void fillCard(Activity a, String name, String num, String bank, String type) {
		type(a, R.id.back_card_txt_name, name);
		type(a, R.id.back_card_txt_number, num);
		type(a, R.id.back_name, bank);
		type(a, R.id.back_card_type, type);
	}

	@Test
	public void cardsListedAndAnAddedCardShowsOnReturn() {
		TestServer.login("demo", "123456");
		ActivityController<AgentActivity> c = cardList();
		ListView list = cards(c.get(), 1);
		View row = row(list, 0);
		assertEquals("中国工商银行", ((TextView) row.findViewById(R.id.back_card_name)).getText().toString());
		// The row shows the bank and the last four digits of 6222020200112233446, followed by the
		// card type.
		assertEquals("尾号3446  储蓄卡", ((TextView) row.findViewById(R.id.back_card_number)).getText().toString());
		c.get().getDoActionBar().getRightButton().performClick();
		Intent i = TestServer.startedIntent(c.get());
		assertEquals("new", i.getStringExtra("type"));
		Activity add = follow(i);
		// The add screen is titled new_back.
		assertEquals(add.getString(R.string.new_back), ((AgentActivity) add).getDoActionBar().getTitleTV().getText().toString());
		fillCard(add, "张三", "4111111111111111", "招商银行", "信用卡");
		add.findViewById(R.id.new_back_card_btn_next).performClick();
		waitPanel(add, R.string.caozuo_success);
		assertEquals("招商银行", server("bank_cards", "bank_num", "4111111111111111").optString("bank_name"));
		// Pause then resume acts out the return, and the list must reload to two cards with the
		// new one second.
		c.pause().resume();
		assertEquals("招商银行", ((TextView) row(cards(c.get(), 2), 1).findViewById(R.id.back_card_name)).getText().toString());
	}

	@Test
	public void aCardIsEditedAndDeletedFromTheList() {
		TestServer.login("demo", "123456");
		ActivityController<AgentActivity> c = cardList();
		row(cards(c.get(), 1), 0).performClick();
		Intent i = TestServer.startedIntent(c.get());
		assertEquals("update", i.getStringExtra("type"));
		// Clicking the card opens the form in update mode for member_bank_id 1, filled from the
		// stored card.
		assertEquals("1", i.getStringExtra("id"));
		AgentActivity edit = (AgentActivity) follow(i);
		assertEquals("6222020200112233446", text(edit, R.id.back_card_txt_number));
		assertEquals("张三", text(edit, R.id.back_card_txt_name));
		type(edit, R.id.back_name, "中国银行");
		edit.findViewById(R.id.new_back_card_btn_next).performClick();
		waitPanel(edit, R.string.caozuo_success);
		assertEquals("中国银行", server("bank_cards", "member_bank_id", "1").optString("bank_name"));

		// Following the same update intent again opens a fresh form whose right button deletes,
		// after a confirmation dialog.
		AgentActivity delete = (AgentActivity) follow(i);
		assertEquals(delete.getString(R.string.delete), delete.getDoActionBar().getRightButton().getText().toString());
		delete.getDoActionBar().getRightButton().performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok).performClick();
		waitPanel(delete, R.string.caozuo_success);
		assertNull(server("bank_cards", "member_bank_id", "1"));
		c.pause().resume();
		// After the return the list reloads with no cards.
		cards(c.get(), 0);
	}

	@Test
	public void cardFormRefusesBadInputAndShowsAFailedSave() {
		TestServer.login("demo", "123456");
		Bundle extras = new Bundle();
		extras.putString("type", "new");
		// Opened directly as a new card form.
		Activity a = TestServer.open(354, extras);
		Dialog loading = ShadowDialog.getLatestDialog();
		fillCard(a, "张三", "", "招商银行", "信用卡");
		a.findViewById(R.id.new_back_card_btn_next).performClick();
		assertNotNull(((EditText) a.findViewById(R.id.back_card_txt_number)).getError());
		// Differs from the accepted 4111111111111111 only in its last digit and is refused with a
		// toast, not a field error.
		fillCard(a, "张三", "4111111111111112", "招商银行", "信用卡");
		a.findViewById(R.id.new_back_card_btn_next).performClick();
		assertEquals("输入不完全", ShadowToast.getTextOfLatestToast());
		fillCard(a, "", "4111111111111111", "招商银行", "信用卡");
		a.findViewById(R.id.new_back_card_btn_next).performClick();
		assertNotNull(((EditText) a.findViewById(R.id.back_card_txt_name)).getError());
		// None of the three refused inputs showed a new loading dialog.
		assertSame(loading, ShadowDialog.getLatestDialog());
		// The demo member's existing card number: the server refuses the duplicate, the failure
		// panel and its toast show, and the card count stays 1.
		fillCard(a, "张三", "6222020200112233446", "工商银行", "储蓄卡");
		a.findViewById(R.id.new_back_card_btn_next).performClick();
		waitPanel(a, R.string.caozuo_fail);
		assertEquals("该银行卡已添加", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("bank_cards"));
	}
}
