/*
 * Shows a flash-sale screen: a selectable list of sale time slots, a countdown to the selected
 * slot's end, and a pull-to-refresh list of that slot's goods. TimeLineTask fetches the slots at
 * init. When it gets slots, it picks the first one and calls resetTimelineInfo. That labels the
 * top bar, starts the once-per-second countdown on mHandler and calls loadNextPage(0), which
 * fetches goods through SecondKillGoodsTask. Both list adapters read the shared mTimelineList and
 * mGoodsList directly, so each change to those lists is followed by notifyDataSetChanged. Choosing
 * another slot in the side list repeats the resetTimelineInfo path, and tapping a good's buy
 * button opens a detail screen with its goods_id.
 */
package com.drararia.westore.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.SimpleAnimListener;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.drararia.westore.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondKillFragment extends BaseDoFragment{

	/**
	 * Rows for the goods list, appended by parseGoodsList and cleared only when page 1 is
	 * requested.
	 */
	private ArrayList<JSONObject> mGoodsList = new ArrayList<JSONObject>();
	private PullToRefreshListView mGoodsListView;
	private BaseAdapter mGoodsAdapter;
	private View mEmptyView2;
	
	/**
	 * Set by loadNextPage to the page being fetched; since onRefreshMore is empty, it only ever
	 * becomes 1.
	 */
	private int mPageNum;
	private ImageLoader mImageLoader;
	private Resources mResources;
	/**
	 * The time slot whose goods and countdown are shown; null until a timeline response supplies
	 * at least one slot, and while it is null loadNextPage only ends the refresh.
	 */
	private JSONObject mSelectedTimeline;
	/**
	 * The most recent goods request; responses from any other SecondKillGoodsTask instance are
	 * ignored.
	 */
	private SecondKillGoodsTask mGoodsTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setTitle(R.string.sec_killed);
		mActionBar.setRightTitleButton(R.string.second_kill_timeline,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button toggles the slot list; when no slots have loaded yet it
						// repeats the timeline request instead of opening an empty list.
						if(mTimelineListView.isShown()){
							dismissTimelineSelector();
						}else if(mTimelineList.isEmpty()){
							Run.excuteJsonTask(new JsonTask(), new TimeLineTask());
						}else{
							showTimelineSelector();
						}
					}
				});
	}
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_second_kill, null);
		
		mResources = mActivity.getResources();
		mImageLoader = Run.getDefaultImageLoader(mActivity, mResources);
		
		// Header shown in the goods list when there is nothing to display; the task callbacks
		// remove it and add it back as needed.
		mEmptyView2 = inflater.inflate(R.layout.pull_to_refresh_emptyview, null);
		((TextView)mEmptyView2).setText(R.string.second_kill_empty);
		
		mGoodsListView = (PullToRefreshListView) findViewById(android.R.id.list);
		mGoodsAdapter = new GoodsListAdapter();
		mGoodsListView.getRefreshableView().setAdapter(mGoodsAdapter);
		
		mGoodsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefreshMore() {
			}
			
			@Override
			public void onRefresh() {
				// Pull-down always restarts from page 1 of the current slot.
				loadNextPage(0);
			}
		});
		
		mTimelineListView = (ListView) findViewById(R.id.second_kill_timeline_listview);
		mTimelineListView.setAdapter(new TimeLineAdapter());
		mTimelineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position maps straight into mTimelineList because this list has no header views.
				mSelectedTimeline = mTimelineList.get(position);
				resetTimelineInfo();
				dismissTimelineSelector();
			}
		});
		
		// Slots are fetched once here; goods are requested only after that response picks a slot.
		Run.excuteJsonTask(new JsonTask(),new TimeLineTask());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the self-rescheduling countdown so it no longer ticks after the fragment is gone.
		mHandler.removeMessages(0);
	}
	
	/**
	 * Computes the page as oldPageNum + 1; page 1 clears the current rows first and shows the
	 * refresh spinner. Assigning mGoodsTask before the request starts makes every earlier request
	 * stale.
	 */
	private void loadNextPage(int oldPageNum){
		
		if(mSelectedTimeline == null){
			mGoodsListView.onRefreshComplete();
			return;
		}
		
		mPageNum = oldPageNum + 1;
		
		if (mPageNum == 1) {
			mGoodsList.clear();
			mGoodsAdapter.notifyDataSetChanged();
			mGoodsListView.setRefreshing();
		}
		
		Run.excuteJsonTask(new JsonTask(), mGoodsTask = new SecondKillGoodsTask());
	}

	/**
	 * Called whenever mSelectedTimeline changes: updates the slot label, runs the countdown at
	 * once instead of a second later, and reloads goods from page 1.
	 */
	private void resetTimelineInfo() {
		TextView tv = (TextView) findViewById(R.id.second_kill_topbar_timeline);
		tv.setText(mSelectedTimeline.optString("name"));
		mHandler.sendEmptyMessage(0);
		loadNextPage(0);
	}

	/**
	 * Appends each element of the items array; an element that is not an object is logged and
	 * skipped, and a null or empty array adds nothing.
	 */
	private void parseGoodsList(JSONArray all) {
		if (null != all && all.length() > 0) {
			for (int i = 0, c = all.length(); i < c; i++) {
				try {
					JSONObject child = all.getJSONObject(i);
					mGoodsList.add(child);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Binds one goods row from its JSON; missing keys show as empty text inside the formatted
	 * strings.
	 */
	private void fillupItemView(View convertView,JSONObject all,String iconKey){
		((TextView)convertView.findViewById(android.R.id.title)).setText(all.optString("name"));
		((TextView)convertView.findViewById(R.id.second_kill_item_price)).setText(
				mActivity.getString(R.string.second_kill_item_price, all.optString("price")));
		((TextView)convertView.findViewById(R.id.second_kill_item_buycount)).setText(
				mActivity.getString(R.string.second_kill_item_buycount, all.optString("buy_count")));
		
		TextView oldPriceTV = (TextView)convertView.findViewById(R.id.second_kill_item_oldprice);
		// This replaces the whole flag set with strike-through alone, so the old price is drawn
		// crossed out.
		oldPriceTV.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		oldPriceTV.setText(mActivity.getString(R.string.second_kill_item_oldprice, all.optString("old_price")));
		
		// Any failure while loading the icon is swallowed, so the text fields set above stay
		// filled.
		try {
			ImageView iconView = (ImageView)convertView.findViewById(android.R.id.icon);
			String imageUrl = all.optString(iconKey);
			Uri imageUri = Uri.parse(imageUrl);
			iconView.setTag(imageUri);
			mImageLoader.showImage(iconView, imageUri);
		} catch (Exception e) {
		}
	}
	
	public ListView mTimelineListView;
	private ArrayList<JSONObject> mTimelineList = new ArrayList<JSONObject>();
	/**
	 * Countdown tick for message 0: shows the time left until the slot's to_time, in seconds since
	 * the epoch, then reposts itself one second later. With 3725 seconds left it writes hours 01,
	 * minutes 02 and seconds 05 into the three top-bar views. Once to_time has passed, the
	 * difference is negative and the parts come out negative too.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mSelectedTimeline != null) {
				long now = System.currentTimeMillis() / 1000;
				long time = mSelectedTimeline.optLong("to_time") - now;
				long second = time % 60;
				long minute = time / 60 % 60;
				long hour = time / 3600;
				
				((TextView)findViewById(R.id.second_kill_topbar_day)).setText(String.format("%02d", hour));
				((TextView)findViewById(R.id.second_kill_topbar_hour)).setText(String.format("%02d", minute));
				((TextView)findViewById(R.id.second_kill_topbar_minute)).setText(String.format("%02d", second));
			}
			
			// Clearing pending ticks first keeps a single tick chain, even though
			// resetTimelineInfo sends another message 0 on every slot change.
			removeMessages(0);
			sendEmptyMessageDelayed(0, 1000);
		};
	};
	private void showTimelineSelector() {
		mTimelineListView.setVisibility(View.VISIBLE);
		mTimelineListView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_right_in));
	}
	
	private void dismissTimelineSelector() {
		Animation animOut = AnimationUtils.loadAnimation(mActivity, R.anim.push_right_out);
		animOut.setAnimationListener(new SimpleAnimListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mTimelineListView.setVisibility(View.INVISIBLE);
			}
		});
		mTimelineListView.startAnimation(animOut);
	}

	private class TimeLineTask implements JsonTaskHandler {
		@Override
		public JsonRequestBean task_request() {
			// The dialog is hidden again at the start of task_response.
			showCancelableLoadingDialog();

			return new JsonRequestBean("http://www.shop.example/index.php/api","sales.timedbuy.getcat_by_name");
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					JSONObject child = all.optJSONObject("data");
					if(child != null && !child.isNull("items")){
						JSONArray items = child.optJSONArray("items");
						// Slots are appended, not replaced, so the list grows by whatever each
						// response returns.
						int c = items != null ? items.length() : 0;
						for(int i=0;i<c;++i)
							mTimelineList.add(items.getJSONObject(i));
						
						((BaseAdapter)mTimelineListView.getAdapter()).notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Runs even when parsing fails: with no slots the goods list gets the empty
				// header, otherwise the first slot is selected and its goods are requested.
				ListView lv = mGoodsListView.getRefreshableView();
				lv.removeHeaderView(mEmptyView2);
				if(mTimelineList.isEmpty()){
					// Detaching the adapter before addHeaderView and setting it again afterwards
					// lets the header be added on platform versions that reject headers once an
					// adapter is set.
					lv.setAdapter(null);
					lv.addHeaderView(mEmptyView2);
					lv.setAdapter(mGoodsAdapter);
				}else{
					findViewById(R.id.second_kill_topbar_remain_time).setVisibility(View.VISIBLE);
					mSelectedTimeline = mTimelineList.get(0);
					resetTimelineInfo();
				}
			}
		}
	}
	
	private class SecondKillGoodsTask implements JsonTaskHandler {
		@Override
		public JsonRequestBean task_request() {
			// Goods are filtered by the selected slot's rule_ids.
			return new JsonRequestBean("http://www.shop.example/index.php/api",
					"sales.timedbuy.goods_list")
					.addParams("rule_ids",mSelectedTimeline.optString("rule_ids"));
		}
		
		@Override
		public void task_response(String json_str) {
			if (this != mGoodsTask) {
				return;
			}
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					JSONObject child = all.optJSONObject("data");
					// optString on a missing or null items gives empty text, which skips parsing;
					// a non-array value makes optJSONArray return null, so parseGoodsList adds
					// nothing.
					if(child != null && !TextUtils.isEmpty(child.optString("items"))){
						parseGoodsList(child.optJSONArray("items"));
						mGoodsAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Always ends the spinner. Removing the empty header first and then checking the
				// header count means the header appears only when there are no rows, and at most
				// once.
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


	private class TimeLineAdapter extends BaseAdapter {

		private Context mCtx = mActivity;
		private LayoutInflater mInflater = LayoutInflater.from(mCtx);

		public TimeLineAdapter() {
		}

		@Override
		public int getCount() {
			return mTimelineList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return mTimelineList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				// Rows are inflated once and then recycled; the transparent background is applied
				// only at inflation, while text and color are set on every bind.
				view = mInflater.inflate(R.layout.simple_list_item1, null);
				view.setBackgroundResource(R.drawable.transparent);
			}

			try {
				JSONObject item = mTimelineList.get(position);
				TextView tv = ((TextView) view.findViewById(android.R.id.text1));
				tv.setTextColor(mResources.getColor(R.color.second_kill_timeline_item_textcolor));
				tv.setText(item.optString("name"));
			} catch (Exception e) {
			}
			return view;
		}
	}
	
	private class GoodsListAdapter extends BaseAdapter implements View.OnClickListener
	{
		
		private LayoutInflater inflater;
		
		public GoodsListAdapter() 
		{
			inflater = mActivity.getLayoutInflater();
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
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.fragment_second_kill_item, null);
				// The buy button gets its listener once per inflated row, but its tag is refreshed
				// on every bind, so a recycled row's button carries the item currently shown.
				convertView.findViewById(R.id.second_kill_item_buy).setOnClickListener(this);
			}
			
			JSONObject all = getItem(position);
			if (null != all) {
				fillupItemView(convertView,all,"default_img_url");
				convertView.findViewById(R.id.second_kill_item_buy).setTag(all);
			}
			return convertView;
		}
	

		@Override
		public void onClick(View v) {
			// The tag is the row's JSON item, set in getView; a button on a row that was never
			// bound has no tag and does nothing.
			Object tag = v.getTag();
			if(tag != null && tag instanceof JSONObject){
				String goodsid = ((JSONObject)tag).optString("goods_id");
				// Opens the goods screen through AgentActivity, passing goods_id under the
				// EXTRA_CLASS_ID key.
				Intent intent = AgentActivity
						.intentForFragment(mActivity, 259)
						.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsid);
				mActivity.startActivity(intent);
			}
		}
	}
}
