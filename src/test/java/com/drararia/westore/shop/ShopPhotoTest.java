/*
 * Tests the cover-photo screen (fragment 371), with demo logged in for every test by setUp. The
 * first test takes a shot through the camera intent and follows it through upload, display, the
 * user info and a reopened screen. The other two feed gallery picks that must be refused before
 * any upload. Pictures come from the Gallery helper and reach the activity through Robolectric's
 * receiveResult. Outcomes are read from the image view's tag and drawable, the latest toast and
 * dialog, and demo's members row in ShopServer.
 */
package com.drararia.westore.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.drararia.westore.AgentApplication;
import com.drararia.westore.TestServer;
import com.veltanor.androidclient.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Shop photo (371): the cover by camera or gallery, uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ShopPhotoTest {

	@Before
	public void setUp() {
		TestServer.reset();
		TestServer.login("demo", "123456");
	}

	private static String cover() throws Exception {
		// Demo's cover URL as the server currently stores it, in members[0].
		return ShopServer.data().getJSONArray("members").getJSONObject(0).getString("cover");
	}

	@Test
	public void coverTakenByCameraIsUploadedAndShown() throws Exception {
		String old = cover();
		Activity a = TestServer.open(371, null);
		ImageView sign = (ImageView) a.findViewById(R.id.old_shop_signs);
		// The screen keeps the current cover's address as a Uri in the view tag, so the URL can be
		// compared without loading the image.
		assertEquals(Uri.parse(old), sign.getTag());
		a.findViewById(R.id.photo_graph).performClick();
		Intent camera = TestServer.startedIntent(a);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names the file the app will read through EXTRA_OUTPUT. The test writes
		// the picture there itself and returns RESULT_OK with null data, as a camera app that
		// honours EXTRA_OUTPUT does.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(Gallery.picture(a, "shot.jpg").toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		JSONObject info = AgentApplication.getLoginedUser(a).getUserInfo();
		// The wait ends once the logged-in user's info has taken a cover URL other than the old
		// one.
		TestServer.waitFor("upload", () -> !old.equals(info.optString("cover")));
		assertTrue(sign.getDrawable() instanceof BitmapDrawable);
		// The local user info must match the server's URL and still keep its other fields, such as
		// uname.
		assertEquals(cover(), info.getString("cover"));
		assertEquals("demo", info.optString("uname"));
		// A newly opened screen has to start from the uploaded cover.
		ImageView again = (ImageView) TestServer.open(371, null).findViewById(R.id.old_shop_signs);
		assertEquals(Uri.parse(cover()), again.getTag());
	}

	@Test
	public void pictureOver10MbIsRefused() throws Exception {
		Activity a = TestServer.open(371, null);
		a.findViewById(R.id.photo_album).performClick();
		Intent pick = TestServer.startedIntent(a);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The file is 10 × 1024 × 1024 + 1 = 10,485,761 bytes, one byte over a 10 MB limit.
		File big = new File(a.getCacheDir(), "big.jpg");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			f.setLength(10 * 1024 * 1024 + 1);
		}
		// If the latest dialog is still this one afterwards, no upload was started.
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Gallery.picked(a, big));
		assertEquals(a.getString(R.string.shop_thumb_large_size), ShadowToast.getTextOfLatestToast());
		assertSame("no upload", before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void pictureWithoutAFilePathIsReportedNotUploaded() throws Exception {
		Activity a = TestServer.open(371, null);
		a.findViewById(R.id.photo_album).performClick();
		Dialog before = ShadowDialog.getLatestDialog();
		// Gallery.picked with null gives a result that has no file path; the screen must report a
		// failure instead of uploading.
		shadowOf(a).receiveResult(TestServer.startedIntent(a), Activity.RESULT_OK, Gallery.picked(a, null));
		assertEquals(a.getString(R.string.caozuo_fail), ShadowToast.getTextOfLatestToast());
		assertSame("no upload", before, ShadowDialog.getLatestDialog());
	}
}
