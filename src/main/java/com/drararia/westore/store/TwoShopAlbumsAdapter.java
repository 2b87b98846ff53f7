/*
 * Shows shop album JSON objects two per list row, so each adapter row stands for a pair of entries
 * in mAlbumsList. getView inflates a two-cell row only when no recycled view is given, puts an
 * album layout into each cell and sets the image height, then on every call binds the items at
 * position*2 and position*2+1 through fillupItemView. Each cell's tag holds its album JSONObject,
 * and onClick reads that tag to open the album fragment with the album's ids.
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
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class TwoShopAlbumsAdapter extends BaseAdapter implements
		View.OnClickListener {
	public ImageLoader mImageLoader;
	public LayoutInflater inflater;
	private Resources res;
	public Activity mActivity;
	public ArrayList<JSONObject> mAlbumsList;
	/**
	 * Container ids of the two cells in the double row layout; the array length is the per-row
	 * count used in getView's index math.
	 */
	private final int[] ITEM_IDS = new int[] {
			R.id.goods_list_item_small_one, R.id.goods_list_item_small_two };
	public JSONObject object = null;
	private LoginedUser mLoginedUser;
	private String newShopName;

	public TwoShopAlbumsAdapter(Activity activity,
			ArrayList<JSONObject> arrayList) {
		mImageLoader = Run.getDefaultImageLoader(activity, activity.getResources());
		mImageLoader.setDefautImage(R.drawable.empty_thumb_image);
		inflater = activity.getLayoutInflater();
		res = activity.getResources();
		mActivity = activity;
		// A null list is replaced with an empty one so later size() and add() calls have a list to
		// work on.
		if (arrayList != null) {
			mAlbumsList = arrayList;
		} else {
			mAlbumsList = new ArrayList<JSONObject>();
		}

		mAlbumsList.add(object);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
	}

	@Override
	public int getCount() {
		// Rows are half the item count rounded up, e.g. 5 entries give ceil(2.5) = 3 rows, whose
		// last row has only index 4 in range.
		return (int) Math.ceil(mAlbumsList.size() / 2D);
	}

	@Override
	public JSONObject getItem(int position) {
		// Out-of-range positions return null, so the second cell of an odd last row binds to null;
		// a negative position would still throw.
		return position >= mAlbumsList.size() ? null : mAlbumsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// One-time setup per row view; a recycled convertView keeps its inflated cells, image
		// height and click listener.
		if (convertView == null) {
			convertView = inflater
					.inflate(
							R.layout.fragment_goods_list_item_small_image_double,
							null);
			for (int i = 0, c = ITEM_IDS.length; i < c; i++) {
				View iv = convertView.findViewById(ITEM_IDS[i]);
				((ViewGroup) iv).removeAllViews();
				((ViewGroup) iv).addView(inflater.inflate(
						R.layout.shop_albums_item, null));
				View imageView = iv.findViewById(android.R.id.icon);

				// Width left after three left paddings is split in two for the image height, e.g.
				// a 720 px screen with 10 px padding gives 690 and a height of 345.
				int itemSize = Run.getScreenSize(mActivity.getWindowManager()).x
						- convertView.getPaddingLeft() * 3;
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				lp.height = itemSize / 2;
				imageView.setLayoutParams(lp);

				// The adapter handles cell clicks itself, and onClick relies on the tag written
				// during each binding.
				iv.setOnClickListener(this);
			}
		}
		// Binding runs on every call because a recycled row may now show different albums.
		for (int i = 0, c = ITEM_IDS.length; i < c; i++) {
			// Row 1 with two cells reads items 2 and 3.
			JSONObject jobj = getItem(position * c + i);
			View iv = convertView.findViewById(ITEM_IDS[i]);
			// A recycled cell may have been hidden for an earlier short row, so visibility is
			// restored first.
			iv.setVisibility(View.VISIBLE);
			
			num = position * c + i;
			// The tag is set even when jobj is null, which makes onClick ignore that empty cell.
			iv.setTag(jobj);
			fillupItemView(iv, jobj);

			if(num > mAlbumsList.size() - 1){
				i++;
				iv.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
	private int num = 0;
	/**
	 * Hides the cell for a null album; otherwise writes the name, view count and product count,
	 * then loads the first product's image.
	 */
	public void fillupItemView(View convertView, JSONObject jobj) {
		if (jobj == null) {
			convertView.setVisibility(View.INVISIBLE);
			return;
		}
		((TextView) convertView.findViewById(android.R.id.title)).setText(jobj
				.optString("special_name"));

		((TextView) convertView.findViewById(android.R.id.text1)).setText(mActivity.getString(R.string.shop_album_see_num, jobj.optString("see_num")));
		((TextView) convertView.findViewById(android.R.id.text2)).setText(mActivity.getString(R.string.shop_album_sale_num, jobj.optString("products_count")));

		ImageView iv = (ImageView) convertView.findViewById(android.R.id.icon);
		// If products is missing or empty, or any nested object is absent, the chain throws and
		// the catch loads a fixed fallback URI instead.
		try {
			String url = jobj.optJSONArray("products").getJSONObject(0).getJSONObject("detail").optJSONObject("images").optString("thisuasm_url");
			Uri uri = Uri.parse(url);
			iv.setTag(uri);
			mImageLoader.showImage(iv, uri);
		} catch (Exception e) {
			Uri uri = Uri.parse("http://www.shop.example/index.php/api");
			iv.setTag(uri);
			mImageLoader.showImage(iv, uri);
		}
	}

	@Override
	public void onClick(View v) {
		// Cells bound to null carry a null tag and do nothing when tapped.
		if (v.getTag() != null) {
			JSONObject data = (JSONObject) v.getTag();
			// optString returns an empty string for missing keys, so the extras are never null.
			mActivity.startActivity(AgentActivity.intentForFragment(mActivity, 295).putExtra("com.drararia.westore.ADD_SPECIAL_ID", data.optString("special_id")).putExtra("com.drararia.westore.EXTRA_VALUE", data.optString("shop_id")).putExtra("com.drararia.westore.EXTRA_TITLE", data.optString("special_name")));
		}
	}
}
