/*
 * Makes one request for page 1 of mobileapi.groupbuy.get_all_list, which fills the adapter; the
 * list's empty view shows while there are no rows. Each row shows name, prices, discount, time
 * left and image. A tap opens the goods screen with the row's goods_id as EXTRA_CLASS_ID, which
 * GoodsDetailFragment sends as its goods id.
 */
package com.drararia.westore.activity;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.util.ImageLoader;

import org.json.JSONObject;

/** Group-buy goods with their remaining time; a row opens the goods. */
public class GroupBuyFragment extends BaseDoFragment {

	private JsonListAdapter mAdapter;
	/**
	 * Made once in init and shared by all rows.
	 */
	private ImageLoader mImageLoader;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.group_buy);
		rootView = inflater.inflate(R.layout.fragment_group_buy, null);
		mImageLoader = Run.getDefaultImageLoader(mActivity, getResources());
		mAdapter = new JsonListAdapter(mActivity, R.layout.fragment_group_buy_item_small_image) {

			@Override
			protected void bindView(View view, JSONObject row) {
				setText(view, android.R.id.title, row.optString("name"));
				setText(view, R.id.group_buy_item_price, "￥" + row.optString("price"));
				TextView old = (TextView) view.findViewById(R.id.group_buy_item_oldprice);
				old.setText("￥" + row.optString("old_price"));
				old.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				setText(view, R.id.group_buy_item_discount, getString(R.string.group_buy_discount, row.optString("discount")));
				// to_time is in seconds, so the current time is divided by 1000 to match, and a
				// past end time clamps to 0. Example: 97200 seconds left gives 97200/86400 = 1 day
				// and 97200/3600 % 24 = 3 hours. The time is worked out only when a row is bound,
				// so a row that stays on screen does not count down.
				long remain = Math.max(0, row.optLong("to_time") - System.currentTimeMillis() / 1000);
				setText(view, android.R.id.text1, getString(R.string.group_buy_remain_time, remain / 86400, remain / 3600 % 24));
				ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
				Uri uri = Uri.parse(row.optString("default_img_url"));
				icon.setTag(uri);
				mImageLoader.showImage(icon, uri);
			}
		};
		ListView list = (ListView) findViewById(R.id.group_buy_listview);
		list.setEmptyView(findViewById(android.R.id.empty));
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(AgentActivity.intentForFragment(mActivity, 259).putExtra(
						"com.drararia.westore.EXTRA_CLASS_ID", mAdapter.getItem(position).optString("goods_id")));
			}
		});
		// Only the first page is requested.
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.groupbuy.get_all_list", "page_no", "1") {

			@Override
			public void onSucc(JSONObject json) {
				mAdapter.setData(json.optJSONArray("data"));
			}
		});
	}
}
