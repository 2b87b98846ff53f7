/*
 * Changes the logged-in member's password. The submit button validates the three fields and posts
 * the old and new password to mobileapi.member.change_member_password. On success the screen stays
 * open: the form is hidden and a success panel is shown in its place.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.ApiTask;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** Changes the password: the old one, the new one twice. */
public class AccountResetPasswdFragment extends BaseDoFragment {

	private EditText mOld, mNew, mRenew;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.account_reset_passwd);
		rootView = inflater.inflate(R.layout.fragment_account_reset_passwd, null);
		mOld = (EditText) findViewById(R.id.account_reset_passwd_oldpass);
		mNew = (EditText) findViewById(R.id.account_reset_passwd_newpass);
		mRenew = (EditText) findViewById(R.id.account_reset_passwd_renewpass);
		findViewById(R.id.account_reset_passwd_submit_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any view other than submit falls back to BaseDoFragment's click handling.
		if (v.getId() != R.id.account_reset_passwd_submit_button) {
			super.onClick(v);
			return;
		}
		final String old = mOld.getText().toString(), pass = mNew.getText().toString();
		// Checks stop at the first failure: old password non-empty, new one at least 6 characters,
		// repeat equal to the new one; the new password is not compared with the old.
		if (TextUtils.isEmpty(old)) {
			mOld.setError(getString(R.string.account_reset_passwd_old));
		} else if (pass.length() < 6) {
			mNew.setError(getString(R.string.account_regist_password_error));
		} else if (!pass.equals(mRenew.getText().toString())) {
			mRenew.setError(getString(R.string.account_reset_passwd_confirm_failed));
		} else {
			Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.change_member_password",
					"old_password", old, "new_password", pass) {

				@Override
				public void onSucc(JSONObject json) {
					// The form is swapped for the confirm_order pay-state panel, whose text and
					// icon are set to a success message and face.
					findViewById(R.id.update_or_user_password).setVisibility(View.GONE);
					findViewById(R.id.confirm_order_paystate).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.confirm_order_pay_state_text)).setText(R.string.caozuo_success);
					((ImageView) findViewById(R.id.confirm_order_pay_state_icon)).setImageResource(R.drawable.pay_success_face);
				}
			});
		}
	}
}
