/*
 * Shows a paged, sortable list of the user's customers, each row with a name and three totals.
 * init wires three sortable header groups, the pull-to-refresh list and a scroll listener, and
 * each of these calls loadNextPage. loadNextPage advances mPageNum, resets the list on page 1 and
 * starts a CusTask while fewer rows are loaded than mTotalResult. CusTask sends the page number
 * and current sort key, and its response fills customerList, which CustomerAdapter renders through
 * fillupItemView. mTask marks the latest load, so answers to replaced loads are dropped and the
 * scroll listener waits while a load runs.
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
import com.drararia.westore.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerFragment extends BaseDoFragment {

	private ViewGroup salesGroup;
	private ViewGroup orderGroup;
	private ViewGroup butionGroup;


	private PullToRefreshListView listView;
	private BaseAdapter customerAdapter;
	/**
	 * Null until a header is tapped, so early requests send no orderby; afterwards it holds a
	 * column and direction such as "o_num desc".
	 */
	private String mSortKey;

	private View mEmptyView2;

	private ArrayList<JSONObject> customerList = new ArrayList<JSONObject>();
	private JsonTask mTask;
	/**
	 * Last page requested; loadNextPage(mPageNum) asks for the next one, loadNextPage(0) restarts
	 * at page 1.
	 */
	private int mPageNum;
	private TextView orderText;
	private TextView salesText;
	private TextView butionText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageLoader = Run.getDefaultImageLoader(mActivity,
				mActivity.getResources());
	}

	private ImageLoader mImageLoader;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.fragment_me_customer);

		rootView = inflater.inflate(R.layout.fragment_my_distance, null);

		mEmptyView2 = inflater.inflate(R.layout.pull_to_refresh_emptyview,
				null);

		listView = (PullToRefreshListView) findViewById(R.id.customer_list_list_view);

		rootView.findViewById(R.id.goods_list_order_number).setOnClickListener(this);
		rootView.findViewById(R.id.goods_list_sales_number).setOnClickListener(this);
		rootView.findViewById(R.id.goods_list_bution_value).setOnClickListener(this);

		orderGroup = (ViewGroup) findViewById(R.id.goods_list_order_number);
		salesGroup = (ViewGroup) findViewById(R.id.goods_list_sales_number);
		butionGroup = (ViewGroup) findViewById(R.id.goods_list_bution_value);


		// Each group's first child is used as its label, which carries the selected state and the
		// sort arrow.
		orderText = (TextView) orderGroup.getChildAt(0);
		salesText = (TextView) salesGroup.getChildAt(0);
		butionText = (TextView) butionGroup.getChildAt(0);

		// These replace the listeners set above, so header taps go to searchOnClickListener rather
		// than the fragment's onClick.
		orderGroup.setOnClickListener(searchOnClickListener);
		salesGroup.setOnClickListener(searchOnClickListener);
		butionGroup.setOnClickListener(searchOnClickListener);

		customerAdapter = new CustomerAdapter();
		listView.getRefreshableView().setAdapter(customerAdapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefreshMore() {
			}

			@Override
			public void onRefresh() {
				// Pull-to-refresh restarts at page 1 with the current sort key.
				loadNextPage(0);
			}
		});
		listView.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						// Prefetches once at least 5 rows exist, no load is running and 5 or fewer
						// rows lie below the visible ones; e.g. 20 rows, first visible 12, 4
						// visible gives 20-16=4, so the next page loads.
						if (totalItemCount >= 5 && mTask != null
								&& !mTask.isExcuting
								&& totalItemCount
								- (firstVisibleItem + visibleItemCount) <= 5) {
							loadNextPage(mPageNum);
						}
					}
				});
		// mPageNum is still 0 here, so the first load asks for page 1 and sets mTask for the
		// scroll listener.
		loadNextPage(mPageNum);
	}

	private View.OnClickListener searchOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// All three are cleared first so only the tapped header ends up selected.
			orderText.setSelected(false);
			salesText.setSelected(false);
			butionText.setSelected(false);

			if (v == orderGroup) {
				orderText.setSelected(true);
				// A second tap on the same header flips desc to asc; any other state, including
				// asc or another column's key, gives desc. Taps go desc, asc, desc.
				if (TextUtils.equals("o_num desc", mSortKey)) {
					orderText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.goods_list_topbar_arrow_asc, 0);
					mSortKey = "o_num asc";
				} else {
					orderText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.goods_list_topbar_arrow, 0);
					mSortKey = "o_num desc";
				}
			} else {
				if (v == salesGroup) {
					salesText.setSelected(true);
					if (TextUtils.equals("p_total desc", mSortKey)) {
						salesText.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.goods_list_topbar_arrow_asc, 0);
						mSortKey = "p_total asc";
					} else {
						salesText.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.goods_list_topbar_arrow, 0);
						mSortKey = "p_total desc";
					}
				}else{
					if (v == butionGroup) {
						butionText.setSelected(true);
						if (TextUtils.equals("g_total desc", mSortKey)) {
							butionText.setCompoundDrawablesWithIntrinsicBounds(
									0, 0, R.drawable.goods_list_topbar_arrow_asc, 0);
							mSortKey = "g_total asc";
						} else {
							butionText.setCompoundDrawablesWithIntrinsicBounds(
									0, 0, R.drawable.goods_list_topbar_arrow, 0);
							mSortKey = "g_total desc";
						}
					}
				}
			}

			// Any sort change reloads from page 1.
			loadNextPage(0);
		}
	};

	private void loadNextPage(int oldPageNum) {
		// E.g. 0 gives page 1, 3 gives page 4.
		mPageNum = oldPageNum + 1;

		if (mPageNum == 1) {
			customerList.clear();
			customerAdapter.notifyDataSetChanged();
			listView.setRefreshing();

			// Resetting the total lets the page-1 request pass the check below even if the last
			// total was 0.
			mTotalResult = 1;
		}

		// Paging stops once the loaded rows reach the server's total_results.
		if (mTotalResult > customerList.size()) {
			mTask = new JsonTask();
			// mTask is set before the CusTask is built, so the handler's task field captures this
			// load.
			Run.excuteJsonTask(mTask, new CusTask());
		}

	}

	private class CusTask implements JsonTaskHandler {
		// the task this request runs on; a later load replaces mTask
		private final JsonTask task = mTask;

		@Override
		public JsonRequestBean task_request() {
			// The page number and sort key are read when the request is built, not when it was
			// queued.
			JsonRequestBean bean = new JsonRequestBean("http://shop.example/index.php/api",
					"mobileapi.member.get_member_customer").addParams(
					"page_no", String.valueOf(mPageNum));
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
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					// A missing total_results gives 0 through optInt, which stops further paging.
					mTotalResult = all.optInt("total_results");
					// page 1 replaces the list, later pages add to it
					if (mPageNum == 1)
						customerList.clear();
					JSONArray array = all.optJSONArray("data");
					// A missing or empty data array leaves the list unchanged.
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							customerList.add(array.getJSONObject(i));
						}
						customerAdapter.notifyDataSetChanged();
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block runs on success, rejection and parse errors alike, so the
				// refresh spinner always stops and the empty view is updated.
				listView.onRefreshComplete();
				ListView actualListView = listView.getRefreshableView();
				if (customerList.isEmpty()) {
					// The header-count check keeps the empty view from being added twice; the
					// adapter is detached around addHeaderView because older Android ListViews
					// accept headers only before an adapter is set.
					if (actualListView.getHeaderViewsCount() <= 0) {
						actualListView.setAdapter(null);
						actualListView.addHeaderView(mEmptyView2);
						actualListView.setAdapter(customerAdapter);
					}
				} else {
					actualListView.removeHeaderView(mEmptyView2);
				}
			}
		}
	}

	/**
	 * Server-reported total row count; starting at 1 lets the first request through.
	 */
	private int mTotalResult = 1;

	private void fillupItemView(View rowView, JSONObject ji) {
		try {
			TextView txtName = (TextView) rowView.findViewById(R.id.txt1);
			TextView txtOrder = (TextView) rowView.findViewById(R.id.txt2);
			TextView txtSales = (TextView) rowView.findViewById(R.id.txt3);
			TextView txtBution = (TextView) rowView.findViewById(R.id.txt4);

			// getString returns "null" for a JSON null, shown as an anonymous placeholder; a
			// missing show_name throws before any text is set, so the row keeps whatever text it
			// already held.
			if ("null".equals(ji.getString("show_name"))) {
				txtName.setText("匿名");
			} else {
				txtName.setText(ji.getString("show_name"));
			}
			// optString gives an empty string when a key is missing.
			txtOrder.setText(ji.optString("o_num"));
			txtSales.setText(ji.optString("p_total"));
			txtBution.setText(ji.optString("g_total"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class CustomerAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public CustomerAdapter() {
			inflater = mActivity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return customerList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return customerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; fillupItemView overwrites all four texts on a reused view.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.fragment_list_view_item, null);
			}
			fillupItemView(convertView, getItem(position));
			return convertView;
		}

	}

}
