/*
 * init asks mobileapi.cart.get_all_list once: the answer's items fill the rows and its
 * total_amount fills the total line. Checkout opens another screen by fragment code and passes no
 * extras. CartAdapter binds one cart row and is also used by ConfirmOrderFragment, which gives it
 * a different row layout.
 */
package com.drararia.westore.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.util.ImageLoader;

import org.json.JSONObject;

/** The goods in the member's cart and their total. */
public class ShoppingCarFragment extends BaseDoFragment {

	private JsonListAdapter mAdapter;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.shopping_car);
		rootView = inflater.inflate(R.layout.fragment_shopping_car, null);
		// The empty view shows whenever the adapter has no rows, including before the answer
		// arrives.
		mAdapter = new CartAdapter(this, R.layout.fragment_shopping_car_item);
		ListView list = (ListView) findViewById(R.id.shopping_car_listview);
		list.setEmptyView(findViewById(android.R.id.empty));
		list.setAdapter(mAdapter);
		findViewById(R.id.shopping_car_checkout).setOnClickListener(this);
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.cart.get_all_list") {

			@Override
			public void onSucc(JSONObject json) {
				JSONObject data = json.optJSONObject("data");
				mAdapter.setData(data.optJSONArray("items"));
				// Shows the server's total as sent; it is not summed from the rows.
				JsonListAdapter.setText(rootView, R.id.shopping_car_total_price,
						getString(R.string.shopping_car_total_price, data.optString("total_amount")));
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.shopping_car_checkout) {
			startActivity(AgentActivity.intentForFragment(mActivity, 288));
		} else {
			super.onClick(v);
		}
	}

	/** Cart rows: thumb, name, price and quantity. */
	static class CartAdapter extends JsonListAdapter {

		/**
		 * Kept for getString. The activity and resources are taken from it in the constructor, so
		 * it must already be attached when the adapter is built.
		 */
		private BaseDoFragment fragment;
		private ImageLoader loader;

		CartAdapter(BaseDoFragment fragment, int layout) {
			super(fragment.getActivity(), layout);
			this.fragment = fragment;
			loader = Run.getDefaultImageLoader(fragment.getActivity(), fragment.getResources());
		}

		@Override
		protected void bindView(View view, JSONObject row) {
			setText(view, R.id.shopping_car_item_title, row.optString("name"));
			// Price and quantity go through format strings, so their wording lives in resources.
			setText(view, R.id.shopping_car_item_price, fragment.getString(R.string.shopping_car_price, row.optString("price")));
			setText(view, R.id.shopping_car_item_quantity, fragment.getString(R.string.shopping_car_quantity, row.optString("quantity")));
			ImageView thumb = (ImageView) view.findViewById(R.id.shopping_car_item_thumb);
			Uri uri = Uri.parse(row.optString("default_img_url"));
			// The URI is stored as the thumb's tag before the load, the same order every image
			// binding in these screens uses.
			thumb.setTag(uri);
			loader.showImage(thumb, uri);
		}
	}
}
