/*
 * Collects menu items in a list, in the order they are added, so that a MenuInflater or direct add
 * calls can fill it and a popup list can read the items back by index through size and getItem.
 * Every add overload ends in the four-argument CharSequence add, which builds an ActionMenuItem
 * and appends it. Lookups and removals by id walk that list. Group flags, shortcuts and identifier
 * actions are accepted but do nothing, and every addSubMenu overload returns null.
 */
package com.drararia.westore.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * A plain list of menu items (ids, titles, icons) that a MenuInflater can fill, for menus shown
 * outside the action bar. Sub menus, shortcuts, intents and action views are not kept.
 */
public class ActionMenu implements Menu {

	/**
	 * Turns string and drawable resource ids into values, both here and in each item it is passed
	 * to.
	 */
	private Context mContext;
	/**
	 * Items in the order they were added; the order argument is stored on each item but never
	 * sorts this list.
	 */
	private ArrayList<ActionMenuItem> mItems = new ArrayList<ActionMenuItem>();

	public ActionMenu(Context context) {
		mContext = context;
	}

	/**
	 * Title-only adds use group 0, id 0 and order 0, so several such items share id 0 and
	 * findItem(0) returns the first of them.
	 */
	public MenuItem add(CharSequence title) { return add(0, 0, 0, title); }
	public MenuItem add(int titleRes) { return add(0, 0, 0, titleRes); }
	public MenuItem add(int groupId, int itemId, int order, int titleRes) { return add(groupId, itemId, order, mContext.getString(titleRes)); }

	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		ActionMenuItem item = new ActionMenuItem(mContext, groupId, itemId, order, title);
		mItems.add(item);
		return item;
	}

	public SubMenu addSubMenu(CharSequence title) { return null; }
	public SubMenu addSubMenu(int titleRes) { return null; }
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) { return null; }
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) { return null; }
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) { return 0; }
	/**
	 * findItem gives the first item with that id; when none matches, remove(null) finds nothing in
	 * the list and the menu stays as it was.
	 */
	public void removeItem(int id) { mItems.remove(findItem(id)); }
	public void removeGroup(int groupId) {
		// Walks backwards so that removing an element does not shift indices still to be visited;
		// e.g. with groups [1, 1, 2] and groupId 1, i goes 2, 1, 0 and drops both group-1 items.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			if (mItems.get(i).getGroupId() == groupId) mItems.remove(i);
		}
	}
	public void clear() { mItems.clear(); }
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {}
	public void setGroupVisible(int group, boolean visible) {}
	public void setGroupEnabled(int group, boolean enabled) {}
	/**
	 * True whenever any item exists; the visible flags of the items are not checked.
	 */
	public boolean hasVisibleItems() { return !mItems.isEmpty(); }

	public MenuItem findItem(int id) {
		for (ActionMenuItem item : mItems) {
			if (item.getItemId() == id) return item;
		}
		return null;
	}

	public int size() { return mItems.size(); }
	/**
	 * The index follows insertion order; an index out of range throws IndexOutOfBoundsException
	 * from the list.
	 */
	public MenuItem getItem(int index) { return mItems.get(index); }
	public void close() {}
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) { return false; }
	public boolean isShortcutKey(int keyCode, KeyEvent event) { return false; }
	public boolean performIdentifierAction(int id, int flags) { return false; }
	public void setQwertyMode(boolean isQwerty) {}

	/**
	 * Keeps what the setters are given for the title, condensed title, icon and the visible,
	 * enabled, checkable and checked flags. The setters for intents, shortcuts, listeners and
	 * action views return the item without storing anything, and their getters give null, 0 or
	 * false.
	 */
	private static class ActionMenuItem implements MenuItem {
		private Context mContext;
		private int mGroupId, mItemId, mOrder;
		private CharSequence mTitle, mTitleCondensed;
		private Drawable mIcon;
		private boolean mVisible = true, mEnabled = true, mCheckable, mChecked;

		ActionMenuItem(Context context, int groupId, int itemId, int order, CharSequence title) {
			mContext = context;
			mGroupId = groupId;
			mItemId = itemId;
			mOrder = order;
			mTitle = title;
		}

		public int getItemId() { return mItemId; }
		public int getGroupId() { return mGroupId; }
		public int getOrder() { return mOrder; }
		public MenuItem setTitle(CharSequence title) { mTitle = title; return this; }
		public MenuItem setTitle(int title) { return setTitle(mContext.getString(title)); }
		public CharSequence getTitle() { return mTitle; }
		public MenuItem setTitleCondensed(CharSequence title) { mTitleCondensed = title; return this; }
		/**
		 * Falls back to the full title when no condensed title has been set.
		 */
		public CharSequence getTitleCondensed() { return mTitleCondensed != null ? mTitleCondensed : mTitle; }
		public MenuItem setIcon(Drawable icon) { mIcon = icon; return this; }
		/**
		 * A resource id of 0 clears the icon instead of being looked up.
		 */
		public MenuItem setIcon(int iconRes) { return setIcon(iconRes == 0 ? null : mContext.getResources().getDrawable(iconRes)); }
		public Drawable getIcon() { return mIcon; }
		public MenuItem setIntent(Intent intent) { return this; }
		public Intent getIntent() { return null; }
		public MenuItem setShortcut(char numericChar, char alphaChar) { return this; }
		public MenuItem setNumericShortcut(char numericChar) { return this; }
		public char getNumericShortcut() { return 0; }
		public MenuItem setAlphabeticShortcut(char alphaChar) { return this; }
		public char getAlphabeticShortcut() { return 0; }
		public MenuItem setCheckable(boolean checkable) { mCheckable = checkable; return this; }
		public boolean isCheckable() { return mCheckable; }
		public MenuItem setChecked(boolean checked) { mChecked = checked; return this; }
		public boolean isChecked() { return mChecked; }
		public MenuItem setVisible(boolean visible) { mVisible = visible; return this; }
		public boolean isVisible() { return mVisible; }
		public MenuItem setEnabled(boolean enabled) { mEnabled = enabled; return this; }
		public boolean isEnabled() { return mEnabled; }
		public boolean hasSubMenu() { return false; }
		public SubMenu getSubMenu() { return null; }
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { return this; }
		public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
		public void setShowAsAction(int actionEnum) {}
		public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
		public MenuItem setActionView(View view) { return this; }
		public MenuItem setActionView(int resId) { return this; }
		public View getActionView() { return null; }
		public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
		public ActionProvider getActionProvider() { return null; }
		public boolean expandActionView() { return false; }
		public boolean collapseActionView() { return false; }
		public boolean isActionViewExpanded() { return false; }
		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
	}
}
