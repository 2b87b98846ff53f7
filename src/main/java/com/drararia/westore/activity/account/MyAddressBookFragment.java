package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.ApiTask;
import com.drararia.westore.activity.JsonListAdapter;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** The member's addresses. */
public class MyAddressBookFragment extends BaseDoFragment {

	private JsonListAdapter mAdapter;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.my_address_book);
		rootView = inflater.inflate(R.layout.fragment_my_address_book, null);
		mAdapter = new JsonListAdapter(mActivity, R.layout.fragment_my_address_book_item) {

			@Override
			protected void bindView(View view, JSONObject row) {
				setText(view, R.id.my_address_book_item_name, row.optString("name"));
				setText(view, R.id.my_address_book_item_phone, row.optString("mobile"));
				setText(view, R.id.my_address_book_item_address, row.optString("area") + row.optString("addr"));
			}
		};
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onAddressClicked(mAdapter.getItem(position));
			}
		});
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.get_addrlists") {

			@Override
			public void onSucc(JSONObject json) {
				mAdapter.setData(json.optJSONArray("data"));
			}
		});
	}

	protected void onAddressClicked(JSONObject row) {
	}
}
