/*
 * Edits a shop's description. The shop id comes from the EXTRA_CLASS_ID extra or, if that is
 * empty, from the logged-in user. The editor is prefilled from the ADD_SHOPPING extra. The action
 * bar's right button sends the text through IntroTask, which on success returns RESULT_OK to the
 * caller and finishes the activity.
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

public class ShopIntroFragment extends BaseDoFragment {

	private LoginedUser mLoginedUser;
	private String mShopId;
	private EditText info;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		// The intent extra takes priority; null or empty falls back to the user's own shop.
		mShopId = mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		if (TextUtils.isEmpty(mShopId)) {
			mShopId = mLoginedUser.getShopId();
		}
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.update_shop_intro);
		mActionBar.setRightTitleButton(R.string.ok, this);

		rootView = inflater.inflate(R.layout.fragment_shop_intro, null);
		info=(EditText)findViewById(R.id.update_shopping_name);
		if(mActivity.getIntent().getStringExtra("com.drararia.westore.ADD_SHOPPING")!=null){//加载设置的个人介绍
			// The existing description is shown for editing, with the caret placed after its last
			// character.
			info.setText(mActivity.getIntent().getStringExtra("com.drararia.westore.ADD_SHOPPING"));
			//获取edit的长度,然后设置光标到最后一个位置
			info.setSelection(info.getText().length());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mActionBar.getRightButton()) {
			Run.excuteJsonTask(new JsonTask(), new IntroTask(info.getText().toString()));
		} else {
			// Clicks other than the confirm button go to the base fragment.
			super.onClick(v);
		}
		
	}
	//设置个人介绍
	private class IntroTask implements JsonTaskHandler{
		private String info;
		
		public IntroTask(String info){
			this.info=info;
		}

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					// The caller only sees RESULT_OK after a successful reply; failures leave this
					// screen open.
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();
				}
			} catch (Exception e) {
			}
		}

		@Override
		public JsonRequestBean task_request() {
			JsonRequestBean bean = new JsonRequestBean(
					"http://www.shop.example/index.php/api",
					"mobileapi.member.edit_shop_info");
			// With empty text neither shop_id nor desc is added, so the request carries only the
			// API method name.
			if(!TextUtils.isEmpty(info)){
				bean.addParams("shop_id",mShopId);
				bean.addParams("desc",info);
			}
			return bean;
		}
		
	}
	
	
}
