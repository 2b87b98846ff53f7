/*
 * Collects a phone number and a message and sends them as feedback when the action bar's right
 * button is tapped. init wires the two fields and the button, and onClick checks both fields
 * before it runs FeedbackTask through Run.excuteJsonTask. The task shows a loading dialog while it
 * builds the request. When Run.checkRequestJson accepts the reply, it shows a success alert and
 * finishes the activity.
 */
package com.drararia.westore.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;

import org.json.JSONObject;

public class FeedbackFragment extends BaseDoFragment implements View.OnClickListener {

	private EditText mPhoneText;
	private EditText mContentText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setTitle(R.string.feedback);
	}
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_feedback, null);
		mPhoneText = (EditText) findViewById(R.id.feedback_phone_number);
		mContentText = (EditText) findViewById(R.id.feedback_content);
		
		mActionBar.setRightTitleButton(R.string.ok, this);
		
		findViewById(R.id.feedback_content_divider).setBackgroundDrawable(Run.makeRepeatBitmapDrawable(mActivity, R.drawable.feedback_divider));
	}
	
	@Override
	public void onClick(View v) {
		if (mActionBar.getRightButton() == v) {
			// Both fields must hold text, or the tap is ignored without any message to the user.
			if (TextUtils.isEmpty(mContentText.getText()) || TextUtils.isEmpty(mPhoneText.getText())) {
				return;
			}
			Run.excuteJsonTask(new JsonTask(), new FeedbackTask());
		} else {
			super.onClick(v);
		}
	};
	
	private class FeedbackTask implements JsonTaskHandler {

		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			// The message text goes in the "comment" parameter and the phone number in the
			// "subject" parameter.
			return new JsonRequestBean("http://www.store.example/index.php/api", "mobileapi.member.send_msg")
			.addParams("comment", mContentText.getText().toString())
			.addParams("subject", mPhoneText.getText().toString());
		}

		@Override
		public void task_response(String json_str) {
			// The dialog is hidden before parsing, so it closes even when the reply is not valid
			// JSON and the exception is swallowed.
			hideLoadingDialog_mt();
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					Run.alert(mActivity, R.string.feedback_success);
					mActivity.finish();
				}
			} catch (Exception e) {
			}
		}
	}
}
