/*
 * Shows a pull-to-refresh list of articles fetched from the article list API for node 12, each row
 * with a title, a publication date and an image. loadNextPage sets mPageNum and starts an
 * ArticleListTask. Its response appends the data array to mGoodsList and shows the empty header
 * when nothing is listed. GoodsGridAdapter reads mGoodsList directly, and tapping a row opens an
 * article screen with that row's article_id.
 */
package com.drararia.westore.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharingActivitesFragment extends BaseDoFragment {

	private ArrayList<JSONObject> mGoodsList = new ArrayList<JSONObject>();
	private ArrayList<View> mConvertViews = new ArrayList<View>();
	private PullToRefreshListView mGoodsListView;
	private BaseAdapter mGoodsAdapter;
	private View mEmptyView2;
	
	/**
	 * Page sent as page_no; pull-down only ever requests page 1 because onRefreshMore is empty.
	 */
	private int mPageNum;
	private ImageLoader mImageLoader;
	private Resources mResources;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setTitle(R.string.sharing_activities);
		mResources = mActivity.getResources();
		mImageLoader = Run.getDefaultImageLoader(mActivity, mResources);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		mHandler.removeMessages(0);
	}
	

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sharing_activities, null);
		
		mEmptyView2 = inflater.inflate(R.layout.pull_to_refresh_emptyview, null);
		
		mGoodsListView = (PullToRefreshListView) findViewById(R.id.group_buy_listview);
		mGoodsAdapter = new GoodsGridAdapter();
		mGoodsListView.getRefreshableView().setAdapter(mGoodsAdapter);

		mGoodsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefreshMore() {
			}

			@Override
			public void onRefresh() {
				loadNextPage(0);
			}
		});
		
		// mPageNum is 0 on the first init, so this loads page 1; if init ran again after a load,
		// it would request page 2 and append without clearing.
		loadNextPage(mPageNum);
	}
	
	/**
	 * Page 1 clears the rows and shows the spinner before the request; later pages keep the
	 * existing rows.
	 */
	private void loadNextPage(int oldPageNum){
		mPageNum = oldPageNum + 1;
		if (mPageNum == 1) {
			mGoodsList.clear();
			mGoodsAdapter.notifyDataSetChanged();
			mGoodsListView.setRefreshing();
		}
		Run.excuteJsonTask(new JsonTask(), new ArticleListTask());
	}

	/**
	 * Converts seconds since the epoch to milliseconds and formats the day in the device's default
	 * time zone, so 86400 gives 1970-01-02 in UTC, then inserts it into the
	 * group_buy_detail_remain_time string.
	 */
	public static String calculateRemainTime(Context ctx, long time) {
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");   
		Date   date   =   new   Date(time*1000);   
		String str = sdf.format(date);
		return ctx.getString(R.string.group_buy_detail_remain_time,str);
	}
	
	private void openGoodsDetailPage(String actID, String goodsIID) {
		Intent intent = AgentActivity.intentForFragment(mActivity, 259)
				.putExtra("article_id", goodsIID);
		mActivity.startActivity(intent);
	}
	
	private class ArticleListTask implements JsonTaskHandler {
		@Override
		public JsonRequestBean task_request() {
			JsonRequestBean bean = new JsonRequestBean("http://www.shop.example/index.php/api",
					"mobileapi.article.get_all_lists")
					.addParams("page_no", String.valueOf(mPageNum));
			// The node id is fixed, so only articles of node 12 are listed.
			bean.addParams("node_id", "12");
			return bean;
		}
		
		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					// Here data is itself the array of articles; a missing or empty array adds
					// nothing.
					JSONArray child = all.optJSONArray("data");
					if(child != null && child.length() > 0){
						for(int i=0;i<child.length();++i){
							JSONObject obj = child.getJSONObject(i);
							mGoodsList.add(obj);
						}
						mGoodsAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Runs even when parsing fails: ends the spinner, and re-adds the empty header
				// only if no rows remain, so the header never appears twice.
				mGoodsListView.onRefreshComplete();
				ListView lv = mGoodsListView.getRefreshableView();
				lv.removeHeaderView(mEmptyView2);
				if(mGoodsList.isEmpty() && lv.getHeaderViewsCount() <= 0){
					lv.setAdapter(null);
					lv.addHeaderView(mEmptyView2);
					lv.setAdapter(mGoodsAdapter);
				}
			}
		}
	}
	
	private class GoodsGridAdapter extends BaseAdapter implements View.OnClickListener{

		private LayoutInflater inflater;
		
		public GoodsGridAdapter() {
			inflater = mActivity.getLayoutInflater();
		}

		@Override
		public void onClick(View v) {
			// The tag is the article_id string set in getView. It is null on a row that has never
			// been bound, or whose item has no article_id.
			String articleId = (String) v.getTag();
			if(null != articleId){
				Intent intent = AgentActivity
						.intentForFragment(mActivity, 369)
						.putExtra("article_id",articleId);
				mActivity.startActivity(intent);
			}
		}

		@Override
		public int getCount() {
			return mGoodsList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return mGoodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (null == view) {
				view = inflater.inflate(R.layout.fragment_group_activites_item, null);
				// The listener is set once per inflated row; the click reads the row's current
				// tag, so recycled rows stay in step.
				view.setOnClickListener(this);
			}
			
			ImageView img = (ImageView) view.findViewById(R.id.activites_img);
			TextView title = (TextView) view.findViewById(R.id.activites_title);
			TextView date = (TextView) view.findViewById(R.id.activites_date);
			
			try {
				JSONObject all = mGoodsList.get(position);
				// Defaulting to null makes onClick ignore rows whose item has no article_id.
				view.setTag(getItem(position).optString("article_id", null));

				title.setText(all.optString("title"));
				//计算开始时间
				Long time = all.getLong("pubtime");
				String startDate = calculateRemainTime(mActivity, time);
				date.setText(startDate);
				String url = getItem(position).getString("image");
				Uri uri = Uri.parse(url);
				img.setTag(uri);
				mImageLoader.showImage(img, uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
		
	}
}
