/*
 * Robolectric tests of the main tab activity's second tab (index 1), where the shop header, the
 * album grid and the avatar picker live. Each test builds the activity through myShop, usually
 * after TestServer.login so the shop's requests succeed, and then polls the main looper until the
 * server's answers have reached the views. It then clicks views and checks both the intents the
 * activity started and the rows ShopServer.data holds afterwards. albums and cell read the grid
 * from fragment_my_shop_container, where each row holds two small cells. The avatar statics on Run
 * outlive a test, so forgetPictures clears them after each one.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.drararia.westore.activity.MainTabFragmentActivity;
import com.veltanor.androidclient.R;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My shop (tab 1): login gate, header, albums, new album, avatar upload, settings, third-party goods. */
@RunWith(RobolectricTestRunner.class)
public class MyShopTest extends ScreensTestBase {

	/**
	 * Prefix of the app's extra keys: the intents checked below carry their values under this
	 * prefix plus a bare key name, as in X + "EXTRA_TITLE".
	 */
	static final String X = "com.drararia.westore.";

	/**
	 * Runs after every test because the avatar test waits for Run.AVATOR_BITMAP to equal a photo
	 * path and asserts it null at first; a value left from an earlier test would break both.
	 */
	@After
	public void forgetPictures() {
		Run.AVATOR_BITMAP = null;
		Run.COVER_BITMAP = null;
	}

	/**
	 * setup() creates, starts and resumes the activity; the tab switch then posts work, so the
	 * looper is idled before the fragment's views are looked up.
	 */
	static Activity myShop() {
		Activity a = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
		((MainTabFragmentActivity) a).setCurrentTabByIndex(1);
		idle();
		return a;
	}

	/**
	 * The name check matters because the cell count alone could match before the shop answer has
	 * filled the header; cells counts the add cell too.
	 */
	static Activity myShopWithAlbums(final int cells) {
		TestServer.login("demo", "123456");
		final Activity a = myShop();
		TestServer.waitFor("albums", () -> albums(a) == cells && text(a, R.id.shopping_name).length() > 0);
		return a;
	}

	/** The album cells shown, the add cell included. */
	static int albums(Activity a) {
		// Each child of the container is one row with two cell slots, and a slot counts only when
		// VISIBLE, so a hidden slot in a row adds nothing.
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.fragment_my_shop_container);
		int n = 0;
		for (int i = 0; i < rows.getChildCount(); i++) {
			for (int id : new int[] { R.id.goods_list_item_small_one, R.id.goods_list_item_small_two }) {
				n += rows.getChildAt(i).findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
			}
		}
		return n;
	}

	/**
	 * getChildAt gives null for a row that isn't there, so this throws unless the caller has
	 * already waited for the grid to fill.
	 */
	static View cell(Activity a, int row, int id) {
		return ((ViewGroup) a.findViewById(R.id.fragment_my_shop_container)).getChildAt(row).findViewById(id);
	}

	@Test
	public void cancelledLoginLeavesForHomeInsteadOfAskingAgain() {
		// A logged-out launch of the tab starts the login screen, code 262, the same code
		// TestServer.login opens.
		Activity a = myShop();
		Intent login = TestServer.startedIntent(a);
		assertEquals(262, login.getIntExtra("extra_fragment", -1));
		// Delivers RESULT_CANCELED to the activity as if the login screen had been backed out of;
		// the tab must then fall back to tabbar1 and start nothing more.
		shadowOf(a).receiveResult(login, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(R.id.tabbar1, ((RadioGroup) a.findViewById(R.id.maintab_tab_radiogroup)).getCheckedRadioButtonId());
		assertNull(TestServer.startedIntent(a));
	}

	@Test
	public void headerAlbumsAndTheirLinks() {
		// Four cells, the add cell included; the header texts must match the shop row that
		// TestServer.reset reloads.
		Activity a = myShopWithAlbums(4);
		assertEquals("演示微店", text(a, R.id.shopping_name));
		assertEquals("demo_shop", text(a, R.id.shopping_wx));
		assertEquals("精选好物，天天上新", text(a, R.id.user_shopping_remark));
		// The first cell of row 0 opens the album's screen with its id, the value "1" and its
		// title in prefixed extras.
		cell(a, 0, R.id.goods_list_item_small_one).performClick();
		Intent it = TestServer.startedIntent(a);
		assertEquals(295, it.getIntExtra("extra_fragment", -1));
		assertEquals("3", it.getStringExtra(X + "ADD_SPECIAL_ID"));
		assertEquals("1", it.getStringExtra(X + "EXTRA_VALUE"));
		assertEquals("零食推荐", it.getStringExtra(X + "EXTRA_TITLE"));
		// The action bar's right button must be visible on this tab, and it and
		// add_good_thrid_button are each checked only by the fragment code of the screen they
		// start.
		assertTrue(((DoActivity) a).getDoActionBar().getRightButton().isShown());
		((DoActivity) a).getDoActionBar().getRightButton().performClick();
		assertEquals(375, TestServer.startedIntent(a).getIntExtra("extra_fragment", -1));
		a.findViewById(R.id.add_good_thrid_button).performClick();
		assertEquals(386, TestServer.startedIntent(a).getIntExtra("extra_fragment", -1));
	}

	@Test
	public void newAlbumIsCreatedAndShownButNotWithoutAName() {
		final Activity a = myShopWithAlbums(4);
		// The count is taken before any tap, because the assertion at the end expects the new
		// album's special_id to be before + 1: with 3 rows that is "4".
		int before = count("specials");
		a.findViewById(R.id.new_zhuang_ji).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Tapping custom_dialog_cancel with an empty name must show the toast and send nothing,
		// which the unchanged count after idling confirms.
		d.findViewById(R.id.custom_dialog_cancel).performClick();
		assertEquals("请添加专辑名称", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals(before, count("specials"));
		// With four cells, row 1 slot two is the fourth one, the add cell, and it opens the same
		// dialog as new_zhuang_ji.
		cell(a, 1, R.id.goods_list_item_small_two).performClick();
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.new_shopping_name)).setText("秋冬新款");
		d.findViewById(R.id.custom_dialog_cancel).performClick();
		// Waits on the grid rather than on the server, so the test shows that the album is
		// displayed as well as stored.
		TestServer.waitFor("new album shown", () -> albums(a) == 5);
		assertEquals("秋冬新款", server("specials", "special_id", String.valueOf(before + 1)).optString("special_name"));
	}

	@Test
	public void avatarFromTheCameraIsUploadedAndACancelledOrEmptyPickUploadsNothing() throws Exception {
		final Activity a = myShopWithAlbums(4);
		// Member 1's avatar is read first; of the three rounds that follow (cancelled gallery,
		// camera photo, gallery OK without data), only the camera round may change it.
		String before = server("members", "member_id", "1").optString("avatar");
		a.findViewById(R.id.shopping_view_avatar).performClick();
		// Tapping the avatar must show the picker view before either source button is tapped.
		assertTrue(a.findViewById(R.id.westore_homepage_wallpaper_pickerview).isShown());
		a.findViewById(R.id.shop_photo_album).performClick();
		Intent gallery = TestServer.startedIntent(a);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// A cancelled gallery pick must leave both the server row and Run.AVATOR_BITMAP untouched.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(before, server("members", "member_id", "1").optString("avatar"));
		assertNull(Run.AVATOR_BITMAP);

		a.findViewById(R.id.shopping_view_avatar).performClick();
		a.findViewById(R.id.shop_photo_graph).performClick();
		Intent camera = TestServer.startedIntent(a);
		// The camera intent names the output file in EXTRA_OUTPUT; no camera runs here, so the
		// test writes three bytes there itself and reports RESULT_OK with no data intent.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		new FileOutputStream(photo.getPath()).write(new byte[] { 1, 2, 3 });
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// The upload is seen as done once Run.AVATOR_BITMAP holds the photo's path; the member's
		// avatar must then differ from before.
		TestServer.waitFor("avatar uploaded", () -> photo.getPath().equals(Run.AVATOR_BITMAP));
		String after = server("members", "member_id", "1").optString("avatar");
		assertTrue(!before.equals(after));

		a.findViewById(R.id.shopping_view_avatar).performClick();
		a.findViewById(R.id.shop_photo_album).performClick();
		// RESULT_OK with a null intent carries no picture; settle waits until the server has gone
		// quiet, so an upload that arrived late would still be caught by the check.
		shadowOf(a).receiveResult(TestServer.startedIntent(a), Activity.RESULT_OK, null);
		TestServer.settle();
		assertEquals("a pick without a picture uploads nothing", after, server("members", "member_id", "1").optString("avatar"));
	}

	@Test
	public void aFailedShopLookupIsShownOnceAndNotRetried() throws Exception {
		TestServer.login("demo", "123456");
		// Reassigns shop 1 to member "9" so the lookup for the logged-in member's shop fails with
		// the toast checked below.
		server("shops", "shop_id", "1").put("member_id", "9");
		Activity a = myShop();
		TestServer.waitFor("failure shown", () -> ShadowToast.showedToast("店铺不存在"));
		// Sleeps and idles again so that any retry the screen had scheduled would have run; the
		// dialog must be closed and the grid must stay empty.
		Thread.sleep(300);
		idle();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, albums(a));
	}
}
