package com.drararia.westore;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.veltanor.androidclient.R;

/**
 * Activity with the app's action bar over one main fragment (container do_activity_fragment), and
 * the loading dialog its fragments show while a request runs.
 */
public class DoActivity extends FragmentActivity {

	private DoActionBar mActionBar;
	private DoFragment mMainFragment;
	private Dialog mLoadingDialog;
	private boolean mForwardingKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The subclasses make their screens anew on every create, so a recreated activity restores no
		// old fragments: their onAttach would run here, before the action bar exists.
		super.onCreate(null);
		setContentView(R.layout.action_bar_activity);
		mActionBar = new DoActionBar(getWindow().getDecorView());
		mActionBar.setOnBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public DoActionBar getDoActionBar() {
		return mActionBar;
	}

	public void setMainFragment(DoFragment fragment) {
		mMainFragment = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.do_activity_fragment, fragment)
				.commitNowAllowingStateLoss();
	}

	/** Makes fragment the one key events go to, without replacing what is shown. */
	protected void setKeyFragment(DoFragment fragment) {
		mMainFragment = fragment;
	}

	public void showCancelableLoadingDialog() {
		if (mLoadingDialog == null) {
			mLoadingDialog = new Dialog(this, R.style.dialog);
			mLoadingDialog.setContentView(R.layout.progress_dialog_spinner);
			((TextView) mLoadingDialog.findViewById(R.id.message)).setText(R.string.loading_text);
			mLoadingDialog.setCancelable(true);
		}
		if (!isFinishing()) {
			mLoadingDialog.show();
		}
	}

	public void hideLoadingDialog_mt() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
			}
		});
	}

	/** Key events go to the main fragment first; one that calls back here is not sent to it again. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mMainFragment != null && !mForwardingKey) {
			mForwardingKey = true;
			try {
				if (mMainFragment.onKeyDown(keyCode, event)) {
					return true;
				}
			} finally {
				mForwardingKey = false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
