/*
 * Adds an address, or edits one. When EXTRA_VALUE holds an address JSON, its addr_id is kept and
 * the five fields are filled from it. The OK button gathers the five fields as key/value pairs
 * plus addr_id and posts them to mobileapi.member.addaddr. On success the screen closes with
 * RESULT_OK.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.ApiTask;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** A new address, or the one in EXTRA_VALUE (JSON) edited; ends with RESULT_OK once saved. */
public class MyAddressBookEditorFragment extends BaseDoFragment {

	/**
	 * KEYS and IDS are parallel arrays: the field at IDS[i] holds the value for key KEYS[i] both
	 * when filling and when saving, so the two must change together.
	 */
	private static final String[] KEYS = { "name", "mobile", "zip", "area", "addr" };
	private static final int[] IDS = { R.id.my_address_book_editor_username, R.id.my_address_book_editor_phone,
			R.id.my_address_book_editor_postal, R.id.my_address_book_editor_district, R.id.my_address_book_editor_address };
	private String mAddrId;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.my_address_book_editor);
		mActionBar.setRightTitleButton(R.string.ok, this);
		rootView = inflater.inflate(R.layout.fragment_my_address_book_editor, null);
		// No extra means a new address, and mAddrId stays null.
		String value = mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_VALUE");
		if (value != null) {
			try {
				JSONObject addr = new JSONObject(value);
				mAddrId = addr.optString("addr_id");
				for (int i = 0; i < IDS.length; i++) {
					((EditText) findViewById(IDS[i])).setText(addr.optString(KEYS[i]));
				}
			} catch (Exception e) {
				// A value that does not parse is only logged, and the form opens empty as for a
				// new address.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != mActionBar.getRightButton()) {
			super.onClick(v);
			return;
		}
		// Room for five key/value pairs plus the addr_id pair, flattened as key, value, key,
		// value: 5 * 2 + 2 = 12 entries.
		String[] params = new String[KEYS.length * 2 + 2];
		for (int i = 0; i < IDS.length; i++) {
			params[i * 2] = KEYS[i];
			params[i * 2 + 1] = ((EditText) findViewById(IDS[i])).getText().toString();
			// Any empty field stops the save with one alert, and nothing is sent.
			if (TextUtils.isEmpty(params[i * 2 + 1])) {
				Run.alert(mActivity, R.string.please_improve_infomation);
				return;
			}
		}
		params[KEYS.length * 2] = "addr_id";
		// This is null for a new address and the loaded addr_id for an edit.
		params[KEYS.length * 2 + 1] = mAddrId;
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.addaddr", params) {

			@Override
			public void onSucc(JSONObject json) {
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}
		});
	}
}
