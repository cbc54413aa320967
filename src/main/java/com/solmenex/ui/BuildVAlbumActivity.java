package com.solmenex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimelio.ui.WDXSendContactActivity;
import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.bean.WXBUploadInfo;
import com.solmenex.ui.share.ShareActivity;
import com.solmenex.utils.NetworkUtil;
import com.solmenex.utils.ToastManager;
import com.solmenex.utils.ZoeUtils;
import com.solmenex.view.RectHorizontalProgressBar;

/**
 * Builds the photo album (SolmeNex.build) and shows its progress; the photo-album twin of
 * BuildWDXActivity. The build goes on from the step saved in the upload info, so a build restored
 * by StartActivity's continue dialog resumes where it stopped. On success the share screen opens
 * and RESULT_OK closes the chain.
 */
public class BuildVAlbumActivity extends BaseActivity {

	private RectHorizontalProgressBar mProgressBar;
	private TextView mLoadingTextView;
	private AlertDialog mFailedDialog;

	/**
	 * Set once this screen has started the build: SolmeNex keeps the state of an earlier build until
	 * build() resets it, and that state must not be taken for this one.
	 */
	private boolean mBuildStarted;

	/**
	 * Kept in a field so onPause removes the same object that onResume added.
	 */
	SolmeNex.OnUploadVAlbumListener mListener = new SolmeNex.OnUploadVAlbumListener() {
		@Override
		public void onUploadStateChangeListener(short state, int percent) {
			updateProgress(state, percent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_build_valbum);
		initViews();
		// Called only in onCreate, so resuming the screen never starts the build again.
		startBuild();
	}

	/**
	 * Builds at once on Wi-Fi, asks first on a mobile network, and offers the retry dialog when
	 * there is no network.
	 */
	private void startBuild() {
		String networkState = NetworkUtil.getInstance(this).getNetworkState();
		// An empty state means no network: a toast and the retry dialog, and no build.
		if (TextUtils.isEmpty(networkState)) {
			ToastManager.makeToast(this, getString(R.string.solmenex_network_not_found));
			showFailedDialog();
		} else if (networkState.equals("mobile")) {
			show2GDialog();
		} else {
			build();
		}
	}

	private void build() {
		// Set before build(), so updateProgress does not drop the updates of this build.
		mBuildStarted = true;
		SolmeNex.getInstance().build(this);
	}

	private void show2GDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.solmenex_dialog_3gtips);
		builder.setPositiveButton(R.string.solmenex_continue_make, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				build();
			}
		});
		builder.setNegativeButton(R.string.solmenex_latter_make, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saved, so StartActivity offers to continue it later.
				SolmeNex.getInstance().saveUploadProgress();
				// RESULT_OK closes the earlier steps as well, just as on success.
				setResult(RESULT_OK);
				finish();
			}
		});
		// Not cancelable, so the user must choose between now and later.
		builder.setCancelable(false);
		builder.show();
	}

	private void showFailedDialog() {
		// Created once and reused, so repeated failures and retries never stack dialogs.
		if (mFailedDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.solmenex_build_error_tips);
			builder.setPositiveButton(R.string.solmenex_retry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A retry goes through the network check again.
					startBuild();
				}
			});
			builder.setNegativeButton(R.string.solmenex_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_OK);
					finish();
				}
			});
			builder.setCancelable(false);
			mFailedDialog = builder.create();
		}
		// isShowing guards against repeated STATE_FAILED callbacks. Nothing is shown once the
		// screen is finishing.
		if (!mFailedDialog.isShowing() && !isFinishing()) {
			mFailedDialog.show();
		}
	}

	private void updateProgress(int state, int percent) {
		// Before that, a stale STATE_SUCCESS from an earlier build would open sharing and close
		// this screen.
		if (!mBuildStarted) {
			return;
		}
		// The bar takes the percent in every state, including success and failure.
		mProgressBar.setProgress(percent);
		switch (state) {
		case SolmeNex.STATE_SUCCESS:
			startActivity(new Intent(this, ShareActivity.class));
			// After success, RESULT_OK closes the earlier steps behind the share screen.
			setResult(RESULT_OK);
			finish();
			break;
		case SolmeNex.STATE_FAILED:
			showFailedDialog();
			break;
		default:
			mLoadingTextView.setText(R.string.solmenex_building);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Callbacks are missed while paused, so the view catches up first.
		updateProgress(SolmeNex.getInstance().getState(), SolmeNex.getInstance().getPercent());
		SolmeNex.getInstance().addOnUploadVAlbumListener(mListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removed here, so a paused or finished screen gets no callbacks.
		SolmeNex.getInstance().removeOnUploadVAlbumListener(mListener);
	}

	private void initViews() {
		WXBUploadInfo info = SolmeNex.getInstance().getUploadInfo();
		ImageView avatar = findViewById(R.id.avatar);
		// The bitmap in memory comes first, then the saved avatar file. With neither, the layout's
		// own image stays.
		if (SolmeNex.getInstance().getAvatarBitmap() != null) {
			avatar.setImageBitmap(SolmeNex.getInstance().getAvatarBitmap());
		} else if (!TextUtils.isEmpty(info.getAvatar())) {
			avatar.setImageBitmap(BitmapFactory.decodeFile(info.getAvatar()));
		}
		((TextView) findViewById(R.id.name)).setText(info.getTitle());
		mLoadingTextView = findViewById(R.id.uploading_textview);
		mProgressBar = findViewById(R.id.horizontal_progressbar);

		// The link exists once the album is created, so it can be sent while the photos upload.
		View.OnClickListener sendListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read again on each click, because the share URL appears only after this screen
				// opened.
				WXBUploadInfo info = SolmeNex.getInstance().getUploadInfo();
				// Both buttons need the URL; while it is empty only a toast shows.
				if (TextUtils.isEmpty(info.getShareUrl())) {
					ToastManager.makeToast(BuildVAlbumActivity.this, getString(R.string.solmenex_valbum_address_not_exist));
				} else if (v.getId() == R.id.open_contact_layout) {
					startActivity(new Intent(BuildVAlbumActivity.this, WDXSendContactActivity.class));
				} else if (!ZoeUtils.checkPluginIsInstall(BuildVAlbumActivity.this)) {
					ZoeUtils.checkWXBPlugin(BuildVAlbumActivity.this);
				} else {
					Intent intent = new Intent("com.weixiangben.plugin.SHARE_WECHAT");
					intent.putExtra("which", 0);
					// The share text is followed directly by the URL, with no separator.
					intent.putExtra("msg", info.getShareMessage() + info.getShareUrl());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		};
		findViewById(R.id.open_contact_layout).setOnClickListener(sendListener);
		findViewById(R.id.open_weixin_layout).setOnClickListener(sendListener);
	}

	/**
	 * Asks first; leaving stops the build, whose progress stays saved for StartActivity to offer.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.solmenex_dialog_valbum_building);
		builder.setPositiveButton(R.string.solmenex_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (SolmeNex.getInstance().getState() == SolmeNex.STATE_FAILED) {
					// No task runs to clear it when it stops.
					SolmeNex.getInstance().clearAll();
				}
				// Every state stops the build; a failed one is also cleared first.
				SolmeNex.getInstance().stopBuild();
				setResult(RESULT_OK);
				finish();
			}
		});
		// Cancel leaves the build running.
		builder.setNegativeButton(R.string.solmenex_cancel, null);
		builder.show();
	}
}
