/*
 * Lists the member's orders for one status tab and opens a tapped order on its own screen. init
 * builds the row adapter, wires the list and the tab group, and then checks the starting tab. The
 * onCheckedChanged handler maps the checked tab id to a status word and fetches that status from
 * mobileapi.member.get_orders. The reply's data array goes to the adapter. mAdapter is shared by
 * the row binder, the click listener and the fetch callback.
 */
package com.drararia.westore.activity.account;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.ApiTask;
import com.drararia.westore.activity.JsonListAdapter;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.util.ImageLoader;

import org.json.JSONObject;

/** The member's orders of one status (the tab whose id came in EXTRA_VALUE); a row opens its detail. */
public class AccountOrdersFragment extends BaseDoFragment implements RadioGroup.OnCheckedChangeListener {

	private JsonListAdapter mAdapter;
	private ImageLoader mImageLoader;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.account_orders_title);
		rootView = inflater.inflate(R.layout.fragment_account_orders, null);
		mImageLoader = Run.getDefaultImageLoader(mActivity, getResources());
		mAdapter = new JsonListAdapter(mActivity, R.layout.fragment_account_orders_item) {

			@Override
			protected void bindView(View view, JSONObject row) {
				// Each row shows only its first item: name, unit price and quantity come from
				// items[0], while the sum line uses the whole order's cost_item.
				JSONObject item = row.optJSONArray("items").optJSONObject(0);
				setText(view, R.id.account_orders_item_no, getString(R.string.account_orders_order_number, row.optString("order_id")));
				// Uses OrderDetailFragment's pay and ship wording, so the list and the detail
				// screen describe a state the same way.
				setText(view, R.id.account_orders_item_state, OrderDetailFragment.stateText(mActivity, row));
				setText(view, R.id.account_orders_item_title, item.optString("name"));
				setText(view, R.id.account_orders_item_price, "￥" + item.optString("price"));
				setText(view, R.id.account_orders_item_quantity, "x" + item.optString("quantity"));
				setText(view, R.id.account_orders_item_sum, getString(R.string.account_orders_order_sum, row.optString("cost_item")));
				ImageView thumb = (ImageView) view.findViewById(R.id.account_orders_item_thumb);
				Uri uri = Uri.parse(item.optString("default_img_url"));
				thumb.setTag(uri);
				mImageLoader.showImage(thumb, uri);
			}
		};
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's order_id goes out as EXTRA_CLASS_ID, the extra that
				// OrderDetailFragment reads its order id from.
				startActivity(AgentActivity.intentForFragment(mActivity, 293).putExtra(
						"com.drararia.westore.EXTRA_CLASS_ID", mAdapter.getItem(position).optString("order_id")));
			}
		});
		RadioGroup tabs = (RadioGroup) findViewById(R.id.all_settings_radios);
		// The listener is attached before the starting tab is checked, so that this check can
		// trigger the first load; the starting tab defaults to the paying tab when the intent has
		// no EXTRA_VALUE.
		tabs.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(mActivity.getIntent().getIntExtra("com.drararia.westore.EXTRA_VALUE",
				R.id.account_orders_paying))).setChecked(true);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id other than the shipping, receiving and ended tabs falls through to "paying", the
		// same tab used as the default.
		String type = checkedId == R.id.account_orders_shipping ? "shipping"
				: checkedId == R.id.account_orders_receiving ? "receiving"
				: checkedId == R.id.account_orders_ended ? "ended" : "paying";
		// Only n_page 1 is requested, so just the first page of the chosen status is shown.
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.get_orders", "type", type, "n_page", "1") {

			@Override
			public void onSucc(JSONObject json) {
				mAdapter.setData(json.optJSONArray("data"));
			}
		});
	}
}
