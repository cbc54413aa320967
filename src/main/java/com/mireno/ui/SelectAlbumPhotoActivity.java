/*
 * Lets the user pick photos from album folders, one at a time or many, then returns them as
 * server-side photo records through the activity result. The activity hosts two fragments, a
 * folder list and a photo grid, toggled by setTabSelection, and a review pager over
 * mSelectedPhotoList that shares one check-mark view with the grid fragment's own full-screen
 * pager. goback unwinds those layers one at a time before leaving. A confirmed selection goes to
 * WebPhotoTask, which compresses and uploads local photos, reuses any the server already holds by
 * MD5, and finishes the activity when at least one record came back.
 */
package com.mireno.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.utils.FileManager;
import com.solmenex.utils.MD5Util;
import com.mireno.R;
import com.mireno.bin.Folder;
import com.mireno.bin.Photo;
import com.mireno.imagecache.ImageAsyncTask;
import com.mireno.net.Download;
import com.mireno.util.Constants;
import com.mireno.util.ImageUtils;
import com.mireno.util.Utils;
import com.mireno.util.ZoeUtils;
import com.mireno.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAlbumPhotoActivity extends BaseActivity {
	private FragmentManager mFragmentManager;
	public static String SAPTYPE_KEY = "SAPType";
	
	public static final int FOLDER_FRAGMENT_ID = 0; 
	public static final int PHOTO_FRAGMENT_ID = 1; 
	private int mCurrentSelection = -1;
	
	private Button mPreviewButton;
	private Button mToMakeButton;
	private ViewPager mSelectedViewPager;
	private RelativeLayout mViewPagerTopLayout;
	private RelativeLayout mToolbarlayout;
	private TextView mPhotoPositionTextView;
	
	public static int SAPTypeSingle = 0;// Single Select
	public static int SAPTypeMultiple = 1; //Multiple  Select
	public int mSAPType;
	private ArrayList<Photo> mSelectedPhotoList = new ArrayList<Photo>();
	private HashSet<String> mCancelSelected = new HashSet<String>();
	private SelectedViewPagerAdapter mSelectedViewPagerAdapter;
	private ImageView mSelectedImage;
	
	private AlbumFragment mFolderFragment;
	private SelectAlbumPhotoFragment mSelectPhotoFragment;
	
	private WebPhotoTask mTask;
	private ProgressDialog dialog;
	private Boolean stopBuild;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_video_photo);
		mFragmentManager = getSupportFragmentManager();//get the supported fragment manager
		// The mode comes from the launching intent and defaults to single select when the extra is
		// absent.
		mSAPType = getIntent().getIntExtra(SAPTYPE_KEY, SAPTypeSingle);
		
		// initView must run first because updatePreviewText writes to the buttons it looks up.
		initView();
		updatePreviewText();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any running upload and dismisses its dialog before the activity is torn down.
		stop(this);
		super.onDestroy();
	}
	
	private void initView() {
		mPreviewButton = findViewById(R.id.preview);
		mPreviewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSelectedPhotoList != null && !mSelectedPhotoList.isEmpty()) {
					// Opens the review pager at its first page, where every selected photo starts
					// checked in red; for three selected photos the counter reads "1/3".
					mSelectedViewPager.setVisibility(View.VISIBLE);
					mViewPagerTopLayout.setVisibility(View.VISIBLE);
					mSelectedViewPagerAdapter.notifyDataSetChanged();
					mSelectedViewPager.setCurrentItem(0);
					mSelectedImage.setTag(mSelectedPhotoList.get(0));
					mSelectedImage.setImageResource(R.drawable.icon_right_red);
					mSelectedImage.setAdjustViewBounds(true);
					mPhotoPositionTextView.setText((mSelectedViewPager.getCurrentItem() + 1) + "/" + mSelectedPhotoList.size());
				}
			}
		});
		
		mToMakeButton = findViewById(R.id.tomake);
		mToMakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedPhotoList != null && !mSelectedPhotoList.isEmpty()) {
					// Uploads the whole current selection; single-select mode hides this toolbar,
					// so there the upload is started by addPhoto instead.
					webPhotoExecute(SelectAlbumPhotoActivity.this, mSelectedPhotoList);
				}
			}
		});
		
		mSelectedViewPager = findViewById(R.id.selected_viewpager);
		mSelectedViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Photo photo = mSelectedPhotoList.get(position);
				SelectAlbumPhotoActivity.this.mPhotoPositionTextView.setText(position + 1 + "/" + mSelectedPhotoList.size());
				mSelectedImage.setTag(photo);
				// Photos unchecked during review only go into mCancelSelected, so the mark is gray
				// for them until goback applies the removals.
				if (mCancelSelected.contains(photo.getId())) {
					mSelectedImage.setImageResource(R.drawable.icon_right_gray);
				} else {
					mSelectedImage.setImageResource(R.drawable.icon_right_red);
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		mSelectedViewPagerAdapter = new SelectedViewPagerAdapter();
		mSelectedViewPager.setAdapter(mSelectedViewPagerAdapter);
		
		mToolbarlayout = findViewById(R.id.bottom_layout);
		mViewPagerTopLayout = findViewById(R.id.viewpager_top_layout);
		mPhotoPositionTextView = findViewById(R.id.photo_position);
		mSelectedImage = findViewById(R.id.selected);
		Button viewpagerGoback = findViewById(R.id.viewpager_goback);
		viewpagerGoback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goback();
			}
		});
		
		mSelectedImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check-mark view is shared: with the grid fragment's pager open it toggles
				// the real selection, otherwise it toggles the pending cancellations of the review
				// pager.
				Photo photo = (Photo) v.getTag();
				if (mSelectPhotoFragment.isViewPagerShowing()) {
					if (containsPhoto(photo)) {
						removePhoto(photo);
						mSelectedImage.setImageResource(R.drawable.icon_right_gray);
					} else {
						if (addPhoto(photo)) {
							mSelectedImage.setImageResource(R.drawable.icon_right_red);
						}
					}
				} else {
					if (mCancelSelected.contains(photo.getId())) {
						mCancelSelected.remove(photo.getId());
						mSelectedImage.setImageResource(R.drawable.icon_right_red);
					} else {
						mCancelSelected.add(photo.getId());
						mSelectedImage.setImageResource(R.drawable.icon_right_gray);
					}
				}
			}
		});

		mFolderFragment = new AlbumFragment();// 最开始默认显示第一个页卡
		mSelectPhotoFragment = new SelectAlbumPhotoFragment();
		// Both fragments are added once and only shown or hidden later, so each keeps its state
		// while the user switches between folders and photos.
		mSelectPhotoFragment.isSingle = mSAPType == SAPTypeSingle;
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.add(R.id.content_layout, mFolderFragment);
		transaction.add(R.id.content_layout, mSelectPhotoFragment);
		// mCurrentSelection stays -1 here, so the first setTabSelection call always performs its
		// transaction, even for the folder tab.
		transaction.hide(mSelectPhotoFragment).show(mFolderFragment).commit();
		
		// Single-select mode has no review or confirm step, so the check mark and the bottom
		// toolbar are hidden.
		if (mSAPType == SAPTypeSingle) {
			mSelectedImage.setVisibility(View.GONE);
			mToolbarlayout.setVisibility(View.GONE);
		}
	}
	
	private void updateCommit(){
		// Shows the selection count on the preview button, for example 2 for two selected photos.
		mPreviewButton.setText(String.format("预览(%d)", mSelectedPhotoList.size()));
	}
	
	@Override
	public void onBackPressed() {
		boolean back = goback();
		if (back) {
			super.onBackPressed();
		}
	}
	
	public void photoViewPagerChanged(Photo photo) {
		if (containsPhoto(photo)) {
			mSelectedImage.setImageResource(R.drawable.icon_right_red);
		} else {
			mSelectedImage.setImageResource(R.drawable.icon_right_gray);
		}
		mSelectedImage.setTag(photo);
	}
	
	public void folderGoBack() {
		boolean back = goback();
		if (back) {
			finish();
		}
	}
	
	/**
	 * Closes the innermost open layer and returns true only when nothing was left to close and the
	 * folder list is current; callers then finish or fall back to the default back action.
	 */
	private boolean goback(){
		boolean back = true;
		if (mSelectPhotoFragment.isViewPagerShowing()) {
			mSelectPhotoFragment.dismissViewPager();
			mViewPagerTopLayout.setVisibility(View.GONE);
			updatePreviewText();
			if (mSAPType != SAPTypeSingle) {
				mToolbarlayout.setVisibility(View.VISIBLE);
			}
			back = false;
		} else if (mSelectedViewPager.getVisibility() == View.VISIBLE) {
			mSelectedViewPager.setVisibility(View.GONE);
			mViewPagerTopLayout.setVisibility(View.GONE);
			if (!mCancelSelected.isEmpty()) {
				// Removes each cancelled id from the selection by matching list entries through
				// Photo.equals against a photo carrying only that id; with selection [A, B, C] and
				// B cancelled, the list becomes [A, C] and the button shows 2.
				Iterator<String> iterator = mCancelSelected.iterator();
				while(iterator.hasNext()) {
					String id = iterator.next();
					Photo photo = new Photo();
					photo.setId(id);
					mSelectedPhotoList.remove(photo);
				}
				updatePreviewText();
				mCancelSelected.clear();
				mSelectedViewPagerAdapter.notifyDataSetChanged();
				// The grid fragment is told to refresh so its check marks match the reduced
				// selection.
				mSelectPhotoFragment.updateListView();
			}
			back = false;
		} else {
			if (mCurrentSelection == PHOTO_FRAGMENT_ID) {
				back = false;
				setTabSelection(FOLDER_FRAGMENT_ID);
			}
		}
		return back;
	}

	public void showTopNavicate(Photo photo) {
		mToolbarlayout.setVisibility(View.GONE);
		mViewPagerTopLayout.setVisibility(View.VISIBLE);
		mPhotoPositionTextView.setText("选择照片");
		mSelectedImage.setTag(photo);
		// Decides the mark color by list membership, the same test containsPhoto uses.
		if (mSelectedPhotoList.contains(photo)) {
			mSelectedImage.setImageResource(R.drawable.icon_right_red);
		} else {
			mSelectedImage.setImageResource(R.drawable.icon_right_gray);
		}
	}

	public void selectFolder(Folder folder) {
		// The fragment is normally already created by initView; the null check only guards a call
		// that comes before it.
		if (mSelectPhotoFragment == null) {
			mSelectPhotoFragment = new SelectAlbumPhotoFragment();
		}
		mSelectPhotoFragment.updatePhotoList(folder.getPhotos());
		setTabSelection(PHOTO_FRAGMENT_ID);//display the fragment at the position 1
	}
	
	public void selectVAlbumPhoto() {
		if (mSelectPhotoFragment == null) {
			mSelectPhotoFragment = new SelectAlbumPhotoFragment();
		}
	}

	/**
	 * Always returns true and does not check for duplicates, so callers must test containsPhoto
	 * first. While the fragment's pager is open the count is left stale, and goback refreshes it
	 * on close.
	 */
	public boolean addPhoto(Photo photo) {
		mSelectedPhotoList.add(photo);
		if (!mSelectPhotoFragment.isViewPagerShowing()) {
			updatePreviewText();
		}
		if (mSAPType == SAPTypeSingle) {
			// In single-select mode picking a photo immediately starts the upload of the
			// one-element list.
			webPhotoExecute(this, mSelectedPhotoList);
		}
		return true;
	}
	
	private void updatePreviewText() {
		updateCommit();
		// The confirm button gets the same background whatever the count, including zero.
		mToMakeButton.setBackgroundResource(R.drawable.shap_red_bg_with_corner);
	}

	public void removePhoto(Photo photo) {
		mSelectedPhotoList.remove(photo);
		updatePreviewText();
	}
	
	public boolean containsPhoto(Photo photo) {
		return mSelectedPhotoList.contains(photo);
	}
	
	
	public void setTabSelection(int position) {
		// Repeated selection of the current tab is ignored; an unknown position is recorded, but
		// the transaction opened for it is never committed.
		if (mCurrentSelection != position) {
			mCurrentSelection = position;
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			switch (position) {
			case FOLDER_FRAGMENT_ID:
				transaction.hide(mSelectPhotoFragment).show(mFolderFragment).commit();
				break;
			case PHOTO_FRAGMENT_ID:
				transaction.hide(mFolderFragment).show(mSelectPhotoFragment).commit();
				break;
			default:
				break;
			}
		}
	}
	
	private class SelectedViewPagerAdapter extends PagerAdapter {
		/**
		 * True only between notifyDataSetChanged and the next instantiateItem, so pages are forced
		 * to rebuild once per data change and compared normally otherwise.
		 */
		private boolean notify;
		
		@Override
		public int getCount() {
			return mSelectedPhotoList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			View view = (View) object;
			ImageView imageView = view.findViewById(R.id.photo_image);
			// The bitmap is cleared before the page is removed so the discarded view no longer
			// references the decoded image.
			imageView.setImageBitmap(null);
			container.removeView(view);
		}

		@Override
		public int getItemPosition(Object object) {
			return notify ? POSITION_NONE : super.getItemPosition(object);
		}

		/**
		 * The flag is set before super runs, so the pages present during that call all report
		 * POSITION_NONE and are rebuilt.
		 */
		@Override
		public void notifyDataSetChanged() {
			notify = true;
			super.notifyDataSetChanged();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The first page rebuilt after a notify clears the flag, ending the forced
			// POSITION_NONE answers.
			notify = false;
			View view = LayoutInflater.from(SelectAlbumPhotoActivity.this).inflate(R.layout.selected_photo_viewpager_item, null);
			ImageView imageView = view.findViewById(R.id.photo_image);
			Photo photo = mSelectedPhotoList.get(position);
			
			if (photo == null) {
				// A null entry yields no page view and nothing is added to the container.
				view = null;
			} else {
				if (!photo.isLocal()) {
					// Remote photos load from a URL sized to the screen width; the tag lets the
					// loading task match its result to this view.
					String url = ImageUtils.getPhotoUrl(photo, screenWidth);
					imageView.setTag(url); // mark this imageview
					ImageAsyncTask task = new ImageAsyncTask(SelectAlbumPhotoActivity.this, imageView, photo.getAlbumId());
					task.execute(url);
				} else {
					imageView.setTag(photo.getPath());
					ImageAsyncTask task = new ImageAsyncTask(SelectAlbumPhotoActivity.this, imageView, false);
					task.execute(photo.getPath());
				}
				container.addView(view);
			}
			return view;
		}
	}

	public void webPhotoExecute(Context context, ArrayList<Photo> photos) {
		// Each call builds a new task and replaces the mTask reference, which is the only task
		// stop can cancel.
		mTask = new WebPhotoTask(context, photos);
		mTask.execute();
	}

	/**
	 * Sets the shared stop flag that the upload loop checks between steps. The running task is
	 * also cancelled with interrupt, so its onPostExecute never runs and its progress dialog is
	 * dismissed here.
	 */
	public void stop(Context context) {
		stopBuild = true;
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		Utils.removeCookieStore(context);
	}

	private class WebPhotoTask extends AsyncTask<Void, Integer, Void> {
		private ArrayList<Photo> mPhotos;
		private ArrayList<Photo> mWebPhotos;
		private Context context;

		private int currentIndex;

		public WebPhotoTask(Context context, ArrayList<Photo> photos) {
			mPhotos = photos;
			mWebPhotos = new ArrayList<Photo>();
			// Clears any earlier stop request so the new upload can run, since stopBuild is shared
			// by all tasks of this activity.
			stopBuild = false;

			// The background code keeps the application context rather than the activity.
			this.context = context.getApplicationContext();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is stored in the shared field so stop can dismiss it if the task is
			// cancelled.
			dialog = new ProgressDialog(SelectAlbumPhotoActivity.this);
			dialog.setMessage("正在同步照片到云端");
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A JSONException from a server response ends the loop early; photos gathered
				// before it are still delivered by onPostExecute.
				if (!stopBuild) {
					uploadSrcPhotos(context);
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// The result is only set and the activity finished when at least one photo came back.
			// If nothing came back, the user stays on the screen with the selection intact, except
			// in single-select mode, where the photo is dropped so the next pick goes alone.
			if (mWebPhotos.size() != 0) {
				// The launching intent is reused as the result, carrying the server photo records
				// and the selection mode.
				Intent intent = getIntent();
				intent.putExtra("photos", mWebPhotos);
				intent.putExtra(SAPTYPE_KEY, mSAPType);
				SelectAlbumPhotoActivity.this.setResult(RESULT_OK, intent);
				finish();
			} else if (mSAPType == SAPTypeSingle) {
				mSelectedPhotoList.clear();
			}
		}

		private boolean uploadSrcPhotos(Context context) throws JSONException {
			// An empty or null list returns at once, so onPostExecute finds no photos and the
			// activity stays open.
			if (mPhotos == null || mPhotos.isEmpty()) {
				return false;
			}
			String url = String.format("%sphoto", Constants.APP_HOST);
			// The retry counter is shared across the whole loop and never reset per photo:
			// starting at 1, two failed posts raise it to 3, after which a failed response skips
			// its photo and an empty response ends the loop.
			int tryCount = 1;
			for (int i = 0; i < mPhotos.size(); i++) {
				if (stopBuild) {
					return false;
				} else {
					currentIndex = i;
				}
				Photo photo = mPhotos.get(i);
				if (!photo.isLocal()) {
					// Photos already on the server are passed through unchanged.
					mWebPhotos.add(photo);
				} else {
					String path = photo.getPath();
					File srcFile = new File(path);
					// The compressed copy goes to a temp file named by the MD5 of the source path,
					// so an existing copy is reused instead of being compressed again; a missing
					// source file makes the photo skipped.
					File fakeDest = getTempFile(srcFile);
					if (fakeDest == null) {
						continue;
					}
					if (!fakeDest.exists()) {
						try {
							ImageUtils.getCompressFile(path,
									fakeDest.getAbsolutePath());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// A failed compression stops the whole upload rather than skipping the photo.
					if (!fakeDest.exists()) {
						return false;
					}
					// The MD5 of the original file, not of the compressed copy, is what the server
					// is queried with and sent alongside the upload.
					String md5 = MD5Util.toFileMD5(srcFile.getAbsolutePath());
					Photo uPhoto = checkPhoto(md5);
					if (uPhoto == null) {
						// The stop flag is checked again before and after the slow network calls
						// so a cancel takes effect mid-photo.
						if (stopBuild) {
							return false;
						}
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("length",
								Long.toString(fakeDest.length()));
						params.put("md5", md5);
						String response = Download
								.getResponseForPostFile(url, params, fakeDest).getResult();
						if (!TextUtils.isEmpty(response)) {
							if (stopBuild) {
								return false;
							}
							JSONObject json = new JSONObject(response);
							boolean success = json.getBoolean("success");
							if (success) {
								// The temp copy is kept until the JVM exits, and only after a
								// successful upload.
								fakeDest.deleteOnExit();
								JSONObject webPhotoObject = json
										.optJSONObject("data");
								
								Photo webPhoto =  Photo.getPhotoFromJsonObject(webPhotoObject);
								mWebPhotos.add(webPhoto);
							} else {
								if (tryCount < 3) {
									// A network type of -1 ends the loop instead of retrying.
									if (ZoeUtils.getNetworkType(context) == -1) {
										return false;
									}
									// Decrementing i makes the loop retry the same photo on its
									// next pass.
									i--;
									tryCount++;
								}
							}
						} else {
							if (tryCount < 3) {
								if (ZoeUtils.getNetworkType(context) == -1) {
									return false;
								}
								i--;
								tryCount++;
							} else {
								return false;
							}
						}
					} else { // check photo return one photo
						mWebPhotos.add(uPhoto);
					}
				}
				// During a retry i has been decremented, so the progress reported is that of the
				// previous photo; onProgressUpdate does nothing with it.
				publishProgress((i + 1), mPhotos.size());
			}
			return true;
		}

		private Photo checkPhoto(String md5) {
			// Returns the first record of the server's data array for this MD5, or null on an
			// empty response, a false success flag, an empty array or unparsable JSON; null makes
			// the caller upload the file.
			Photo uPhoto = null;
			String url = String.format("%sphoto", Constants.APP_HOST);


			HashMap<String, String> params = new HashMap<String, String>();
			// The filter is sent as a JSON object string in the query parameter, for example
			// {"md5":"<hash>"}.
			params.put("query", String.format("{\"md5\":\"%s\"}", md5));
			String response = Download.getResponseForGet(url, params)
					.getResult();
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject json = new JSONObject(response); // get check
																// photo
																// response
					boolean success = json.optBoolean("success");
					if (success) {
						JSONArray dataArrayObject = json.optJSONArray("data"); // get
																			// data
																			// array
						if (dataArrayObject != null
								&& dataArrayObject.length() > 0) { // array length
																// is > 0
							JSONObject dataObject = dataArrayObject
									.optJSONObject(0);		
							uPhoto = Photo.getPhotoFromJsonObject(dataObject);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return uPhoto;
		}

		private File getTempFile(File srcFile) {
			// Returns null unless the source exists and is a regular file, and creates the temp
			// directory before naming the file.
			File fakeDest = null;
			if (srcFile.exists() && srcFile.isFile()) {
				String path = FileManager.IMAGE_TEMP_PATH
						+ MD5Util.toMD5(srcFile.getAbsolutePath()) + ".jpg";
				FileManager.makeDirs(FileManager.IMAGE_TEMP_PATH);
				fakeDest = new File(path);
			}
			return fakeDest;
		}
	}
}
