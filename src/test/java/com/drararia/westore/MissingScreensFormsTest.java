/*
 * Tests the form screens opened by code: sign-up, forgotten and reset password, withdrawal,
 * address editing, coupon add and order rating. Each case types into fields, presses submit, then
 * checks the server's records, the latest toast and whether the screen finished. Every form has a
 * success path and a refusal path; on refusal the server data stays as it was and a field error or
 * toast is shown. Screens reached from a list are driven through pick, which runs the given code
 * on the screen the click started. The list is checked again once that screen finishes.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.veltanor.androidclient.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** The form screens AgentActivity names: sign-up, passwords, withdrawal, address, coupon, invoice, rating. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensFormsTest extends ScreensTestBase {

	@Test
	public void registSignsUpWithTheSmsCode() {
		final Activity a = open(263);
		View getCode = a.findViewById(R.id.account_regist_get_verify_code_button);
		type(a, R.id.account_regist_username, "13800000001");
		getCode.performClick();
		// 13800000001 is already a member, so the code request is refused and the button must stay
		// enabled for another number.
		TestServer.waitFor("refusal", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(getCode.isEnabled());
		type(a, R.id.account_regist_username, "13900000009");
		getCode.performClick();
		// The code sent to the number is read back with ShopServer.lastVcode and typed in, so the
		// real code is what gets submitted.
		TestServer.waitFor("code sent", () -> ShopServer.lastVcode("13900000009") != null);
		type(a, R.id.account_regist_verify_code, ShopServer.lastVcode("13900000009"));
		type(a, R.id.account_regist_password, "abcdef");
		a.findViewById(R.id.account_regist_submit_button).performClick();
		TestServer.waitFor("signed up", a::isFinishing);
		// RESULT_OK goes back to the opener, and the new member record must hold the typed
		// password.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("abcdef", server("members", "mobile", "13900000009").optString("password"));
	}

	@Test
	public void registWithABadNumberOrNoCodeSendsNothing() {
		Activity a = open(263);
		// A four-digit number must not get a code. Submitting without a code must then put an
		// error on the code field, create no member and keep the screen open.
		type(a, R.id.account_regist_username, "1390");
		a.findViewById(R.id.account_regist_get_verify_code_button).performClick();
		a.findViewById(R.id.account_regist_submit_button).performClick();
		type(a, R.id.account_regist_username, "13900000009");
		type(a, R.id.account_regist_password, "abcdef");
		a.findViewById(R.id.account_regist_submit_button).performClick();
		idle();
		assertNull(ShopServer.lastVcode("1390"));
		assertNotNull(((EditText) a.findViewById(R.id.account_regist_verify_code)).getError());
		assertNull(server("members", "mobile", "13900000009"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void forgetPasswordSetsANewOneWithTheSmsCode() {
		final Activity a = open(308);
		type(a, R.id.account_forget_password_phone, "13900000009");
		a.findViewById(R.id.account_forget_password_submit).performClick();
		// For an unknown number the screen stays on step 1: step 2, with the code and new-password
		// fields, stays gone.
		TestServer.waitFor("refusal", () -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.findViewById(R.id.account_forget_password_step2).getVisibility());
		type(a, R.id.account_forget_password_phone, "13800000001");
		a.findViewById(R.id.account_forget_password_submit).performClick();
		// The same submit button first asks for a code and, once step 2 shows, sends the code with
		// the new password.
		TestServer.waitFor("code sent", () -> a.findViewById(R.id.account_forget_password_step2).isShown());
		type(a, R.id.account_forget_password_verify_code, ShopServer.lastVcode("13800000001"));
		type(a, R.id.account_forget_password_new, "newpass");
		type(a, R.id.account_forget_password_confirm, "newpass");
		a.findViewById(R.id.account_forget_password_submit).performClick();
		TestServer.waitFor("password reset", a::isFinishing);
		assertEquals("newpass", server("members", "uname", "demo").optString("password"));
	}

	@Test
	public void forgetPasswordWithUnequalPasswordsSendsNothing() {
		final Activity a = open(308);
		type(a, R.id.account_forget_password_phone, "13800000001");
		a.findViewById(R.id.account_forget_password_submit).performClick();
		TestServer.waitFor("code sent", () -> a.findViewById(R.id.account_forget_password_step2).isShown());
		type(a, R.id.account_forget_password_verify_code, ShopServer.lastVcode("13800000001"));
		type(a, R.id.account_forget_password_new, "newpass");
		// A confirmation that differs from the new password puts an error on the confirm field and
		// leaves demo's password at 123456.
		type(a, R.id.account_forget_password_confirm, "other1");
		a.findViewById(R.id.account_forget_password_submit).performClick();
		idle();
		assertNotNull(((EditText) a.findViewById(R.id.account_forget_password_confirm)).getError());
		assertEquals("123456", server("members", "uname", "demo").optString("password"));
	}

	@Test
	public void resetPasswdChangesThePassword() {
		TestServer.login("demo", "123456");
		final Activity a = open(277);
		type(a, R.id.account_reset_passwd_oldpass, "123456");
		type(a, R.id.account_reset_passwd_newpass, "654321");
		type(a, R.id.account_reset_passwd_renewpass, "654321");
		a.findViewById(R.id.account_reset_passwd_submit_button).performClick();
		// The result shows in the confirm_order_paystate panel. The test waits for that panel to
		// become visible before reading its text.
		TestServer.waitFor("result shown", () -> a.findViewById(R.id.confirm_order_paystate).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.caozuo_success), text(a, R.id.confirm_order_pay_state_text));
		assertEquals("654321", server("members", "uname", "demo").optString("password"));
	}

	@Test
	public void resetPasswdWithAWrongOldPasswordIsRefused() {
		TestServer.login("demo", "123456");
		Activity a = open(277);
		type(a, R.id.account_reset_passwd_oldpass, "000000");
		type(a, R.id.account_reset_passwd_newpass, "654321");
		type(a, R.id.account_reset_passwd_renewpass, "654321");
		a.findViewById(R.id.account_reset_passwd_submit_button).performClick();
		TestServer.waitFor("refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// On refusal the result panel stays gone and the stored password is unchanged.
		assertEquals(View.GONE, a.findViewById(R.id.confirm_order_paystate).getVisibility());
		assertEquals("123456", server("members", "uname", "demo").optString("password"));
	}

	@Test
	public void checkoutWithdrawsToABankCard() {
		TestServer.login("demo", "123456");
		final Activity a = open(304);
		// The card spinner may not be found yet when the wait starts, so it is null-checked first.
		// A spinner with entries means the cards have loaded.
		TestServer.waitFor("cards loaded", () -> a.findViewById(R.id.checkout_alipay_user) != null
				&& ((android.widget.Spinner) a.findViewById(R.id.checkout_alipay_user)).getCount() > 0);
		type(a, R.id.checkout_input_money, "100");
		a.findViewById(R.id.checkout_submit).performClick();
		TestServer.waitFor("withdrawn", a::isFinishing);
		// demo starts with an advance of 500, as the over-the-balance test confirms, so
		// withdrawing 100 leaves 400. The same amount must show in the logged-in user's info as
		// 400.00.
		assertEquals(400, server("members", "uname", "demo").optDouble("advance"), 0.001);
		assertEquals("400.00", AgentApplication.getLoginedUser(a).getUserInfo().optString("advance"));
	}

	@Test
	public void checkoutOverTheBalanceSendsNothing() {
		TestServer.login("demo", "123456");
		Activity a = open(304);
		// 600 is above the 500 balance, so the amount field gets an error and the server balance
		// stays at 500.
		type(a, R.id.checkout_input_money, "600");
		a.findViewById(R.id.checkout_submit).performClick();
		idle();
		assertNotNull(((EditText) a.findViewById(R.id.checkout_input_money)).getError());
		assertEquals(500, server("members", "uname", "demo").optDouble("advance"), 0.001);
	}

	@Test
	public void addressBookAddsAndEditsThroughTheEditorAndReloads() {
		TestServer.login("demo", "123456");
		Activity book = open(265);
		// demo's book starts with 2 addresses. The right button opens an empty editor, and
		// clicking row 0 opens the editor filled with that address.
		final ListView list = rows(book, android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		book.findViewById(R.id.action_bar_titlebar_right).performClick();
		pick(book, e -> save(e, "王五"));
		TestServer.waitFor("added row", () -> list.getAdapter().getCount() == 3);
		clickRow(list, 0);
		pick(book, e -> {
			assertEquals("13800000001", text(e, R.id.my_address_book_editor_phone));
			save(e, "张三丰");
		});
		// The edit renames row 0 without adding a row, so the count stays at 3 after the earlier
		// add.
		TestServer.waitFor("edited row", () -> "张三丰".equals(((JSONObject) list.getAdapter().getItem(0)).optString("name")));
		assertEquals(3, list.getAdapter().getCount());
		assertNotNull(server("addresses", "name", "王五"));
	}

	private static void save(Activity editor, String name) {
		fillAddress(editor, name);
		editor.findViewById(R.id.action_bar_titlebar_right).performClick();
		// save returns only after the editor has finished, so the book's reload can be awaited
		// next.
		TestServer.waitFor("saved", editor::isFinishing);
	}

	@Test
	public void addressEditorWithAnEmptyFieldSendsNothing() {
		TestServer.login("demo", "123456");
		Activity a = open(272);
		// An empty name alone is enough to stop the save with the please_improve_infomation toast.
		fillAddress(a, "");
		a.findViewById(R.id.action_bar_titlebar_right).performClick();
		idle();
		assertEquals(a.getString(R.string.please_improve_infomation), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	private static void fillAddress(Activity a, String name) {
		type(a, R.id.my_address_book_editor_username, name);
		type(a, R.id.my_address_book_editor_phone, "13900000008");
		type(a, R.id.my_address_book_editor_postal, "310000");
		type(a, R.id.my_address_book_editor_district, "浙江省杭州市");
		type(a, R.id.my_address_book_editor_address, "文一路1号");
	}

	@Test
	public void ticketAddedFromTheListShowsInTheReloadedTab() {
		TestServer.login("demo", "123456");
		Activity tickets = open(274);
		final ListView list = rows(tickets, android.R.id.list);
		// Counted before the add, because the reload must show exactly one more coupon.
		final int shown = list.getAdapter().getCount();
		tickets.findViewById(R.id.action_bar_titlebar_right).performClick();
		pick(tickets, a -> {
			type(a, R.id.ticket_add_number, "C10-0003");
			a.findViewById(R.id.ticket_add_submit).performClick();
			TestServer.waitFor("added", a::isFinishing);
		});
		TestServer.waitFor("reloaded", () -> list.getAdapter().getCount() == shown + 1);
		// The added coupon must now be bound to member_id 1.
		assertEquals("1", server("coupons", "coupon_code", "C10-0003").optString("member_id"));
	}

	@Test
	public void ticketAddOfAnUnknownCouponIsShownAndKeepsTheScreen() {
		TestServer.login("demo", "123456");
		Activity a = open(275);
		type(a, R.id.ticket_add_number, "NO-SUCH");
		a.findViewById(R.id.ticket_add_submit).performClick();
		// Waits for any toast first and then compares its text, so a wrong message fails the
		// equality check instead of timing out.
		TestServer.waitFor("answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("优惠券不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void orderRatingSendsARatingWithComment() {
		TestServer.login("demo", "123456");
		Activity a = open(309);
		final ListView list = rows(a, android.R.id.list);
		int before = list.getAdapter().getCount();
		View row = row(list, 0);
		((EditText) row.findViewById(R.id.order_rating_item_comment)).setText("很好");
		row.findViewById(R.id.order_rating_item_submit).performClick();
		// A rated order leaves the list, so the row count drops by one.
		TestServer.waitFor("row rated", () -> list.getAdapter().getCount() == before - 1);
		assertNotNull(server("comments", "comment", "很好"));
	}

	@Test
	public void orderRatingWithoutCommentSendsNothing() {
		TestServer.login("demo", "123456");
		Activity a = open(309);
		ListView list = rows(a, android.R.id.list);
		int comments = count("comments");
		View row = row(list, 0);
		row.findViewById(R.id.order_rating_item_submit).performClick();
		idle();
		// Without a comment the comment field gets an error and the number of comments is
		// unchanged.
		assertNotNull(((EditText) row.findViewById(R.id.order_rating_item_comment)).getError());
		assertEquals(comments, count("comments"));
	}
}
