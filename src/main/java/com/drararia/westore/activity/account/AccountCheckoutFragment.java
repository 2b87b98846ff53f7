/*
 * init reads the balance from the logged-in user's cached info and loads the member's cards into
 * the spinner with mobileapi.member.get_banklists, keeping the raw array in mCardList. On submit,
 * the typed amount must be within the balance and a card must be selected. The card is found by
 * the spinner's position in mCardList, which works because the labels are built from that array in
 * the same order. A successful withdrawal writes the answer's new advance back into the cached
 * info and then ends with RESULT_OK.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.ApiTask;
import com.drararia.westore.http.JsonTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Withdraws an amount, not above the balance, to one of the member's bank cards. */
public class AccountCheckoutFragment extends BaseDoFragment {

	private EditText mMoney;
	private Spinner mCards;
	/**
	 * Starts empty so there is an array before the answer arrives. Its order matches the spinner
	 * rows one for one.
	 */
	private JSONArray mCardList = new JSONArray();
	private double mBalance;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.checkout_money_title);
		rootView = inflater.inflate(R.layout.fragment_checkout, null);
		mMoney = (EditText) findViewById(R.id.checkout_input_money);
		mCards = (Spinner) findViewById(R.id.checkout_alipay_user);
		JSONObject info = AgentApplication.getLoginedUser(mActivity).getUserInfo();
		// With no cached info or no advance value the balance is 0, and every amount is then
		// refused.
		mBalance = info == null ? 0 : info.optDouble("advance", 0);
		((android.widget.TextView) findViewById(R.id.checkout_available_money))
				.setText(getString(R.string.can_checkout_money, String.valueOf(mBalance)));
		findViewById(R.id.checkout_submit).setOnClickListener(this);
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.get_banklists") {

			@Override
			public void onSucc(JSONObject json) {
				mCardList = json.optJSONArray("data");
				ArrayList<String> names = new ArrayList<String>();
				for (int i = 0; i < mCardList.length(); i++) {
					JSONObject card = mCardList.optJSONObject(i);
					String num = card.optString("bank_num");
					// The label is the bank name plus the last four digits. Example: 12345678
					// shows as 5678, and a shorter number such as 123 is shown whole.
					names.add(card.optString("bank_name") + " " + num.substring(Math.max(0, num.length() - 4)));
				}
				mCards.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, names));
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.checkout_submit) {
			super.onClick(v);
			return;
		}
		double money;
		try {
			// Text that is not a number counts as 0 and fails the check below with the same error
			// as zero.
			money = Double.parseDouble(mMoney.getText().toString());
		} catch (NumberFormatException e) {
			money = 0;
		}
		// Example: with a balance of 50, an amount of 50 passes, while 50.01 and 0 are refused.
		if (money <= 0 || money > mBalance) {
			mMoney.setError(getString(R.string.note_checkout_money));
		} else if (mCards.getSelectedItemPosition() < 0) {
			Run.alert(mActivity, R.string.checkout_to_alipay);
		} else {
			// The amount is sent as the typed text, not the parsed double.
			Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.checkout_money",
					"money", mMoney.getText().toString(), "member_bank_id",
					mCardList.optJSONObject(mCards.getSelectedItemPosition()).optString("member_bank_id")) {

				@Override
				public void onSucc(JSONObject json) throws Exception {
					// Updates the cached user info in place, so the next screen that reads advance
					// sees the new balance without another request. A missing field in the answer
					// throws here, before the success alert.
					AgentApplication.getLoginedUser(mActivity).getUserInfo().put("advance",
							json.getJSONObject("data").getString("advance"));
					Run.alert(mActivity, R.string.checkout_money_success);
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();
				}
			});
		}
	}
}
