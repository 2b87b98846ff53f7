/*
 * Shows a paged, sortable list of members from get_member_bedistributor, each row with its show
 * name, order count, sales total and gongxian value. init wires three sort tabs, pull-to-refresh
 * and a scroll listener to loadNextPage. loadNextPage advances mPageNum, clears the list when
 * starting again at page 1, and starts a DistriTask only while the server total exceeds the rows
 * held. DistriTask reads mPageNum and mSortKey when it builds its request and appends the rows to
 * mDistributors, which the adapter renders directly. mTask tracks the latest load: scrolling waits
 * while it runs, and replies from loads that were replaced are dropped.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetailTraderFragment extends BaseDoFragment {

	private PullToRefreshListView mDistListView;
	private BaseAdapter mDistributorAdapter;
	private ArrayList<JSONObject> mDistributors = new ArrayList<JSONObject>();
	/**
	 * The last page requested, counted from 1; it is 0 before the first load, and loadNextPage(0)
	 * always restarts at page 1.
	 */
	private int mPageNum;
	/**
	 * Starts at 1 so the first load passes the check in loadNextPage (1 > 0 rows); each reply then
	 * replaces it with total_results.
	 */
	private int mTotalResult = 1;
	private JsonTask mTask;
	private View mEmptyView2;
	private ViewGroup orderGroup, salesGroup, butionGroup;
	private TextView orderText, salesText, butionText;
	/**
	 * Null until a tab is tapped, then a value such as "order_num desc"; it is sent as orderby
	 * only when non-empty.
	 */
	private String mSortKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.fragment_me_retail_trader);
		rootView = inflater.inflate(R.layout.fragment_my_distance, null);
		mEmptyView2 = inflater.inflate(R.layout.pull_to_refresh_emptyview,
				null);

		// searchOnClickListener is set below on these same views, replacing the fragment as their
		// listener, so it alone handles tab taps.
		rootView.findViewById(R.id.goods_list_order_number).setOnClickListener(
				this);
		rootView.findViewById(R.id.goods_list_sales_number).setOnClickListener(
				this);
		rootView.findViewById(R.id.goods_list_bution_value).setOnClickListener(
				this);
		mDistListView = (PullToRefreshListView) findViewById(R.id.customer_list_list_view);
		orderGroup = (ViewGroup) findViewById(R.id.goods_list_order_number);
		salesGroup = (ViewGroup) findViewById(R.id.goods_list_sales_number);
		butionGroup = (ViewGroup) findViewById(R.id.goods_list_bution_value);
		// Each tab's label is taken as its group's first child.
		orderText = (TextView) orderGroup.getChildAt(0);
		salesText = (TextView) salesGroup.getChildAt(0);
		butionText = (TextView) butionGroup.getChildAt(0);
		orderGroup.setOnClickListener(searchOnClickListener);
		salesGroup.setOnClickListener(searchOnClickListener);
		butionGroup.setOnClickListener(searchOnClickListener);
		mDistributorAdapter = new DistributorGridAdapter();
		mDistListView.getRefreshableView().setAdapter(mDistributorAdapter);
		mDistListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefreshMore() {
					}

					@Override
					public void onRefresh() {
						loadNextPage(0);
					}
				});
		mDistListView.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

					}

					// Example: with 20 items, the first visible at 12 and 4 visible, 20 - 16 = 4 ≤
					// 5, so the next page loads. mTask must be non-null and idle, so at most one
					// scroll-triggered request runs at a time.
					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Load the next page when close to the end of the list
						if (totalItemCount >= 5 && mTask != null
								&& !mTask.isExcuting
								&& totalItemCount - (firstVisibleItem + visibleItemCount) <= 5) {
							loadNextPage(mPageNum);
						}
					}
				});

		// mPageNum is 0 here, so this requests page 1.
		loadNextPage(mPageNum);
	}

	/**
	 * Clears every tab's selection and selects the tapped one. Tapping a tab whose key is
	 * currently "X desc" switches it to "X asc" with the ascending arrow; any other state sets "X
	 * desc". Either way the list reloads from page 1.
	 */
	private View.OnClickListener searchOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			orderText.setSelected(false);
			salesText.setSelected(false);
			butionText.setSelected(false);

			if (v == orderGroup) {
				orderText.setSelected(true);

				if (TextUtils.equals("order_num desc", mSortKey)) {
					orderText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.goods_list_topbar_arrow_asc, 0);
					mSortKey = "order_num asc";
				} else {
					orderText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.goods_list_topbar_arrow, 0);
					mSortKey = "order_num desc";
				}

			} else if (v == salesGroup) {
				salesText.setSelected(true);

				if (TextUtils.equals("sale_total desc", mSortKey)) {
					salesText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.goods_list_topbar_arrow_asc, 0);
					mSortKey = "sale_total asc";
				} else {
					salesText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.goods_list_topbar_arrow, 0);
					mSortKey = "sale_total desc";
				}

			} else if (v == butionGroup) {
				butionText.setSelected(true);

				if (TextUtils.equals("gongxian desc", mSortKey)) {
					butionText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.goods_list_topbar_arrow_asc, 0);
					mSortKey = "gongxian asc";
				} else {
					butionText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.goods_list_topbar_arrow, 0);
					mSortKey = "gongxian desc";
				}

			}
			loadNextPage(0);
		}
	};

	/**
	 * Example: page 1 returned 20 rows with total_results 45, so loadNextPage(1) sets page 2 and,
	 * since 45 > 20, sends a request. Once 45 rows are held, later calls still raise mPageNum but
	 * send nothing.
	 */
	private void loadNextPage(int oldPageNum) {
		mPageNum = oldPageNum + 1;
		// A restart empties the list and resets mTotalResult to 1, so the first-page request is
		// always sent whatever the earlier total was.
		if (mPageNum == 1) {
			mDistributors.clear();
			mDistributorAdapter.notifyDataSetChanged();
			mDistListView.setRefreshing();
			mTotalResult = 1;
		}
		if (mTotalResult > mDistributors.size()) {
			// mTask is replaced before DistriTask is built, so the new handler's task field
			// captures this same task.
			mTask = new JsonTask();
			Run.excuteJsonTask(mTask, new DistriTask());
		}
	}

	/**
	 * A show_name whose text is "null", which getString returns for a JSON null, is replaced by a
	 * fixed label. A missing key throws, and the fields after it keep the text a recycled row
	 * already had.
	 */
	private void fillupItemView(View view, JSONObject json) {
		try {
			TextView name = (TextView) view.findViewById(R.id.txt1);
			TextView order = (TextView) view.findViewById(R.id.txt2);
			TextView sales = (TextView) view.findViewById(R.id.txt3);
			TextView value = (TextView) view.findViewById(R.id.txt4);
			if ("null".equals(json.getString("show_name"))) {
				name.setText("匿名");
			} else {
				name.setText(json.getString("show_name"));
			}
			order.setText(json.getString("order_num"));
			sales.setText(json.getString("sale_total"));
			value.setText(json.getString("gongxian"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class DistriTask implements JsonTaskHandler {
		// the task this request runs on; a later load replaces mTask
		private final JsonTask task = mTask;

		@Override
		public JsonRequestBean task_request() {
			// The request is built when the task takes it, so it uses the mPageNum and mSortKey
			// current at that moment.
			JsonRequestBean bean = new JsonRequestBean("https://www.shop.example/index.php/api",
					"mobileapi.member.get_member_bedistributor")
					.addParams("page_no", String.valueOf(mPageNum));
			if (!TextUtils.isEmpty(mSortKey)) {
				bean.addParams("orderby", mSortKey);
			}
			return bean;
		}

		@Override
		public void task_response(String json_str) {
			// an answer to a load that a sort or refresh replaced is dropped
			if (task != mTask)
				return;
			try {
				JSONObject json_obj = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, json_obj)) {
					// optInt gives 0 when total_results is absent, which stops further page loads
					// until a restart.
					mTotalResult = json_obj.optInt("total_results");
					JSONArray json_arr = json_obj.optJSONArray("data");
					if (json_arr != null && json_arr.length() > 0) {
						for (int i = 0; i < json_arr.length(); i++) {
							mDistributors.add(json_arr.getJSONObject(i));
						}
						mDistributorAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even when the reply fails or is rejected, so the refresh indicator always
				// stops and the empty view matches the list.
				mDistListView.onRefreshComplete();
				ListView lv = mDistListView.getRefreshableView();
				// Show the empty view as a header when there is no data
				if (mDistributors.isEmpty()) {
					// The header-count check stops the empty view being added twice. The adapter
					// is detached and reattached around addHeaderView because older ListView
					// versions refuse a header once an adapter is set.
					if (lv.getHeaderViewsCount() <= 0) {
						lv.setAdapter(null);
						lv.addHeaderView(mEmptyView2);
						lv.setAdapter(mDistributorAdapter);
					}
				} else {
					lv.removeHeaderView(mEmptyView2);
				}
			}
		}

	}

	/**
	 * Reads straight from mDistributors and uses positions as ids, so every change to that list
	 * must be followed by notifyDataSetChanged. Recycled row views are refilled rather than
	 * inflated again.
	 */
	private class DistributorGridAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public DistributorGridAdapter() {
			inflater = mActivity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mDistributors.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return mDistributors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView != null) {
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.fragment_list_view_item, null);
			}
			fillupItemView(view, getItem(position));
			return view;
		}
	}
}
