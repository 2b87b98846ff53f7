/*
 * Lets the logged-in user bind a new mobile number. init builds the screen with a confirm button
 * in the action bar. onClick checks the typed number with isMobileNO and, if it passes, runs
 * BinDingTask, which sends the number to the member API. On a response that Run.checkRequestJson
 * accepts, the cached login user gets the new phone and the hosting activity closes with
 * RESULT_OK.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BinDingFragment extends BaseDoFragment {

	private EditText newMobile;
	private TextView txtPhone ;
	private String phone;
	private LoginedUser 	mLoginedUser;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here so the success handler can update the user's stored phone.
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.bin_ding_tel);
		// Passing this as listener routes the confirm button's click to onClick below.
		mActionBar.setRightTitleButton(R.string.ok, this);

		rootView = inflater.inflate(R.layout.fragment_bin_ding, null);
		newMobile = (EditText) findViewById(R.id.user_update_new_mobile);

	}

	@Override
	public void onClick(View v) {
		if (v == mActionBar.getRightButton()) {
			// Kept in a field because BinDingTask reads it later, in both task_request and
			// task_response, after onClick has returned.
			phone = newMobile.getText().toString();
			if (isMobileNO(phone)) {
				Run.excuteJsonTask(new JsonTask(), new BinDingTask());
			} else {
				// Invalid input sends no request; the message is shown as an error on the input
				// field.
				newMobile.setError("手机号码输入有误");
			}
		}
	}

	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits starting 13x, 14x, 15x with x not 4, 17x or 18x; e.g.
		// "13812345678" matches, while "15412345678" and "1381234567" do not.
		Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private class RefreshTask implements JsonTaskHandler {

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					JSONObject data = all.optJSONObject("data");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://shop.example/index.php/api",
					"mobileapi.member.get_member_aloneinfo");
		}

	}

	private class BinDingTask implements JsonTaskHandler {

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				// If the check fails, or parsing throws, the screen stays open with the old
				// number.
				if (Run.checkRequestJson(mActivity, all)) {
					mLoginedUser.setPhone(phone);
					// RESULT_OK tells the calling activity that the number changed.
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://shop.example/index.php/api",
					"mobileapi.member.change_member_mobile").addParams("mobile",
							phone);
		}

	}
}
