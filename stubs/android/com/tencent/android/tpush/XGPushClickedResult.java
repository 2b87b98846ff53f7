package com.tencent.android.tpush;

/**
 * Stand-in for Tencent XG push's clicked-notification result: the title and content of the push.
 */
public class XGPushClickedResult {

	public static final String EXTRA_TITLE = "xg_push_title";
	public static final String EXTRA_CONTENT = "xg_push_content";

	private final String mTitle;
	private final String mContent;

	public XGPushClickedResult(String title, String content) {
		mTitle = title;
		mContent = content;
	}

	@Override
	public String toString() {
		return mTitle == null ? mContent : mTitle + "\n" + mContent;
	}
}
