/*
 * Shows, on each resume, the text of the push-notification click result that XGPushManager reports
 * for the hosting activity. The view is inflated in init, and onResume fills it in.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

/**
 * @ClassName: XinGeFragment
 * @Description:信鸽推送
 *
 */

public class XinGeFragment extends BaseDoFragment{
	private TextView tuiText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.tui_song);
		rootView = inflater.inflate(R.layout.xin_ge_fragment, null);
		tuiText = (TextView)rootView.findViewById(R.id.tui_song_remark);
	}
	@Override
	public void onResume() {
		super.onResume();
		// When this returns null the text view keeps whatever it showed before.
		XGPushClickedResult click = XGPushManager.onActivityStarted(mActivity);
		if(click !=null){
			tuiText.setText(click.toString());
		}

	}
}
