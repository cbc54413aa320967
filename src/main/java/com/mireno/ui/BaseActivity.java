/*
 * Base activity for the app's screens. onCreate hides the title bar, keeps the application context
 * for Download once, records the screen size, and sets up the app's folders on external storage on
 * first use; if storage is not mounted it shows a toast and finishes. onResume reinitializes
 * LocalPhotoManager on every resume, and onPause reports the pause to MobclickAgent.
 */
package com.mireno.ui;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Window;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.mireno.LocalPhotoManager;
import com.mireno.net.Download;
import com.mireno.util.FileManager;
import com.solmenex.utils.ToastManager;

public class BaseActivity extends FragmentActivity {

	public ImageLoader mImageLoader = ImageLoader.getInstance();
	public boolean toLogin;
	public int screenWidth, screenHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, which subclasses call only after super.onCreate, as
		// FeedbackActivity does.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Download.mContext == null)
			Download.mContext = getApplicationContext();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		if (!initSDCard()) {
			ToastManager.makeToast(this, "请插入SD卡");
			// finish does not stop a subclass's onCreate, which carries on after super.onCreate
			// returns.
			finish();
		}
	}
	
	private boolean initSDCard() {
		boolean exist = true;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//内置SD卡或者外置SD卡被移除
			exist = false;
		} else {
			// A null ROOT_PATH marks the paths as unset, so they are built and their folders
			// created once per process, and only while storage is mounted.
			if(FileManager.ROOT_PATH == null) {
				FileManager.ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/weixiangben";
				FileManager.APK_PATH = FileManager.ROOT_PATH + "/apks";
				FileManager.AVATAR_PATH = FileManager.ROOT_PATH + "/avatars";
				FileManager.IMAGE_PATH = FileManager.ROOT_PATH + "/tmp_images";
				FileManager.VIDEO_PATH = FileManager.ROOT_PATH + "/tmp_videos";
				FileManager.MP3_PATH = FileManager.ROOT_PATH + "/tmp_mp3"; 
				// This path gets a trailing slash, unlike the others, so names can be appended to
				// it directly.
				com.solmenex.utils.FileManager.IMAGE_TEMP_PATH = FileManager.IMAGE_PATH + "/";
				FileManager.makeDirs(FileManager.APK_PATH);
				FileManager.makeDirs(FileManager.AVATAR_PATH);
				FileManager.makeDirs(FileManager.IMAGE_PATH);
				FileManager.makeDirs(FileManager.VIDEO_PATH);
				FileManager.makeDirs(FileManager.MP3_PATH);
				// The saved-video folder sits beside the root folder rather than inside it.
				FileManager.SAVE_VIDEO_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/weixiangben_video";
				FileManager.makeDirs(FileManager.SAVE_VIDEO_PATH);
			}
		}
		
		return exist;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocalPhotoManager.getInstance().init(this);
	}
	
	
}
