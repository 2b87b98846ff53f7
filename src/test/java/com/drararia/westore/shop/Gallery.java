package com.drararia.westore.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.fakes.BaseCursor;

/** The gallery the shop screens pick pictures from: an item's DATA column is its own path. */
public class Gallery {

	/** The gallery's answer to activity when the user picks file; a null file is a document with no path. */
	public static Intent picked(Activity activity, final File file) {
		Uri uri = Uri.parse("content://shop.gallery" + (file == null ? "/document" : file.getAbsolutePath()));
		shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public String getString(int column) {
				return file == null ? null : file.getAbsolutePath();
			}

			@Override
			public void close() {
			}
		});
		return new Intent().setData(uri);
	}

	/** A small JPEG picture in the cache folder of activity. */
	public static File picture(Activity activity, String name) throws IOException {
		File file = new File(activity.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
