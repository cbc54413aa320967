/*
 * Fragment listing local photo folders, each row showing the folder name and its first photo as a
 * cover. onCreateView builds the ListView and its footer; onActivityCreated then takes the folders
 * from LocalPhotoManager and sets the adapter. Back and row clicks branch on mFromActivity, and
 * only FROM_SELECT_VIDEO_PHOTO acts, by calling the host SelectAlbumPhotoActivity; the other modes
 * do nothing. Covers come from ImageManager's memory cache, and each cache miss starts a new
 * ImageAsyncTask.
 */
package com.mireno.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mireno.LocalPhotoManager;
import com.mireno.R;
import com.mireno.bin.Folder;
import com.mireno.bin.Photo;
import com.mireno.imagecache.ImageAsyncTask;
import com.mireno.imagecache.ImageManager;
import com.mireno.util.LogUtil;

import java.util.ArrayList;

public class AlbumFragment extends Fragment {
	private ListView mListView;
	private ArrayList<Folder> mFolderList;
	private LocalFolderAdapter mAdapter;
	private TextView mTitle;
	private ImageView mCamera;

	public static final int FROM_SELECT_VIDEO_PHOTO = 0;
	public static final int FROM_SELECT_MOVIE_PHOTO = 1;
	public static final int FROM_SELECT_AVATAR = 2;
	private int mFromActivity;
	
	public String device;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.i("FolderFragment, onActivityCreated");
		// onActivityCreated runs after onCreateView, so mListView is already set when
		// updateListView needs it.
		mFolderList = LocalPhotoManager.getInstance().getFolders();
		updateListView();
	}
	
	private void updateListView() {
		// A null list leaves the ListView without an adapter; the first call creates one and later
		// calls only refresh it.
		if (mFolderList != null) {
			if (mAdapter == null) {
				mAdapter = new LocalFolderAdapter();
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public Folder getFolder(Folder folder) {
		// indexOf relies on Folder.equals, so this returns the list's own instance matching the
		// argument, or null.
		int index = mFolderList.indexOf(folder);
		return (index < 0) ? null : mFolderList.get(index);
	}
	
	public void setFromActivity(int from) {
		mFromActivity = from;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.i("FolderFragment, onCreateView");
		View view = inflater.inflate(R.layout.photo_folder_fragment, container, false); 
		mTitle = view.findViewById(R.id.top_title);
		mTitle.setText("选择照片");
		mCamera = view.findViewById(R.id.camera);
		mCamera.setVisibility(View.GONE);
		Button goback = view.findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mFromActivity) {
				case FROM_SELECT_VIDEO_PHOTO:
					((SelectAlbumPhotoActivity) (getActivity())).folderGoBack();
					break;
				case FROM_SELECT_AVATAR:
					break;
				case FROM_SELECT_MOVIE_PHOTO:
					break;
				}
			}
		});
		
		mListView = view.findViewById(R.id.folder_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The one-pixel footer is added after the list, so folder rows map directly to
				// indexes, and the footer's position opens nothing.
				if (position >= mFolderList.size()) {
					return;
				}
				Folder folder = mFolderList.get(position);
				switch (mFromActivity) {
				case FROM_SELECT_VIDEO_PHOTO:
					((SelectAlbumPhotoActivity) (getActivity())).selectFolder(folder);
					break;
				case FROM_SELECT_AVATAR:
					break;
				case FROM_SELECT_MOVIE_PHOTO:
					break;
				}
			}
		});
		
		View footerView = new View(getActivity());
		// -1 is MATCH_PARENT, so the footer is a full-width line one pixel high under the last
		// row.
		footerView.setLayoutParams(new AbsListView.LayoutParams(-1, 1));
		footerView.setBackgroundColor(0xFFCECDCD);
		// The footer is added here, before onActivityCreated sets the adapter, which ListView
		// requires on versions before API 19.
		mListView.addFooterView(footerView);
		return view;
	}
	
	private class LocalFolderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFolderList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFolderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id because rows have no stable id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				// Inflated without a parent, so the row's root layout parameters from XML are not
				// applied.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.local_folder_item, null);
				holder.cover = convertView.findViewById(R.id.cover);
				holder.name = convertView.findViewById(R.id.name);
				holder.divider = convertView.findViewById(R.id.divider);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			// Only the first row hides its divider, so lines appear only between rows; the reset
			// is needed because views are recycled.
			if (position == 0) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			
			Folder folder = mFolderList.get(position);
			holder.name.setText(folder.getName());
			ArrayList<Photo> photos = folder.getPhotos();
			// Folders with no photos clear the recycled view's previous cover.
			if (photos != null && !photos.isEmpty()) {
				String path = photos.get(0).getPath();
				
				Bitmap bm = ImageManager.getInstance().getCacheBitmap(path);
				
				// Tagging with the path lets a task match its result to a view that may since
				// have been recycled for another row, so a pending load of the row's previous
				// folder does not replace this cover.
				holder.cover.setTag(path);
				if (bm != null && !bm.isRecycled()) {
					holder.cover.setImageBitmap(bm);
				} else {
					// Each miss starts its own task, even when another row is already loading the
					// same path.
					ImageAsyncTask task = new ImageAsyncTask(getActivity(), holder.cover, true);
					task.execute(path);
				}
			} else {
				holder.cover.setImageBitmap(null);
			}
			return convertView;
		}
		
		class Holder {
			ImageView cover;
			TextView name;
			View divider;
		}
	}
}
