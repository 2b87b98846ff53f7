/*
 * Shows the signed-in member's shop page: header info, cover and avatar images, and the shop's
 * albums laid out as views in a container, with options to add an album or replace the cover or
 * avatar. Each resume refreshes the header and fetches shop info, and reloads albums when the
 * user's change-album flag is "1". Loading albums is a chain: AlbumsshopIdTask resolves the shop
 * id, then ShopAlbumsTask fetches and renders the list. Picking an image goes through a slide-up
 * picker, the camera or gallery result, a JPEG re-encode into the cache folder, and an upload
 * whose reply updates the shared Run image state.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.DoActivity;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.SimpleAnimListener;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.store.TwoShopAlbumsAdapter;
import com.drararia.westore.ui.CustomDialog;
import com.drararia.westore.util.FileUtils;
import com.drararia.westore.util.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyShopFragment extends BaseDoFragment {

	private ImageView cover;
	private ImageView avator;
	private TextView shopName, shopingRemark, shopWx;
	private ListView mListView;  //主页
	private Button mStoreButton; //z专柜列表
	private LinearLayout mContainer;
	private ImageLoader mImageLoader;
	private String newAlbumName;
	private boolean fromLoginPage = false;
	/**
	 * Collects shop-info records from ShopTask; each successful response appends its first entry,
	 * so repeated resumes add more entries.
	 */
	private ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> mFavGoods = new ArrayList<JSONObject>();
    
	/***** Camera *****/
	private final static int REQUEST_CODE_PICKER_IMAGE = 0x1001;
	private final static int REQUEST_AVATER_PICKER_AVATAR = 0x1002;
	/**
	 * Static, so the camera output location outlives this instance; onActivityResult skips camera
	 * results when it is null.
	 */
	private static Uri fileUri = null;
	private String mshopId;
	private AlertDialog dlg;
	private String imgUrl = null;
	private File mfilebangbang;
	private LoginedUser mLoginedUser;
	private View mWallpaperPickerView;
	private int mPageNum = 0;
	boolean gotonextfrm = false;// 是否跳到下一个页面
	/**
	 * Set with the decoded, possibly shrunk image in onActivityResult; UpdateWallpaperTask reads
	 * it after a successful cover upload.
	 */
	private Bitmap bitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = ImageLoader.getInstance(mActivity);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cover and avatar prefer images kept in Run from an earlier upload in this process,
		// and fall back to the URLs in the user info. The avatar cache holds a local path string,
		// not a bitmap, so both branches load through the avatar loader by URI.
		initAccountHeaderView(rootView, mLoginedUser);
		if (mLoginedUser.isLogined() || fromLoginPage) {
			new JsonTask().execute(new AboutFragment.UpdateTask((DoActivity) mActivity));

			try {
				 if(Run.COVER_BITMAP == null){
					 String str = mLoginedUser.getUserInfo().getString("cover");
					 Uri coverimgUri = Uri.parse(str);
					 cover.setTag(coverimgUri);
					 AgentApplication.getApp(mActivity).getShopBgLoader().showImage(cover, coverimgUri, true);	
				 }else{
					 cover.setImageBitmap(Run.COVER_BITMAP);
				 }
				 	 
				 if(Run.AVATOR_BITMAP == null){
					ImageLoader mImagerAvatar = AgentApplication.getAvatarLoader(mActivity);
					String avatorstr = mLoginedUser.getUserInfo().getString("avatar");
					Uri avatorImgUri = Uri.parse(avatorstr);
					avator.setTag(avatorImgUri);	
					mImagerAvatar.showImage(avator, avatorImgUri);	
				}else{
					ImageLoader mImagerAvatar = AgentApplication.getAvatarLoader(mActivity);
					String avatar = Run.AVATOR_BITMAP;
					Uri avatorUrl = Uri.parse(avatar);
					avator.setTag(avatorUrl);	
					mImagerAvatar.showImage(avator,avatorUrl);	
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				// Runs in finally so shop info is fetched even if reading cover or avatar from
				// user info throws.
				Run.excuteJsonTask(new JsonTask(), new ShopTask());

				// The flag is "1" after an album is opened from this page and reset to "0" by
				// ShopAlbumsTask, so albums reload only when they may have changed.
				if (mLoginedUser.getChange_album().equals("1")) {
					mListView.setAdapter(null);
					Run.excuteJsonTask(new JsonTask(), new  AlbumsshopIdTask());
				}

			}

		} else {
			// Not signed in: clear the list and open screen 262 with request code 17;
			// onActivityResult switches to the first tab if that screen does not return RESULT_OK.
			mListView.setAdapter(null);
			startActivityForResult(AgentActivity.intentForFragment(mActivity, 262), 17);
		}
		fromLoginPage = false;

	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mActionBar.setTitle(R.string.shopping);
		mActionBar.setShowRightButton(true);
		mActionBar.getRightButton().setOnClickListener(this);
		mActionBar.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.account_header_view_setting, 0);

		rootView = inflater.inflate(R.layout.fragment_my_shop, null);
		shopName = (TextView) rootView.findViewById(R.id.shopping_name);
		shopingRemark = (TextView) rootView.findViewById(R.id.user_shopping_remark);
		shopWx = (TextView) findViewById(R.id.shopping_wx);
		avator = (ImageView) rootView.findViewById(R.id.shopping_view_avatar);
		cover = (ImageView) rootView.findViewById(R.id.shopping_view_cover);
		mWallpaperPickerView = findViewById(R.id.westore_homepage_wallpaper_pickerview);

		rootView.findViewById(R.id.new_zhuang_ji).setOnClickListener(this);
		rootView.findViewById(R.id.shop_photo_graph).setOnClickListener(this);
		rootView.findViewById(R.id.shop_photo_album).setOnClickListener(this);
		rootView.findViewById(R.id.westore_homepage_dismiss_pickerview).setOnClickListener(this);

		avator.setOnClickListener(this);
		cover.setOnClickListener(this);

		mListView = (ListView) findViewById(android.R.id.list);
		findViewById(R.id.add_good_thrid_button).setOnClickListener(this);
		mContainer = (LinearLayout) rootView.findViewById(R.id.fragment_my_shop_container);

	}

	/**
	 * Album tiles: a tagged view carries its album JSON and opens that album's screen, an untagged
	 * view is the add tile and opens the add-album dialog.
	 */
	private class MyAdapter extends TwoShopAlbumsAdapter {

		public MyAdapter(Activity activity, ArrayList<JSONObject> items) {
			super(activity, items);
		}

		@Override
		public void fillupItemView(View convertView, JSONObject all) {
			MyShopFragment.this.fillupItemView(convertView, all);
		}

		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				JSONObject data = (JSONObject) v.getTag();
				mActivity.startActivity(AgentActivity.intentForFragment(mActivity, 295).putExtra("com.drararia.westore.ADD_SPECIAL_ID", data.optString("special_id")).putExtra("com.drararia.westore.EXTRA_VALUE", data.optString("shop_id")).putExtra("com.drararia.westore.EXTRA_TITLE", data.optString("special_name")));
				// Marks albums as changed so the next onResume refetches them.
				mLoginedUser.setChange_album("1");
			} else {
				showAddAlbumDialog();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping cover or avatar only records which image is being replaced in reCode; the camera
		// and gallery buttons later read it to name the capture file and onActivityResult reads it
		// to choose the upload type.
		if (v.getId() == R.id.shopping_view_cover) {
			showWallpaperPickerView();
			reCode = REQUEST_CODE_PICKER_IMAGE;
		} else if (v.getId() == R.id.shopping_view_avatar) {
			showWallpaperPickerView();
			reCode = REQUEST_AVATER_PICKER_AVATAR;
		} else if (v.getId() == R.id.shop_photo_graph) {
			// The capture is written to fileUri rather than returned in the result, which is why
			// onActivityResult decodes the file at fileUri.getPath().
			Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
			// 下面这句指定调用相机拍照后的照片存储的路径
			File file;
			if (reCode == REQUEST_AVATER_PICKER_AVATAR) {
				file = FileUtils.createHeadFile("avatar");
			} else {
				file = FileUtils.createHeadFile();
			}
			fileUri = Uri.fromFile(file);
			it.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			startActivityForResult(it, 1);
			dismissWallpaperPickerView();
		} else if (v.getId() == R.id.shop_photo_album) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.putExtra("return-data", true);
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 2 marks a gallery pick; 1 marks a camera capture.
			startActivityForResult(intent, 2);
			dismissWallpaperPickerView();
		} else if (v.getId() == R.id.westore_homepage_dismiss_pickerview) {
			dismissWallpaperPickerView();
		} else if (v == mActionBar.getRightButton()) {
			startActivity(AgentActivity.intentForFragment(mActivity, 375));
		} else if (v.getId() == R.id.new_zhuang_ji) {
			showAddAlbumDialog();
		} else if (v.getId() == R.id.add_good_thrid_button) {
			Intent intent = AgentActivity.intentForFragment(mActivity, 386);
			intent.putExtra("com.drararia.westore.ADD_SHOPPING", "ewewewew");
			startActivity(intent);
		} else {
			super.onClick(v);
		}
	}

	public void showWallpaperPickerView() {
		mWallpaperPickerView.setVisibility(View.VISIBLE);
		// The picker becomes visible first and only its bottom zone slides up.
		final View animView = findViewById(R.id.westore_homepage_bottom_zone);
		Animation animIn = AnimationUtils.loadAnimation(mActivity, R.anim.push_up_in);
		animView.startAnimation(animIn);
	}

	public void dismissWallpaperPickerView() {
		final View animView = findViewById(R.id.westore_homepage_bottom_zone);
		Animation animOut = AnimationUtils.loadAnimation(mActivity, R.anim.push_down_out);
		// The picker is hidden only when the slide-down ends; hiding it at once would cut the
		// animation off.
		animOut.setAnimationListener(new SimpleAnimListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mWallpaperPickerView.setVisibility(View.GONE);
			}
		});
		animView.startAnimation(animOut);
	}

	/**
	 * Holds REQUEST_CODE_PICKER_IMAGE or REQUEST_AVATER_PICKER_AVATAR; any value other than the
	 * cover code, including the default 0, is uploaded as "avatar".
	 */
	private int reCode;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 17 (from the screen opened in onResume) can switch tabs here.
		if (requestCode == 17 && resultCode != Activity.RESULT_OK) {
			MainTabFragmentActivity.mTabActivity.setCurrentTabByIndex(0);
		}
		// Stops for the request-17 result, any cancelled or failed result, and a camera result
		// with no known output file; past this point the request is 1 or 2, or another code that
		// reuses the current bitmap.
		if (requestCode == 17 || resultCode != Activity.RESULT_OK || requestCode == 1 && fileUri == null) {
			return;
		}
		ContentResolver resolver = mActivity.getContentResolver();
		if (requestCode == 1) {
			File f = new File(fileUri.getPath());
			Bitmap bmp = BitmapFactory.decodeFile(fileUri.getPath());
			// Size in megabytes: a 2,097,152-byte file gives 2097152 / 1024 / 1024 = 2.0, which is
			// above 1.0, so the bitmap is cut down to a 720 by 1280 thumbnail; a file of 1 MB or
			// less keeps full size.
			double size = (double) f.length() / 1024 / 1024;
			if (size > 1.0) {
				// 缩小尺寸
				bmp = ThumbnailUtils.extractThumbnail(bmp, 720, 1280); // 720*1280大小
			}
			imgUrl = fileUri.getPath();
			bitmap = bmp;
		} else if (requestCode == 2) {
			try {
				Uri originalUri = data.getData(); // 获得图片的uri
				// Resolves the content URI to a file path through the MediaStore DATA column, so
				// the same decode-from-file path as the camera branch can be used; any failure
				// here ends handling without an upload.
				Cursor cursor = resolver.query(originalUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				cursor.moveToFirst();
				File f = new File(cursor.getString(0));
				Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());

				double size = (double) f.length() / 1024 / 1024;
				if (size > 1.0) {
					// 缩小尺寸
					bmp = ThumbnailUtils.extractThumbnail(bmp, 720, 1280); // 720*1280大小
				}
				imgUrl = f.getAbsolutePath();
				bitmap = bmp;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		// Every upload reuses the single cache file "file", overwriting the previous one, and
		// re-encodes as JPEG at quality 60 before sending.
		File filename = new File(Run.doCacheFolder, "file");
		if (!filename.getParentFile().exists()) {
			filename.getParentFile().mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
			fos.flush();
			JsonTaskHandler uptask;
			// reCode picks the server image type; it was set when cover or avatar was tapped
			// before the picker opened.
			if (reCode == REQUEST_CODE_PICKER_IMAGE) {
				uptask = new UpdateWallpaperTask(filename, "cover");
			} else {
				uptask = new UpdateWallpaperTask(filename, "avatar");
			}
			Run.excuteJsonTask(new JsonTask(), uptask);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed in finally so the file handle is released even if
				// compression or starting the upload throws.
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * A null record draws the add-album tile with its counts hidden; otherwise the tile shows
	 * name, view count, product count and a thumbnail.
	 */
	private void fillupItemView(View convertView, JSONObject all) {
		if (all != null) {
			((TextView) convertView.findViewById(android.R.id.title)).setText(all.optString("special_name"));
			((TextView) convertView.findViewById(android.R.id.text1)).setText(mActivity.getString(R.string.shop_album_see_num, all.optString("see_num")));
			((TextView) convertView.findViewById(android.R.id.text2)).setText(mActivity.getString(R.string.shop_album_sale_num, all.optString("products_count")));
			ImageView iconView = (ImageView) convertView.findViewById(android.R.id.icon);
			try {
				// The thumbnail comes from the first product's detail images; an empty album makes
				// this chain throw, and the catch then loads a fixed address so the icon still
				// gets a tag and a load request.
				String imageUrl =all.optJSONArray("products").getJSONObject(0).getJSONObject("detail").optJSONObject("images").optString("thisuasm_url");
				Uri imgUri = Uri.parse(imageUrl);
				iconView.setTag(imgUri);
				mImageLoader.showImage(iconView, imgUri);
			} catch (Exception e) {
				Uri imgUri = Uri.parse("http://www.shop.example/index.php/api");
				iconView.setTag(imgUri);
				mImageLoader.showImage(iconView, imgUri);
			}

		} else {
			ImageView iconView = (ImageView) convertView.findViewById(android.R.id.icon);
			((TextView) convertView.findViewById(android.R.id.title)).setText("添 加 专 辑");
			Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.add_to_album_create);
			iconView.setImageBitmap(bmp);
			convertView.findViewById(android.R.id.text1).setVisibility(View.INVISIBLE);
			convertView.findViewById(android.R.id.text2).setVisibility(View.INVISIBLE);
		}
	}

	
	private class ShopTask implements JsonTaskHandler {
		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				// Only the first entry of "data" is used to fill the header.
				if (Run.checkRequestJson(mActivity, all)) {
					JSONArray items;
					items = all.optJSONArray("data");
					if (items != null) {
						if (items.length() > 0) {
							objects.add(items.getJSONObject(0));
							shopName.setText(items.getJSONObject(0).getString("shop_name"));
							shopWx.setText(items.getJSONObject(0).getString("wx_name"));
							String ServiceRemarks = items.getJSONObject(0).getString("desc");
							
							// Long descriptions are cut: a 60-character text shows five spaces,
							// its first 50 characters and "..."; one of exactly 50 characters is
							// shown unchanged.
							if (ServiceRemarks.length() > 50){
								shopingRemark.setText("     "+ServiceRemarks.substring(0, 50)+"...");
							}else{
								shopingRemark.setText(ServiceRemarks);
							}
							
							if (objects.size() == 0)
								mListView.setAdapter(null);
						}
					} 
				}
			} catch (Exception e) {
			}
			
		}
		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.member.get_shop_info");
		}
	}
	
	/**
	 * First link of the album chain: finds the member's shop id, which ShopAlbumsTask and
	 * AddShopAlbumsTask send as shop_id.
	 */
	private class AlbumsshopIdTask implements JsonTaskHandler {

		@Override
		public JsonRequestBean task_request() {
			// The loading dialog opened here is closed by ShopAlbumsTask on success, or in finally
			// below when no shop id was found.
			showCancelableLoadingDialog();
			return new JsonRequestBean("http://www.shop.example/index.php/api", "microshop.shop.detail").addParams("member_id", mLoginedUser.getMemberId());
		}

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					// The shop record sits two "data" levels deep; a missing level throws and
					// leaves mshopId unchanged.
					JSONObject shopData = all.optJSONObject("data").optJSONObject("data");
					mshopId = shopData.getString("shop_id");
					mLoginedUser.setShopId(mshopId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// mshopId keeps any value from an earlier run, so a failed lookup after a
				// successful one still goes on to fetch albums with the old id.
				if (mshopId == null){
					hideLoadingDialog();
				}
				if (mshopId != null){
					Run.excuteJsonTask(new JsonTask(), new ShopAlbumsTask());
				}
				
			}

		}

	}

	public class ShopAlbumsTask implements JsonTaskHandler {

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://www.shop.example/index.php/api", "microshop.special.index").addParams("shop_id", mshopId).addParams("member_id", mLoginedUser.getMemberId());
		}

		@Override
		public void task_response(String json_str) {
			// Closes the dialog opened by AlbumsshopIdTask or AddShopAlbumsTask before parsing, so
			// it closes on errors too.
			hideLoadingDialog();
			ArrayList<JSONObject> albums = new ArrayList<JSONObject>();
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					JSONObject itemsObject = all.optJSONObject("data");
					JSONArray tmp_array = itemsObject.optJSONObject("items").optJSONArray("list");
					// A missing "list" is treated as zero albums rather than an error.
					int count = tmp_array != null ? tmp_array.length() : 0;
					for (int i = 0; i < count; i++) {
						JSONObject oneObj = tmp_array.getJSONObject(i);
						albums.add(oneObj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs in finally, so even a failed fetch clears the change flag and redraws the
				// container, leaving at least whatever the adapter adds for an empty list.
				mLoginedUser.setChange_album("0");
				MyAdapter adapter = new MyAdapter(mActivity, albums);
				mContainer.removeAllViews();
				// Albums are drawn by asking the adapter for each view and adding it to mContainer
				// directly, not through mListView; removeAllViews first prevents duplicates on
				// reload.
				for (int idx = 0; idx < adapter.getCount(); idx++) {
					mContainer.addView(adapter.getView(idx, null, null));
				}
			}
		}

	}

	private class UpdateWallpaperTask implements JsonTaskHandler {
		private File file = null;
		private String type = null;
		private String url = null;

		public UpdateWallpaperTask(File file, String type) {
			this.file = file;
			this.type = type;
		}

		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			JsonRequestBean bean = new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.member.upload_image");
			// Without a file the request carries only the method name, with no type parameter.
			if (file != null) {
				bean.addParams("type", type);
				bean.files = new File[] { file };
			}
			return bean;
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog();
			try {
				JSONObject json_obj = new JSONObject(json_str);
					if (Run.checkRequestJson(mActivity, json_obj)) {
						url = json_obj.getString("data");
						// On success the cover is kept as the decoded bitmap in Run.COVER_BITMAP;
						// the avatar is kept as the local file path in Run.AVATOR_BITMAP. onResume
						// reads both to redraw after the fragment returns.
						if(TextUtils.equals(type, "cover")){
							Run.COVER_BITMAP = bitmap;
							cover.setImageBitmap(Run.COVER_BITMAP);
						}else{
							Run.AVATOR_BITMAP = imgUrl;
							ImageLoader mImagerAvatar = AgentApplication.getAvatarLoader(mActivity);
							String avatar = Run.AVATOR_BITMAP;
							Uri avatorUrl = Uri.parse(avatar);
							avator.setTag(avatorUrl);	
							mImagerAvatar.showImage(avator,avatorUrl);	
						}
					}
			} catch (Exception e) {
			}
		}
		
	}

	public void showAddAlbumDialog() {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View view = inflater.inflate(R.layout.add_slelect_shopping, null);
		final EditText txt = (EditText) view.findViewById(R.id.new_shopping_name);
		final CustomDialog dialog = new CustomDialog(mActivity);
		dialog.setCustomView(view).setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle(R.string.select_shopping_com);
		dialog.setTitleGravity(4);

		// The negative button adds and the positive button cancels. Whitespace-only input shows a
		// toast; any other input starts AddShopAlbumsTask with the name untrimmed, so surrounding
		// spaces are sent.
		dialog.setNegativeButton("添加专辑", new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				newAlbumName = txt.getText().toString();
				if (("").equals(txt.getText().toString().trim())) {
					Toast.makeText(mActivity, "请添加专辑名称", Toast.LENGTH_SHORT).show();
				} else if (!TextUtils.isEmpty(newAlbumName)) {
					Run.excuteJsonTask(new JsonTask(), new AddShopAlbumsTask(newAlbumName));
				}
			}
		});
		dialog.setPositiveButton("取  消", new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		dialog.show();
	}

	/**
	 * Creates an album under mshopId, so it relies on AlbumsshopIdTask having already set the shop
	 * id.
	 */
	private class AddShopAlbumsTask implements JsonTaskHandler {
		private String album = "";

		public AddShopAlbumsTask(String album) {
			this.album = album;
		}

		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			return new JsonRequestBean("http://www.shop.example/index.php/api", "microshop.special.add").addParams("shop_id", mshopId).addParams("member_id", mLoginedUser.getMemberId()).addParams("special_name", album);
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog();
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					 // On success the list is refetched directly, and the finally block also
					 // reruns the whole id-then-albums chain, so a successful add can redraw the
					 // albums twice.
					 Run.excuteJsonTask(new JsonTask(), new ShopAlbumsTask());
					 gotonextfrm = true;
				 }
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				Run.excuteJsonTask(new JsonTask(), new  AlbumsshopIdTask());
			}

		}

	}
}
