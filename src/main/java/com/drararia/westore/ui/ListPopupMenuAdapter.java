/*
 * Shows a Menu as rows of a list: the count, the item and the id come straight from the menu by
 * index. Each row is a list_popup_window_item view whose text shows the item's title, and a row
 * view handed back by the list is reused.
 */
package com.drararia.westore.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veltanor.androidclient.R;

/**
 * The titles of a menu's items as rows of a popup list.
 */
public class ListPopupMenuAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Menu mMenu;

	public ListPopupMenuAdapter(Context context, Menu menu) {
		inflater = LayoutInflater.from(context);
		mMenu = menu;
	}

	@Override
	public int getCount() {
		return mMenu.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return mMenu.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the menu item's own id, so the id an item click listener receives is the id the
		// item was added with.
		return getItem(position).getItemId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_popup_window_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.list_popup_window_item_text)).setText(getItem(position).getTitle());
		return convertView;
	}
}
