/*
 * Shows a paged, sortable list of goods fetched from a JSON API, lets the user tick products, and
 * then adds each ticked product to the album named by an intent extra. onCreate reads the intent
 * extras, and init builds the sort bar, the category drawer, the list and its listeners before
 * loading the first page. loadNextPage starts a GoodsListTask, whose response appends items to
 * mGoodsList, the list the adapter reads. Ticked product ids collect in listproductId. The finish
 * button then chains AddToShopAlbumsTask requests through mSubmitIndex and closes the activity
 * with RESULT_OK after the last one.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.TwoGoodsAdapter;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.CategoryFragment;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.drararia.westore.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddGoodsListFragment extends BaseDoFragment {

	private FrameLayout mFilterLayout;
	private BaseAdapter mGoodsAdapter;
	private PullToRefreshListView mGoodsListView;
	private JsonTask mTask;

	private String mCategoryId;
	private String miid;
	private String mshopIid;

	private String mShopname;
	private String mKeywords;
	private String maddgoodsspecialID;
	private String mSpecialId;
	private String mcommission;
	private String mproduct;
	private String mMemberId;
	private String mAddBoolean, mVitualCategoryId;
	private LoginedUser mLoginedUser;
	private ImageLoader mImageLoader;
	private Resources mResources;
	/**
	 * Last requested page, counted from 1; calling loadNextPage(0) restarts the list at page 1.
	 */
	private int mPageNum;
	private View mEmptyView2;
	/**
	 * Position in listproductId of the product whose add request is currently in flight.
	 */
	private int mSubmitIndex;
	/**
	 * Total reported by the server; it starts at 1, and is reset to 1 on page 1, so the first
	 * request always passes the size check in loadNextPage.
	 */
	private int mTotalResult = 1;
	private TextView mSelectedCountText;
	/**
	 * Ticked product ids in the order they were ticked; the adapter's click handler checks
	 * contains first, so an id appears at most once.
	 */
	private List<String> listproductId = new ArrayList<String>();
	/**
	 * Backing data read directly by the adapter; parseGoodsList appends to it, and it is cleared
	 * only when page 1 is loaded.
	 */
	private ArrayList<JSONObject> mGoodsList = new ArrayList<JSONObject>();

	private DrawerLayout mDrawerLayout = null;
	private boolean mDrawerOpened = false;

	private TextView mSortDefaultTextView;
	private TextView mSortBuyCountTextView;
	private TextView mSortPriceTextView;
	private TextView mSortbrokerageTextView;
	private ViewGroup mSortDefaultView;
	private ViewGroup mSortBuyCountView;
	private ViewGroup mSortPriceView;
	private ViewGroup mSortbrokerageView;
	/**
	 * Sent as the orderby parameter; it stays null until the first sort tap, so the first load
	 * sends no ordering.
	 */
	private String mSortKey;

	/**
	 * Clears the selected state of all four labels and selects the tapped one. Tapping the same
	 * label again flips its direction and arrow: buy_count goes desc, then asc, then desc, while
	 * price and view_count start at asc. Default always sets "commission asc".
	 */
	private View.OnClickListener mSortClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mSortDefaultTextView.setSelected(false);
			mSortBuyCountTextView.setSelected(false);
			mSortPriceTextView.setSelected(false);
			mSortbrokerageTextView.setSelected(false);

			if (v == mSortDefaultView) {
				mSortDefaultTextView.setSelected(true);
				mSortKey = "commission asc";
			} else if (v == mSortBuyCountView) {
				mSortBuyCountTextView.setSelected(true);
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
			} else if (v == mSortbrokerageView) {
				mSortbrokerageTextView.setSelected(true);
				if (TextUtils.equals(mSortKey, "view_count asc")) {
					mSortbrokerageTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.goods_list_topbar_arrow, 0);
					mSortKey = "view_count desc";
				} else {
					mSortbrokerageTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.goods_list_topbar_arrow_asc, 0);
					mSortKey = "view_count asc";
				}
			}

			// Restarting at page 1 clears the list and creates a new mTask, so a response still
			// pending from the old order is dropped.
			loadNextPage(0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setTitle(R.string.add_goods_choice);
		mResources = mActivity.getResources();

		mImageLoader = Run.getDefaultImageLoader(mActivity, mResources);

		final Intent it = mActivity.getIntent();
		mKeywords = it.getStringExtra("com.drararia.westore.EXTRA_KEYWORDS");
		mSpecialId = it.getStringExtra("com.drararia.westore.ADD_SPECIAL_ID");
		mCategoryId = it.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		mVitualCategoryId = it.getStringExtra("com.drararia.westore.EXTRA_VITUAL_CATE");
		mAddBoolean = it.getStringExtra("com.drararia.westore.ADD_BOOLEAN");
		mShopname = it.getStringExtra("com.drararia.westore.ADD_SHOPPING");
		// In selection mode the category id becomes the marker "选品", which task_request treats as
		// no category filter.
		if ("1".equals(mAddBoolean)) {
			mActionBar.setTitle("选品");
			mCategoryId = "选品";
		} else {
			mActionBar.setTitle(it.getStringExtra("com.drararia.westore.EXTRA_TITLE"));
		}

		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases cached images once the fragment is gone.
		mImageLoader.clearCache();
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A submit chain started from this view always begins with the first ticked product.
		mSubmitIndex = 0;
		rootView = inflater.inflate(R.layout.fragment_add_goods_list, null);
		rootView.findViewById(R.id.add_goods_list_topbar_sort_default).setOnClickListener(this);
		rootView.findViewById(R.id.add_goods_list_topbar_sort_price).setOnClickListener(this);
		rootView.findViewById(R.id.add_goods_list_topbar_sort_sales).setOnClickListener(this);
		rootView.findViewById(R.id.add_goods_list_topbar_sort_brokerage).setOnClickListener(this);
		findViewById(R.id.add_goods_list_button).setOnClickListener(this);

		mFilterLayout = (FrameLayout) findViewById(R.id.left_drawer);
		// The category picker is hosted in the left drawer, and its change callback closes the
		// drawer. commitAllowingStateLoss lets the add go through even after state has been saved.
		FragmentTransaction t = getFragmentManager().beginTransaction();
		CategoryFragment c = new CategoryFragment();
		c.setOnChangeCategory(new CategoryFragment.OnChangeCategory() {

			@Override
			public void onChanged() {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			}
		});
		t.add(R.id.left_drawer, c);
		t.commitAllowingStateLoss();

		mSortDefaultView = (ViewGroup) findViewById(R.id.add_goods_list_topbar_sort_default);
		mSortBuyCountView = (ViewGroup) findViewById(R.id.add_goods_list_topbar_sort_sales);
		mSortPriceView = (ViewGroup) findViewById(R.id.add_goods_list_topbar_sort_price);
		mSortbrokerageView = (ViewGroup) findViewById(R.id.add_goods_list_topbar_sort_brokerage);
		// The layout must keep each sort button's label as its first child, or these casts fail.
		mSortDefaultTextView = (TextView) mSortDefaultView.getChildAt(0);
		mSortBuyCountTextView = (TextView) mSortBuyCountView.getChildAt(0);
		mSortPriceTextView = (TextView) mSortPriceView.getChildAt(0);
		mSortbrokerageTextView = (TextView) mSortbrokerageView.getChildAt(0);
		mSortDefaultView.setOnClickListener(mSortClickListener);
		mSortBuyCountView.setOnClickListener(mSortClickListener);
		mSortPriceView.setOnClickListener(mSortClickListener);
		mSortbrokerageView.setOnClickListener(mSortClickListener);
		// Default is highlighted at start even though mSortKey is still null.
		mSortDefaultTextView.setSelected(true);

		mActionBar.setShowRightButton(true);
		mActionBar.getRightButton().setOnClickListener(this);
		mActionBar.getRightButton().setText(R.string.actionbar_button_assort);

		mEmptyView2 = inflater.inflate(R.layout.pull_to_refresh_emptyview, null);
		mGoodsListView = (PullToRefreshListView) findViewById(R.id.goods_list_listview);

		mGoodsAdapter = new GoodsGridAdapter();
		mGoodsAdapter = new GoodsListAdapter(false);
		// The adapter reads mGoodsList live, so every change to that list must be followed by
		// notifyDataSetChanged.
		mGoodsListView.getRefreshableView().setAdapter(mGoodsAdapter);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.add_drawer_layout);

		mMemberId = mLoginedUser.getMemberId();
		// The drawer opens automatically once, unless ADD_BOOLEAN is "0"; a missing extra also
		// opens it.
		if (!mDrawerOpened && !"0".equals(mAddBoolean)) {
			mDrawerLayout.openDrawer(Gravity.LEFT);
			mDrawerOpened = true;
		}
		mGoodsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadNextPage(0);
			}

			@Override
			public void onRefreshMore() {

			}
		});
		mGoodsListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Prefetches when the user is within five rows of the end. For example, with 20
				// rows, first visible row 12 and 4 visible, 20 - 16 = 4, so the next page loads.
				// It does nothing while a load is running or when fewer than 5 rows exist.
				if (totalItemCount < 5) return;
				if (null == mTask) return;
				if (mTask.isExcuting) return;
				if (totalItemCount - (firstVisibleItem + visibleItemCount) > 5) return;
				loadNextPage(mPageNum);
			}
		});
		loadNextPage(mPageNum);
	}

	/**
	 * Page 1 clears the list and shows the refresh indicator. A request is sent only while the
	 * server total exceeds the loaded count, so with 45 reported and 45 loaded no further page is
	 * fetched.
	 */
	private void loadNextPage(int oldPageNum) {
		mPageNum = oldPageNum + 1;
		if (mPageNum == 1) {
			mGoodsList.clear();
			mGoodsAdapter.notifyDataSetChanged();
			mGoodsListView.setRefreshing();
			mTotalResult = 1;
		}
		if (mTotalResult > mGoodsList.size()) {
			// mTask must be assigned before the handler is built, because GoodsListTask copies
			// mTask into its own field at construction.
			mTask = new JsonTask();
			Run.excuteJsonTask(mTask, new GoodsListTask());
		}
	}

	@Override
	public void onClick(View v) {
		// The action bar's right button toggles the category drawer.
		if (mActionBar.getRightButton() == v) {
			if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
				mDrawerOpened = true;
			} else {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				mDrawerOpened = false;
			}
		} else {
			if (v.getId() == R.id.add_goods_list_button) { // 完成
				if (!listproductId.isEmpty()) {
					// Only the product at mSubmitIndex is sent here; the rest are sent in turn
					// from AddToShopAlbumsTask.task_response.
					JsonTaskHandler handler = new AddToShopAlbumsTask(mSpecialId, listproductId.get(mSubmitIndex));
					Run.excuteJsonTask(new JsonTask(), handler);
					showCancelableLoadingDialog();
				} else {
					Toast.makeText(mActivity, "请选择商品", Toast.LENGTH_SHORT).show();
				}
			} else {
				super.onClick(v);
			}
		}
	}

	private void openGoodsDetailPage(String goodsIID, String ProductID) {
		// Opens the detail screen, passing the goods id and product id as extras.
		final Intent it = AgentActivity.intentForFragment(mActivity, 259).putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsIID)
				.putExtra("com.drararia.westore.ADD_PRODUCT_ID", ProductID);
		Log.i("", "------>>> op :" + goodsIID);
		mActivity.startActivity(it);
	}

	/**
	 * Binds name, monthly sales, commission, price and a struck-through market price from the JSON
	 * fields. The image URL has the host prefix stripped before it is parsed, and any failure
	 * while loading the image is ignored so the row still shows its text.
	 */
	private void fillupItemView(View convertView, JSONObject all, String key) {

		((TextView) convertView.findViewById(android.R.id.title)).setText(all.optString("name"));
		((TextView) convertView.findViewById(android.R.id.text1)).setText(Run.buildString("月销量: ", all.optString("buy_count"), "件"));

		((TextView) convertView.findViewById(android.R.id.text2)).setText(Run.buildString("提    成: ", all.optString("commission"), "元"));
		((TextView) convertView.findViewById(R.id.add_goods_list_item_list_text3)).setText(Run.buildString("￥", all.optString("price"), "元"));
		TextView mktPriceText = (TextView) convertView.findViewById(R.id.add_goods_list_item_list_text4);
		mktPriceText.setText(Run.buildString("￥", all.optString("mktprice"), "元"));
		mktPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		try {
			ImageView iconView = ((ImageView) convertView.findViewById(android.R.id.icon));
			Uri imageUri = Uri.parse(all.optString("goods_img").replace("http://img.store.example/", ""));
			iconView.setTag(imageUri);
			mImageLoader.showImage(iconView, imageUri);
		} catch (Exception e) {
		}
	}

	/**
	 * Appends, rather than replaces, each object of the "item" array; an entry that cannot be read
	 * as an object is skipped.
	 */
	private void parseGoodsList(JSONObject top) {
		final JSONArray all = top.optJSONArray("item");
		if (null != all && all.length() > 0) {
			final int c = all.length();
			for (int i = 0; i < c; i++) {
				try {
					JSONObject child = all.getJSONObject(i);
					mGoodsList.add(child);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each instance remembers the mTask current when it was built, which lets its response tell
	 * whether a newer load has replaced it.
	 */
	private class GoodsListTask implements JsonTaskHandler {
		// the task this request runs on; a later load replaces mTask
		private final JsonTask task = mTask;

		@Override
		public JsonRequestBean task_request() {
			// The page number and filters are read when the request is built, and each filter is
			// added only when it is non-empty.
			JsonRequestBean bean = new JsonRequestBean("http://www.store.example/index.php/api", "mobileapi.goods.get_all_goods").addParams("n_page", String.valueOf(mPageNum));

			if (!"选品".equals(mCategoryId) && !TextUtils.isEmpty(mCategoryId)) {
				bean.addParams("cat_id", mCategoryId);
			}
			if (!TextUtils.isEmpty(mcommission)) {
				bean.addParams("mcommission", mcommission);
			}
			if (!TextUtils.isEmpty(mKeywords)) {
				bean.addParams("search_keyword", mKeywords);
			}
			if (!TextUtils.isEmpty(mSortKey)) {
				bean.addParams("orderby", mSortKey);
			}

			if (!TextUtils.isEmpty(mVitualCategoryId)) {
				bean.addParams("virtual_cat_id", mVitualCategoryId);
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
					JSONObject child = all.optJSONObject("data");
					// The server's total_results limits further paging. "items" holds JSON text
					// that is parsed again into an object containing the "item" array.
					mTotalResult = child.optInt("total_results");
					if (null != child && !TextUtils.isEmpty(child.optString("items"))) {
						parseGoodsList(new JSONObject(child.optString("items")));
						mGoodsAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			} finally {
				// Runs even on a parse error, so the refresh indicator always stops. The empty
				// view is added as a header only once; the adapter is detached and reattached
				// around addHeaderView because older ListView versions accept headers only before
				// an adapter is set.
				mGoodsListView.onRefreshComplete();
				ListView lv = mGoodsListView.getRefreshableView();
				if (mGoodsList.isEmpty()) {
					if (lv.getHeaderViewsCount() <= 0) {
						lv.setAdapter(null);
						lv.addHeaderView(mEmptyView2);
						lv.setAdapter(mGoodsAdapter);
					}
				} else {
					lv.removeHeaderView(mEmptyView2);
				}
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// 添加相册
	private class AddToShopAlbumsTask implements JsonTaskHandler {

		/**
		 * Album id and product id for one add request; each product in the chain gets its own
		 * instance.
		 */
		private String special_id = "";
		private String product_id = "";

		public AddToShopAlbumsTask(String album, String product) {
			special_id = album;
			product_id = product;
		}

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://www.store.example/index.php/api", "microshop.special.add_product").addParams("member_id", mLoginedUser.getMemberId()).addParams("special_id", special_id)
					.addParams("product_id", product_id);
		}

		@Override
		public void task_response(String json_str) {
			try {
				final JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					// On a successful add the add-to-album panel is hidden and a success message
					// is shown.
					findViewById(R.id.goods_detail_add_albums_parent).setVisibility(View.INVISIBLE);
					Run.alertL(mActivity, R.string.add_to_album_success);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			} finally {
				// submit the remaining selected products one after another
				if (mSubmitIndex < listproductId.size() - 1) {
					mSubmitIndex++;
					JsonTaskHandler handler = new AddToShopAlbumsTask(mSpecialId, listproductId.get(mSubmitIndex));
					Run.excuteJsonTask(new JsonTask(), handler);
				} else {
					listproductId.removeAll(listproductId);
					mSelectedCountText.setText(String.valueOf(listproductId.size()));
					hideLoadingDialog_mt();
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();
				}
			}
		}
	}

	/**
	 * Grid adapter whose item click opens the detail page using the goods id in the tag and the
	 * product id in tag_object, and whose binding delegates to the fragment's fillupItemView.
	 */
	private class GoodsGridAdapter extends TwoGoodsAdapter {

		public GoodsGridAdapter() {
			super(mActivity, mImageLoader, mGoodsList);
		}

		@Override
		public void onClick(View v) {
			if (v.getTag() == null || TextUtils.isEmpty((String) v.getTag())) return;
			openGoodsDetailPage((String) v.getTag(), (String) v.getTag(R.id.tag_object));
		}

		@Override
		public void fillupItemView(View convertView, JSONObject all, String key) {
			AddGoodsListFragment.this.fillupItemView(convertView, all, key);
		}
	}

	/**
	 * Inflates a fresh row for every position without reusing convertView; isBig picks the
	 * big-image layout and the image key passed to fillupItemView.
	 */
	private class GoodsListAdapter extends BaseAdapter implements View.OnClickListener {

		private boolean isBig;
		private LayoutInflater inflater = mActivity.getLayoutInflater();
		private Resources res = mActivity.getResources();

		public GoodsListAdapter(boolean isBigImage) {
			isBig = isBigImage;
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
			int layoutId;
			if (isBig) {
				layoutId = R.layout.fragment_goods_list_item_big_image;
			} else {
				layoutId = R.layout.fragment_add_goods_list_item_list;
			}
			View view = inflater.inflate(layoutId, null);
			View iconView = view.findViewById(android.R.id.icon);
			int screenWidth = Run.getScreenSize(mActivity.getWindowManager()).x;
			ViewGroup.LayoutParams params = iconView.getLayoutParams();
			// The icon height follows the screen width. For example, a 1080-pixel-wide screen with
			// 24-pixel left padding gives 1080 - 48 = 1032.
			params.height = screenWidth - view.getPaddingLeft() * 2;
			iconView.setLayoutParams(params);

			JSONObject all = getItem(position);
			if (null != all) {
				String productId = all.optString("product_id");
				String goodsId = all.optString("goods_id");

				// The tick image carries the product id and the row position; the row body carries
				// the goods id and the product id, which its click handler reads back.
				view.findViewById(R.id.add_goods_list_imageView).setTag(productId);
				view.findViewById(R.id.add_goods_list_imageView).setTag(R.id.tag_object, position);
				view.findViewById(R.id.add_goods_list_imageView).setOnClickListener(this);

				// Rows are rebuilt on every scroll, so the ticked marker is restored from
				// listproductId.
				if (listproductId.contains(productId)) {
					((ImageView) view.findViewById(R.id.add_goods_list_imageView)).setImageResource(R.drawable.add_good_special);
				}
				view.findViewById(R.id.add_goods_RelativeLayout).setTag(goodsId);
				view.findViewById(R.id.add_goods_RelativeLayout).setTag(R.id.tag_object, productId);
				view.findViewById(R.id.add_goods_RelativeLayout).setOnClickListener(this);

				fillupItemView(view, all, isBig ? "big_url" : "small_url");
			}

			return view;
		}

		@Override
		public void onClick(View v) {
			// Views without a non-empty string tag are ignored.
			if (v.getTag() == null || TextUtils.isEmpty((String) v.getTag())) return;
			if (v.getId() == R.id.add_goods_list_imageView) {
				String productId = (String) v.getTag();
				// Tapping toggles the product in the selection and swaps the tick image to match.
				if (!listproductId.contains(v.getTag())) {
					listproductId.add((String) v.getTag());
					((ImageView) v).setImageResource(R.drawable.add_good_special);
				} else {
					listproductId.remove(productId);
					((ImageView) v).setImageResource(R.drawable.add_goods_w);

				}
				// The counter is looked up on each tap, and the submit chain later reuses it when
				// it resets the count to zero.
				mSelectedCountText = (TextView) findViewById(R.id.add_goods_list_textView11);
				mSelectedCountText.setText(String.valueOf(listproductId.size()));
				Log.i("", "------>>> imageView" + productId);
			} else if (v.getId() == R.id.add_goods_RelativeLayout) {
				String goodsId = (String) v.getTag();
				String productId = (String) v.getTag(R.id.tag_object);
				openGoodsDetailPage(goodsId, productId);
				Log.i("", "------>>> Layout" + goodsId);
			}
		}

	}

}
