/*
 * Shows the member's account payment details as a pull-to-refresh list, with a popup filter on the
 * title. onResume attaches the adapter and refresh listener and calls loadNextPage, which starts a
 * JsonTask driven by DetailsTask. DetailsTask sends the optional pay_status filter, appends the
 * returned JSON rows to detailsGroup, and has initBalance rebuild balancesList, which
 * DetailAdapter renders. Popup choices set mSortKey and reload from page 1. mDetailListView is
 * assigned in init, so init must run before onResume uses it.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.domain.Balance;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountDetailsFragment extends BaseDoFragment {

	private PullToRefreshListView mDetailListView;
	private View mEmptyView2;
	private BaseAdapter mDetailsAdapter;
	private JsonTask mTask;

	/** 页码 */
	private int mPageNum;

	/**
	 * Raw JSON rows collected from responses; initBalance rebuilds balancesList from this list.
	 */
	private ArrayList<JSONObject> detailsGroup = new ArrayList<JSONObject>();

	/**
	 * Rows the adapter actually shows, each built by initBalance from one entry of detailsGroup.
	 */
	private ArrayList<Balance> balancesList = new ArrayList<Balance>();
	
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	};

	@Override
	public void onResume() {
		super.onResume();
		// A new adapter is attached on every resume; it reads balancesList directly.
		mDetailsAdapter = new DetailAdapter();
		mDetailListView.getRefreshableView().setAdapter(mDetailsAdapter);
		mDetailListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Passing 0 makes the next page 1, which clears all rows before fetching.
				loadNextPage(0);
			}

			@Override
			public void onRefreshMore() {

			}
		});

		// The first resume loads page 1 because mPageNum starts at 0. A later resume skips the
		// reset, so it fetches again only if detailsGroup is still empty.
		loadNextPage(mPageNum);
	}
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mActionBar.setShowTitleBar(false);
		rootView = inflater.inflate(R.layout.fragment_account_detail, null);
		mEmptyView2 = inflater.inflate(R.layout.pull_to_refresh_emptyview, null);
		
		rootView.findViewById(R.id.action_bar_titlebar_title).setOnClickListener(this);
		rootView.findViewById(R.id.action_bar_titlebar_left).setOnClickListener(this);

		mDetailListView = (PullToRefreshListView) findViewById(R.id.account_details_list_listview);
	}

	private String mSortKey;

	/**
	 * 下一页,
	 * 
	 * @param oldPageNum
	 */
	public void loadNextPage(int oldPageNum) {
		mPageNum = oldPageNum + 1;

		// Page 1 is a full reset. Both lists are cleared and the adapter is notified so the list
		// empties at once. The refresh indicator is shown and mTotalResult returns to 1 so the
		// size check below can pass.
		if (mPageNum == 1) {
			detailsGroup.clear();
			balancesList.clear();
			
			mDetailsAdapter.notifyDataSetChanged();
			mDetailListView.setRefreshing();
			mTotalResult = 1;
		}

		// mTotalResult is only ever set to 1, so this fetches only while detailsGroup is empty.
		if (mTotalResult > detailsGroup.size()) {
			mTask = new JsonTask();
			Run.excuteJsonTask(mTask, new DetailsTask());
		}
	}

	private int mTotalResult = 1;
	private int id=0;

	/**
	 * Builds the request for each load and turns the reply into list rows.
	 */
	private class DetailsTask implements JsonTaskHandler {

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject json = new JSONObject(json_str);

				// Rows are appended only when Run.checkRequestJson accepts the response; otherwise
				// the lists stay as they were.
				if (Run.checkRequestJson(mActivity, json)) {

					JSONArray jsonArray = json.optJSONArray("data");

					// A missing or empty data array leaves the lists untouched, but the finally
					// block still runs.
					if (jsonArray == null || jsonArray.length() <= 0)
						return;
					for (int i = 0; i < jsonArray.length(); i++) {
						detailsGroup.add(jsonArray.getJSONObject(i));
					}

					initBalance();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// 通知显示数据刷新
				mDetailListView.onRefreshComplete();
				// Runs on success, parse failure and early return alike. If no rows exist, the
				// empty view is added as a header, but only once. The adapter is detached around
				// addHeaderView because older Android ListView releases reject adding a header
				// after an adapter is set.
				ListView listView = mDetailListView.getRefreshableView();
				if (detailsGroup.isEmpty()) {
					if (listView.getHeaderViewsCount() <= 0) {
						listView.setAdapter(null);
						listView.addHeaderView(mEmptyView2);
						listView.setAdapter(mDetailsAdapter);
					}
				} else {
					listView.removeHeaderView(mEmptyView2);
				}
			}
		}
		

		@Override
		public JsonRequestBean task_request() {
			JsonRequestBean requestBean = new JsonRequestBean(
					"http://www.shop.example/index.php/api", "mobileapi.member.get_payment_detail");
			
			// An empty key (the "all" choice) or a null key (nothing chosen yet) sends no filter.
			// "-" or "+" is sent as pay_status.
			if (!TextUtils.isEmpty(mSortKey)) {
				requestBean.addParams("pay_status", mSortKey);
			}
			return requestBean;
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_bar_titlebar_title) {

			// Each click makes a new helper, but popupWindow is a field of the fragment. An
			// existing window is therefore dismissed and reused rather than rebuilt.
			myPopWindowFragment = new MyPopWindowFragment();
			PopupWindow popupWindow = myPopWindowFragment.getPopupWindow();

			// 设置popWindow的大小
			popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			int xOffset = 0, yOffset = 0;

			WindowManager windowManager = (WindowManager) mActivity
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(dm);
			xOffset = dm.widthPixels - popupWindow.getWidth() / 2;
			yOffset = dm.heightPixels / 2 - popupWindow.getHeight() / 2;
			popupWindow.showAsDropDown(v, dm.widthPixels, 0);
		} else if (v.getId() == R.id.action_bar_titlebar_left) {
			// The back control reports RESULT_OK to the caller and closes the hosting activity.
			mActivity.setResult(Activity.RESULT_OK);
			mActivity.finish();
		}
	}

	private class DetailAdapter extends BaseAdapter {

		LayoutInflater inflater = mActivity.getLayoutInflater();

		public int getCount() {
			return balancesList.size();
		}

		public Balance getItem(int position) {
			return balancesList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given one. The sign of the amount decides which of the two money
		 * views is visible.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.fragment_account_details_item, null);
			}

			TextView payType = (TextView) view.findViewById(R.id.detail_pay_method); // 类型
			TextView payTime = (TextView) view.findViewById(R.id.details_pay_time); // 时间
			TextView payAdvance = (TextView) view.findViewById(R.id.detail_member_advance); // 可预存款
			TextView payMoney = (TextView) view.findViewById(R.id.details_pay_money); // 预存款
			TextView payRemMoney = (TextView) view.findViewById(R.id.details_pay_rem_money); // 消费款
			try {
				Balance balance = getItem(position);
				
				payType.setText(balance.getName());
				payTime.setText(balance.getDate());
				payAdvance.setText(balance.getMeberAdvance());
				payMoney.setText(balance.getImportMoney());
				
				// initBalance prefixes the amount with "+" or "-", which parseDouble accepts. For
				// example, "+12.50" gives 12.5, so payMoney shows it; "-3.00" shows payRemMoney
				// instead. A bad value is caught here and only that row's update stops.
				if(Double.parseDouble(balance.getImportMoney())>=0){
					payRemMoney.setVisibility(View.GONE);
					payMoney.setVisibility(View.VISIBLE);
					payMoney.setText(balance.getImportMoney());
				}else{
					payRemMoney.setVisibility(View.VISIBLE);
					payMoney.setVisibility(View.GONE);

					payRemMoney.setText(balance.getImportMoney());
				}
					
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	private PopupWindow popupWindow;
	private MyPopWindowFragment myPopWindowFragment;

	private class MyPopWindowFragment implements View.OnClickListener {

		/**
		 * Builds the popup at full screen width and focusable, with the three filter options wired
		 * to this helper's onClick.
		 */
		protected void initPopupWindow() {

			LayoutInflater layoutInflater = AccountDetailsFragment.this.mActivity.getLayoutInflater();
			View popupWindow_view = layoutInflater.inflate(R.layout.fragment_details_item, null, false);

			DisplayMetrics dm = new DisplayMetrics();
			AccountDetailsFragment.this.mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

			// 创建PopupWindow对象，指定宽度和高度
			popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);// WRAP_CONTENT
			popupWindow.setWidth(dm.widthPixels);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); // WRAP_CONTENT
			// 设置动画
			popupWindow.setAnimationStyle(R.style.popwin_anim_style);

			popupWindow_view.findViewById(R.id.details_all).setOnClickListener(this);
			popupWindow_view.findViewById(R.id.details_ex).setOnClickListener(
					this);
			popupWindow_view.findViewById(R.id.details_in).setOnClickListener(
					this);

			// 窗口外社区关闭
			popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
						popupWindow = null;
					}
					return false;
				}
			});
		}

		// 获取popupWindow，已存在时先关闭
		private PopupWindow getPopupWindow() {
			// An existing window is dismissed and handed back for reuse; only a null field
			// triggers initPopupWindow.
			if (null != popupWindow) {
				popupWindow.dismiss();

			} else {
				initPopupWindow();
			}
			return popupWindow;
		}

		@Override
		public void onClick(View v) {
			ImageView select_all = (ImageView) v
					.findViewById(R.id.yes_or_no_select_all);
			ImageView select_ex = (ImageView) v
					.findViewById(R.id.yes_or_no_select_ex);
			ImageView select_in = (ImageView) v
					.findViewById(R.id.yes_or_no_select_in);
			
			BitmapFactory.decodeResource( v.getResources( ),R.drawable.account_details_choose_ok );
			// Maps each option to a pay_status key. Any choice then closes the popup and reloads
			// from page 1 through loadNextPage(0).
			switch(v.getId()){
				case R.id.details_all:
					mSortKey = "";
					break;
				case R.id.details_ex:
					mSortKey = "-";
					break;
				case R.id.details_in:
					mSortKey = "+";
					break;
			}

			popupWindow.dismiss();
			loadNextPage(0);
		}
	}

	/*
	 * 开始分析数据
	 */
	public void initBalance() {

		// Orders by id first and falls back to date only for equal ids. Ids are the row indexes
		// from the loop below, so they are distinct and the order follows detailsGroup.
		Comparator<Balance> comparator = new Comparator<Balance>() {
			@SuppressWarnings("unused")
			@Override
			public int compare(Balance lhs, Balance rhs) {
				int a = 0;
				int b = 0;
				if (lhs.getId() != rhs.getId()) {
					a = lhs.getId();
					b = rhs.getId();
					return a - b;
				} else {
					return lhs.getDate().compareTo(rhs.getDate());

				}
			}
		};

		// The list is rebuilt from every accumulated row, not just the latest response.
		balancesList.clear();

		// Formats with exactly two decimals; for example, 5 becomes "5.00" and 3.456 becomes
		// "3.46".
		DecimalFormat df = new DecimalFormat("######0.00");

		for (int index = 0; index < detailsGroup.size(); index++) {
			JSONObject jsonObject = detailsGroup.get(index);
			try {
				Balance balance = new Balance();
				balance.setId(index);
				Double advance = jsonObject.getDouble("member_advance");
				Double money = jsonObject.getDouble("import_money");
				
				Double ex_money = jsonObject.getDouble("explode_money");
				
				balance.setName(jsonObject.getString("paymethod"));

				balance.setDate(calculateRemainTime(mActivity, jsonObject.getLong("mtime")));

				balance.setMeberAdvance(df.format(advance));
				
				// The net of import_money minus explode_money picks the sign. With import 50 and
				// explode 0, the result is "+50.00". With import 0 and explode 20, it is "-20.00".
				// Both zero gives "+0.00".
				if((money-ex_money)>=0){
					balance.setImportMoney("+"+df.format(money));
				}else{
					balance.setImportMoney("-"+df.format(ex_money));
				}
				balancesList.add(balance);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Collections.sort(balancesList, comparator);
		}
	}

	/**
	 * Multiplies Unix seconds by 1000 to get milliseconds and formats the day in the default time
	 * zone. For example, 86400 in UTC gives "1970-01-02".
	 */
	public static String calculateRemainTime(Context ctx, long time) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(time * 1000);// 秒转毫秒

		return formatter.format(curDate);

	}
}
