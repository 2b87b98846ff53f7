/*
 * Wraps a focusable PopupWindow that holds a ListView; the setters configure the list, and show
 * opens the popup below the anchor. setAnchorView has to be called before show, since
 * showAsDropDown places the popup against that view.
 */
package com.drararia.westore.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.veltanor.androidclient.R;

/**
 * A list dropped down under an anchor view.
 */
public class ListPopupWindow {

	private PopupWindow mPopup;
	private ListView mListView;
	private View mAnchor;

	public ListPopupWindow(Context context) {
		mListView = new ListView(context);
		// The width is fixed at the menu_popup_maxwidth dimension and the height wraps the rows;
		// the last argument makes the popup focusable.
		mPopup = new PopupWindow(mListView, context.getResources().getDimensionPixelSize(R.dimen.menu_popup_maxwidth),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background has to be set for PopupWindow to handle outside touches; a transparent one
		// leaves the list's own look unchanged.
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopup.setOutsideTouchable(true);
	}

	public void setAnchorView(View anchor) {
		mAnchor = anchor;
	}

	public void setAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	public void setDividerDrawable(int resId) {
		mListView.setDivider(mListView.getResources().getDrawable(resId));
	}

	public void setListBackground(Drawable background) {
		mListView.setBackground(background);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	public void show() {
		mPopup.showAsDropDown(mAnchor);
	}

	public void dismiss() {
		mPopup.dismiss();
	}
}
