package com.drararia.westore;

import android.view.animation.Animation;

/**
 * An AnimationListener that does nothing; callers override what they need.
 */
public class SimpleAnimListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
