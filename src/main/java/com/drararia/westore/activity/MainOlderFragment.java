/*
 * Builds a home screen from one ads request. The first group in the JSON "data" array feeds an
 * auto-advancing image carousel, and each later group becomes a titled grid of tappable ad images.
 * init lays out the page and starts LoadHomeDetailsTask. Its response goes through
 * parseHomeAdsJson, which fills mTopAdsArray and mAdsGroupJsonArray, caches the raw text on
 * success, falls back to that cache on failure, and then calls reloadMainView. Ad taps are routed
 * by the JSON object tagged on each view, and mHandler advances the carousel between onResume and
 * onPause.
 */
package com.drararia.westore.activity;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.CircleFlowIndicator;
import com.drararia.westore.ui.FlowScrollView;
import com.drararia.westore.ui.FlowView;
import com.drararia.westore.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainOlderFragment extends BaseDoFragment {

	/**
	 * Delay in milliseconds between carousel advances, used both for the first message posted in
	 * onResume and for every re-post in mHandler.
	 */
	private static final int INTERVAL_AUTO_SNAP_FLOWVIEW = 5000;

	private Resources mResources;

	private LayoutInflater mLayoutInflater;

	private ScrollView mScrollView;

	private FlowView mTopAdsView;

	private ImageLoader mImageLoader;

	private Point mScreenSize;

	/**
	 * Items of the first ad group; FlowAdapter reads this list directly, so it is cleared and
	 * refilled before reloadMainView assigns a new adapter.
	 */
	private ArrayList<JSONObject> mTopAdsArray = new ArrayList<JSONObject>();

	/**
	 * The whole "data" array of groups; index 0 duplicates the carousel items and is skipped when
	 * grids are built.
	 */
	private JSONArray mAdsGroupJsonArray;

	/**
	 * Shared by carousel pages and grid images, which both store their ad object under
	 * R.id.tag_object; a view without that tag is ignored. The ad_url value is passed on as the
	 * target id, and an unrecognised url_type does nothing.
	 */
	private View.OnClickListener mAdViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getTag(R.id.tag_object) == null) {
				return;
			}

			JSONObject data = (JSONObject) v.getTag(R.id.tag_object);
			String urlType = data.optString("url_type");

			if ("goods".equals(urlType)) {
				startActivity(AgentActivity
						.intentForFragment(mActivity, 259)
						.putExtra("com.drararia.westore.EXTRA_CLASS_ID",
								data.optString("ad_url")));
			} else if ("article".equals(urlType)) {
				startActivity(AgentActivity
						.intentForFragment(mActivity, 307)
						.putExtra("com.drararia.westore.EXTRA_ARTICLE_ID",
								data.optString("ad_url")));
			} else if ("virtual_cat".equals(urlType)) {
				// 虚拟分类
				startActivity(AgentActivity
						.intentForFragment(mActivity, 258)
						.putExtra("com.drararia.westore.EXTRA_VITUAL_CATE",
								data.optString("ad_url"))
						.putExtra("com.drararia.westore.EXTRA_TITLE",
								data.optString("ad_name")));
			} else if ("cat".equals(urlType)) {
				// 实体分类
				startActivity(AgentActivity
						.intentForFragment(mActivity, 258)
						.putExtra("com.drararia.westore.EXTRA_CLASS_ID",
								data.optString("ad_url"))
						.putExtra("com.drararia.westore.EXTRA_TITLE",
								data.optString("ad_name")));
			}
		}
	};

	/**
	 * Each message moves the carousel one page forward, wrapping from the last page back to page 0
	 * (with 3 pages: 0, 1, 2, 0). It then posts the next message, so the cycle keeps going until
	 * onPause removes the pending one; with one page or none it only re-posts.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mTopAdsView.getViewsCount() > 1) {
				int count = mTopAdsView.getViewsCount();
				int curScreen = mTopAdsView.getSelectedItemPosition();
				if (curScreen >= count -1 ) {
					mTopAdsView.smoothScrollToScreen(0);
				} else {
					mTopAdsView.smoothScrollToScreen(curScreen + 1);
				}
			}
			mHandler.sendEmptyMessageDelayed(0,INTERVAL_AUTO_SNAP_FLOWVIEW);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mScreenSize = Run.getScreenSize(mActivity.getWindowManager());
		mLayoutInflater = mActivity.getLayoutInflater();

		mResources = mActivity.getResources();
		mImageLoader = Run.getDefaultImageLoader(mActivity, mResources, false);
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mActionBar.setShowTitleBar(false);

		rootView = inflater.inflate(R.layout.fragment_main, null);

		// the scroll view that hosts the flow view
		mScrollView = (ScrollView) findViewById(R.id.main_scrollview);

		// initialize the flow view component
		mTopAdsView = (FlowView) findViewById(R.id.main_top_adsview);
		// The cast assumes the layout's main_scrollview is a FlowScrollView and throws
		// ClassCastException otherwise.
		mTopAdsView.setParentScrollView((FlowScrollView) mScrollView);

		findViewById(R.id.fragment_main_button_cate).setOnClickListener(this);
		findViewById(R.id.fragment_main_button_scan).setOnClickListener(this);
		findViewById(R.id.fragment_main_search).setOnClickListener(this);
		findViewById(R.id.main_my_favorite).setOnClickListener(this);
		findViewById(R.id.main_sec_killed).setOnClickListener(this);
		findViewById(R.id.main_group_buy).setOnClickListener(this);
		findViewById(R.id.main_regist_gift).setOnClickListener(this);

		// 初始化底部布局
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // 先不加载图片到内存，只得到图片的基本信息（一般指长宽值）
		BitmapFactory.decodeResource(mResources, R.drawable.main_footer_image,
				options);
		// Footer height keeps the image's aspect ratio across the screen width minus 10dp, e.g. a
		// 720x200 image on a 1080px screen where 10dp is 30px gives 200/720*1050 ≈ 291px; the 1.0
		// factor forces floating-point division.
		Point point = Run.getScreenSize(mActivity.getWindowManager());
		double footerHeight = 1.0 * options.outHeight / options.outWidth
				* (point.x - Run.dip2px(mActivity, 10));
		View footerView = findViewById(R.id.fragment_main_footer);
		ViewGroup.LayoutParams param = footerView.getLayoutParams();
		param.height = (int) footerHeight;
		footerView.setLayoutParams(param);

		// Started after the views are bound, since the response path reads mTopAdsView and
		// rootView.
		new JsonTask().execute(new JsonTaskHandler[] { new LoadHomeDetailsTask() });
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the carousel cycle; onPause removes pending message 0 so the page stops advancing
		// while the fragment is paused.
		mHandler.sendEmptyMessageDelayed(0, INTERVAL_AUTO_SNAP_FLOWVIEW);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeMessages(0);
	}

	/**
	 * Applies parsed data to the views: the carousel is set up only when mTopAdsArray has items,
	 * and grids are built only when a second group exists.
	 */
	private void reloadMainView() {

		if (null != mTopAdsArray && mTopAdsArray.size() > 0) {

			CircleFlowIndicator mTopAdsIndicator = (CircleFlowIndicator) rootView
					.findViewById(R.id.main_top_adsview_indicator);
			mTopAdsView.setAdapter(new FlowAdapter());
			mTopAdsView.setFlowIndicator(mTopAdsIndicator);
			mTopAdsIndicator.setViewFlow(mTopAdsView);

			try {
				JSONObject topAdsObject = mTopAdsArray.get(0);
				int width = topAdsObject.optInt("ad_img_w");
				int height = topAdsObject.optInt("ad_img_h");
				// Carousel height scales the first item's image size to the full screen width,
				// e.g. 640x300 on a 1080px screen gives 1080*300/640 = 506px. A zero or missing
				// ad_img_w makes the division throw, the catch absorbs it, and the layout's height
				// is kept.
				int viewHeight = mScreenSize.x * height / width;
				ViewGroup.LayoutParams params = mTopAdsView.getLayoutParams();
				params.height = viewHeight;
				mTopAdsView.setLayoutParams(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (null != mAdsGroupJsonArray && mAdsGroupJsonArray.length() > 1) {

			// 从第二组开始
			int adsCount = mAdsGroupJsonArray.length();
			// Starts at 1 because group 0 is the carousel; each group view is appended to the
			// container, and a group that fails to build is skipped while the rest still render.
			for (int i = 1; i < adsCount; i++) {
				try {
					JSONObject all = mAdsGroupJsonArray.getJSONObject(i);
					View adsView = makeAdsGroupView(all);
					((ViewGroup) findViewById(R.id.fragment_main_ads_container))
							.addView(adsView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Inflates one group section with its title and lays the group's "items" out in rows of
	 * LinearLayouts.
	 */
	private View makeAdsGroupView(JSONObject child) {

		View groupView = mLayoutInflater.inflate(
				R.layout.fragment_main_ads_group, null);

		((TextView) groupView.findViewById(R.id.main_ads_group_title))
				.setText(child.optString("group_name"));

		int column;
		// The group whose code is "group_2" shows one image per row, and every other group shows
		// two.
		if ("group_2".equals(child.optString("group_code"))) {
			column = 1;
		} else {
			column = 2;
		}

		int paddingLeft = groupView.getPaddingLeft();
		int viewMargin = paddingLeft / 2;
		// Cell width divides the screen after the group padding on both sides and half-padding
		// gaps between cells, e.g. a 1080px screen, 20px padding and 2 columns give margin 10 and
		// width (1080 - 40 - 10) / 2 = 515. The same half-padding is the bottom margin under each
		// row.
		int viewWidth = (mScreenSize.x - paddingLeft * 2 - (column -1 ) *viewMargin) / column;
		
		JSONArray ads = child.optJSONArray("items");

		if (ads != null && ads.length() > 0) {

			// Rounded up so a partial last row is still created: 5 items in 2 columns give 3 rows,
			// and index 5 throws from getJSONObject, is caught, and leaves the last row with one
			// image.
			int row = (int) Math.ceil(1.0d * ads.length() / column);

			for (int i = 0; i < row; i++) {

				LinearLayout container = new LinearLayout(mActivity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.bottomMargin = viewMargin;
				((ViewGroup) groupView
						.findViewById(R.id.main_ads_group_container))
						.addView(container, params);

				for (int j = 0; j < column; j++) {

					int index = i * column + j;
					try {
						JSONObject jsonObject = ads.getJSONObject(index);
						// The first cell of each row gets no left margin, so rows line up with the
						// group padding.
						int leftMargin = j == 0 ? 0 : viewMargin;
						View adView = makeAdsImageView(jsonObject,viewWidth, leftMargin);
						container.addView(adView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return groupView;
	}

	/**
	 * Sizes one grid image to viewWidth with a height from the ad's own aspect ratio, e.g. a
	 * 400x200 image at width 515 gives 257; a zero ad_img_w throws, and the caller skips that
	 * cell.
	 */
	private View makeAdsImageView(JSONObject adObject, int viewWidth,int margin) {

		ImageView adView = (ImageView) mLayoutInflater.inflate(R.layout.fragment_main_ads_item,null);
		Uri imageUri = Uri.parse(adObject.optString("ad_img"));
		int width = adObject.optInt("ad_img_w");
		int height = adObject.optInt("ad_img_h");
		int viewHeight = viewWidth * height / width;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewHeight);
		params.leftMargin = margin;
		adView.setLayoutParams(params);
		// The Uri goes in the plain tag and the ad object under R.id.tag_object, which
		// mAdViewClickListener reads.
		adView.setTag(imageUri);
		adView.setTag(R.id.tag_object, adObject);
		adView.setOnClickListener(mAdViewClickListener);
		mImageLoader.showImage(adView, imageUri);

		return adView;
	}

	/**
	 * Renders the last successfully fetched response from the app's files directory. It passes
	 * needSave false, so the cached text is not rewritten and does not trigger another fallback. A
	 * missing or unreadable file is silently ignored, leaving the page unfilled.
	 */
	private void loadLocalAdJson() {
		try {
			File file = new File(mActivity.getFilesDir(), "home_ads_json.cache");
			String jsonStr = FileUtils.readFileToString(file);
			parseHomeAdsJson(jsonStr, false);
		} catch (Exception e) {
		}
	}

	/**
	 * The loading dialog is shown when the request is built and hidden when the response arrives,
	 * before parsing.
	 */
	public class LoadHomeDetailsTask implements JsonTaskHandler {

		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			return new JsonRequestBean("http://www.shop.example/index.php/api",
					"mobileapi.indexad.get_all_list");
		}

		@Override
		public void task_response(String json_str) {

			hideLoadingDialog_mt();

			parseHomeAdsJson(json_str, true);
		}
	}

	@Override
	public void onClick(View v) {

		// Routes the header and shortcut buttons registered in init to their screens; any other
		// view goes to the base class handler.
		if (v.getId() == R.id.fragment_main_button_cate) {
			startActivity(AgentActivity.intentForFragment(mActivity, 256));
		} else if (v.getId() == R.id.fragment_main_button_scan) {
			IntentIntegrator integrator = new IntentIntegrator(mActivity);
			integrator.initiateScan();

		} else if (v.getId() == R.id.fragment_main_search) {
			startActivity(AgentActivity.intentForFragment(mActivity, 260));
		} else if (v.getId() == R.id.main_group_buy) {
			startActivity(AgentActivity.intentForFragment(mActivity, 306));
		} else if (v.getId() == R.id.main_regist_gift) {
			startActivity(AgentActivity
					.intentForFragment(mActivity, 307)
					.putExtra("com.drararia.westore.EXTRA_ARTICLE_ID", "60"));
		} else if (v.getId() == R.id.main_sec_killed) {
			startActivity(AgentActivity.intentForFragment(mActivity, 305));
		} else if (v.getId() == R.id.main_my_favorite) {
			// The favourite shortcut sets an application-wide flag and switches the tab activity
			// to tab index 3 instead of starting a new screen.
			AgentApplication.getApp(mActivity).gotoMyFavorite = true;
			MainTabFragmentActivity.mTabActivity.setCurrentTabByIndex(3);
		} else {
			super.onClick(v);
		}
	}

	/**
	 * needSave is true only for live responses. Success needs Run.checkRequestJson to accept the
	 * object and a non-empty "data" array; then group 0's items replace the carousel list, the
	 * views are rebuilt and the raw text is cached. Any other outcome, including malformed JSON,
	 * loads the cache instead.
	 */
	private void parseHomeAdsJson(String json_str, boolean needSave) {

		try {
			JSONObject all = new JSONObject(json_str);
			if (Run.checkRequestJson(mActivity, all)) {
				JSONArray child = all.optJSONArray("data");
				// home item.
				if (child != null && child.length() > 0) {
					mTopAdsArray.clear();
					JSONArray array = child.getJSONObject(0).optJSONArray(
							"items");
					// A first group without "items" leaves the carousel list empty, so
					// reloadMainView skips the carousel but still builds the later groups.
					int count = array == null ? 0 : array.length();
					for (int i = 0; i < count; i++) {
						mTopAdsArray.add(array.getJSONObject(i));
					}
					mAdsGroupJsonArray = child;
					reloadMainView();

					if (needSave) {
						File cacheFile = new File(mActivity.getFilesDir(),
								"home_ads_json.cache");
						Run.copyString2File(json_str,
								cacheFile.getAbsolutePath());
					}
				} else {
					if (needSave) {
						loadLocalAdJson();
					}
				}
			} else {
				if (needSave) {
					loadLocalAdJson();
				}
			}
		} catch (Exception e) {
			if (needSave) {
				loadLocalAdJson();
			}
		}
	}

	/**
	 * Serves mTopAdsArray as carousel pages; a recycled ImageView is reused, and only its tags and
	 * image are replaced for each position.
	 */
	private class FlowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mTopAdsArray.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return mTopAdsArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				ImageView view = new ImageView(mActivity);
				view.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.MATCH_PARENT));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The listener is attached once when the view is created; each bind rewrites
				// R.id.tag_object, so a recycled page opens its current ad.
				view.setOnClickListener(mAdViewClickListener);
				convertView = view;
			}

			JSONObject topAdsObject = getItem(position);
			Uri imageUri = Uri.parse(topAdsObject.optString("ad_img"));
			convertView.setTag(R.id.tag_object, topAdsObject);
			convertView.setTag(imageUri);
			mImageLoader.showImage((ImageView) convertView, imageUri);

			return convertView;
		}
	}
}
