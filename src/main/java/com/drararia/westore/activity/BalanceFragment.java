/*
 * Shows a balance menu as an expandable list with one group of three rows: balance, recharge and
 * withdrawal. onCreate loads the logged-in user and adds the fixed row array to mGroupList. init,
 * which must run after that, builds the list and expands every group. GroupAdapter reads
 * mGroupList for structure and mLoginedUser for the balance text. Tapping a row reads the row's
 * ItemBean from the view tag and opens AgentActivity with that row's number and title.
 */
package com.drararia.westore.activity;

import android.content.Intent;
import android.content.res.Resources;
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

import java.util.ArrayList;

/**
 * 账户余额
 */
public class BalanceFragment  extends BaseDoFragment{
	private ExpandableListView mListView;

	private String balance = null;
	private LoginedUser mLoginedUser;

	
	/**
	 * Each array is one list group and each element is one child row, so group and child positions
	 * index straight into this list.
	 */
	private ArrayList<ItemBean[]> mGroupList = new ArrayList<BalanceFragment.ItemBean[]>();

	/**
	 * A row's display name plus the number that AgentActivity.intentForFragment receives when the
	 * row is tapped.
	 */
	private class ItemBean {
		public String name;
		public int fragment;

		public ItemBean(String name, int fragment) {
			this.name = name;
			this.fragment = fragment;
		}
	}

	/**
	 * Row 345 also gets the balance text in getChildView; the other two rows show only their name.
	 */
	private ItemBean[] group = { new ItemBean("账户余额", 345), new ItemBean("充值",
			376), new ItemBean("余额提现",
					304)};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		mGroupList.add(group);
		
	}

	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.fragment_money_balance);
		rootView = inflater.inflate(R.layout.fragment_account_balance_item, null);
		mListView = (ExpandableListView) findViewById(android.R.id.list);
		mListView.setAdapter(new GroupAdapter());
		// Returning true consumes every group click, so groups expanded in init can never be
		// collapsed by the user.
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view,
					int groupPosition, long id) {
				return true;
			}
		});
		
		// Expands every group once at setup; together with the click handler above, all rows stay
		// visible.
		int c = mGroupList.size();
		for (int i = 0; i < c; i++) {
			mListView.expandGroup(i);
		}

	}

	

	private class GroupAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
		/**
		 * Built when the adapter is created in init, so mActivity must already be set by then.
		 */
		private Resources res = mActivity.getResources();
		private int groupHeight = res.getDimensionPixelSize(R.dimen.PaddingXXLarge);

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
				// An out-of-range position is caught and yields null instead of throwing;
				// getChildView would then fail on bean.name.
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

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Group headers are blank spacer views; the first group gets height 0, so the list
			// starts directly with its rows, and any later group gets a PaddingXXLarge gap.
			if (null == convertView) {
				convertView = new View(mActivity);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
			}

			AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
			params.height = (0 == groupPosition) ? 0 : groupHeight;
			convertView.setLayoutParams(params);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = mActivity.getLayoutInflater().inflate(R.layout.fragment_wealth_view_item, null);
				// The listener is attached only when a row is first inflated; a recycled view
				// keeps it, and the tag set below tells onClick which row it now shows.
				convertView.setOnClickListener(this);
			}

			int childCount = getChildrenCount(groupPosition);
			ItemBean bean = getChild(groupPosition, childPosition);
			TextView tv = (TextView) convertView.findViewById(R.id.fragment_wealth_title);
			tv.setText(bean.name);
			//当前余额
			TextView txt = (TextView) convertView.findViewById(R.id.fragment_wealth_total_info);
			if(bean.fragment == 345){
				try {
					if(mLoginedUser.getUserInfo() != null){
						// The balance is the logged-in user's "advance" value with 元 appended; a
						// failed JSON lookup is printed and leaves the text unchanged.
						String balance = mLoginedUser.getUserInfo().getString("advance");
						txt.setText(balance + "元");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				tv.setText(bean.name);
			}

			

			convertView.setTag(bean);
			// Background follows the row's place in its group: with three rows, position 0 is top,
			// 1 is middle and 2 is bottom, and a lone row gets the single background.
			if (0 == childPosition)
				convertView.setBackgroundResource((1 == childCount) ? R.drawable.account_login_list_single
						: R.drawable.account_login_list_topbg);
			else if (childPosition == childCount - 1)
				convertView.setBackgroundResource(R.drawable.account_login_list_bottombg);
			else
				convertView.setBackgroundResource(R.drawable.account_login_list_middlebg);

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public void onClick(View v) {
			// 进入子页面
			try {
				ItemBean bean = (ItemBean) v.getTag();
				// The title extra carries the row name, so the opened screen is titled like the
				// tapped row; any exception here is swallowed and the tap does nothing.
				if (bean.fragment != 290) {
					Intent intent = AgentActivity.intentForFragment(mActivity, bean.fragment)
							.putExtra("com.drararia.westore.EXTRA_TITLE", bean.name);
					if (bean.fragment == 296) {
						intent.putExtra("com.drararia.westore.EXTRA_VALUE", true);
					}
					mActivity.startActivity(intent);
				}
			} catch (Exception e) {
			}
		}
	}
}
