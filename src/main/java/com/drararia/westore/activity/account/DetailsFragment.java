/*
 * Shows an account details screen as an expandable list of two groups of rows, each row an
 * ItemBean holding a label and an integer fragment code. onCreate fills mGroupList with the two
 * fixed arrays; init inflates the layout and attaches a GroupAdapter, and onResume attaches a
 * fresh adapter and starts RealNameTask, whose response updates the shared state and realName
 * fields and asks the adapter to redraw. The adapter chooses what each row shows from its fragment
 * code, reading the logged-in user for the account name and phone, while group headers are blank
 * spacer views. Groups cannot be collapsed because group clicks are consumed and every group is
 * expanded after each adapter is set.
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
import android.widget.ImageView;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsFragment extends BaseDoFragment {
	
    private ExpandableListView mListView;
	private BaseExpandableListAdapter groupAdapter;
    /**
     * First group; getChildView shows realName for code 353 and the account name for code 343.
     */
    private ItemBean[] group = { new ItemBean("姓名", 353), new ItemBean("账户名", 343), };
  	/**
  	 * Second group; getChildView shows the check status for code 356 and the masked phone for code
  	 * 357, and onClick passes each code to AgentActivity.intentForFragment.
  	 */
  	private ItemBean[] group1 = { new ItemBean("实名认证", 356), new ItemBean("绑定手机", 357), };
    /**
     * Groups in display order; the index in this list is the groupPosition the adapter receives,
     * so group 0 gets the zero-height header.
     */
    private ArrayList<ItemBean[]> mGroupList = new ArrayList<ItemBean[]>();
    private LoginedUser mLoginedUser;
    /**
     * is_checked value from the last RealNameTask response; row 356 shows one fixed text when it
     * is 1 and another for any other value.
     */
    private int state = 0;
    /**
     * Text shown in row 353; starts as the same placeholder used for state 0 and is replaced by
     * real_name when state is 1.
     */
    private String realName = "未认证";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		// The groups must be in place before an adapter is built, since getGroupCount and the
		// expand loops read this list.
		mGroupList.add(group);
		mGroupList.add(group1);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Starts the real-name lookup each time the fragment resumes; its response redraws through
        // whichever groupAdapter is current when it arrives.
        Run.excuteJsonTask(new JsonTask(), new RealNameTask());
        // A new adapter resets the list's groups, so the click listener and expansion are applied
        // again below, as init does.
        groupAdapter = new GroupAdapter();
        mListView.setAdapter(groupAdapter);
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
    		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
    			// Returning true consumes the click, so tapping a group header never collapses it.
    			return true;
            }
        });
        int c = mGroupList.size();
        for (int i = 0; i < c; i++) {
            mListView.expandGroup(i);
        }
    }
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.account_details);
		rootView = inflater.inflate(R.layout.fragment_user_details_item, null);
		mListView = (ExpandableListView) findViewById(android.R.id.list);
		groupAdapter = new GroupAdapter();
        mListView.setAdapter(groupAdapter);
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
	
	/**
	 * Fetches the user's real-name check; task_request shows a cancelable loading dialog and
	 * task_response hides it before parsing.
	 */
	private class RealNameTask implements JsonTaskHandler {
		
		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			return new JsonRequestBean("http://www.shop.example/index.php/api",
					"mobileapi.member.get_check_rel_membername");
		}
		
		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject root = new JSONObject(json_str);
				// When checkRequestJson returns false nothing changes and the rows keep their
				// previous text.
				if(!Run.checkRequestJson(mActivity, root))
					return;
				// Each entry of data overwrites state and realName, so with several entries the
				// last one wins; a missing data array leaves both unchanged.
				JSONArray list = root.optJSONArray("data");
				if(null != list) {
					for(int i = 0;i < list.length();i++) {
						JSONObject jo = list.getJSONObject(i);
						state = jo.getInt("is_checked");
						// Example: is_checked 1 shows real_name, 0 restores the placeholder, and
						// any other value such as 2 shows a third fixed text.
						if(state == 1) {
							realName = jo.getString("real_name");
						}else if (state == 0) {
							realName = "未认证";
						}else {
							realName = "审核未通过";
						}
						groupAdapter.notifyDataSetChanged();
					}
				}
			}catch (Exception e) {
				// A malformed response or missing key is only logged; the dialog is already hidden
				// by then.
				e.printStackTrace();
			}
		}
	}

	/**
	 * One row: name is the label shown and passed as the title extra, fragment is the code that
	 * picks the row's content and the screen onClick opens.
	 */
	private class ItemBean {
		public String name;
		public int fragment;

		public ItemBean(String name, int fragment) {
			super();
			this.name = name;
			this.fragment = fragment;
		}
	}

	/**
	 * Serves mGroupList to the list view and is itself the click listener of every inflated child
	 * row, which finds its ItemBean through the view tag.
	 */
	private class GroupAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

		private Resources res = mActivity.getResources();
		/**
		 * Height of the spacer header shown above every group except the first.
		 */
		private int groupHeight = res.getDimensionPixelSize(R.dimen.PaddingXXLarge);

		public GroupAdapter() {
			super();
		}

		@Override
		public ItemBean getChild(int groupPosition, int childPosition) {
			// An out-of-range position is swallowed and yields null.
			ItemBean bd = null;
			try {
				bd = mGroupList.get(groupPosition)[childPosition];
			} catch (Exception e) {
			}
			return bd;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The listener is attached only when inflating; recycled views keep it, and the
				// tag set below tells onClick which row was tapped.
				convertView = mActivity.getLayoutInflater().inflate(R.layout.fragment_wealth_view_item, null);
				convertView.setOnClickListener(this);
			}

			int groupSize = getChildrenCount(groupPosition);
			ItemBean item = getChild(groupPosition, childPosition);

			TextView tv = (TextView) convertView.findViewById(R.id.fragment_wealth_title);
			tv.setText(item.name);
			ImageView next = (ImageView) convertView.findViewById(R.id.next_fragment);
			TextView info = (TextView) convertView.findViewById(R.id.fragment_wealth_total_info);
			// Branch on the row's code: 353 and 343 show text with no arrow, 357 and 356 show text
			// and leave the arrow as the view had it, and any other code shows only the arrow.
			if(item.fragment == 353) {
				info.setVisibility(View.VISIBLE);
				next.setVisibility(View.GONE);
				info.setText(realName);
			}else {
				if(item.fragment == 343) {
					info.setVisibility(View.VISIBLE);
					next.setVisibility(View.GONE);
					// The stored username is preferred, the name field of the user info is the
					// fallback, and with no user info the text is left as the recycled view had
					// it.
					if(null != mLoginedUser.getUserInfo()) {
						try {
							if(null != mLoginedUser.getUsername()) {
								info.setText(mLoginedUser.getUsername());
							}else {
								info.setText(mLoginedUser.getUserInfo().getString("name"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else {
					if(item.fragment == 357) {
						info.setVisibility(View.VISIBLE);
						mLoginedUser.getPhone();
						if(null != mLoginedUser.getPhone()) {
							// Keeps the first three characters and everything from index 7, e.g.
							// 12345678901 becomes 123****8901.
							String phone = mLoginedUser.getPhone();
							// mask the middle digits of the phone number
							phone =  phone.substring(0, 3) + "****" + phone.substring(7, phone.length()); 
							info.setText(phone);
						}else if(null != mLoginedUser.getUserInfo()) {
							try {
								String phones = mLoginedUser.getUserInfo().getString("mobile");
								phones =  phones.substring(0, 3) + "****" + phones.substring(7, phones.length());
								info.setText(phones);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}else {
						if(item.fragment == 356) {
							info.setVisibility(View.VISIBLE);
							if(state == 1)
								info.setText("已认证");
							else
								info.setText("未认证");
						}else {
							info.setVisibility(View.GONE);
							next.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			// The tag is reset on each bind so a recycled view clicks through to the row it now
			// shows.
			convertView.setTag(item);

			// A lone child gets the single background, otherwise the first is top, the last bottom
			// and the rest middle; e.g. in a group of 2, child 0 is top and child 1 bottom.
			if (childPosition == 0) {
				convertView.setBackgroundResource(groupSize == 1 ? R.drawable.account_login_list_single : R.drawable.account_login_list_topbg);
			} else {
				if (childPosition == groupSize - 1) {
					convertView.setBackgroundResource(R.drawable.account_login_list_bottombg);
				} else {
					convertView.setBackgroundResource(R.drawable.account_login_list_middlebg);
				}
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			try {
				ItemBean item = (ItemBean) v.getTag();
				// Code 290 opens nothing; other codes start AgentActivity for that code with the
				// row name as title, and 296 also gets a true value extra. Any failure, including
				// a row with no tag, is swallowed.
				if (item.fragment != 290) {
					Intent intent = AgentActivity.intentForFragment(mActivity, item.fragment)
							.putExtra("com.drararia.westore.EXTRA_TITLE", item.name);
					if (item.fragment == 296) {
						intent.putExtra("com.drararia.westore.EXTRA_VALUE", true);
					}
					mActivity.startActivity(intent);
				}
			} catch (Exception ex) {
			}
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mGroupList.get(groupPosition).length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Headers carry no data, so there is no group object.
			return null;
		}

		@Override
		public int getGroupCount() {
			return mGroupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new View(mActivity);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
			}

			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
			// Headers only space groups apart: the first is 0 pixels high, later ones groupHeight.
			lp.height = groupPosition == 0 ? 0 : groupHeight;
			convertView.setLayoutParams(lp);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Taps still reach onClick because each row view has its own click listener.
			return false;
		}
	}
}
