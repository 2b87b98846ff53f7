/*
 * Shows the goods in one album as a paged list, and lets the user rename the album, delete it,
 * remove single goods, add goods, or share it. Each page request runs through a
 * JsonTask/JsonTaskHandler pair: loadNextPage starts the request, and AlbumGoodsTask's response
 * appends products plus one empty "add goods" entry to mGoodsList, which GoodsGridAdapter renders.
 * Scrolling near the end loads the next page. Clearing mGoodsList before opening another screen
 * makes onResume reload from page 1 on return. Edit mode toggles per-item delete buttons and the
 * rename bar.
 */
package com.drararia.westore.store;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.TwoGoodsAdapter;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.CustomDialog;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.util.CacheUtils;
import com.drararia.westore.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumGoodsListFragment extends BaseDoFragment implements ShareView.ShareViewDataSource{
	private BaseAdapter mGoodsAdapter;
	private ImageLoader mImageLoader;
	private Resources mResources;
	private ListView mGoodsListView;
	private String mShopId;
	private String mShopName;
	private String mSpecialId;

	private String mSpecialLink;
	private String mSpecialThumb;
	/**
	 * Kept from the first page response only; later pages do not replace it, and the share link is
	 * always read from it.
	 */
	private JSONObject mSpecialInfo;
	/**
	 * Toggled by the action bar's right button. In edit mode the adapter shows each cell's delete
	 * button and the bottom button deletes the album instead of sharing it.
	 */
	private boolean isEditMode;
	private ShareView mShareView;
	private EditText mNewAlbumNameTV;
	private View mEmptyView2;
	/**
	 * The single empty placeholder entry currently at the end of mGoodsList. It is removed before
	 * each new page is appended, so only one placeholder exists and it stays last.
	 */
	public JSONObject object = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mResources = mActivity.getResources();
		mImageLoader = Run.getDefaultImageLoader(mActivity,mResources);
		Intent i = mActivity.getIntent();
		mShopId = i.getStringExtra("com.drararia.westore.EXTRA_VALUE");
		mSpecialId = i.getStringExtra("com.drararia.westore.ADD_SPECIAL_ID");
		mShopName = i.getStringExtra("com.drararia.westore.EXTRA_TITLE");
		mActionBar.setTitle(i.getStringExtra("com.drararia.westore.EXTRA_TITLE"));
	}

	@Override
	public void onResume(){
		super.onResume();
		// An empty list means either a first visit or a return after mGoodsList was cleared, so
		// loading restarts at page 1. Otherwise a new adapter is attached over the kept items.
		if(mGoodsList.size()>0){
			mGoodsAdapter = new GoodsGridAdapter();
			mGoodsListView.setAdapter(mGoodsAdapter);
		}else{
			loadNextPage(0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageLoader.clearCache();
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_albums_goods, null);
		findViewById(R.id.delete_this_album).setOnClickListener(this);
		findViewById(R.id.album_save_new_name).setOnClickListener(this);
		findViewById(R.id.add_this_album).setOnClickListener(this);
		mNewAlbumNameTV = (EditText) findViewById(R.id.album_new_name);
		// Pre-fills the rename field with the current title.
		mNewAlbumNameTV.setText(mActionBar.getTitleTV().getText().toString());
		AgentApplication.getLoginedUser(mActivity);
		mActionBar.setShowRightButton(true);
		mActionBar.getRightButton().setOnClickListener(this);
		mActionBar.getRightButton().setText(R.string.edit);
		
		mEmptyView2 = findViewById(android.R.id.message);
		mGoodsListView = (ListView)findViewById(R.id.goods_list_listview);

		// The first empty view only covers the time before the first response arrives;
		// task_response swaps it for mEmptyView2.
		mGoodsListView.setEmptyView(findViewById(android.R.id.empty));

		mGoodsAdapter = new GoodsGridAdapter();
		mGoodsListView.setAdapter(mGoodsAdapter);
		mGoodsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads more when there are at least 5 rows, no request is running, and 5 or fewer
				// rows lie below the visible ones. Example: total 20, first visible 12, visible
				// count 4 gives 20 - 16 = 4, which triggers a load.
				if(totalItemCount>=5&&mTask!=null&&!mTask.isExcuting&&(totalItemCount-(firstVisibleItem+visibleItemCount))<=5){
					loadNextPage(mPageNum);
				}
			}
		});
		mShareView = (ShareView)findViewById(R.id.share_view);
		mShareView.setDataSource(this);

		loadNextPage(mPageNum);
	}
	
	@Override
	public String getShareImageFile() {
		String url = getShareImageUrl();
		// Maps the first product's image URL to its local cache file path, or null when there is
		// no URL.
		return !TextUtils.isEmpty(url)?CacheUtils.getCacheFile(url):null;
	}

	@Override
	public String getShareImageUrl() {
		String imgUrl = null;
		if(!mGoodsList.isEmpty()){
			try{
				// The placeholder is last, so index 0 is a real product unless the list holds only
				// the placeholder. In that case "detail" is missing, the chained call throws, and
				// null is returned.
				imgUrl = mGoodsList.get(0).optJSONObject("detail").optJSONObject("images").optString("thisuasm_url");
			}catch(Exception e){
			}
		}
		return imgUrl;
	}

	@Override
	public String getShareText() {
		return mActivity.getString(R.string.share_album, mActionBar.getTitleTV().getText().toString());
	}

	@Override
	public String getShareUrl() {
		return !TextUtils.isEmpty(mSpecialLink)?mSpecialLink:null;
	}

	/**
	 * Products in page order, followed by one empty placeholder JSONObject. GoodsGridAdapter reads
	 * this list directly.
	 */
	private ArrayList<JSONObject> mGoodsList = new ArrayList<JSONObject>();
	private int mPageNum;
	/**
	 * Total result count from the server; starts at 1 so the first request is allowed. An empty
	 * page sets it to 0 to stop paging.
	 */
	private int mTotalResult = 1;
	/**
	 * The latest page request. AlbumGoodsTask compares against it to drop answers from superseded
	 * loads.
	 */
	private JsonTask mTask;
	private String mSortKey;

	private void loadNextPage(final int oldPageNum){
		// mPageNum advances even when no request is sent.
		mPageNum = oldPageNum+1;
		if(mPageNum==1){
			mTotalResult = 1;
		}
		// size-1 is the number of real products, because the placeholder takes one slot. Example:
		// total 12 with 10 products (size 11) gives 12 > 10, so page 2 is fetched. After an empty
		// page, total 0 against at least the placeholder (size 1) gives 0 > 0, which is false, so
		// paging stops.
		if(mTotalResult>(mGoodsList.size()-1)){
			// mTask must be set before AlbumGoodsTask is created, because the handler captures it
			// in its field initializer.
			mTask = new JsonTask();
			Run.excuteJsonTask(mTask, new AlbumGoodsTask());
		}
	}

	private class AlbumGoodsTask implements JsonTaskHandler{
		// the task this request runs on; a later load replaces mTask
		private final JsonTask task = mTask;

		@Override
		public JsonRequestBean task_request() {
			JsonRequestBean request = new JsonRequestBean("http://www.shop.example/index.php/api", "microshop.special.get_products")
					.addParams("page_no", String.valueOf(mPageNum));
			request.addParams("special_id",mSpecialId); 
			return request;
		}

		@Override
		public void task_response(String json_str) {
			// an answer to a load that a refresh replaced is dropped
			if(task!=mTask){
				return;
			}
			try {
				JSONObject jo = new JSONObject(json_str);
				if(Run.checkRequestJson(mActivity, jo)){
					jo = jo.optJSONObject("data");
					mTotalResult = jo.optInt("total_results");
					if(mSpecialInfo==null){
						// Assumes the first response carries special_info; it is needed for the
						// link on every later page too.
						mSpecialInfo = jo.optJSONObject("special_info");
					}
					mSpecialLink = mSpecialInfo.optString("special_url");
					JSONArray goodslist = jo.optJSONObject("special_info").optJSONArray("products");
					int size = goodslist!=null?goodslist.length():0;
					if(size==0){
						mTotalResult = 0;
					}
					// Page 1 replaces the list, so a reload does not duplicate items.
					if(mPageNum==1){
						mGoodsList.clear();
					}
					mGoodsList.remove(object);
					for(int i = 0;i<size;i++){
						JSONObject obj = goodslist.getJSONObject(i);
						// Entries without a non-null "detail" are skipped, since fillupItemView
						// and the share image read detail unconditionally for non-empty entries.
						if(obj.has("detail") && !obj.isNull("detail"))
							mGoodsList.add(obj);
					}
					// Empty placeholder entry shown as the "add goods" cell
					object = new JSONObject();
					mGoodsList.add(object);
					mGoodsAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Runs even on parse failure, so the list redraws and the empty view is switched
				// in every case.
				mGoodsAdapter.notifyDataSetChanged();
				findViewById(android.R.id.empty).setVisibility(View.GONE);
				mGoodsListView.setEmptyView(mEmptyView2);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(mActionBar.getRightButton() == v){
			// Flips the mode, then relabels the action button and the bottom button, shows or
			// hides the rename bar, and redraws cells so their delete buttons follow the mode.
			isEditMode = !isEditMode;
			mActionBar.setRightTitleButton(isEditMode?R.string.cancel:R.string.edit, this);
			((Button)findViewById(R.id.delete_this_album)).setText(isEditMode?R.string.delete_this_album:R.string.share);
			findViewById(R.id.album_goods_list_topbar).setVisibility(isEditMode?View.VISIBLE:View.GONE);
			mGoodsAdapter.notifyDataSetChanged();
		}else if(v.getId() == R.id.delete_this_album){
			// In edit mode the button deletes the album after confirmation. Otherwise it shares,
			// but only once a special link has arrived.
			if(isEditMode){
				CustomDialog dlg = new CustomDialog(mActivity);
				dlg.setMessage(R.string.ask_delete_this_album);
				dlg.setNegativeButton(R.string.cancel, null);
				dlg.setPositiveButton(R.string.ok, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Run.excuteJsonTask(new JsonTask(), new DeleteThisAlbumTask());
					}
				}).setCancelable(true).show();
			}else if(!TextUtils.isEmpty(mSpecialLink)){
				mShareView.showShareView();
			}
		}else if(v.getId() == R.id.album_save_new_name){
			Run.excuteJsonTask(new JsonTask(), new EditAlbumTask(mNewAlbumNameTV.getText().toString()));
		}else if(v.getId() == R.id.add_this_album){	
			Intent j =  AgentActivity.intentForFragment(mActivity, 385);
			j.putExtra("com.drararia.westore.ADD_SPECIAL_ID", mSpecialId);
			// Emptied so that onResume reloads page 1 after goods are added on the opened screen.
			mGoodsList.clear();
			startActivity(j);
		}else{
			super.onClick(v);
		}
	}

	private class EditAlbumTask implements JsonTaskHandler{
		private String newName;

		public EditAlbumTask(String newalbumName) {
			newName = newalbumName;
		}

		@Override
		public JsonRequestBean task_request() {
			// The loading dialog opens when the request is built and closes in task_response.
			showCancelableLoadingDialog();
			LoginedUser loginedUser = AgentApplication.getLoginedUser(mActivity);
			return new JsonRequestBean("https://www.shop.example/index.php/api", "microshop.special.edit")
			.addParams("special_id", mSpecialId)
			.addParams("member_id", loginedUser.getMemberId())
			.addParams("special_name", newName);
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject reponseJson = new JSONObject(json_str);
				if(Run.checkRequestJson(mActivity, reponseJson)){
					// The title changes only after the server accepts the rename.
					mActionBar.setTitle(newName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class DeleteThisAlbumTask implements JsonTaskHandler{

		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			LoginedUser loginedUser = AgentApplication.getLoginedUser(mActivity);
			JsonRequestBean requestBean = new JsonRequestBean("https://www.shop.example/index.php/api", "microshop.special.del")
			.addParams("special_id", mSpecialId)
			.addParams("member_id", loginedUser.getMemberId())
			;
			requestBean.addParams("shop_id", loginedUser.getShopId());
			return requestBean;
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject reponseJson = new JSONObject(json_str);
				if(Run.checkRequestJson(mActivity, reponseJson)){
					Run.alert(mActivity, mActivity.getString(R.string.delete_this_album_ok));
					// On success the album no longer exists, so the hosting activity is closed.
					mActivity.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class DeleteAlbumGoodTask implements JsonTaskHandler{
		private JSONObject product;

		public DeleteAlbumGoodTask(JSONObject product) {
			this.product = product;
		}

		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			LoginedUser loginedUser = AgentApplication.getLoginedUser(mActivity);
			return new JsonRequestBean("https://www.shop.example/index.php/api", "microshop.special.del_product")
			.addParams("special_products_id", product.optString("special_products_id"))
			.addParams("member_id", loginedUser.getMemberId());
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject reponseJson = new JSONObject(json_str);
				if(Run.checkRequestJson(mActivity, reponseJson)){
					// The adapter's click handler already emptied mGoodsList before this task ran,
					// so the onResume call below finds it empty and reloads from page 1. This
					// happens whether or not the delete succeeded.
					mGoodsList.remove(product);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			onResume();
		}
	}

	private class GoodsGridAdapter extends TwoGoodsAdapter{

		public GoodsGridAdapter() {
			super(mActivity, mImageLoader, mGoodsList);
		}

		@Override
		public void fillupItemView(View itemView, JSONObject json_item,String buy_code) {
			// Only the placeholder entry has no keys. Its cell is tagged "new", shows the add icon
			// with a centered title, and hides price and favourites.
			if(json_item.length()==0){
				itemView.setTag("new");
				ImageView imgIcon = (ImageView) itemView.findViewById(android.R.id.icon);
				((TextView)itemView.findViewById(android.R.id.title)).setText("添   加   商   品");

				
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)itemView.findViewById(android.R.id.title).getLayoutParams();
			     layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				itemView.findViewById(android.R.id.title).setLayoutParams(layoutParams);
				((TextView)itemView.findViewById(android.R.id.title)).setGravity(Gravity.CENTER);
				Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.add_to_album_create);
				imgIcon.setImageBitmap(bitmap);
				itemView.findViewById(android.R.id.text1).setVisibility(View.INVISIBLE);
				itemView.findViewById(android.R.id.text2).setVisibility(View.INVISIBLE);
				return;
			}
			JSONObject detail = json_item.optJSONObject("detail");
			((TextView)itemView.findViewById(android.R.id.title)).setText(detail.optString("title"));
			((TextView)itemView.findViewById(android.R.id.text1)).setText(Run.buildString("￥",detail.optString("price")));
			((TextView)itemView.findViewById(android.R.id.text2)).setText(detail.optString("fav_num"));
			// Visibility is reset here because the placeholder branch hides these views, and cell
			// views may be reused for real products.
			itemView.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
			itemView.findViewById(android.R.id.text2).setVisibility(View.VISIBLE);

			// Both the cell and its delete button carry the product JSON, so onClick can tell them
			// apart by view id but reach the same product.
			itemView.setTag(json_item);
			itemView.findViewById(R.id.delete_this_goods).setOnClickListener(this);
			itemView.findViewById(R.id.delete_this_goods).setTag(json_item);
			itemView.findViewById(R.id.delete_this_goods).setVisibility(isEditMode?View.VISIBLE:View.INVISIBLE);

			// A product without "images" throws here, and the cell is then left without a new
			// image.
			try {
				ImageView imgIcon = (ImageView) itemView.findViewById(android.R.id.icon);
				String url = detail.optJSONObject("images").optString("thisuasm_url");
				Uri uriId = Uri.parse(url);
				// The tag records which URI the ImageView was last asked to show.
				imgIcon.setTag(uriId);
				mImageLoader.showImage(imgIcon, uriId);
			} catch (Exception e) {
			}
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			// Views without a tag are ignored. Any tagged click empties mGoodsList first, so the
			// next onResume reloads from page 1.
			if(tag!=null){
				mGoodsList.removeAll(mGoodsList);
				notifyDataSetChanged();
				// Matches the "new" tag that fillupItemView sets on the placeholder cell. That
				// cell opens the add-goods screen for this album and shop.
				if(tag=="new"){
					mActivity.startActivity(AgentActivity.intentForFragment(mActivity, 385).putExtra("com.drararia.westore.ADD_SPECIAL_ID", mSpecialId).putExtra("com.drararia.westore.EXTRA_VALUE", mShopId).putExtra("com.drararia.westore.ADD_BOOLEAN", "1").putExtra("com.drararia.westore.EXTRA_TITLE", mShopName));
				}else{
					JSONObject product = (JSONObject) tag;
					if(v.getId() == R.id.delete_this_goods){
						JsonTaskHandler jhandler = new DeleteAlbumGoodTask(product);
						Run.excuteJsonTask(new JsonTask(), jhandler);
					}else{
						JSONObject detail = product.optJSONObject("detail");
						openGoodsDetailPage(detail.optString("goods_id"),product.optString("buy_code"));
					}
				}
			}
		}
	}

	private void openGoodsDetailPage(String goodId,String buy_code){
		// Opens the goods detail screen with the goods id and buy code as extras.
		Intent i = AgentActivity.intentForFragment(mActivity, 259)
				.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodId)
				.putExtra("com.drararia.westore.EXTRA_BUY_CODE",buy_code);
		mActivity.startActivity(i);
	}
}
