/*
 * Runs the login screen: it checks the username, password and verify-code fields, then posts a
 * password login. A successful login starts a second request for the member's shop detail, and
 * only a non-null shop_id finishes the login. userLoginSuccess marks the shared user as logged in,
 * saves the username, broadcasts and closes the activity with RESULT_OK. ThirdLoginListener turns
 * a platform's result into a trust-login request, whose success calls userLoginSuccess directly.
 * The request handlers read the EditTexts when they build their requests, so they send whatever
 * the fields hold at that moment.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.CustomDialog;
import com.drararia.westore.util.ImageLoader;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountLoginFragment extends BaseDoFragment {

	private EditText mUserNameText;
	private EditText mPasswdText;
	private EditText mVerifyCodeText;
	private ImageView mVerifyCodeImageView;
	private Button mLoginSubmitButton;
	private ImageLoader mImageLoader;
	//第三方登录
	private ImageView mLoginByWeibo,mLoginByQQ,mLoginByWechat;
	/**
	 * Platform codes, sent as provider_code in the trust login and used to choose which keys are
	 * read from the platform result.
	 */
	private static final String PLATFORM_WEIBO = "sina";
	private static final String PLATFORM_QQ = "qzone";
	private static final String  PLATFORM_WECHAT = "weixin";

	/**
	 * The application-wide user object; ShopIdTask and userLoginSuccess change it in place.
	 */
	private LoginedUser user;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = ImageLoader.getInstance(mActivity);
		user=AgentApplication.getLoginedUser(mActivity);
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
					 Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.account_login_submit);
		mActionBar.setRightTitleButton(R.string.account_login_regist, this);
		mActivity.getResources();

		rootView = inflater.inflate(R.layout.fragment_account_login, null);
		mUserNameText = (EditText) findViewById(R.id.account_login_username);
		mPasswdText = (EditText) findViewById(R.id.account_login_passwd);
		mVerifyCodeText = (EditText) findViewById(R.id.account_login_vcode_text);
		mVerifyCodeImageView = (ImageView) findViewById(R.id.account_login_vcode_image);
		mLoginSubmitButton = (Button) findViewById(R.id.account_login_submit_button);


		findViewById(R.id.account_login_forget_passwd).setOnClickListener(this);
		findViewById(R.id.account_login_submit_exit).setOnClickListener(this);
		mLoginSubmitButton.setOnClickListener(this);
		mVerifyCodeImageView.setOnClickListener(this);
		// Pre-fills the username saved by userLoginSuccess under "logined_username"; the empty
		// default leaves the field untouched.
		if (!TextUtils.isEmpty(Run.loadOptionString(mActivity, "logined_username", ""))) {
			mUserNameText.setText(Run.loadOptionString(mActivity, "logined_username","" ));
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch starts AgentActivity hosting the fragment selected by the given code.
		if (mActionBar.getRightButton() == v) {
			mActivity.startActivity(AgentActivity.intentForFragment(mActivity,
					263));
		} else if (R.id.account_login_forget_passwd ==  v.getId()) {
			mActivity.startActivity(AgentActivity.intentForFragment(mActivity,
					308));
		} else if (mLoginSubmitButton == v) {
			AccountLogin();
		} else {
			// Other clicks, including the verify-code image and the exit view, are handled by the
			// base class.
			super.onClick(v);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event (repeat count 0) closes the activity and ends the process;
		// repeats from a held key are passed on.
		if( (keyCode == KeyEvent.KEYCODE_BACK)

				&&(event.getRepeatCount() == 0) ){
			mActivity.finish();
			System.exit(0);
		}
		return mActivity.onKeyDown(keyCode, event);
	}
	/**
	 * Checks run in order, and the first empty field gets focus with nothing sent; the verify code
	 * is required only while its row is shown.
	 */
	private void AccountLogin() {

		if (TextUtils.isEmpty(mUserNameText.getText().toString())) {
			mUserNameText.requestFocus();
		} else if (TextUtils.isEmpty(mPasswdText.getText().toString())) {
			mPasswdText.requestFocus();
		} else if (mVerifyCodeText.isShown()
				&& TextUtils
				.isEmpty(mVerifyCodeText.getText().toString())) {
			mVerifyCodeText.requestFocus();
		} else {
			Run.hideSoftInputMethod(mActivity, mUserNameText);
			Run.hideSoftInputMethod(mActivity, mPasswdText);
			Run.hideSoftInputMethod(mActivity, mVerifyCodeText);

			// excuteJsonTask calls task_request to build the request and hands the response body
			// to task_response.
			Run.excuteJsonTask(new JsonTask(), new UserLoginTask());
		}
	}
	private class  UserLoginTask implements JsonTaskHandler {
		@Override
		public JsonRequestBean task_request() {
			// The dialog opened here is closed at the start of task_response.
			showCancelableLoadingDialog();

			JsonRequestBean rb = new JsonRequestBean("https://www.shop.example/index.php/api","mobileapi.passport.post_login")
					.addParams("uname",mUserNameText.getText().toString())
					.addParams("password",mPasswdText.getText().toString());

			// Same visibility test as in AccountLogin, so the code is sent exactly when it was
			// required.
			if (mVerifyCodeText.isShown()) {
				rb.addParams("verifycode", mVerifyCodeText.getText()
						.toString());
			}
			return rb;
		}
		@Override
		public void task_response(String json_str) {
			hideLoadingDialog();

			JSONObject all;
			try {
				all = new JSONObject(json_str);
				JSONObject data=all.optJSONObject("data");
				// An "rsp" of "fail" only shows a toast; otherwise member_id from "data" chains to
				// ShopIdTask with the whole login response, which userLoginSuccess stores later.
				// Any parse error stops here with no message.
				if(all.getString("rsp").equals("fail")){
					Toast.makeText(mActivity, "帐号或密码错误", 3000).show();
				}else {
					String memberid =data.getString("member_id");
					Run.excuteJsonTask(new JsonTask(), new ShopIdTask(memberid,all));
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Takes the password-login or trust-login response and stores its "data" object as the user
	 * info; it throws if "data" is missing, so callers run it inside try blocks. The saved
	 * username is the one init pre-fills next time.
	 */
	private void userLoginSuccess(JSONObject all) throws Exception {
		user.setChange_album("1");
		user.setIsLogined(true);
		user.setUserInfo(all.getJSONObject("data"));
		Run.savePrefs(mActivity, "logined_username",
				mUserNameText.getText().toString());
		Run.sendMyBroadcast(mActivity, "ACTION_USER_LOGINED");
		mActivity.setResult(Activity.RESULT_OK);
		mActivity.finish();

	}

	/**
	 * Carries the member id and the first login response across the second request, so login
	 * completes only after the shop lookup.
	 */
	private class ShopIdTask implements JsonTaskHandler {
		private JSONObject allLogin;
		private String memberId;

		public ShopIdTask(String memberId,JSONObject allLogin) {
			this.memberId=memberId;
			this.allLogin=allLogin;
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					// Reads data.data.shop_id with null as the default; a missing shop_id shows
					// the open_shopping dialog. A missing outer or inner "data" object makes the
					// chained call throw, which the catch prints.
					String shopId=all.optJSONObject("data").optJSONObject("data").optString("shop_id", null);
					if(shopId!=null){
						// Member and shop ids are set on the user before userLoginSuccess finishes
						// the activity.
						user.setMemberId(memberId);
						user.setShopId(shopId);
						if (Run.checkRequestJson(mActivity, all)) {
							userLoginSuccess(allLogin);
						} else {
							if (all.optJSONObject("data").optInt("needVcode") == 1) {
								((View) mPasswdText.getParent())
										.setBackgroundResource(R.drawable.account_login_list_middlebg);
								findViewById(R.id.account_login_vcode).setVisibility(
										View.VISIBLE);

								reloadVcodeImage();
							}


						}
					}else {
						CustomDialog dialog=new CustomDialog(mActivity)
								.setMessage(R.string.open_shopping);
						dialog.setNegativeButton(R.string.ok,null);
						dialog.show();
					}
				}else{
					CustomDialog dialog=new CustomDialog(mActivity)
							.setMessage(R.string.open_shopping);
					dialog.setNegativeButton(R.string.ok,null);
					dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			// Only member_id is sent, so the shop is looked up for the id taken from the login
			// reply.
			return new JsonRequestBean("http://www.shop.example/index.php/api",
					"microshop.shop.detail")
					.addParams("member_id", memberId)
					;

		}

	}

	private void reloadVcodeImage() {
		// timestamp appended so the verify code image is never served from cache
		String vcodeUrl = Run.buildString("http://www.shop.example/index.php/index-gen_vcode-b2c-4.html?",
				System.currentTimeMillis());

		Uri uri = Uri.parse(vcodeUrl);

		mVerifyCodeImageView.setTag(uri);
		mImageLoader.showImage(mVerifyCodeImageView, uri);
	}
	/**
	 * Maps each platform's result keys to openid, realname and nickname, then starts a trust
	 * login. A platformName matching none of the three codes does nothing, and a missing key
	 * throws on toString.
	 */
	private class ThirdLoginListener implements PlatformActionListener {

		private String platformName;
		public ThirdLoginListener(String platName) {
			this.platformName = platName;
		}

		@Override
		public void onError(Platform platform, int errorCode, Throwable throwable) {
			// Only prints the trace; no message is shown.
			throwable.printStackTrace();
		}

		@Override
		public void onComplete(Platform platform, int action, final HashMap<String, Object> result) {
			// For Weibo, "screen_name" becomes realname and "name" becomes nickname; WeChat uses
			// "nickname" for both.
			if (PLATFORM_WEIBO.equals(platformName)) {
				String openid = result.get("idstr").toString();
				String realname = result.get("screen_name").toString();
				String nickname = result.get("name").toString();
				Run.excuteJsonTask(new JsonTask(),new ThirdUserLoginTask(platformName,openid,realname,nickname));

			} else if (PLATFORM_WECHAT.equals(platformName)) {
				String openid = result.get("openid").toString();
				String realname = result.get("nickname").toString();
				String nickname = result.get("nickname").toString();
				Run.excuteJsonTask(new JsonTask(),new ThirdUserLoginTask(platformName,openid,realname,nickname));
			}else if (PLATFORM_QQ.equals(platformName)) {
				String openid = result.get("ret").toString();
				String realname = result.get("nickname").toString();
				String nickname = result.get("nickname").toString();
				Run.excuteJsonTask(new JsonTask(),new ThirdUserLoginTask(platformName,openid,realname,nickname));
				System.out.println();
			}


		}

		@Override
		public void onCancel(Platform platform, int action) {
			Run.log("onCancel:", action);
		}
	}

	/**
	 * Posts provider_code and openid, adding nickname and realname only when non-empty.
	 */
	private class ThirdUserLoginTask implements JsonTaskHandler {

		private String openid;
		private String platformName;
		private String realname;
		private String nickname;


		public ThirdUserLoginTask(String platName,String openid,String realname,String nickname) {
			this.platformName =platName;
			this.openid =openid;
			this.realname=realname;
			this.nickname = nickname;
		}


		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			JsonRequestBean bean =new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.passport.trust_login")
					.addParams("provider_code",platformName )
					.addParams("openid",openid);
			if(!TextUtils.isEmpty(nickname)) {
				bean.addParams("nickname",nickname);
			}
			if(!TextUtils.isEmpty(realname)) {
				bean.addParams("realname", realname);
			}

			return bean;

		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject all = new JSONObject(json_str);

				// Goes straight to userLoginSuccess, so this path does not set the member id or
				// shop id.
				if (Run.checkRequestJson(mActivity, all)) {
					userLoginSuccess(all);
				}
			} catch (Exception e) {
			}

		}

	}

}
