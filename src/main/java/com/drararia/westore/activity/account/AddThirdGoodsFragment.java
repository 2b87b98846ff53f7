/*
 * Lets the user pick product images, keeps a compressed cached copy of each with a thumbnail, and
 * on save uploads them one request per image to the add-goods API. The first request also carries
 * the form fields; the id returned in its "data" field is kept in goods_id, and each later request
 * sends that id with the next file instead of the fields. The chain runs through
 * addgoods.task_response, where mUploadCount serves both as the running count and as the index of
 * the next file in mImageFiles. When every file is sent the hosting activity finishes with
 * RESULT_OK; if the first request yields no id, the counter is reset so saving can be tried again.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddThirdGoodsFragment extends BaseDoFragment {

    /**
     * onActivityResult treats both request codes the same way; the picker in init is started with
     * REQUEST_CODE_PICKER_AVATAR.
     */
    private final static int REQUEST_CODE_PICKER_AVATAR = 0x1002;
    /**
     * Absolute paths of the source images already accepted, used to reject a second pick of the
     * same file; grows in step with mImageFiles.
     */
    private List<String> mPickedPaths = new ArrayList<String>();
    private final static int REQUEST_CODE_PICKER_IMAGE = 0x1001;
    /**
     * Gallery row that receives one thumbnail view per accepted image.
     */
    LinearLayout mContainer;
    private File mfile;
    /**
     * Stays true until the first successful response stores goods_id, so later successful
     * responses cannot overwrite it.
     */
    private boolean mAwaitingGoodsId = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActionBar.setTitle(R.string.add_thrid_goods);
        mActionBar.setRightTitleButton(R.string.save, this);
        mActionBar.setShowBackButton(true);
        rootView = inflater.inflate(R.layout.frm_add_goods_third, null);
        mContainer = (LinearLayout) rootView.findViewById(R.id.id_gallery1);
        // Starting with an empty goods_id makes the first request send the form fields.
        goods_id = "";
        rootView.findViewById(R.id.id_add_img).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The chosen image comes back through onActivityResult with its content URI in the
                // result intent.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_PICKER_AVATAR);
            }
        });
        // onClick's branch for this id does nothing, so this click currently has no effect.
        findViewById(R.id.add_goods_linear26).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The save button in the action bar starts the upload chain.
        if (mActionBar.getRightButton() == v) {
            uploadImages();
        } else if (v.getId() == R.id.add_goods_linear26) {

        }
    }

    /**
     * Resolves the picked URI to a file path, rejects files over one megabyte with an alert,
     * otherwise writes a JPEG copy to the cache folder and adds a thumbnail. Any exception is
     * printed and the pick is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        if (requestCode == REQUEST_CODE_PICKER_AVATAR
                || requestCode == REQUEST_CODE_PICKER_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    ContentResolver resolver = mActivity.getContentResolver();
                    Uri originalUri = data.getData();           //获得用户选择的图片的URI
                    // Reads the MediaStore DATA column to get the file path; only the first row is
                    // used.
                    Cursor cursor = resolver.query(originalUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    cursor.moveToFirst();
                    File originFile = new File(cursor.getString(0));    //图片文件
                    cursor.close();
                    if (originFile.exists()) {
                        // Size in megabytes: 1,572,864 bytes gives 1.5 and is rejected, while
                        // exactly 1,048,576 bytes gives 1.0 and is accepted.
                        if (originFile.length() / 1024.0 / 1024.0 > 1) {//是否大于1M
                            Run.alert(mActivity, R.string.shop_thumb_large_size);
                        } else {//小于1M
                            bitmap = BitmapFactory.decodeFile(originFile.getAbsolutePath());
                            // Named from the current count of accepted images, so the third
                            // accepted image is written as file2.
                            mfile = new File(Run.doCacheFolder, "file" + mImageFiles.size());
                            if (!mfile.getParentFile().exists()) {
                                mfile.getParentFile().mkdirs();
                            }
                            fos = new FileOutputStream(mfile);
                            // Re-encoded as JPEG at quality 60; this copy, not the original, is
                            // what gets uploaded.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                            fos.flush();

                            ImageView img = new ImageView(mActivity);
                            // Thumbnail size in pixels, 220 by 220.
                            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(220, 220);
                            img.setLayoutParams(p);
                            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Decoded a second time because the first bitmap is recycled in the
                            // finally block below.
                            img.setImageBitmap(BitmapFactory.decodeFile(originFile.getAbsolutePath()));
                            img.setPadding(5, 5, 5, 5);
                            // A repeat pick of the same path still writes the cache file but adds
                            // nothing to the lists or the gallery.
                            if (mPickedPaths.contains(originFile.getAbsolutePath())) {
                            } else {
                                mPickedPaths.add(originFile.getAbsolutePath());
                                mImageFiles.add(mfile);
                                mContainer.addView(img);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs on success and on failure, so the decoded bitmap is freed and the
                    // stream closed either way.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty until the server returns the new product's id; empty means the next request must carry
     * the form fields.
     */
    private String goods_id;

    /**
     * Does nothing if no image is picked or a chain is already running (counter above zero).
     * Otherwise it sends image 0 and sets the counter to 1; task_response sends the rest.
     */
    private void uploadImages() {
        if(mImageFiles.size() == 0 || mUploadCount > 0) {
            //无图片，或上传已在进行
        }else {
            //第一张上传
            JsonTaskHandler handler = new addgoods(mImageFiles.get(0),"cover");
            //计数器
            mUploadCount++;
            Run.excuteJsonTask(new JsonTask(), handler);
        }
    }
    /**
     * Handles a single upload request; its response decides whether to send the next file, stop or
     * finish.
     */
    private class addgoods implements JsonTaskHandler {
        private File file = null;
        private String type = null;
        public addgoods(File file,String type) {
            this.file = file;
            this.type = type;
        }

        @Override
        public JsonRequestBean task_request() {
            // Shown for every request; it is hidden only when the chain stops or completes.
            showCancelableLoadingDialog();
            JsonRequestBean jsonRequest = new JsonRequestBean("https://www.shop.example/index.php/api", "mobileapi.member.add_goods_fromthird");
            if (file != null) {
                jsonRequest.addParams("type", type);
                jsonRequest.files = new File[]{
                        file,
                };
            }
            // The fields are read on every request but sent only while goods_id is empty, i.e. on
            // the first upload or a retry of it.
            EditText et0 = (EditText) findViewById(R.id.add_goods_linear20);
            EditText et1 = (EditText) findViewById(R.id.add_goods_linear21);
            EditText et2 = (EditText) findViewById(R.id.add_goods_linear22);
            EditText et3 = (EditText) findViewById(R.id.add_goods_linear23);
            EditText et4 = (EditText) findViewById(R.id.add_goods_linear24);
            EditText et5 = (EditText) findViewById(R.id.add_goods_linear25);
            EditText et6 = (EditText) findViewById(R.id.add_goods_linear26);
            intro = et1.getText().toString();//介绍
            name = et0.getText().toString();//名称
            price = et2.getText().toString();//价格
            unit = et4.getText().toString();//单位
            brief = et5.getText().toString();
            store = et3.getText().toString();//库存
            if (goods_id.equals("")){
                jsonRequest.addParams("intro", intro);
                jsonRequest.addParams("name", name);
                jsonRequest.addParams("price", price);
                jsonRequest.addParams("unit", unit);
                jsonRequest.addParams("brief", brief);
                jsonRequest.addParams("store", store);
            }
            // Later requests name the product by its id and add only the next file.
            if (!goods_id.equals("")) {
                jsonRequest.addParams("goods_id", goods_id);
            }
            return jsonRequest;
        }

        @Override
        public void task_response(String json_str) {
            try {
                JSONObject jsonObject = new JSONObject(json_str);
                // Only the first successful response sets goods_id, taking the "data" string as
                // the id.
                if (Run.checkRequestJson(mActivity, jsonObject)&&mAwaitingGoodsId) {
                    goods_id = jsonObject.getString("data");
                   mAwaitingGoodsId = false;
                }
            } catch (Exception ex) {
            }finally {
                //首张上传失败则停下，可改正后重新保存；否则上传下一张，全部上传完则关闭页面
                if (goods_id.equals("")) {
                    // Without an id, the chain stops and the user can save again.
                    hideLoadingDialog_mt();
                    mUploadCount = 0;
                } else if (mUploadCount != mImageFiles.size()) {
                    JsonTaskHandler handler = new addgoods(mImageFiles.get(mUploadCount), "cover");
                    mUploadCount++;
                    Run.excuteJsonTask(new JsonTask(), handler);

                } else if (mUploadCount == mImageFiles.size()) {
                    hideLoadingDialog_mt();
                    // Tells the launching activity the product was saved before this one closes.
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                }
            }
        }
    }

    /**
     * Form text captured by the last task_request.
     */
    private String intro;
    private String name;
    private String price;
    private String unit;
    private String brief;
    private String store;
    /**
     * Cached JPEG copies in pick order; index 0 goes first.
     */
    private List<File> mImageFiles = new ArrayList<File>();
    /**
     * Number of uploads started; 0 means no chain is running, and while one runs it is the index
     * of the next file to send.
     */
    private int mUploadCount = 0;

}
