/*
 * Shows an album's photos as a list whose rows hold four thumbnails each, with a full-screen
 * ViewPager over the same photos for previewing. updatePhotoList copies photos into mPhotoList,
 * dropping mp4 items unless the first photo is local, and then refreshes the row adapter, the
 * pager and the footer count once the view exists. The row adapter keeps its own copy of the list,
 * while the pager reads mPhotoList directly. Selection state lives in the host
 * SelectAlbumPhotoActivity: taps on the check marks add or remove photos there, and each redraw
 * asks it which photos are selected. onCreateView must run before onActivityCreated, which sizes
 * the rows and attaches the adapter to the inflated list.
 */
package com.mireno.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmenex.utils.LayoutUtil;
import com.mireno.R;
import com.mireno.bin.Photo;
import com.mireno.imagecache.ImageAsyncTask;
import com.mireno.util.ImageUtils;
import com.mireno.util.LogUtil;

import java.util.ArrayList;

public class SelectAlbumPhotoFragment extends Fragment{

	private ListView mListView;
	private PhotoListAdapter mAdapter;
	private ArrayList<Photo> mPhotoList;
	private ViewPager mImageViewPager;
	private ImagePagerAdapter mImagePagerAdapter;
	private SelectAlbumPhotoActivity mSelectAlbumPhotoActivity;
	private TextView mCountTextView;
	public Boolean isSingle;
	private ImageView mCamera;	
	/**
	 * Row height in pixels is a quarter of the screen width after taking off 10dp, so each cell is
	 * about square. Remote thumbnail URLs use the same value as their size.
	 */
	private int mListItemHeight;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// The right shift by two divides by four and rounds down. For example, a 1080px screen
		// with 10dp at density 3 (30px) gives (1080 - 30) >> 2 = 262px.
		mListItemHeight = (screenWidth - LayoutUtil.GetPixelByDIP(getActivity(), 10)) >> 2;
		// The host must be a SelectAlbumPhotoActivity, or this cast throws. The reference is
		// cached for every selection call below.
		mSelectAlbumPhotoActivity = (SelectAlbumPhotoActivity) getActivity();
		// A list already given to updatePhotoList before this point is kept, not replaced.
		if (mPhotoList == null) {
			mPhotoList = new ArrayList<Photo>();
		}
		updateListView();
		updateCountTextView();
	}
	private void updateCountTextView() {
		if (mAdapter != null) {
			// The footer shows the number of photos, not the number of rows.
			mCountTextView.setText("共" + mAdapter.getPhotoCount() + "张照片");
		}
	}
	
	/**
	 * A null list is ignored. If this runs before the view exists, only mPhotoList is filled, and
	 * onActivityCreated later builds the adapter from it.
	 */
	public void updatePhotoList(ArrayList<Photo> list) {
		if (list!=null) {
			if(mPhotoList==null) {
				mPhotoList = new ArrayList<Photo>();
			} else {
				mPhotoList.clear();
			}
			// Only the first photo decides whether the list counts as local. An empty list counts
			// as not local, and the filter loop then adds nothing.
			boolean islocal = !list.isEmpty() && list.get(0).isLocal();
			if(islocal)
				mPhotoList.addAll(list);
			else {
				for(Photo photo : list) {
					if(!photo.isMp4())
						mPhotoList.add(photo);
				}
			}
			// A non-null list view means onCreateView has run. setPhotoList must come before
			// updateListView because the adapter keeps its own copy.
			if(mListView!=null) {
				mAdapter.setPhotoList(mPhotoList);
				updateListView();
				updateViewPager();
				updateCountTextView();
			}
		}
	}
	/**
	 * The pager adapter is built lazily on the first preview or list change. Later calls rebuild
	 * every page, because getItemPosition returns POSITION_NONE.
	 */
	private void updateViewPager() {
		if(mImagePagerAdapter==null) {
			mImagePagerAdapter = new ImagePagerAdapter();
			mImageViewPager.setAdapter(mImagePagerAdapter);	
		} else {
			mImagePagerAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_photo_fragment, container, false);
		mListView = view.findViewById(R.id.select_photo_listview);
		// The count footer is built in code and added to the list here, before onActivityCreated
		// sets the adapter, so it scrolls below the last row.
		mCountTextView = new TextView(getActivity());
		mCountTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, LayoutUtil.GetPixelByDIP(getActivity(), 45)));
		mCountTextView.setGravity(Gravity.CENTER);
		mCountTextView.setTextSize(15);
		mCountTextView.setTextColor(0xff808080);
		mListView.addFooterView(mCountTextView);
		mImageViewPager = view.findViewById(R.id.image_viewpager);
		mImageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageSelected(int position) {
				// Page positions are indices into mPhotoList, so the activity is told which photo
				// is now shown.
				Photo photo = mPhotoList.get(position);
				mSelectAlbumPhotoActivity.photoViewPagerChanged(photo);
			}
		});
		Button goback = view.findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SelectAlbumPhotoActivity) getActivity()).setTabSelection(SelectAlbumPhotoActivity.FOLDER_FRAGMENT_ID);
			}
		});
		mCamera = view.findViewById(R.id.camera);
		// The camera button is hidden in this screen.
		mCamera.setVisibility(View.GONE);
		return view;
	}
	
	public boolean isViewPagerShowing() {
		return mImageViewPager.getVisibility() == View.VISIBLE;
	}
	public void dismissViewPager() {
		mImageViewPager.setVisibility(View.GONE);
		// Redrawing the grid lets the selection marks reflect any change made while the preview
		// was open.
		updateListView();
	}
	
	/**
	 * The first call creates and attaches the adapter, and later calls only notify it. A changed
	 * list must therefore first reach the adapter through setPhotoList.
	 */
	public void updateListView() {
		if (mPhotoList != null) {
			if (mAdapter == null) {
				mAdapter = new PhotoListAdapter();
				mAdapter.setPhotoList(mPhotoList);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each row holds four consecutive photos, so row r shows photoList indices 4r through 4r+3.
	 */
	private class PhotoListAdapter extends BaseAdapter {

		private ArrayList<Photo> photoList = new ArrayList<Photo>();

		/**
		 * Contents are copied, so the adapter does not follow later changes to the caller's list
		 * until this is called again. A null list keeps the old contents.
		 */
		public void setPhotoList(ArrayList<Photo> list) {
			if(list!=null) {
				photoList.clear();
				photoList.addAll(list);
			}
		}

		public int getPhotoCount() {
			return photoList.size();
		}

		@Override
		public int getCount() {
			// The row count rounds up. For example, 9 photos give 9/4 = 2.25, so 3 rows, with one
			// photo in the last row. Zero photos give zero rows.
			return (int) Math.ceil(photoList.size() / 4f);
		}

		@Override
		public Object getItem(int position) {
			// A row covers up to four photos, so getItem and getItemId return fixed values instead
			// of one item.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A row is inflated only when no recycled view is offered, and its Holder is cached as
			// the view tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.select_local_photo_list_item, null);
				holder.img1 = convertView.findViewById(R.id.img1);
				holder.img2 = convertView.findViewById(R.id.img2);
				holder.img3 = convertView.findViewById(R.id.img3);
				holder.img4 = convertView.findViewById(R.id.img4);
				holder.selected1 = convertView.findViewById(R.id.selected1);
				holder.selected2 = convertView.findViewById(R.id.selected2);
				holder.selected3 = convertView.findViewById(R.id.selected3);
				holder.selected4 = convertView.findViewById(R.id.selected4);
				holder.selectBg1 = convertView.findViewById(R.id.select_img1);
				holder.selectBg2 = convertView.findViewById(R.id.select_img2);
				holder.selectBg3 = convertView.findViewById(R.id.select_img3);
				holder.selectBg4 = convertView.findViewById(R.id.select_img4);
				AbsListView.LayoutParams param = (AbsListView.LayoutParams) convertView.getLayoutParams();
				// The row is inflated with a null parent, so its layout params may be absent. In
				// that case new params with the fixed row height are created.
				if(param!=null)
					param.height = mListItemHeight;
				else {
					param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mListItemHeight);
					convertView.setLayoutParams(param);
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// All four cells are reset and refilled, because a recycled row still carries the
			// previous photos' bitmaps, tags and listeners.
			for (int i = 0; i < 4; i++) {
				ImageView img;
				// 右下选择图片标识
				View selectImage;
				ImageView selected;
				switch (i) {
				case 0: 
					img = holder.img1;
					selectImage = holder.selectBg1;
					selected = holder.selected1;
					break;
				case 1: 
					img = holder.img2;
					selectImage = holder.selectBg2;
					selected = holder.selected2;
					break;
				case 2:
					img = holder.img3;
					selectImage = holder.selectBg3;
					selected = holder.selected3;
					break;
				default: 
					img = holder.img4;
					selectImage = holder.selectBg4;
					selected = holder.selected4;
					break;
				}
				// Clearing the bitmap first stops a recycled cell from briefly showing an earlier
				// photo while the new one loads.
				img.setImageBitmap(null);
				// For example, row 2 and cell 3 give index 2*4+3 = 11.
				final int index = position * 4 + i;
				// Cells past the end of the last row use INVISIBLE rather than GONE, so they keep
				// their space and the remaining cells keep their width.
				if (index >= photoList.size()) {
					img.setOnClickListener(null);
					img.setVisibility(View.INVISIBLE);
					selectImage.setVisibility(View.GONE);
					selected.setVisibility(View.GONE);
				} else {
					img.setVisibility(View.VISIBLE);
					Photo photo = photoList.get(index);
					String path = photo.getPath();
					// Remote photos load a URL sized to the row height, and local photos load from
					// their file path.
					if(!photo.isLocal()) {
						path = ImageUtils.getPhotoUrl(photo, mListItemHeight);
						img.setTag(path);
						ImageAsyncTask task = new ImageAsyncTask(getActivity(), img, photo.getAlbumId());
						if(!task.hasSetImage(path))
							task.execute(path);
					} else {
						img.setTag(path);
						ImageAsyncTask task = new ImageAsyncTask(getActivity(), img, true);
						if(!task.hasSetImage(path))
							task.execute(path);
					}
					// The photo and its overlay are stored on the check view, so the click handler
					// reads them from the view that was tapped.
					selected.setTag(photo);
					selected.setTag(R.id.tag_first, selectImage);
					final ImageView view = selected;
					selected.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Photo tappedPhoto = (Photo) v.getTag();
							View selectImage = (View) v.getTag(R.id.tag_first);
							LogUtil.i(tappedPhoto.getPath());
							if (mSelectAlbumPhotoActivity.containsPhoto(tappedPhoto)) {
								mSelectAlbumPhotoActivity.removePhoto(tappedPhoto);
								selectImage.setVisibility(View.GONE);
								view.setImageResource(R.drawable.photo_unselected_white);
							} else {
								// The marks show only when the activity accepts the photo, because
								// addPhoto can return false.
								if (mSelectAlbumPhotoActivity.addPhoto(tappedPhoto)) {
									selectImage.setVisibility(View.VISIBLE);
									view.setVisibility(View.VISIBLE);
									view.setImageResource(R.drawable.photo_selected_red);
								}
							}
						}
					});
					img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// In single mode, a tap picks the photo at once. Otherwise the preview
							// opens at the same index, which matches because the pager pages over
							// mPhotoList with the same contents.
							if (isSingle) {
								mSelectAlbumPhotoActivity.addPhoto(photoList.get(index));
							} else {
								mImageViewPager.setVisibility(View.VISIBLE);
								updateViewPager();
								mImageViewPager.setCurrentItem(index);
								mSelectAlbumPhotoActivity.showTopNavicate(photoList.get(index));
							}
						}
					});
					// The marks are redrawn from the activity's selection on every bind, so
					// recycled rows show the right state.
					if (mSelectAlbumPhotoActivity.containsPhoto(photo)) {
						selectImage.setVisibility(View.VISIBLE);
						selected.setVisibility(View.VISIBLE);
						selected.setImageResource(R.drawable.photo_selected_red);
					} else {
						selectImage.setVisibility(View.GONE);
						selected.setVisibility(View.VISIBLE);
						selected.setImageResource(R.drawable.photo_unselected_white);
					}
					// 单选模式下，隐藏选择的标签
					if (isSingle) {
						selectImage.setVisibility(View.GONE);
						selected.setVisibility(View.GONE);
					}
				}

			}
			return convertView;
		}

		class Holder {
			public ImageView img1, img2, img3, img4;
			public ImageView selected1, selected2, selected3, selected4;
			public View selectBg1, selectBg2, selectBg3, selectBg4;
		}
	}

	/**
	 * Pages over mPhotoList with one full-size ImageView per photo, sized to the pager.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPhotoList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Every page is rebuilt on notifyDataSetChanged, so pages follow a replaced photo list.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the ImageView returned by instantiateItem. Its bitmap is cleared
			// before the view is removed.
			ImageView iv = (ImageView) object;
			iv.setImageBitmap(null);
			container.removeView(iv);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Photo photo = mPhotoList.get(position);
			ImageView iv = new ImageView(getActivity());
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ViewPager.LayoutParams p = new ViewPager.LayoutParams();
			p.height = ViewPager.LayoutParams.MATCH_PARENT;
			p.width = ViewPager.LayoutParams.MATCH_PARENT;
			iv.setLayoutParams(p);
			// Remote previews ask for a URL sized to the activity's screen width rather than the
			// row height.
			if(!photo.isLocal()) {
				String url = ImageUtils.getPhotoUrl(photo, mSelectAlbumPhotoActivity.screenWidth);
				iv.setTag(url);
				ImageAsyncTask task = new ImageAsyncTask(getActivity(), iv, photo.getAlbumId());
				task.execute(url);
			} else {
				iv.setTag(photo.getPath());
				ImageAsyncTask task = new ImageAsyncTask(getActivity(), iv, false);
				task.execute(photo.getPath());
			}
			container.addView(iv);
			return iv;
		}
	}
}
