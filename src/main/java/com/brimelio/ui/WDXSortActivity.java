/*
 * Hosts the photo grid for step 2: a three-column DragGridView backed by GridViewAdapter, an add
 * button that opens WDXSelectPhotoActivity, and a delete button for the tapped item. The adapter
 * holds the current selection, and the next button passes it on as the cover to
 * WDXCutAvatarActivity. A RESULT_OK from that crop step is forwarded to this screen's caller.
 */
package com.brimelio.ui;

import android.app.Activity;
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

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.adapter.GridViewAdapter;
import com.solmenex.bean.ThumbBean;
import com.solmenex.utils.Configure;
import com.solmenex.utils.Constants;
import com.solmenex.utils.ToastManager;
import com.solmenex.view.DragGridView;

import java.util.ArrayList;

/**
 * Step 2: collect and order exactly seven photos and choose one as the cover. The list is shared
 * by reference with SolmeNex, so changes here are seen there.
 */
public class WDXSortActivity extends Activity {

	public static final int NUM_COLUMNS = 3;
	/**
	 * Created empty in onCreate and given to both SolmeNex and the adapter; the delete button
	 * edits it here, and notifyDataSetChanged redraws it.
	 */
	public ArrayList<ThumbBean> mThumbList;
	private DragGridView gridView;
	private GridViewAdapter adapter;
	private ContentResolver cr;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_sort_photo);

		Configure.init(this);

		gridView = findViewById(R.id.gridview);
		gridView.setNumColumns(NUM_COLUMNS);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Taps are ignored while the adapter reports a move in progress; otherwise the
				// tapped item becomes the selection used as the cover.
				if (!adapter.isMoving()) {
					adapter.setSelectPosition(mThumbList.get(position));
					adapter.notifyDataSetChanged();
				}
			}
		});

		mThumbList = new ArrayList<ThumbBean>();
		SolmeNex.getInstance().setPhotosPath(mThumbList);

		initViews();
		findViews();

		// Unless SolmeNex reports isNull, the picker opens straight away on creation.
		if (!SolmeNex.getInstance().isNull()) {
			Intent intent = new Intent(this, WDXSelectPhotoActivity.class);
			startActivityForResult(intent, Constants.REQUEST_CODE_SELECT_PHOTO);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If SolmeNex reports isNull when the screen returns to the foreground, it closes with
		// RESULT_OK.
		if (SolmeNex.getInstance().isNull()) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private void initViews() {
		RelativeLayout actionBar = findViewById(R.id.action_bar);
		actionBar.setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.step_desc)).setText("添加照片");
		((TextView)findViewById(R.id.step_number)).setText("2");

		ImageView deleteButton = findViewById(R.id.delete_photo_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mThumbList && !mThumbList.isEmpty()) {
					ThumbBean thumbBean = adapter.getSelectPosition();
					if (null != thumbBean) {
						// After removing index n, the selection becomes the item now at n, or the
						// new last item when n was last, or nothing once the list is empty.
						// Deleting index 4 of 5 selects index 3; deleting index 2 selects the item
						// that was at 3.
						int n = mThumbList.indexOf(thumbBean);
						mThumbList.remove(n);

						// 如果位置在最后一个位置之后，则重置选择图片！
						if (n > mThumbList.size() - 1) {
							if (mThumbList.isEmpty()) {
								adapter.setSelectPosition(null);
							} else {
								adapter.setSelectPosition(mThumbList.get(mThumbList.size() - 1));
							}
						} else {
							adapter.setSelectPosition(mThumbList.get(n));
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
				// 如果已选择7张照片，则提示“只能添加7张照片”
				if (mThumbList.size() >= 7) {
					ToastManager.makeToast(WDXSortActivity.this, "只能添加7张照片");
					return;
				}

				Intent selectphoto = new Intent(WDXSortActivity.this,
						WDXSelectPhotoActivity.class);
				startActivityForResult(selectphoto, Constants.REQUEST_CODE_SELECT_PHOTO);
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
				// Moving on needs exactly seven photos and a selected cover; the cover's large
				// image becomes the SolmeNex avatar before the crop screen opens.
				if (null != mThumbList && mThumbList.size() == 7) {
					// 然后再根据‘选择图片’结果，设置图片！
					ThumbBean thumbBean = adapter.getSelectPosition();
					if (thumbBean == null) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(WDXSortActivity.this)
								.setMessage("您必须选择一张照片，这张照片将作为相册封面");
						dialog.setNegativeButton("好的", new DialogClickListerner());
						dialog.create().show();
					} else {
						SolmeNex wxb = SolmeNex.getInstance();
						wxb.setAvatar(thumbBean.getLarge_image_path());
						wxb.setPhotosPath(mThumbList);

						Intent intent = new Intent(WDXSortActivity.this,
								WDXCutAvatarActivity.class);
						startActivityForResult(intent, Constants.REQUEST_CODE_CUT_AVATAR);
					}
				} else {
					ToastManager.makeToast(WDXSortActivity.this, "请选择7找照片！");
				}
			}
		});

		View emptyView = findViewById(R.id.grid_empty_layout);
		// The grid shows this layout whenever the adapter has no items.
		gridView.setEmptyView(emptyView);

		((TextView)findViewById(R.id.select_photo_tips)).setText("添加照片制作属于自己的微动像");
		((TextView)findViewById(R.id.build_type_tips)).setText("制作微动像");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both requests act only on RESULT_OK: after the picker the grid is redrawn, and after the
		// crop step the result is forwarded and the screen closes.
		if (resultCode == RESULT_OK) {
			if (requestCode == Constants.REQUEST_CODE_SELECT_PHOTO) {
				adapter.notifyDataSetChanged();
			} else if (requestCode == Constants.REQUEST_CODE_CUT_AVATAR) {
				setResult(resultCode, data);
				finish();
			}
		}
	}

	private void findViews() {
		// Creates the adapter, so it must run after mThumbList exists; the click handlers that
		// read adapter fire only later.
		getColumnData();
	}

	private void getColumnData() {
		adapter = new GridViewAdapter(this, mThumbList);
		gridView.setAdapter(adapter);
	}

	/**
	 * Closes the cover reminder without other action, leaving the user on the grid to pick a
	 * photo.
	 */
	private class DialogClickListerner implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
