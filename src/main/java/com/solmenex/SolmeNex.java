/*
 * Turns a title, avatar, mobile number and list of local photos into an album on the server,
 * reporting progress to listeners and saving resumable progress in shared preferences. Callers
 * fill the single shared instance through its setters, may restore an interrupted run with
 * initWXBUploadInfo, then call build or buildWdx to start a background task. The task runs the
 * customer, album, short URL, photo upload and album build steps in that order, starting from the
 * state held in the upload info, so a rerun continues where a failed one stopped. Before each
 * step's network call it saves progress, and onProgressUpdate on the main thread maps each state
 * to a percentage for listeners. A stop request is checked between steps; when the task ends, the
 * request clears the in-memory run.
 */
package com.solmenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solmenex.bean.ThumbBean;
import com.solmenex.bean.VideoModel;
import com.solmenex.bean.WXBUploadInfo;
import com.solmenex.net.Download;
import com.solmenex.utils.Constants;
import com.solmenex.utils.FileManager;
import com.solmenex.utils.ImageUtils;
import com.solmenex.utils.MD5Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolmeNex {

	/**
	 * These values are written under "state" by saveUploadProgress and the task resumes from the
	 * stored state, so renumbering them changes what an already saved run means.
	 */
	public static final short STATE_PENDING = 0; //待处理
	public static final short STATE_CREATE_CUSTOMER = 1;  //创建或者找到 customer
	public static final short STATE_CREATE_ALBUM = 2; //创建相册
	public static final short STATE_GET_SHORT_URL = 3; //获取短链
	public static final short STATE_UPLOAD_PHOTOS = 4;
	public static final short STATE_BUILD_ALBUM = 5;
	public static final short STATE_SUCCESS = 7;
	public static final short STATE_FAILED = 8; //失败
	/**
	 * Kept apart from the step values; onProgressUpdate handles it by clearing the run and calling
	 * the permission listener instead of setting a percentage.
	 */
	public static final short STATE_NO_PERMISSION = 101; // 没有权限
	
	public static final String RATING_ACTIVITY="rating";
	
	/**
	 * Holds both the inputs and the server results (customer id, album id, share URL, photo ids,
	 * state) of the current run; it is created once in the constructor and cleared by clearAll,
	 * never replaced.
	 */
	private WXBUploadInfo mWXBUploadInfo;
	
	/*
	 *  0: Pending
	 *  1: create or query customer
	 *  2: create album
	 *  3: get short url
	 *  4: upload photos
	 *  5: build album
	 *  7: success
	 *  8: failed
	 * 
	 */
	private int mState;
	/**
	 * Ranges 0 to 100 and is set only in onProgressUpdate; photo uploads fill the span from 40 to
	 * 90.
	 */
	private int mPercent;
	
	/**
	 * Application context set by build, buildWdx and initWXBUploadInfo; saveUploadProgress reads
	 * preferences through it, so one of those must run before any save.
	 */
	private Context mContext;
	
	private OnBuildPermissionListener mOnBuildPermissionListener;
	
	private Bitmap mAvatarBitmap;
	
	/**
	 * Cache of the JSON saved to preferences: built once by saveUploadProgress and then only added
	 * to, so clearAll must null it before another run is saved or the old paths and ids would be
	 * carried over.
	 */
	private JSONObject mTempObject;
	
	private Map<String, Class<?>> mActivitys;
	
	private String mUmengKey;
	private String shareSDK;
	
	private String appName;
	private String appId;
		
	public String getShareSDK() {
		return shareSDK;
	}

	public void setShareSDK(String sDK) {
		shareSDK = sDK;
	}

	public String getAppName()
	{
		return appName;
		
	}
	public void setAppName(String name)
	{
		appName=name;
	}
	public String getAppId()
	{
		return appId;
	}
	public void setAppId(String appid) 
	{
		this.appId= appid;
	}

	public boolean isNull() {
		return mWXBUploadInfo.isNull();
	}

	/**
	 * Returns the live object, so a caller's changes reach a running task.
	 */
	public WXBUploadInfo getUploadInfo() {
		return mWXBUploadInfo;
	}

	public void setTitle(String mTitle) {
		mWXBUploadInfo.setTitle(mTitle);
	}

	public void setAvatar(String mAvatar) {
		mWXBUploadInfo.setAvatar(mAvatar);
	}

	public Bitmap getAvatarBitmap() {
		return mAvatarBitmap;
	}

	public void setAvatarBitmap(Bitmap mAvatarBitmap) {
		this.mAvatarBitmap = mAvatarBitmap;
	}

	public void setMobile(String mMobile) {
		mWXBUploadInfo.setMobile(mMobile);
	}

	public void setPhotosPath(ArrayList<ThumbBean> mPhotosPath) {
		mWXBUploadInfo.setPhotosPath(mPhotosPath);
	}
	
	public void setMusicId(String mMusicId) {
		mWXBUploadInfo.setMusicId(mMusicId);
	}

	public Map<String, Class<?>> getActivitys() {
		return mActivitys;
	}

	public void setActivitys(Map<String, Class<?>> mActivitys) {
		this.mActivitys = mActivitys;
	}

	public void setShopName(String shopName) {
		mWXBUploadInfo.setShopName(shopName);
	}

	
	public void setApplication(String mApplication) {
		mWXBUploadInfo.setApplication(mApplication);
	}
	
	public void setShareMessage(String mShareMessage) {
		mWXBUploadInfo.setShareMessage(mShareMessage);
	}

	public void setShareUrl(String mShareUrl) {
		mWXBUploadInfo.setShareUrl(mShareUrl);
	}

	public void setShopId(String shopId) {
		mWXBUploadInfo.setShopId(shopId);
	}

	public void setSourceCustomerId(String id) {
		mWXBUploadInfo.setSourceCustomerId(id);
	}
	
	public void setSourceCustomerName(String name) {
		mWXBUploadInfo.setSourceCustomerName(name);
	}
	
	public void setDeviceId(String deviceId) {
		mWXBUploadInfo.setDeviceId(deviceId);
	}
	
	public void setVideoModel(VideoModel mVideoModel) {
		mWXBUploadInfo.setVideoModel(mVideoModel);
	}
	
	public String getUmengKey() {
		return mUmengKey;
	}

	public void setUmengKey(String mUmengKey) {
		this.mUmengKey = mUmengKey;
	}

	/**
	 * Volatile so a thread that skips the lock in getInstance never sees a reference to a partly
	 * built instance.
	 */
	private static volatile SolmeNex INSTANCE=null;
	
	private SolmeNex()
	{
		mWXBUploadInfo=new WXBUploadInfo();
	}
	
	
	public static SolmeNex getInstance()
	{
		// The unlocked check avoids taking the lock on every call; the second check inside the
		// lock stops two threads that both saw null from each creating an instance.
		if (INSTANCE==null)
		{
			synchronized (SolmeNex.class) {
				if (INSTANCE == null) {
					INSTANCE = new SolmeNex();
				}

			}
			
		}
		return INSTANCE;
	}
	
	/**
	 * Only memory is reset; the saved preference entry stays until
	 * clearBuildFailedSharedPreference removes it.
	 */
	public void clearAll() {
		mWXBUploadInfo.clearAll();
		mTempObject = null;
		mAvatarBitmap = null;
	}
	
	/**
	 * Maps a source image to a cache file named by the MD5 of its absolute path, so retries of the
	 * same photo reuse one compressed file; returns null for a missing path or a directory, which
	 * makes uploadPhotos skip that photo.
	 */
	private File getTempFile(File file) {
		if (file.exists() && file.isFile()) {
			String fileName = FileManager.IMAGE_TEMP_PATH
					+ MD5Util.toMD5(file.getAbsolutePath()) + ".jpg";
			return new File(fileName);
		}
		return null;
	}
	
	
	/**
	 * The isBuilding flag makes a call during a running task do nothing. The state and percent
	 * reset here only affects reporting; the step to start from comes from the stored upload info.
	 */
	public synchronized void build(Context context){
		if (!isBuilding){
			isBuilding = true;
			this.mContext = context.getApplicationContext();
			mState = STATE_PENDING;
			mPercent = 0;
			new UploadInfoTask().execute();
		}
	}
	
	
	/**
	 * Always returns null; outcomes reach the main thread only through publishProgress.
	 */
	private class UploadInfoTask extends AsyncTask<Void, Integer, Short> {
		
		@Override
		protected Short doInBackground(Void... params) {
			try {
				// Each block below hands over to the next by reassigning state, so a run resumed
				// at, say, STATE_GET_SHORT_URL skips creating the customer and album and reuses
				// their stored ids.
				short state = mWXBUploadInfo.getState();
				if (state == STATE_PENDING) {
					state = STATE_CREATE_CUSTOMER;
				}
				if (state == STATE_CREATE_CUSTOMER) {
					// Publish, record the state, save, then check for stop: a stopped run is saved
					// at the step it would have run next.
					publishProgress((int) state);
					mWXBUploadInfo.setState(state);
					saveUploadProgress();
					if (stopBuild)
						return null;
					
					// 查找或创建Customer
					String customerId = createCustomer();
					// The stored state stays CREATE_CUSTOMER, so the next build retries this step.
					if (TextUtils.isEmpty(customerId)) {
						publishProgress((int) STATE_FAILED);
						return null;
					}
					mWXBUploadInfo.setCustomerId(customerId);
					state = STATE_CREATE_ALBUM;
				}
				if (state == STATE_CREATE_ALBUM) {
					publishProgress((int) state);
					mWXBUploadInfo.setState(state);
					saveUploadProgress();
					if (stopBuild)
						return null;
					
					// 创建Album
					String albumId = createAlbum(mWXBUploadInfo.getCustomerId());
					if (TextUtils.isEmpty(albumId)) {
						publishProgress((int) STATE_FAILED);
						return null;
					}
					mWXBUploadInfo.setAlbumId(albumId);
					state = STATE_GET_SHORT_URL;
				}
				if (state == STATE_GET_SHORT_URL) {
					publishProgress((int) state);
					mWXBUploadInfo.setState(state);
					saveUploadProgress();
					if (stopBuild)
						return null;
					// A failed short URL call does not stop the run; the share URL set by
					// createAlbum is kept.
					getShortUrl(mWXBUploadInfo.getShareUrl());
					state = STATE_UPLOAD_PHOTOS;
				}
				
				if (state == STATE_UPLOAD_PHOTOS) {

					publishProgress((int) state);
					mWXBUploadInfo.setState(state);
					// The number of ids already uploaded is the index of the first photo still to
					// send; with 3 ids stored for 10 photos, uploading resumes at index 3.
					ArrayList<String> photoids = mWXBUploadInfo.getPhotoIds();
					if (!TextUtils.isEmpty(mWXBUploadInfo.getCustomerId())) {
						saveUploadProgress();
						if (stopBuild)
							return null;
						photoids = uploadPhotos(mWXBUploadInfo.getCustomerId(), mWXBUploadInfo.getAlbumId(),
								photoids.size());
					}
					// A null list means a failed upload or a stop request; both are reported as
					// STATE_FAILED.
					if (photoids == null || photoids.isEmpty()) {
						publishProgress((int) STATE_FAILED);
						return null;
					}

					state = STATE_BUILD_ALBUM;
				}
				if (state == STATE_BUILD_ALBUM) {
					publishProgress((int) state);
					mWXBUploadInfo.setState(state);
					saveUploadProgress();
					if (stopBuild)
						return null;
					
					// 生成微相册
					boolean result = buildVAlbum(mWXBUploadInfo.getCustomerId(), mWXBUploadInfo.getAlbumId());
					if (result) {
						publishProgress((int) STATE_SUCCESS);
						// Resetting to pending makes the next build start from the first step, and
						// the saved entry for this kind of run (video or not) is removed.
						mWXBUploadInfo.setState(STATE_PENDING);
						clearBuildFailedSharedPreference(mContext,mWXBUploadInfo.getVideoModel() != null);
					} else {
						publishProgress((int) STATE_FAILED);
					}
				}
			} catch (JSONException e) {
				// JSON errors thrown by any step end here, leaving the stored state at the step
				// that failed.
				e.printStackTrace();
				publishProgress((int) STATE_FAILED);
			}
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Short result) {
			super.onPostExecute(result);
			SolmeNex.this.isBuilding = false;
			if (stopBuild)
				clearAll();
		}
		
		
		/**
		 * Asks the shop's auth endpoint and returns the makewdx flag for video runs, makewxb
		 * otherwise; an empty response, bad JSON or success false all give false.
		 */
		private boolean checkPermission(boolean isWdx) {
			String result = Download.getResponseForGet(String.format("%sshop/%s/auth/make", "http://app.photobook.example/",
					mWXBUploadInfo.getShopId()), null);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject object = new JSONObject(result);
					boolean success = object.getBoolean("success");
					if (success) {
						if (!isWdx) {
							return object.getJSONObject("data").optBoolean("makewxb", false);
						} else {
							return object.getJSONObject("data").optBoolean("makewdx", false);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return false;
		}
		
		/**
		 * First looks the customer up by mobile number; a lookup that fails or cannot be parsed
		 * falls through to creating one. The title fills name, app name and app title; the source
		 * customer and shop are sent as JSON strings escaped with JSONObject.quote, and the avatar
		 * is attached only when its file exists.
		 */
		private String createCustomer() throws JSONException {
			// 尝试通过手机号查找Customer
			String result = Download.getResponseForGet(
					String.format("https://app.photobook.example/v1/mobile/%s", mWXBUploadInfo.getMobile()), null);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject object = new JSONObject(result);
					if (object.getBoolean("success")) {
						return object.getJSONObject("data").getString("_id");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// 查找Customer失败，创建Customer
			HashMap<String, String> datas = new HashMap<String, String>();
			datas.put("name", mWXBUploadInfo.getTitle());
			datas.put("app_name", mWXBUploadInfo.getTitle());
			datas.put("app_title", mWXBUploadInfo.getTitle());
			datas.put("mobile", mWXBUploadInfo.getMobile());
			datas.put("type", "art");
			datas.put("customer",
					String.format("{\"_id\":%s,\"name\":%s}", JSONObject.quote(mWXBUploadInfo.getSourceCustomerId()),
							JSONObject.quote(mWXBUploadInfo.getSourceCustomerName())));
			datas.put("shop",
					String.format("{\"_id\":%s,\"name\":%s}", JSONObject.quote(mWXBUploadInfo.getShopId()), JSONObject.quote(mWXBUploadInfo.getShopName())));
			File file = new File(mWXBUploadInfo.getAvatar());
			if (file.exists()) {
				result = Download.getResponseForPostFile("https://app.photobook.example/customer", datas, file);
			} else {
				result = Download.getResponseForPost("https://app.photobook.example/customer", datas);
			}
			if (!TextUtils.isEmpty(result)) {
				JSONObject object = new JSONObject(result);
				if (object.getBoolean("success")) {
					return object.getJSONObject("data").getString("_id");
				}
			}
			return null;
		}
		
		/**
		 * Uploads photos from index count onward and returns every id gathered, including earlier
		 * ones; null means a failure or a stop request.
		 */
		private ArrayList<String> uploadPhotos(String customerId, String albumId, int count) throws JSONException {
			ArrayList<ThumbBean> photosPath = mWXBUploadInfo.getPhotosPath();
			
			/*
			 * 所有图片都已上传，直接返回
			 */
			if (count >= photosPath.size()) {
				return mWXBUploadInfo.getPhotoIds();
			}
			
			if (photosPath != null && !photosPath.isEmpty()) {
				String url = String.format("%scustomer/%s/album/%s/photo", "https://app.photobook.example/", customerId, albumId);
				for (int i = count; i < photosPath.size(); i++) {
					String path = photosPath.get(i).getLarge_image_path();
					File file = new File(path);
					File tempFile = getTempFile(file);
					// create graphics temp file
					if (tempFile != null) {

						// A compressed file left by an earlier attempt is reused instead of
						// compressed again.
						if (!tempFile.exists()) {
							try {
								ImageUtils.getCompressFile(path, tempFile.getAbsolutePath());
							} catch (IOException e) {
								e.printStackTrace();
								tempFile.delete(); // a half-written file would be sent next time
								return null; // the build fails rather than go on without this photo
							}
						}
						if (tempFile != null && tempFile.exists()) {
							HashMap<String, String> datas = new HashMap<String, String>();
							// Index, byte length and file MD5 go with each file for the server to
							// match the upload.
							datas.put("index", Integer.toString(i));
							datas.put("length", Long.toString(tempFile.length()));
							datas.put("md5", MD5Util.toFileMD5(tempFile.getAbsolutePath()));
							String result = Download.getResponseForPostFile(url, datas, tempFile);
							if (!TextUtils.isEmpty(result)) {
								JSONObject object = new JSONObject(result);
								if (object.getBoolean("success")) {
									// The id is saved right after it is recorded, so a run that
									// dies after this photo resumes at the next index.
									mWXBUploadInfo.addPhotoIds(object.getJSONObject("data").getString("_id"));
									// Deletion is deferred to VM exit; the cached file stays
									// usable until then.
									tempFile.deleteOnExit();
									saveUploadProgress();
									
									if (stopBuild)
										return null;
								} else {
									return null; // a photo not uploaded fails the build; its retry resumes here
								}
							} else {
								return null;
							}
						}
						// Sent only for photos with a cache file; a photo whose source is missing
						// gets no id and no progress event. For i = 4 of 10 the percentage is 40 +
						// 50 * 5 / 10 = 65.
						publishProgress((int) STATE_UPLOAD_PHOTOS, i + 1, photosPath.size());
					}

				}
			}
			return mWXBUploadInfo.getPhotoIds();
		}
		
		/**
		 * Posts the album with the mobile number as a one-element JSON array string and, when a
		 * video model is set, the video flag and template. On success the share URL is built from
		 * data.application.public and stored before the album id is returned.
		 */
		private String createAlbum(String customerId) throws JSONException {
			String url = String.format("%scustomer/%s/album", "https://app.photobook.example/", customerId);
			HashMap<String, String> datas = new HashMap<String, String>();
			datas.put("name", mWXBUploadInfo.getTitle());
			datas.put("shop",
					String.format("{\"_id\":%s,\"name\":%s}", JSONObject.quote(mWXBUploadInfo.getShopId()), JSONObject.quote(mWXBUploadInfo.getShopName())));
			datas.put("mobile", String.format("[\"%s\"]", mWXBUploadInfo.getMobile()));
			datas.put("device", mWXBUploadInfo.getDeviceId());
			if (mWXBUploadInfo.getVideoModel() != null) {
				datas.put("video", "true");
				datas.put("template", String.format("{\"_id\":\"%s\",\"name\":\"%s\"}", mWXBUploadInfo.getVideoModel()
						.getId(), mWXBUploadInfo.getVideoModel().getName()));
			}
			String result;
			File file = new File(mWXBUploadInfo.getAvatar());
			if (file.exists()) {
				result = Download.getResponseForPostFile(url, datas, file);
			} else {
				result = Download.getResponseForPost(url, datas);
			}
			if (!TextUtils.isEmpty(result)) {
				JSONObject object = new JSONObject(result);
				if (object.getBoolean("success")) {
					JSONObject albumObject = object.getJSONObject("data");
					String shareDomain = "http://app.photobook.example/";
					String shareUrl = String.format("%sapp/%s", shareDomain, albumObject.getJSONObject("application")
							.getString("public"));
					mWXBUploadInfo.setShareUrl(shareUrl);
					return albumObject.getString("_id");
				}
			}
			return null;
		}
		
		/**
		 * Replaces the share URL only when the response holds a non-empty "url"; network or parse
		 * failures leave it unchanged.
		 */
		private void getShortUrl(String shareUrl) {
			String result;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("url", shareUrl);
			result = Download.getResponseForPost(Constants.SHORT_URL, params);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String url = jsonObject.optString("url");
					if (!TextUtils.isEmpty(url)) {
						mWXBUploadInfo.setShareUrl(url);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Adds the music id to the path when one is set; returns the server's success flag, and
		 * false for an empty response.
		 */
		private boolean buildVAlbum(String customerId, String albumId) throws JSONException {
			
			String url = "";
			if (TextUtils.isEmpty(mWXBUploadInfo.getMusicId())){
				url = String.format("%scustomer/%s/album/%s/application", "http://app.photobook.example/", customerId, albumId);
				
			} else {
				url = String.format("%scustomer/%s/album/%s/music/%s/application", "http://app.photobook.example/", customerId, albumId, mWXBUploadInfo.getMusicId());
			}
			String result;
			if (!TextUtils.isEmpty(url)) {
				result = Download.getResponseForPost(url, null);
				if (!TextUtils.isEmpty(result)) {
					JSONObject object = new JSONObject(result);
					return object.getBoolean("success");
				}
			}
			return false;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mState = values[0];
			switch (mState) {
			case STATE_UPLOAD_PHOTOS:
				mPercent = 40;
				if (values.length > 1) {
					int current = values[1];
					int total = values[2];
					// Integer division: 3 of 7 photos gives 50 * 3 / 7 = 21, so 61.
					mPercent += (50 * current / total);
				}
				break;
			case STATE_CREATE_CUSTOMER:
				mPercent = 10;
				break;
			case STATE_CREATE_ALBUM:
				mPercent = 20;
				break;
			case STATE_GET_SHORT_URL:
				mPercent = 30;
				break;
			case STATE_BUILD_ALBUM:
				mPercent = 90;
				break;
			case STATE_SUCCESS:
				mPercent = 100;
				break;
			case STATE_NO_PERMISSION:
				noPermission();
				break;
			default:
				break;
			}
			
			// Every event, failures included, reaches listeners with the last known percentage.
			updateProgress((short)mState, mPercent);
		}
	}
	
	public int getState() {
		return mState;
	}
	
	/**
	 * Callers joining mid-run can read this, since listeners only hear later events.
	 */
	public int getPercent() {
		return mPercent;
	}
	
	/*
	 *  初始化构建微相册信息：
	 *  load from shared preference
	 */
	public void initWXBUploadInfo(Context context, boolean isVdioModel) {
		// Reloads the saved run for the chosen kind and clears any earlier stop request, so a new
		// build is not cancelled by it; with nothing saved the in-memory run is cleared.
		mContext = context.getApplicationContext();
		stopBuild = false;
		SharedPreferences info = mContext.getSharedPreferences("uploading", Context.MODE_PRIVATE);
		String json = null;
		if (isVdioModel){
			json = info.getString("wdxfailed_info", null);
		} else {
			json = info.getString("wxbfailed_info", null);
		}
		if (json != null) {
			mWXBUploadInfo.setInfoFromJSONString(json);
		} else {
			clearAll();
		}
	}
	
	/**
	 * Removes only the entry for one kind and commits synchronously.
	 */
	public void clearBuildFailedSharedPreference(Context context, boolean isVideo) {
		SharedPreferences pref = context.getSharedPreferences("uploading", Context.MODE_PRIVATE);
		if (isVideo){
			pref.edit().remove("wdxfailed_info").commit();
		} else {
			pref.edit().remove("wxbfailed_info").commit();
		}
		
	}
	
	/**
	 * True only when the restored run is non-empty, buildable and has no video model; otherwise
	 * both the in-memory run and the album entry are dropped.
	 */
	public boolean hasVAlbumToBuild(Context context) {
		if (mWXBUploadInfo != null){
			if (mWXBUploadInfo.isNull() || !mWXBUploadInfo.canBuild() || mWXBUploadInfo.getVideoModel() != null) {
				clearBuildFailedSharedPreference(context, false);
				mWXBUploadInfo.clearAll();
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Mirror of hasVAlbumToBuild for runs that carry a video model.
	 */
	public boolean hasVideoToBuild(Context context) {
		if (mWXBUploadInfo != null){
			if (mWXBUploadInfo.isNull() || !mWXBUploadInfo.canBuild() || mWXBUploadInfo.getVideoModel() == null) {
				clearBuildFailedSharedPreference(context, true);
				mWXBUploadInfo.clearAll();
			} else {
				return true;
			}
		}
		return false;
	}
	
	
	/*
	 *  保存微相册构建的进度信息
	 */
	public void saveUploadProgress() {
		
		// Fixed inputs are written on the first save of a run; later saves only add fields still
		// missing, except the share URL, which is rewritten during the short URL and upload steps
		// so the short form replaces the album URL, and photo ids, which grow during uploads.
		short state = mWXBUploadInfo.getState();
		
		try {
			if(mTempObject == null) {
				mTempObject = new JSONObject();
				mTempObject.put("mobile", mWXBUploadInfo.getMobile());
				mTempObject.put("title", mWXBUploadInfo.getTitle());
				mTempObject.put("avatar", mWXBUploadInfo.getAvatar());
				mTempObject.put("musicid", mWXBUploadInfo.getMusicId());
				if (mWXBUploadInfo.getVideoModel() != null) {
					mTempObject.put("modelid", mWXBUploadInfo.getVideoModel().getId());
					mTempObject.put("modelname", mWXBUploadInfo.getVideoModel().getName());
				}
				
				// photo paths
				ArrayList<ThumbBean> paths = mWXBUploadInfo.getPhotosPath();
				if (paths != null && !paths.isEmpty()) {
					JSONArray array = new JSONArray();
					for (ThumbBean p : paths) {
						array.put(p.getLarge_image_path());
					}
					mTempObject.put("photopaths", array);
				}
			}
			
			// Customer and album ids are written once and never overwritten by later saves.
			if (mTempObject.isNull("customerid") && !TextUtils.isEmpty(mWXBUploadInfo.getCustomerId())) {
				mTempObject.put("customerid", mWXBUploadInfo.getCustomerId());
			}
			
			if (mTempObject.isNull("albumid") && !TextUtils.isEmpty(mWXBUploadInfo.getAlbumId())) {
				mTempObject.put("albumid", mWXBUploadInfo.getAlbumId());
			}
			
			if ((mTempObject.isNull("shorturl") || state == STATE_GET_SHORT_URL || state == STATE_UPLOAD_PHOTOS) 
					&& !TextUtils.isEmpty(mWXBUploadInfo.getShareUrl())) {
				mTempObject.put("shorturl", mWXBUploadInfo.getShareUrl());
			}
			
			if (mTempObject.isNull("photoids")) {
				ArrayList<String> ids = mWXBUploadInfo.getPhotoIds();
				if (ids != null && !ids.isEmpty()) {
					JSONArray array = new JSONArray();
					for (String id : ids) {
						array.put(id);
					}
					mTempObject.put("photoids", array);
				}
			} else if (state == STATE_UPLOAD_PHOTOS) {
				
				JSONArray cArray = mTempObject.optJSONArray("photoids");
				ArrayList<String> ids = mWXBUploadInfo.getPhotoIds();
				// Only an id uploaded since the last save is new; saving again adds nothing.
				if (ids != null && ids.size() > cArray.length()) {
					// With 4 ids saved and 5 in memory, ids[4] is appended.
					String id = ids.get(ids.size() - 1);
					cArray.put(id);
					mTempObject.put("photoids", cArray);
				}
			}
			
			// The state is rewritten on every save so a resumed run starts at the step last
			// entered.
			mTempObject.put("state", state);
			
			SharedPreferences info = mContext.getSharedPreferences("uploading", Context.MODE_PRIVATE);
			// Album and video runs are kept under separate keys, so one kind never overwrites the
			// other's saved progress.
			if (mWXBUploadInfo.getVideoModel() == null){
				info.edit().putString("wxbfailed_info", mTempObject.toString()).commit();
			} else {
				info.edit().putString("wdxfailed_info", mTempObject.toString()).commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/*
	 *  构建微相册的监听器
	 */
	public interface OnUploadVAlbumListener {
		public void onUploadStateChangeListener(short state, int percent);
	}
	
	/**
	 * Add, remove and notification all lock this list, so registering from another thread cannot
	 * race with a notification pass.
	 */
	public ArrayList<OnUploadVAlbumListener> mOnUploadVAlbumListeners=new ArrayList<SolmeNex.OnUploadVAlbumListener>();
	public void addOnUploadVAlbumListener(OnUploadVAlbumListener inf){
		synchronized (mOnUploadVAlbumListeners) {
			mOnUploadVAlbumListeners.add(inf);
		}
	}
	public void removeOnUploadVAlbumListener(OnUploadVAlbumListener inf){
		synchronized (mOnUploadVAlbumListeners) {
			mOnUploadVAlbumListeners.remove(inf);
		}
	}
	
	/**
	 * Called from onProgressUpdate, so listeners run on the main thread while the list lock is
	 * held.
	 */
	private void updateProgress(short state,int percent) {
		synchronized (mOnUploadVAlbumListeners) {
			for(OnUploadVAlbumListener inf :mOnUploadVAlbumListeners) {
				inf.onUploadStateChangeListener(state,percent);
			}
		}
	}
	
	
	public interface OnBuildPermissionListener {
		public void onNoBuildPermission(boolean isVideo);
	}
	
	public void setOnBuildPermissionListener(OnBuildPermissionListener inf) {
		mOnBuildPermissionListener = inf;
	}
	
	/**
	 * Clears the current run, then reports to the single permission listener, if set.
	 */
	private void noPermission() {
		clearAll();
		if (mOnBuildPermissionListener != null) {
			mOnBuildPermissionListener.onNoBuildPermission(mWXBUploadInfo.getVideoModel() != null);
		}
	}
	
	
	/**
	 * Starts the same task as build; whether a video album is made depends on the video model in
	 * the upload info, not on which method is called.
	 */
	public void buildWdx(Context context){
		if (!isBuilding){
			isBuilding = true;
			this.mContext = context.getApplicationContext();
			mState = STATE_PENDING;
			mPercent = 0;
			new UploadInfoTask().execute();
		}
	}
	
	/**
	 * Set by build and buildWdx, cleared in onPostExecute, so it stays true for the task's whole
	 * life.
	 */
	private boolean isBuilding = false;
	/**
	 * Polled between steps and after each uploaded photo; reset only by initWXBUploadInfo.
	 */
	private boolean stopBuild;
	
	/**
	 * Only sets a flag: a network call in progress finishes, and the task stops at its next check.
	 */
	public void stopBuild() {
		stopBuild = true;
	}
	

}
