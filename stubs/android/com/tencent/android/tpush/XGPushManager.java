package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Tencent XG push's client (no registry serves it): a notification the user clicked
 * opens an activity with the push's title and content on its intent; this reads them back.
 */
public class XGPushManager {

	/** The push that opened the activity, or null when it was not opened from a push. */
	public static XGPushClickedResult onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		String content = intent == null ? null : intent.getStringExtra(XGPushClickedResult.EXTRA_CONTENT);
		if (content == null) {
			return null;
		}
		return new XGPushClickedResult(intent.getStringExtra(XGPushClickedResult.EXTRA_TITLE), content);
	}
}
