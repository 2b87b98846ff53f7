/*
 * Wraps a Dialog built from the custom_dialog_holo layout and keeps its title, message and two
 * button views, so each setter can fill one and return this for chaining. Every button setter goes
 * through setButton, which sets the text, makes the button visible and installs a click handler.
 * That handler runs the caller's listener and then decides whether to dismiss. The title and
 * buttons are made visible when they are set.
 */
package com.drararia.westore.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltanor.androidclient.R;

/**
 * A dialog in the app's own look, set up by chained calls: title, message or custom view, and a
 * negative and a positive button. A button closes the dialog after its listener has run.
 */
public class CustomDialog {

	private Dialog mDialog;
	private TextView mTitleView;
	private TextView mMessageView;
	private TextView mCancelButton;
	private TextView mOkButton;
	/**
	 * Set by setPositiveButtonListener and read by setPositiveButton, so calling setPositiveButton
	 * after setPositiveButtonListener(listener, false) also keeps the dialog open on that button.
	 */
	private boolean mDismissOnPositive = true;

	public CustomDialog(Context context) {
		mDialog = new Dialog(context, R.style.dialog);
		mDialog.setContentView(R.layout.custom_dialog_holo);
		mTitleView = (TextView) mDialog.findViewById(R.id.custom_dialog_title);
		mMessageView = (TextView) mDialog.findViewById(R.id.custom_dialog_message);
		mCancelButton = (TextView) mDialog.findViewById(R.id.custom_dialog_cancel);
		mOkButton = (TextView) mDialog.findViewById(R.id.custom_dialog_ok);
	}

	public CustomDialog setTitle(int resId) {
		mTitleView.setText(resId);
		mTitleView.setVisibility(View.VISIBLE);
		return this;
	}

	public CustomDialog setTitleGravity(int gravity) {
		mTitleView.setGravity(gravity);
		return this;
	}

	public CustomDialog setMessage(int resId) {
		return setMessage(mDialog.getContext().getString(resId));
	}

	public CustomDialog setMessage(String message) {
		mMessageView.setText(message);
		return this;
	}

	/**
	 * Removes every child of the middle panel before adding the view, so repeated calls keep only
	 * the last view given.
	 */
	public CustomDialog setCustomView(View view) {
		ViewGroup panel = (ViewGroup) mDialog.findViewById(R.id.custom_dialog_middlePanel);
		panel.removeAllViews();
		panel.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public CustomDialog setCancelable(boolean cancelable) {
		mDialog.setCancelable(cancelable);
		return this;
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		mDialog.setCanceledOnTouchOutside(cancel);
	}

	public CustomDialog setNegativeButton(int resId, View.OnClickListener listener) {
		return setNegativeButton(mDialog.getContext().getString(resId), listener);
	}

	/**
	 * The negative button always closes the dialog after its listener has run.
	 */
	public CustomDialog setNegativeButton(String text, View.OnClickListener listener) {
		setButton(mCancelButton, text, listener, true);
		return this;
	}

	public CustomDialog setPositiveButton(int resId, View.OnClickListener listener) {
		return setPositiveButton(mDialog.getContext().getString(resId), listener);
	}

	public CustomDialog setPositiveButton(String text, View.OnClickListener listener) {
		setButton(mOkButton, text, listener, mDismissOnPositive);
		return this;
	}

	/** dismiss false: the dialog stays open after the listener; the caller dismisses it. */
	public CustomDialog setPositiveButtonListener(View.OnClickListener listener, boolean dismiss) {
		mDismissOnPositive = dismiss;
		// Reuses the button's current text and only swaps the handler, so the positive text has to
		// be set before this call.
		setButton(mOkButton, mOkButton.getText().toString(), listener, dismiss);
		return this;
	}

	private void setButton(TextView button, String text, final View.OnClickListener listener,
			final boolean dismiss) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				// A null listener always closes the dialog, even when dismiss is false, so a
				// button never does nothing.
				if (dismiss || listener == null) {
					mDialog.dismiss();
				}
			}
		});
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
