/*
 * Moves an amount out of the logged-in user's balance through the paycenter API. The form shows
 * the current balance and accepts a whole-number amount that is positive and no larger than that
 * balance. After the response the form is hidden and a result panel is shown. On success the
 * cached balance in LoginedUser is lowered by the amount.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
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

public class BalanceToTheFragment extends BaseDoFragment {

    private LoginedUser mLoginedUser;
    private EditText edit;
    private TextView txt;
    /**
     * Whole-number balance that caps the amount; stays 0 if parsing in init throws.
     */
    private int balance;
    /**
     * Set only when the balance is read from the user info JSON; sent only when non-empty.
     */
    private String memberId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoginedUser = AgentApplication.getLoginedUser(mActivity);
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActionBar.setTitle(R.string.balance_to_the);
        rootView = inflater.inflate(R.layout.fragment_the_to_balance, null);
        layout = (LinearLayout) findViewById(R.id.fragment_chongzhi);
        edit = (EditText) rootView.findViewById(R.id.the_to_balance_total_money);
        txt = (TextView) rootView.findViewById(R.id.user_balance);
        rootView.findViewById(R.id.the_to_balance_btn).setOnClickListener(this);
        try {
            // A cached balance other than "0.00" is shown and parsed directly; otherwise "advance"
            // and "member_id" are read from the user info.
            if (!"0.00".equals(mLoginedUser.getBalance())) {
                txt.setText(mLoginedUser.getBalance());
                balance = Integer.parseInt(mLoginedUser.getBalance());
            } else {
                balance = mLoginedUser.getUserInfo().getInt("advance");
                memberId = mLoginedUser.getUserInfo().getString("member_id");
                txt.setText(String.valueOf(balance));
            }
        }catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        // With a balance of 100, an input of 100 is accepted, while 0, 101 or "abc" get the error
        // mark.
        if (v.getId() == R.id.the_to_balance_btn) {
            int money;
            try {
                money = Integer.parseInt(edit.getText().toString());
            } catch (NumberFormatException e) {
                edit.setError("金额不对");
                return;
            }
            if (money > 0 && balance >= money) {
                Run.excuteJsonTask(new JsonTask(), new ToTheTask());
            } else {
                edit.setError("金额不对");
            }
        }
    }

    /**
     * Becomes true only after a successful response; resetPaymentStatusView uses it to pick the
     * result shown.
     */
    private boolean mPaymentStatus = false;
    /**
     * Form container that is hidden once a response arrives.
     */
    private LinearLayout layout;

    private class ToTheTask implements JsonTaskHandler {

        @Override
        public JsonRequestBean task_request() {
            JsonRequestBean jrb = new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.paycenter.yue_to_recharge_pay");
            jrb.addParams("recharge", "yu_e");
            // The amount is read from the field again when the request is built.
            jrb.addParams("money", edit.getText().toString());
            if (!TextUtils.isEmpty(memberId)) {
                jrb.addParams("member_id", memberId);
            }
            return jrb;
        }

        @Override
        public void task_response(String json_str) {
            try {
                JSONObject jsonObject = new JSONObject(json_str);
                if (Run.checkRequestJson(mActivity, jsonObject)) {
                    mPaymentStatus = true;
                    // For example, a balance of 100 and an amount of 30 store "70" in LoginedUser;
                    // the balance field itself keeps 100.
                    int newbalance = balance - Integer.parseInt(edit.getText().toString());
                    mLoginedUser.setBalance(String.valueOf(newbalance));
                }
                // The result panel appears for every response, including ones that fail to parse.
                resetPaymentStatusView();
            } catch (Exception ex) {
                ex.printStackTrace();
                resetPaymentStatusView();
            }
        }
    }

    /**
     * Hides the form and shows the payment state panel. On failure it swaps in the failed text and
     * icon; on success the panel's layout defaults remain.
     */
    private void resetPaymentStatusView() {

        layout.setVisibility(View.GONE);
        findViewById(R.id.confirm_order_paystate).setVisibility(View.VISIBLE);
        if (mPaymentStatus) {
        } else {
            ((TextView) findViewById(R.id.confirm_order_pay_state_text)).setText(R.string.confirm_order_pay_failed);
            ((ImageView) findViewById(R.id.confirm_order_pay_state_icon)).setImageResource(R.drawable.pay_failed_face);
        }
    }
}
