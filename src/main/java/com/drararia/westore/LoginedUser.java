package com.drararia.westore;

import android.app.Activity;
import android.text.TextUtils;

import com.veltanor.androidclient.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member who is logged in: the profile the login answered (userInfo) and what the app has
 * changed of it since.
 */
public class LoginedUser {

	private boolean mLogined;
	private JSONObject mUserInfo;
	private String mMemberId;
	private String mShopId;
	private String mChangeAlbum = "0";
	private String mUsername;
	private String mPhone;
	private String mBalance = "0.00";
	private String mShopCoverUri;
	private String mAvatarUri;

	public boolean isLogined() {
		return mLogined;
	}

	public void setIsLogined(boolean logined) {
		mLogined = logined;
	}

	public JSONObject getUserInfo() {
		return mUserInfo;
	}

	/** A null userInfo is a logout: what was kept of the member goes with it. */
	public void setUserInfo(JSONObject userInfo) {
		mUserInfo = userInfo;
		if (userInfo == null) {
			mMemberId = mShopId = mUsername = mPhone = mShopCoverUri = mAvatarUri = null;
			mBalance = "0.00";
		}
	}

	public String getMemberId() {
		return mMemberId;
	}

	public void setMemberId(String memberId) {
		mMemberId = memberId;
	}

	public String getShopId() {
		return mShopId;
	}

	public void setShopId(String shopId) {
		mShopId = shopId;
	}

	public boolean hasShop() {
		return !TextUtils.isEmpty(mShopId) || (mUserInfo != null && mUserInfo.has("microshop_info"));
	}

	public int getMemberType() {
		return mUserInfo == null ? 0 : mUserInfo.optInt("member_type");
	}

	/** Whether the app must ask for the login again; nothing sets it in this version. */
	public boolean getLogochang() {
		return false;
	}

	public String getChange_album() {
		return mChangeAlbum;
	}

	public void setChange_album(String changeAlbum) {
		mChangeAlbum = changeAlbum;
	}

	public String getNickName(Activity activity) {
		String name = mUsername;
		if (TextUtils.isEmpty(name) && mUserInfo != null) {
			name = mUserInfo.optString("name", mUserInfo.optString("uname"));
		}
		return TextUtils.isEmpty(name) ? activity.getString(R.string.account_header_noname) : name;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String phone) {
		mPhone = phone;
	}

	public String getBalance() {
		return mBalance;
	}

	/** The user info's advance, which the balance hub reads, follows. */
	public void setBalance(String balance) {
		mBalance = balance;
		try {
			if (mUserInfo != null) {
				mUserInfo.put("advance", balance);
			}
		} catch (JSONException e) {
		}
	}

	public String getShopCoverUri() {
		if (mShopCoverUri == null) {
			return mUserInfo == null ? "" : mUserInfo.optString("cover");
		}
		return mShopCoverUri;
	}

	public void setShopCoverUri(String uri) {
		mShopCoverUri = uri;
	}

	public void setAvatarUri(String uri) {
		mAvatarUri = uri;
	}
}
