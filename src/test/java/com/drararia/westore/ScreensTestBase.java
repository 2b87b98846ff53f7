package com.drararia.westore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drararia.westore.activity.AgentActivity;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;

import shopserver.ShopServer;

/** Helpers shared by the tests of the screens AgentActivity names. */
public abstract class ScreensTestBase {

	@Before
	public void setUp() {
		TestServer.reset();
	}

	static Activity open(int code, String... extras) {
		Bundle b = new Bundle();
		for (int i = 0; i < extras.length; i += 2) {
			b.putString(extras[i], extras[i + 1]);
		}
		return TestServer.open(code, b);
	}

	/** The screen the intent opens, as the app opens it. */
	static Activity follow(Intent i) {
		return TestServer.open(i.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0), i.getExtras());
	}

	/** Opens the screen that a started for a result, lets work use it, and hands its result back to a. */
	static void pick(Activity a, Consumer<Activity> work) {
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		Activity screen = follow(i);
		work.accept(screen);
		shadowOf(a).receiveResult(i, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		TestServer.settle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the list to hold rows and returns it. */
	static ListView rows(Activity a, int id) {
		final ListView list = (ListView) a.findViewById(id);
		TestServer.waitFor("rows of the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	static View row(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	static void clickRow(ListView list, int pos) {
		list.performItemClick(row(list, pos), pos, pos);
	}

	static int count(String table) {
		org.json.JSONArray rows = ShopServer.data().optJSONArray(table);
		return rows == null ? 0 : rows.length();
	}

	/** The live server row of table whose key field has value, or null. */
	static JSONObject server(String table, String key, String value) {
		org.json.JSONArray rows = ShopServer.data().optJSONArray(table);
		for (int i = 0; rows != null && i < rows.length(); i++) {
			if (value.equals(rows.optJSONObject(i).optString(key))) {
				return rows.optJSONObject(i);
			}
		}
		return null;
	}
}
