/*
 * Lists the express ways that mobileapi.cart.shipping_change returns for the area passed in the
 * intent. A tap sets RESULT_OK and finishes, which is what ConfirmOrderFragment's request 2 reads
 * back.
 */
package com.drararia.westore.activity;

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
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** The express ways for the area in EXTRA_VALUE; the tapped one is returned as EXTRA_VALUE (JSON). */
public class ExpressPickerFragment extends BaseDoFragment {

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.confirm_order_express);
		final JsonListAdapter adapter = new JsonListAdapter(mActivity, R.layout.fragment_confirm_order_express_item) {

			@Override
			protected void bindView(View view, JSONObject row) {
				setText(view, R.id.confirm_order_express_name, row.optString("dt_name"));
				setText(view, R.id.confirm_order_express_message, "￥" + row.optString("money"));
			}
		};
		// The list is the whole view, built in code with no layout file.
		ListView list = new ListView(mActivity);
		rootView = list;
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is sent as its JSON text, and the caller rebuilds it with new
				// JSONObject.
				mActivity.setResult(Activity.RESULT_OK, new Intent().putExtra("com.drararia.westore.EXTRA_VALUE",
						adapter.getItem(position).toString()));
				mActivity.finish();
			}
		});
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.cart.shipping_change", "area",
				mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_VALUE")) {

			@Override
			public void onSucc(JSONObject json) {
				adapter.setData(json.optJSONArray("data"));
				// A missing or empty data array leaves the list empty and shows an alert, but the
				// screen stays open.
				if (adapter.getCount() == 0) {
					Run.alert(mActivity, R.string.confirm_order_express_empty);
				}
			}
		});
	}
}
