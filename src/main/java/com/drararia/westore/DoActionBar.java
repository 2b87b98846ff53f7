/*
 * Wraps the four views of the title bar found under one root and shows, hides or labels them;
 * every setter assumes the root's layout has all four views.
 */
package com.drararia.westore;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veltanor.androidclient.R;

/**
 * The title bar of layout action_bar: back button on the left, title, a text button on the right.
 */
public class DoActionBar {

	private final View mTitleBar;
	private final View mBackButton;
	private final TextView mTitle;
	private final Button mRightButton;

	public DoActionBar(View root) {
		mTitleBar = root.findViewById(R.id.action_bar_container);
		mBackButton = root.findViewById(R.id.action_bar_titlebar_left);
		mTitle = (TextView) root.findViewById(R.id.action_bar_titlebar_title);
		mRightButton = (Button) root.findViewById(R.id.action_bar_titlebar_right);
	}

	public void setTitle(int resId) {
		mTitle.setText(resId);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public TextView getTitleTV() {
		return mTitle;
	}

	/**
	 * Setting a label also makes the button visible; setShowRightButton(false) uses GONE, which
	 * frees the button's space in the bar.
	 */
	public void setRightTitleButton(int resId, View.OnClickListener listener) {
		mRightButton.setText(resId);
		mRightButton.setOnClickListener(listener);
		setShowRightButton(true);
	}

	public Button getRightButton() {
		return mRightButton;
	}

	public void setShowRightButton(boolean show) {
		mRightButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setShowTitleBar(boolean show) {
		mTitleBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setShowBackButton(boolean show) {
		mBackButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Package-private, so only classes in this package can change what the back button does.
	 */
	void setOnBackListener(View.OnClickListener listener) {
		mBackButton.setOnClickListener(listener);
	}
}
