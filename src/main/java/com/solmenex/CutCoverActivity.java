/*
 * Lets the user crop a cover from the avatar picture chosen earlier. SetAvatarCoverTask loads and
 * rotates the picture off the UI thread, then sizes the image view so the image covers the
 * ClipView frame. Each crop, whether for the preview after a touch release or for the Next button,
 * screenshots the whole window and cuts out the clip rectangle shifted by the bars above it. Next
 * saves that crop to a temp file, hands the path and bitmap to SolmeNex and opens the naming
 * screen; RESULT_OK from there is passed back up and this screen closes.
 */
package com.solmenex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.ComUtil;
import com.solmenex.utils.Constants;
import com.solmenex.utils.FileManager;
import com.solmenex.utils.ImageUtils;
import com.solmenex.view.ClipView;
import com.solmenex.view.CutCoverImageView;

import java.io.File;

public class CutCoverActivity extends BaseActivity {

	private CutCoverImageView cutCoverImageView;
	private ImageView previewImageView;
	private String mAvatarPath;

	private SolmeNex solmeNex;
	private Bitmap mCoverBitmap;


	private int screenHeight;
	private int screenWidth;
	private ClipView clipview;
	private RelativeLayout topBar;
	private FrameLayout cutCoverLayout;
	private LinearLayout previewLayout;
	private LinearLayout bottomMenuLayout;
	private RelativeLayout parentLayout;
	/**
	 * Both bar heights are recomputed by getBarHeight on every crop, so they are current even
	 * after the layout changes.
	 */
	private int statusBarHeight = 0;  
    private int titleBarHeight = 0; 
	/**
	 * The crop area spans the full screen width and 350dp in height; height is replaced by the
	 * measured free height once the image loads.
	 */
	private int width;
	private int height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_cut_cover);
		
		Display d = getWindowManager().getDefaultDisplay();
		screenWidth = d.getWidth();  
	    screenHeight = d.getHeight(); 
	    solmeNex = SolmeNex.getInstance();
		// Read once here; SetAvatarCoverTask works from this value.
		mAvatarPath = solmeNex.getUploadInfo().getAvatar();
		parentLayout = findViewById(R.id.parent);
		cutCoverLayout = findViewById(R.id.cut_cover_layout);
		previewImageView = findViewById(R.id.preview_imageview);
		cutCoverImageView = findViewById(R.id.cut_cover_imageview);
		previewLayout = findViewById(R.id.preview_layout);
		bottomMenuLayout = findViewById(R.id.bottom_menu_layout);
		
		cutCoverImageView.setActionEventListerner(new CutCoverImageView.CutActionEventListerner() {
			
			@Override
			public void setScale(float temp, int flag) {
				
			}
			
			@Override
			public void setPosition(int left, int top) {
				
			}
			
			@Override
			public void doActionUp() {
				// Each touch release re-crops a fresh screenshot, so the preview follows the
				// image's new position.
				previewImageView.setImageBitmap(getBitmap());
			}
			
		});
		
		width = screenWidth;
		height = ComUtil.convertDip2Px(this, 350);		
		clipview = findViewById(R.id.clipview);
		cutCoverImageView.setWidthHeight(width , height);
		initViews();
		
		new SetAvatarCoverTask().execute();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initViews() {
		topBar = findViewById(R.id.top_title_layout);
		TextView stepNumber = findViewById(R.id.step_number);
		stepNumber.setText("2");
		TextView stepDesc = findViewById(R.id.step_desc);
		stepDesc.setText(R.string.solmenex_set_valbum_icon);

		RelativeLayout previousLayout = findViewById(R.id.previous_layout);
		RelativeLayout nextLayout = findViewById(R.id.next_layout);

		previousLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CutCoverActivity.this.finish();
			}
		});

		nextLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Long time = Long.valueOf(System.currentTimeMillis());
				// The file name is the temp folder, the current millis and "_cover_temp", so each
				// press of Next writes a new file.
				String path = FileManager.IMAGE_TEMP_PATH + time + "_cover_temp";
				FileManager.makeDirs(FileManager.IMAGE_TEMP_PATH);
				Bitmap bitmap =getBitmap();
				ImageUtils.storeImage(bitmap, new File(path));
				solmeNex.setAvatar(path);
				solmeNex.setAvatarBitmap(bitmap);
				Intent intent = new Intent(CutCoverActivity.this, SetWXBNameActivity.class);				
				startActivityForResult(intent, Constants.REQUEST_CODE_SETNAME);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The result and its data are forwarded, so a caller that closes on RESULT_OK closes
			// as well.
			setResult(resultCode, data);
			finish();
		}
	}

	private Bitmap getBitmap() {
		// Must run before the offset below is computed, because the offset uses both bar heights.
		getBarHeight();
		Bitmap temp = takeScreenShot();
		// When the window gives no drawing cache there is nothing to crop, and null is returned.
		if(temp == null)
			return null;
		// The clip rectangle is taken from a full-window screenshot, so its top is shifted down by
		// the status and title bars, the top bar and the preview above the crop area.
		return Bitmap.createBitmap(temp,clipview.getClipPaddingLeft(),
				statusBarHeight + titleBarHeight + topBar.getHeight() +previewLayout.getHeight()
				+ clipview.getClipPaddingTop(), clipview.getClipWidth(),
				clipview.getClipHeight());
	}

	private void getBarHeight()  
    {  
       Rect frame = new Rect();  
       getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
       statusBarHeight = frame.top; 
           
       int contenttop = getWindow().findViewById(android.R.id.content).getTop();  
       // The content view's top minus the status bar height gives the title bar height; for
       // example 75 minus 50 gives 25.
       titleBarHeight = contenttop - statusBarHeight;   
     } 
	
	private Bitmap takeScreenShot() {
        View v = getWindow().getDecorView();
        // Enabling and building the cache gives a bitmap of the whole decor view, bars included,
        // which is why getBitmap adds the bar heights to the clip top.
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        return v.getDrawingCache();
    }
	
	/**
	 * 加载并显示封面图片
	 */
	private class SetAvatarCoverTask extends AsyncTask<Void, Void, Void>
	{
		
		@Override
		protected Void doInBackground(Void... params) {
			Bitmap temp = ImageUtils.loadByMaxWidth(mAvatarPath,1024);
			// The result is left in a field for onPostExecute, which reads it on the UI thread.
			mCoverBitmap = ImageUtils.getRotateBitmap(mAvatarPath, temp);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// With no avatar path there is nothing to crop: the screen closes below.
			if(mCoverBitmap == null && !TextUtils.isEmpty(mAvatarPath))
				return;
			// The free height between the bars; for example 1920 minus 150, 200 and 400 leaves
			// 1170 pixels.
			int pheight = screenHeight  - topBar.getHeight() - bottomMenuLayout.getHeight() - previewLayout.getHeight();
			cutCoverLayout.getLayoutParams().height = pheight;
			if(TextUtils.isEmpty(mAvatarPath))
			{
				finish();
			} else {
				// A landscape image is fitted to the width; 2000x1000 at width 1080 gives height
				// 540, and if the clip is 700 high the image grows to 700 by 1400 so it still
				// covers the clip.
				if(mCoverBitmap.getWidth() > mCoverBitmap.getHeight()){
					//横图
					cutCoverImageView.getLayoutParams().width = width;
					int h = mCoverBitmap.getHeight() * width / mCoverBitmap.getWidth();
					cutCoverImageView.getLayoutParams().height = h;
					
					if(h < clipview.getClipHeight()){
						cutCoverImageView.getLayoutParams().height = clipview.getClipHeight();						
						int w = clipview.getClipHeight() * mCoverBitmap.getWidth() / mCoverBitmap.getHeight();
						cutCoverImageView.getLayoutParams().width = w;						
					}
				}
				else{
					//竖图情况
					cutCoverImageView.getLayoutParams().height = pheight;
					int w = pheight * mCoverBitmap.getWidth() / mCoverBitmap.getHeight();
					cutCoverImageView.getLayoutParams().width = w;
					
					if(w < clipview.getClipWidth()){
						cutCoverImageView.getLayoutParams().width = clipview.getClipWidth();						
						int h = mCoverBitmap.getHeight() * clipview.getClipWidth() / mCoverBitmap.getWidth();
						cutCoverImageView.getLayoutParams().height = h;
					}
					
				}
				// The view gets the crop area's size, not the image's, while the layout params
				// above carry the image size.
				cutCoverImageView.setWidthHeight(width, pheight);
				cutCoverImageView.setImageBitmap(mCoverBitmap);
				// Fills the preview once at load, before any touch has happened.
				previewImageView.setImageBitmap(getBitmap());
			}
		}
	}
}
