/*
 * Shows the member's stock from mobileapi.member.get_member_inventory in a four-column row layout,
 * with a total line below the list. The fetch callback hands the rows to the adapter and sums
 * every row's store field for the total.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.ApiTask;
import com.drararia.westore.activity.JsonListAdapter;
import com.drararia.westore.http.JsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

/** The member's stock: number, name and quantity of each goods, and the total quantity. */
public class InvntoryFragment extends BaseDoFragment {

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.fragment_me_invntroy);
		rootView = inflater.inflate(R.layout.fragment_invntory_item, null);
		final JsonListAdapter adapter = new JsonListAdapter(mActivity, R.layout.fragment_list_view_item) {

			@Override
			protected void bindView(View view, JSONObject row) {
				setText(view, R.id.txt1, row.optString("bn"));
				setText(view, R.id.txt2, row.optString("name"));
				setText(view, R.id.txt3, row.optString("store"));
				// The fourth column of the shared row layout is blanked, since each stock row
				// fills only three values.
				setText(view, R.id.txt4, "");
			}
		};
		((ListView) findViewById(R.id.invntory_list_item)).setAdapter(adapter);
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.get_member_inventory") {

			@Override
			public void onSucc(JSONObject json) {
				JSONArray data = json.optJSONArray("data");
				adapter.setData(data);
				// optInt gives 0 for a missing or non-numeric store, so such a row adds nothing;
				// e.g. rows with store 3, 5 and none total 8.
				int total = 0;
				for (int i = 0; i < data.length(); i++) {
					total += data.optJSONObject(i).optInt("store");
				}
				JsonListAdapter.setText(rootView, R.id.goods_list_dutor, getString(R.string.invntation_total_number, total));
			}
		});
	}
}
