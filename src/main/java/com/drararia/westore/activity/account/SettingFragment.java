/*
 * Builds a settings screen as an expandable list of three always-expanded groups of rows, plus a
 * logout button. onCreate fills mGroupList once, and init inflates the layout and binds a
 * GroupAdapter over it. onResume either rebuilds the list when the hotline number is known, or
 * fetches it with HotPhoneTask, whose response stores the number and calls onResume again. Row
 * taps go through GroupAdapter.onClick, which reads the row's ItemBean from its view tag and then
 * starts a version check, offers a phone call or opens another fragment. Logout asks for
 * confirmation first; LogoutTask then clears the logged-in user and finishes the activity.
 */
package com.drararia.westore.activity.account;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.DoActivity;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.CustomDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettingFragment extends BaseDoFragment {

	/**
	 * Each ItemBean array is one list group; its int code either picks a fragment for
	 * AgentActivity or is one of the codes that getChildView and onClick handle specially (358,
	 * 291, 359, 296).
	 */
	private ItemBean group[] = { new ItemBean("意见反馈", 292) };
	
	private ItemBean group2[] = {
			new ItemBean("版本升级", 291),
			};
	
	//加入客户热线
	private ItemBean group3[] = {
			new ItemBean("客户热线", 358),
			};
	
	/**
	 * The order of groups added here is their display order, and group 0 gets a zero-height header
	 * in getGroupView.
	 */
	private ArrayList<ItemBean[]> mGroupList = new ArrayList<ItemBean[]>();
	private LoginedUser mLoginedUser;
	private ExpandableListView mListView;
	//更新版本
	private JSONObject versionInfo = null;
	//客服热线
	private String hotPhone = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		// The groups are added in onCreate, which runs once per fragment, so repeated resumes
		// never add them twice.
		mGroupList.add(group);
		mGroupList.add(group2);
		mGroupList.add(group3);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume finds hotPhone empty and fetches it; HotPhoneTask then sets it and
		// calls onResume, which takes this branch. Both branches rely on init having already set
		// mListView.
		if (!TextUtils.isEmpty(hotPhone)) {
			// A fresh adapter makes getChildView run again, so the hotline row picks up the number
			// that has just been loaded.
			mListView.setAdapter(new GroupAdapter());
			mListView.setOnGroupClickListener(new OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int pos, long id) {
					// Returning true consumes the group click, so tapping a header can never
					// collapse its group.
					return true;
				}
			});
			int c = mGroupList.size();
			for (int i = 0; i < c; i++) {
				// Groups are expanded one by one because a newly set adapter starts collapsed,
				// which would hide every row.
				mListView.expandGroup(i);
			}
		}
		else {
			// If the request fails or checkRequestJson rejects the reply, hotPhone stays empty and
			// every later resume asks again.
			Run.excuteJsonTask(new JsonTask(), new HotPhoneTask());
		}
	}
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.setting);

		rootView = inflater.inflate(R.layout.fragment_setting_item, null);
		// The logout button routes to this fragment's onClick.
		findViewById(R.id.account_logout_button).setOnClickListener(this);

		mListView = (ExpandableListView) findViewById(android.R.id.list);
		mListView.setAdapter(new GroupAdapter());
		mListView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int pos, long id) {
				return true;
			}
		});
		int c = mGroupList.size();
		for (int i = 0; i < c; i++) {
			mListView.expandGroup(i);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.account_logout_button) {
			final CustomDialog dialog = new CustomDialog(mActivity);
			dialog.setMessage(R.string.account_logout_confirm);
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Logout runs only after the positive button; cancel just closes the dialog.
					Run.excuteJsonTask(new JsonTask(), new LogoutTask());
				}
			}).setCancelable(true).show();
		}
	}

	/**
	 * name is both the row title and the title extra passed on; fragment is the row's int code.
	 */
	private class ItemBean {
		public String name;
		public int fragment;

		public ItemBean(String name, int fragment) {
			this.name = name;
			this.fragment = fragment;
		}
	}

	private class GroupAdapter extends BaseExpandableListAdapter implements
			OnClickListener {

		private Resources res;
		/**
		 * Pixel height of the spacer above every group except the first.
		 */
		private int groupHeight;

		public GroupAdapter() {
			res = mActivity.getResources();
			groupHeight = res.getDimensionPixelSize(R.dimen.PaddingXXLarge);
		}

		@Override
		public int getGroupCount() {
			return mGroupList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mGroupList.get(groupPosition).length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Group headers carry no data, so no group object is needed.
			return null;
		}

		@Override
		public ItemBean getChild(int groupPosition, int childPosition) {
			ItemBean beam = null;
			try {
				// An out-of-range index is swallowed and yields null instead of throwing.
				beam = mGroupList.get(groupPosition)[childPosition];
			} catch (Exception e) {
			}
			return beam;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they are not stable across data changes.
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The group header is a bare View used only as vertical spacing.
				convertView = new View(mActivity);
				convertView.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, 0));
			}
			LayoutParams params = (LayoutParams) convertView.getLayoutParams();
			// For example, group 0 gets height 0 and groups 1 and 2 get groupHeight, so the first
			// card sits flush and the later ones are separated by a gap.
			params.height = groupPosition == 0 ? 0 : groupHeight;
			convertView.setLayoutParams(params);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(
						R.layout.fragment_wealth_view_item, null);
				// The listener is attached only when a row is inflated; recycled rows keep it, and
				// which item was tapped comes from the tag set on every bind.
				convertView.setOnClickListener(this);
			}
			int childCount = getChildrenCount(groupPosition);
			final ItemBean bean = getChild(groupPosition, childPosition);
			TextView tv = ((TextView) convertView.findViewById(R.id.fragment_wealth_title));
			tv.setText(bean.name);
			TextView txt = ((TextView) convertView.findViewById(R.id.fragment_wealth_total_info));
			// The hotline row shows the number in red only once hotPhone is loaded; until then the
			// text view keeps whatever visibility the layout gives it.
			if (bean.fragment == 358) {
				if (!TextUtils.isEmpty(hotPhone)) {
					txt.setVisibility(View.VISIBLE);
					txt.setText(hotPhone);
					txt.setTextColor(res.getColor(R.color.red));
				}
			}
			else if (bean.fragment == 291) {
				// The version row shows the installed versionName through the about_version
				// format; if the lookup fails, the error is logged and the text is left unchanged.
				txt.setVisibility(View.VISIBLE);
				try {
					PackageManager pm = mActivity.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
					txt.setText(getString(R.string.about_version, pi.versionName));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				txt.setVisibility(View.GONE);
			}
			// onClick reads this tag to tell which item the row shows.
			convertView.setTag(bean);
			// Backgrounds join the rows into one card. A group with one child gets the single
			// background; with three children, rows 0, 1 and 2 get top, middle and bottom.
			if (childPosition == 0) {
				convertView
						.setBackgroundResource(childCount == 1 ? R.drawable.account_login_list_single
								: R.drawable.account_login_list_topbg);
			} else if (childPosition == childCount - 1) {
				convertView
						.setBackgroundResource(R.drawable.account_login_list_bottombg);
			} else {
				convertView
						.setBackgroundResource(R.drawable.account_login_list_middlebg);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable through the list, so taps are handled only by each row's own
			// listener.
			return false;
		}

		@Override
		public void onClick(View v) {
			try {
				ItemBean bean = (ItemBean) v.getTag();
				if (bean.fragment == 359) {
					// Code 359 starts the version check. The cast means mActivity must be a
					// DoActivity.
					Run.excuteJsonTask(new JsonTask(), new UpdateTask((DoActivity) mActivity));
				}
				else if (bean.fragment == 358) {
					final CustomDialog dialog = new CustomDialog(mActivity).setMessage(R.string.call_phone);
					dialog.setNegativeButton(R.string.cancel, null);
					dialog.setPositiveButton(R.string.call, new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// ACTION_CALL dials at once rather than opening the dialer, which
							// needs the CALL_PHONE permission.
							Intent intent = new Intent(
									Intent.ACTION_CALL, Uri
											.parse("tel:"
													+ hotPhone));
							startActivity(intent);
						}
					});
					dialog.show();
				}
				else {
					// Any other code opens AgentActivity hosting that fragment code, titled with
					// the row name.
					Intent intent = AgentActivity.intentForFragment(mActivity,
							bean.fragment).putExtra(
							"com.drararia.westore.EXTRA_TITLE", bean.name);
					if (bean.fragment == 296) {
						// Only code 296 also gets EXTRA_VALUE set to true.
						intent.putExtra("com.drararia.westore.EXTRA_VALUE", true);
					}
					mActivity.startActivity(intent);
				}
			} catch (Exception e) {
			}
		}
	}
	
	//获取版本信息
	public class UpdateTask implements JsonTaskHandler{
		/**
		 * Used both to hide the loading dialog and to read the installed version code.
		 */
		private DoActivity activity;

		public UpdateTask(DoActivity activity){
			this.activity=activity;
		}

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://www.shop.example/app_version/version_info.json", null);
		}

		@Override
		public void task_response(String json_str) {
			// The dialog is hidden before parsing, so it closes even when the reply is malformed.
			activity.hideLoadingDialog_mt();
			try {
				JSONObject all=new JSONObject(json_str);
				versionInfo = all;
				long version=all.optLong("version");
				String downloadUrl=all.optString("apk_url");
				// For example, server version 12 against installed code 10 with a non-empty
				// apk_url shows the update dialog; an equal or lower version, or an empty URL,
				// shows nothing.
				if(version>Run.getVersionCode(activity)&& !TextUtils.isEmpty(downloadUrl)){
					dowLoad(all);
				}
			} catch (Exception e) {}
		}
	}
	
	//下载新版本
	public void dowLoad(JSONObject obj) {
		try {
			final DoActivity activity = (DoActivity) mActivity;
			CustomDialog dialog = new CustomDialog(activity);
			final String downloadUrl = obj.optString("apk_url");
			dialog.setTitle(R.string.update_newest_app);
			dialog.setMessage(obj.optString("version_msg"));
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Run.openBrowser(activity, downloadUrl);
				}
			}).setCancelable(true).show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	//退出登录
	private class LogoutTask implements JsonTaskHandler {

		@Override
		public JsonRequestBean task_request() {
			// The loading dialog opens as the request is built, and task_response closes it.
			showCancelableLoadingDialog();
			return new JsonRequestBean("http://www.shop.example/index.php/api",
					"mobileapi.passport.logout");
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject all = new JSONObject(json_str);
				// Only a reply accepted by checkRequestJson clears the login state; on failure the
				// user stays logged in and the screen stays open.
				if (Run.checkRequestJson(mActivity, all)) {
					mLoginedUser.setIsLogined(false);
					mLoginedUser.setUserInfo(null);
					mActivity.finish();
				}
			} catch (Exception e) {
			}
		}
	}
	
	//热线信息
	private class HotPhoneTask implements JsonTaskHandler{

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://www.shop.example/index.php/api",
					"mobileapi.member.get_kefu_tellphone");
		}

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					// getString throws when data is missing; the catch below leaves hotPhone
					// unchanged.
					hotPhone = all.getString("data");
					// Calling onResume directly is how the list is rebuilt with the number; it is
					// not a lifecycle event.
					onResume();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

}
