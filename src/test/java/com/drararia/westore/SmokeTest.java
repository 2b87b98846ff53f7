package com.drararia.westore;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.veltanor.androidclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void boots() {
		DoActivity a = Robolectric.buildActivity(DoActivity.class).setup().get();
		a.getDoActionBar().setTitle(R.string.app_name);
		assertEquals("微店", a.getDoActionBar().getTitleTV().getText().toString());
		a.getDoActionBar().setShowBackButton(true);
		View back = a.findViewById(R.id.action_bar_titlebar_left);
		back.performClick();
		assertTrue(a.isFinishing());
	}
}
