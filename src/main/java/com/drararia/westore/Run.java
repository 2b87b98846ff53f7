/*
 * Static helpers shared by the screens. A request runs by handing its handler to the task, and an
 * answer counts as successful only when its rsp field is "succ"; otherwise a toast shows the
 * server's message. The rest covers toasts, preference strings kept in one private file, in-app
 * broadcasts, the soft keyboard, pixel sizes, tiled drawables, version lookup, writing text to a
 * file and the payment hand-off. The three static fields hold upload state that screens read and
 * write.
 */
package com.drararia.westore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.util.ImageLoader;
import com.veltanor.androidclient.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONObject;

import payapp.PaymentApp;

/**
 * Helpers every screen shares: requests, messages, preferences, broadcasts, sizes and files.
 */
public class Run {

	/** Local path of the avatar the user last uploaded. */
	public static String AVATOR_BITMAP;
	/** The shop cover the user last uploaded. */
	public static Bitmap COVER_BITMAP;
	/** Where pictures are written before they are uploaded. */
	public static File doCacheFolder;

	/**
	 * Every preference read and write goes to this one file, so keys must not clash across
	 * screens.
	 */
	private static final String PREFS = "westore";

	public static void excuteJsonTask(JsonTask task, JsonTaskHandler handler) {
		task.execute(handler);
	}

	/** True when the server answered success; otherwise the user is shown the server's message. */
	public static boolean checkRequestJson(Activity activity, JSONObject json) {
		if ("succ".equals(json.optString("rsp"))) {
			return true;
		}
		String msg = json.optString("msg");
		if (TextUtils.isEmpty(msg)) {
			// An answer with no msg falls back to the generic failure text.
			alert(activity, R.string.caozuo_fail);
		} else {
			alert(activity, msg);
		}
		return false;
	}

	public static void alert(Activity activity, int resId) {
		Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
	}

	public static void alert(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	public static void alertL(Activity activity, int resId) {
		Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
	}

	public static String buildString(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			// StringBuilder appends a null part as the text "null".
			sb.append(part);
		}
		return sb.toString();
	}

	public static ImageLoader getDefaultImageLoader(Activity activity, Resources res) {
		return new ImageLoader(activity);
	}

	/** fresh: fetch every image anew instead of showing a copy kept from before. */
	public static ImageLoader getDefaultImageLoader(Activity activity, Resources res, boolean fresh) {
		ImageLoader loader = new ImageLoader(activity);
		loader.setFresh(fresh);
		return loader;
	}

	public static ImageLoader getDefaultAvatarLoader(Activity activity, Resources res) {
		ImageLoader loader = new ImageLoader(activity);
		loader.setDefautImage(R.drawable.westore_avatar_default);
		return loader;
	}

	public static Point getScreenSize(WindowManager wm) {
		Point size = new Point();
		// getSize fills x with the display width and y with its height, in pixels.
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	public static int dip2px(Activity activity, int dip) {
		// Rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5, plus 0.5 is 5.0, which
		// truncates to 5.
		return (int) (dip * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String loadOptionString(Activity activity, String key, String def) {
		return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, def);
	}

	public static void savePrefs(Activity activity, String key, String value) {
		// apply writes to disk in the background, while the new value is readable at once.
		activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/** A normal broadcast, which receivers registered with registerReceiver get. */
	public static void sendMyBroadcast(Activity activity, String action) {
		// setPackage keeps the broadcast inside this app.
		activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()));
	}

	public static void unregistReceiverSafety(Activity activity, BroadcastReceiver receiver) {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so
		// calling this twice does no harm.
		try {
			activity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException notRegistered) {
		}
	}

	public static void showSoftInputMethod(Activity activity, EditText edit) {
		edit.requestFocus();
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftInputMethod(Activity activity, EditText edit) {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	public static void log(String tag, Object value) {
		// The tag and value are joined with no separator, so callers end the tag with their own.
		Log.d("westore", tag + value);
	}

	public static Drawable makeRepeatBitmapDrawable(Activity activity, int resId) {
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
				BitmapFactory.decodeResource(activity.getResources(), resId));
		// REPEAT on both axes tiles the bitmap across whatever bounds the drawable is given.
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;
	}

	public static long getVersionCode(Activity activity) {
		try {
			// getLongVersionCode needs API 28; any failure yields 0.
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
		} catch (Exception e) {
			return 0;
		}
	}

	public static void openBrowser(Activity activity, String url) {
		// Throws ActivityNotFoundException when no app handles ACTION_VIEW for the url.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void copyString2File(String content, String path) {
		// Writes with the platform's default charset; a failure is logged and not thrown.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(path))) {
			out.write(content);
		} catch (Exception e) {
			log("copyString2File: ", e);
		}
	}

	/** Whether a recharge answer says the payment is made. */
	public static boolean checkPaymentStatus(Activity activity, JSONObject json) {
		JSONObject data = json.optJSONObject("data");
		// A missing data object counts as unpaid.
		return data != null && "succ".equals(data.optString("status"));
	}

	/** Hands the order to the payment app; an order it leaves unpaid is told to the user. */
	public static void startThirdPartyPayment(Activity activity, JSONObject json) {
		if (!PaymentApp.pay(activity, json.optJSONObject("data"))) {
			alert(activity, R.string.confirm_order_pay_failed);
		}
	}
}
