/*
 * Lets the user submit a real name, an ID number and a camera photo for identity verification, and
 * shows the server's current verification state. init loads the saved record through RealNameTask,
 * which fills the fields and the status label. The photo button launches the camera into a file
 * whose Uri is kept in fileUri; onActivityResult size-checks that photo, re-encodes it as JPEG
 * into mfile, and previews it. The action-bar OK button validates the name and ID through isID,
 * then sends everything with UpLoadTask, whose result switches the screen to a success or failure
 * panel.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealNameAuthFragment extends BaseDoFragment {

    private static final int REQUEST_CODE_PICKER_AVATAR = 0x1002;
    private LoginedUser mLoginedUser;
    private String mobile = null;
    private ImageView img;
    private EditText realName,card;
    private File mfile;
    private LinearLayout layout;
    private static Uri fileUri = null ;
    private String headPath;
    private TextView authState;
    private boolean mPaymentStatus = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here; init uses it to get the user's mobile number.
        mLoginedUser = AgentApplication.getLoginedUser(mActivity);

    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActionBar.setTitle(R.string.real_name_auth);
        // The fragment itself receives the OK button's clicks, and onClick tells it apart from the
        // photo button by comparing views.
        mActionBar.setRightTitleButton(R.string.ok, this);
        rootView = inflater.inflate(R.layout.fragment_real_name_auth, null);
        rootView.findViewById(R.id.auth_user_real_name_btn).setOnClickListener(this);
        layout = (LinearLayout) findViewById(R.id.update_or_new_bank);
        realName = (EditText) findViewById(R.id.user_real_name);
        card = (EditText) findViewById(R.id.user_real_name_card);
        authState = (TextView) findViewById(R.id.user_real_auth_state);
        img = (ImageView) findViewById(R.id.auth_user_img);
        // A missing mobile entry leaves mobile null, and the screen still loads.
        try {
            mobile = mLoginedUser.getUserInfo().getString("mobile");
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Fires the lookup of the stored record as soon as the views exist, so its fields can be
        // filled in.
        Run.excuteJsonTask(new JsonTask(), new RealNameTask());
    }
    private class RealNameTask implements JsonTaskHandler {

        @Override
        public JsonRequestBean task_request() {
            // No parameters are added beyond the API method name.
            return new JsonRequestBean("https://www.shop.example/index.php/api", "mobileapi.member.get_check_rel_membername");
        }

        @Override
        public void task_response(String json_str) {
            try {
                JSONObject rootJson = new JSONObject(json_str);
                if (Run.checkRequestJson(mActivity, rootJson)) {
                    JSONArray array = rootJson.optJSONArray("data");
                    if (array != null) {
                        // Every entry rewrites the same views, so when several are returned the
                        // last one is what is shown.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObj = array.getJSONObject(i);
                            realName.setText(jsonObj.getString("real_name"));
                            // Moves the cursor to the end of the prefilled text.
                            realName.setSelection(realName.getText().length());
                            card.setText(jsonObj.getString("identity_num"));
                            card.setSelection(card.getText().length());
                            // 1 means verified, 0 means not yet verified, and any other value is
                            // shown as failed review.
                            int checkState = jsonObj.getInt("is_checked");
                            if(checkState == 1){
                                authState.setText("已认证       ");
                                authState.setTextColor(mActivity.getResources().getColor(R.color.chengshe));
                            }else if(checkState == 0){
                                authState.setText("未认证       ");
                                authState.setTextColor(mActivity.getResources().getColor(R.color.red));
                            }else {
                                authState.setText("审核未通过");
                                authState.setTextColor(mActivity.getResources().getColor(R.color.red));
                            }
                            // The stored photo is loaded into the same ImageView that the camera
                            // preview later replaces.
                            String imgUrl = jsonObj.getString("upimage");
                            final Uri imgUri = Uri.parse(imgUrl);
                            img.setTag(imgUri);
                            AgentApplication.getApp(mActivity).getShopBgLoader().showImage(img, imgUri, true);

                            }
                        }
                    }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.auth_user_real_name_btn) {
            initPhoto(mobile);
            return;
        }
        if(v == mActionBar.getRightButton()) {
          // Validation runs before any upload; if no photo has been taken, mfile is null and the
          // request goes out without a file.
          if(isID(card.getText().toString())) {
              Run.excuteJsonTask(new JsonTask(), new UpLoadTask(mfile,"cover"));
          }
            else if (realName.getText().length() > 0) {
              card.setError("身份证输入有误");
          }

            return;
        }
    }

    public void initPhoto(String mobile){
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The target file's Uri is stored in a static field so onActivityResult can find the photo
        // after the camera returns.
        File path = FileUtils.createHeadFile();
        fileUri = Uri.fromFile(path);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The camera writes straight to fileUri; request code 1 is not checked when the result
        // comes back.
        startActivityForResult(camera, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves mfile as it was, so an earlier photo is still the one
        // uploaded.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (fileUri == null) {
            Run.alert(mActivity, R.string.caozuo_fail);
            return;
        }

        FileOutputStream fs = null;
        try {
            Bitmap avatarBitmap;
            File image = new File(fileUri.getPath());
            // Bytes are converted to megabytes, for example 3,500,000 bytes gives about 3.34 and
            // is rejected, while 2,000,000 gives about 1.91 and is accepted.
            double image_size = image.length() / 1024.0 / 1024.0;

            // photos over 3 MB are rejected
            if(image_size>3.0){
                Run.alert(mActivity, R.string.shop_thumb_large_size);
            }else{
                avatarBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                // Every accepted photo overwrites the same cache file, and mfile is set only on
                // this branch.
                mfile= new File(Run.doCacheFolder, "file");
                img.setImageBitmap(avatarBitmap);
                if(!mfile.getParentFile().exists()){
                    mfile.getParentFile().mkdirs();
                }
                fs = new FileOutputStream(mfile);
                // Re-encoding at JPEG quality 60 shrinks the file that UpLoadTask sends.
                avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fs);
                fs.flush();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The empty catch also swallows the case where no stream was opened because the
                // photo was rejected or decoding failed.
                fs.close();
            } catch (Exception e) {

            }
        }
    }



    /**
     * Sends an image to the upload_image endpoint with type cover, attaching its file field only
     * when headPath is set; a response is only checked, not acted on.
     */
    private class PhotoTask implements JsonTaskHandler {

        private File file = null;

        @Override
		public JsonRequestBean task_request() {
			JsonRequestBean jsonRequestBean = new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.member.upload_image").addParams("type","cover");

			if (headPath != null) {
				jsonRequestBean.files = new File[]{file};
			}
			return jsonRequestBean;
		}

        @Override
		public void task_response(String json_str) {
			try {
				JSONObject json = new JSONObject(json_str);

				if (!Run.checkRequestJson(mActivity, json)) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Submits name, ID number and, when present, the photo to the verification endpoint.
	 */
	private class UpLoadTask implements JsonTaskHandler {

        private File file = null;
        private String type = null;
		public UpLoadTask(File file, String type) {
            this.file = file;
            this.type = type;
		}
        @Override
        public JsonRequestBean task_request() {
            showCancelableLoadingDialog();
            JsonRequestBean jsonRequestBean = new JsonRequestBean("https://www.shop.example/index.php/api", "mobileapi.member.check_real_membername");
            // The type parameter and the file are sent only together; with no file, only the text
            // fields go out.
            if (file != null) {
                jsonRequestBean.addParams("type",type);
                jsonRequestBean.files = new File[]{file};
            }

            jsonRequestBean.addParams("real_name" , realName.getText().toString());
            jsonRequestBean.addParams("identity_num" , card.getText().toString());
            // The upimage parameter is always the literal "file", matching the name of the cache
            // file written in onActivityResult.
            jsonRequestBean.addParams("upimage" , "file");
            return jsonRequestBean;
        }
        @Override
        public void task_response(String json_str) {
            hideLoadingDialog_mt();
            try {


                JSONObject json = new JSONObject(json_str);

				if (Run.checkRequestJson(mActivity, json)) {
                    // Only a passing check sets the flag to true; nothing here sets it back to
                    // false.
                    mPaymentStatus = true;
				}
                // Runs on any parseable response, so a rejected submission still switches to the
                // result panel, showing failure.
                resetPaymentStatusView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only for a non-empty name and an ID of exactly 15 or 18 characters: 14 or 17
     * digits followed by one letter or digit, for example 17 digits then X. matches() requires the
     * whole string to fit, so spaces or extra characters fail.
     */
    public boolean isID(String ID){
        String regex = "(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(ID);
        String name = realName.getText().toString();
        // An empty name marks the name field and returns false before the ID is judged.
        if(name.length() == 0) {
            realName.setError("名字不能为空");
             return false;
        }
        return matcher.matches();
    }
    private void resetPaymentStatusView() {

        // Hides the input form and shows the result panel instead, choosing text and icon from
        // mPaymentStatus.
        layout.setVisibility(View.GONE);
        findViewById(R.id.confirm_order_paystate).setVisibility(View.VISIBLE);
        if(!mPaymentStatus){
            ((TextView) findViewById(R.id.confirm_order_pay_state_text)).setText(R.string.caozuo_fail);
            ((ImageView) findViewById(R.id.confirm_order_pay_state_icon)).setImageResource(R.drawable.pay_failed_face);
        }else{
            ((TextView) findViewById(R.id.confirm_order_pay_state_text)).setText(R.string.caozuo_success);
            ((ImageView) findViewById(R.id.confirm_order_pay_state_icon)).setImageResource(R.drawable.pay_success_face);
        }
    }
}
