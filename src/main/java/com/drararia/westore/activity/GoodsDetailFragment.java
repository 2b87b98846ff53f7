/*
 * init asks mobileapi.goods.get_goods_detail for the goods whose ids come from the intent, and
 * DetailTask fills the view from the answer. The product_id in the answer is kept in mProductId.
 * The add-to-cart button sends it with quantity 1 and the intent's buy code. The top-bar cart
 * button opens another screen and needs no loaded data.
 */
package com.drararia.westore.activity;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** One goods: image, name, price, old price, sales and intro. */
public class GoodsDetailFragment extends BaseDoFragment {

	/**
	 * Set only when DetailTask succeeds; add to cart sends whatever value it holds at that moment.
	 */
	private String mProductId;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.goods_detail);
		rootView = inflater.inflate(R.layout.fragment_goods_detail, null);
		findViewById(R.id.goods_detail_addto_shopcar).setOnClickListener(this);
		findViewById(R.id.goods_detail_topbar_shoppingcar).setOnClickListener(this);
		// The goods id comes from EXTRA_CLASS_ID and the product id from ADD_PRODUCT_ID. A missing
		// extra is sent as null.
		Run.excuteJsonTask(new JsonTask(), new DetailTask(mActivity.getIntent().getStringExtra(
				"com.drararia.westore.EXTRA_CLASS_ID"), mActivity.getIntent().getStringExtra("com.drararia.westore.ADD_PRODUCT_ID")));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.goods_detail_topbar_shoppingcar) {
			startActivity(AgentActivity.intentForFragment(mActivity, 264));
		} else if (v.getId() == R.id.goods_detail_addto_shopcar) {
			// Adds exactly one piece per tap, and each tap is a separate request.
			Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.cart.add", "product_id", mProductId, "quantity", "1",
					"buy_code", mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_BUY_CODE")) {

				@Override
				public void onSucc(JSONObject json) {
					Run.alert(mActivity, R.string.add_to_shoping_car_success);
				}
			});
		} else {
			super.onClick(v);
		}
	}

	private class DetailTask extends ApiTask {

		public DetailTask(String goodsId, String productId) {
			super(GoodsDetailFragment.this, "mobileapi.goods.get_goods_detail", "goods_id", goodsId,
					"product_id", productId);
		}

		@Override
		public void onSucc(JSONObject json) {
			JSONObject data = json.optJSONObject("data");
			// Taken from the answer rather than the intent, so the cart gets the product id the
			// server named.
			mProductId = data.optString("product_id");
			JsonListAdapter.setText(rootView, R.id.goods_detail_title, data.optString("name"));
			JsonListAdapter.setText(rootView, R.id.goods_detail_price, "￥" + data.optString("price"));
			TextView oldPrice = (TextView) findViewById(R.id.goods_detail_oldprice);
			oldPrice.setText("￥" + data.optString("mktprice"));
			// setFlags replaces the paint's flags with the strike-through flag alone, which draws
			// the market price crossed out.
			oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			JsonListAdapter.setText(rootView, R.id.goods_detail_total_sales,
					getString(R.string.total_sales, data.optString("buy_count")));
			((WebView) findViewById(R.id.goods_detail_webview_images)).loadDataWithBaseURL(null,
					data.optString("intro"), "text/html", "utf-8", null);
			Uri uri = Uri.parse(data.optString("default_img_url"));
			ImageView img = (ImageView) findViewById(R.id.goods_detail_images);
			img.setTag(uri);
			Run.getDefaultImageLoader(mActivity, getResources()).showImage(img, uri);
		}
	}
}
