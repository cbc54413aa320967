/*
 * Keeps an in-memory index of the device's JPEG and PNG images, grouped into folders by media
 * bucket, behind one shared instance. init stores the application context and calls refresh.
 * refresh empties the photo list and starts a background MediaStore scan. The scan builds its own
 * photo and folder lists and hands them over on the UI thread; the newest photo then becomes
 * mLastPhoto and haveUpdate turns false. getFolders and getPhotos page through the lists, and
 * getNewPhotos uses mLastPhoto as a marker for photos added ahead of it in the newest-first list.
 */
package com.mireno;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import com.mireno.bin.Folder;
import com.mireno.bin.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LocalPhotoManager {
	/**
	 * Maps a bucket id to its Folder so the scan can tell whether a bucket already has one; it is
	 * cleared at the start of each scan.
	 */
	private HashMap<String, Folder> mFolderMap = new HashMap<String, Folder>(); // 文件夹map
	private ArrayList<Folder> mLocalAlbums = new ArrayList<Folder>();// 目录
	/**
	 * Ordered newest first, since the scan sorts by date added; index 0 is the newest photo.
	 */
	private ArrayList<Photo> mLocalPhotos = new ArrayList<Photo>();// 照片
	private ArrayList<Photo> mSelectedPhotos = new ArrayList<Photo>();// 选择的照片
	/**
	 * Returns the live list, so callers change the selection on it directly.
	 */
	public ArrayList<Photo> getSelectedPhotos() {
		return mSelectedPhotos;
	}
	private ArrayList<Photo> mNewPhotos = new ArrayList<Photo>();// 手机新增的照片
	/**
	 * Marker photo: everything before it in mLocalPhotos counts as new. It is set to the newest
	 * photo after each scan that found folders.
	 */
	private Photo mLastPhoto;

	public Photo getLastPhoto() {
		return mLastPhoto;
	}

	public void setLastPhoto(Photo photo) {
		mLastPhoto = photo;
	}

	/**
	 * Starts true and is set false once a scan finishes; nothing here sets it true again.
	 */
	private boolean haveUpdate = true;// 手机相册有无更新
	private Context mContext;
	// 照片查询字段
	private String[] mProjection = { MediaStore.Images.Media._ID,// 0
			MediaStore.Images.Media.BUCKET_ID,// 1
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,// 2
			MediaStore.Images.Media.DISPLAY_NAME,// 3
			MediaStore.Images.Media.DATA, // 4
			MediaStore.Images.Media.DATE_ADDED,// 5
			MediaStore.Images.Media.ORIENTATION };

	private static LocalPhotoManager INSTANCE;

	private LocalPhotoManager() {
	}

	public static LocalPhotoManager getInstance() {
		if (INSTANCE == null) {
			synchronized (LocalPhotoManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new LocalPhotoManager();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * 初始化，当app第一次启动调用
	 * */
	public void init(Context context) {
		// Only the first call takes effect until clear resets mContext. The application context is
		// kept, so no activity is held.
		if (mContext == null) {
			mContext = context.getApplicationContext();
			refresh();
		}
	}

	/** 相册是否有更新 */
	public boolean haveUpdate() {
		return haveUpdate;
	}

	public void refresh() {
		// Does nothing before init.
		if (mContext != null) {
			// The photo list is emptied at once, but the folder list keeps its old contents until
			// the background task finishes and hands over what it found.
			mLocalPhotos.clear();
			new GetLocalFolderTask().execute();
		}
	}

	/**
	 * 重置到最新那一张照片
	 * **/
	public void resetPhoto(boolean work) {
		// Moves the marker to the newest photo only when there is no marker yet or work is true;
		// an empty list leaves the marker as it is.
		if (!mLocalPhotos.isEmpty() && (mLastPhoto == null || work))
			this.mLastPhoto = mLocalPhotos.get(0);
	}

	/**
	 * 看看是否有新增的照片并且获得
	 * */
	public ArrayList<Photo> getNewPhotos() {
		// Returns the photos ahead of the marker. For example, the list [D, C, B, A] with marker B
		// gives index 2 and returns [D, C]. Returns null when there is no marker or indexOf no
		// longer finds it.
		if (mLastPhoto != null) {
			int index = mLocalPhotos.indexOf(mLastPhoto);
			if (index >= 0) {
				ArrayList<Photo> list = new ArrayList<Photo>();
				for (int i = 0; i < index; i++)
					list.add(mLocalPhotos.get(i));
				return list;
			}
		}
		return null;
	}

	/**
	 * 获得相册列表
	 * */
	public ArrayList<Folder> getFolders(int index, int count) {
		if (!mLocalAlbums.isEmpty()) {
			// Clamps count to what remains. With 5 albums, index 3 and count 10, count becomes 2
			// and albums 3 and 4 are returned; an index at or past the end gives an empty list.
			if ((mLocalAlbums.size() - index) < count) {
				count = Math.max(0, mLocalAlbums.size() - index);
			}
			ArrayList<Folder> folders = new ArrayList<Folder>(count);
			for (int i = 0; i < count; i++) {
				folders.add(mLocalAlbums.get(index + i));
			}
			return folders;
		}
		return null;

	}

	/**
	 * 获得相册下照片列表
	 * 
	 * @param index
	 *            从哪里开始
	 * @param count
	 *            最多多少
	 * */
	public ArrayList<Photo> getPhotos(int index, int count) {
		// Returns null while the album list is empty, even if photos are loaded; otherwise it
		// clamps count against the photo list as getFolders does.
		if (!mLocalAlbums.isEmpty()) {
			if ((mLocalPhotos.size() - index) < count) {
				count = Math.max(0, mLocalPhotos.size() - index);
			}
			ArrayList<Photo> photos = new ArrayList<Photo>(count);
			for (int i = 0; i < count; i++) {
				photos.add(mLocalPhotos.get(index + i));
			}
			return photos;
		}
		return null;
	}

    /**
     * The live list, not a copy; each scan clears and refills it in place.
     */
    public ArrayList<Photo> getAllPhotos() {
        return this.mLocalPhotos;
    }

	/**
	 * 获得最新的三张图
	 * */
	public ArrayList<Photo> getLatestThreePhotos() {
		// Takes the first three photos, which are the newest, or fewer if fewer exist.
		ArrayList<Photo> photos = new ArrayList<Photo>(3);
		for (Photo photo : mLocalPhotos) {
			photos.add(photo);
			if (photos.size() >= 3)
				break;
		}
		return photos;
	}

	public void clear() {
		// Clearing mContext lets a later init run again and start a fresh scan.
		mContext = null;
		mSelectedPhotos.clear();
		mFolderMap.clear();
		mLocalAlbums.clear();
		mLocalAlbums.clear();
		mLocalPhotos.clear();
	}

	// 获取手机中所有文件夹例表任务
	private class GetLocalFolderTask extends
			AsyncTask<Void, Void, ArrayList<Folder>> {
		// Photos found by this scan, handed to mLocalPhotos on the UI thread in onPostExecute.
		private ArrayList<Photo> scannedPhotos = new ArrayList<Photo>();

		@Override
		protected ArrayList<Folder> doInBackground(Void... params) {
			Cursor cursor = null;
			try {
				// Each scan builds its folders afresh, so every bucket goes to the new album list.
				mFolderMap.clear();
                // From Jelly Bean on, the width column also drops images 200 pixels wide or
                // narrower; older versions filter by type only. Both queries sort newest first.
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN) {
				    cursor = mContext.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            mProjection,
                            "(mime_type = 'image/jpeg' or mime_type = 'image/png') and width > 200",
                            null,
							MediaStore.Images.Media.DATE_ADDED + " DESC");
                }else{
                    cursor = mContext.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            mProjection,
                            "(mime_type = 'image/jpeg' or mime_type = 'image/png')",
                            null,
                            MediaStore.Images.Media.DATE_ADDED + " DESC");
                }
				// A null or empty cursor falls through to return null, so onPostExecute keeps the
				// old album list.
				if (cursor != null && cursor.moveToFirst()) {
					ArrayList<Folder> scannedAlbums = new ArrayList<Folder>();
					do {
						// Columns are read by their place in mProjection: 0 id, 1 bucket id, 2
						// bucket name, 4 file path, 6 orientation.
						String bucketId = Integer.toString(cursor.getInt(1));
						String filePath = cursor.getString(4);
						// Rows in buckets named tmp_images are skipped, as are rows whose file is
						// not on disk.
						if(!"tmp_images".equals(cursor.getString(2))
								){
                            File file=new File(filePath);
						// 只处理实际存在的图片文件
							if (file!=null&&file.exists()) {
								// The first photo seen in each bucket creates its folder, so
								// folders come out in order of their newest photo.
								if (mFolderMap.containsKey(bucketId)) {
									Photo photo = new Photo();
									photo.setId(Integer
											.toString(cursor.getInt(0)));
									photo.setPath(filePath);
									photo.setOrientation(cursor.getInt(6));
									// Removing before adding drops any earlier entry equal to this
									// photo and puts this one at the end.
									scannedPhotos.remove(photo);
									scannedPhotos.add(photo);
									Folder folder = mFolderMap.get(bucketId);
									ArrayList<Photo> photos = folder.getPhotos();
									photos.remove(photo);
									photos.add(photo);
	
								} else {
									Photo photo = new Photo();
									photo.setId(Integer
											.toString(cursor.getInt(0)));
									photo.setPath(filePath);
									photo.setOrientation(cursor.getInt(6));
									scannedPhotos.remove(photo);
									scannedPhotos.add(photo);
									Folder folder = new Folder();// 创建文件夹
									// The folder path is the parent directory of its first, and
									// newest, file.
									folder.setPath(file.getParentFile().getAbsolutePath());
									folder.setId(bucketId);
									folder.setName(cursor.getString(2));
	
									ArrayList<Photo> photos = new ArrayList<Photo>();
									photos.add(photo);
									folder.setPhotos(photos);
									mFolderMap.put(bucketId, folder);// 键值加入
									scannedAlbums.add(folder);// 加入列表
								}
							}
						}

					}while (cursor.moveToNext());
					
					// This runs on a worker thread, so it fills only this task's lists and folders;
					// the UI thread reads mLocalPhotos and mLocalAlbums.
					return scannedAlbums;
				}

			} finally {
				// The cursor is closed on every path, including when the query or the loop throws.
				if (cursor != null)
					cursor.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Folder> result) {
			super.onPostExecute(result);
			// Runs on the UI thread. The photo list is replaced even when no folders were found,
			// while the albums and the marker change only when folders came back.
			mLocalPhotos.clear();
			mLocalPhotos.addAll(scannedPhotos);
			if (result != null && result.size() > 0) {
				mLocalAlbums.clear();
				mLocalAlbums.addAll(result);
				
				if (!mLocalPhotos.isEmpty())
					mLastPhoto = mLocalPhotos.get(0);
				
			}
			haveUpdate = false;
		}
	}

	public interface OnLocalPotoListener {
		/** 本地照片读取完成 */
		public void onLocalPhotoFinished();

		/** 本地照片更新 */
		public void onLocalPhotoUpdate();
	}

	public ArrayList<Folder> getFolders() {
		return mLocalAlbums;
	}
}
