package com.drararia.westore;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltanor.androidclient.R;

import org.json.JSONObject;

/**
 * Base of every screen: init() builds rootView, which becomes the fragment's view; mActivity and
 * mActionBar are set on attach, so they can be used right after super.onCreate().
 */
public abstract class BaseDoFragment extends DoFragment implements View.OnClickListener {

	protected Activity mActivity;
	protected DoActionBar mActionBar;
	protected View rootView;
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
		mActionBar = ((DoActivity) context).getDoActionBar();
		Bundle args = getArguments();
		if (args != null && args.getBoolean("EXTRA_SHOW_BACK")) {
			mActionBar.setShowBackButton(true);
		}
	}

	public abstract void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init(inflater, container, savedInstanceState);
		return rootView;
	}

	public View findViewById(int id) {
		return rootView == null ? null : rootView.findViewById(id);
	}

	public void showCancelableLoadingDialog() {
		((DoActivity) mActivity).showCancelableLoadingDialog();
	}

	public void hideLoadingDialog() {
		((DoActivity) mActivity).hideLoadingDialog_mt();
	}

	public void hideLoadingDialog_mt() {
		((DoActivity) mActivity).hideLoadingDialog_mt();
	}

	/** The back button of the action bar closes the screen. */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_bar_titlebar_left) {
			mActivity.finish();
		}
	}

	/**
	 * Fills the account header found in root (avatar, name, fans and followed counts) from the
	 * user; views the layout lacks are skipped, and a logged-out user shows no counts and the default avatar.
	 */
	public void initAccountHeaderView(View root, LoginedUser user) {
		if (root == null) {
			return;
		}
		JSONObject info = user.getUserInfo();
		setText(root, R.id.account_header_view_uname, user.getNickName(mActivity));
		setText(root, R.id.fragment_user_uname, user.getNickName(mActivity));
		if (info != null) {
			setText(root, R.id.account_header_view_followers,
					getString(R.string.account_header_fans, info.optString("fans_num", "0")));
			setText(root, R.id.account_header_view_followed,
					getString(R.string.account_header_followed, info.optString("follow_num", "0")));
			setText(root, R.id.fragment_user_phone, info.optString("mobile"));
		} else {
			setText(root, R.id.account_header_view_followers, "");
			setText(root, R.id.account_header_view_followed, "");
			setText(root, R.id.fragment_user_phone, "");
		}
		for (int id : new int[] { R.id.account_header_view_avatar, R.id.fragment_user_img }) {
			ImageView avatar = (ImageView) root.findViewById(id);
			if (avatar == null) {
				continue;
			}
			avatar.setImageResource(R.drawable.westore_avatar_default);
			String url = info == null ? "" : info.optString("avatar");
			if (user.isLogined() && url.length() > 0) {
				Uri uri = Uri.parse(url);
				avatar.setTag(uri);
				AgentApplication.getAvatarLoader(mActivity).showImage(avatar, uri);
			}
		}
	}

	private static void setText(View root, int id, CharSequence text) {
		View view = root.findViewById(id);
		if (view instanceof TextView) {
			((TextView) view).setText(text);
		}
	}
}
