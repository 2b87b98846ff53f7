/*
 * Robolectric tests of the search screen, code 260, opened through AgentActivity. search types
 * keywords into android.R.id.edit, fires IME_ACTION_SEARCH and returns the intent the screen
 * started, or null if it started none. Goods searches open code 258 and shop searches open code
 * 296, each with the keywords in prefixed extras. Goods keywords are kept in the preference
 * goods_serach_history, newest first.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.drararia.westore.activity.AgentActivity;
import com.veltanor.androidclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Search (260): goods or shops, the keyword history, cancel. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ScreensTestBase {

	static final String X = "com.drararia.westore.";

	/**
	 * TextView.onEditorAction hands the action to the screen's editor listener, just as the
	 * keyboard's search key would.
	 */
	static Intent search(Activity a, String keywords) {
		EditText edit = (EditText) a.findViewById(android.R.id.edit);
		edit.setText(keywords);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return TestServer.startedIntent(a);
	}

	@Test
	public void goodsSearchOpensTheGoodsListAndKeepsTenKeywords() {
		// Ten keywords are saved before the screen opens; after one search the list shows 11 with
		// the new keyword first, but the saved list is cut back to ten, dropping k10.
		Run.savePrefs(Robolectric.buildActivity(Activity.class).get(), "goods_serach_history", "k1,k2,k3,k4,k5,k6,k7,k8,k9,k10");
		ActivityController<AgentActivity> c = Robolectric.buildActivity(AgentActivity.class,
				AgentActivity.intentForFragment(RuntimeEnvironment.getApplication(), 260)).setup();
		Intent it = search(c.get(), "手机");
		assertEquals(258, it.getIntExtra("extra_fragment", -1));
		assertEquals("手机", it.getStringExtra(X + "EXTRA_KEYWORDS"));
		assertEquals("手机", it.getStringExtra(X + "EXTRA_TITLE"));
		ListView history = (ListView) c.get().findViewById(android.R.id.list);
		assertEquals(11, history.getAdapter().getCount());
		assertEquals("手机", history.getAdapter().getItem(0));
		// Pausing and stopping the activity is what writes the history, so it is read back only
		// after stop.
		c.pause().stop();
		assertEquals("手机,k1,k2,k3,k4,k5,k6,k7,k8,k9", Run.loadOptionString(c.get(), "goods_serach_history", ""));
	}

	@Test
	public void shopSearchOpensTheShopList() {
		Activity a = open(260);
		// The type selector opens a PopupWindow with a ListView menu; item 1 switches the screen
		// to shop search, and the selector's text changes to search_westore.
		a.findViewById(R.id.fragment_search_type).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView();
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		assertEquals(a.getString(R.string.search_westore), text(a, R.id.fragment_search_type));
		Intent it = search(a, "小店");
		assertEquals(296, it.getIntExtra("extra_fragment", -1));
		assertEquals("小店", it.getStringExtra(X + "EXTRA_KEYWORDS"));
	}

	@Test
	public void emptyKeywordsOpenNothingAndCancelCloses() {
		Activity a = open(260);
		// Empty keywords start nothing, so search returns null here.
		assertNull(search(a, ""));
		a.findViewById(R.id.fragment_search_cancel).performClick();
		assertTrue(a.isFinishing());
	}
}
