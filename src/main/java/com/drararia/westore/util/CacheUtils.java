package com.drararia.westore.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The images ImageLoader has downloaded, kept as files named after their URL.
 */
public class CacheUtils {

	public static File cacheFolder;

	static File fileFor(String url) {
		return new File(cacheFolder, Integer.toHexString(url.hashCode()) + "_" + url.length());
	}

	/** Local path of the downloaded image of url, or null when it has not been downloaded. */
	public static String getCacheFile(String url) {
		if (cacheFolder == null || url == null) {
			return null;
		}
		File file = fileFor(url);
		return file.exists() ? file.getAbsolutePath() : null;
	}

	/** The downloaded image of url, or null. */
	public static Bitmap getImageIntelligent(String url) {
		String path = getCacheFile(url);
		return path == null ? null : BitmapFactory.decodeFile(path);
	}
}
