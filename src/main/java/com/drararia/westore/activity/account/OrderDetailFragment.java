/*
 * Fetches one order by the EXTRA_CLASS_ID extra from mobileapi.member.get_order_detail and fills
 * the number, the status and four money lines from the reply's data object. stateText turns the
 * numeric pay_status and ship_status into words through the two lookup tables.
 * AccountOrdersFragment also calls stateText, so both screens show the same wording.
 */
package com.drararia.westore.activity.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.ApiTask;
import com.drararia.westore.activity.JsonListAdapter;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** One order by EXTRA_CLASS_ID: number, state and amounts. */
public class OrderDetailFragment extends BaseDoFragment {

	/**
	 * Indexed directly by pay_status, so status n shows entry n; six codes, 0 to 5.
	 */
	private static int[] pay = {
			R.string.no_pay, R.string.yes_pay, R.string.pay_to_other, R.string.pay_part, R.string.part_tk, R.string.all_tk
	};
	/**
	 * Indexed directly by ship_status; five codes, 0 to 4.
	 */
	private static int[] ship = {
			R.string.no_ship, R.string.yes_ship, R.string.part_ship, R.string.ship_th, R.string.all_th
	};

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.order_detail_title);
		rootView = inflater.inflate(R.layout.fragment_order_detail, null);
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.get_order_detail", "order_id",
				mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID")) {

			@Override
			public void onSucc(JSONObject json) {
				JSONObject data = json.optJSONObject("data");
				JsonListAdapter.setText(rootView, R.id.order_detail_orderno, data.optString("order_id"));
				JsonListAdapter.setText(rootView, R.id.order_detail_paystate, stateText(mActivity, data));
				// Each amount goes through a format string resource, which supplies the label
				// around the raw value.
				JsonListAdapter.setText(rootView, R.id.order_detail_goods_total_price,
						getString(R.string.order_detail_goods_total_price, data.optString("cost_item")));
				JsonListAdapter.setText(rootView, R.id.order_detail_discount_amount,
						getString(R.string.order_detail_discount_amount, data.optString("pmt_order")));
				JsonListAdapter.setText(rootView, R.id.order_detail_express_fee,
						getString(R.string.order_detail_express_fee, data.optString("cost_freight")));
				JsonListAdapter.setText(rootView, R.id.order_detail_payment_money,
						getString(R.string.order_detail_payment_money, data.optString("total_amount")));
			}
		});
	}

	/** The pay and ship status of an order as words. */
	public static String stateText(Context ctx, JSONObject order) {
		// optInt gives 0 when a status is missing, which reads as the first entry of its table;
		// e.g. pay_status 1 and ship_status 0 give the second pay text and the first ship text,
		// joined by a comma.
		return ctx.getString(pay[order.optInt("pay_status")]) + "," + ctx.getString(ship[order.optInt("ship_status")]);
	}
}
