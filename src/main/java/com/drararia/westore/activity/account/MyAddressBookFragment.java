/*
 * Lists the member's addresses from mobileapi.member.get_addrlists. The add button opens the
 * editor screen with request code 1. By default a tapped row opens the same screen with the row's
 * JSON as EXTRA_VALUE. A RESULT_OK coming back reloads the list through load. onAddressClicked is
 * the hook a subclass overrides to act on a row differently. bindAddress is static and needs only
 * a view and a row.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.ApiTask;
import com.drararia.westore.activity.JsonListAdapter;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** The member's addresses; add and a tapped row open the editor, and the book reloads once it saved. */
public class MyAddressBookFragment extends BaseDoFragment {

	private JsonListAdapter mAdapter;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.my_address_book);
		mActionBar.setRightTitleButton(R.string.add, this);
		rootView = inflater.inflate(R.layout.fragment_my_address_book, null);
		mAdapter = new JsonListAdapter(mActivity, R.layout.fragment_my_address_book_item) {

			@Override
			protected void bindView(View view, JSONObject row) {
				bindAddress(view, row);
			}
		};
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Goes through the overridable hook rather than opening the editor directly, which
				// is how the picker subclass returns the row instead.
				onAddressClicked(mAdapter.getItem(position));
			}
		});
		load();
	}

	private void load() {
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.get_addrlists") {

			@Override
			public void onSucc(JSONObject json) {
				mAdapter.setData(json.optJSONArray("data"));
			}
		});
	}

	/** Name, phone and address of row into the my_address_book_item views of view. */
	public static void bindAddress(View view, JSONObject row) {
		JsonListAdapter.setText(view, R.id.my_address_book_item_name, row.optString("name"));
		JsonListAdapter.setText(view, R.id.my_address_book_item_phone, row.optString("mobile"));
		// Area and street are joined with no separator: area "AB" and addr "C 5" show "ABC 5".
		JsonListAdapter.setText(view, R.id.my_address_book_item_address, row.optString("area") + row.optString("addr"));
	}

	protected void onAddressClicked(JSONObject row) {
		// Same screen id as the add button; the JSON extra makes the editor load an existing
		// address instead of starting empty.
		startActivityForResult(AgentActivity.intentForFragment(mActivity, 272)
				.putExtra("com.drararia.westore.EXTRA_VALUE", row.toString()), 1);
	}

	@Override
	public void onClick(View v) {
		if (v == mActionBar.getRightButton()) {
			startActivityForResult(AgentActivity.intentForFragment(mActivity, 272), 1);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK reloads the list, whatever the request code; a cancelled editor leaves the
		// list as it was.
		if (resultCode == Activity.RESULT_OK) {
			load();
		}
	}
}
