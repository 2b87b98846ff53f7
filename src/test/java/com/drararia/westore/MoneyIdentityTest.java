/*
 * Robolectric tests for the real-name form and the phone-binding screen. A test types into the
 * form, supplies a photo, submits with the action bar's right button and then checks the result
 * panel, field errors and the rows stored for member 1. photo answers the capture intent the
 * screen starts by writing bytes to the file that intent names and returning a result code, so the
 * screen reads the picture as if a camera had taken it.
 */
package com.drararia.westore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.account.BinDingFragment;
import com.veltanor.androidclient.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Real-name check and phone binding. */
@RunWith(RobolectricTestRunner.class)
public class MoneyIdentityTest extends ScreensTestBase {

	/**
	 * A number the form accepts; alice's stored record holds the same value.
	 */
	static final String ID = "11010519491231002X";

	/**
	 * Both screens here use the action bar's right button as their send button.
	 */
	static void submit(Activity a) {
		((AgentActivity) a).getDoActionBar().getRightButton().performClick();
	}

	/** The camera writes bytes (if any) where the app asked and answers resultCode. */
	static void photo(Activity a, byte[] bytes, int resultCode) throws Exception {
		// The capture intent carries the output Uri; bytes are written to its path before the
		// result is delivered, and null writes nothing, as for a cancelled shot.
		a.findViewById(R.id.auth_user_real_name_btn).performClick();
		Intent camera = TestServer.startedIntent(a);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		if (bytes != null) {
			Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), bytes);
		}
		shadowOf(a).receiveResult(camera, resultCode, null);
	}

	static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8x8 bitmap compressed as JPEG at quality 90 gives a small, valid image file.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void realNameShowsTheSubmittedState() {
		TestServer.login("alice", "123456");
		Activity a = open(356);
		// alice already has a checked record, so the form loads filled and the test polls until it
		// is.
		TestServer.waitFor("form", () -> text(a, R.id.user_real_name).equals("王丽"));
		assertEquals(ID, text(a, R.id.user_real_name_card));
		TextView state = (TextView) a.findViewById(R.id.user_real_auth_state);
		assertEquals("已认证", state.getText().toString().trim());
		// Once checked, the state label uses the chengshe color.
		assertEquals(a.getResources().getColor(R.color.chengshe), state.getCurrentTextColor());
	}

	@Test
	public void realNameIsSubmittedWithThePhoto() throws Exception {
		TestServer.login("demo", "123456");
		Activity a = open(356);
		type(a, R.id.user_real_name, "张三");
		type(a, R.id.user_real_name_card, ID);
		photo(a, jpeg(), Activity.RESULT_OK);
		assertNotNull(((ImageView) a.findViewById(R.id.auth_user_img)).getDrawable());
		submit(a);
		MoneyTest.waitPanel(a, R.string.caozuo_success);
		// The stored row holds the typed name and number, is_checked 1 and an uploaded file name
		// ending in .jpg.
		JSONObject row = server("real_names", "member_id", "1");
		assertEquals("张三 " + ID + " 1", row.optString("real_name") + " " + row.optString("identity_num") + " "
				+ row.optInt("is_checked"));
		assertTrue(row.optString("upimage").endsWith(".jpg"));
	}

	@Test
	public void aCancelledOrTooLargePhotoKeepsTheOldOne() throws Exception {
		TestServer.login("demo", "123456");
		Activity a = open(356);
		ImageView img = (ImageView) a.findViewById(R.id.auth_user_img);
		photo(a, jpeg(), Activity.RESULT_OK);
		Drawable taken = img.getDrawable();
		// A cancelled shot must leave the very same drawable object in place.
		photo(a, null, Activity.RESULT_CANCELED);
		assertSame(taken, img.getDrawable());
		// 3*1024*1024+1 = 3145729 bytes, one over 3 MiB, is refused with a toast and the earlier
		// picture stays.
		photo(a, new byte[3 * 1024 * 1024 + 1], Activity.RESULT_OK);
		assertEquals(a.getString(R.string.shop_thumb_large_size), ShadowToast.getTextOfLatestToast());
		assertSame(taken, img.getDrawable());
	}

	@Test
	public void realNameNeedsNameAndIdAndAFailedAnswerIsShown() {
		TestServer.login("demo", "123456");
		Activity a = open(356);
		// The loading dialog is captured at open; seeing the same one after the bad submits shows
		// none of them raised a new dialog.
		Dialog loading = ShadowDialog.getLatestDialog();
		type(a, R.id.user_real_name_card, ID);
		submit(a);
		assertEquals("名字不能为空", ((EditText) a.findViewById(R.id.user_real_name)).getError().toString());
		type(a, R.id.user_real_name, "张三");
		type(a, R.id.user_real_name_card, "12345");
		submit(a);
		assertEquals("身份证输入有误", ((EditText) a.findViewById(R.id.user_real_name_card)).getError().toString());
		assertSame(loading, ShadowDialog.getLatestDialog());
		// After ShopServer.reset() the same valid submit is expected to end on the failure panel.
		ShopServer.reset();
		type(a, R.id.user_real_name_card, ID);
		submit(a);
		MoneyTest.waitPanel(a, R.string.caozuo_fail);
	}

	/** Binds the number on the phone screen, logged in. */
	static Activity bind(String number) {
		TestServer.login("demo", "123456");
		Activity a = open(357);
		type(a, R.id.user_update_new_mobile, number);
		submit(a);
		return a;
	}

	@Test
	public void bindPhoneStoresTheNumberAndReturnsOk() {
		Activity a = bind("13912345678");
		// The screen finishes only after the server answers, so the test polls for it.
		TestServer.waitFor("finish", () -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("13912345678", server("members", "member_id", "1").optString("mobile"));
		// The cached logged-in user gets the number too, not only the stored row.
		assertEquals("13912345678", AgentApplication.getLoginedUser(a).getPhone());
	}

	@Test
	public void anInvalidPhoneShowsItsErrorAndSendsNothing() {
		// Ten digits, one short of a mobile number.
		Activity a = bind("1391234567");
		// Lets queued work run, so a request sent anyway would show in the stored mobile.
		idle();
		assertEquals("手机号码输入有误", ((EditText) a.findViewById(R.id.user_update_new_mobile)).getError().toString());
		assertFalse(a.isFinishing());
		// The stored number stays the one the member had before any binding.
		assertEquals("13800000001", server("members", "member_id", "1").optString("mobile"));
	}

	@Test
	public void phonesOfTheNewerPrefixesAreValid() {
		// Calls the static validator directly with numbers starting 181, 147 and 177.
		for (String n : new String[] { "18112345678", "14712345678", "17712345678" }) {
			assertTrue(n, BinDingFragment.isMobileNO(n));
		}
	}
}
