/*
 * Lets the user pick gallery photos or take a new one with the camera, then writes the choice back
 * into the shared upload info's photo list. GetPhotosTask scans the media store off the main
 * thread into photoList, and initPhotoListView then binds it to a list adapter that edits
 * mSelectedPhotoList directly. A full-screen pager previews either the whole gallery or only the
 * selection; unticks made there are parked in mCancelSelected until hideLargeParent applies them.
 * The commit button copies mSelectedPhotoList into mThumbList and finishes with RESULT_OK, and a
 * successful capture does the same with the new photo appended.
 */
package com.solmenex;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.adapter.ImagesPagerAdapter;
import com.solmenex.adapter.SelectPhotoListAdapter;
import com.solmenex.bean.ThumbBean;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.ToastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SelectPhotosActivity extends BaseActivity {

	/**
	 * Used for every media store query, both on the main thread and from the background tasks.
	 */
	private ContentResolver cr;
	/**
	 * Every gallery image found by GetPhotosTask; the same list object backs the list adapter and,
	 * until a preview swaps it, the pager adapter.
	 */
	private ArrayList<ThumbBean> photoList = new ArrayList<ThumbBean>();
	/**
	 * Working selection, seeded from mThumbList in onCreate and handed to the list adapter, which
	 * reads it to draw ticks.
	 */
	private ArrayList<ThumbBean> mSelectedPhotoList = new ArrayList<ThumbBean>();
	private SelectPhotoListAdapter mPhotoListAdapter;

	private ListView mPhotoListView;
	private TextView mFootTextView;
	private Button mCommitBtn;

	private RelativeLayout largeParent;
	private ViewPager viewPager;
	private ImagesPagerAdapter pagerAdapter;
	/**
	 * The upload info's own list; it is only overwritten on commit or after a successful capture,
	 * so leaving any other way keeps the earlier selection.
	 */
	public ArrayList<ThumbBean> mThumbList;
	/**
	 * Tick shown over the preview; its tag carries the ThumbBean currently on screen so the click
	 * handler knows which photo to toggle.
	 */
	private ImageView mSelectedImageView;

	/**
	 * Media store row inserted before the camera launches; the camera writes the picture into it
	 * and ParserImageTask reads it back.
	 */
	private Uri mPhotoUri;
	private String mCameraPhotoFilePath;

	/**
	 * Request code passed with the capture intent.
	 */
	private final static int RESULT_CAPTURE_IMAGE = 1;
	private final static int RESULT_GET_PHOTO_BY_CAMERA = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_photos_activity);

		cr = this.getContentResolver();
		// The camera may outlive this instance (rotation, low memory); its row comes back with it.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("photo_uri");
		}

		mPhotoListView = this
				.findViewById(R.id.select_photo_listview);
		LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(
				R.layout.select_photo_list_footer, null);
		mFootTextView = footer
				.findViewById(R.id.photo_count_textview);
		mPhotoListView.addFooterView(footer);

		// The selection starts from the photos already in the upload info, so reopening this
		// screen keeps earlier picks ticked.
		mThumbList = SolmeNex.getInstance().getUploadInfo().getPhotosPath();
		mSelectedPhotoList.addAll(mThumbList);
		// Must run before the list adapter is built, because its callbacks and the preview button
		// use pagerAdapter and mSelectedImageView.
		initLarge();

		Button preview = this.findViewById(R.id.preview);
		preview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSelectedPhotoList.isEmpty()) {
					ToastManager.makeToast(SelectPhotosActivity.this, "请选择照片");
				} else {
					// Previewing shows only the selected photos; the pager's list is switched from
					// photoList to the selection each time.
					largeParent.setVisibility(View.VISIBLE);
					pagerAdapter.setImageList(mSelectedPhotoList);
					pagerAdapter.notifyDataSetChanged();
					viewPager.setCurrentItem(0);
					// onPageSelected does not run when the pager is already on page 0.
					mSelectedImageView.setTag(mSelectedPhotoList.get(0));
					mSelectedImageView.setImageResource(R.drawable.solmenex_icon_right_red);
				}
			}
		});
		
		mCommitBtn = this.findViewById(R.id.tomake);
		mCommitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing and refilling keeps the same list object, so anything holding the
				// upload info sees the new selection.
				mThumbList.clear();
				mThumbList.addAll(mSelectedPhotoList);
				setResult(RESULT_OK);
				finish();
			}
		});
		
		initViews();
		getPhotoList();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photo_uri", mPhotoUri);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private String countTemplate = "您已经选择了<font color='#4e4e4e'>%d</font>张照片，点击预览大图";

	private void updateCommit() {
		// For example, with 3 photos selected the button reads "(3)确定".
		mCommitBtn.setText(String.format("(%d)确定", mSelectedPhotoList.size()));
	}

	private void initLarge() {
		largeParent = this.findViewById(R.id.large_photo_parent);
		largeParent.setVisibility(View.GONE);

		viewPager = this.findViewById(R.id.viewpager);
		// The pager starts on photoList, which is still empty here; each opening passes it the
		// list to show.
		pagerAdapter = new ImagesPagerAdapter(photoList, this);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// A photo counts as ticked only if it is in the selection and has not been
				// unticked during this preview.
				ThumbBean photo = pagerAdapter.getImageList().get(position);
				mSelectedImageView.setTag(photo);
				if (mSelectedPhotoList.contains(photo)
						&& !mCancelSelected.contains(photo.getImage_path())) {
					mSelectedImageView
							.setImageResource(R.drawable.solmenex_icon_right_red);
				} else {
					mSelectedImageView
							.setImageResource(R.drawable.solmenex_icon_right_gray);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		Button viewpagerGoback = this.findViewById(R.id.viewpager_goback);
		viewpagerGoback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideLargeParent();
			}
		});

		mSelectedImageView = this.findViewById(R.id.selected);
		mSelectedImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unticking does not remove the photo yet, it only records its path; ticking a
				// parked photo first drops that record and skips the add, so no duplicate enters
				// the list.
				ThumbBean photo = (ThumbBean) v.getTag();
				if (photo != null) {
					if (mSelectedPhotoList.contains(photo)
							&& !mCancelSelected.contains(photo.getImage_path())) {
						mSelectedImageView
								.setImageResource(R.drawable.solmenex_icon_right_gray);
						mCancelSelected.add(photo.getImage_path());
					} else {
						if (mCancelSelected.contains(photo.getImage_path())) {
							mCancelSelected.remove(photo.getImage_path());
						}

						if (!mSelectedPhotoList.contains(photo)) {
							// The grid's limit; photos unticked in this preview stay listed until it
							// closes, but no longer count.
							if (mSelectedPhotoList.size() - mCancelSelected.size() >= maxCount) {
								// With maxCount 40: 40 selected and none unticked gives 40 and is
								// refused, while 40 selected with two unticked gives 38 and lets
								// this photo in.
								ToastManager.makeToast(SelectPhotosActivity.this, "最多添加" + maxCount + "张照片");
								return;
							}
							mSelectedPhotoList.add(photo);
						}
						mSelectedImageView
								.setImageResource(R.drawable.solmenex_icon_right_red);
					}
					
				}
			}
		});
	}

	// Image paths deselected in the large preview, applied when it is closed
	private HashSet<String> mCancelSelected = new HashSet<String>();

	/**
	 * Closes the preview and only then drops the unticked photos, refreshing the commit count and
	 * the list ticks; the pager's back button and onBackPressed both come here.
	 */
	private void hideLargeParent() {
		largeParent.setVisibility(View.GONE);

		if (!mCancelSelected.isEmpty()) {
			Iterator<String> iterator = mCancelSelected.iterator();
			while (iterator.hasNext()) {
				String id = iterator.next();
				// The bean is built from the stored string alone, so the removal depends on
				// ThumbBean's equality matching it to the listed bean.
				ThumbBean photo = new ThumbBean(0, id, null);
				mSelectedPhotoList.remove(photo);
			}
			// Cleared so the next preview starts with no pending unticks.
			mCancelSelected.clear();
		}
		updateCommit();
		mPhotoListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open preview first instead of leaving the screen.
		if (largeParent.getVisibility() == View.VISIBLE) {
			hideLargeParent();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Limit handed to the list adapter and checked when ticking inside the preview.
	 */
	private Integer maxCount = 40;

	private void getPhotoList() {
		new GetPhotosTask().execute();
	}

	private void initPhotoListView() {
		// Built once; later calls only refresh, since the adapter already holds the same photoList
		// and selection objects.
		if (mPhotoListAdapter == null) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			int screenWidth = dm.widthPixels;

			mPhotoListAdapter = new SelectPhotoListAdapter(photoList,
					mSelectedPhotoList, SelectPhotosActivity.this, screenWidth);
			mPhotoListView.setAdapter(mPhotoListAdapter);
			mPhotoListAdapter.setMaxCount(maxCount);

			mPhotoListAdapter.setSelectPhotoListerner(new SelectPhotoListAdapter.SelectPhotoListerner() {

				@Override
				public void onSelectPhoto(boolean isSelect, int position) {
					if (isSelect) {
						// Positions index photoList, the list the adapter was built on; the bean
						// itself is added to or removed from the selection.
						mSelectedPhotoList.add(photoList.get(position));
					} else {
						mSelectedPhotoList.remove(photoList.get(position));
					}
					updateCommit();
				}

				@Override
				public void onItemClick(int position) {
					ThumbBean photo = photoList.get(position);
					mSelectedImageView.setTag(photo);
					if (mSelectedPhotoList.contains(photo)) {
						mSelectedImageView
								.setImageResource(R.drawable.solmenex_icon_right_red);
					} else {
						mSelectedImageView
								.setImageResource(R.drawable.solmenex_icon_right_gray);
					}
					largeParent.setVisibility(View.VISIBLE);
					// Tapping a thumbnail pages through the whole gallery from the tapped photo,
					// not just the selection.
					pagerAdapter.setImageList(photoList);
					pagerAdapter.notifyDataSetChanged();
					viewPager.setCurrentItem(position);
				}
			});
		} else {
			mPhotoListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Walks the thumbnail table and hands the cursor to getColumnData, which adds a bean for each
	 * thumbnail whose file exists and whose image row can be read.
	 */
	private void findPhotos() {
		String[] thumbColumns = new String[] { MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.IMAGE_ID,
				MediaStore.Images.Thumbnails.DATA, };
		Cursor thumbCursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				thumbColumns, null, null, null);

		getColumnData(thumbCursor);

		if (thumbCursor != null) {
			thumbCursor.close();
		}
	}

	/**
	 * Returns the thumbnail file for a media image id, or null when no row matches; finally closes
	 * the cursor even after the early return.
	 */
	private String getThumbnailPath(int imageId) {
		Cursor cursor = null;
		try {
			String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = %d";
			// The id is formatted straight into the selection, so 42 gives "image_id = 42", and
			// element 0 is passed as the selection with no bind arguments.
			String[] selectionArgs = new String[] { String.format(selection, imageId) };
			cursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Thumbnails.DATA }, selectionArgs[0],
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void getColumnData(Cursor cur) {

		if (cur.moveToFirst()) {
			while (true) {
				// Column positions follow the projection in findPhotos: thumbnail _ID, IMAGE_ID,
				// DATA.
				int _id = cur.getInt(0);
				int image_id = cur.getInt(1);
				String image_path = cur.getString(2);

				File file = new File(image_path);
				// Rows whose thumbnail file is gone are skipped; each branch advances the cursor
				// itself and leaves the loop at the end.
				if (!file.exists()) {
					if (cur.moveToNext()) {
						continue;
					} else {
						break;
					}
				}

				String[] projection = { MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.DATA };
				// A second query per row fetches the full image's DATA by its media id.
				Cursor image_cursor = cr.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
						MediaStore.Images.ImageColumns._ID + "=" + image_id, null, null);
				if (image_cursor != null) {
					try {
						image_cursor.moveToFirst();
						String thumbnailPath = image_cursor.getString(1);
						ThumbBean thumb = new ThumbBean(image_id, image_path, thumbnailPath);
						photoList.add(thumb);
					} catch (Exception ex) {
						// images without a matching media entry are skipped
					} finally {
						image_cursor.close();
					}
				}

				if (!cur.moveToNext()) {
					break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request returning RESULT_OK starts ParserImageTask, which reads the picture back
		// through mPhotoUri.
		if (resultCode == RESULT_OK) {
			new ParserImageTask().execute();
		}
	}

	private void startCature() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		ContentValues cv = new ContentValues();
		// An empty image row is inserted first so the camera has a content Uri to write into;
		// onSaveInstanceState keeps that Uri across recreation.
		mPhotoUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

		intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION,
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		startActivityForResult(intent, RESULT_CAPTURE_IMAGE);
	}

	private void initViews() {
		TextView actionTitle = findViewById(R.id.top_title);
		actionTitle.setText("添加照片");

		ImageView cameraButton = findViewById(R.id.goback);
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Capture is refused once 40 photos are in the selection, and photos unticked in
				// an open preview still count here.
				if (mSelectedPhotoList.size() >= 40) {
					ToastManager.makeToast(
							SelectPhotosActivity.this,
							getResources().getString(R.string.solmenex_max_40_photos));
				} else {
					startCature();
				}
			}
		});
		cameraButton.setVisibility(View.VISIBLE);

		ImageView rightButton = findViewById(R.id.top_right_button);
		// Closes without copying the selection into mThumbList, so the upload info keeps its
		// earlier photos.
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private class ParserImageTask extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog dialog;

		private String thumbnailPath;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog exists only if the activity was not finishing, which is why onPostExecute
			// null-checks it.
			if (!isFinishing()) {
				dialog = new ProgressDialog(SelectPhotosActivity.this);
				dialog.setMessage(getResources().getString(R.string.solmenex_loading_photo));
				dialog.show();
				dialog.setCancelable(false);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Cursor cursor = null;
			try {
				// Reads the file path and media id from the row the camera wrote to.
				cursor = cr.query(
						mPhotoUri,
						new String[] { MediaStore.Images.ImageColumns.DATA,
								MediaStore.Images.ImageColumns._ID }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					mCameraPhotoFilePath = cursor.getString(0);
					int id = cursor.getInt(1);
					thumbnailPath = getThumbnailPath(id);
					// Without a thumbnail, the full image's path is used in its place.
					if (TextUtils.isEmpty(thumbnailPath)) {
						thumbnailPath = mCameraPhotoFilePath;
					}
					return id;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Null when the row cannot be read; mCameraPhotoFilePath then keeps whatever it held
			// before.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing() && !isFinishing()) {
				dialog.dismiss();
			}

			if (!TextUtils.isEmpty(mCameraPhotoFilePath)) {

				File file = new File(mCameraPhotoFilePath);
				// When the path is set but the file is missing, no toast is shown and the screen
				// stays open.
				if (file.exists()) {
					Uri fileUri = Uri.fromFile(file);
					// Asks the media scanner to index the new file so later gallery queries find
					// it.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							fileUri));
					int imageId = result;
					ThumbBean thumb = new ThumbBean(imageId, thumbnailPath,
							mCameraPhotoFilePath);
					// Bypasses the commit button: the current selection plus the captured photo
					// becomes the upload list and the screen closes with RESULT_OK.
					mThumbList.clear();
					mThumbList.addAll(mSelectedPhotoList);
					mThumbList.add(thumb);
					setResult(RESULT_OK);
					finish();
				}
			} else {
				ToastManager.makeToast(
						SelectPhotosActivity.this,
						getResources().getString(R.string.solmenex_take_photo_error));
			}
		}
	}

	/**
	 * Loads gallery images newest first into photoList, then builds the list and its footer on the
	 * main thread.
	 */
	private class GetPhotosTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(SelectPhotosActivity.this);
			dialog.setMessage(getResources().getString(R.string.solmenex_loading_photo));
			dialog.setCancelable(false);
			if (!isFinishing()) {
				dialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Cursor cursor = null;
			try {
				int sdk = Build.VERSION.SDK_INT;
				// From Jelly Bean on, only JPEGs wider than 200 pixels are listed; older versions
				// take JPEG and PNG with no width filter.
				if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
					cursor = cr.query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media.DATA,
									MediaStore.Images.Media.MIME_TYPE,
									MediaStore.Images.Media.WIDTH },
							"(" + MediaStore.Images.Media.MIME_TYPE
									+ " = 'image/jpeg') and "
									+ MediaStore.Images.Media.WIDTH + " > 200", null,
							MediaStore.Images.Media.DATE_ADDED + " DESC");
				} else {
					cursor = cr.query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media.DATA,
									MediaStore.Images.Media.MIME_TYPE },
							"(" + MediaStore.Images.Media.MIME_TYPE
									+ " = 'image/jpeg' or "
									+ MediaStore.Images.Media.MIME_TYPE + " = 'image/png')",
							null, MediaStore.Images.Media.DATE_ADDED + " DESC");
				}

				if (cursor != null && cursor.moveToFirst()) {
					while (true) {
						String image_path = cursor.getString(0);
						File file = new File(image_path);
						// Files that are missing or at most one byte long are skipped.
						if (!file.exists() || file.length() <= 1) {
							if (cursor.moveToNext()) {
								continue;
							} else {
								break;
							}
						}

						// Gallery beans carry id 0 and the same path in both path arguments.
						ThumbBean thumb = new ThumbBean(0, image_path, image_path);
						photoList.add(thumb);

						if (!cursor.moveToNext()) {
							break;
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing() && !isFinishing()) {
				dialog.dismiss();
			}
			initPhotoListView();

			String footerString = String.format(getResources().getString(
					R.string.solmenex_select_photos_max), photoList.size());
			mFootTextView.setText(footerString);
		}
	}
}
