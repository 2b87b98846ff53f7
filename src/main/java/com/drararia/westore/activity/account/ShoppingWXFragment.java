/*
 * Edits a shop's wx_name value through the shop-info API. onCreate resolves which shop to edit,
 * init pre-fills the field from an intent extra, and the action bar's right button starts WxTask
 * with the field's text. A response accepted by Run.checkRequestJson returns RESULT_OK to the
 * caller and closes the activity.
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
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;

import org.json.JSONObject;

/**
 * 修改店铺微信号界面Fragment
 */
public class ShoppingWXFragment extends BaseDoFragment
{
	private LoginedUser mLoginedUser;
	private EditText txtWx;
	private String mShopId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		// The shop id from the intent extra takes priority; if it is missing or empty, the
		// logged-in user's shop id is used.
		mShopId = mActivity
				.getIntent()
				.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		if (TextUtils.isEmpty(mShopId)) {
			mShopId = mLoginedUser.getShopId();
		}
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.update_wx);

		mActionBar.setRightTitleButton(R.string.ok, this);

		rootView = inflater.inflate(R.layout.fragment_shop_wx, null);
		txtWx = (EditText) findViewById(R.id.update_shopping_wx_name);
		// When the caller passes the current value in this extra, it is shown with the cursor
		// placed after its last character, so typing appends to it.
		if(mActivity.getIntent().getStringExtra("com.drararia.westore.ADD_SHOPPING")!=null){
			//设置已有的微信号
			txtWx.setText(mActivity.getIntent().getStringExtra("com.drararia.westore.ADD_SHOPPING"));
			txtWx.setSelection(txtWx.getText().length());
		}
	}
	@Override
	public void onClick(View v) {
		// The text is read at click time, so the request carries whatever the field holds at that
		// moment.
		if (v == mActionBar.getRightButton()) {
			Run.excuteJsonTask(new JsonTask(),
					new WxTask(txtWx.getText().toString()));
		} else {
			super.onClick(v);
		}

	}

	/**
	 * 修改店铺微信号
	 */
	private class WxTask implements JsonTaskHandler {

		private String wxName;

		public WxTask(String wxName) {
			this.wxName = wxName;
		}

		@Override
		public void task_response(String json_str) {

			try {
				JSONObject all = new JSONObject(json_str);
				// Only when Run.checkRequestJson accepts the response does the activity finish
				// with RESULT_OK; otherwise the screen stays open.
				if (Run.checkRequestJson(mActivity, all)) {
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public JsonRequestBean task_request() {
			JsonRequestBean bean = new JsonRequestBean(
					"http://www.demoshop.example/index.php/api",
					"mobileapi.member.edit_shop_info");
			// With an empty name neither shop_id nor wx_name is added, so the request goes out
			// with only the API method.
			if (!TextUtils.isEmpty(wxName)) {
				bean.addParams("shop_id", mShopId);
				bean.addParams("wx_name", wxName);
			}
			return bean;
		}
	}
}
