/*
 * Lets the member change their name: the field is pre-filled from an intent extra, the right
 * action-bar button checks the length, and then a change request is sent. Only after the server
 * check passes is the local user's name updated and the activity closed with RESULT_OK.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;

import org.json.JSONObject;

public class AccountNameFragment extends BaseDoFragment{

	private EditText newName;
	private LoginedUser mLoginedUser;
	/**
	 * Captured on click and read by both NameTask methods, so the request and the local update use
	 * the same value even if the field changes meanwhile.
	 */
	private String newUser;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.update_name);
		rootView = inflater.inflate(R.layout.fragment_update_new_name, null);
		mActionBar.setRightTitleButton(R.string.ok, this);
		newName = (EditText) findViewById(R.id.user_update_new_mobile);
		if(mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_FILE_NAME")!=null){
			newName.setText(mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_FILE_NAME"));
			// Puts the cursor after the pre-filled text.
			newName.setSelection(newName.getText().length());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mActionBar.getRightButton()) {
			 newUser=newName.getText().toString();
			if(isName(newUser)){
				Run.excuteJsonTask(new JsonTask(), new NameTask());
			}else {
				newName.setError("输入有误");
			}
		}
	}

	/**
	 * Accepts 1 to 15 characters inclusive: "" is rejected, a 15-character name passes, 16 fails.
	 * A null argument throws.
	 */
	public static boolean isName(String name) {

		if (name.length() > 0&&name.length()<=15) {
			return true;
		}
		else {
			return false;
		}
	}
	private class NameTask implements JsonTaskHandler {

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject all=new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)){
					// The local name is changed only after checkRequestJson accepts the reply; a
					// parse error is only printed.
					mLoginedUser.setUsername(newUser);
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public JsonRequestBean  task_request() {
			showCancelableLoadingDialog();
			return new JsonRequestBean("http://www.shop.example/index.php/api",
					"mobileapi.member.change_member_name")
					.addParams("name",newUser)
					;
		}
	}
}
