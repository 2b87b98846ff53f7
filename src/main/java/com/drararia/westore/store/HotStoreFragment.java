/*
 * Lists shops page by page from the store API in a pull-to-refresh list. It shows either the
 * general or the recommended set, optionally filtered by a keyword from the launching intent. init
 * issues the first load, the scroll listener requests later pages, and a pull restarts at page
 * one, all through loadNextPage. Each load stores a new JsonTask in mTask. GetStoresTask appends
 * the returned items to mStoresList, which the adapter shows directly, and records the server's
 * total so loading stops once every reported shop is listed.
 */
package com.drararia.westore.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotStoreFragment extends BaseDoFragment {

	private PullToRefreshListView mListView;
	private TwoShopsAdapter mShopsAdapter;
	private View mEmptyView2;
	private JsonTask mTask;
	/**
	 * Last page number requested, counted from 1, so loadNextPage(mPageNum) asks for the page
	 * after it.
	 */
	private int mPageNum = 0;
	private String mKeywords = null;
	private boolean showRecommendedShops = false;

	private ArrayList<JSONObject> mStoresList = new ArrayList<JSONObject>();
	/**
	 * Server-reported shop count; starting at 1 lets the first request pass the check in
	 * loadNextPage while the list is still empty.
	 */
	private int mTotalResult = 1;
	private LoginedUser mLoginedUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		Intent intent = mActivity.getIntent();
		showRecommendedShops = intent.getBooleanExtra("com.drararia.westore.EXTRA_VALUE", false);
		mKeywords = intent.getStringExtra("com.drararia.westore.EXTRA_KEYWORDS");
		String title = intent.getStringExtra("com.drararia.westore.EXTRA_TITLE");
		if (TextUtils.isEmpty(title)) {
			mActionBar.setTitle(R.string.hot_store);
		} else {
			mActionBar.setTitle(title);
		}
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_hot_stores, null);

		mEmptyView2 = inflater.inflate(R.layout.pull_to_refresh_emptyview, null);

		mListView = (PullToRefreshListView) findViewById(R.id.hot_store_listview);

		mShopsAdapter = new TwoShopsAdapter(mActivity, mStoresList);
		mListView.getRefreshableView().setAdapter(mShopsAdapter);

		mListView.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {

						// load the next page when close to the end of the list
						if (totalItemCount >= 5) {
							if (null != mTask && !mTask.isExcuting) {
								// For example, 20 items with 12 above the screen and 4 visible
								// leave 4 below, which is within 5, so the next page is requested.
								if ((totalItemCount - (firstVisibleItem + visibleItemCount)) <= 5) {
									loadNextPage(mPageNum);
								}
							}
						}
					}
				});

		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefreshMore() {
					}

					@Override
					public void onRefresh() {
						// Passing 0 makes the requested page 1, which clears the list before
						// loading.
						loadNextPage(0);
					}

				});

		loadNextPage(mPageNum);
	}

	private void loadNextPage(int pageNum) {
		mPageNum = pageNum + 1;

		// Page 1 means a fresh start: the list is emptied and the total is reset to 1 so the size
		// check below lets the request through.
		if (mPageNum == 1) {
			mStoresList.clear();
			mShopsAdapter.notifyDataSetChanged();
			mTotalResult = 1;
			mListView.setRefreshing();
		}

		// No request is sent once every reported shop is loaded, e.g. a total of 30 with 30 stores
		// in the list.
		if (mTotalResult > mStoresList.size()) {
			// mTask must be assigned before GetStoresTask is built, because the handler captures
			// it as its own task.
			mTask = new JsonTask();
			Run.excuteJsonTask(mTask, new GetStoresTask());
		}
	}

	private class GetStoresTask implements JsonTaskHandler {

		// the task this request runs on; a later load replaces mTask
		private final JsonTask task = mTask;

		@Override
		public JsonRequestBean task_request() {

			String command = "microshop.shop.index";
			if (showRecommendedShops) {
				command = "microshop.shop.recommend";
			}
			// page_no is read from mPageNum when the request is built, so it carries the page set
			// by the latest loadNextPage.
			JsonRequestBean request = new JsonRequestBean("http://www.shop.example/index.php/api", command)
					.addParams("order", "see_num")
					.addParams("order_type", "DESC")
					.addParams("page_no", String.valueOf(mPageNum));

			if (!TextUtils.isEmpty(mKeywords)) {
				request.addParams("shop_name", mKeywords);
			}

			if (showRecommendedShops
					&& !TextUtils.isEmpty(mLoginedUser.getMemberId())) {
				request.addParams("agency_id", mLoginedUser.getMemberId());
			}
			return request;
		}

		@Override
		public void task_response(String json_str) {
			// an answer to a load that a refresh replaced is dropped
			if (task != mTask) {
				return;
			}
			try {
				JSONObject json = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, json)) {
					JSONObject data = json.optJSONObject("data");
					if (null != data && !data.isNull("items")) {
						// A missing total reads as 0, which stops further page loads because 0
						// never exceeds the list size.
						mTotalResult = data.optInt("total_results");
						JSONArray items = data.optJSONArray("items");
						int len = items.length();
						for (int i = 0; i < len; i++) {
							mStoresList.add(items.getJSONObject(i));
						}
						mShopsAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				// Runs after every answer to the current load, whether it parsed or failed, so the
				// refresh indicator stops either way.
				mListView.onRefreshComplete();
				ListView refreshView = mListView
						.getRefreshableView();

				// show the empty view as a header while there are no stores
				if (mStoresList.isEmpty()) {
					if (refreshView.getHeaderViewsCount() <= 0) {
						// The adapter is detached while the header is added and then set again;
						// the header count check keeps the empty view from being added twice.
						refreshView.setAdapter(null);
						refreshView.addHeaderView(mEmptyView2);
						refreshView.setAdapter(mShopsAdapter);
					}
				} else {
					refreshView.removeHeaderView(mEmptyView2);
				}
			}
		}
	}
}
