/*
 * Shows an onboarding pager of splash images that ends on a shop registration form. FPAdapter
 * builds one page per entry of splash_bgimages: SplashFragment pages for every entry but the last,
 * and RegistStoreFragment for the last. Once the pager comes to rest on that last page, a touch
 * listener swallows all touches, so the pager can no longer be swiped. Submitting the form sends
 * an open-shop request. On success the form is swapped for a completion view, and the new shop's
 * details are fetched and stored in the logged-in user's info under microshop_info.
 */
package com.drararia.westore.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.veltanor.androidclient.R;
import com.drararia.frame.widget.pagetabs.ViewPagerTabProvider;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.DoActivity;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;

import org.json.JSONObject;

public class OpenStoreFragment extends BaseDoFragment {

	/**
	 * Four entries give four pages; the last entry's drawable is never shown because that position
	 * gets the registration form instead.
	 */
	private final int[] splash_bgimages = { R.drawable.open_store1,
			R.drawable.open_store2, R.drawable.open_store3, R.drawable.transparent };

	private LoginedUser mUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUser = AgentApplication.getLoginedUser(mActivity);
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mActionBar.setShowTitleBar(false);

		rootView = inflater.inflate(R.layout.fragment_open_store, null);

		final ViewPager pager = (ViewPager) findViewById(R.id.open_store_pages);
		pager.setAdapter(new FPAdapter((DoActivity) mActivity));
		pager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// With four entries this fires when the current item is 3, the form page.
					if (pager.getCurrentItem() == splash_bgimages.length - 1) {
						pager
								.setOnTouchListener(new View.OnTouchListener() {

									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										// not allow touch last splash page.
										return true;
									}
								});
					}
				}
			}
		});
	}

	public static class SplashFragment extends BaseDoFragment {

		@Override
		public void init(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mActionBar.setShowTitleBar(false);
			rootView = new ImageView(mActivity);
			rootView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// Without arguments this call throws and the exception is ignored, leaving a plain
			// ImageView with no background set.
			try {
				rootView.setBackgroundResource(getArguments()
						.getInt("com.drararia.westore.EXTRA_VALUE"));
			} catch (Exception e) {

			}
		}
	}

	public static class RegistStoreFragment extends BaseDoFragment {

		private LoginedUser mUser;

		private EditText mAgencyText;
		private EditText mShopNameText;
		private Button mSubmitButton;
		private CheckBox mXieyiBox;
		private View mInputLayout;

		@Override
		public void init(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mUser = AgentApplication.getLoginedUser(mActivity);
			mActionBar.setTitle(R.string.account_open_store);

			rootView = inflater.inflate(R.layout.fragment_open_store, null);

			mInputLayout = findViewById(R.id.open_store_inputview);
			mAgencyText = (EditText) findViewById(R.id.open_store_agencyid);
			mShopNameText = (EditText) findViewById(R.id.open_store_name);
			mXieyiBox = (CheckBox) findViewById(R.id.open_store_xieyi);
			mSubmitButton = (Button) findViewById(R.id.open_store_submit);

			findViewById(R.id.open_store_watch_westore).setOnClickListener(
					this);
			mSubmitButton.setOnClickListener(this);
			mXieyiBox
					.setText(Html.fromHtml(mActivity
							.getString(R.string.open_store_xieyi)));
		}

		public class RegistStoreTask implements JsonTaskHandler {

			@Override
			public JsonRequestBean task_request() {
				// The loading dialog opened here stays up through the follow-up detail request on
				// success and is closed in one of the two responses.
				showCancelableLoadingDialog();
				// The agency id and shop name are read from the input fields when the request is
				// built, not when the task is created.
				return new JsonRequestBean("http://www.shop.example/index.php/api",
						"mobileapi.member.open_shop").addParams("member_id",
						mUser.getMemberId()).addParams("agency_id",
						mAgencyText.getText().toString()).addParams(
						"shop_name", mShopNameText.getText().toString());
			}

			@Override
			public void task_response(String json_str) {
				try {
					JSONObject json = new JSONObject(json_str);
					if(Run.checkRequestJson(mActivity, json)){
						mInputLayout.setVisibility(View.GONE);
						findViewById(R.id.open_store_complete_layout).setVisibility(View.VISIBLE);
						// The shop id sits in a nested data object; if either level is missing,
						// the resulting exception is caught and the dialog is hidden below.
						JSONObject o = json.optJSONObject("data").optJSONObject("data");
						String shopid = o.optString("shop_id");
						Run.excuteJsonTask(new JsonTask(), new GetShopDetailTask(shopid));
						// Returning here skips hideLoadingDialog_mt, leaving the dialog for
						// GetShopDetailTask to close.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				hideLoadingDialog_mt();
			}

		}

		@Override
		public void onClick(View v) {
			if (v == mSubmitButton) {{

				// Without a member id, the user is sent to AgentActivity through intentForFragment
				// instead of registering.
				if(TextUtils.isEmpty(mUser.getMemberId()))
					 mActivity.startActivity(AgentActivity.intentForFragment(mActivity,
			                262).setFlags(
			                        Intent.FLAG_ACTIVITY_NEW_TASK));
				
				else if (!TextUtils.isEmpty(mAgencyText.getText())
						&& !TextUtils.isEmpty(mShopNameText.getText())) {
					// Sent only when both the agency id and the shop name are non-empty; otherwise
					// the click does nothing.
					Run.excuteJsonTask(new JsonTask(), new RegistStoreTask());
				}
			}
			} else if (v.getId() == R.id.open_store_watch_westore) {
				mActivity.finish();
			} else {
				super.onClick(v);
			}
		}

		private class GetShopDetailTask implements JsonTaskHandler {

			private String shopid;

			public GetShopDetailTask(String shopid) {
				this.shopid = shopid;
			}

			@Override
			public JsonRequestBean task_request() {
				JsonRequestBean request = new JsonRequestBean("http://www.shop.example/index.php/api",
						"microshop.shop.detail");
				request.addParams("shop_id", shopid);
				return request;
			}

			@Override
			public void task_response(String json_str) {
				// Hidden before parsing, so the dialog closes whatever the detail response
				// contains.
				hideLoadingDialog_mt();
				try {
					JSONObject json = new JSONObject(json_str);
					if(Run.checkRequestJson(mActivity, json)){
						JSONObject info = json.optJSONObject("data").optJSONObject("data");
						// The detail object is put into the user info as microshop_info, and that
						// same object is passed back through setUserInfo.
						mUser.getUserInfo().put("microshop_info", info);
						mUser.setUserInfo(mUser.getUserInfo());
					}
				} catch (Exception e) {
				}
			}

		}
	}

	private class FPAdapter extends FragmentPagerAdapter implements
			ViewPagerTabProvider {

		public FPAdapter(DoActivity activity) {
			super(activity.getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			// The page count equals the drawable array length, so there are four pages.
			return splash_bgimages.length;
		}

		@Override
		public String getTitle(int position) {
			return "";
		}

		@Override
		public Fragment getItem(int position) {
			BaseDoFragment fragment;
			// the last page is the registration form, the others are splash images
			if (position == splash_bgimages.length - 1) {
				fragment = new RegistStoreFragment();
			} else {
				fragment = new SplashFragment();
				Bundle arguments = new Bundle();
				arguments.putInt("com.drararia.westore.EXTRA_VALUE", splash_bgimages[position]);
				fragment.setArguments(arguments);
			}
			return fragment;
		}
	}
}
