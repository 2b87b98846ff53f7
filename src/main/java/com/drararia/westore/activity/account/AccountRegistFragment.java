/*
 * Signs a new member up. One button asks the server to send a code to the typed mobile number. The
 * other button checks the number, code and password locally and posts them to
 * mobileapi.passport.post_signup; on success it closes the screen with RESULT_OK. The code request
 * is the static sendVcode, which ForgetPasswordFragment also calls with its own type and follow-up
 * action. Clicks from any other view go to BaseDoFragment.
 */
package com.drararia.westore.activity.account;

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
import com.drararia.westore.activity.ApiTask;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** Sign-up with the mobile number, the code sent to it and a password. */
public class AccountRegistFragment extends BaseDoFragment {

	private EditText mPhone, mCode, mPassword;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.account_login_regist);
		rootView = inflater.inflate(R.layout.fragment_account_regist, null);
		mPhone = (EditText) findViewById(R.id.account_regist_username);
		mCode = (EditText) findViewById(R.id.account_regist_verify_code);
		mPassword = (EditText) findViewById(R.id.account_regist_password);
		findViewById(R.id.account_regist_get_verify_code_button).setOnClickListener(this);
		findViewById(R.id.account_regist_submit_button).setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		String phone = mPhone.getText().toString();
		if (v.getId() == R.id.account_regist_get_verify_code_button) {
			// The code button is disabled only from the success callback, so a wrong number or an
			// unanswered request leaves it usable for another try.
			sendVcode(this, mPhone, "signup", new Runnable() {

				@Override
				public void run() {
					v.setEnabled(false);
				}
			});
		} else if (v.getId() == R.id.account_regist_submit_button) {
			// Checks run in order and stop at the first failure, so one field at a time shows an
			// error: the number must be exactly 11 characters, the code non-empty, and the
			// password at least 6 characters.
			if (phone.length() != 11) {
				mPhone.setError(getString(R.string.account_regist_phone_number_invalid));
			} else if (TextUtils.isEmpty(mCode.getText())) {
				mCode.setError(getString(R.string.account_regist_input_verify_code));
			} else if (mPassword.getText().length() < 6) {
				mPassword.setError(getString(R.string.account_regist_password_error));
			} else {
				Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.passport.post_signup",
						"uname", phone, "vcode", mCode.getText().toString(),
						"password", mPassword.getText().toString()) {

					@Override
					public void onSucc(JSONObject json) {
						Run.alert(mActivity, R.string.account_regist_success);
						// RESULT_OK tells the screen that started sign-up that an account was
						// created.
						mActivity.setResult(Activity.RESULT_OK);
						mActivity.finish();
					}
				});
			}
		} else {
			super.onClick(v);
		}
	}

	/** Asks for a code sent to the number typed in phone (nothing sent for a wrong number); sent runs once it was sent. */
	static void sendVcode(BaseDoFragment fragment, EditText phone, String type, final Runnable sent) {
		// Same 11-character rule as the submit check; only the length is tested, not whether the
		// characters are digits.
		if (phone.getText().length() != 11) {
			phone.setError(fragment.getString(R.string.account_regist_phone_number_invalid));
			return;
		}
		Run.excuteJsonTask(new JsonTask(), new ApiTask(fragment, "mobileapi.passport.send_vcode",
				"mobile", phone.getText().toString(), "type", type) {

			@Override
			public void onSucc(JSONObject json) {
				// sent runs from the success callback only, so a caller's follow-up happens only
				// once the server accepted the request.
				sent.run();
			}
		});
	}
}
