/*
 * Shows two paged lists of sales records fetched as JSON, platform sales and offline sales, in one
 * pull-to-refresh list whose adapter is swapped when a radio button is picked. loadNextPage
 * decides whether to request a page and stores the page number and list type in shared fields. The
 * task handlers read mPageNum when building the request, append returned items to pList or oList,
 * and refresh the matching adapter. mTask lets each handler drop answers from superseded loads,
 * and mTotalResult from the last answer stops paging once the list holds that many items.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesFragment extends BaseDoFragment implements
		CompoundButton.OnCheckedChangeListener{
	
	private BaseAdapter salesAdapter,offlineAdapter;
	private PullToRefreshListView listView;
	private ArrayList<JSONObject> pList = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> oList = new ArrayList<JSONObject>();
	/**
	 * Starts at 1, above an empty list's size of 0, so the first request is always sent; each
	 * answer replaces it with total_results, and loading page 1 resets it to 1.
	 */
	private int mTotalResult = 1;
	/**
	 * Placeholder added as a list header while the active list has no items.
	 */
	private View mEmptyView2;
	RadioGroup platform,purchase;
	/**
	 * Latest task started by loadNextPage; handlers compare against it to drop stale answers, and
	 * the scroll listener checks it to avoid overlapping loads.
	 */
	private JsonTask mTask;
	/**
	 * Number of the last page requested, 0 before the first load; task_request reads it when the
	 * request is built.
	 */
	private int mPageNum;
	/**
	 * 1 for the platform list, 2 for the offline one; pull-to-refresh reloads whichever list was
	 * loaded last.
	 */
	private int mListType = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.fragment_me_sales);
		
		rootView = inflater.inflate(R.layout.fragment_sales_item, null);
		
		mEmptyView2 = inflater.inflate(R.layout.pull_to_refresh_emptyview, null);
		
		((RadioButton)findViewById(R.id.sales_platform_list)).setOnCheckedChangeListener(this);
		((RadioButton)findViewById(R.id.offline_purchase_list)).setOnCheckedChangeListener(this);
		
		platform = (RadioGroup)findViewById(R.id.fragment_sales_platform_list);
		purchase = (RadioGroup)findViewById(R.id.fragment_offline_purchase_list);
		
		listView = (PullToRefreshListView) findViewById(R.id.sales_list_listview);
		
		salesAdapter = new PlatformAdapter();
		
		listView.getRefreshableView().setAdapter(salesAdapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefreshMore() {
			}

			@Override
			public void onRefresh() {
				// Passing 0 makes the next page 1, which clears the active list and restarts
				// paging.
				loadNextPage(0,mListType);
			}
		});
		
		listView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// With fewer than five rows, scrolling requests no further pages.
				if (totalItemCount < 5)
					return;
				
				// only load more once a previous task exists and has finished
				if (mTask == null || mTask.isExcuting) {
					return;
				}
				
				final int loadMoreNum = 5;
				final int lastItemIndex = (totalItemCount - loadMoreNum);
				// For example, with 20 rows lastItemIndex is 15; when the first visible row is 8
				// and 7 rows are visible, 15 - 15 = 0, so the next page is requested.
				if ((lastItemIndex - (firstVisibleItem + visibleItemCount)) <= 0) {
					loadNextPage(mPageNum,mListType);
				}
				
			}
		});

		// mPageNum is still 0 here, so this requests page 1 of the platform list.
		loadNextPage(mPageNum,1);
	}
	
	/**
	 * Requests page oldPageNum + 1 of one list: listType 1 means the platform list (pList), any other
	 * value the offline list (oList). For example, loadNextPage(0,1) starts page 1 of the platform
	 * list.
	 */
	private void loadNextPage(int oldPageNum,int listType) {
		mPageNum = oldPageNum + 1;
		mListType = listType;
		// Page 1 empties the list and shows the refresh indicator first; for listType 2,
		// offlineAdapter must already exist, which onCheckedChanged ensures by creating it before
		// this call.
		if (mPageNum == 1) {
			if(listType==1){
				pList.clear();
				salesAdapter.notifyDataSetChanged();
				listView.setRefreshing();
			}else{
				oList.clear();
				offlineAdapter.notifyDataSetChanged();
				listView.setRefreshing();
			}
			mTotalResult = 1;
		}
		// A request is only sent while mTotalResult, the total of the last answer, is larger than the
		// list's size.
		if(listType==1){
			// For example, after an answer with total_results 23 and 10 items in pList, 23 > 10
			// sends the next page; once pList holds 23, nothing is sent. A missing total_results
			// gives 0 and stops paging.
			if (mTotalResult > pList.size()) {
				mTask = new JsonTask();
				Run.excuteJsonTask(mTask, new PlatFormTask());
			}
		}else{
			if (mTotalResult > oList.size()) {
				mTask = new JsonTask();
				Run.excuteJsonTask(mTask, new OfflineTask());
			}
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking a button also fires this listener; only the newly checked one acts.
		if (!isChecked) return;
		listView.getRefreshableView().setAdapter(null);	
		if (buttonView.getId() == R.id.sales_platform_list) {
				salesAdapter = new PlatformAdapter();
				platform.setVisibility(View.GONE);
				purchase.setVisibility(View.VISIBLE);
				loadNextPage(0,1);
				listView.getRefreshableView().setAdapter(salesAdapter);				
		}else if(buttonView.getId() == R.id.offline_purchase_list){
			// Created before loadNextPage(0,2), which calls its notifyDataSetChanged.
			offlineAdapter = new OfflineAdapter();
			platform.setVisibility(View.VISIBLE);
			purchase.setVisibility(View.GONE);
			loadNextPage(0,2);
			listView.getRefreshableView().setAdapter(offlineAdapter);	
		}
	}
	
	/**
	 * Built right after loadNextPage assigns mTask, so task holds that load's task.
	 */
	private  class PlatFormTask implements JsonTaskHandler{
		// the task this request runs on; a later load replaces mTask
		private final JsonTask task = mTask;

		@Override
		public void task_response(String json_str) {
			// an answer to a load that a tab switch or refresh replaced is dropped
			if (task != mTask)
				return;

			try {
				JSONObject all = new JSONObject(json_str);

				// A failed check leaves the list unchanged; the finally block still ends the
				// refresh.
				if (!Run.checkRequestJson(mActivity, all))
					return;
				mTotalResult = all.optInt("total_results");

				JSONArray data = all.optJSONArray("data");

				if (data == null || data.length() <= 0)
					return;

				for (int i = 0; i < data.length(); i++) {
					// getJSONObject throws on an entry that is not an object, ending the loop
					// before the adapter is notified; items already added stay.
					pList.add(data.getJSONObject(i));
				}
				
				salesAdapter.notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every outcome, including the early returns above.
				listView.onRefreshComplete();
				ListView lv = listView.getRefreshableView();
				if (pList.isEmpty()) {
					// 空
					if (lv.getHeaderViewsCount() <= 0) {
						lv.setAdapter(null);
						lv.addHeaderView(mEmptyView2);
						lv.setAdapter(salesAdapter);
					}
				} else {
					lv.removeHeaderView(mEmptyView2);
				}
			}
		}

		@Override
		public JsonRequestBean task_request() {
			// Reads mPageNum when the request is built, so it carries the page set by the
			// loadNextPage call that started this task.
			return new JsonRequestBean("http://www.shop.example/index.php/api",
					"mobileapi.member.get_member_sale").addParams("page_no", String.valueOf(mPageNum));
		}
		
	}
	
	private  class OfflineTask implements JsonTaskHandler{
		// the task this request runs on; a later load replaces mTask
		private final JsonTask task = mTask;

		@Override
		public void task_response(String json_str) {
			// an answer to a load that a tab switch or refresh replaced is dropped
			if (task != mTask)
				return;

			try {
				JSONObject all = new JSONObject(json_str);

				if (!Run.checkRequestJson(mActivity, all))
					return;
				mTotalResult = all.optInt("total_results");

				JSONArray data = all.optJSONArray("data");

				if (data == null || data.length() <= 0)
					return;

				for (int i = 0; i < data.length(); i++) {
					// optJSONObject yields null for an entry that is not an object, and that null
					// is still added to oList.
					oList.add(data.optJSONObject(i));
				}
				
				offlineAdapter.notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				listView.onRefreshComplete();
				ListView lv = listView.getRefreshableView();
				if (oList.isEmpty()) {
					// 空
					if (lv.getHeaderViewsCount() <= 0) {
						lv.setAdapter(null);
						lv.addHeaderView(mEmptyView2);					
						lv.setAdapter(offlineAdapter);
					}
					onResume();
				} else {
					lv.removeHeaderView(mEmptyView2);
				}
			}
		}

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://www.shop.example/index.php/api",
					"mobileapi.member.get_member_linesale").addParams("page_no", String.valueOf(mPageNum));
		}
		
	}
	
	 private class PlatformAdapter extends BaseAdapter{
		
		/**
		 * Taken from mActivity when the adapter is constructed.
		 */
		private LayoutInflater inflater = mActivity.getLayoutInflater();

		public PlatformAdapter() {
		}

		@Override
		public int getCount() {
			return pList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return pList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView==null){
				// Recycled rows are reused; fillupItemView overwrites their text.
				convertView = inflater.inflate(R.layout.fragment_sale_list_item, null);
			}
			
			fillupItemView(convertView, getItem(position));
			return convertView;
		}		
	}
	
	 private class OfflineAdapter extends BaseAdapter{
			
			private LayoutInflater inflater = mActivity.getLayoutInflater();

			public OfflineAdapter() {
			}

			@Override
			public int getCount() {
				return oList.size();
			}

			@Override
			public JSONObject getItem(int position) {
				return oList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if(convertView==null){
					// Offline rows use their own layout but are filled by fillupItemView, which
					// expects txt1 to txt4 in it.
					convertView = inflater.inflate(R.layout.fragment_list_view_item, null);
				}
				fillupItemView(convertView, getItem(position));
				return convertView;
			}		
		}
	
	/**
	 * Writes an item's show_name, order_id, gongxian and time into txt3, txt1, txt2 and txt4.
	 */
	private void fillupItemView(View itemView,JSONObject all){
		try {
			TextView ddTxt = (TextView)itemView.findViewById(R.id.txt1);
			TextView yjTxt = (TextView)itemView.findViewById(R.id.txt2);
			TextView nameTxt = (TextView)itemView.findViewById(R.id.txt3);
			TextView dateTxt = (TextView)itemView.findViewById(R.id.txt4);
			
			// A JSON null makes optString return the text "null", so such records get the fixed
			// placeholder; a missing key gives an empty string, shown as is.
			if("null".equals(all.optString("show_name"))){
				nameTxt.setText("匿名");
			}else{
				nameTxt.setText(all.optString("show_name"));
			}	
			// getString throws on a missing key; the catch then leaves this field and the ones
			// after it unchanged.
			ddTxt.setText(all.getString("order_id"));
			yjTxt.setText(all.getString("gongxian"));
			dateTxt.setText(all.getString("time"));
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blanks the four text fields of a row.
	 */
	private void fillupItemViewOff(View itemView,JSONObject all){
		try {
			TextView ddTxt = (TextView)itemView.findViewById(R.id.txt1);
			TextView yjTxt = (TextView)itemView.findViewById(R.id.txt2);
			TextView nameTxt = (TextView)itemView.findViewById(R.id.txt3);
			TextView dateTxt = (TextView)itemView.findViewById(R.id.txt4);
			ddTxt.setText("");
			yjTxt.setText("");
			nameTxt.setText("");
			dateTxt.setText("");
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
