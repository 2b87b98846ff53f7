/*
 * Loads one article by the id passed in the launching intent and fills in its title, publish date,
 * image and HTML body. The same fragment supplies ShareView through its getShare methods, using
 * the title, image URL and link that the response handler stores. Until the response arrives, the
 * image and link values are null.
 */
package com.drararia.westore.activity.account;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.util.CacheUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class ArticlFragment extends BaseDoFragment implements ShareView.ShareViewDataSource {
    private ShareView mShareView;
    private TextView title;
    private TextView date;
    private WebView remark;
    private String articlImg;
    private String articleUrl;
    private String articlId = null;
    private ImageView img;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so the id is available when init builds the request.
        articlId = mActivity.getIntent().getStringExtra("article_id");
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActionBar.setTitle(R.string.sharing_activities);
        rootView = inflater.inflate(R.layout.fragment_article, null);
        title = (TextView) findViewById(R.id.article_title);
        date = (TextView) findViewById(R.id.articl_date);
        remark = (WebView) findViewById(R.id.articl_txt);
        img = (ImageView) findViewById(R.id.articl_img);

        // Started once the views it writes into have been found.
        Run.excuteJsonTask(new JsonTask(), new ArticleTask());
        mShareView = (ShareView) rootView.findViewById(R.id.share_view);

        mShareView.setDataSource(this);
        // The share button opens the share view, which pulls its content from the getShare methods
        // below.
        mActionBar.setRightTitleButton(R.string.share, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mShareView.showShareView();
            }
        });
    }

    private class ArticleTask implements JsonTaskHandler {

        @Override
        public void task_response(String json_str) {
            try {
                JSONObject jsonObject = new JSONObject(json_str);
                if (Run.checkRequestJson(mActivity, jsonObject)) {
                    JSONObject object = jsonObject.getJSONObject("data");
                    if (object != null) {
                        title.setText(object.getString("title"));
                        CharSequence charSequence = "";
                        // pubtime is in seconds and is formatted to a day by calculateRemainTime.
                        long second = object.getLong("pubtime");
                        charSequence = calculateRemainTime(mActivity, second);
                        date.setText(charSequence);
                        AgentApplication.getAvatarLoader(mActivity);
                        String imgpath = object.getString("image");
                        articlImg = imgpath;
                        if (imgpath != null) {
                            Uri uri = Uri.parse(imgpath);
                            img.setTag(uri);
                            AgentApplication.getApp(mActivity).getShopBgLoader().showImage(img, uri, true);
                        }
                        articleUrl = "http://" + object.getString("url");
                        // The API address is given as base URL, so relative links and images in
                        // the HTML content resolve against it.
                        remark.loadDataWithBaseURL("http://www.shop.example/index.php/api", object.getString("content"), "text/html", "utf8", null);


                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public JsonRequestBean task_request() {
            JsonRequestBean requestBean = new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.article.get_article_content");
            // A missing or empty id is sent as a null parameter.
            if (!TextUtils.isEmpty(articlId)) {
                requestBean.addParams("article_id", articlId);
            } else {
                requestBean.addParams("article_id", null);
            }
            return requestBean;
        }
    }

    @Override
    public String getShareText() {
        return title.getText().toString();
    }

    @Override
    public String getShareImageFile() {
        // Looks up the cached copy of the article image for sharing; null when no image URL has
        // been stored.
        return !TextUtils.isEmpty(articlImg) ? CacheUtils.getCacheFile(articlImg) : null;
    }

    @Override
    public String getShareImageUrl() {
        return articlImg;
    }

    @Override
    public String getShareUrl() {
        return !TextUtils.isEmpty(articleUrl) ? articleUrl : null;
    }


    /**
     * Turns a Unix time in seconds into a yyyy-MM-dd string in the device's default time zone. For
     * example, 86400 becomes 86,400,000 ms, which formats as "1970-01-02" in UTC.
     */
    public static String calculateRemainTime(Context context, long second) {
        CharSequence format = "yyyy-MM-dd";
// 1000 * timeStamp
        SimpleDateFormat sdf = new SimpleDateFormat(format.toString());
        // The multiplication is done in long arithmetic because second is a long.
        Date date = new Date(1000 * second);
        CharSequence time = sdf.format(date);
        return time.toString();
    }
}
