/*
 * Exercises the shop-signs screen (fragment 370). print() opens it, waits for the fragment's
 * ad-slot list, picks a photo through the picker, fills in the ad code and text, clicks the
 * fargment_heng_fang option and submits. It then waits for the pay-state panel to appear. Tests
 * read the answer text, the "photo" counter kept by SharedPrefsUtil, and the print_jobs rows in
 * ShopServer. NATIVE graphics mode makes Robolectric run real bitmap work on the picked photo.
 */
package com.drararia.westore.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drararia.westore.TestServer;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.util.SharedPrefsUtil;
import com.veltanor.androidclient.R;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Shop signs (370): a photo printed on an ad slot by the ad service, at most three times per device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopSignsTest {

	@Before
	public void setUp() {
		TestServer.reset();
	}

	/** Opens the screen, waits for the ad slots, picks a photo and fills the form. */
	private AgentActivity print(String adCode) throws Exception {
		AgentActivity a = (AgentActivity) TestServer.open(370, null);
		Fragment f = TestServer.fragment(a);
		// The ad slots are read from the fragment's private field list through reflection. Any
		// reflection error counts as "not loaded yet".
		Field slots = f.getClass().getDeclaredField("list");
		slots.setAccessible(true);
		TestServer.waitFor("ad slots", () -> { try { return !((List<?>) slots.get(f)).isEmpty(); } catch (Exception e) { return false; } });
		a.findViewById(R.id.photo_graph).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.westore_homepage_wallpaper_pickerview).getVisibility());
		a.findViewById(R.id.shop_photo_album).performClick();
		Intent pick = TestServer.startedIntent(a);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Gallery.picked(a, Gallery.picture(a, "sign.jpg")));
		((EditText) a.findViewById(R.id.print_adid)).setText(adCode);
		((EditText) a.findViewById(R.id.print_content)).setText("开业大吉");
		a.findViewById(R.id.fargment_heng_fang).performClick();
		a.getDoActionBar().getRightButton().performClick();
		// The confirm_order_paystate panel appears for both accepted and refused jobs, so print()
		// returns in either case.
		TestServer.waitFor("answer", () -> a.findViewById(R.id.confirm_order_paystate).getVisibility() == View.VISIBLE);
		return a;
	}

	private static String answer(Activity a) {
		return ((TextView) a.findViewById(R.id.confirm_order_pay_state_text)).getText().toString();
	}

	@Test
	public void photoIsPrintedAndCounted() throws Exception {
		AgentActivity a = print("A001");
		assertTrue(answer(a), answer(a).startsWith("打印任务已提交"));
		// One accepted print moves the device counter from 0 to 1.
		assertEquals(1, SharedPrefsUtil.getValue(a, "photo", 0));
		JSONArray jobs = ShopServer.data().getJSONArray("print_jobs");
		// Ad code A001 is sent as adId 101, and the option clicked in print() arrives as mvDirect
		// "2".
		assertEquals("101", jobs.getJSONObject(0).getString("adId"));
		assertEquals("2", jobs.getJSONObject(0).getString("mvDirect"));
		assertEquals("开业大吉", jobs.getJSONObject(0).getString("content"));
	}

	@Test
	public void unknownAdCodeShowsTheRefusal() throws Exception {
		AgentActivity a = print("Z999");
		// The server's refusal text is shown as it is, and a refused job leaves the counter at 0.
		assertEquals("广告位不存在", answer(a));
		assertEquals(0, SharedPrefsUtil.getValue(a, "photo", 0));
	}

	@Test
	public void usedUpPrintsShowTheToastAndSendNothing() throws Exception {
		// Three prints are already used, so the remaining count is shown as 3 − 3 = 0.
		SharedPrefsUtil.putValue(org.robolectric.RuntimeEnvironment.getApplication(), "photo", 3);
		AgentActivity a = (AgentActivity) TestServer.open(370, null);
		assertEquals("0", ((TextView) a.findViewById(R.id.photo_size)).getText().toString());
		// With no prints left, submit is refused on the device with a toast, and no dialog, and so
		// no request, appears.
		a.getDoActionBar().getRightButton().performClick();
		assertEquals("拍照次数已用完", ShadowToast.getTextOfLatestToast());
		assertNull("no request", ShadowDialog.getLatestDialog());
	}
}
