/*
 * Shows the final upload-and-build screen: it starts the build through the SolmeNex singleton
 * after a network check, and mirrors the build's state and percent on a progress bar. Progress
 * arrives through mListener, which is registered in onResume and removed in onPause, so updates
 * reach the views only while the screen is in front. onResume also redraws from SolmeNex's current
 * state, so progress made while paused is not lost. Share buttons stay blocked until the upload
 * info holds a share URL. Leaving with RESULT_OK, here or from a child screen, is passed back so
 * the earlier steps can close too.
 */
package com.brimelio.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.NetworkUtil;
import com.solmenex.utils.ToastManager;
import com.solmenex.utils.ZoeUtils;
import com.solmenex.view.RectHorizontalProgressBar;

public class BuildWDXActivity extends BaseActivity
{
	private RectHorizontalProgressBar mProgressBar;
	private TextView mLoadingTextView;
	
	/**
	 * Forwards every state change from SolmeNex to updateProgress; the short state widens to int
	 * there.
	 */
	SolmeNex.OnUploadVAlbumListener mListener = new SolmeNex.OnUploadVAlbumListener() {

		@Override
		public void onUploadStateChangeListener(short state, int percent) {
			updateProgress(state, percent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_build_valbum);

		initViews();
		
		// An empty state means no network and nothing is started; "mobile" asks the user about
		// data use first; any other state builds at once.
		String networkState = NetworkUtil.getInstance(this).getNetworkState();
		if(TextUtils.isEmpty(networkState))
		{
			ToastManager.makeToast(this, getString(R.string.solmenex_network_not_found));
		}
		else if(networkState.equals("mobile"))
		{
			show2GDialog();
		}
		else
		{
			SolmeNex.getInstance().buildWdx(this);
		}
	}

	/**
	 * Built once and reused, so repeated STATE_FAILED callbacks re-show one dialog instead of
	 * stacking new ones.
	 */
	private AlertDialog mFailedDialog;
	
	private void showFailedDialog()
	{
		if (mFailedDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("上传失败！请保持您网络畅通后再进行制作");
			builder.setPositiveButton("重试", new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
					// Retry runs the same three-way network check as onCreate, so a retry on
					// mobile data asks again.
					String networkState = NetworkUtil.getInstance(BuildWDXActivity.this).getNetworkState();
					if(TextUtils.isEmpty(networkState))
					{
						ToastManager.makeToast(BuildWDXActivity.this, BuildWDXActivity.this.getString(R.string.solmenex_network_not_found));
					}
					else if(networkState.equals("mobile"))
					{
						show2GDialog();
					}
					else
					{
						SolmeNex.getInstance().buildWdx(BuildWDXActivity.this);
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					setResult(RESULT_OK);
					finish();
				}
			});
			builder.setCancelable(false);
			mFailedDialog = builder.create();
		}
		
		// Showing a dialog on a finishing activity can fail, and an already visible dialog needs
		// no second show.
		if (!mFailedDialog.isShowing() && !isFinishing())
		{
			mFailedDialog.show();
		}
	}

	/**
	 * A new non-cancelable dialog is built on each call, so the user must choose either to
	 * continue on mobile data or to stop.
	 */
	private void show2GDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("检测到您处于2G/3G环境，上传照片需要耗费手机流量，是否继续");
		builder.setPositiveButton("继续制作", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SolmeNex.getInstance().buildWdx(BuildWDXActivity.this);
			}
		});
		builder.setNegativeButton("稍后制作", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Choosing later saves the upload progress before leaving with RESULT_OK, so the
				// steps below this one close as well.
				SolmeNex.getInstance().saveUploadProgress();
				setResult(RESULT_OK);
				finish();
			}
		});
		builder.setCancelable(false);
		
		builder.show();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		SolmeNex.getInstance().removeOnUploadVAlbumListener(mListener);
	}

	/**
	 * The bar takes the percent for every state; the switch then picks the text and visibility.
	 * Success hides the bar, failure opens the retry dialog, no permission leaves at once, and any
	 * other state counts as still building.
	 */
	private void updateProgress(int state, int percent) {
		mProgressBar.setProgress(percent);
		
		switch (state) {
		case SolmeNex.STATE_SUCCESS:
			mProgressBar.setVisibility(View.GONE);
			
			mLoadingTextView.setText("下载我的微动像");
			break;
			
		case SolmeNex.STATE_FAILED:
			showFailedDialog();
			break;
			
		case SolmeNex.STATE_NO_PERMISSION:
			setResult(RESULT_OK);
			ToastManager.makeToast(this, getString(R.string.brimelio_no_permission));
			finish();
			break;

		default:
			mProgressBar.setVisibility(View.VISIBLE);
			mLoadingTextView.setText("正在制作中...");
			break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Pulls the current state before listening again, because callbacks fired while paused
		// were not received.
		updateProgress(SolmeNex.getInstance().getState(), SolmeNex.getInstance().getPercent());
		
		SolmeNex.getInstance().addOnUploadVAlbumListener(mListener);
	}

	private void initViews()
	{
		ImageView avatar = findViewById(R.id.avatar);
		// The in-memory bitmap is preferred; the stored avatar file path is decoded only when no
		// bitmap is held.
		if (SolmeNex.getInstance().getAvatarBitmap() != null)
		{
			avatar.setImageBitmap(SolmeNex.getInstance().getAvatarBitmap());
		}
		else if (!TextUtils.isEmpty(SolmeNex.getInstance().getUploadInfo().getAvatar()))
		{
			avatar.setImageBitmap(BitmapFactory.decodeFile(SolmeNex.getInstance().getUploadInfo().getAvatar()));
		}
		
		TextView nameText = findViewById(R.id.name);
		nameText.setText(SolmeNex.getInstance().getUploadInfo().getTitle());
		
		TextView tips = findViewById(R.id.share_name_tips);
		tips.setText(String.format("你现在就可以将（%s）发送给你的好友！", SolmeNex.getInstance().getUploadInfo().getTitle()));
		
		RelativeLayout openContact = findViewById(R.id.open_contact_layout);
		openContact.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if(TextUtils.isEmpty(SolmeNex.getInstance().getUploadInfo().getShareUrl()))
				{
					ToastManager.makeToast(BuildWDXActivity.this, "微动像地址还未生成，请耐心等待！");
				}
				else
				{
					Intent intent = new Intent(BuildWDXActivity.this, WDXSendContactActivity.class);
					startActivity(intent);
				}
			}
		});
		
		RelativeLayout openWeixin = findViewById(R.id.open_weixin_layout);
		openWeixin.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if(TextUtils.isEmpty(SolmeNex.getInstance().getUploadInfo().getShareUrl()))
				{
					ToastManager.makeToast(BuildWDXActivity.this, "微动像地址还未生成，请耐心等待！");
				}
				else
				{
					// The share text is the share message followed directly by the URL, with no
					// separator added.
					StringBuilder sb = new StringBuilder(String.valueOf(SolmeNex.getInstance().getUploadInfo().getShareMessage()));
					sb.append(SolmeNex.getInstance().getUploadInfo().getShareUrl());
					shareWeixin(sb.toString());
				}
			}
		});
		
		RelativeLayout uploadingLayout = findViewById(R.id.uploading_layout);
		uploadingLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Taps on this area are ignored until the build reports STATE_SUCCESS.
				if(SolmeNex.getInstance().getState() == SolmeNex.STATE_SUCCESS)
				{
					Intent intent = new Intent(BuildWDXActivity.this, WDXShareActivity.class);
					startActivityForResult(intent, Constants.REQUEST_CODE_SHARE);
					// finish right after startActivityForResult means this activity will not
					// receive that result; RESULT_OK closes the steps below it.
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		
		mLoadingTextView = findViewById(R.id.uploading_textview);
		mProgressBar = findViewById(R.id.horizontal_progressbar);
		
		((TextView)findViewById(R.id.build_type_tips)).setText("制作微动像");
		((TextView)findViewById(R.id.send_app_tips)).setText("把微动像发送给谁？");
	}
	
	/**
	 * @param msg
	 *            要分享的文字
	 */
	private void shareWeixin(String msg)
	{
		// When the plugin check fails, ZoeUtils handles it and nothing is shared; otherwise the
		// text goes out as an implicit intent with which set to 0.
		if (!ZoeUtils.checkPluginIsInstall(this))
		{
			ZoeUtils.checkWXBPlugin(this);
		}
		else
		{
			Intent intent = new Intent("com.weixiangben.plugin.SHARE_WECHAT");
			intent.putExtra("which", 0);
			intent.putExtra("msg", msg);
			// Needed so the plugin's screen can run in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("微动像正在生成，是否退出软件！");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// On success the stored failed-build preference and all build data are cleared; on
				// failure only the build data. In every case the build is stopped and the screen
				// closes without setting a result, so the caller gets RESULT_CANCELED.
				if(SolmeNex.getInstance().getState() == SolmeNex.STATE_SUCCESS)
				{
					SolmeNex.getInstance().clearBuildFailedSharedPreference(BuildWDXActivity.this, true);
					SolmeNex.getInstance().clearAll();
				}
				if (SolmeNex.getInstance().getState() == SolmeNex.STATE_FAILED) {
					SolmeNex.getInstance().clearAll();
				}
				
				SolmeNex.getInstance().stopBuild();
				finish();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.setCancelable(false);

		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is passed down with its data, closing this screen in a chain; any other
		// result leaves it open.
		if(resultCode == RESULT_OK)
		{
			setResult(resultCode, data);
			finish();
		}
	}

	
}
