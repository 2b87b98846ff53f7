/*
 * Inflates the share_view layout, listens for clicks on each choice id, and stays hidden until
 * showShareView is called. Every click hides the panel first. Cancel stops there, and copy puts
 * the data source's URL on the clipboard. Any other choice builds one ACTION_SEND intent and opens
 * the system chooser, so all the platform buttons behave alike. The data source must be set before
 * any choice other than cancel is clicked.
 */
package com.drararia.westore.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.veltanor.androidclient.R;

import java.io.File;

/**
 * The panel of share choices. A platform choice hands the data source's text, URL and image to the
 * system's share chooser; copy puts the URL on the clipboard; cancel hides the panel.
 */
public class ShareView extends FrameLayout implements View.OnClickListener {

	public interface ShareViewDataSource {
		String getShareText();

		String getShareImageFile();

		String getShareImageUrl();

		String getShareUrl();
	}

	/**
	 * Each view id in the layout that gets this click listener; the constructor calls
	 * setOnClickListener on findViewById of each one.
	 */
	private static final int[] CHOICE_IDS = new int[] { R.id.share_wechat_chat, R.id.share_wechat_circle,
			R.id.share_qq, R.id.share_qzone, R.id.share_weibo, R.id.share_copy, R.id.share_view_cancel };

	private ShareViewDataSource mDataSource;

	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.share_view, this);
		for (int id : CHOICE_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		setVisibility(View.GONE);
	}

	public void setDataSource(ShareViewDataSource dataSource) {
		mDataSource = dataSource;
	}

	public void showShareView() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		setVisibility(View.GONE);
		if (v.getId() == R.id.share_view_cancel) {
			return;
		}
		String url = mDataSource.getShareUrl();
		if (v.getId() == R.id.share_copy) {
			ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText(null, url));
			Toast.makeText(getContext(), R.string.share_success, Toast.LENGTH_SHORT).show();
			return;
		}
		String text = mDataSource.getShareText();
		if (!TextUtils.isEmpty(url)) {
			// Appends the URL after a space, or uses it alone when there is no text; e.g. the text
			// "Sale" and the URL "u" give "Sale u".
			text = TextUtils.isEmpty(text) ? url : text + " " + url;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		String image = mDataSource.getShareImageFile();
		// Attaches the image only when the local file exists; getShareImageUrl is not read here,
		// so an image that exists only remotely is not attached and only text is shared.
		if (image != null && new File(image).exists()) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image)));
		} else {
			intent.setType("text/plain");
		}
		getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.choose_share_platform)));
	}
}
