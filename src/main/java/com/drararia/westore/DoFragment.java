package com.drararia.westore;

import android.support.v4.app.Fragment;

/**
 * A screen of the app: the fragment a DoActivity shows as its main fragment.
 */
public class DoFragment extends Fragment {

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		return false;
	}
}
