package com.drararia.westore.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** Places an order for the cart's goods, to the member's default address, and hands it to payment. */
public class ConfirmOrderFragment extends BaseDoFragment {

	private JsonListAdapter mAdapter;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.confirm_order_title);
		rootView = inflater.inflate(R.layout.fragment_confirm_order, null);
		mAdapter = new ShoppingCarFragment.CartAdapter(this, R.layout.fragment_confirm_order_item);
		((ListView) findViewById(android.R.id.list)).setAdapter(mAdapter);
		findViewById(R.id.confirm_order_checkout).setOnClickListener(this);
		findViewById(R.id.confirm_order_pay_state_ok).setOnClickListener(this);
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.cart.get_all_list") {

			@Override
			public void onSucc(JSONObject json) {
				JSONObject data = json.optJSONObject("data");
				mAdapter.setData(data.optJSONArray("items"));
				JsonListAdapter.setText(rootView, R.id.confirm_order_total_price,
						getString(R.string.confirm_order_total_price, data.optString("total_amount")));
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm_order_checkout) {
			if (mAdapter.getCount() == 0) {
				Run.alert(mActivity, R.string.shopping_car_empty);
				return;
			}
			Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.order.create") {

				@Override
				public void onSucc(JSONObject json) {
					boolean paid = Run.checkPaymentStatus(mActivity, json);
					if (!paid) {
						Run.startThirdPartyPayment(mActivity, json);
					}
					findViewById(R.id.confirm_order_checkout).setVisibility(View.GONE);
					findViewById(R.id.confirm_order_paystate).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.confirm_order_pay_state_text)).setText(paid
							? R.string.confirm_order_pay_success : R.string.confirm_order_pay_failed);
					((ImageView) findViewById(R.id.confirm_order_pay_state_icon)).setImageResource(paid
							? R.drawable.pay_success_face : R.drawable.pay_failed_face);
				}
			});
		} else if (v.getId() == R.id.confirm_order_pay_state_ok) {
			mActivity.finish();
		} else {
			super.onClick(v);
		}
	}
}
