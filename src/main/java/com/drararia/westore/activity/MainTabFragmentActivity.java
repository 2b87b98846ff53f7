package com.drararia.westore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.drararia.westore.DoActivity;
import com.drararia.westore.DoFragment;
import com.drararia.westore.activity.account.AccountHomeFragment;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.veltanor.androidclient.R;

/**
 * The launcher: four tabs under the action bar, home, my shop, wealth and account home.
 */
public class MainTabFragmentActivity extends DoActivity implements RadioGroup.OnCheckedChangeListener {

	/** The running tab activity. */
	public static MainTabFragmentActivity mTabActivity;

	private static final int[] TAB_IDS = { R.id.tabbar1, R.id.tabbar2, R.id.tabbar3, R.id.tabbar4 };

	private final DoFragment[] mTabs = new DoFragment[4];
	private RadioGroup mRadioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabActivity = this;
		ViewGroup content = (ViewGroup) findViewById(R.id.do_activity_fragment).getParent();
		getLayoutInflater().inflate(R.layout.main_tab, content);
		mRadioGroup = (RadioGroup) findViewById(R.id.maintab_tab_radiogroup);
		mRadioGroup.setOnCheckedChangeListener(this);
		mRadioGroup.check(R.id.tabbar1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTabActivity == this) {
			mTabActivity = null;
		}
	}

	/** The home's scan comes back here: scanned contents open the goods list, as a typed search word does. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scan != null && !TextUtils.isEmpty(scan.getContents())) {
			startActivity(AgentActivity.intentForFragment(this, 258)
					.putExtra("com.drararia.westore.EXTRA_KEYWORDS", scan.getContents())
					.putExtra("com.drararia.westore.EXTRA_TITLE", scan.getContents()));
		}
	}

	public void setCurrentTabByIndex(int index) {
		mRadioGroup.check(TAB_IDS[index]);
	}

	/**
	 * The chosen tab's fragment is attached (its view made anew and resumed); the others are detached.
	 * The title bar is shown again for it, since a tab that hides it hides it anew.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		getDoActionBar().setShowTitleBar(true);
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] == checkedId) {
				if (mTabs[i] == null) {
					mTabs[i] = newTab(i);
					ft.add(R.id.do_activity_fragment, mTabs[i]);
				} else {
					ft.attach(mTabs[i]);
				}
				setKeyFragment(mTabs[i]);
			} else if (mTabs[i] != null) {
				ft.detach(mTabs[i]);
			}
		}
		ft.commitNowAllowingStateLoss();
	}

	private static DoFragment newTab(int index) {
		switch (index) {
		case 0:
			return new MainOlderFragment();
		case 1:
			return new MyShopFragment();
		case 2:
			return new WealthFragment();
		default:
			return new AccountHomeFragment();
		}
	}
}
