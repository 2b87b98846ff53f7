/*
 * Lists distributor records from the shop API in a pull-to-refresh list, one page at a time, with
 * three header tabs that choose the sort. loadNextPage moves to the next page number, clears the
 * list when that is page 1, and starts a DistriTask while fewer rows are held than total_results
 * reports; the response appends its data rows to mDistributors and redraws through
 * DistributorGridAdapter. Pull-to-refresh and every tab click restart from page 1, and scrolling
 * near the end loads the next page. mTask marks the newest load, so a response from an older task
 * is ignored, and an empty list shows an empty view as a list header.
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

public class DistributorFragment extends BaseDoFragment {
    /**
     * Rows loaded so far across pages, in arrival order; the adapter reads this list directly.
     */
    private ArrayList<JSONObject> mDistributors = new ArrayList<JSONObject>();
    private PullToRefreshListView mDistListView;
    private BaseAdapter mDistributorAdapter;
    /**
     * mTotalResult is the server's total_results, started at 1 so the first request goes out;
     * mPageNum is the page last requested, counting from 1.
     */
    private int mTotalResult = 1, mPageNum;
    /**
     * Newest load; DistriTask compares against it to drop stale responses, and the scroll listener
     * waits while it is running.
     */
    private JsonTask mTask;
    /**
     * orderby value sent with each request, e.g. order_num desc; null until a tab is clicked, and
     * then no orderby is sent.
     */
    private String mSortKey;
    private ViewGroup orderGroup;
    private ViewGroup salesGroup;
    private ViewGroup butionGroup;
    private TextView orderText;
    private TextView salesText;
    private TextView butionText;
    /**
     * Added as a list header while the list is empty.
     */
    private View mEmptyView2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActionBar.setTitle(R.string.fragment_me_distritbutor);
        rootView = inflater.inflate(R.layout.fragment_my_distance, null);
        mEmptyView2 = inflater.inflate(R.layout.pull_to_refresh_emptyview, null);
        // These three views get this fragment as click listener here, but searchOnClickListener
        // replaces it below, so tab clicks reach the sort handler.
        rootView.findViewById(R.id.goods_list_order_number).setOnClickListener(this);
        rootView.findViewById(R.id.goods_list_sales_number).setOnClickListener(this);
        rootView.findViewById(R.id.goods_list_bution_value).setOnClickListener(this);
        mDistListView = (PullToRefreshListView) findViewById(R.id.customer_list_list_view);
        orderGroup = (ViewGroup) findViewById(R.id.goods_list_order_number);
        salesGroup = (ViewGroup) findViewById(R.id.goods_list_sales_number);
        butionGroup = (ViewGroup) findViewById(R.id.goods_list_bution_value);
        // Each tab's first child is its label, which carries the selected state and the sort
        // arrow.
        orderText = (TextView) orderGroup.getChildAt(0);
        salesText = (TextView) salesGroup.getChildAt(0);
        butionText = (TextView) butionGroup.getChildAt(0);

        orderGroup.setOnClickListener(searchOnClickListener);
        salesGroup.setOnClickListener(searchOnClickListener);
        butionGroup.setOnClickListener(searchOnClickListener);
        mDistributorAdapter = new DistributorGridAdapter();
        mDistListView.getRefreshableView().setAdapter(mDistributorAdapter);

        mDistListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefreshMore() {
            }

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from page 1 with the current sort.
                loadNextPage(0);
            }
        });

        mDistListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Loads more when at least 5 items exist, the last load has finished and at most 5
                // items lie below the visible ones; e.g. 20 items with first 12 and 4 visible
                // leaves 4, so page mPageNum + 1 is requested.
                if (totalItemCount >= 5 && mTask != null && !mTask.isExcuting
                        && totalItemCount - (firstVisibleItem + visibleItemCount) <= 5) {
                    loadNextPage(mPageNum);
                }
            }
        });
        
        // First load, page 1 with no sort.
        loadNextPage(mPageNum);
    }

    /**
     * Adapter over mDistributors; recycled rows are refilled by fillupItemView.
     */
    private class DistributorGridAdapter extends BaseAdapter {

        private LayoutInflater inflater = mActivity.getLayoutInflater();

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
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_list_view_item, null);
            }
            fillupItemView(convertView, getItem(position));
            return convertView;
        }
    }
    /**
     * Selects the clicked tab, clears the other two and toggles its sort: a click on a tab already
     * sorting descending switches it to ascending with the up arrow, any other click sorts
     * descending. E.g. three clicks on sales send sale_total desc, sale_total asc, then sale_total
     * desc again.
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
            }else if(v == butionGroup) {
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
            // Any sort change restarts from page 1.
            loadNextPage(0);
        }
    };
    /**
     * Builds one page request from mPageNum and mSortKey as they stand when task_request runs, and
     * keeps the mTask set just before it was created so newer loads can be detected.
     */
    private class DistriTask implements JsonTaskHandler {
        // the task this request runs on; a later load replaces mTask
        private final JsonTask task = mTask;

        @Override
        public JsonRequestBean task_request() {
            JsonRequestBean jsonTaskBean = new JsonRequestBean("http://www.shop.example/index.php/api",
                    "mobileapi.member.get_member_distributor")
                    .addParams("page_no", String.valueOf(mPageNum));
            // The sort is sent only once a tab has set it.
            if (!TextUtils.isEmpty(mSortKey))
                jsonTaskBean.addParams("orderby", mSortKey);
            return jsonTaskBean;
        }

        @Override
        public void task_response(String json_str) {
            // an answer to a load that a sort or refresh replaced is dropped
            if (task != mTask)
                return;
            try {
                JSONObject root = new JSONObject(json_str);
                if (!Run.checkRequestJson(mActivity, root))
                    return;
                // total_results bounds further loads in loadNextPage; a missing key gives 0, which
                // stops paging.
                mTotalResult = root.optInt("total_results");

                JSONArray items = root.optJSONArray("data");
                // An empty page adds nothing, but the finally block still ends the refresh and
                // updates the empty view.
                if (items == null || items.length() <= 0)
                    return;
                for (int it = 0; it < items.length(); ++it) {
                    mDistributors.add(items.getJSONObject(it));
                }
                mDistributorAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after any outcome past the staleness check, including a failed check and
                // the early returns, so the refresh indicator stops.
                mDistListView.onRefreshComplete();
                ListView lv = mDistListView.getRefreshableView();
                // show the empty view as a header when there is nothing to list
                if (mDistributors.isEmpty()) {
                    // The header is added only once however many empty responses arrive, with the
                    // adapter detached and reattached around addHeaderView.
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
    };

    /**
     * Takes the page last loaded, or 0 to restart, and requests the one after it; e.g.
     * loadNextPage(3) asks for page 4 unless every reported row is already held.
     */
    private void loadNextPage(int oldPageNum) {
        mPageNum = oldPageNum + 1;
        // Restarting clears the rows and resets mTotalResult to 1 so the request goes out even
        // after an earlier total of 0.
        if (mPageNum == 1) {
            mDistributors.clear();
            mDistributorAdapter.notifyDataSetChanged();
            mDistListView.setRefreshing();
            mTotalResult = 1;
        }
        // Stops when every reported row is held; e.g. a total of 40 with 40 rows sends nothing.
        if (mTotalResult > mDistributors.size()) {
            mTask = new JsonTask();
            Run.excuteJsonTask(mTask, new DistriTask());
        }
    }

    /**
     * Fills the four text views of one row; a missing key is logged and leaves the later fields as
     * the recycled view had them.
     */
    private void fillupItemView(View convertView, JSONObject jo) {
        try {
            TextView nameTxt = (TextView) convertView.findViewById(R.id.txt1);
            TextView orderTxt = (TextView) convertView.findViewById(R.id.txt2);
            TextView salesTxt = (TextView) convertView.findViewById(R.id.txt3);
            TextView valueTxt = (TextView) convertView.findViewById(R.id.txt4);
            String name = jo.getString("show_name");
            // A JSON null read with getString comes back as the text null, which is replaced by a
            // fixed placeholder name.
            if ("null".equals(name)) {
                nameTxt.setText("匿名");
            } else {
                nameTxt.setText(jo.getString("show_name"));
            }
            orderTxt.setText(jo.getString("order_num"));
            salesTxt.setText(jo.getString("sale_total"));
            valueTxt.setText(jo.getString("gongxian"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
