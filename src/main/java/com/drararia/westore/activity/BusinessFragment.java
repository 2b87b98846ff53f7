/*
 * Shows the sharing and invitation menu for the logged-in user's shop. It wires seven menu rows to
 * open other screens, show a ShareView, or show a commodity dialog. init starts GetShopDetailTask,
 * which loads the shop's name, link and avatar into fields. The ShareView data-source methods and
 * the QR-code row both read those fields. Until the response arrives, the fields are null, so
 * sharing returns null URLs and the QR row shows a toast.
 */
package com.drararia.westore.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.util.CacheUtils;

import org.json.JSONObject;

public class BusinessFragment extends BaseDoFragment implements ShareView.ShareViewDataSource {
	private LinearLayout invitationFriend;
	private LinearLayout twoCodeInvite;
	private LinearLayout sharingShop;
	private LinearLayout shareCommodity;
	private LinearLayout sharingActivities;
	private LinearLayout salesUs;
	private LinearLayout purchaseUs;
	private LoginedUser mLoginedUser;
	/**
	 * Comes from the launching intent's EXTRA_CLASS_ID, or from the logged-in user when that extra
	 * is empty.
	 */
	private String mShopId;
	private String mMemberId;
	private String mShopName;
	private String mShopLink;
	/**
	 * The shop avatar URL. It is the share image and also the condition for opening the QR-code
	 * screen.
	 */
	private String imageurl;
	private ShareView mShareView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setTitle(R.string.business);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		mShopId = mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		if (TextUtils.isEmpty(mShopId)) {
			mShopId = mLoginedUser.getShopId();
		}

	}


	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_businee, null);
		invitationFriend = (LinearLayout) findViewById(R.id.invitation_friend);
		twoCodeInvite = (LinearLayout) findViewById(R.id.two_code_invate_txt);
		sharingShop = (LinearLayout) findViewById(R.id.sharing_shop_txt);
		shareCommodity = (LinearLayout) findViewById(R.id.share_commodity_txt);
		sharingActivities = (LinearLayout) findViewById(R.id.sharing_activities_txt);
		//自營商店銷售
		salesUs = (LinearLayout) findViewById(R.id.sharing_shop_sales);
		//购买我们商品
		purchaseUs = (LinearLayout) findViewById(R.id.sharing_pur_chase);
		
		invitationFriend.setOnClickListener(this);
		twoCodeInvite.setOnClickListener(this);
		sharingShop.setOnClickListener(this);
		shareCommodity.setOnClickListener(this);
		sharingActivities.setOnClickListener(this);
		salesUs.setOnClickListener(this);
		purchaseUs.setOnClickListener(this);
		
		mShareView = (ShareView) rootView.findViewById(R.id.share_view);
		mShareView.setDataSource(this);
		// Runs the shop-detail request; the share fields are filled only when its response is
		// handled, not when init returns.
		Run.excuteJsonTask(new JsonTask(), new GetShopDetailTask());
		

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.invitation_friend:
				startActivity(AgentActivity.intentForFragment(mActivity, 310));
				break;
			case R.id.two_code_invate_txt:
				// The QR screen is opened only once a non-empty avatar has been loaded; otherwise
				// the user is asked to set a shop avatar.
				if(!TextUtils.isEmpty(imageurl)){
					startActivity(AgentActivity.intentForFragment(mActivity, 311));
				} else{
					Toast.makeText(mActivity, "请设置店铺头像", 3000).show();
				}
				
				break;
			case R.id.sharing_shop_txt:
				mShareView.showShareView();
				break;
			case R.id.share_commodity_txt:
				showShareCommodityDialog();
				break;
			case R.id.sharing_activities_txt:
				startActivity(AgentActivity.intentForFragment(mActivity, 320));
				break;
			case R.id.sharing_shop_sales:
				startActivity(AgentActivity.intentForFragment(mActivity, 328));
				break;
			case R.id.sharing_pur_chase:
				startActivity(AgentActivity.intentForFragment(mActivity, 327));
				break;
		}
		
		
		
		
	}
	
	/**
	 * Fetches the shop detail for the logged-in member and stores the result in the fragment's
	 * fields for sharing.
	 */
	private class GetShopDetailTask implements JsonTaskHandler {

		@Override
		public JsonRequestBean task_request() {
			// The loading dialog shown here is hidden in task_response's finally block, so it
			// closes even when parsing fails.
			showCancelableLoadingDialog();
			JsonRequestBean request = new JsonRequestBean("http://www.shop.example/index.php/api", "microshop.shop.detail");
			request.addParams("member_id", mLoginedUser.getMemberId());
			return request;
		}

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject obj = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, obj)) {
					// The fields sit under data.data; if either level is missing, the resulting
					// exception is caught and all fields keep their old values.
					JSONObject data = obj.optJSONObject("data").optJSONObject("data");
					mMemberId = data.optString("member_id");
					mShopName = data.optString("shop_name");
					mShopLink = data.optString("shop_link");
					imageurl = data.optString("avatar");
				}
			} catch (Exception e) {
			} finally {
				hideLoadingDialog();
			}

		}

	}


	@Override
	public String getShareText() {
		// Fills the share_westore format string with the user's nickname and the shop name, which
		// is still null before the detail response arrives.
		return mActivity.getString(R.string.share_westore, mLoginedUser.getNickName(mActivity), mShopName);
	}

	@Override
	public String getShareImageFile() {
		// Gives the cached file for the avatar URL, or null when no avatar is known, so the share
		// goes out without a local image.
		return !TextUtils.isEmpty(imageurl) ? CacheUtils.getCacheFile(imageurl) : null;
	}


	@Override
	public String getShareImageUrl() {
		return imageurl;
	}

	@Override
	public String getShareUrl() {
		// An empty shop link becomes null, so the ShareView gets null rather than an empty string.
		return !TextUtils.isEmpty(mShopLink) ? mShopLink : null;
	}


	public void showShareCommodityDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		// The dialog is shown before its window content is replaced, so the custom layout takes
		// the place of the default AlertDialog content.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.share_commity);

		TextView close = (TextView) window.findViewById(R.id.close_activity);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		window.findViewById(R.id.put_in_shopping).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(Uri.parse("http://www.baidu.com/link?url=D6D_jPOUyr0ct1G2_LJnUdjnTr4AsFSEXwEqID0oipLHz2l-er3PjlSEvkw5p5Bu"));
				// Targets the built-in browser activity first; if the package manager cannot
				// resolve it, the component is cleared and the plain VIEW intent is resolved by
				// the system.
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				if (mActivity.getPackageManager().resolveActivity(intent, 0) == null) {
					intent.setComponent(null);
				}
				startActivity(intent);
			}
		});
	}
}
