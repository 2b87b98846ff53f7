package com.drararia.westore.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import com.drararia.westore.http.JsonTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images of http(s) URLs (through the westore.server setting) and local files in ImageViews,
 * loading them off the main thread. A view gets its image only while its tag still equals the Uri
 * asked for, so a recycled row never shows the image of the row it was before.
 */
public class ImageLoader {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	private final Context mContext;
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(40);
	private int mDefaultImage;
	private boolean mFresh;

	public ImageLoader(Context context) {
		mContext = context;
	}

	public static ImageLoader getInstance(Activity activity) {
		return new ImageLoader(activity);
	}

	public void setDefautImage(int resId) {
		mDefaultImage = resId;
	}

	public void setFresh(boolean fresh) {
		mFresh = fresh;
	}

	public void clearCache() {
		mCache.evictAll();
	}

	public void showImage(ImageView view, Uri uri) {
		showImage(view, uri, mFresh);
	}

	/** fresh: fetch the image anew even when a copy of it is kept (a cover the user may have changed). */
	public void showImage(final ImageView view, final Uri uri, boolean fresh) {
		if (uri == null || uri.toString().length() == 0) {
			if (mDefaultImage != 0) {
				view.setImageResource(mDefaultImage);
			}
			return;
		}
		final String key = uri.toString();
		Bitmap cached = fresh ? null : mCache.get(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (mDefaultImage != 0) {
			view.setImageResource(mDefaultImage);
		}
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				if (bitmap == null) {
					return;
				}
				mCache.put(key, bitmap);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (uri.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(Uri uri) {
		String scheme = uri.getScheme();
		if (scheme == null || "file".equals(scheme)) {
			return BitmapFactory.decodeFile(uri.getPath());
		}
		String url = uri.toString();
		try (InputStream in = new URL(JsonTask.serverUrl(url)).openStream()) {
			byte[] data = in.readAllBytes();
			if (CacheUtils.cacheFolder != null) {
				File file = CacheUtils.fileFor(url);
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(data);
				}
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	/** Base64 text of the bitmap as a JPEG. */
	public static String bitmaptoString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}
}
