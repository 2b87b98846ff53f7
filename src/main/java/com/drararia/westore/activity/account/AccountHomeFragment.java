/*
 * Builds the account home screen: a header, order shortcuts and a list that shows followed shops,
 * favorited goods or shop albums, depending on which of three radio buttons is checked. Checking a
 * button clears the list and starts a JSON request whose handler fills mFavGoods or installs a new
 * adapter when the answer arrives. onResume either sends a logged-out user to screen 262 for
 * result 17 or refreshes the checked tab, and onActivityResult sets fromLoginPage first so that
 * the resume right after that result does not relaunch it. A broadcast with action
 * ACTION_USER_LOGINED, registered in onCreate and unregistered in onDestroy, reloads the followed
 * shops.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.TwoGoodsAdapter;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.store.TwoShopAlbumsAdapter;
import com.drararia.westore.store.TwoShopsAdapter;
import com.drararia.westore.util.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountHomeFragment extends BaseDoFragment implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Returns a new ARGB_8888 bitmap the size of mask1: mask1 is drawn first, the avatar is then
	 * drawn with SRC_IN so it only shows where mask1 is opaque, and mask2 is drawn on top as an
	 * overlay. Avatar and mask2 are stretched to mask1's size, so a 300x200 avatar with a 100x100
	 * mask1 is squeezed to 100x100. The avatar is recycled here, so callers must not use it
	 * afterwards.
	 */
	public static Bitmap placeImage(Bitmap avatar, Bitmap mask1, Bitmap mask2) {

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);

		int width = mask1.getWidth();
		int height = mask1.getHeight();
		RectF dest = new RectF(0, 0, width, height);
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		p.setColor(Color.TRANSPARENT);
		c.drawPaint(p);
		p.setColor(Color.WHITE);
		c.drawBitmap(mask1, null, dest, p);
		Paint pdpaint = new Paint();
		pdpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		pdpaint.setStyle(Paint.Style.STROKE);
		c.drawRect(0, 0, width, height, pdpaint);
		c.drawBitmap(avatar, null, dest, pdpaint);
		c.drawBitmap(mask2, null, dest, p);
		avatar.recycle();

		return b;
	}

	/**
	 * True only between onActivityResult for request 17 and the end of the next onResume, so that
	 * resume does not open screen 262 again.
	 */
	private boolean fromLoginPage = false;

	private ImageLoader mImageLoader;
	private boolean isFavShopsLoaded = false;

	private LoginedUser mLoginedUser;

	private FavGoodsAdapter mGoodsAdapter;
	private ArrayList<JSONObject> mFavGoods = new ArrayList<JSONObject>();
	/**
	 * Page last requested from the favorites API; FavGoodsTask reads it when it builds its
	 * request, so it must be set before the task runs.
	 */
	private int mPageNum = 0;

	private ListView mListView;
	private Button mStoreButton;
	/**
	 * Copied from the logged-in user on each resume; when true and the user is logged in, screen
	 * 262 is opened again.
	 */
	private boolean Logochang;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If the follow tab is already checked, checking it again would not fire
			// onCheckedChanged, so the request is started directly; otherwise checking it makes
			// onCheckedChanged start the same request.
			View view = findViewById(R.id.account_home_radio_follow);
			if (((RadioButton) view).isChecked()) {
				Run.excuteJsonTask(new JsonTask(), new FavShopsTask());
			} else {
				((RadioButton) view).setChecked(true);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = ImageLoader.getInstance(mActivity);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		IntentFilter filter = new IntentFilter("ACTION_USER_LOGINED");
		mActivity.registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Run.unregistReceiverSafety(mActivity, mReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mListView and rootView are set in init, so init must have run before this.
		Logochang = mLoginedUser.getLogochang();
		if (Logochang && mLoginedUser.isLogined()) {
			mListView.setAdapter(null);
			startActivityForResult(
					AgentActivity.intentForFragment(mActivity, 262), 17);
		}
		initAccountHeaderView(rootView, mLoginedUser);
		// A logged-out user has no cover uri, so the default cover shows.
		Uri loadUri = Uri.parse(mLoginedUser.getShopCoverUri());
		ImageView cover = (ImageView) rootView
				.findViewById(R.id.account_header_view_cover);
		cover.setTag(loadUri);
		AgentApplication.getApp(mActivity).getShopBgLoader()
				.showImage(cover, loadUri, true);
		// Without fromLoginPage, returning from screen 262 still logged out would open it again at
		// once.
		if (!mLoginedUser.isLogined() && !fromLoginPage) {
			mListView.setAdapter(null);
			startActivityForResult(
					AgentActivity.intentForFragment(mActivity, 262), 17);
		} else {
			View view = findViewById(R.id.account_home_radio_follow);
			// Followed shops are requested on resume at most once; later refreshes come from tab
			// changes or the broadcast.
			if (((RadioButton) view).isChecked() && !isFavShopsLoaded) {
				Run.excuteJsonTask(new JsonTask(), new FavShopsTask());
			}

			view = findViewById(R.id.account_home_radio_album);
			// Member type 3 gets no album tab; onCheckedChanged applies the same check.
			if (3 != mLoginedUser.getMemberType()) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}

			AgentApplication app = AgentApplication.getApp(mActivity);
			// Checking the favorites button here fires onCheckedChanged, which loads page 1; the
			// flag is cleared so the switch happens once per request.
			if (app.gotoMyFavorite) {
				view = findViewById(R.id.account_home_radio_fav);
				((RadioButton) view).setChecked(true);
				app.gotoMyFavorite = false;
			}
		}
		// Reset on every resume, so only the first resume after request 17 skips the relaunch.
		fromLoginPage = false;
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setShowTitleBar(false);
		rootView = inflater
				.inflate(R.layout.fragment_account_homepage, null);
		rootView.findViewById(R.id.account_header_view_setting)
				.setOnClickListener(this);
		mStoreButton = (Button) rootView
				.findViewById(R.id.account_header_view_open_store);
		mStoreButton.setOnClickListener(this);

		mGoodsAdapter = new FavGoodsAdapter();
		// Found through the fragment's findViewById rather than rootView; the three radio buttons
		// all report to onCheckedChanged.
		mListView = ((ListView) findViewById(android.R.id.list));
		((RadioButton) findViewById(R.id.account_home_radio_follow))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.account_home_radio_fav))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.account_home_radio_album))
				.setOnCheckedChangeListener(this);

		findViewById(R.id.account_orders_paying).setOnClickListener(this);
		findViewById(R.id.account_orders_shipping).setOnClickListener(this);
		findViewById(R.id.account_orders_receiving).setOnClickListener(this);
		findViewById(R.id.account_orders_ended).setOnClickListener(this);
		findViewById(R.id.account_orders_rating).setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// Unchecking is ignored; only the newly checked button acts. The adapter is cleared first
		// so the previous tab's rows are not shown while the request runs.
		if (isChecked) {
			this.mListView.setAdapter(null);
			if (v.getId() == R.id.account_home_radio_follow) {
				Run.excuteJsonTask(new JsonTask(), new FavShopsTask());
			} else if (v.getId() == R.id.account_home_radio_fav) {
				mListView.setAdapter(mGoodsAdapter);
				// Passing 0 makes loadNextPage request page 1 and empty the old favorites first.
				loadNextPage(0);
			} else if (v.getId() == R.id.account_home_radio_album
					&& 3 != mLoginedUser.getMemberType()) {
				// A user without a shop is sent to screen 281, titled with the open-store string,
				// instead of loading albums.
				if (mLoginedUser.hasShop()) {
					Run.excuteJsonTask(new JsonTask(), new ShopAlbumsTask());
				} else {
					mActivity.startActivity(AgentActivity
							.intentForFragment(mActivity, 281)
							.putExtra(
									"com.drararia.westore.EXTRA_TITLE",
									mActivity
											.getString(R.string.account_open_store)));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.account_header_view_setting) {
			startActivity(AgentActivity.intentForFragment(mActivity, 276));
		} else if (v.getId() == R.id.account_header_view_open_store) {
			// The button's own text becomes the title of screen 281; a user who already has a shop
			// goes to screen 294.
			if (!mLoginedUser.hasShop()) {
				mActivity
						.startActivity(AgentActivity
								.intentForFragment(mActivity, 281)
								.putExtra("com.drararia.westore.EXTRA_TITLE",
										((TextView) v).getText().toString()));
			} else {
				mActivity.startActivity(AgentActivity.intentForFragment(
						mActivity, 294));
			}
		} else if (v.getId() == R.id.account_orders_ended
				|| v.getId() == R.id.account_orders_receiving
				|| v.getId() == R.id.account_orders_shipping
				|| v.getId() == R.id.account_orders_paying) {
			// All four order buttons open screen 279, and the clicked view's id tells it which one
			// was pressed.
			startActivity(AgentActivity.intentForFragment(mActivity, 279)
					.putExtra("com.drararia.westore.EXTRA_VALUE", v.getId()));
		} else if (v.getId() == R.id.account_orders_rating) {
			startActivity(AgentActivity.intentForFragment(mActivity, 309));
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android calls this before onResume, so the flag is in place when onResume checks it.
		fromLoginPage = requestCode == 17;
		if ((requestCode == 17) && (resultCode != Activity.RESULT_OK)) {
			// If request 17 ends without RESULT_OK, the main tabs switch to index 0 and the flag
			// is dropped.
			MainTabFragmentActivity.mTabActivity.setCurrentTabByIndex(0);
			fromLoginPage = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 加载收藏商品的下一页
	 * 
	 * @param loadedPageNum
	 */
	private void loadNextPage(int loadedPageNum) {
		// For example, 0 gives page 1, which empties mFavGoods and refreshes the adapter; 1 gives
		// page 2, which is appended to what is already there.
		mPageNum = loadedPageNum + 1;
		if (mPageNum == 1) {
			mFavGoods.clear();
			mGoodsAdapter.notifyDataSetChanged();
		}

		Run.excuteJsonTask(new JsonTask(), new FavGoodsTask());
	}



	/**
	 * Shows mFavGoods, the same list FavGoodsTask appends to, so notifyDataSetChanged after an
	 * append is enough to show new rows.
	 */
	private class FavGoodsAdapter extends TwoGoodsAdapter {

		public FavGoodsAdapter() {
			super(mActivity, mImageLoader, mFavGoods);
		}

		@Override
		public void fillupItemView(View convertView, JSONObject all,
				String bindGoodsKey) {
			// The goods id stored as the row's tag is what onClick reads; optString gives an empty
			// string when the key is missing.
			convertView.setTag(all.optString("goods_id"));
			((TextView) convertView.findViewById(android.R.id.title))
					.setText(all.optString("name"));
			((TextView) convertView.findViewById(android.R.id.text1)).setText(Run.buildString("￥",all.optString("price")));
			((TextView) convertView.findViewById(android.R.id.text2))
					.setText(all.optString("goods_favorite_count"));
			// An image failure is swallowed, so the text fields set above stay filled.
			try {
				ImageView icon = (ImageView) convertView
						.findViewById(android.R.id.icon);
				String iconUrl = all.optString("image_default_url");
				Uri loadUri = Uri.parse(iconUrl);
				icon.setTag(loadUri);
				mImageLoader.showImage(icon, loadUri);
			} catch (Exception e) {
			}
		}

		private void openGoodsDetailPage(String goodsId) {
			Intent intent = AgentActivity
					.intentForFragment(mActivity, 259)
					.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
			mActivity.startActivity(intent);
		}

		@Override
		public void onClick(View v) {
			// Rows whose tag is null or empty open nothing.
			if (v.getTag() == null || TextUtils.isEmpty((String) v.getTag())) {
				return;
			}
			openGoodsDetailPage((String) v.getTag());
		}

	}



	private class FavGoodsTask implements JsonTaskHandler {

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("https://www.shop.example/index.php/api",
					"mobileapi.member.favorite").addParams("n_page",
					String.valueOf(mPageNum));
		}

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				if (!Run.checkRequestJson(mActivity, all)) {
					return;
				}
				JSONObject data = all.optJSONObject("data");
				// Every value in the data object is appended as one goods item; a response without
				// a data object throws here, is printed, and leaves the list as it was.
				Iterator<String> keys = data.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					mFavGoods.add(data.optJSONObject(key));
				}
				mGoodsAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class FavShopsTask implements JsonTaskHandler {

		@Override
		public JsonRequestBean task_request() {
			// The flag is set when the request is built, not when it succeeds. This fragment
			// never sets it back to false, so onResume requests followed shops at most once.
			isFavShopsLoaded = true;
			return new JsonRequestBean("https://www.shop.example/index.php/api",
					"mobileapi.member.get_follow").addParams("member_id",
					mLoginedUser.getMemberId());
		}

		@Override
		public void task_response(String json_str) {
			ArrayList<JSONObject> items = new ArrayList<JSONObject>();
			try {
				JSONObject all = new JSONObject(json_str);
				if (!Run.checkRequestJson(mActivity, all)) {
					return;
				}
				// A missing items array gives a count of zero, so the loop adds nothing.
				JSONArray list = all.optJSONObject("data").optJSONArray("items");
				for (int i = 0, c = list != null ? list.length() : 0; i < c; i++) {
					items.add(list.getJSONObject(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even after the early return or an exception, so the list is never left
				// empty of an adapter. In that case it shows an empty shop list. An answer that
				// comes after the user left the follow tab leaves the list to the tab now shown.
				if (((RadioButton) findViewById(R.id.account_home_radio_follow)).isChecked()) {
					mListView.setAdapter(new TwoShopsAdapter(mActivity, items));
				}
			}
		}
	}

	private class ShopAlbumsTask implements JsonTaskHandler {

		@Override
		public JsonRequestBean task_request() {
			// Albums are fetched by the user's shop id; onCheckedChanged only starts this task
			// when hasShop is true.
			return new JsonRequestBean("https://www.shop.example/index.php/api",
					"microshop.special.index").addParams("shop_id",
					mLoginedUser.getShopId());
		}

		@Override
		public void task_response(String json_str) {
			ArrayList<JSONObject> items = new ArrayList<JSONObject>();
			try {
				JSONObject all = new JSONObject(json_str);
				if (!Run.checkRequestJson(mActivity, all)) {
					return;
				}
				// Albums sit one level deeper than shops, under data.items.list; a missing list
				// again yields an empty adapter.
				JSONArray list = all.optJSONObject("data")
						.optJSONObject("items").optJSONArray("list");
				for (int i = 0, c = list != null ? list.length() : 0; i < c; i++) {
					items.add(list.getJSONObject(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// As in FavShopsTask, a failed or rejected response still installs an adapter,
				// with no items, while the album tab is still the one shown.
				if (((RadioButton) findViewById(R.id.account_home_radio_album)).isChecked()) {
					mListView
							.setAdapter(new TwoShopAlbumsAdapter(mActivity, items));
				}
			}
		}

	}

}
