/*
 * Edits an invoice title and content. Both fields start from the caller's EXTRA_TITLE and
 * EXTRA_VALUE. The action bar's OK button returns the current text under the same keys with
 * RESULT_OK and closes the screen.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;

/** Invoice title and content, returned as EXTRA_TITLE and EXTRA_VALUE; an empty title is no invoice. */
public class InvoiceEditorFragment extends BaseDoFragment {

	private EditText mTitle, mContent;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.invoice_info);
		mActionBar.setRightTitleButton(R.string.ok, this);
		rootView = inflater.inflate(R.layout.fragment_invoice, null);
		mTitle = (EditText) findViewById(R.id.invoice_title);
		mContent = (EditText) findViewById(R.id.invoice_content);
		// A missing extra gives null, and the field then starts empty.
		mTitle.setText(mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_TITLE"));
		mContent.setText(mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_VALUE"));
	}

	@Override
	public void onClick(View v) {
		if (v == mActionBar.getRightButton()) {
			// Both strings are returned even when empty; the caller reads an empty title as no
			// invoice.
			mActivity.setResult(Activity.RESULT_OK, new Intent()
					.putExtra("com.drararia.westore.EXTRA_TITLE", mTitle.getText().toString())
					.putExtra("com.drararia.westore.EXTRA_VALUE", mContent.getText().toString()));
			mActivity.finish();
		} else {
			// Clicks other than the right action-bar button, such as back, go to BaseDoFragment.
			super.onClick(v);
		}
	}
}
