/*
 * Keeps the rows in a list that setData refills. getView inflates the layout only when no recycled
 * view is given, then calls the subclass's bindView with the row at that position. setText is a
 * static helper that the screens use on any view tree, single rows and whole screens alike.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rows of one layout, each bound from a JSONObject of an api answer. */
public abstract class JsonListAdapter extends BaseAdapter {

	/**
	 * Public and refilled in place by setData. Code that edits it directly must call
	 * notifyDataSetChanged itself.
	 */
	public ArrayList<JSONObject> list = new ArrayList<JSONObject>();
	private Activity activity;
	private int layout;

	public JsonListAdapter(Activity activity, int layout) {
		this.activity = activity;
		this.layout = layout;
	}

	public void setData(JSONArray arr) {
		list.clear();
		// A null array just empties the list, and an element that is not an object is stored as
		// null.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			list.add(arr.optJSONObject(i));
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled view still shows its old row, so bindView must set every field it uses on
			// each call.
			convertView = activity.getLayoutInflater().inflate(layout, null);
		}
		bindView(convertView, getItem(position));
		return convertView;
	}

	protected abstract void bindView(View view, JSONObject row);

	/**
	 * The id must name a TextView inside view; otherwise the lookup or the cast fails.
	 */
	public static void setText(View view, int id, CharSequence text) {
		((TextView) view.findViewById(id)).setText(text);
	}
}
