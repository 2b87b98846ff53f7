/*
 * Reuses the address book's list and loading but turns a row tap into a choice. The row's JSON
 * goes back to the caller as EXTRA_VALUE with RESULT_OK and the screen closes, instead of opening
 * the editor. The add button still opens the editor.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.veltanor.androidclient.R;

import org.json.JSONObject;

/** The address book returning the tapped address (EXTRA_VALUE, JSON) as its result. */
public class MyAddresPickerFragment extends MyAddressBookFragment {

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.init(inflater, container, savedInstanceState);
		// Set after super.init so it replaces the address book's title.
		mActionBar.setTitle(R.string.confirm_order_pick_address);
	}

	@Override
	protected void onAddressClicked(JSONObject row) {
		mActivity.setResult(Activity.RESULT_OK, new Intent().putExtra("com.drararia.westore.EXTRA_VALUE", row.toString()));
		mActivity.finish();
	}
}
