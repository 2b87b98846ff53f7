/*
 * Shows two list views over one category array fetched once: top-level categories have parent_id
 * "0", and tapping one with children fills the second list with them. Tapping any other category
 * starts a screen for it, passing its id and name. With no listener set, this screen has its own
 * title and opens the intent AgentActivity builds for 258. A set listener is told first, and the
 * intent is built for 385 with the add extras.
 */
package com.drararia.westore.activity;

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

import org.json.JSONArray;
import org.json.JSONObject;

/** Two-level category list: a top level shows its children, a category without children is picked. */
public class CategoryFragment extends BaseDoFragment implements AdapterView.OnItemClickListener {

	private OnChangeCategory mListener;
	private JSONArray mAllCats = new JSONArray();
	private ListView mLevel1, mLevel2;
	private JsonListAdapter mTopAdapter, mSubAdapter;

	public interface OnChangeCategory {
		void onChanged();
	}

	public void setOnChangeCategory(OnChangeCategory listener) {
		mListener = listener;
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title is set only when no listener has been set before the view is built, so
		// setOnChangeCategory must be called before then to take effect here.
		if (mListener == null) {
			mActionBar.setTitle(R.string.actionbar_button_assort);
		}
		rootView = inflater.inflate(R.layout.fragment_category, null);
		mLevel1 = (ListView) findViewById(R.id.fragment_category_level1);
		mLevel2 = (ListView) findViewById(R.id.fragment_category_level2);
		mTopAdapter = new CatAdapter(R.layout.fragment_category_toplevel);
		mSubAdapter = new CatAdapter(R.layout.fragment_category_sublevel);
		mLevel1.setAdapter(mTopAdapter);
		mLevel2.setAdapter(mSubAdapter);
		mLevel1.setOnItemClickListener(this);
		mLevel2.setOnItemClickListener(this);
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.goods.get_all_cat") {

			@Override
			public void onSucc(JSONObject json) {
				mAllCats = json.optJSONArray("data");
				// Fills the top list with the top-level categories; the second list stays empty
				// until a tap.
				mTopAdapter.setData(children("0"));
			}
		});
	}

	/**
	 * Scans every category and keeps the server's order; an id with no children gives an empty
	 * array.
	 */
	private JSONArray children(String parentId) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < mAllCats.length(); i++) {
			JSONObject cat = mAllCats.optJSONObject(i);
			if (parentId.equals(cat.optString("parent_id"))) {
				arr.put(cat);
			}
		}
		return arr;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject cat = (JSONObject) parent.getItemAtPosition(position);
		// For a second-level tap the children are computed but not used, so such a tap always
		// picks the category.
		JSONArray subs = children(cat.optString("cat_id"));
		if (parent == mLevel1 && subs.length() > 0) {
			mSubAdapter.setData(subs);
			return;
		}
		Intent intent;
		if (mListener == null) {
			intent = AgentActivity.intentForFragment(mActivity, 258);
		} else {
			mListener.onChanged();
			// Passes on the ADD_SPECIAL_ID extra this activity was started with.
			intent = AgentActivity.intentForFragment(mActivity, 385)
					.putExtra("com.drararia.westore.ADD_BOOLEAN", "0")
					.putExtra("com.drararia.westore.ADD_SPECIAL_ID",
							mActivity.getIntent().getStringExtra("com.drararia.westore.ADD_SPECIAL_ID"));
		}
		startActivity(intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", cat.optString("cat_id"))
				.putExtra("com.drararia.westore.EXTRA_TITLE", cat.optString("name")));
	}

	private class CatAdapter extends JsonListAdapter {

		public CatAdapter(int layout) {
			super(mActivity, layout);
		}

		@Override
		protected void bindView(View view, JSONObject row) {
			// Both levels show only the name, in the layout's text1 view.
			setText(view, android.R.id.text1, row.optString("name"));
		}
	}
}
