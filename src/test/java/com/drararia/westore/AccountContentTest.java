/*
 * Robolectric tests that open account content screens by fragment code, wait for the test server's
 * answers, and check the texts, images, share intents and fragments those screens show.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.account.OfflineeDetailsFragment;
import com.veltanor.androidclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Distribution policy (341), article (369), push message (387), offline details (368). */
@RunWith(RobolectricTestRunner.class)
public class AccountContentTest extends AccountTestBase {

	@Test
	public void thePolicyTextIsShown() {
		final Activity a = open(341);
		// The policy arrives from the test server, so the test waits for the text rather than
		// reading it once.
		TestServer.waitFor("policy", () -> text(a, R.id.textView1).equals("一级分销商提成5%，二级分销商提成2%。"));
	}

	@Test
	public void anArticleIsShownAndShared() {
		final AgentActivity a = (AgentActivity) open(369, "article_id", "51");
		TestServer.waitFor("article", () -> text(a, R.id.article_title).equals("晒单活动"));
		assertEquals("2025-01-04", text(a, R.id.articl_date));
		// The image view's tag is the Uri the image loader was asked for; the loader sets a bitmap
		// only while the tag still equals it.
		assertEquals(Uri.parse("http://www.shop.example/images/article/n51.png"), a.findViewById(R.id.articl_img).getTag());
		assertTrue(shadowOf((WebView) a.findViewById(R.id.articl_txt)).getLastLoadDataWithBaseURL().data.contains("晒出你的好物"));
		a.getDoActionBar().getRightButton().performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.share_view).getVisibility());
		// Tapping the share target starts a chooser-style intent whose EXTRA_INTENT holds the send
		// intent with the title and the article link.
		a.findViewById(R.id.share_wechat_chat).performClick();
		Intent send = TestServer.startedIntent(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("晒单活动 http://www.shop.example/article-51.html", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aMissingArticleIsTold() {
		final Activity a = open(369, "article_id", "99");
		TestServer.waitFor("answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("文章不存在", ShadowToast.getTextOfLatestToast());
		// An unknown article id leaves the title empty after the toast.
		assertEquals("", text(a, R.id.article_title));
	}

	@Test
	public void thePushShowsTheClickedPushOrNothing() {
		Activity a = open(387, "xg_push_title", "新品上架", "xg_push_content", "夏季新款已到");
		assertEquals("新品上架\n夏季新款已到", text(a, R.id.tui_song_remark));
		// Without the push extras the remark text is empty.
		assertEquals("", text(open(387), R.id.tui_song_remark));
	}

	@Test
	public void offlineDetailsOpenTheirLayout() {
		Activity a = open(368);
		assertTrue(TestServer.fragment(a) instanceof OfflineeDetailsFragment);
		assertTrue(a.findViewById(R.id.off_radio_group).isShown());
		assertFalse(a.isFinishing());
	}
}
