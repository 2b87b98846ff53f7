package com.drararia.westore.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;

public class CategoryFragment extends BaseDoFragment {

	private OnChangeCategory mListener;

	public interface OnChangeCategory {
		void onChanged();
	}

	public void setOnChangeCategory(OnChangeCategory listener) {
		mListener = listener;
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_category, null);
	}
}
