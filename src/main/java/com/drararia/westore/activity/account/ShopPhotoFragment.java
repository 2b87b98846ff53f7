/*
 * Lets the user replace the shop cover image with a camera photo or a gallery picture, then
 * uploads it. init shows the current cover from the user info and wires both buttons to onClick,
 * which starts the camera (request code 1) or the gallery picker (request code 2).
 * onActivityResult reads the chosen file, previews it, rejects anything over 10 MB, re-encodes it
 * as a JPEG in the cache folder and hands that file to UpdateWallpaperTask. On a successful
 * response the task shows the saved file and stores the server's returned value as the user's
 * "cover".
 */
package com.drararia.westore.activity.account;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.LoginedUser;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.util.FileUtils;
import com.drararia.westore.util.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ShopPhotoFragment extends BaseDoFragment {
    private LoginedUser mLoginedUser;
    private ImageView signImg;
    private Button btnGraph, btnAlbum;
    /**
     * Static, so it is shared by every instance of this fragment; initPhoto sets it before the
     * camera starts, and onActivityResult reads the photo back from this path.
     */
    private static Uri fileUri = null;
    private String headPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here so init can read the current cover from the user info.
        this.mLoginedUser = AgentApplication.getLoginedUser(mActivity);
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActionBar.setTitle(R.string.update_shop_signs);
        rootView = inflater.inflate(R.layout.fragment_update_shop_signs_photo, null);

        signImg = (ImageView) findViewById(R.id.old_shop_signs);

        // Any failure, such as a missing "cover" key, is swallowed and the image view keeps its
        // layout default.
        if (mLoginedUser.getUserInfo() != null) {
            try {
                ImageLoader avatarLoader = AgentApplication.getAvatarLoader(mActivity);
                String url = mLoginedUser.getUserInfo().getString("cover");
                Uri u = Uri.parse(url);
                signImg.setTag(u);
                avatarLoader.showImage(signImg, u);
            } catch (Exception e) {
            }

        }

        rootView.findViewById(R.id.photo_graph).setOnClickListener(this);
        rootView.findViewById(R.id.photo_album).setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.photo_graph) {
            initPhoto();
        } else if (v.getId() == R.id.photo_album) {
            initAlbum();
        }
    }

    /**
     * The camera writes straight to the new head file named in EXTRA_OUTPUT, so the result intent
     * is not needed to locate the photo.
     */
    public void initPhoto() {
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        FileUtils.getAbsoluteTime();
        File headFile = FileUtils.createHeadFile();
        fileUri = Uri.fromFile(headFile);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(imageCaptureIntent, 1);
    }

    /**
     * The picked image comes back as a content Uri in the result intent under request code 2.
     */
    public void initAlbum() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ContentResolver resolver = mActivity.getContentResolver();
        Bitmap bitmap = null;
        // Without a stored camera target there is no file to read.
        if (requestCode == 1 && fileUri == null) {
            return;
        }
        if (requestCode == 1) {
            headPath = fileUri.getPath();
            Bitmap bitmp = BitmapFactory.decodeFile(headPath);
            if (bitmp != null) {
                signImg.setImageBitmap(bitmp);
            }
            File headFile = new File(fileUri.getPath());
            // Bytes to megabytes: 12,582,912 bytes / 1024 / 1024 = 12.0, which is over 10, so the
            // alert shows and nothing is uploaded.
            double fileSize = ((double) headFile.length() / 1024) / 1024;
            if (fileSize > 10) {
                Run.alert(mActivity, R.string.shop_thumb_large_size);
                return;
            } else {
                // A second decode of the same file; this copy is the one compressed for upload.
                bitmap = BitmapFactory.decodeFile(headPath);
            }
        } else if (requestCode == 2) {
            try {
                Uri originalUri = data.getData();
                // Turns the content Uri into a file path via the DATA column; only the first row
                // is read.
                Cursor cursor = resolver.query(originalUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                cursor.moveToFirst();
                String path = cursor.getString(0);
                cursor.close();
                // Without a filesystem path the size check and decoding below cannot run.
                if (path == null) {
                    Run.alert(mActivity, R.string.caozuo_fail);
                    return;
                }
                File bigFile = new File(path);
                headPath = bigFile.getAbsolutePath();
                double fileSize = ((double) bigFile.length() / 1024) / 1024;
                if (fileSize > 10) {
                    Run.alert(mActivity, R.string.shop_thumb_large_size);
                    return;
                }
                Bitmap bitmp = BitmapFactory.decodeFile(headPath);
                if (bitmp != null) {
                    signImg.setImageBitmap(bitmp);
                }
                bitmap = BitmapFactory.decodeFile(bigFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The same cache file name is reused, so each upload overwrites the previous one.
        File file = new File(Run.doCacheFolder, "file");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // JPEG at quality 60 shrinks the upload; the stream is flushed before the task is
            // queued so the file holds the whole image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
            outputStream.flush();
            JsonTaskHandler updateTask = new UpdateWallpaperTask(file, "cover");
            Run.excuteJsonTask(new JsonTask(), updateTask);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released even when compression or the task start
            // throws.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the upload request for one image file and, on success, updates the preview and the
     * cached user info.
     */
    private class UpdateWallpaperTask implements JsonTaskHandler {
        private File file = null;
        private String type = null;

        public UpdateWallpaperTask(File file, String type) {
            this.file = file;
            this.type = type;
        }

        @Override
        public JsonRequestBean task_request() {
            // The dialog opened here is closed by hideLoadingDialog_mt in task_response.
            showCancelableLoadingDialog();
            JsonRequestBean request = new JsonRequestBean("https://www.shop.example/index.php/api", "mobileapi.member.upload_image");
            // With no file the request goes out with neither the type parameter nor an attachment.
            if (file != null) {
                request.addParams("type", "cover");
                request.files = new File[]{file};
            }
            return request;
        }

        @Override
        public void task_response(String json_str) {
            hideLoadingDialog_mt();
            try {
                JSONObject jsonResp = new JSONObject(json_str);
                // The preview and user info change only when the response passes the shared
                // request check.
                if (Run.checkRequestJson(mActivity, jsonResp)) {
                    signImg.setImageDrawable(new BitmapDrawable(mActivity.getResources(), file.getAbsolutePath()));
                    // Keeps the in-memory user info in step with the server, so the next init
                    // loads the new cover.
                    mLoginedUser.getUserInfo().put("cover", jsonResp.getString("data"));
                }
                System.out.println(mLoginedUser);
            } catch (Exception e) {
            }
        }
    }
}
