/*
 * The submit button first checks that a number was typed, then sends it to
 * mobileapi.member.add_coupon. Only a successful answer sets RESULT_OK and finishes, and
 * TickertFragment takes that result as its signal to reload the shown tab.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** Adds a coupon by its number; ends with RESULT_OK. */
public class TicketAddFragment extends BaseDoFragment {

	private EditText mNumber;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.ticket);
		rootView = inflater.inflate(R.layout.fragment_ticket_add, null);
		mNumber = (EditText) findViewById(R.id.ticket_add_number);
		findViewById(R.id.ticket_add_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.ticket_add_submit) {
			super.onClick(v);
		} else if (TextUtils.isEmpty(mNumber.getText())) {
			mNumber.setError(getString(R.string.ticket_add_message));
		} else {
			Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.add_coupon",
					"coupon_code", mNumber.getText().toString()) {

				@Override
				public void onSucc(JSONObject json) {
					// A failed request does not reach this point, so the screen stays open and the
					// caller does not reload.
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();
				}
			});
		}
	}
}
