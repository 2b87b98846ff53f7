package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;

public class OrderDetailFragment extends BaseDoFragment {

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_order_detail, null);
	}
}
