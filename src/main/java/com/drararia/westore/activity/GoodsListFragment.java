/*
 * Shows a paged list of goods filtered by the category, keyword or virtual category in the
 * launching intent, with three sort choices and three row layouts. loadNextPage advances mPageNum
 * and starts a GoodsListTask, whose request reads the current page, filters and sort key. The
 * response appends items to mGoodsList, which every adapter shares, and stores the server's total
 * in mTotalResult, and that total stops paging once enough items are held. The first load in init,
 * pull-to-refresh and sort taps all restart from page 1, while scrolling near the end asks for the
 * next page.
 */
package com.drararia.westore.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.TwoGoodsAdapter;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.drararia.westore.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsListFragment extends BaseDoFragment {

	/**
	 * The right button steps mFilterType with (n + 1) % 3, so the layouts cycle from small image
	 * to big image to list and back to small.
	 */
	private static final int FILTER_LIST = 0;
	private static final int FILTER_SMALL_IMAGE = 1;
	private static final int FILTER_BIG_IMAGE = 2;
	private int mFilterType = FILTER_SMALL_IMAGE;

	private ImageLoader mImageLoader;
	private Resources mResources;

	private ViewGroup mSortDefaultView;
	private ViewGroup mSortBuyCountView;
	private ViewGroup mSortPriceView;

	private TextView mSortDefaultTextView;
	private TextView mSortBuyCountTextView;
	private TextView mSortPriceTextView;
	private String mCategoryId;
	private String mKeywords;
	/**
	 * Null means the server's default order; otherwise it holds an orderby value set by
	 * mSortClickListener, such as "price asc".
	 */
	private String mSortKey;
	private String mVitualCategoryId;

	/**
	 * Latest load started; GoodsListTask compares its captured task with this to drop stale
	 * replies, and the scroll listener checks isExcuting so it won't start a second load.
	 */
	private JsonTask mTask;
	/**
	 * Last page requested; it starts at 0, so the first load asks for page 1.
	 */
	private int mPageNum;
	private PullToRefreshListView mGoodsListView;
	private BaseAdapter mGoodsAdapter;
	private ArrayList<JSONObject> mGoodsList = new ArrayList<JSONObject>();
	/**
	 * Total item count reported by the server; set to 1 before a fresh load, so the size check in
	 * loadNextPage lets the first request through with an empty list.
	 */
	private int mTotalResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActionBar.setTitle(R.string.actionbar_button_assort);
		mTotalResult = 1;
		mResources = mActivity.getResources();
		mImageLoader = Run.getDefaultImageLoader(mActivity, mResources);

		Intent intent = mActivity.getIntent();
		mKeywords = intent.getStringExtra("com.drararia.westore.EXTRA_KEYWORDS");
		mCategoryId = intent.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		mVitualCategoryId = intent.getStringExtra("com.drararia.westore.EXTRA_VITUAL_CATE");
		// The intent's title replaces the fixed title set above.
		mActionBar.setTitle(intent.getStringExtra("com.drararia.westore.EXTRA_TITLE"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageLoader.clearCache();
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_goods_list, null);

		rootView.findViewById(R.id.goods_list_topbar_sort_default).setOnClickListener(this);
		rootView.findViewById(R.id.goods_list_topbar_sort_price).setOnClickListener(this);
		rootView.findViewById(R.id.goods_list_topbar_sort_sales).setOnClickListener(this);
		mSortDefaultView = (ViewGroup) findViewById(R.id.goods_list_topbar_sort_default);
		mSortBuyCountView = (ViewGroup) findViewById(R.id.goods_list_topbar_sort_sales);
		mSortPriceView = (ViewGroup) findViewById(R.id.goods_list_topbar_sort_price);
		// Each sort button's first child is its label; the selected state and the arrow drawables
		// are applied to that label.
		mSortDefaultTextView = (TextView)mSortDefaultView.getChildAt(0);
		mSortBuyCountTextView = (TextView)mSortBuyCountView.getChildAt(0);
		mSortPriceTextView = (TextView)mSortPriceView.getChildAt(0);

		// These replace the fragment listener set a few lines above, so sort taps reach
		// mSortClickListener and not onClick.
		mSortDefaultView.setOnClickListener(mSortClickListener);
		mSortBuyCountView.setOnClickListener(mSortClickListener);
		mSortPriceView.setOnClickListener(mSortClickListener);
		mSortDefaultTextView.setSelected(true);

		mActionBar.setShowRightButton(true);
		mActionBar.getRightButton().setOnClickListener(this);
		mActionBar.getRightButton().setText(R.string.small_picture);
		mActionBar.getRightButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.goods_list_filter_small, 0, 0, 0);

		// Shown as a list header whenever a load leaves mGoodsList empty.
		mEmptyView2 = inflater.inflate(R.layout.pull_to_refresh_emptyview, null);
		mGoodsListView = (PullToRefreshListView) findViewById(R.id.goods_list_listview);
		mGoodsAdapter = new GoodsGridAdapter();
		mGoodsListView.getRefreshableView().setAdapter(mGoodsAdapter);
		mGoodsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefreshMore() {
			}

			@Override
			public void onRefresh() {
				// Passing 0 makes the next page 1, which clears the list and reloads it.
				loadNextPage(0);
			}
		});

		// Load the next page when the list is scrolled close to its end
		AbsListView.OnScrollListener sListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: with 20 items, the first visible at 12 and 4 visible, 20 - 16 = 4 items
				// remain, which is at most 5, so the next page loads; nothing loads before the
				// first task exists or while it runs.
				if (totalItemCount >= 5 && mTask != null
						&& !mTask.isExcuting
						&& (totalItemCount - (firstVisibleItem + visibleItemCount)) <= 5) {
					loadNextPage(mPageNum);
				}
			}
		};
		mGoodsListView.getRefreshableView().setOnScrollListener(sListener);

		loadNextPage(mPageNum);
	}

	private void loadNextPage(int oldPageNum) {
		// Example: loadNextPage(0) gives page 1 and the reset below; loadNextPage(3) gives page 4.
		mPageNum = oldPageNum + 1;
		if (mPageNum == 1) {
			mGoodsList.clear();
			mGoodsAdapter.notifyDataSetChanged();
			mGoodsListView.setRefreshing();
			mTotalResult = 1;
		}
		// A request is sent only while fewer items are held than the server total; with a total of
		// 40 and 40 held, nothing is sent.
		if (mTotalResult > mGoodsList.size()) {
			// Replacing mTask means a reply to any earlier load that is still running fails its
			// task check and is dropped.
			mTask = new JsonTask();
			Run.excuteJsonTask(mTask, new GoodsListTask());
		}
	}

	@Override
	public void onClick(View v) {
		if(mActionBar.getRightButton() == v) {
			mFilterType = (mFilterType + 1) % 3;
			switch (mFilterType) {
			case FILTER_LIST: {
				mActionBar.getRightButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.goods_list_filter_list, 0, 0, 0);
				mActionBar.getRightButton().setText(R.string.list);
				// The new adapter reads the same mGoodsList, so changing layout needs no reload.
				mGoodsAdapter = new GoodsListAdapter(false);
				mGoodsListView.getRefreshableView().setAdapter(mGoodsAdapter);
			}
			break;

			case FILTER_SMALL_IMAGE: {
				mActionBar.getRightButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.goods_list_filter_small, 0, 0, 0);
				mActionBar.getRightButton().setText(R.string.small_picture);
				mGoodsAdapter = new GoodsGridAdapter();
				mGoodsListView.getRefreshableView().setAdapter(mGoodsAdapter);
			}
			break;

			case FILTER_BIG_IMAGE:
				mActionBar.getRightButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.goods_list_filter_big, 0, 0, 0);
				mActionBar.getRightButton().setText(R.string.big_picture);
				mGoodsAdapter = new GoodsListAdapter(true);
				mGoodsListView.getRefreshableView().setAdapter(mGoodsAdapter);
				break;

			default:
				break;
			}
		} else {
			super.onClick(v);
		}
	}

	private View.OnClickListener mSortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All labels are cleared first, so only the tapped one ends up selected.
			mSortDefaultTextView.setSelected(false);
			mSortBuyCountTextView.setSelected(false);
			mSortPriceTextView.setSelected(false);

			if (v == mSortDefaultView) {
				mSortDefaultTextView.setSelected(true);
				mSortKey = null;
			} else if (v == mSortBuyCountView) {
				mSortBuyCountTextView.setSelected(true);
				// Sales starts descending and each repeat tap flips it; price starts ascending and
				// flips the same way.
				if (TextUtils.equals("buy_count desc", mSortKey)) {
					mSortBuyCountTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.goods_list_topbar_arrow_asc, 0);
					mSortKey = "buy_count asc";
				} else {
					mSortBuyCountTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.goods_list_topbar_arrow, 0);
					mSortKey = "buy_count desc";
				}
			} else if (v == mSortPriceView) {
				mSortPriceTextView.setSelected(true);
				if (TextUtils.equals(mSortKey, "price asc")) {
					mSortPriceTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.goods_list_topbar_arrow, 0);
					mSortKey = "price desc";
				} else {
					mSortPriceTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.goods_list_topbar_arrow_asc, 0);
					mSortKey = "price asc";
				}
			}

			// Every sort tap, including a repeat of the current one, reloads from page 1.
			loadNextPage(0);
		}
	};

	private void openGoodsDetailPage(String goodsIID) {
		// The goods iid is sent under the same extra key this fragment reads as a category id.
		Intent intent = AgentActivity.intentForFragment(mActivity, 259).putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsIID);
		mActivity.startActivity(intent);
	}

	private class GoodsListTask implements JsonTaskHandler {
		// the task this request runs on; a later load replaces mTask
		private final JsonTask task = mTask;

		@Override
		public JsonRequestBean task_request() {
			// The page number is read when the request is built, so it matches the mPageNum set
			// just before the task started.
			JsonRequestBean bean = new JsonRequestBean("http://www.store.example/index.php/api", "b2c.goods.get_all_list")
			.addParams("page_no", String.valueOf(mPageNum));

			// Each filter and the sort key are added only when non-empty.
			if(!TextUtils.isEmpty(mCategoryId)) {
				bean.addParams("cat_id", mCategoryId);
			}
			if (!TextUtils.isEmpty(mKeywords)) {
				bean.addParams("search_keyword", mKeywords);
			}
			if (!TextUtils.isEmpty(mSortKey)) {
				bean.addParams("orderby", mSortKey);
			}
			if(!TextUtils.isEmpty(mVitualCategoryId)) {
				bean.addParams("virtual_cat_id", mVitualCategoryId);
			}
			return bean;
		}

		@Override
		public void task_response(String json_str) {
			// an answer to a load that a sort or refresh replaced is dropped
			if (task != mTask) {
				return;
			}
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					JSONObject child = all.optJSONObject("data");
					// optInt gives 0 when total_results is absent, and that stops further pages.
					mTotalResult = child.optInt("total_results");
					// "items" carries a JSON object as a string, which is parsed again; its "item"
					// array holds the goods.
					if (child != null && !TextUtils.isEmpty(child.optString("items"))) {
						parseGoodsList(new JSONObject(child.optString("items")));
						mGoodsAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The refresh indicator is stopped on every path, including parse failures.
				mGoodsListView.onRefreshComplete();

				// Show the empty view as a header while there are no goods
				ListView listView = mGoodsListView.getRefreshableView();
				if(mGoodsList.isEmpty()) {
					// The header is added only once; the adapter is detached while adding it,
					// since older ListView releases reject headers added after an adapter is set.
					if(listView.getHeaderViewsCount() <= 0) {
						listView.setAdapter(null);
						listView.addHeaderView(mEmptyView2);
						listView.setAdapter(mGoodsAdapter);
					}
				} else {
					listView.removeHeaderView(mEmptyView2);
				}
			}
		}
	}

	private View mEmptyView2;

	/**
	 * Small-image mode; the base adapter gets the shared list, and taps and row filling go back to
	 * the fragment.
	 */
	private class GoodsGridAdapter extends TwoGoodsAdapter {

		public GoodsGridAdapter() {
			super(mActivity, mImageLoader, mGoodsList);
		}

		@Override
		public void onClick(View v) {
			// The tag holds the goods iid; rows without one do nothing when tapped.
			if (v.getTag() != null && !TextUtils.isEmpty((String)v.getTag())) {
				openGoodsDetailPage((String)v.getTag());
			}
		}

		@Override
		public void fillupItemView(View convertView, JSONObject all, String key) {
			GoodsListFragment.this.fillupItemView(convertView, all, key);
		}

	}

	private class GoodsListAdapter extends BaseAdapter implements View.OnClickListener {

		private LayoutInflater inflater = mActivity.getLayoutInflater();
		private Resources res = mActivity.getResources();
		/**
		 * True selects the big-image row layout; false selects the plain list row.
		 */
		private boolean isBig;

		public GoodsListAdapter(boolean inflateBig) {
			this.isBig = inflateBig;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				int rowId = isBig ? R.layout.fragment_goods_list_item_big_image : R.layout.fragment_goods_list_item_list;
				convertView = inflater.inflate(rowId, null);

				if (isBig) {
					// Square image spanning the screen width minus the row padding
					View iconView = convertView.findViewById(android.R.id.icon);
					int screenWidth = Run.getScreenSize(mActivity.getWindowManager()).x;
					ViewGroup.LayoutParams newParams = iconView.getLayoutParams();
					// Example: a 720 pixel wide screen with 16 pixels of left padding gives a 688
					// pixel high image.
					newParams.height = screenWidth - convertView.getPaddingLeft() * 2;
					iconView.setLayoutParams(newParams);
				}
				// The listener is attached once when a row is created; the tag is reset on each
				// bind, so a reused row opens its current goods.
				convertView.setOnClickListener(this);
			}

			JSONObject all = getItem(position);
			if (all != null) {
				convertView.setTag(all.optString("iid"));
				fillupItemView(convertView, all, isBig ? "big_url" : "small_url");
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			if (v.getTag() != null && !TextUtils.isEmpty((String)v.getTag())) {
				openGoodsDetailPage((String)v.getTag());
			}
		}
	}

	/**
	 * Rows must contain the title, text1, text2 and icon views; text1 shows the price with a
	 * currency sign and text2 the favorite count.
	 */
	private void fillupItemView(View convertView, JSONObject all, String key) {
		TextView titleView = (TextView)convertView.findViewById(android.R.id.title);
		titleView.setText(all.optString("title"));

		TextView priceView = (TextView)convertView.findViewById(android.R.id.text1);
		priceView.setText(Run.buildString("￥", all.optString("price")));
		TextView countView = (TextView)convertView.findViewById(android.R.id.text2);
		countView.setText(all.optString("goods_favorite_count"));

		try{
			ImageView iconView = (ImageView)convertView.findViewById(android.R.id.icon);
			String imagePath = all.optString("default_img_url");
			Uri imageUri = Uri.parse(imagePath);
			iconView.setTag(imageUri);
			mImageLoader.showImage(iconView, imageUri);
		}catch(Exception e){}
	}

	/**
	 * Items are appended, so pages add up; a page 1 reload depends on loadNextPage clearing the
	 * list first. A bad element is logged and skipped without stopping the rest.
	 */
	private void parseGoodsList(JSONObject top){
		JSONArray all = top.optJSONArray("item");
		if (all != null && all.length() > 0) {
			int c = all.length();
			for (int i = 0; i < c; i++) {
				try {
					JSONObject child = all.getJSONObject(i);
					mGoodsList.add(child);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
