/*
 * Shows a settings list of two fixed groups of labelled rows in an ExpandableListView, with every
 * group kept expanded and each header reduced to a spacer. onCreate fills mGroupList from the two
 * arrays, and if the user is not logged in it also starts an activity for fragment 262. init
 * inflates the layout and binds a GroupAdapter, and onResume binds a fresh adapter and expands the
 * groups again. Each row view carries its ItemBean as its tag. The adapter's onClick reads that
 * tag and builds an AgentActivity intent for the row's fragment id, with the row name as the
 * title.
 */
package com.drararia.westore.activity.account;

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
import com.drararia.westore.activity.AgentActivity;

import java.util.ArrayList;

/**
 * Settings screen built from fixed groups of ItemBean rows. Tapping a row opens the fragment whose
 * id the row carries.
 */
public class PersonalSettingFragment extends BaseDoFragment {

	private ExpandableListView mListView;
	/**
	 * Read in onCreate, and consulted by getChildView each time the 278 row is bound.
	 */
	private LoginedUser mLoginedUser;
	
	/**
	 * Pairs a row label with the fragment id that is passed to AgentActivity.intentForFragment
	 * when the row is tapped.
	 */
	private class ItemBean {
		public int fragment;
		public String name;

		public ItemBean(String name, int fragment) {
			this.name = name;
			this.fragment = fragment;
		}
	}


	private ItemBean group1[] = { 
			new ItemBean("昵称",278),	
			new ItemBean("账户详情",339),	
	};
	
	private ItemBean group2[] = { 
			new ItemBean("密码管理",277),	
			
	};
	
	/**
	 * The list index is the group position the adapter uses. It is filled only in onCreate, and
	 * the expandGroup loops in init and onResume read its size.
	 */
	private ArrayList<ItemBean[]> mGroupList = new ArrayList<ItemBean[]>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		
		mGroupList.add(group1);
		mGroupList.add(group2);
		// The login screen is started with request code 17 after both groups are added, so the
		// settings list is still built behind it.
		if (!mLoginedUser.isLogined()) {
			startActivityForResult(AgentActivity.intentForFragment(
					mActivity, 262), 17);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A new adapter makes the list bind its rows again, so the 278 row reads the username or
		// user info from mLoginedUser afresh.
		mListView.setAdapter(new GroupAdapter());
		// Groups are always expanded; header clicks are consumed
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		// Runs after setAdapter so it acts on the adapter just set; with two groups it expands
		// positions 0 and 1.
		for (int i = 0, ii = mGroupList.size(); i < ii; ++i) {
			mListView.expandGroup(i);
		}			
	}
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.fragment_personal);
		
		rootView=inflater.inflate(R.layout.fragment_account_setting, null);
	
		mListView=(ExpandableListView)findViewById(android.R.id.list);
		mListView.setAdapter(new GroupAdapter());
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Consumes header clicks here as well, so the groups expanded below cannot be
				// collapsed.
				return true;
			}
		});
		for (int i = 0, ii = mGroupList.size(); i < ii; ++i) {
			mListView.expandGroup(i);
		}			
	
	}
	
	private class GroupAdapter extends BaseExpandableListAdapter  implements View.OnClickListener{

		private Resources res = mActivity.getResources();
		/**
		 * Pixel height of every spacer header except the first.
		 */
		private int groupHeight = res
				.getDimensionPixelSize(R.dimen.PaddingXXLarge);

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
			// The header views never read group data, so no group object is needed.
			return null;
		}
		@Override
		public ItemBean getChild(int groupPosition, int childPosition) {
			// An index outside the group's array is caught and yields null instead of an
			// exception.
			ItemBean cb = null;
			try {
				cb = mGroupList.get(groupPosition)[childPosition];
			} catch (Exception e) {
			}
			return cb;
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids repeat across groups (both groups have a child 0), which goes with
			// hasStableIds returning false.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = new View(mActivity);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, 0));
			}

			// Group headers act only as spacers between the child blocks
			AbsListView.LayoutParams lps = (AbsListView.LayoutParams) convertView.getLayoutParams();
			// Group 0 gets height 0, so the list starts flush with its first row, while group 1
			// gets PaddingXXLarge as the gap above the password row.
			lps.height = groupPosition != 0 ? groupHeight : 0;
			convertView.setLayoutParams(lps);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = mActivity.getLayoutInflater().inflate(
						R.layout.fragment_wealth_view_item, null);
				// The listener is attached once per inflated row, and onClick reads the ItemBean
				// back from the tag. That is why setTag below runs on every bind.
				convertView.setOnClickListener(this);
			}

			// count picks the background. Group 2 has one row, so position 0 with count 1 gets the
			// single background, and group 1's two rows get the top and then the bottom
			// background.
			int count = getChildrenCount(groupPosition);
			ItemBean cb = getChild(groupPosition, childPosition);
			TextView tv = (TextView) convertView
					.findViewById(R.id.fragment_wealth_title);
			tv.setText(cb.name);
			// Only the 278 row shows a value: the username first, otherwise "name" from the user
			// info. The shown name is also stored under tag_spec_id for onClick.
			if (cb.fragment == 278) {
				TextView txt = (TextView) convertView
				.findViewById(R.id.fragment_wealth_total_info);
				txt.setVisibility(View.VISIBLE);
				if (mLoginedUser.getUsername() != null) {
					txt.setText(mLoginedUser.getUsername());
					convertView.setTag(R.id.tag_spec_id, mLoginedUser.getUsername());
				} else if (mLoginedUser.getUserInfo() != null) {
					// If the "name" key is missing, getString throws and the exception is caught,
					// so the row keeps whatever text it already held.
					try {
						txt.setText(mLoginedUser.getUserInfo().getString("name")
								.toString());
						convertView.setTag(R.id.tag_spec_id,mLoginedUser.getUserInfo().getString("name"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			
			}
			// The unkeyed tag is separate from the tag_spec_id tag, and onClick casts it back to
			// ItemBean.
			convertView.setTag(cb);
			if (childPosition == 0) {
				convertView
						.setBackgroundResource(count == 1 ? R.drawable.account_login_list_single
								: R.drawable.account_login_list_topbg);
			} else if (childPosition == count - 1) {
				convertView
						.setBackgroundResource(R.drawable.account_login_list_bottombg);
			} else {
				convertView
						.setBackgroundResource(R.drawable.account_login_list_middlebg);
			}
			return convertView;
		}
		
		@Override
		public void onClick(View v) {
			// Any failure while building or starting the intent is silently ignored.
			try {
				ItemBean cb = (ItemBean) v.getTag();
				// The name stored under tag_spec_id goes out as EXTRA_FILE_NAME.
				if (cb.fragment == 278) {
					Intent it = AgentActivity
							.intentForFragment(mActivity, cb.fragment)
							.putExtra("com.drararia.westore.EXTRA_TITLE", cb.name);
					// This is null when neither a username nor a "name" value was available at
					// bind time.
					it.putExtra("com.drararia.westore.EXTRA_FILE_NAME", (String)v.getTag(R.id.tag_spec_id));
					mActivity.startActivity(it);
				} else {
					Intent it = AgentActivity
							.intentForFragment(mActivity, cb.fragment)
						.putExtra("com.drararia.westore.EXTRA_TITLE", cb.name);
					// Rows other than 278 and 296 carry only the title extra.
					if (cb.fragment == 296) {
						it.putExtra("com.drararia.westore.EXTRA_VALUE", true);
					}
					mActivity.startActivity(it);
				}
			} catch (Exception e) {
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable through the list; taps reach the per-view OnClickListener
			// instead.
			return false;
		}

	}

}
