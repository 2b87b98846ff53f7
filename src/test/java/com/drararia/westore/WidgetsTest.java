/*
 * Exercises the custom widgets on their own, each attached to a bare DoActivity whose content is
 * replaced by a FrameLayout root. setUp builds that activity fresh for every test. layout gives a
 * view a fixed 480x800 size so that touch-driven widgets have real geometry, and drag feeds them a
 * straight-line swipe. The tests cover the two-per-row goods adapter, the QR code with a logo, the
 * custom dialog's buttons, share intents and the clipboard, swipe paging, and the image loader's
 * tag check.
 */
package com.drararia.westore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drararia.westore.ui.CustomDialog;
import com.drararia.westore.ui.FlowView;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.util.ImageLoader;
import com.drararia.westore.util.QRCodeImg;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veltanor.androidclient.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private DoActivity activity;
	private FrameLayout root;

	@Before
	public void setUp() {
		// A new activity and an empty FrameLayout root per test give each test a clean parent with
		// no views left over from another test.
		activity = Robolectric.buildActivity(DoActivity.class).setup().get();
		root = new FrameLayout(activity);
		activity.setContentView(root);
	}

	/**
	 * Runs an exact measure and layout pass directly, so v and its children have sizes and
	 * positions before the test touches them.
	 */
	private void layout(View v) {
		root.addView(v, new FrameLayout.LayoutParams(480, 800));
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/**
	 * Sends DOWN at (x0,y0), then ten MOVEs at even tenths of the way 10 ms apart, then UP at
	 * (x1,y1) at t+110; for example drag(v,400,100,100,110) moves x by -30 and y by +1 per step.
	 */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void twoGoodsAdapterPairsItemsAndTagsCellsFirst() throws Exception {
		// Three items make two rows: row 0 pairs a and b, and row 1 holds c alone.
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		for (String id : Arrays.asList("a", "b", "c")) {
			items.add(new JSONObject().put("iid", id));
		}
		final ArrayList<Object> seen = new ArrayList<Object>();
		// The overrides record the tag a cell carries when it is filled and when it is clicked, so
		// seen shows that each cell is tagged with its item's iid before fillupItemView runs.
		TwoGoodsAdapter adapter = new TwoGoodsAdapter(activity, null, items) {
			public void fillupItemView(View cell, JSONObject item, String key) { seen.add(cell.getTag()); }
			public void onClick(View v) { seen.add("click " + v.getTag()); }
		};
		assertEquals(2, adapter.getCount());
		adapter.getView(0, null, root);
		View row = adapter.getView(1, null, root);
		assertEquals(Arrays.asList("a", "b", "c"), seen);
		// With an odd item count, the last row's second cell is INVISIBLE.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.goods_list_item_small_two).getVisibility());
		row.findViewById(R.id.goods_list_item_small_one).performClick();
		// seen[3] follows the three fill entries; the click reports tag c from row 1's first cell.
		assertEquals("click c", seen.get(3));
	}

	/**
	 * NATIVE graphics mode gives Bitmap real pixel storage, which the pixel check and the decoding
	 * below read back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrCodeDecodesToItsText() throws Exception {
		// A solid red 40x40 logo goes in the middle of the code; the red centre pixel shows it was
		// drawn over the code, and decoding must still return the URL, relying on QR error
		// correction.
		Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		logo.eraseColor(0xffff0000);
		Bitmap qr = QRCodeImg.cretaeBitmap("http://127.0.0.1/signup?id=7", logo);
		int w = qr.getWidth(), h = qr.getHeight();
		int[] px = new int[w * h];
		// The pixels are copied out as row-major ARGB ints, the layout RGBLuminanceSource takes
		// for a width by height image.
		qr.getPixels(px, 0, w, 0, 0, w, h);
		assertEquals(0xffff0000, qr.getPixel(w / 2, h / 2));
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
		assertEquals("http://127.0.0.1/signup?id=7", text);
	}

	@Test
	public void customDialogButtons() {
		// A one-element array lets the anonymous listener raise a count that the test can read.
		final int[] calls = new int[1];
		View.OnClickListener count = new View.OnClickListener() {
			public void onClick(View v) { calls[0]++; }
		};
		CustomDialog dialog = new CustomDialog(activity).setMessage(R.string.ok);
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setPositiveButton(R.string.ok, count).setCancelable(true).show();
		// shown is taken once and reused for the later shows, so the checks below assume each show
		// brings up this same Dialog.
		Dialog shown = ShadowDialog.getLatestDialog();
		// A button given a null listener still dismisses the dialog.
		shown.findViewById(R.id.custom_dialog_cancel).performClick();
		assertFalse("a null listener closes", shown.isShowing());

		dialog.show();
		shown.findViewById(R.id.custom_dialog_ok).performClick();
		assertEquals(1, calls[0]);
		assertFalse(shown.isShowing());

		// With false, the dialog stays open after the listener runs and closing it is left to the
		// caller; the count still rises to 2.
		dialog.setPositiveButtonListener(count, false).show();
		shown.findViewById(R.id.custom_dialog_ok).performClick();
		assertEquals(2, calls[0]);
		assertTrue("kept open for the caller", shown.isShowing());
	}

	@Test
	public void shareViewSendsAndCopies() throws Exception {
		// An empty file is enough, because only its path is expected in the stream extra.
		final File image = new File(activity.getCacheDir(), "share.png");
		image.createNewFile();
		ShareView share = new ShareView(activity, null);
		// The expected share text is the text and the URL joined by one space.
		share.setDataSource(new ShareView.ShareViewDataSource() {
			public String getShareText() { return "my shop"; }
			public String getShareImageFile() { return image.getPath(); }
			public String getShareImageUrl() { return null; }
			public String getShareUrl() { return "http://127.0.0.1/shop/7"; }
		});
		share.showShareView();
		// Choosing a target hides the panel and starts a chooser wrapping an ACTION_SEND intent,
		// read back from EXTRA_INTENT.
		share.findViewById(R.id.share_weibo).performClick();
		assertEquals(View.GONE, share.getVisibility());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("my shop http://127.0.0.1/shop/7", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// The panel is shown again because the first tap hid it; copy puts only the share URL on
		// the clipboard.
		share.showShareView();
		share.findViewById(R.id.share_copy).performClick();
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://127.0.0.1/shop/7", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void flowViewPagesBySwipe() {
		FlowView flow = new FlowView(activity, null);
		flow.setAdapter(new android.widget.ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "1", "2", "3" }));
		layout(flow);
		for (int i = 0; i < 3; i++) {
			// Each page is made clickable, so the swipe checks that FlowView still pages when its
			// children accept touches too.
			flow.getChildAt(i).setClickable(true);
		}
		// A 300-pixel leftward swipe with 10 pixels of vertical drift moves forward one page;
		// after smoothScrollToScreen(0) the selection reads 0 at once.
		drag(flow, 400, 100, 100, 110);
		assertEquals(1, flow.getSelectedItemPosition());
		flow.smoothScrollToScreen(0);
		assertEquals(0, flow.getSelectedItemPosition());
		assertEquals(3, flow.getViewsCount());
	}

	@Test
	public void imageLoaderSkipsViewWhoseTagMovedOn() throws Exception {
		File file = new File(activity.getCacheDir(), "pic.png");
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri uri = Uri.fromFile(file);
		// Two loaders load the same file URI into two views; moved gets a new tag after its
		// request starts, so no bitmap should be set on it.
		ImageLoader loader = new ImageLoader(activity);
		ImageView moved = new ImageView(activity), kept = new ImageView(activity);
		moved.setTag(uri);
		loader.showImage(moved, uri);
		moved.setTag("another row");
		kept.setTag(uri);
		new ImageLoader(activity).showImage(kept, uri);
		// Polls up to 100 times, 20 ms apart, idling the main looper each time so that posted
		// results are delivered; the real sleep gives the load time to complete outside the
		// looper.
		for (int i = 0; i < 100 && kept.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(kept.getDrawable());
		// An extra 100 ms and one more idle give the first loader time to finish before checking
		// that moved stayed empty.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(moved.getDrawable());
	}
}
