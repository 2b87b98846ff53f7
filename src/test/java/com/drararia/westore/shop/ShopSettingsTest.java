/*
 * Tests shop settings (fragment 375) and the three edit screens it starts: shop name (372), WeChat
 * id (373) and intro (374). setUp logs demo in and builds the settings activity. edit() clicks a
 * row, checks the started intent, builds the editor from that intent by hand because Robolectric
 * only records started activities, then fills the field and saves. savedAndShown() waits for the
 * editor to finish with RESULT_OK, pauses and resumes settings, and waits for the row to show the
 * new value. The server's first shops row is checked last.
 */
package com.drararia.westore.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.drararia.westore.TestServer;
import com.drararia.westore.activity.AgentActivity;
import com.veltanor.androidclient.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Shop settings (375) and its edit screens: shop name (372), WeChat id (373), intro (374). */
@RunWith(RobolectricTestRunner.class)
public class ShopSettingsTest {

	/**
	 * Kept as a controller rather than an activity so savedAndShown can pause and resume it.
	 */
	private ActivityController<AgentActivity> settings;

	@Before
	public void setUp() {
		TestServer.reset();
		TestServer.login("demo", "123456");
		settings = Robolectric.buildActivity(AgentActivity.class,
				AgentActivity.intentForFragment(RuntimeEnvironment.getApplication(), 375)).setup();
	}

	/** The value the settings row named name shows, or null while the shop info is not shown. */
	private String shown(String name) {
		// Rows without a fragment_wealth_title view are not settings rows and are skipped. A
		// matching row with an empty value counts as not loaded, so callers get null and keep
		// waiting.
		ExpandableListView list = (ExpandableListView) settings.get().findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.fragment_wealth_title);
			TextView value = (TextView) row.findViewById(R.id.fragment_wealth_total_info);
			if (title != null && name.equals(title.getText().toString()) && value.getText().length() > 0) {
				return value.getText().toString();
			}
		}
		return null;
	}

	/** Opens the edit screen of row name as the row does, checks it is pre-filled with old, saves value. */
	private AgentActivity edit(String name, int code, String old, String value) {
		// Waiting until the row shows a value makes sure the editor is opened with the loaded old
		// value.
		TestServer.waitFor("settings rows", () -> shown(name) != null);
		ExpandableListView list = (ExpandableListView) settings.get().findViewById(android.R.id.list);
		// Every row whose title matches is clicked; normally only one does.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.fragment_wealth_title);
			if (title != null && name.equals(title.getText().toString())) {
				list.getChildAt(i).performClick();
			}
		}
		Intent started = TestServer.startedIntent(settings.get());
		assertEquals(code, started.getIntExtra(AgentActivity.EXTRA_FRAGMENT, -1));
		// "1" is the id of demo's shop, which the editor needs to save against.
		assertEquals("1", started.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
		AgentActivity editor = Robolectric.buildActivity(AgentActivity.class, started).setup().get();
		// Only the WeChat screen (373) uses its own field; the name and intro screens share
		// update_shopping_name.
		EditText field = (EditText) editor.findViewById(code == 373 ? R.id.update_shopping_wx_name : R.id.update_shopping_name);
		assertEquals(old, field.getText().toString());
		field.setText(value);
		// The action bar's right button saves.
		editor.getDoActionBar().getRightButton().performClick();
		return editor;
	}

	private void savedAndShown(AgentActivity editor, String name, String shown) {
		TestServer.waitFor("saved", editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// Pausing and resuming the settings activity runs its resume path, where the test expects
		// the shop info to be loaded again.
		settings.pause().resume();
		TestServer.waitFor("new value", () -> shown.equals(shown(name)));
	}

	@Test
	public void shopNameIsEditedFromSettings() throws Exception {
		savedAndShown(edit("店名", 372, "演示微店", "新名字小店"), "店名", "新名字小店");
		assertEquals("新名字小店", shop().getString("shop_name"));
	}

	@Test
	public void weChatIdIsEditedFromSettings() throws Exception {
		savedAndShown(edit("微信号", 373, "demo_shop", "wx_new"), "微信号", "wx_new");
		assertEquals("wx_new", shop().getString("wx_name"));
	}

	@Test
	public void introIsEditedAndShownCut() throws Exception {
		// The intro "精选好物，天天上新" has 9 characters; the row shows the first 7 followed by "...".
		// "新简介" has only 3 characters and is shown whole.
		assertEquals("精选好物，天天...", waitShown("微店简介"));
		savedAndShown(edit("微店简介", 374, "精选好物，天天上新", "新简介"), "微店简介", "新简介");
		assertEquals("新简介", shop().getString("desc"));
	}

	@Test
	public void emptyNameIsRefusedAndTheScreenStays() throws Exception {
		// An empty name is refused: a toast appears, the editor does not finish, and the server
		// keeps the old name.
		AgentActivity editor = edit("店名", 372, "演示微店", "");
		TestServer.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(editor.isFinishing());
		assertEquals("演示微店", shop().getString("shop_name"));
	}

	@Test
	public void shopInfoWithNoShopIsAskedOnce() throws Exception {
		// The first settings screen is loaded from the normal server before the address is
		// switched.
		waitShown("店名");
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the OS pick a free port. Every path is answered "succ" with an empty data
		// array, and asked counts each request.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			asked.incrementAndGet();
			byte[] body = "{\"rsp\":\"succ\",\"data\":[]}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Requests made from this point on are expected to go to the local server via the
		// westore.server property.
		System.setProperty("westore.server", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			Robolectric.buildActivity(AgentActivity.class, AgentActivity.intentForFragment(RuntimeEnvironment.getApplication(), 375)).setup();
			// Forty rounds of idling the main looper with 25 ms sleeps give about one second for
			// any repeated request to show up. Exactly one request means an empty answer must not
			// trigger a retry.
			for (int i = 0; i < 40; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}
	}

	private String waitShown(String name) {
		TestServer.waitFor("settings rows", () -> shown(name) != null);
		return shown(name);
	}

	private static JSONObject shop() throws Exception {
		return ShopServer.data().getJSONArray("shops").getJSONObject(0);
	}
}
