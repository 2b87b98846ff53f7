/*
 * The radio tabs drive the list. Each tab change sends mobileapi.member.get_coupons with that
 * tab's type, and the answer replaces all rows. init checks the unused tab, which starts the first
 * load. The add button starts the adder with request 1. On RESULT_OK, onActivityResult calls
 * onCheckedChanged directly for the tab that is already checked, because checking that tab again
 * would not fire a change.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** The member's coupons: unused, used or expired; add opens the coupon adder, and the shown tab reloads once it took one. */
public class TickertFragment extends BaseDoFragment implements RadioGroup.OnCheckedChangeListener {

	private JsonListAdapter mAdapter;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.ticket);
		// The right button reports to this fragment's onClick, where it is matched by identity
		// against getRightButton.
		mActionBar.setRightTitleButton(R.string.add, this);
		rootView = inflater.inflate(R.layout.fragment_ticket, null);
		mAdapter = new JsonListAdapter(mActivity, R.layout.fragment_ticket_item) {

			@Override
			protected void bindView(View view, JSONObject row) {
				setText(view, R.id.ticket_item_number, row.optString("coupon_code"));
				setText(view, R.id.ticket_item_name, row.optString("name"));
				setText(view, R.id.ticket_item_valid_period, row.optString("valid_period"));
				setText(view, R.id.ticket_item_state, row.optString("state"));
			}
		};
		((ListView) findViewById(android.R.id.list)).setAdapter(mAdapter);
		RadioGroup tabs = (RadioGroup) findViewById(R.id.all_settings_radios);
		tabs.setOnCheckedChangeListener(this);
		tabs.check(R.id.ticket_unused);
	}

	@Override
	public void onClick(View v) {
		if (v == mActionBar.getRightButton()) {
			startActivityForResult(AgentActivity.intentForFragment(mActivity, 275), 1);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			RadioGroup tabs = (RadioGroup) findViewById(R.id.all_settings_radios);
			// Reloads the tab currently shown, so a new coupon appears only if it belongs to that
			// tab.
			onCheckedChanged(tabs, tabs.getCheckedRadioButtonId());
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id, including -1 when nothing is checked, asks for unused coupons.
		String type = checkedId == R.id.ticket_used ? "used" : checkedId == R.id.ticket_expired ? "expired" : "unused";
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.get_coupons", "type", type) {

			@Override
			public void onSucc(JSONObject json) {
				// setData clears the old rows first, so a missing data array shows an empty list.
				mAdapter.setData(json.optJSONArray("data"));
			}
		});
	}
}
