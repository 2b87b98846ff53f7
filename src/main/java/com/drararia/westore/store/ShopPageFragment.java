/*
 * Shows a shop's page and, when the shop belongs to the logged-in user, lets them edit it.
 * onCreate picks the shop: the intent extra if present, otherwise the user's own shop. init starts
 * a detail request, and a successful detail response starts an album-list request that fills the
 * list. The detail response fills mShopName, mShopLink, imageurl and mMemberId, which share,
 * follow and rename read later, so those only work once it has arrived. Each network step is a
 * JsonTaskHandler passed to Run.excuteJsonTask, whose task_request builds the request and whose
 * task_response handles the JSON text.
 */
package com.drararia.westore.store;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.SimpleAnimListener;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.account.AccountHomeFragment;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.CustomDialog;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.util.CacheUtils;
import com.drararia.westore.util.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**店铺*/
public class ShopPageFragment extends BaseDoFragment implements ShareView.ShareViewDataSource{
	
	/**
	 * Both picker launches end in the same handling in onActivityResult. The request code only
	 * decides whether the upload is sent as "avatar" or "cover".
	 */
	private static final int REQUEST_CODE_PICKER_IMAGE = 0x1001;
	private static final int REQUEST_CODE_PICKER_AVATAR = 0x1002;
	
	private ListView mListView;
	/**
	 * Absolute path of the last accepted picked image. After a successful upload it is stored on
	 * the logged-in user as the avatar or cover URI.
	 */
	private String mUri;
	private LoginedUser mLoginedUser;
	private ImageLoader mImageLoader;
	private ImageLoader mAvatarLoader;
	/**
	 * Compared with the logged-in user's shop id in onResume, onClick and the detail response to
	 * turn owner-only features on or off.
	 */
	private String mShopId;
	private TextView mAlbumsCountTV;
	private Button mFollowButton;
	/**
	 * Member id of the shop's owner, taken from the detail response; it is the follow target and
	 * stays null until that response arrives.
	 */
	private String mMemberId;
	/**
	 * Set only when a rename is submitted, so UpdateShopNameTask can dismiss the dialog after the
	 * server accepts the new name.
	 */
	private CustomDialog mShopNameDialog;
	/**
	 * Null until the detail response; until then the share button does nothing and getShareUrl
	 * returns null.
	 */
	private String mShopLink;
	private ShareView mShareView;
	/**
	 * Avatar URL from the detail response, reused as the share image.
	 */
	private String imageurl;
	private String mShopName;
	private View mWallpaperPickerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = Run.getDefaultImageLoader(mActivity,mActivity.getResources());
		mAvatarLoader = Run.getDefaultAvatarLoader(mActivity, mActivity.getResources());
		mImageLoader.setDefautImage(R.drawable.westore_header_bgimage);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
		// A missing or empty extra falls back to the user's own shop, which then turns on the
		// owner-only controls.
		mShopId = mActivity.getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		if(TextUtils.isEmpty(mShopId)){
			mShopId = mLoginedUser.getShopId();
		}
	}
  
	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_westore_homepage, null);
		mListView = (ListView)findViewById(android.R.id.list);
		mAlbumsCountTV = (TextView)findViewById(R.id.westore_header_view_title);
		mFollowButton = (Button)findViewById(R.id.westore_header_view_followit);
		mWallpaperPickerView = findViewById(R.id.westore_homepage_wallpaper_pickerview);
		findViewById(R.id.westore_homepage_pick_image).setOnClickListener(this);
		findViewById(R.id.westore_homepage_pick_avatar).setOnClickListener(this);
		rootView.findViewById(R.id.westore_homepage_change_shopname).setOnClickListener(this);
		rootView.findViewById(R.id.westore_header_view_wallpaper).setOnClickListener(this);
		findViewById(R.id.westore_homepage_dismiss_pickerview).setOnClickListener(this);
		mWallpaperPickerView.setClickable(true);//不下传事件
		mFollowButton.setOnClickListener(this);
		mShareView = (ShareView) findViewById(R.id.share_view);
		mShareView.setDataSource(this);
		// The loading dialog shown by this request stays up until either the detail response fails
		// or the album response that it chains to has been handled.
		Run.excuteJsonTask(new JsonTask(), new GetShopDetailTask());
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; for the user's own shop it hides follow and installs a share
		// button. The right button stays hidden here and is shown again by the detail response
		// when the ids match.
		if(TextUtils.equals(mShopId, mLoginedUser.getShopId())){
			mFollowButton.setVisibility(View.INVISIBLE);
			mActionBar.setShowRightButton(false);
			mActionBar.setRightTitleButton(R.string.share,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Share is ignored until the detail response has supplied a link.
					if(!TextUtils.isEmpty(mShopLink)){
						mShareView.showShareView();
					}
				}
			});
		}
	}

	/**分享需要的*/
	@Override
	public String getShareText() {
		// Formats the user's nickname and mShopName into the share string; before the detail
		// loads, the shop name is still null.
		return mActivity.getString(R.string.share_westore,mLoginedUser.getNickName(mActivity),mShopName);
	}

	@Override
	public String getShareUrl() {
		return !TextUtils.isEmpty(mShopLink) ? mShopLink : null;
	}

	@Override
	public String getShareImageUrl() {
		return imageurl;
	}

	@Override
	public String getShareImageFile() {
		// Maps the avatar URL to its cache file path through CacheUtils, or null when no URL has
		// been loaded.
		return !TextUtils.isEmpty(imageurl) ? CacheUtils.getCacheFile(imageurl) : null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if((requestCode == REQUEST_CODE_PICKER_AVATAR || requestCode == REQUEST_CODE_PICKER_IMAGE) && resultCode == Activity.RESULT_OK){
			Bitmap b = null;
			FileOutputStream fos = null;
			try {
				ContentResolver resolver = mActivity.getContentResolver();
				Uri originalUri = data.getData();
				Cursor cursor = resolver.query(originalUri, new String[]{MediaStore.Images.Media.DATA},null, null, null);
				cursor.moveToFirst();
				String path = cursor.getString(0);
				cursor.close();
				if(path == null){
					Run.alert(mActivity, R.string.caozuo_fail);
					return;
				}
				File originalFile = new File(path);
				if(!originalFile.exists()){
					return;
				}
				// Bytes divided by 1024 twice gives megabytes: 1,572,864 bytes is 1.5 and is
				// refused, while 524,288 bytes is 0.5 and passes.
				double size = originalFile.length()/1024.0/1024.0;
				if(size>1.0d){//图片大于1M
					Run.alert(mActivity, R.string.shop_thumb_large_size);
					return;
				}
				mUri = originalFile.getAbsolutePath();
				b = BitmapFactory.decodeFile(mUri);
				// Every pick writes the same file name under Run.doCacheFolder, replacing the
				// previous image.
				File f = new File(Run.doCacheFolder,"file");
				if(!f.getParentFile().exists()){
					f.getParentFile().mkdirs();
				}
				fos = new FileOutputStream(f);
				b.compress(Bitmap.CompressFormat.JPEG, 60, fos);
				// Pushes buffered bytes to the file before the upload task that reads it is
				// started; the stream itself is closed in finally.
				fos.flush();
				
				// The outer condition allows only the two picker codes, so one branch always
				// assigns the handler.
				JsonTaskHandler handler = null;
				if(requestCode == REQUEST_CODE_PICKER_AVATAR){
					handler = new UpdateWallpaperTask(f,"avatar");
				}else if(requestCode == REQUEST_CODE_PICKER_IMAGE){
					handler = new UpdateWallpaperTask(f,"cover");
				}
				Run.excuteJsonTask(new JsonTask(), handler);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The bitmap was only needed for compress; the upload response decodes its own
				// copy from the cached file.
				if(b != null) b.recycle();
				if(fos != null){
					try {
						fos.close();
					} catch (Exception e2) {
					}
				}
			}
		}
	}
	
	/**
	 * The overlay is made visible first so the bottom zone's slide-up animation can be seen.
	 */
	public void showWallpaperPickerView(){
		this.mWallpaperPickerView.setVisibility(View.VISIBLE);
		View bottomZone = findViewById(R.id.westore_homepage_bottom_zone);
		Animation animView = AnimationUtils.loadAnimation(mActivity, R.anim.push_up_in);
		bottomZone.startAnimation(animView);
	}
	
	/**
	 * The overlay is hidden only when the slide-down ends; hiding it first would cut the animation
	 * off.
	 */
	public void dismissWallpaperPickerView(){
		final View bottomZone = findViewById(R.id.westore_homepage_bottom_zone);
		Animation animView = AnimationUtils.loadAnimation(mActivity, R.anim.push_down_out);
		animView.setAnimationListener(new SimpleAnimListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mWallpaperPickerView.setVisibility(View.GONE);
			}
		});
		bottomZone.startAnimation(animView);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.westore_header_view_wallpaper) {
			if(TextUtils.equals(mShopId, mLoginedUser.getShopId())){//只对用户自己店铺开放换背景/换昵称
				showWallpaperPickerView();
			}
		} else if(v.getId() == R.id.westore_homepage_change_shopname){
			// Each picker action also closes the picker overlay.
			showChangeShopNameDialog();
			dismissWallpaperPickerView();
		} else if (v.getId() == R.id.westore_homepage_pick_avatar) {
			// An image chooser whose result comes back to onActivityResult under this request
			// code.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE_PICKER_AVATAR);
			dismissWallpaperPickerView();
		} else if (v.getId() == R.id.westore_homepage_pick_image) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE_PICKER_IMAGE);
			dismissWallpaperPickerView();
		} else if (v.getId() == R.id.westore_homepage_dismiss_pickerview) {
			dismissWallpaperPickerView();
		} else if(v.getId() == R.id.westore_header_view_followit){
			// Without a member id the user is sent to another screen through AgentActivity instead
			// of following.
			if(TextUtils.isEmpty(mLoginedUser.getMemberId())){
				mActivity.startActivity(AgentActivity.intentForFragment(mActivity, 262));
			}else{
				// The follow target is the owner id from the detail response, so following before
				// that response arrives sends a null id.
				Run.excuteJsonTask(new JsonTask(), new FollowShopTask(mLoginedUser.getMemberId(), mMemberId));
			}
		}else {
			// Ids not handled here go to the base fragment's handler.
			super.onClick(v);
		}
	}
	
	
	/**
	 * Reuses the album-creation dialog layout with its message hidden, prefilled with the current
	 * shop name.
	 */
	private void showChangeShopNameDialog(){
		View dialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_create_album, null);
		dialogView.findViewById(R.id.dialog_create_album_message).setVisibility(View.GONE);
		final EditText nameTV = (EditText)dialogView.findViewById(R.id.dialog_create_album_name);
		nameTV.setText(mShopName);
		final CustomDialog dialog = new CustomDialog(mActivity);
		dialog.setCustomView(dialogView).setCancelable(true);
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setPositiveButton(R.string.ok, null);
		dialog.setPositiveButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shopName = nameTV.getText().toString();
				// An empty name leaves the dialog as it is and sends nothing.
				if(TextUtils.isEmpty(shopName)){
					return;
				}
				mShopNameDialog = dialog;
				JsonTaskHandler jsonTaskHandler = new UpdateShopNameTask(shopName);
				Run.excuteJsonTask(new JsonTask(), jsonTaskHandler);
			}
		}, false).show();
	}
	
	/**店铺详情*/
	private class GetShopDetailTask implements JsonTaskHandler{

		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			JsonRequestBean requestBean = new JsonRequestBean("http://www.shop.example/index.php/api", "microshop.shop.detail");
			requestBean.addParams("shop_id", mShopId);
			return requestBean;
		}

		@Override
		public void task_response(String json_str) {
			boolean success = false;
			try {
				JSONObject shopDetailObject = new JSONObject(json_str);
				if(Run.checkRequestJson(mActivity, shopDetailObject)){
					JSONObject data = shopDetailObject.optJSONObject("data").optJSONObject("data");
					mMemberId = data.optString("member_id");
					mShopName = data.optString("shop_name");
					mShopLink = data.optString("shop_link");
					// The right button is shown only on the user's own shop, matching what
					// onResume set up.
					mActionBar.setShowRightButton(TextUtils.equals(mShopId, mLoginedUser.getShopId()));
					mActionBar.setTitle(mShopName);
					fillupItemView(rootView,data);
					success = true;
				}
			} catch (Exception e) {
			}finally{
				if(success){
					Run.excuteJsonTask(new JsonTask(), new ShopAlbumsTask());
				}else{
					hideLoadingDialog_mt();	
				}
			}
		}
	}
	
	
	/**
	 * Fills the header from the shop object. The intro is set only when the key is present and
	 * non-empty, and a null count shows as "0", so {"fans_num":null} displays 0 fans. Each image
	 * view is tagged with its URI before being passed to its loader. Any exception stops the
	 * method, leaving later fields unset.
	 */
	public void fillupItemView(View convertView,JSONObject all){
		try{
			TextView mIntroductionTV = (TextView)convertView.findViewById(R.id.westore_header_view_intro);  
			if(!all.isNull("info") && !TextUtils.isEmpty(all.optString("info"))){
				mIntroductionTV.setText(all.optString("info"));
			}
			
			String follow_num = "0";
			if(!all.isNull("follow_num")){
				follow_num = all.optString("follow_num");
			}else{
				follow_num = "0";
			}
			
			TextView mFollowedTV = (TextView)convertView.findViewById(R.id.westore_header_view_followed);
			mFollowedTV.setText(mActivity.getString(R.string.account_header_followed,follow_num));
			
			String fans_num = "0";
			if(!all.isNull("fans_num")){
				fans_num = all.optString("fans_num");
			}else{
				fans_num = "0";
			}
			TextView mFollowersTV = (TextView)convertView.findViewById(R.id.westore_header_view_followers);
			mFollowersTV.setText(mActivity.getString(R.string.account_header_fans,fans_num));
			
			ImageView mAvatarView = (ImageView)convertView.findViewById(R.id.westore_header_view_avatar);
			Uri uri = Uri.parse((all.optString("avatar")));
			mAvatarView.setTag(uri);
			mAvatarLoader.showImage(mAvatarView,uri);
			
			// If an earlier step throws, imageurl keeps its previous value.
			imageurl = all.optString("avatar");
			
			ImageView mThumbView = (ImageView)convertView.findViewById(R.id.westore_header_view_wallpaper_imageview);
			Uri uri1 = Uri.parse((all.optString("cover")));
			mThumbView.setTag(uri1);
			AgentApplication application = AgentApplication.getApp(mActivity);
			// The cover goes through the application's shop-background loader rather than this
			// fragment's loaders.
			ImageLoader imageLoader = application.getShopBgLoader();
			imageLoader.showImage(mThumbView, uri1);
			
		}catch(Exception e){
			return;
		}
	}
	
	/**关注店铺*/
	private class FollowShopTask implements JsonTaskHandler{

		private String member_id;
		private String follow_id;
		
		public FollowShopTask(String member_id, String follow_id) {
			this.member_id = member_id;
			this.follow_id = follow_id;
		}

		@Override
		public JsonRequestBean task_request() {
			ShopPageFragment.this.showCancelableLoadingDialog();
			JsonRequestBean requestBean = new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.member.follow")
					.addParams("member_id", member_id)
					.addParams("follow_id", follow_id);
			return requestBean;
		}

		@Override
		public void task_response(String json_str) {
			// The dialog is hidden before parsing, so it closes even when the reply is unreadable.
			hideLoadingDialog_mt();
			try {
				JSONObject jsonObject = new JSONObject(json_str);
				String rsp = jsonObject.optString("rsp");
				if("succ".equals(rsp)){
					Run.alertL(mActivity, R.string.follow_shop_success);
					// Once followed, the button stops taking clicks, so repeated taps send nothing
					// more.
					mFollowButton.setClickable(false);
					mFollowButton.setText(R.string.follow_shop_successed);
				}else{ 
					// Any rsp other than "succ" is passed to Run.checkRequestJson.
					Run.checkRequestJson(mActivity, jsonObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**修改店铺名称*/
	private class UpdateShopNameTask implements JsonTaskHandler{

		private String shopName = null;
		
		public UpdateShopNameTask(String shopName) {
			this.shopName = shopName;
		}
		
		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			JsonRequestBean requestBean = new JsonRequestBean("http://www.shop.example/index.php/api", "microshop.shop.edit");
			// The dialog already refuses empty names, so both parameters are normally sent.
			if(!TextUtils.isEmpty(shopName)){
				requestBean.addParams("shop_name", shopName);
				requestBean.addParams("shop_id", mShopId);
			}
			return requestBean;
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject jsonObject = new JSONObject(json_str);
				if(Run.checkRequestJson(mActivity, jsonObject)){
					// Only the action bar title changes; mShopName is not reassigned here.
					mActionBar.setTitle(shopName);
					if(mShopNameDialog!=null){
						mShopNameDialog.dismiss();
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**上传图片*/
	private class UpdateWallpaperTask implements JsonTaskHandler{

		private File  file = null;
		private  String  type = null;
		
		public UpdateWallpaperTask(File file,String type) {
			this.file = file;
			this.type = type;
		}
		
		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			JsonRequestBean requestBean = new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.member.upload_image");
			if(file!=null){
				requestBean.addParams("type", type);
				requestBean.files = new File[]{file};
			}
			return requestBean;
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			try {
				JSONObject jsonObject = new JSONObject(json_str);
				if(Run.checkRequestJson(mActivity, jsonObject)){
					
					if(TextUtils.equals(type, "cover")){
						
						ImageView tempView = (ImageView)findViewById(R.id.westore_header_view_wallpaper_imageview);
						BitmapDrawable d = new BitmapDrawable(mActivity.getResources(),file.getAbsolutePath());
						tempView.setImageDrawable(d);
						// Stores the original picked path, not the cached compressed file.
						mLoginedUser.setShopCoverUri(mUri);
					}else{
						AgentApplication application = AgentApplication.getApp(mActivity);
						ImageView tempView = (ImageView)findViewById(R.id.westore_header_view_avatar);
						Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
						bm = AccountHomeFragment.placeImage(bm, application.mAvatarMask, application.mAvatarCover);
						tempView.setImageBitmap(bm);
						mLoginedUser.setAvatarUri(mUri);
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**店铺专辑列表*/
	private class ShopAlbumsTask implements JsonTaskHandler{

		@Override
		public JsonRequestBean task_request() {
			// No loading dialog is shown here; the one opened by the detail request is still up
			// and is hidden by this response.
			JsonRequestBean requestBean = new JsonRequestBean("http://www.shop.example/index.php/api", "microshop.special.index")
					.addParams("shop_id", mShopId);
			return requestBean;
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			ArrayList<JSONObject> albumItems = new ArrayList<JSONObject>();
			try {
				JSONObject jsonObject = new JSONObject(json_str);
				if(Run.checkRequestJson(mActivity, jsonObject)){
					JSONArray specials = jsonObject.optJSONObject("data").optJSONObject("items").optJSONArray("list");
					// A missing list counts as 0 albums and adds nothing.
					int len = specials != null ? specials.length() : 0;
					// The current header text, "(", the count and ")" go to Run.buildString, and
					// the result becomes the new header text.
					mAlbumsCountTV.setText(Run.buildString(mAlbumsCountTV.getText().toString(),"(",len,")"));
					for(int i=0;i<len;i++){
						albumItems.add(specials.getJSONObject(i));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The adapter is always set, with an empty list after a failure, so the empty view
				// can appear.
				mListView.setAdapter(new TwoShopAlbumsAdapter(mActivity, albumItems));
				mListView.setEmptyView(findViewById(android.R.id.empty));
			}
		}
	}
}
