/*
 * Shows the installed version name and, when the update button is tapped, fetches a version file.
 * UpdateTask hides the loading dialog and compares the server's version number with the installed
 * version code. When the server's number is higher and it gives an apk_url, a dialog appears whose
 * OK opens that url in a browser.
 */
package com.drararia.westore.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.DoActivity;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.CustomDialog;

import org.json.JSONObject;

/** The app's version and the check for a newer one. */
public class AboutFragment extends BaseDoFragment {

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.about_us);
		rootView = inflater.inflate(R.layout.fragment_about, null);
		// A failed lookup is only printed, leaving the layout's own text in the version view.
		try {
			((TextView) findViewById(R.id.about_version_info)).setText(getString(R.string.about_version,
					mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.about_update).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Other clicks fall through to the base class, which closes the screen when the back
		// button is clicked.
		if (v.getId() == R.id.about_update) {
			showCancelableLoadingDialog();
			Run.excuteJsonTask(new JsonTask(), new UpdateTask((DoActivity) mActivity));
		} else {
			super.onClick(v);
		}
	}

	//获取版本信息，有新版本时提示下载
	public static class UpdateTask implements JsonTaskHandler {
		private DoActivity activity;

		public UpdateTask(DoActivity activity) {
			this.activity = activity;
		}

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://www.shop.example/app_version/version_info.json", null);
		}

		@Override
		public void task_response(String json_str) {
			activity.hideLoadingDialog_mt();
			// Malformed JSON is dropped without telling the user; the loading dialog is already
			// hidden.
			try {
				JSONObject all = new JSONObject(json_str);
				// A missing version reads as 0, which is never above an installed code of 0 or
				// more, so no dialog appears.
				long version = all.optLong("version");
				final String downloadUrl = all.optString("apk_url");
				if (version > Run.getVersionCode(activity) && !TextUtils.isEmpty(downloadUrl)) {
					CustomDialog dialog = new CustomDialog(activity);
					dialog.setTitle(R.string.update_newest_app);
					dialog.setMessage(all.optString("version_msg"));
					dialog.setNegativeButton(R.string.cancel, null);
					dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Run.openBrowser(activity, downloadUrl);
						}
					}).setCancelable(true).show();
				}
			} catch (Exception e) {
			}
		}
	}
}
