/*
 * Lets the user gather photos in a draggable grid, delete or select them, pick one as the avatar
 * and go on to cropping it. The one mThumbList instance is registered with SolmeNex, drawn by
 * GridViewAdapter, trimmed by the delete button and registered again with the avatar path before
 * CutCoverActivity starts. The picker is not opened once the list holds 40 photos. A successful
 * crop result is passed back to the caller, and the screen also closes with RESULT_OK whenever
 * SolmeNex reports isNull on resume.
 */
package com.solmenex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.adapter.GridViewAdapter;
import com.solmenex.bean.ThumbBean;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.Configure;
import com.solmenex.utils.Constants;
import com.solmenex.utils.ToastManager;
import com.solmenex.view.DragGridView;

import java.util.ArrayList;

public class SortActivity extends BaseActivity {
	public static final int NUM_COLUMNS = 3;
	public ArrayList<ThumbBean> mThumbList;
	private ProgressDialog dialog;
	private DragGridView gridView;
	private GridViewAdapter adapter;
	private ContentResolver cr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_sort_photo);

		Configure.init(this);
		gridView = findViewById(R.id.gridview);
		gridView.setNumColumns(NUM_COLUMNS);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while the adapter reports a drag in progress; otherwise the
				// tapped photo becomes the selection later used as the avatar.
				if (!adapter.isMoving()) {
					adapter.setSelectPosition(mThumbList.get(position));
					adapter.notifyDataSetChanged();
				}
			}
		});

		mThumbList = new ArrayList<ThumbBean>();
		// Registers this list with SolmeNex; getColumnData builds the grid adapter on the same
		// instance.
		SolmeNex.getInstance().setPhotosPath(mThumbList);

		// initViews only wires listeners and the empty view; the adapter those listeners use is
		// created by findViews right after, before any click can arrive.
		initViews();
		findViews();

		// When SolmeNex is not in its null state the picker opens at once, and its RESULT_OK comes
		// back through onActivityResult.
		if (!SolmeNex.getInstance().isNull()) {
			Intent intent = new Intent(SortActivity.this, SelectPhotosActivity.class);
			startActivityForResult(intent, Constants.REQUEST_CODE_SELECT_PHOTO);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Backs out to the caller with RESULT_OK each time the screen returns while SolmeNex
		// reports isNull.
		if (SolmeNex.getInstance().isNull()) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void initViews() {
		RelativeLayout actionBar = findViewById(R.id.action_bar);
		actionBar.setVisibility(View.VISIBLE);

		TextView stepDesc = findViewById(R.id.step_desc);
		stepDesc.setText("选择照片");

		ImageView deleteButton = findViewById(R.id.delete_photo_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mThumbList != null && !mThumbList.isEmpty()) {
					ThumbBean selection = adapter.getSelectPosition();
					if (selection != null) {
						// After removal, the selection moves to the photo now at the same index.
						// If the removed photo was last, it moves to the new last photo, or to
						// null once the list is empty. For example, with 3 photos, deleting index
						// 2 selects index 1, while deleting index 0 selects the photo that was at
						// index 1.
						int index = mThumbList.indexOf(selection);
						mThumbList.remove(index);
						if (index > mThumbList.size() - 1) {
							if(mThumbList.isEmpty() == true){
								adapter.setSelectPosition(null);
							}else{
								adapter.setSelectPosition(mThumbList.get(mThumbList.size() - 1));
							}
						} else {
							adapter.setSelectPosition(mThumbList.get(index));
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		deleteButton.setVisibility(View.VISIBLE);

		ImageView rightButton = findViewById(R.id.select_photo_button);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mThumbList.size() >= 40) {
					ToastManager.makeToast(SortActivity.this, getResources().getString(R.string.solmenex_max_40_photos));
				} else {
					Intent intent = new Intent(SortActivity.this, SelectPhotosActivity.class);
					startActivityForResult(intent, Constants.REQUEST_CODE_SELECT_PHOTO);
				}
			}
		});

		RelativeLayout previousLayout = findViewById(R.id.previous_layout);
		RelativeLayout nextLayout = findViewById(R.id.next_layout);
		previousLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nextLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ThumbBean thumbBean = adapter.getSelectPosition();
				// Going on needs a selected photo; without one, a dialog explains this and its
				// only button dismisses it.
				if (null == thumbBean) {
					AlertDialog.Builder dialog = (new AlertDialog.Builder(SortActivity.this))
					.setMessage(getResources().getString(R.string.solmenex_select_photo_for_avatar_tips));
					dialog.setNegativeButton("好的", new DialogClickListerner());
					dialog.create().show();
				} else {
					SolmeNex solmeNex = SolmeNex.getInstance();
					// Stores the avatar's large image path and registers the current list again,
					// including any deletions, before cropping.
					solmeNex.setAvatar(thumbBean.getLarge_image_path());
					solmeNex.setPhotosPath(mThumbList);

					Intent intent = new Intent(SortActivity.this, CutCoverActivity.class);
					startActivityForResult(intent, Constants.REQUEST_CODE_CUT_AVATAR);
				}
			}
		});

		View emptyView = findViewById(R.id.grid_empty_layout);
		// The grid shows this layout in place of items while the list is empty.
		gridView.setEmptyView(emptyView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == Constants.REQUEST_CODE_SELECT_PHOTO) {
				// Only redraws: this activity adds nothing to mThumbList itself, so the refresh
				// shows whatever the instance registered with SolmeNex now holds.
				adapter.notifyDataSetChanged();
			} else if (requestCode == Constants.REQUEST_CODE_CUT_AVATAR) {
				// Passes the crop result and its data straight up to this activity's caller.
				setResult(resultCode, data);
				finish();
			}
		}
	}

	private class DialogClickListerner implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	private void findViews() {
		getColumnData();
	}

	private void getColumnData() {
		adapter = new GridViewAdapter(this, mThumbList);
		gridView.setAdapter(adapter);
	}
}
