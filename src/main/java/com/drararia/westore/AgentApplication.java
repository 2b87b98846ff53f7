/*
 * On create, sets the static upload and image cache folders of Run and CacheUtils inside the app
 * cache directory and decodes the two avatar bitmaps. The logged-in user and the two image loaders
 * live on this one object, so every activity that reaches it through getApp shares them.
 */
package com.drararia.westore;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drararia.westore.util.CacheUtils;
import com.drararia.westore.util.ImageLoader;
import com.veltanor.androidclient.R;

import java.io.File;

/**
 * The application: holds the logged-in user, the shared image loaders and the avatar masks.
 */
public class AgentApplication extends Application {

	public boolean gotoMyFavorite;
	public Bitmap mAvatarMask;
	public Bitmap mAvatarCover;

	private final LoginedUser mLoginedUser = new LoginedUser();
	private ImageLoader mAvatarLoader;
	private ImageLoader mShopBgLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any activity is created, so screens can write uploads here; only this folder
		// is created, not the images one.
		Run.doCacheFolder = new File(getCacheDir(), "upload");
		Run.doCacheFolder.mkdirs();
		CacheUtils.cacheFolder = new File(getCacheDir(), "images");
		mAvatarMask = BitmapFactory.decodeResource(getResources(), R.drawable.westore_avatar_default);
		mAvatarCover = BitmapFactory.decodeResource(getResources(), R.drawable.westore_avatar_hole);
	}

	public static AgentApplication getApp(Activity activity) {
		return (AgentApplication) activity.getApplication();
	}

	public static LoginedUser getLoginedUser(Activity activity) {
		return getApp(activity).mLoginedUser;
	}

	/**
	 * Built on the first call and kept on the application, showing the default avatar until an
	 * image loads.
	 */
	public static ImageLoader getAvatarLoader(Activity activity) {
		AgentApplication app = getApp(activity);
		if (app.mAvatarLoader == null) {
			app.mAvatarLoader = new ImageLoader(app);
			app.mAvatarLoader.setDefautImage(R.drawable.westore_avatar_default);
		}
		return app.mAvatarLoader;
	}

	public ImageLoader getShopBgLoader() {
		// Built on first use like the avatar loader, with the shop header image as its
		// placeholder.
		if (mShopBgLoader == null) {
			mShopBgLoader = new ImageLoader(this);
			mShopBgLoader.setDefautImage(R.drawable.westore_header_bgimage);
		}
		return mShopBgLoader;
	}
}
