package com.drararia.westore.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drararia.westore.Run;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for camera pictures, and downsampled decoding of big pictures.
 */
public class FileUtils {

	private static final int SMALL_SIZE = 800;

	public static String getAbsoluteTime() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
	}

	public static File createHeadFile() {
		return createHeadFile(getAbsoluteTime());
	}

	/** A new file in the upload folder for the camera to write name.jpg into. */
	public static File createHeadFile(String name) {
		Run.doCacheFolder.mkdirs();
		File file = new File(Run.doCacheFolder, name + ".jpg");
		file.delete();
		return file;
	}

	/** The picture at path, scaled down by a power of two until it fits SMALL_SIZE pixels a side. */
	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / sample > SMALL_SIZE || options.outHeight / sample > SMALL_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
