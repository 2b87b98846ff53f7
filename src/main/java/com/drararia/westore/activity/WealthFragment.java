/*
 * Builds a settings-style menu of fixed items in an ExpandableListView whose groups are always
 * expanded and cannot collapse. Tapping an item opens a fragment through
 * AgentActivity.intentForFragment, using the item's numeric id. onCreate fills mGroupList from the
 * four arrays, and GroupAdapter reads that list directly. On each resume the fragment either opens
 * fragment 262 for result 17 or refreshes the header, starts the bank-card count request and
 * rebuilds the list. If fragment 262 returns anything but RESULT_OK, the main tabs switch to index
 * 0.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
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

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WealthFragment extends BaseDoFragment {
	/**
	 * Each entry holds a drawable, a label and the fragment id to open. Array order is display
	 * order, and ids 322 and 355 also show a value on the right.
	 */
	private ItemBean[] group1 = {
			new ItemBean(R.drawable.fragment_money_account_balance, "账户余额", 322),
			new ItemBean(R.drawable.fragment_moneey_back_card, "我的银行卡", 355),};

	private ItemBean[] group2 = {new ItemBean(R.drawable.fragment_money_account_balance_ye, "购物宝", 360),};

	private ItemBean[] group3 = {
			new ItemBean(R.drawable.fragment_me_distributor, "我的经销商", 324),
			new ItemBean(R.drawable.fragment_me_retail_trader, "我的分销商", 325),
			new ItemBean(R.drawable.fragment_me_customer, "我的客户", 326),};

	private ItemBean[] group4 = {new ItemBean(R.drawable.fragment_me_purchase, "分销政策", 341),};

	/**
	 * The fragment field serves two purposes: it is the id passed to intentForFragment, and it
	 * tells getChildView which rows show an extra value.
	 */
	private class ItemBean {

		public ItemBean(int image, String name, int fragment) {
			this.image = image;
			this.name = name;
			this.fragment = fragment;
		}

		public int image;
		public String name;
		public int fragment;

	}

	private LoginedUser mLoginedUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);

		// The order of these adds sets the group order. Group 0 is drawn with no spacer above it.
		mGroupList.add(group1);
		mGroupList.add(group2);
		mGroupList.add(group3);
		mGroupList.add(group4);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logochang = mLoginedUser.getLogochang();
		if (Logochang) {
			// Both this branch and the not-logged-in branch below use request code 17, so
			// onActivityResult handles them the same way.
			startActivityForResult(AgentActivity.intentForFragment(mActivity, 262), 17);
		}
		// The header is refreshed on every resume, so changes made in other screens appear when
		// the user returns.
		initAccountHeaderView(rootView, mLoginedUser);
		if (mLoginedUser.isLogined()) {
			// The response calls notifyDataSetChanged on whatever adapter the list holds when it
			// arrives, so the card count appears on the rebuilt adapter.
			Run.excuteJsonTask(new JsonTask(), new BankNumTask());
			// Replacing the adapter resets the expansion state, which is why the loop below
			// expands every group again.
			mListView.setAdapter(new GroupAdapter());
			mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Returning true consumes the click on a group header, so groups can never be
					// collapsed.
					return true;
				}
			});
			int c = mGroupList.size();
			for (int i = 0; i < c; i++) {
				mListView.expandGroup(i);
			}
		} else {
			startActivityForResult(AgentActivity.intentForFragment(mActivity, 262), 17);
		}
	}

	private ExpandableListView mListView;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.wealth);
		rootView = inflater.inflate(R.layout.fragment_wealth_view, null);

		mActionBar.setShowRightButton(true);
		mActionBar.getRightButton().setOnClickListener(this);
		mActionBar.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.account_header_view_setting, 0);

		rootView.findViewById(R.id.fragment_user_basic).setOnClickListener(this);

		mListView = (ExpandableListView) findViewById(android.R.id.list);
		mListView.setAdapter(new GroupAdapter());
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		int c = mGroupList.size();
		for (int i = 0; i < c; i++) {
			mListView.expandGroup(i);
		}
	}

	private boolean Logochang;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, including a back press, sends the main tabs to index 0
		// instead of staying on this page.
		if (requestCode == 17 && resultCode != Activity.RESULT_OK) {
			MainTabFragmentActivity.mTabActivity.setCurrentTabByIndex(0);
		}
	}

	@Override
	public void onClick(View v) {
		// The user-info area opens fragment 344 and the settings-icon right button opens 276. Both
		// are started without waiting for a result.
		if (v.getId() == R.id.fragment_user_basic) {
			startActivity(AgentActivity.intentForFragment(mActivity, 344));
		} else if (v == mActionBar.getRightButton()) {
			startActivity(AgentActivity.intentForFragment(mActivity, 276));
		}
	}

	private ArrayList<ItemBean[]> mGroupList = new ArrayList<ItemBean[]>();

	private ArrayList<JSONObject> mFavGoods = new ArrayList<JSONObject>();

	/**
	 * Stays null until BankNumTask succeeds, and the card row shows a zero count while it is null.
	 */
	private String bankNum = null;

	private class BankNumTask implements JsonTaskHandler {

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				if (!Run.checkRequestJson(mActivity, all)) {
					return;
				}
				// getString throws if data is missing; the catch logs it and bankNum keeps its
				// previous value.
				bankNum = all.getString("data");
				((BaseExpandableListAdapter) mListView.getExpandableListAdapter()).notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://www.mall.example/index.php/api",
					"mobileapi.member.get_banknums");
		}

	}

	private class GroupAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
		/**
		 * Resources and the spacer height are read once per adapter, and a new adapter is built on
		 * every resume.
		 */
		private Resources res = mActivity.getResources();
		private int groupHeight = res.getDimensionPixelSize(R.dimen.PaddingLarge);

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
			// Group headers carry no data, so null is enough; getGroupView never reads it.
			return null;
		}

		@Override
		public ItemBean getChild(int groupPosition, int childPosition) {
			ItemBean b = null;
			try {
				// Out-of-range positions are caught, and the method returns null instead of
				// throwing.
				b = mGroupList.get(groupPosition)[childPosition];
			} catch (Exception e) {
			}
			return b;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions and not stable across data changes, which matches
			// hasStableIds returning false.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Group headers act only as spacers between the item blocks
			if (convertView == null) {
				convertView = new View(mActivity);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
			}

			AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
			// The first group gets zero height so the list starts without a gap. For example,
			// group 0 is 0 px tall and groups 1 to 3 are PaddingLarge tall.
			params.height = groupPosition == 0 ? 0 : groupHeight;
			convertView.setLayoutParams(params);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
								 ViewGroup parent) {
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(R.layout.fragment_wealth_view_item, null);
				// The listener is attached only when a row is inflated; recycled rows keep it, and
				// setTag below updates the item it reads.
				convertView.setOnClickListener(this);
			}

			int childCount = getChildrenCount(groupPosition);
			ItemBean b = getChild(groupPosition, childPosition);
			TextView textView = (TextView) convertView.findViewById(R.id.fragment_wealth_title);
			textView.setText(b.name);

			TextView totalInfo = (TextView) convertView.findViewById(R.id.fragment_wealth_total_info);
			if (b.fragment == 322) {
				totalInfo.setVisibility(View.VISIBLE);
				try {
					// When the stored balance string is exactly "0.00", the advance value from the
					// user info is used instead. It is formatted to two decimals, so 12.5 becomes
					// "12.50".
					if (!"0.00".equals(mLoginedUser.getBalance())) {
						totalInfo.setText(mLoginedUser.getBalance());
					} else {
						if (mLoginedUser.getUserInfo() != null) {
							DecimalFormat df = new DecimalFormat("######0.00");
							JSONObject balance_json = mLoginedUser.getUserInfo();
							Double balance = balance_json.getDouble("advance");
							totalInfo.setText(df.format(balance));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (b.fragment == 355) {
				totalInfo.setVisibility(View.VISIBLE);
				if (bankNum == null) {
					totalInfo.setText("0张");
				} else {
					// For example, a bankNum of "3" is shown as "3张".
					totalInfo.setText(bankNum + "张");
				}
			} else {
				totalInfo.setVisibility(View.GONE);
			}

			convertView.setTag(b);

			ImageView img = (ImageView) convertView.findViewById(R.id.fragment_wealth_img);
			Bitmap bp = BitmapFactory.decodeResource(res, b.image);
			img.setImageBitmap(bp);

			// Backgrounds come from the row's position in its group. In the three-item group, rows
			// 0, 1 and 2 get the top, middle and bottom images; a group with one item gets the
			// single image.
			if (childPosition == 0) {
				convertView.setBackgroundResource(
						childCount == 1 ? R.drawable.account_login_list_single : R.drawable.account_login_list_topbg);
			} else if (childPosition == childCount - 1) {
				convertView.setBackgroundResource(R.drawable.account_login_list_bottombg);
			} else {
				convertView.setBackgroundResource(R.drawable.account_login_list_middlebg);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			try {
				ItemBean b = (ItemBean) v.getTag();

				// Id 296 also gets EXTRA_VALUE set to true; every other id gets only the title
				// extra.
				if (b.fragment == 296) {
					mActivity.startActivity(AgentActivity.intentForFragment(mActivity, b.fragment)
							.putExtra("com.drararia.westore.EXTRA_TITLE", b.name)
							.putExtra("com.drararia.westore.EXTRA_VALUE", true));
				} else {
					Intent intent = AgentActivity.intentForFragment(mActivity, b.fragment)
							.putExtra("com.drararia.westore.EXTRA_TITLE", b.name);
					if (b.fragment == 296) {
						intent.putExtra("com.drararia.westore.EXTRA_VALUE", true);
					}
					mActivity.startActivity(intent);
				}
			} catch (Exception e) {
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows handle taps with their own click listener, so list selection is not needed.
			return false;
		}

	}

}
