package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.veltanor.androidclient.R;

/** The member's earnings: the platform sales list with the contribution of each order. */
public class AccountEarningFragment extends SalesFragment {

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.init(inflater, container, savedInstanceState);
		mActionBar.setTitle(R.string.account_earning_title);
	}
}
