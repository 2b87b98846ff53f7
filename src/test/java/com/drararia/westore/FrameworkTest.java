/*
 * Tests the shared request and screen helpers outside any single screen. call runs a JsonTask
 * through Run.excuteJsonTask, then blocks in TestServer.waitFor until task_response has recorded
 * an answer, and returns the first one. The tests cover the login session carrying over to
 * uploads, Run.checkRequestJson on fail and succ answers, the action-bar back button, key handling
 * and Run.sendMyBroadcast. Each test starts after TestServer.reset in setUp.
 */
package com.drararia.westore;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.veltanor.androidclient.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	@Before
	public void setUp() {
		TestServer.reset();
	}

	private static String call(JsonRequestBean bean) {
		// A local can't be assigned from the anonymous handler, so the list carries the answer out
		// and also serves as the flag that waitFor polls.
		final List<String> answer = new ArrayList<String>();
		Run.excuteJsonTask(new JsonTask(), new JsonTaskHandler() {
			@Override
			public JsonRequestBean task_request() {
				return bean;
			}

			@Override
			public void task_response(String json_str) {
				answer.add(json_str);
			}
		});
		TestServer.waitFor(bean.method, () -> !answer.isEmpty());
		return answer.get(0);
	}

	@Test
	public void jsonTaskSendsParamsAndFilesInTheLoginSession() throws Exception {
		String api = "https://shop.example/index.php/api";
		// Before any login the member API answers rsp fail. This shows it is the login that later
		// lets upload_image succeed.
		JSONObject noSession = new JSONObject(call(new JsonRequestBean(api, "mobileapi.member.get_banklists")));
		assertEquals("fail", noSession.getString("rsp"));

		// The login goes to the www host while the other calls go to the bare host, so the session
		// must reach both for the upload to pass.
		call(new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.passport.post_login")
				.addParams("uname", "demo").addParams("password", "123456"));
		File photo = File.createTempFile("photo", ".jpg");
		// A few known bytes in a temp file, so the copy fetched back can be compared byte for
		// byte.
		Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		JsonRequestBean upload = new JsonRequestBean(api, "mobileapi.member.upload_image").addParams("type", "avatar");
		upload.files = new File[] { photo };
		JSONObject answer = new JSONObject(call(upload));
		assertEquals("succ", answer.getString("rsp"));
		// The answer's data is turned into a URL by JsonTask.serverUrl. The file read from that
		// URL must equal the uploaded one.
		try (InputStream in = new URL(JsonTask.serverUrl(answer.getString("data"))).openStream()) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void aFailedAnswerIsShownAndNotTakenAsSuccess() throws Exception {
		Activity activity = TestServer.open(292, null);
		assertFalse(Run.checkRequestJson(activity, new JSONObject("{\"rsp\":\"fail\",\"msg\":\"请先登录\",\"data\":{}}")));
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(Run.checkRequestJson(activity, new JSONObject("{\"rsp\":\"succ\",\"data\":{}}")));
	}

	@Test
	public void theBackButtonClosesTheScreen() {
		Activity activity = TestServer.open(292, null);
		activity.findViewById(R.id.action_bar_titlebar_left).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aKeyTheScreenHandsBackDoesNotComeBackToIt() {
		Activity activity = TestServer.open(262, null);
		// onKeyDown must return false for the menu key, so the screen passes the key on instead of
		// consuming it.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
	}

	@Test
	public void myBroadcastReachesARegisteredReceiver() {
		Activity activity = TestServer.open(292, null);
		final List<String> got = new ArrayList<String>();
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent.getAction());
			}
		}, new IntentFilter("ACTION_USER_LOGINED"));
		Run.sendMyBroadcast(activity, "ACTION_USER_LOGINED");
		TestServer.waitFor("broadcast", () -> !got.isEmpty());
	}
}
