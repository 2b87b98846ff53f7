/*
 * Lets a shop pick an ad slot, attach a photo from the camera or gallery, enter text and a layout
 * choice, then send it all for printing, with a three-print limit kept in shared preferences. init
 * wires the views and starts AdListTask, whose response fills list with slot objects; FormValue
 * later maps the typed code to adId from that list. onActivityResult decodes the chosen image,
 * shows it, writes a JPEG copy and stores its string form in base. The action bar's right button
 * reads these fields into SignTask, whose response updates the counter and swaps the form for a
 * result panel.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.SimpleAnimListener;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.util.FileUtils;
import com.drararia.westore.util.ImageLoader;
import com.drararia.westore.util.SharedPrefsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description:店铺一键招牌　打印+照相
 */
public class ShopSignsFragment extends BaseDoFragment {
	private View mWallpaperPickerView;
	private Button btnGraph;
	private Button btnAlbum;
	private ImageView signImg;// 将图片显示
	private EditText content, adid;
	private Spinner spinner;
	private String adId = null;// 数据库里面对应的ID
	private LinearLayout layout;
	private LoginedUser mLoginedUser;
	/**
	 * Slot objects from the list request, each read by FormValue for its adCode and adId; it stays
	 * empty until that response arrives, so FormValue matches nothing before then.
	 */
	private ArrayList<JSONObject> list = new ArrayList<JSONObject>();
	/**
	 * Set true only by a SignTask response whose statusCode is 20011011; resetPaymentStatusView
	 * reads it to pick the success or failure icon.
	 */
	private boolean mPaymentStatus = false;
	private String user = "demoshop", token = "YOUR_TOKEN";
	private TextView photoSize, hengType, shuType;
	private static final int TAKE_SMALL_PICTURE = 2;//选择图片
	private static final int CROP_SMALL_PICTURE = 4;//裁剪处理
	private String headPath;
	/**
	 * Camera output location, set just before the capture intent and read back in onActivityResult
	 * for request code 1; being static, one value is shared by every instance of this fragment.
	 */
	private static Uri fileUri = null;
	/**
	 * String form of the last picked image, built in onActivityResult and URL-encoded into the
	 * print request; null until an image has been picked.
	 */
	private String base;
	/**
	 * Prints left, computed only in init from num.
	 */
	private int size = 0;
	/**
	 * Prints used so far, read from the "photo" preference and incremented and saved by each
	 * SignTask response with statusCode 20011011.
	 */
	private int num = 0;
	/**
	 * Sent as mvDirect: 1 after tapping shuType (the starting value), 2 after tapping hengType.
	 */
	private int chose_type = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginedUser = AgentApplication.getLoginedUser(mActivity);
	}


	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.account_camera);
		mActionBar.setRightTitleButton(R.string.print, this);// 设置顶部右边文字为“打印”
		rootView = inflater.inflate(R.layout.fragment_update_shop_signs, null);

		layout = (LinearLayout) findViewById(R.id.shop_sign);

        signImg=(ImageView)findViewById(R.id.old_shop_signs);
		content = (EditText) rootView.findViewById(R.id.print_content);
		adid = (EditText) rootView.findViewById(R.id.print_adid);

		shuType=(TextView)rootView.findViewById(R.id.fargment_shu_fang);
		hengType=(TextView)rootView.findViewById(R.id.fargment_heng_fang);

		mWallpaperPickerView = findViewById(R.id.westore_homepage_wallpaper_pickerview);
		photoSize=(TextView)rootView.findViewById(R.id.photo_size);
		// 剩余可拍照次数
		num= SharedPrefsUtil.getValue(mActivity,"photo",0);
		// With a stored count of 1 this gives 2; a successful print raises num but not size, so
		// the new limit shows the next time init runs.
		size = 3 - num;

		photoSize.setText(String.valueOf(size));
		rootView.findViewById(R.id.photo_graph).setOnClickListener(this);// 选择拍照还是从图库里面获取图片
		rootView.findViewById(R.id.shop_photo_graph).setOnClickListener(this);// 从相机拍摄图片
		rootView.findViewById(R.id.shop_photo_album).setOnClickListener(this);// 从手机图库里面选取图片
		rootView.findViewById(R.id.westore_homepage_dismiss_pickerview).setOnClickListener(this);

		shuType.setOnClickListener(this);
		hengType.setOnClickListener(this);
		// The slot list has to arrive before the user prints, since FormValue resolves adId only
		// from entries already in list.
		AdListTask handler = new AdListTask();
		Run.excuteJsonTask(new JsonTask(), handler);// 获取广告位列表

	}

	/**
	 * 广告位列表请求类
	 */
	public class AdListTask implements JsonTaskHandler {

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				long state = all.getLong("statusCode");
				// Only this status code appends the data entries to list; the other two branches
				// do nothing with the response, and onResume is called in every case that parses.
				if (state == 20011011) {
					JSONArray data = all.optJSONArray("data");

					if (data != null) {
						for (int i = 0; i < data.length(); i++) {
							list.add(data.getJSONObject(i));
						}
					}
					System.out.print(list);
				} else if (state == 40411011) {

				} else if (state == 50011011) {
					String msg = all.getString("msg");
				}
				onResume();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public JsonRequestBean task_request() {
			JsonRequestBean bean = new JsonRequestBean(
					"https://ads.example:8084/ad-service/demoshop/ad/list");
			bean.addParams("user", user);
			bean.addParams("token", token);
			return bean;
		}
	}
	/**
	 * 打印并且下发
	 */
	private class SignTask implements JsonTaskHandler {
		private int mvDirect;
		private String message;

		public SignTask(int mvDirect) {
			super();
			this.mvDirect = mvDirect;
		}

		@Override
		public void task_response(String json_str) {

			hideLoadingDialog();
			try {
				JSONObject all = new JSONObject(json_str);
				if (all != null) {
					System.out.print(all);
					if (all.getLong("statusCode") == 20011011) {


						// The count is saved to preferences before the result is shown, so it
						// persists even if the screen is left at once.
						num = num + 1;

						SharedPrefsUtil.putValue(mActivity,"photo",num);

						message = all.getString("msg");
						mPaymentStatus = true;
					} else {
						message = all.getString("msg");
					}
					// The print button is hidden whatever the status code, just before the result
					// panel replaces the form.
					mActionBar.setShowRightButton(false);
					resetPaymentStatusView(message);// 显示打印结果
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		@Override
		public JsonRequestBean task_request() {

			// The dialog opened here is closed at the top of task_response, outside the try, so it
			// closes even when parsing the response throws.
			showCancelableLoadingDialog();
			JsonRequestBean bean = new JsonRequestBean(
					"https://ads.example:8084/ad-service/demoshop/print");
			// adId is set by FormValue, which runs just before this task is created; it stays null
			// if no slot code has ever matched.
			bean.addParams("adId", adId);// 填充广告位ID
			// With no picked image the photo parameter is null; otherwise the string is
			// URL-encoded so its characters survive as a request parameter.
			bean.addParams("photo", base == null ? null : URLEncoder.encode(base));// 填充Base64编码
			bean.addParams("mv", "0");// 默认为正常打印
			bean.addParams("mvDirect", String.valueOf(mvDirect));
			bean.addParams("content", content.getText().toString());
			return bean;
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.photo_graph) {
			// 选择拍照还是从图库里面获取图片
			showWallpaperPickerView();

		} else if (v.getId() == R.id.shop_photo_graph) {

			Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
			// The capture app writes the photo to this file, which onActivityResult reads when the
			// result carries request code 1.
			fileUri = Uri.fromFile(FileUtils.createHeadFile("demoshop"));
			it.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

			startActivityForResult(it, 1);

			dismissWallpaperPickerView();

		} else if (v.getId() == R.id.shop_photo_album) {

			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setType("image/*");
			/* 使用Intent.ACTION_GET_CONTENT这个Action */
			intent.putExtra("return-data", true);
			intent.setAction(Intent.ACTION_GET_CONTENT);

			/* 取得相片后返回本画面 */
			startActivityForResult(intent, TAKE_SMALL_PICTURE);
			dismissWallpaperPickerView();

		} else if (v.getId() == R.id.westore_homepage_dismiss_pickerview) {
			dismissWallpaperPickerView();
		} else if (v == mActionBar.getRightButton()) {
			// FormValue must run first so SignTask sends the adId matching the code typed right
			// now.
			FormValue();
			// size is the remaining count from init, so with 0 left no request is sent and only
			// the toast appears.
			if(this.size >0){
				SignTask handler = new SignTask(this.chose_type);
				Run.excuteJsonTask(new JsonTask(), handler);
			}else{
				//定义一个toast显示，
				Toast.makeText(mActivity, "拍照次数已用完",3000).show();
			}


		}else if(v.getId() == R.id.fargment_shu_fang){
			this.chose_type = 1;
			shuType.setBackgroundResource(R.drawable.fargment_selected_ok);
			hengType.setBackgroundResource(R.drawable.fragment_selected_no);
		}else if(v.getId() == R.id.fargment_heng_fang){
			this.chose_type = 2;
			hengType.setBackgroundResource(R.drawable.fargment_selected_ok);
			shuType.setBackgroundResource(R.drawable.fragment_selected_no);
		}

	}

	/**
	 * Looks up the typed slot code in list and copies that entry's adId; if several entries match,
	 * the last wins, and with no match adId keeps its earlier value. An entry missing either key
	 * throws, which ends the scan at that entry.
	 */
	public void FormValue() {
		String id = adid.getText().toString();
		try {
			for (int i = 0; i < list.size(); i++) {
				String ad = list.get(i).getString("adCode");
				if (id.equals(ad)) {
					adId = list.get(i).getString("adId");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// && binds tighter than ||, so this returns on any result that is not RESULT_OK, and on a
		// camera result only when fileUri is null.
		if (resultCode != Activity.RESULT_OK || requestCode == 1 && fileUri == null) {
			return;
		}

		ContentResolver resolver = mActivity.getContentResolver();
		Bitmap bitmap = null;
		FileOutputStream fos = null;
		if (requestCode == 1) {
			File file0 = new File(fileUri.getPath());
			// Size in megabytes: a 1,572,864-byte file gives 1.5, above the 1.0 threshold, so
			// FileUtils.getSmallBitmap is used instead of a full decode.
			double bitmapSize = file0.length() / 1024.0 / 1024;

			// 大于1M时压缩
			if (bitmapSize > 1.0) {
				bitmap = FileUtils.getSmallBitmap(fileUri.getPath());
			} else {
				bitmap = BitmapFactory.decodeFile(fileUri.getPath());
			}
			if(bitmap != null){
				signImg.setImageBitmap(bitmap);
			}
		} else if (requestCode == TAKE_SMALL_PICTURE) {
			try {
				// Gallery results arrive as a content URI; the MediaStore DATA column gives the
				// file path, which is then decoded under the same size rule as the camera branch.
				Uri originalUri = data.getData(); // 获得源始uri
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = resolver.query(originalUri, proj, null, null,
						null);
				cursor.moveToFirst();
				String path = cursor.getString(0);
				cursor.close();
				if (path == null) {
					Run.alert(mActivity, R.string.caozuo_fail);
					return;
				}
				File file0 = new File(path);
				double bitmapSize = file0.length() / 1024.0 / 1024;
				if (bitmapSize > 1.0) {
					bitmap = FileUtils.getSmallBitmap(file0.getAbsolutePath());
				} else {
					bitmap = BitmapFactory.decodeFile(file0.getAbsolutePath());
				}
				if (bitmap != null) {
					signImg.setImageBitmap(bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Each accepted result overwrites this one cache file with a JPEG at quality 60; base is
		// then built from the in-memory bitmap, not from that file.
		File file = new File(Run.doCacheFolder, "file");
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		try {

			fos = new FileOutputStream(file);

			bitmap.compress(Bitmap.CompressFormat.JPEG,
					60, fos);
			fos.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (bitmap != null) {
			base = ImageLoader.bitmaptoString(bitmap);

		}

	}

	/**
	 * Hides the form and shows the result panel; both branches set the same message text and
	 * differ only in the icon chosen by mPaymentStatus.
	 */
	private void resetPaymentStatusView(String message) {
		layout.setVisibility(View.GONE);
		findViewById(R.id.confirm_order_paystate).setVisibility(View.VISIBLE);

		if (!mPaymentStatus) {
			((TextView) findViewById(R.id.confirm_order_pay_state_text))
					.setText(message);
			((ImageView) findViewById(R.id.confirm_order_pay_state_icon))
					.setImageResource(R.drawable.pay_failed_face);
		} else {
			((TextView) findViewById(R.id.confirm_order_pay_state_text))
					.setText(message);
			((ImageView) findViewById(R.id.confirm_order_pay_state_icon))
					.setImageResource(R.drawable.pay_success_face);
		}
	}

	/**
	 * The picker is made visible first so the slide-up animation on its bottom zone can be seen.
	 */
	public void showWallpaperPickerView() {

		mWallpaperPickerView.setVisibility(View.VISIBLE);
		View animView = findViewById(R.id.westore_homepage_bottom_zone);
		Animation animIn = AnimationUtils.loadAnimation(mActivity,
				R.anim.push_up_in);
		animView.startAnimation(animIn);

	}

	/**
	 * The picker is hidden only in onAnimationEnd, so it stays on screen while the bottom zone
	 * slides down.
	 */
	public void dismissWallpaperPickerView() {

		View animView = findViewById(R.id.westore_homepage_bottom_zone);
		Animation animOut = AnimationUtils.loadAnimation(mActivity,
				R.anim.push_down_out);
		animOut.setAnimationListener(new SimpleAnimListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mWallpaperPickerView.setVisibility(View.GONE);
			}
		});
		animView.startAnimation(animOut);

	}



}
