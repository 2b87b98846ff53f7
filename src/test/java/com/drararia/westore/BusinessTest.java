/*
 * Robolectric tests of the business screen and the screens it opens: entry clicks by fragment
 * code, the QR invite refused without a shop avatar, shop sharing and the commodity dialog, the QR
 * code decoded back to the signup link with the avatar at its centre, and the sharing articles
 * list.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.drararia.westore.ui.ShareView;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veltanor.androidclient.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Business (321), its QR invite (311) and sharing activities (320). */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest extends ScreensTestBase {

	/**
	 * Prefix of the app's intent extra keys.
	 */
	static final String X = "com.drararia.westore.";

	/**
	 * Run.AVATOR_BITMAP is static, so each test resets it to keep the avatar from reaching the
	 * next test.
	 */
	@After
	public void forgetAvatar() {
		Run.AVATOR_BITMAP = null;
	}

	/**
	 * Logs in, opens the business screen and waits until its fragment has a share URL, which marks
	 * the shop detail as loaded.
	 */
	static Activity business() {
		TestServer.login("demo", "123456");
		final Activity a = open(321);
		final ShareView.ShareViewDataSource shop = TestServer.fragment(a);
		TestServer.waitFor("shop detail", () -> shop.getShareUrl() != null);
		return a;
	}

	/**
	 * Clicks the view and returns the fragment code of the intent it started, or -1 when nothing
	 * was started or the extra is absent.
	 */
	static int opened(Activity a, int id) {
		a.findViewById(id).performClick();
		Intent it = TestServer.startedIntent(a);
		return it == null ? -1 : it.getIntExtra("extra_fragment", -1);
	}

	@Test
	public void entriesOpenTheirScreens() {
		Activity a = business();
		assertEquals(310, opened(a, R.id.invitation_friend));
		assertEquals(311, opened(a, R.id.two_code_invate_txt));
		assertEquals(320, opened(a, R.id.sharing_activities_txt));
		assertEquals(328, opened(a, R.id.sharing_shop_sales));
		assertEquals(327, opened(a, R.id.sharing_pur_chase));
	}

	@Test
	public void qrInviteIsRefusedWhileTheShopHasNoAvatar() throws Exception {
		// An empty avatar in the member record makes the QR invite refuse with a toast and start
		// nothing.
		server("members", "member_id", "1").put("avatar", "");
		Activity a = business();
		assertEquals(-1, opened(a, R.id.two_code_invate_txt));
		assertEquals("请设置店铺头像", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shopShareAndCommodityDialog() {
		Activity a = business();
		a.findViewById(R.id.sharing_shop_txt).performClick();
		assertTrue(a.findViewById(R.id.share_view).isShown());
		a.findViewById(R.id.share_wechat_chat).performClick();
		String text = TestServer.startedIntent(a).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("演示微店") && text.contains("microshop-shop-1.html"));

		a.findViewById(R.id.share_commodity_txt).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// A default browser is registered for the commodity's link because checkActivities(true)
		// makes Robolectric refuse to start an intent that no activity resolves.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "org.example.browser.Main";
		browser.isDefault = true;
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.baidu.com/link?url=D6D_jPOUyr0ct1G2_LJnUdjnTr4AsFSEXwEqID0oipLHz2l-er3PjlSEvkw5p5Bu"));
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(link, browser);
		shadowOf(a.getApplication()).checkActivities(true);
		d.findViewById(R.id.put_in_shopping).performClick();
		assertEquals(Intent.ACTION_VIEW, TestServer.startedIntent(a).getAction());
		d.findViewById(R.id.close_activity).performClick();
		assertFalse(d.isShowing());
	}

	/**
	 * Native graphics give bitmaps real pixels, which decoding the QR code and reading its centre
	 * colour need.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrInviteCodesTheSignupUrlAroundTheAvatarForTheNamedShop() throws Exception {
		TestServer.login("demo", "123456");
		File avatar = new File(Run.doCacheFolder, "avatar.png");
		// A one-pixel opaque red avatar, written to the cache folder and set as the shop avatar.
		Bitmap.createBitmap(new int[] { 0xffff0000 }, 1, 1, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(avatar));
		Run.AVATOR_BITMAP = avatar.getPath();
		final Activity a = open(311, X + "EXTRA_CLASS_ID", "2");
		TestServer.waitFor("QR code", () -> ((ImageView) a.findViewById(R.id.user_two_code)).getDrawable() != null);
		String url = "http://www.mall.example/index.php/wap/passport-signup-1.html";
		assertEquals("注册地址:" + url, text(a, R.id.user_web_url));
		Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.user_two_code)).getDrawable()).getBitmap();
		int w = qr.getWidth(), h = qr.getHeight();
		int[] px = new int[w * h];
		qr.getPixels(px, 0, w, 0, 0, w, h);
		// The pixels read back from the view decode to the signup link.
		assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());
		// The centre pixel is the avatar's red, drawn there as the logo.
		assertEquals(0xffff0000, qr.getPixel(w / 2, h / 2));
		String share = ((ShareView.ShareViewDataSource) TestServer.fragment(a)).getShareText();
		// Class id 2 makes the share text name that shop.
		assertTrue(share, share.contains("爱丽丝的小铺"));
	}

	@Test
	public void sharingActivitiesListTheArticlesAndOpenThem() {
		Activity a = open(320);
		final ListView list = ((PullToRefreshListView) a.findViewById(R.id.group_buy_listview)).getRefreshableView();
		// Waits for the articles to load; the test server returns three, and the first row opens
		// article 52 through its id extra.
		TestServer.waitFor("articles", () -> list.getAdapter().getCount() > 0);
		assertEquals(3, list.getAdapter().getCount());
		row(list, 0).performClick();
		Intent it = TestServer.startedIntent(a);
		assertEquals(369, it.getIntExtra("extra_fragment", -1));
		assertEquals("52", it.getStringExtra("article_id"));
	}
}
