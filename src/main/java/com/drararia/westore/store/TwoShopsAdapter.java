/*
 * Shows shop JSON objects two per list row, following the same pairing as the album adapter: rows
 * are half the list size rounded up, and getView binds the items at position*2 and position*2+1.
 * The first time a row view is made, each cell gets a hot-store layout, a cover height fitted to
 * half the screen width, and click listeners on both the cell and its like button. fillupItemView
 * tags both views with the shop object, fills name and info, and loads the avatar and the cover
 * through two different image loaders. A click on either view opens the shop fragment with the
 * shop_id taken from the tag.
 */
package com.drararia.westore.store;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class TwoShopsAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Separate loaders: mAvatarLoader for the shop avatar, mImageLoader for the cover picture.
	 */
	private ImageLoader mImageLoader, mAvatarLoader;
	public LayoutInflater inflater;
	private Resources res;
	public Activity mActivity;
	public ArrayList<JSONObject> mShopsList;
	private final int[] ITEM_IDS = new int[] {
			R.id.goods_list_item_small_one, R.id.goods_list_item_small_two };

	public TwoShopsAdapter(Activity activity,
			ArrayList<JSONObject> arrayList) {
		mImageLoader = Run.getDefaultImageLoader(activity, activity.getResources());
		mAvatarLoader = AgentApplication.getAvatarLoader(activity);
		// The default image is set on the cover loader only.
		mImageLoader.setDefautImage(R.drawable.westore_header_bgimage);
		inflater = activity.getLayoutInflater();
		res = activity.getResources();
		mActivity = activity;
		if (arrayList != null) {
			mShopsList = arrayList;
		} else {
			mShopsList = new ArrayList<JSONObject>();
		}
	}

	@Override
	public int getCount() {
		// E.g. 3 shops give ceil(1.5) = 2 rows, the second holding one shop.
		return (int) Math.ceil(mShopsList.size() / 2D);
	}

	@Override
	public JSONObject getItem(int position) {
		return position >= mShopsList.size() ? null : mShopsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cell layouts, heights and listeners are set only when a new row view is inflated.
		if (convertView == null) {
			convertView = inflater
					.inflate(
							R.layout.fragment_goods_list_item_small_image_double,
							null);
			for (int i = 0, c = ITEM_IDS.length; i < c; i++) {
				View iv = convertView.findViewById(ITEM_IDS[i]);
				((ViewGroup) iv).removeAllViews();
				((ViewGroup) iv).addView(inflater.inflate(
						R.layout.fragment_hot_stores_item, null));
				
				// E.g. a 720 px wide screen with 10 px left padding gives 690, so the cover height
				// is 345.
				int itemSize = Run.getScreenSize(mActivity.getWindowManager()).x
						- convertView.getPaddingLeft() * 3;
				
				View imageView = iv.findViewById(R.id.hot_store_thumb);
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				lp.height = itemSize/2;
				imageView.setLayoutParams(lp);
				
				// The like button shares this adapter as listener; fillupItemView gives it the
				// same tag as its cell, so tapping it does the same as tapping the cell.
				View likeBtn = iv.findViewById(R.id.hot_store_like);
				likeBtn.setOnClickListener(this);
				iv.setOnClickListener(this);
			}
		}
		for (int i = 0, c = ITEM_IDS.length; i < c; i++) {
			JSONObject jobj = getItem(position * c + i);
			View iv = convertView.findViewById(ITEM_IDS[i]);
			iv.setVisibility(View.VISIBLE);
			
			// A missing item only hides the cell; INVISIBLE keeps its space so the other cell
			// keeps its width.
			if(jobj != null){
				iv.setTag(jobj);
				fillupItemView(iv, jobj);
			}else{
				iv.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * Any exception while binding ends the method at once, so views after the failing step keep
	 * what they held before.
	 */
	public void fillupItemView(View convertView, JSONObject jobj) {
		try {
			convertView.setTag(jobj);
			convertView.findViewById(R.id.hot_store_like).setTag(jobj);
			
			((TextView) convertView.findViewById(android.R.id.text1)).setText(jobj
					.optString("shop_name"));
			
			// isNull is true for a missing key as well as for JSON null, and in both cases the
			// message view is left untouched.
			if(!jobj.isNull("info"))
				((TextView) convertView.findViewById(android.R.id.message)).setText(jobj
						.optString("info"));
			
			ImageView iv = (ImageView) convertView.findViewById(android.R.id.icon);
			Uri uri = Uri.parse(jobj.optString("avatar"));
			iv.setTag(uri);
		mAvatarLoader.showImage(iv, uri);
			
			iv = (ImageView) convertView.findViewById(R.id.hot_store_thumb);
			uri = Uri.parse(jobj.optString("cover"));
			iv.setTag(uri);
			mImageLoader.showImage(iv, uri);
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public void onClick(View v) {
		// Views without a tag ignore the click.
		if(v.getTag() == null)
			return;
		
		// The catch also covers a tag that is not a JSONObject, in which case nothing is started.
		try {
			JSONObject jobj = (JSONObject) v.getTag();
			mActivity.startActivity(AgentActivity.intentForFragment(
					mActivity, 294)
					.putExtra("com.drararia.westore.EXTRA_CLASS_ID", jobj.optString("shop_id")));
		} catch (Exception e) {
			return;
		}
	}
}
