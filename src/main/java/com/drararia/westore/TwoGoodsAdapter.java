/*
 * Lays a flat list of goods out as rows of two: each row uses a two-cell layout, and cell i of row
 * p shows item p*2+i. A cell without an item is made invisible. A filled cell is tagged with its
 * "iid" and handed to fillupItemView with the "small_url" key.
 */
package com.drararia.westore;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veltanor.androidclient.R;
import com.drararia.westore.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Goods shown two a row. Each cell is tagged with its goods id before the subclass fills it in, and
 * clicks on a cell go to onClick.
 */
public abstract class TwoGoodsAdapter extends BaseAdapter implements View.OnClickListener {

	private static final int[] ITEM_IDS = new int[] {
			R.id.goods_list_item_small_one, R.id.goods_list_item_small_two };

	private ArrayList<JSONObject> mItems;
	private LayoutInflater inflater;

	public TwoGoodsAdapter(Activity activity, ImageLoader imageLoader, ArrayList<JSONObject> items) {
		mItems = items;
		inflater = activity.getLayoutInflater();
	}

	public abstract void fillupItemView(View convertView, JSONObject item, String key);

	@Override
	public int getCount() {
		// Rounds up, so 5 items give 3 rows.
		return (mItems.size() + 1) / 2;
	}

	@Override
	public JSONObject getItem(int position) {
		// Takes an item index, not a row; an index past the end gives null, as for index 5, the
		// second cell of the last row when there are 5 items.
		return position < mItems.size() ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fragment_goods_list_item_small_image_double, null);
			// Listeners are set only when a row is inflated; a recycled row keeps them.
			for (int id : ITEM_IDS) {
				convertView.findViewById(id).setOnClickListener(this);
			}
		}
		for (int i = 0; i < ITEM_IDS.length; i++) {
			View cell = convertView.findViewById(ITEM_IDS[i]);
			JSONObject item = getItem(position * ITEM_IDS.length + i);
			if (item == null) {
				// INVISIBLE keeps the empty cell's space, so a lone item stays half width.
				cell.setVisibility(View.INVISIBLE);
				continue;
			}
			cell.setVisibility(View.VISIBLE);
			cell.setTag(item.optString("iid"));
			fillupItemView(cell, item, "small_url");
		}
		return convertView;
	}
}
