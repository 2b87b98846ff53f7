/*
 * Resets a forgotten password in two steps driven by one submit button. While the step1 panel is
 * visible, a press only asks for a code of type "forgot" through AccountRegistFragment.sendVcode.
 * Once that succeeds, step1 is hidden, steps 2 and 3 appear and the button is relabelled submit.
 * Later presses validate the code and both passwords, then post them with the typed number to
 * mobileapi.passport.reset_password, closing the screen on success.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.ApiTask;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** A new password for the mobile number, proved by the code sent to it. */
public class ForgetPasswordFragment extends BaseDoFragment {

	private EditText mPhone, mCode, mNew, mConfirm;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.account_login_forget_passwd);
		rootView = inflater.inflate(R.layout.fragment_account_forget_password, null);
		mPhone = (EditText) findViewById(R.id.account_forget_password_phone);
		mCode = (EditText) findViewById(R.id.account_forget_password_verify_code);
		mNew = (EditText) findViewById(R.id.account_forget_password_new);
		mConfirm = (EditText) findViewById(R.id.account_forget_password_confirm);
		findViewById(R.id.account_forget_password_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() != R.id.account_forget_password_submit) {
			super.onClick(v);
		} else if (findViewById(R.id.account_forget_password_step1).getVisibility() == View.VISIBLE) {
			AccountRegistFragment.sendVcode(this, mPhone, "forgot", new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.account_forget_password_step1).setVisibility(View.GONE);
					findViewById(R.id.account_forget_password_step2).setVisibility(View.VISIBLE);
					// v is the submit button itself, so its label changes from the code request to
					// submit.
					findViewById(R.id.account_forget_password_step3).setVisibility(View.VISIBLE);
					((android.widget.Button) v).setText(R.string.submit);
				}
			});
		} else if (TextUtils.isEmpty(mCode.getText())) {
			// Checks stop at the first failure: code non-empty, new password at least 6
			// characters, confirmation equal to it.
			mCode.setError(getString(R.string.account_regist_input_verify_code));
		} else if (mNew.getText().length() < 6) {
			mNew.setError(getString(R.string.account_regist_password_error));
		} else if (!mNew.getText().toString().equals(mConfirm.getText().toString())) {
			mConfirm.setError(getString(R.string.account_reset_passwd_confirm_failed));
		} else {
			// The number is read from mPhone at submit time and sent with the code for the server
			// to match.
			Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.passport.reset_password",
					"mobile", mPhone.getText().toString(), "vcode", mCode.getText().toString(),
					"password", mNew.getText().toString()) {

				@Override
				public void onSucc(JSONObject json) {
					Run.alert(mActivity, R.string.caozuo_success);
					mActivity.finish();
				}
			});
		}
	}
}
