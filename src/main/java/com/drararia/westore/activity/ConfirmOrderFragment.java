/*
 * Places the order in a fixed flow. init makes two requests at the same time: the cart answer
 * fills the rows and mGoodsAmount, and the address answer shows its first entry. The address,
 * express and invoice rows each open a picker with request code 1, 2 or 3. onActivityResult stores
 * the picker's answer in mAddress, mExpress or the tax fields. The cart answer and an express pick
 * both end in showTotal, which reads mGoodsAmount and mExpress together. Checkout sends whatever
 * of these is set to mobileapi.order.create, and the answer replaces the checkout button with the
 * pay state panel.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.content.Intent;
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
import com.drararia.westore.activity.account.MyAddressBookFragment;
import com.drararia.westore.http.JsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Places an order for the cart's goods, to the picked address (the default one until then), with the picked express and
 * invoice, and hands it to payment.
 */
public class ConfirmOrderFragment extends BaseDoFragment {

	/**
	 * ExpressPickerFragment reads and writes the same EXTRA_VALUE string literally, so the two
	 * values must stay equal.
	 */
	private static final String EXTRA_VALUE = "com.drararia.westore.EXTRA_VALUE";
	private static final String EXTRA_TITLE = "com.drararia.westore.EXTRA_TITLE";
	private JsonListAdapter mAdapter;
	private JSONObject mAddress, mExpress;
	/**
	 * The tax fields stay null until the invoice picker returns. mGoodsAmount keeps the cart's
	 * total_amount as text, exactly as the server sent it.
	 */
	private String mTaxTitle, mTaxContent, mGoodsAmount;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.confirm_order_title);
		rootView = inflater.inflate(R.layout.fragment_confirm_order, null);
		// Uses the cart's row binding with this screen's item layout, so rows here are filled from
		// the same JSON keys as in the cart.
		mAdapter = new ShoppingCarFragment.CartAdapter(this, R.layout.fragment_confirm_order_item);
		((ListView) findViewById(android.R.id.list)).setAdapter(mAdapter);
		// Each of these ids is handled in onClick below, and any other id falls through to the
		// base class.
		for (int id : new int[] { R.id.confirm_order_checkout, R.id.confirm_order_pay_state_ok, R.id.confirm_order_address,
				R.id.confirm_order_express_title, R.id.invoice_title }) {
			findViewById(id).setOnClickListener(this);
		}
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.cart.get_all_list") {

			@Override
			public void onSucc(JSONObject json) {
				JSONObject data = json.optJSONObject("data");
				// setData clears the rows first. If the answer has no items array, the list stays
				// empty and checkout later shows the empty-cart alert instead of ordering.
				mAdapter.setData(data.optJSONArray("items"));
				mGoodsAmount = data.optString("total_amount");
				showTotal();
			}
		});
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.get_addrlists") {

			@Override
			public void onSucc(JSONObject json) {
				JSONArray addresses = json.optJSONArray("data");
				// Only the first address becomes the starting pick. With none, mAddress stays null
				// until the user picks one.
				if (addresses != null && addresses.length() > 0) {
					showAddress(addresses.optJSONObject(0));
				}
			}
		});
	}

	private void showAddress(JSONObject address) {
		// Kept for checkout, which sends its addr_id, and for the express picker, which needs its
		// area.
		mAddress = address;
		MyAddressBookFragment.bindAddress(rootView, address);
	}

	/** The goods' amount, plus the picked express's price. */
	private void showTotal() {
		// Example: goods amount "120.5" and an express with money 8 give 128.5, shown as 128.50.
		// With no express picked, or one without money, only the goods amount counts.
		double total = Double.parseDouble(mGoodsAmount) + (mExpress == null ? 0 : mExpress.optDouble("money", 0));
		JsonListAdapter.setText(rootView, R.id.confirm_order_total_price,
				getString(R.string.confirm_order_total_price, String.format("%.2f", total)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the earlier choice in place.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// JSON from a picker that fails to parse is only logged, and the screen keeps its former
		// state.
		try {
			if (requestCode == 1) {
				showAddress(new JSONObject(data.getStringExtra(EXTRA_VALUE)));
			} else if (requestCode == 2) {
				// The whole picked row is kept, so dt_id for the order and dt_name and money for
				// display all come from it.
				mExpress = new JSONObject(data.getStringExtra(EXTRA_VALUE));
				JsonListAdapter.setText(rootView, R.id.confirm_order_express_name, mExpress.optString("dt_name"));
				JsonListAdapter.setText(rootView, R.id.confirm_order_express_message, "￥" + mExpress.optString("money"));
				showTotal();
			} else if (requestCode == 3) {
				// An empty title shows the default invoice label rather than a blank row. The
				// content is used only in the order request.
				mTaxTitle = data.getStringExtra(EXTRA_TITLE);
				mTaxContent = data.getStringExtra(EXTRA_VALUE);
				JsonListAdapter.setText(rootView, R.id.invoice_title, mTaxTitle.length() > 0 ? mTaxTitle : getString(R.string.confirm_order_invoice));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm_order_address) {
			startActivityForResult(AgentActivity.intentForFragment(mActivity, 280), 1);
		} else if (v.getId() == R.id.confirm_order_express_title) {
			// The express list depends on where the goods go, so the picked address's area is
			// passed along. With no address yet, the area is null.
			startActivityForResult(AgentActivity.intentForFragment(mActivity, 289)
					.putExtra(EXTRA_VALUE, mAddress == null ? null : mAddress.optString("area")), 2);
		} else if (v.getId() == R.id.invoice_title) {
			// Passes the current invoice title and content so the picker opens with them filled
			// in.
			startActivityForResult(AgentActivity.intentForFragment(mActivity, 273).putExtra(EXTRA_TITLE, mTaxTitle)
					.putExtra(EXTRA_VALUE, mTaxContent), 3);
		} else if (v.getId() == R.id.confirm_order_checkout) {
			if (mAdapter.getCount() == 0) {
				Run.alert(mActivity, R.string.shopping_car_empty);
				return;
			}
			// Any field the user has not picked is sent as null.
			Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.order.create",
					"addr_id", mAddress == null ? null : mAddress.optString("addr_id"),
					"shipping_id", mExpress == null ? null : mExpress.optString("dt_id"),
					"tax_title", mTaxTitle, "tax_content", mTaxContent) {

				@Override
				public void onSucc(JSONObject json) {
					// checkPaymentStatus reads the create answer. When it reports unpaid,
					// third-party payment starts from that same answer and the panel below shows
					// the failed text and face.
					boolean paid = Run.checkPaymentStatus(mActivity, json);
					if (!paid) {
						Run.startThirdPartyPayment(mActivity, json);
					}
					// Once the checkout button is hidden it cannot be tapped again here. The
					// panel's OK button then finishes the activity.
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
