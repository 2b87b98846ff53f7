/*
 * Shows a screen with two entries, balance and top-up, each opening another fragment through
 * AgentActivity by its numeric id.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.activity.AgentActivity;

/**淘一点
 */
public class TreaSureFragment extends BaseDoFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
					 Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.trea_sure_idea);
		rootView = inflater.inflate(R.layout.shopping_treasure, null);
		rootView.findViewById(R.id.trea_sure_balance).setOnClickListener(this);//余额
		rootView.findViewById(R.id.trea_sure_chongzhi).setOnClickListener(this);//充值
	}

	@Override
	public void onClick(View v) {
		// Fragment 384 is opened for the balance entry and 376 for the top-up entry; clicks on any
		// other view do nothing.
		if(v.getId()==R.id.trea_sure_balance){
			startActivity(AgentActivity.intentForFragment(mActivity, 384));
		}else if(v.getId()==R.id.trea_sure_chongzhi){
			startActivity(AgentActivity.intentForFragment(mActivity, 376));
		}
	}
}
