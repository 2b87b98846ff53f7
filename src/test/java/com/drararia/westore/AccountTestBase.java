package com.drararia.westore;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltanor.androidclient.R;

import org.robolectric.shadows.ShadowDialog;

/** Helpers of the account screens' tests. */
public abstract class AccountTestBase extends ScreensTestBase {

	/** Whether a shown TextView under v has exactly text. */
	static boolean shows(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The showing CustomDialog with message, or null. */
	static Dialog customDialog(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView m = (TextView) d.findViewById(R.id.custom_dialog_message);
			if (d.isShowing() && m != null && message.equals(m.getText().toString())) {
				return d;
			}
		}
		return null;
	}
}
