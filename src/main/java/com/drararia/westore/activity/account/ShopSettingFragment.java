/*
 * Shows the shop's settings as one always-expanded list of three rows (shop name, WeChat ID, shop
 * description), each showing the current value beside its label. onResume fetches the shop info
 * through ShopTask whenever the cached list is empty; ShopTask stores the first record and calls
 * onResume again, which now rebuilds the adapter with values. Tapping a row opens AgentActivity
 * for that row's fragment id with the label, the shop id and the full value, then empties the
 * cache so returning to this screen fetches fresh data.
 */
package com.drararia.westore.activity.account;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopSettingFragment extends BaseDoFragment {
	private LoginedUser mLoginedUser;
	private ExpandableListView mListView;
	private View mWallpaperPickerView;
	private ImageLoader mImageLoader;
	private final int CHOICE_HEAD_DIALOG = 1;
	private static Uri fileUri = null;
	private String headPath;
	/**
	 * Each entry pairs a row label with the fragment id passed to AgentActivity.intentForFragment
	 * when the row is tapped.
	 */
	private ItemBean[] group = new ItemBean[] {
			new ItemBean("店名", 372),
			new ItemBean("微信号", 373),
			new ItemBean("微店简介", 374) };
	private ArrayList<ItemBean[]> mGroupList = new ArrayList<ItemBean[]>();
	/**
	 * Cached shop records; rows read only index 0, and an empty list makes onResume fetch again.
	 */
	private ArrayList<JSONObject> objects = new ArrayList<JSONObject>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		// The adapter works on this list of groups, which here holds the single group of three
		// rows.
		mGroupList.add(group);
		mImageLoader = Run.getDefaultImageLoader(mActivity, mActivity.getResources());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (objects.size() > 0) {
			mListView.setAdapter(new GroupAdapter());
			mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Returning true consumes the click, so the group stays expanded.
					return true;
				}
			});
			for (int i = 0, c = mGroupList.size(); i < c; i++) {
				mListView.expandGroup(i);
			}
		} else {
			// The response handler calls back into onResume once data arrives.
			Run.excuteJsonTask(new JsonTask(), new ShopTask());
		}
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.shop_setting);
		rootView = inflater.inflate(R.layout.fragment_shop_set, null);
		mListView = (ExpandableListView) findViewById(android.R.id.list);

		mListView.setAdapter(new GroupAdapter());
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		for (int i = 0, c = mGroupList.size(); i < c; i++) {
			mListView.expandGroup(i);
		}
	}

	/**
	 * One settings row: its label and the fragment id that the row opens.
	 */
	private class ItemBean {
		public String name;
		public int image;
		public int fragment;

		public ItemBean(String name, int fragment) {
			this.name = name;
			this.fragment = fragment;
		}
	}

	/**
	 * Serves the rows and acts as the click listener for every row view.
	 */
	private class GroupAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
		private int groupHeight;

		public GroupAdapter() {
			Resources res = mActivity.getResources();
			// Spacing height used for every group header except the first.
			groupHeight = res.getDimensionPixelSize(R.dimen.PaddingLarge);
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
			return null;
		}

		@Override
		public ItemBean getChild(int groupPosition, int childPosition) {
			ItemBean bean = null;
			try {
				// An out-of-range position yields null instead of throwing.
				bean = mGroupList.get(groupPosition)[childPosition];
			} catch (Exception e) {
			}
			return bean;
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
			return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = new View(mActivity);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 0));
			}

			AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
			params.height = groupPosition == 0 ? 0 : groupHeight;
			convertView.setLayoutParams(params);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = mActivity.getLayoutInflater().inflate(R.layout.fragment_wealth_view_item, null);
				// The listener is attached only when the view is first inflated; recycled views
				// already carry it.
				convertView.setOnClickListener(this);
			}

			final int childCount = getChildrenCount(groupPosition);
			final ItemBean bean = getChild(groupPosition, childPosition);
			final TextView tv = (TextView) convertView.findViewById(R.id.fragment_wealth_title);
			tv.setText(bean.name);
			final TextView txt = (TextView) convertView.findViewById(R.id.fragment_wealth_total_info);
			if (bean.fragment == 372) {
				try {
					txt.setVisibility(View.VISIBLE);
					if (objects.size() > 0) {
						String value = objects.get(0).getString("shop_name");
						txt.setText(value);
						convertView.setTag(R.id.tag_spec_id, value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (bean.fragment == 373) {
				try {
					txt.setVisibility(View.VISIBLE);
					if (objects.size() > 0) {
						String value = objects.get(0).getString("wx_name");
						txt.setText(value);
						convertView.setTag(R.id.tag_spec_id, value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (bean.fragment == 374) {
				try {
					txt.setVisibility(View.VISIBLE);
					if (objects.size() > 0) {
						String value = objects.get(0).getString("desc");
						// Only the first 7 characters are shown: "Fresh fruit daily" becomes
						// "Fresh f...", while the tag keeps the full text.
						if (value.length() > 7) {
							txt.setText(value.substring(0, 7) + "...");
						} else {
							txt.setText(value);
						}
						convertView.setTag(R.id.tag_spec_id, value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			convertView.setTag(bean);
			// Picks a rounded background by position: with three rows, row 0 gets top, row 1
			// middle and row 2 bottom; a single row gets the single style.
			if (childPosition == 0) {
				convertView.setBackgroundResource(childCount == 1 ? R.drawable.account_login_list_single : R.drawable.account_login_list_topbg);
			} else if (childPosition == (childCount - 1)) {
				convertView.setBackgroundResource(R.drawable.account_login_list_bottombg);
			} else {
				convertView.setBackgroundResource(R.drawable.account_login_list_middlebg);
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public void onClick(View v) {
			try {
				ItemBean bean = (ItemBean) v.getTag();
				String str = (String) v.getTag(R.id.tag_spec_id);
				if (bean.fragment != 371) {
					Intent i = AgentActivity.intentForFragment
							(mActivity, bean.fragment).putExtra("com.drararia.westore.EXTRA_TITLE", bean.name);
					// Throws when objects is empty, which the catch below swallows.
					i.putExtra("com.drararia.westore.EXTRA_CLASS_ID", objects.get(0).getString("shop_id"));
					i.putExtra("com.drararia.westore.ADD_SHOPPING", str);
					if (bean.fragment == 296) {
						i.putExtra("com.drararia.westore.EXTRA_VALUE", true);
					}
					mActivity.startActivity(i);
					// Emptying the cache makes the next onResume fetch again, so edits made on the
					// opened screen show on return.
					objects.removeAll(objects);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fetches the shop info; only the first element of the response's data array is kept.
	 */
	private class ShopTask implements JsonTaskHandler {
		@Override
		public void task_response(String json_str) {
			try {
				JSONObject json = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, json)) {
					JSONArray data = json.optJSONArray("data");
					if (null != data && data.length() > 0) {
						objects.add(data.getJSONObject(0));
						// Calling onResume directly rebuilds the adapter with the new values
						// without waiting for a lifecycle event.
						onResume();
					}
				}
			} catch (Exception e) {
			}
		}

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.member.get_shop_info");
		}
	}

}
