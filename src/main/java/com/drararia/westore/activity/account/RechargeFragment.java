/*
 * Lets the logged-in user top up their balance with a payment method chosen earlier. onCreate
 * reads that method's id from the host activity's intent and loads the logged-in user, init
 * inflates the recharge form, and a tap on the recharge button builds a request holding the member
 * id, the typed amount and the method id. The request runs through Run.excuteJsonTask with a
 * BalancePayTask handler. That handler shows a loading dialog while the request is taken, hides it
 * on the reply, then either stores the payment result in mPaymentStatus and shows the result panel
 * or passes the reply to Run.startThirdPartyPayment.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;

import org.json.JSONObject;

public class RechargeFragment extends BaseDoFragment {

	private EditText moneyTxt;
	private boolean mPaymentStatus = false;
	private LinearLayout layout;
	private LoginedUser mLoginedUser;
	private EditText remark;
	private String payId,payDisplayName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both extras are read once here; payId is later sent as pay_app_id, so it must be set
		// before any click builds a request.
		payId = mActivity.getIntent().getStringExtra("pay_id");
		payDisplayName = mActivity.getIntent().getStringExtra("pay_display_name");
		
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.account_recharge);
		rootView = inflater.inflate(R.layout.fragment_balance_recharge, null);
		layout = (LinearLayout) findViewById(R.id.balance_recharge_list);
		moneyTxt = (EditText) findViewById(R.id.recharge_total_money);
		remark = (EditText) findViewById(R.id.pay_remark); 
		rootView.findViewById(R.id.racharge_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.racharge_btn:
			JsonRequestBean bean = buildCreateOrderRequestBean();
			if (bean != null) {
				Run.excuteJsonTask(new JsonTask(), new BalancePayTask(bean));
			}
			break;
		}
	}
	
	/**
	 * Returns null if anything throws while building, for example when the user info has no
	 * member_id, and onClick then sends nothing; the amount goes out exactly as typed, with no
	 * check here.
	 */
	private JsonRequestBean buildCreateOrderRequestBean() {
		JsonRequestBean bean = null;
		try {
			bean = new JsonRequestBean("https://www.shop.example/index.php/api", "mobileapi.paycenter.do_recharge_pay")
			.addParams("member_id", mLoginedUser.getUserInfo().getString("member_id"))
			.addParams("money", moneyTxt.getText().toString())
			.addParams("pay_app_id",payId)
			.addParams("recharge","recharge");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	/**
	 * Swaps the payment list for the status panel; only a failed status changes its text and icon,
	 * so on success the panel shows what the layout holds by default.
	 */
	private void resetPaymentStatusView() {
		layout.setVisibility(View.GONE);
		findViewById(R.id.confirm_order_paystate).setVisibility(View.VISIBLE);
		if (!mPaymentStatus) {
			((TextView) findViewById(R.id.confirm_order_pay_state_text)).setText(R.string.confirm_order_pay_failed);
			((ImageView) findViewById(R.id.confirm_order_pay_state_icon)).setImageResource(R.drawable.pay_failed_face);
		}
	}
	
	/**
	 * Reads the order number from the reply's "data" field and sends a second do_recharge_pay
	 * request with that order id, the typed amount and the fixed pay app id "malipay", again
	 * handled by BalancePayTask.
	 */
	private class CreateOrderTask implements JsonTaskHandler {

		private JsonRequestBean requestBean = null;
		public CreateOrderTask(JsonRequestBean bean) {
			requestBean = bean;
		}

		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			return requestBean;
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			JSONObject json_obj = null;
			try {
				json_obj = new JSONObject(json_str);
				// A reply that checkRequestJson rejects, or that is not valid JSON, ends the
				// handler before any second request is built.
				if (!Run.checkRequestJson(mActivity, json_obj)) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				final String no = json_obj.getString("data");
				JsonRequestBean bean = new JsonRequestBean("https://www.shop.example/index.php/api", "mobileapi.paycenter.do_recharge_pay")
				.addParams("payment_order_id", no)
				.addParams("payment_cur_money", moneyTxt.getText().toString())
				.addParams("payment_pay_app_id", "malipay").addParams("recharge","recharge");
				Run.excuteJsonTask(new JsonTask(), new BalancePayTask(bean));

			} catch (Exception e) {

			}
		}

	}
	


	private class BalancePayTask implements JsonTaskHandler {
		private JsonRequestBean bean;

		public BalancePayTask(JsonRequestBean bean) {
			this.bean = bean;
		}

		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			return bean;
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject json_obj = new JSONObject(json_str);
				// An accepted reply sets mPaymentStatus from Run.checkPaymentStatus before the
				// panel is redrawn; a reply that is not JSON goes to the catch, which shows the
				// panel with mPaymentStatus unchanged.
				if (Run.checkRequestJson(mActivity, json_obj)) {
					mPaymentStatus = Run.checkPaymentStatus(mActivity,
							json_obj);
					resetPaymentStatusView();
				} else {
					Run.startThirdPartyPayment(mActivity, json_obj);
				}
			} catch (Exception e) {
				resetPaymentStatusView();
			}
		}

	}

}
