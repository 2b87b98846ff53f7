/*
 * Shows the logged-in user's nickname, avatar and a QR code for the user's signup page, and
 * supplies share text, link and image to a ShareView. onCreate picks the shop id from the
 * launching intent, or from the user's own shop when the extra is empty. init wires the share
 * button and starts GetShopDetailTask. The task's response fills the shop name, link and avatar
 * url that the ShareViewDataSource getters read. Until that response arrives, those getters see
 * null fields.
 */
package com.drararia.westore.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.drararia.westore.util.QRCodeImg;

import org.json.JSONObject;

public class TwoCodeFragment extends BaseDoFragment implements ShareView.ShareViewDataSource {
	private LoginedUser mLoginedUser;
	private ImageView twoCodeImg;
	private ImageView userImg;
	private TextView userName;
	private TextView userUrl;
	private String mShopId;
	private String mMemberId;
	private String mShopName;
	private String mShopLink;
	private String imageurl;
	private ShareView mShareView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		// A missing or empty extra falls back to the logged-in user's shop, so the page defaults
		// to the user's own shop.
		mShopId = mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		if (TextUtils.isEmpty(mShopId)) {
			mShopId = mLoginedUser.getShopId();
		}
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.two_code_invite_register);

		rootView = inflater.inflate(R.layout.fragment_two_code_invite, null);

		mShareView = (ShareView) rootView.findViewById(R.id.share_view);
		mShareView.setDataSource(this);

		mActionBar.setRightTitleButton(R.string.share, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShareView.showShareView();
			}
		});

		twoCodeImg = (ImageView) rootView.findViewById(R.id.user_two_code);
		userImg = (ImageView) rootView.findViewById(R.id.user_image);
		userName = (TextView) rootView.findViewById(R.id.user_name);
		userUrl = (TextView) rootView.findViewById(R.id.user_web_url);

		// The request is skipped only when neither the extra nor the user gave an id; an empty
		// string would still be sent.
		if (mShopId != null) {
			Run.excuteJsonTask(new JsonTask(), new GetShopDetailTask());
		}
	}

	@Override
	public String getShareText() {
		// mShopName stays null until the detail response sets it, so sharing earlier formats the
		// text with a null shop name.
		return mActivity.getString(R.string.share_westore,
				mLoginedUser.getNickName(mActivity), //
				mShopName);
	}

	@Override
	public String getShareImageFile() {
		// The image file is looked up in the cache by the avatar url; with no url yet, the share
		// view gets null instead of a file path.
		return !TextUtils.isEmpty(imageurl) ? CacheUtils.getCacheFile(imageurl)
				: null;
	}

	@Override
	public String getShareImageUrl() {
		return imageurl;
	}

	@Override
	public String getShareUrl() {
		// optString gives an empty string when shop_link is absent; that is mapped to null so the
		// share view sees no link.
		return !TextUtils.isEmpty(mShopLink) ? mShopLink : null;
	}

	private class GetShopDetailTask implements JsonTaskHandler {
		@Override
		public JsonRequestBean task_request() {
			// The loading dialog is opened when the request is built and closed in the finally
			// block of task_response.
			showCancelableLoadingDialog();
			JsonRequestBean requestBean = new JsonRequestBean("http://www.mall.example/index.php/api",
					"microshop.shop.detail");
			requestBean.addParams("shop_id", mShopId);
			return requestBean;
		}

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				if (!Run.checkRequestJson(mActivity, all)) {
					return;
				}
				// The payload is nested as data.data; if either level is absent the next call
				// throws, and the catch below logs it.
				JSONObject data = all.optJSONObject("data").optJSONObject("data");
				mMemberId = data.optString("member_id");
				mShopName = data.optString("shop_name");
				mShopLink = data.optString("shop_link");

				imageurl = data.optString("avatar");

				userName.setText(mLoginedUser.getNickName(mActivity));
				// The signup address uses the logged-in user's member id, not the member_id just
				// parsed from the shop.
				userUrl.setText("注册地址:http://www.mall.example/index.php/wap/passport-signup-"
						+ mLoginedUser.getMemberId() + ".html");
				String url = "http://www.mall.example/index.php/wap/passport-signup-"
						+ mLoginedUser.getMemberId() + ".html";
				// The QR code embeds the avatar: the locally saved one if present, otherwise the cached one
				Bitmap avatar = null, qrCode = null;
				// Run.AVATOR_BITMAP is read as a file path, since the else branch passes it to
				// decodeFile.
				if (Run.AVATOR_BITMAP == null) {
					avatar = CacheUtils.getImageIntelligent(imageurl);
					qrCode = QRCodeImg.cretaeBitmap(url, avatar);
					userImg.setImageBitmap(CacheUtils.getImageIntelligent(imageurl));
				} else {
					avatar = BitmapFactory.decodeFile(Run.AVATOR_BITMAP);
					qrCode = QRCodeImg.cretaeBitmap(url, avatar);
					userImg.setImageBitmap(avatar);
				}
				twoCodeImg.setImageBitmap(qrCode);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success, on a failed status check and on an exception, so the dialog
				// never stays open.
				hideLoadingDialog_mt();
			}
		}

	}

}
