/*
 * Edits a shop's name. The shop id comes from the EXTRA_CLASS_ID extra or, if that is empty, from
 * the logged-in user. The editor is prefilled from the ADD_SHOPPING extra. The action bar's right
 * button sends the text through NameTask, which on success returns RESULT_OK to the caller and
 * finishes the activity.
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

public class ShopNameFragment extends BaseDoFragment {

	private LoginedUser mLoginedUser;
	private String mShopId;
	private EditText name;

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
		mActionBar.setTitle(R.string.update_shop_name);
		mActionBar.setRightTitleButton(R.string.ok, this);

		rootView = inflater.inflate(R.layout.fragment_shop_name, null);
		name=(EditText)findViewById(R.id.update_shopping_name);
		// When the name is prefilled, the caret is placed after its last character.
		if(mActivity.getIntent().getStringExtra("com.drararia.westore.ADD_SHOPPING")!=null){
			//跳转过来的,需要给客户现实一下原先已经设置好的商铺名,方便修改
			name.setText(mActivity.getIntent().getStringExtra("com.drararia.westore.ADD_SHOPPING"));
			//获取edit的长度,然后设置光标到最后一个位置
			name.setSelection(name.getText().length());
		}
	}
	@Override
	public void onClick(View v) {
		if (v == mActionBar.getRightButton()) {
			Run.excuteJsonTask(new JsonTask(), new NameTask(name.getText().toString()));
		} else {
			// Clicks other than the confirm button go to the base fragment.
			super.onClick(v);
		}
		
	}
	private class NameTask implements JsonTaskHandler{
		private String shopName=null;
		
		public NameTask(String shopName){
			this.shopName=shopName;
		}

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					// RESULT_OK and finish happen only when checkRequestJson accepts the reply;
					// parse errors are swallowed and the screen stays open.
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();
				}
			} catch (Exception e) {
			}
		}
		@Override
		public JsonRequestBean task_request() {
			JsonRequestBean bean = new JsonRequestBean("http://www.shop.example/index.php/api","microshop.shop.edit");
			// With an empty name neither shop_name nor shop_id is added, so the request carries
			// only the API method name.
			if(!TextUtils.isEmpty(shopName)){
				bean.addParams("shop_name",shopName);
				bean.addParams("shop_id",mShopId);
			}
			return bean;
		}
		
	}

}
