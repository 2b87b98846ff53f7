/*
 * Keyword search screen with two separate recent-keyword histories, one for goods and one for
 * westore. mDefaultSearchType decides which history the list adapter shows and which one a new
 * search is added to; a popup chosen from the type button switches it. Histories are loaded from
 * preferences in init and written back in onStop as comma-joined strings, capped at ten entries
 * each. Submitting a keyword from the keyboard moves it to the front of the active history and
 * opens the matching result screen through AgentActivity.
 */
package com.drararia.westore.activity;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.ui.ActionMenu;
import com.drararia.westore.ui.ListPopupMenuAdapter;
import com.drararia.westore.ui.ListPopupWindow;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchFragment extends BaseDoFragment {
	
	private static final int TYPE_GOODS = 0;
	private static final int TYPE_WESTORE = 1;
	
	/**
	 * Preference keys for the two histories; loadKeywordsHistory and saveSearchHistory must use
	 * the same pair.
	 */
	private static final String KEY_WESTORE_SERCH_HISTORY = "westore_serach_history";
	private static final String KEY_GOODS_SERCH_HISTORY = "goods_serach_history";
	private static final String KEYWORDS_SEPARATOR = ","	;
	
	private EditText mKeywordsText;
	private ListView mKeywordsListView;
	private KeywordsAdapter mAdapter;
	/**
	 * Selects the active history; KeywordsAdapter, the item click listener and the search action
	 * all read it.
	 */
	private int mDefaultSearchType = TYPE_GOODS;
	private ArrayList<String> mWestoreKeywords = new ArrayList<String>();
	private ArrayList<String> mGoodsKeywords = new ArrayList<String>();
	private ListPopupWindow window;
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setShowTitleBar(false);
		rootView=inflater.inflate(R.layout.fragment_search, null);
		mKeywordsListView = (ListView)findViewById(android.R.id.list);
		mKeywordsText = (EditText)findViewById(android.R.id.edit);
		mAdapter = new KeywordsAdapter();
		mKeywordsListView.setAdapter(mAdapter);
		mKeywordsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				// Only the search action is consumed, even when the text is empty (nothing happens
				// then); other actions return false and keep their default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					final String keywords = mKeywordsText.getText().toString();
					if(!TextUtils.isEmpty(keywords)){
						if(mDefaultSearchType == TYPE_GOODS){
							// Removing before inserting at index 0 keeps each keyword once, with
							// the latest at the front. Searching "a" with ["b","a"] gives
							// ["a","b"].
							mGoodsKeywords.remove(keywords);
							mGoodsKeywords.add(0, keywords);
							mActivity.startActivity(AgentActivity.intentForFragment(
									mActivity, 258)
										.putExtra("com.drararia.westore.EXTRA_KEYWORDS", keywords)
										.putExtra("com.drararia.westore.EXTRA_TITLE", keywords));	
						}else{
							mWestoreKeywords.remove(keywords);
							mWestoreKeywords.add(0, keywords);
							mActivity.startActivity(AgentActivity.intentForFragment(
									mActivity, 296)
											.putExtra("com.drararia.westore.EXTRA_KEYWORDS", keywords)
											.putExtra("com.drararia.westore.EXTRA_TITLE", keywords));
						}
						
						// The list is refreshed after the new screen is started so it shows the
						// new order on return.
						mAdapter.notifyDataSetChanged();
					}
					ret = true;
				}
				return ret;
			}
		});
		mKeywordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mDefaultSearchType == TYPE_GOODS){
					// A tap only copies the keyword into the text field; the search still has to
					// be submitted from the keyboard.
					mKeywordsText.setText(mGoodsKeywords.get(position));
				}else {
					mKeywordsText.setText(mWestoreKeywords.get(position));
				}
			}
		});
		findViewById(R.id.fragment_search_cancel).setOnClickListener(this);
		findViewById(R.id.fragment_search_type).setOnClickListener(this);
		loadKeywordsHistory();
	}

	/**
	 * Appends the stored histories to the in-memory lists. The empty check matters because
	 * splitting "" yields one empty string, which would show up as a blank row.
	 */
	private void loadKeywordsHistory() {
		String keywordsHistory = Run.loadOptionString(mActivity, KEY_WESTORE_SERCH_HISTORY, "");
		if(!TextUtils.isEmpty(keywordsHistory)){
			mWestoreKeywords.addAll(Arrays.asList(keywordsHistory.split(KEYWORDS_SEPARATOR)));
		}
		
		keywordsHistory = Run.loadOptionString(mActivity, KEY_GOODS_SERCH_HISTORY, "");
		if(!TextUtils.isEmpty(keywordsHistory)){
			mGoodsKeywords.addAll(Arrays.asList(keywordsHistory.split(KEYWORDS_SEPARATOR)));
		}
		
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Saving in onStop keeps each history across visits, since loadKeywordsHistory reads them
		// back in the next init.
		saveSearchHistory(KEY_WESTORE_SERCH_HISTORY, mWestoreKeywords);
		saveSearchHistory(KEY_GOODS_SERCH_HISTORY, mGoodsKeywords);
	}

	/**
	 * Writes at most the first 10 entries, the first one without a leading separator. Each keyword
	 * has its commas removed so the saved string splits back into the same entries: ["a,b","c"] is
	 * stored as "ab,c". The in-memory list itself is not shortened.
	 */
	private void saveSearchHistory(final String key, ArrayList<String> keywords) {
		String keywordsHistory = "";
		final int c = keywords.size();
		for(int i = 0 ; i<10 && i<c ; i++){
			keywordsHistory = Run.buildString(keywordsHistory, i==0 ? "" : KEYWORDS_SEPARATOR, keywords.get(i).replaceAll(KEYWORDS_SEPARATOR, ""));
		}
		Run.savePrefs(mActivity, key, keywordsHistory);
	}

	@Override
	public void onClick(View v) {
		if(R.id.fragment_search_cancel == v.getId()){
			mActivity.finish();
		}else if(R.id.fragment_search_type == v.getId()){
			showTypeSelectorWindow();
		}else {
			super.onClick(v);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The soft keyboard for the keyword field is requested 500 ms after each resume, through
		// mHandler.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Run.showSoftInputMethod(mActivity, mKeywordsText);
			}
		}, 500);
	}

	/**
	 * notifyDataSetChanged is needed because the adapter's count and items depend on
	 * mDefaultSearchType.
	 */
	private void changeSearchType(final int type){
		mDefaultSearchType = type;
		mAdapter.notifyDataSetChanged();
		((TextView)findViewById(R.id.fragment_search_type)).setText(type==TYPE_GOODS ? R.string.search_goods : R.string.search_westore);
	}
	
	/**
	 * Builds a new popup from the search-type menu each time it opens. The window is kept in a
	 * field so the item listener can dismiss it.
	 */
	private void showTypeSelectorWindow() {
		ActionMenu menu = new ActionMenu(mActivity);
		mActivity.getMenuInflater().inflate(R.menu.menu_search_type, menu);
		window = new ListPopupWindow(mActivity);
		window.setAnchorView(findViewById(R.id.fragment_search_type_anchor));
		window.setAdapter(new ListPopupMenuAdapter(mActivity, menu));
		window.setDividerDrawable(R.drawable.transparent);
		Resources res = mActivity.getResources();
		// mutate() gives this popup its own drawable state, so the color filter does not tint
		// other uses of the same resource.
		Drawable bgDrawable = res.getDrawable(R.drawable.abs__menu_dropdown_panel_holo_light).mutate();
		bgDrawable.setColorFilter(res.getColor(R.color.popupwindow_full_holo_light), PorterDuff.Mode.SRC_ATOP);
		window.setListBackground(bgDrawable);
		window.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
				window.dismiss();
				// Menu position 0 means goods and 1 means westore; any other position only closes
				// the popup.
				if(pos == 0){
					changeSearchType(TYPE_GOODS);
				}else if(pos==1){
					changeSearchType(TYPE_WESTORE);
				}
			}
		});
		window.show();
	}
	
	/**
	 * Lists the active history chosen by mDefaultSearchType, so it needs a refresh whenever that
	 * type or either list changes.
	 */
	private class KeywordsAdapter extends BaseAdapter{
		private Resources res;
		public KeywordsAdapter(){
			res = mActivity.getResources();
		}
		@Override
		public int getCount() {
			return mDefaultSearchType==TYPE_GOODS ? mGoodsKeywords.size() : mWestoreKeywords.size();
		}

		@Override
		public String getItem(int position) {
			return mDefaultSearchType==TYPE_GOODS ? mGoodsKeywords.get(position) : mWestoreKeywords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The horizontal padding (three times PaddingLarge) is applied only when a row is
			// first inflated; recycled rows keep it and only get new text.
			if(convertView == null){
				convertView = mActivity.getLayoutInflater().inflate(R.layout.simple_list_item1, null);
				View tv = convertView.findViewById(android.R.id.text1);
				final int pl = res.getDimensionPixelSize(R.dimen.PaddingLarge)*3;
				tv.setPadding(pl, tv.getPaddingTop(), pl, tv.getPaddingBottom());
			}
			
			TextView keyTV = (TextView)convertView.findViewById(android.R.id.text1);
			keyTV.setText(getItem(position));
			return convertView;
		}
		
	}
}
