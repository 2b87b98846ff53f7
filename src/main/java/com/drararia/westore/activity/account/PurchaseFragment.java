/*
 * Lists the member's purchase orders in a pull-to-refresh list and loads them page by page from a
 * JSON API. loadNextPage advances mPageNum, clears the list on page 1, and starts a JsonTask
 * unless the known total is already held. PurchaseTask builds the request from mPageNum and
 * appends the returned "data" objects to purChaseList. Pull-to-refresh restarts at page 1, and
 * scrolling to within five rows of the end requests the next page while no task is running. Each
 * row shows the order id, the cost and a status text built from pay_status and ship_status.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseFragment extends BaseDoFragment{
	private JsonTask mTask;
	private BaseAdapter mPurChaseAdapter;
	private ArrayList<JSONObject> purChaseList = new ArrayList<JSONObject>();
	/**
	 * The last page requested; task_request reads it when the request is built.
	 */
	private int mPageNum;
	private PullToRefreshListView listView ;
	/**
	 * Starts at 1 so the first load goes ahead while the list is empty (1 > 0); after each
	 * response it holds the server's total_results.
	 */
	private int mTotalResult = 1;
	private View mEmptyView2;
	/**
	 * Scratch value, used only inside fillupItemView.
	 */
	private String state = null;
	/**
	 * String ids indexed by status code: pay_status 0 to 5 and ship_status 0 to 4.
	 */
	private int[] pay = {
				R.string.no_pay,R.string.yes_pay,R.string.pay_to_other,R.string.pay_part,R.string.part_tk,R.string.all_tk
		};
	private int[] ship = {
				R.string.no_ship,R.string.yes_ship,R.string.part_ship,R.string.ship_th,R.string.all_th
		};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.fragment_me_purchase);	
		rootView = inflater.inflate(R.layout.fragment_pur_chase, null);
		mEmptyView2 = inflater.inflate(R.layout.pull_to_refresh_emptyview, null);
		
		listView = (PullToRefreshListView) findViewById(R.id.purchase_list_item);
		mPurChaseAdapter = new PurChaseAdapter();  
		listView.getRefreshableView().setAdapter(mPurChaseAdapter);  
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override  
            public void onRefresh() {  
            	// Passing 0 makes mPageNum 1, which takes the reset branch in loadNextPage.
            	loadNextPage(0);
            }  

            @Override  
            public void onRefreshMore() {  
            }  
        });
		 listView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			 
			 @Override  
	            public void onScrollStateChanged(AbsListView view, int scrollState) {  
	            }  
		 
	            @Override  
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
	            	
	            	// Load the next page when close to the end of the list
	     			if (totalItemCount >= 5 &&  mTask != null) {
	    				if (!mTask.isExcuting) {
	    					if ((totalItemCount)
	    							- (firstVisibleItem + visibleItemCount) <= 5) {
	    						loadNextPage(mPageNum);
	    					}
	    				}
	    			}
	    				
	            }  
		 
		    });
		
		 // mPageNum starts at 0, so this first call requests page 1.
		 loadNextPage(mPageNum);
	}
	
	private void loadNextPage(int oldPageNum) {
		// Page 3 follows a call with 2; a call with 0 restarts at page 1.
		mPageNum = oldPageNum + 1;
		if (mPageNum == 1) {
			purChaseList.clear();
			mPurChaseAdapter.notifyDataSetChanged();
			listView.setRefreshing();
			
			mTotalResult = 1;
		}
		
		// Once the list holds total_results items (say 23 of 23), no request is made and mTask
		// keeps pointing to the finished task.
		if( mTotalResult >	purChaseList.size()){
			mTask = new JsonTask();
			Run.excuteJsonTask(mTask, new PurchaseTask());
		}
		
	}

	
	private class PurchaseTask implements JsonTaskHandler {
		// the task this request runs on; a later load replaces mTask
		private final JsonTask task = mTask;

		
		@Override
		public void task_response(String jstr) {
			// an answer to a load that a refresh replaced is dropped
			if (task != mTask)
				return;
			try{
		
				JSONObject json = new JSONObject(jstr);
				if (Run.checkRequestJson(mActivity, json)) {
					// optInt gives 0 when the key is missing, and 0 is never greater than the list
					// size, so paging stops.
					mTotalResult = json.optInt("total_results");
					JSONArray jarr = json.optJSONArray("data");
					if (null != jarr && jarr.length() > 0) {
						
						for (int i = 0,l = jarr.length();i < l;++i){
							purChaseList.add(jarr.getJSONObject(i));
						}
						mPurChaseAdapter.notifyDataSetChanged();
						
					}
				
				}
								
			}catch (Exception e) {
				e.printStackTrace();
			}finally {
				
				// In the finally block, so the refresh indicator stops even when parsing fails.
				listView.onRefreshComplete();
				
				ListView lv = listView.getRefreshableView();

				// Show the empty view as a header while there are no orders
				if (purChaseList.isEmpty()) {
					if (lv.getHeaderViewsCount() <= 0) {
						// The adapter is detached and reattached around addHeaderView, since older
						// ListView versions accept headers only before an adapter is set.
						lv.setAdapter(null);
						lv.addHeaderView(mEmptyView2);
						lv.setAdapter(mPurChaseAdapter);
					}
				}else {
					lv.removeHeaderView(mEmptyView2);
				}
			}
		}

		@Override
		public JsonRequestBean task_request() {
			// page_no takes mPageNum as it stands when the request is built.
			return new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.member.get_member_purchase")
					.addParams("page_no", String.valueOf(mPageNum));
		}
	}
	
	private class PurChaseAdapter extends BaseAdapter implements View.OnClickListener{
		private LayoutInflater inflater = mActivity.getLayoutInflater();
		
		@Override
		public int getCount() {
			return purChaseList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return purChaseList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (null == convertView) {
				convertView = inflater.inflate(R.layout.fragment_pur_list_item, null);
				convertView.setOnClickListener(this);
			}
			
			JSONObject item = getItem(position);			
			convertView.setTag(item);
			
			fillupItemView(convertView, item);
			return convertView;
		}
		
		@Override
		public void onClick(View v) {
			// The tag is the row's order JSON, set in getView.
			JSONObject item = (JSONObject) v.getTag();
			if(v.getId()==R.id.fragment_list_pur_btn){
				 startActivity(AgentActivity
						.intentForFragment(mActivity, 361).putExtra("com.drararia.westore.EXTRA_CLASS_ID",item.optString("order_id")));
			}
		
		}
			
	}
	
	private void fillupItemView(View v,JSONObject all){
		
		try{
			TextView NoTxt  	= (TextView) v.findViewById(R.id.pur_no);
			TextView MoneyTxt  	= (TextView) v.findViewById(R.id.pur_money);
			TextView StateTxt  	= (TextView) v.findViewById(R.id.pur_state);
			
			NoTxt.setText(all.getString("order_id"));
			MoneyTxt.setText(all.getString("cost_item"));
			
			// getInt throws on a missing field; the catch below leaves the row's earlier texts in
			// place.
			int payState = all.getInt("pay_status");
			int shipState = all.getInt("ship_status");
			
			// For example, pay_status 1 and ship_status 0 join the yes_pay and no_ship strings
			// with a comma. A negative code shows the fixed completed text, and a code past the
			// end of its array throws and is caught.
			if(payState >=0 && shipState >=0){
				state = mActivity.getString(pay[payState])+","+mActivity.getString(ship[shipState]);
			}else{
				state = "已完成";
			}
			StateTxt.setText(state);
		
		}catch (Exception e) {
			e.printStackTrace();
		}
	
	}
}
