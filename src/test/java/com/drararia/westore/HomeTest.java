/*
 * Tests the home page of the main tab screen. home builds MainTabFragmentActivity and waits until
 * the ads container holds two groups. click clicks a view and returns the intent the activity
 * started. ads gathers every view tagged with tag_object. The tests check where each top ad and
 * grouped ad leads by its type, that the top ads advance after 5 seconds, that home_ads_json.cache
 * fills the page when the request fails, and that each home button opens its screen, including the
 * scan result and the favourites tab.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.ui.FlowView;
import com.veltanor.androidclient.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home (tab 0): ads, the ad links, the cache, the buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ScreensTestBase {

	static final String X = "com.drararia.westore.";

	static Activity home() {
		Activity a = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
		final ViewGroup groups = (ViewGroup) a.findViewById(R.id.fragment_main_ads_container);
		TestServer.waitFor("ad groups", () -> groups.getChildCount() == 2);
		return a;
	}

	static void ads(View v, ArrayList<View> out) {
		// A tagged view counts as one ad and the search stops there, so tags nested inside it are
		// not gathered.
		if (v.getTag(R.id.tag_object) != null) {
			out.add(v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ads(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	static Intent click(Activity a, View v) {
		v.performClick();
		return TestServer.startedIntent(a);
	}

	@Test
	public void adsShowAdvanceAndOpenByType() {
		Activity a = home();
		FlowView flow = (FlowView) a.findViewById(R.id.main_top_adsview);
		assertEquals(3, flow.getViewsCount());
		// The three top ads cover three link kinds: a good opens detail 259, an article opens
		// reader 307, and a virtual category opens list 258 with its title.
		Intent goods = click(a, flow.getChildAt(0));
		assertEquals(259, goods.getIntExtra("extra_fragment", -1));
		assertEquals("1", goods.getStringExtra(X + "EXTRA_CLASS_ID"));
		Intent article = click(a, flow.getChildAt(1));
		assertEquals(307, article.getIntExtra("extra_fragment", -1));
		assertEquals("60", article.getStringExtra(X + "EXTRA_ARTICLE_ID"));
		Intent virtual = click(a, flow.getChildAt(2));
		assertEquals(258, virtual.getIntExtra("extra_fragment", -1));
		assertEquals("1", virtual.getStringExtra(X + "EXTRA_VITUAL_CATE"));
		assertEquals("新品推荐", virtual.getStringExtra(X + "EXTRA_TITLE"));

		ArrayList<View> grouped = new ArrayList<View>();
		ads(a.findViewById(R.id.fragment_main_ads_container), grouped);
		assertEquals(3, grouped.size());
		Intent cat = click(a, grouped.get(1));
		assertEquals(258, cat.getIntExtra("extra_fragment", -1));
		assertEquals("21", cat.getStringExtra(X + "EXTRA_CLASS_ID"));
		assertEquals("手机", cat.getStringExtra(X + "EXTRA_TITLE"));

		// After 5000 ms of main-looper time the flow view must have moved from the first ad to the
		// second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(1, flow.getSelectedItemPosition());
	}

	@Test
	public void failedRequestShowsTheCachedAds() {
		Activity first = home();
		assertTrue(new File(first.getFilesDir(), "home_ads_json.cache").exists());
		// Pointing the app at port 1 on loopback makes the second home screen's request fail. Its
		// two groups and three top ads can then only come from the cache file written by the first
		// screen.
		System.setProperty("westore.server", "http://127.0.0.1:1");
		Activity a = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
		final ViewGroup groups = (ViewGroup) a.findViewById(R.id.fragment_main_ads_container);
		TestServer.waitFor("cached ad groups", () -> groups.getChildCount() == 2);
		assertEquals(3, ((FlowView) a.findViewById(R.id.main_top_adsview)).getViewsCount());
	}

	@Test
	public void buttonsOpenTheirScreens() {
		Activity a = home();
		int[][] buttons = { { R.id.fragment_main_button_cate, 256 }, { R.id.fragment_main_search, 260 },
				{ R.id.main_group_buy, 306 }, { R.id.main_sec_killed, 305 }, { R.id.main_regist_gift, 307 } };
		// it keeps the last intent, which comes from the register-gift button and must name
		// article 60.
		Intent it = null;
		for (int[] b : buttons) {
			it = click(a, a.findViewById(b[0]));
			assertEquals(b[1], it.getIntExtra("extra_fragment", -1));
		}
		assertEquals("60", it.getStringExtra(X + "EXTRA_ARTICLE_ID"));

		// Registers an activity for the SCAN intent so the scan button finds a handler. The intent
		// it starts is then addressed to that package.
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(scan, scanner);
		it = click(a, a.findViewById(R.id.fragment_main_button_scan));
		assertEquals("com.google.zxing.client.android.SCAN", it.getAction());
		assertEquals("com.google.zxing.client.android", it.getPackage());
		// receiveResult hands the scan text back as if the scanner had returned it. The text
		// becomes both the keyword and the title of the goods list that opens.
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "龙井"));
		Intent goods = TestServer.startedIntent(a);
		assertEquals(258, goods.getIntExtra("extra_fragment", -1));
		assertEquals("龙井", goods.getStringExtra(X + "EXTRA_KEYWORDS"));
		assertEquals("龙井", goods.getStringExtra(X + "EXTRA_TITLE"));
	}

	@Test
	public void myFavoriteOpensTheFavouritesOfAccountHome() {
		// Logs in before home is built. The favourites button must then switch to tabbar4 and
		// check the favourites radio there.
		TestServer.login("demo", "123456");
		Activity a = home();
		a.findViewById(R.id.main_my_favorite).performClick();
		idle();
		assertEquals(R.id.tabbar4, ((RadioGroup) a.findViewById(R.id.maintab_tab_radiogroup)).getCheckedRadioButtonId());
		assertTrue(((CompoundButton) a.findViewById(R.id.account_home_radio_fav)).isChecked());
	}
}
