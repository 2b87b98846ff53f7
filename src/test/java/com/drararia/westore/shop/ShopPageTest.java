/*
 * Checks the shop page (fragment 294) in its two modes. Without an extra it shows the logged-in
 * member's own shop; with EXTRA_CLASS_ID it shows that shop to a visitor. open() returns only once
 * the action-bar title and the first album row are both present. Tests then read the header, the
 * two-cells-per-row album list and the action bar, click through them, and compare the results
 * with the intents started and with the members and shops in ShopServer's data.
 */
package com.drararia.westore.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drararia.westore.TestServer;
import com.drararia.westore.activity.AgentActivity;
import com.veltanor.androidclient.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Shop page (294): the own shop (from the account home) or another one (from a shop list). */
@RunWith(RobolectricTestRunner.class)
public class ShopPageTest {

	@Before
	public void setUp() {
		TestServer.reset();
	}

	private static AgentActivity open(String shopId, String title) {
		// When shopId is null no Bundle is passed at all. That is how the own-shop tests ask for
		// the logged-in member's shop.
		Bundle extras = null;
		if (shopId != null) {
			extras = new Bundle();
			extras.putString("com.drararia.westore.EXTRA_CLASS_ID", shopId);
		}
		AgentActivity a = (AgentActivity) TestServer.open(294, extras);
		// Waits on both the title and the list's children, because either can arrive first.
		// Reading the page after only one of them could see a half-filled screen.
		TestServer.waitFor("albums", () -> title.equals(a.getDoActionBar().getTitleTV().getText().toString())
				&& ((ListView) a.findViewById(android.R.id.list)).getChildCount() > 0);
		return a;
	}

	private static View cell(Activity a, int index) {
		// Each list row holds two album cells, so index → row index/2, cell index%2. For example,
		// index 3 → row 1, second cell; index 0 → row 0, first cell. Only laid-out rows are
		// children of the ListView.
		View row = ((ListView) a.findViewById(android.R.id.list)).getChildAt(index / 2);
		return row.findViewById(index % 2 == 0 ? R.id.goods_list_item_small_one : R.id.goods_list_item_small_two);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static JSONObject member(int index) throws Exception {
		// members[0] is the row whose cover and avatar change when demo uploads.
		return ShopServer.data().getJSONArray("members").getJSONObject(index);
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void ownShopShowsDetailAlbumsAndShare() {
		TestServer.login("demo", "123456");
		AgentActivity a = open(null, "演示微店");
		assertEquals("精选好物，天天上新", text(a, R.id.westore_header_view_intro));
		// Three albums: the header title ends in (3), and cells 0 to 2 are filled, so the fourth
		// slot (cell 3) is hidden.
		assertTrue(text(a, R.id.westore_header_view_title).endsWith("(3)"));
		// On the own shop the follow button is hidden, and the cover picker stays gone until the
		// cover is clicked.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.westore_header_view_followit).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.westore_homepage_wallpaper_pickerview).getVisibility());
		assertEquals(View.INVISIBLE, cell(a, 3).getVisibility());
		String album = ((TextView) cell(a, 0).findViewById(android.R.id.title)).getText().toString();
		// Tapping an album starts fragment 295 with the album's title and, for this first album,
		// the value "1".
		cell(a, 0).performClick();
		Intent i = TestServer.startedIntent(a);
		assertEquals(295, i.getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
		assertEquals(album, i.getStringExtra("com.drararia.westore.EXTRA_TITLE"));
		assertEquals("1", i.getStringExtra("com.drararia.westore.EXTRA_VALUE"));
		// The share button exists only on the own shop; the visitor test checks that it is GONE
		// there.
		Button share = a.getDoActionBar().getRightButton();
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.share_view).getVisibility());
	}

	@Test
	public void otherShopIsFollowedOnce() {
		TestServer.login("demo", "123456");
		AgentActivity a = open("3", "鲍勃数码");
		// The other shop has no albums, yet row 0 still exists (open waited for it) with both of
		// its cells hidden.
		assertEquals(View.GONE, a.getDoActionBar().getRightButton().getVisibility());
		assertEquals(View.INVISIBLE, cell(a, 0).getVisibility());
		assertEquals(View.INVISIBLE, cell(a, 1).getVisibility());
		// Clicking another member's cover must not open the picker.
		a.findViewById(R.id.westore_header_view_wallpaper).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.westore_homepage_wallpaper_pickerview).getVisibility());
		Button follow = (Button) a.findViewById(R.id.westore_header_view_followit);
		// A successful follow changes the button text, shows the success toast, and disables the
		// button.
		follow.performClick();
		TestServer.waitFor("followed", () -> a.getString(R.string.follow_shop_successed).equals(follow.getText().toString()));
		assertEquals(a.getString(R.string.follow_shop_success), ShadowToast.getTextOfLatestToast());
		assertFalse(follow.isClickable());
		// A fresh page does not know about the earlier follow, so the button starts clickable. The
		// server refuses the duplicate with its "already followed" message, and the button stays
		// clickable.
		AgentActivity again = open("3", "鲍勃数码");
		Button follow2 = (Button) again.findViewById(R.id.westore_header_view_followit);
		follow2.performClick();
		TestServer.waitFor("refusal", () -> "已经关注过了".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(follow2.isClickable());
	}

	@Test
	public void loggedOutFollowOpensLogin() {
		// Logged out, the follow button starts the login screen (fragment 262) instead of sending
		// anything.
		AgentActivity a = open("3", "鲍勃数码");
		a.findViewById(R.id.westore_header_view_followit).performClick();
		assertEquals(262, TestServer.startedIntent(a).getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
	}

	@Test
	public void ownCoverAndAvatarAreChanged() throws Exception {
		TestServer.login("demo", "123456");
		AgentActivity a = open(null, "演示微店");
		// The old URLs are kept so the wait can tell that both uploads have replaced them.
		String cover = member(0).getString("cover"), avatar = member(0).getString("avatar");
		// Each round opens the picker again from the cover, clicks one of its two buttons, and
		// answers the started GET_CONTENT intent with a gallery pick named after the button id.
		for (int button : new int[] { R.id.westore_homepage_pick_image, R.id.westore_homepage_pick_avatar }) {
			a.findViewById(R.id.westore_header_view_wallpaper).performClick();
			assertEquals(View.VISIBLE, a.findViewById(R.id.westore_homepage_wallpaper_pickerview).getVisibility());
			a.findViewById(button).performClick();
			Intent pick = TestServer.startedIntent(a);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Gallery.picked(a, Gallery.picture(a, "p" + button + ".jpg")));
		}
		// member() can throw a JSONException while reading; that counts as "not yet", so the poll
		// keeps trying instead of failing.
		TestServer.waitFor("uploads", () -> {
			try {
				return !cover.equals(member(0).getString("cover")) && !avatar.equals(member(0).getString("avatar"));
			} catch (Exception e) {
				return false;
			}
		});
		// The header shows the new cover as a decoded bitmap, not as a placeholder.
		TestServer.waitFor("shown", () -> ((ImageView) a.findViewById(R.id.westore_header_view_wallpaper_imageview)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void ownShopIsRenamedFromThePicker() throws Exception {
		TestServer.login("demo", "123456");
		AgentActivity a = open(null, "演示微店");
		// Renaming goes through the picker's change-shopname button, which opens a dialog
		// pre-filled with the current name.
		a.findViewById(R.id.westore_header_view_wallpaper).performClick();
		a.findViewById(R.id.westore_homepage_change_shopname).performClick();
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_create_album_name);
		assertEquals("演示微店", name.getText().toString());
		name.setText("改名小店");
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok).performClick();
		// The action-bar title and the server's first shop row both have to carry the new name.
		TestServer.waitFor("renamed", () -> "改名小店".equals(a.getDoActionBar().getTitleTV().getText().toString()));
		assertEquals("改名小店", ShopServer.data().getJSONArray("shops").getJSONObject(0).getString("shop_name"));
	}
}
