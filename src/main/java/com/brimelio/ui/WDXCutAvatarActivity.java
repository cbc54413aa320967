/*
 * Lets the user crop the avatar picked earlier. A background task loads the image, scales the
 * movable CutCoverImageView so it covers the clip frame, and shows a preview of the crop; the
 * preview is refreshed whenever a touch gesture ends. The crop is cut from a screenshot of the
 * window at the ClipView's rectangle, so it depends on the on-screen heights of the views above
 * it. Next saves the crop to a temporary file, stores its path and bitmap on the SolmeNex instance
 * and opens the naming step. A RESULT_OK from that step is passed back and closes this screen.
 */
package com.brimelio.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.utils.ComUtil;
import com.solmenex.utils.Constants;
import com.solmenex.utils.FileManager;
import com.solmenex.utils.ImageUtils;
import com.solmenex.view.ClipView;
import com.solmenex.view.CutCoverImageView;

import java.io.File;

public class WDXCutAvatarActivity extends Activity {
	private CutCoverImageView cutCoverImageView;
	private FrameLayout cutCoverLayout;
	private ImageView previewImageView;
	private ClipView clipview;

	/**
	 * Size given to the cut view: the full screen width, with a height of 350 dp converted to
	 * pixels; onPostExecute later replaces the height.
	 */
	private int width;
	private int height;

	private SolmeNex solmeNex;
	private String mAvatarPath;
	private RelativeLayout parentLayout;
	private LinearLayout previewLayout;
	private LinearLayout bottomMenuLayout;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Both are refilled by getBarHeight before each crop.
	 */
	private int statusBarHeight = 0;
	private int titleBarHeight = 0;
	private Bitmap mCoverBitmap;
	private RelativeLayout topBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_cut_cover);

		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		solmeNex = SolmeNex.getInstance();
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
				// Scaling and moving leave the preview unchanged; it is rebuilt only when the
				// gesture ends.
				previewImageView.setImageBitmap(getBitmap());
			}
		});

		width = screenWidth;
		height = ComUtil.convertDip2Px(this, 350);

		clipview = findViewById(R.id.clipview);

		cutCoverImageView.setWidthHeight(width, height);

		initViews();
		// The image is loaded after the views are found, so onPostExecute can size them.
		new SetAvatarCoverTask().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initViews() {
		topBar = findViewById(R.id.top_title_layout);
		((TextView) findViewById(R.id.step_number)).setText("3");
		((TextView) findViewById(R.id.step_desc)).setText("设置微动像图标");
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
				// 保存裁剪后的图片并进入下一步
				Long time = System.currentTimeMillis();
				// The millisecond timestamp keeps each saved crop under its own name; the file has
				// no extension.
				String path = FileManager.IMAGE_TEMP_PATH + time + "_cover_temp";
				FileManager.makeDirs(FileManager.IMAGE_TEMP_PATH);
				Bitmap bmap = getBitmap();
				ImageUtils.storeImage(bmap, new File(path));
				// Both the file path and the same bitmap object are handed on to the next step.
				solmeNex.setAvatar(path);
				solmeNex.setAvatarBitmap(bmap);
				Intent intent = new Intent(WDXCutAvatarActivity.this, SetWDXNameActivity.class);
				startActivityForResult(intent, Constants.REQUEST_CODE_SETNAME);
			}
		});
		((TextView) findViewById(R.id.build_type_tips)).setText("制作微动像");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked; any RESULT_OK is passed up and this screen closes.
		if (resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}

	private Bitmap getBitmap() {
		// Fills the status and title bar heights for the crop offset below.
		getBarHeight();
		Bitmap bitMap = takeScreenShot();
		// The crop is taken from a screenshot of the whole window. Its top offset adds the status
		// and title bars, the preview and top bar heights to the clip padding, so the layout above
		// the clip frame has to keep exactly those views.
		return Bitmap.createBitmap(bitMap, clipview.getClipPaddingLeft(), statusBarHeight + titleBarHeight
				+ previewLayout.getHeight() + topBar.getHeight() + clipview.getClipPaddingTop(), clipview.getClipWidth(), clipview.getClipHeight());
	}

	private void getBarHeight() {
		// 获取状态栏高度
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible display frame is taken as the status bar height.
		statusBarHeight = frame.top;

		// 获取标题栏高度
		int contenttop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		// The gap between the status bar and the top of the content view is taken as the title
		// bar; with both at 75, the title bar height is 0.
		titleBarHeight = contenttop - statusBarHeight;
	}

	// 获取屏幕截图
	private Bitmap takeScreenShot() {
		// Captures the whole window through the decor view's drawing cache.
		View rootView = getWindow().getDecorView();
		rootView.setDrawingCacheEnabled(true);
		rootView.buildDrawingCache();
		return rootView.getDrawingCache();
	}

	private class SetAvatarCoverTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The image is loaded at most 1024 wide, then passed through getRotateBitmap with its
			// path.
			Bitmap bitmap = ImageUtils.loadByMaxWidth(mAvatarPath, 1024);
			mCoverBitmap = ImageUtils.getRotateBitmap(mAvatarPath, bitmap);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With no avatar path there is nothing to crop: the screen closes below.
			if (mCoverBitmap != null || TextUtils.isEmpty(mAvatarPath)) {
				// The crop area gets the screen height left after the top bar, bottom menu and
				// preview: 1920 - 150 - 200 - 400 = 1170.
				int pheight = screenHeight - topBar.getHeight() - bottomMenuLayout.getHeight()
						- previewLayout.getHeight();
				cutCoverLayout.getLayoutParams().height = pheight;
				if (TextUtils.isEmpty(mAvatarPath)) {
					finish();
				} else {
					// A landscape image fills the width: 1080 wide and 2000x1000 gives 540 high.
					// If the clip height is 800, that is too short, so the height becomes 800 and
					// the width 800*2000/1000 = 1600, and the image still covers the frame.
					if (mCoverBitmap.getWidth() > mCoverBitmap.getHeight()) {// 确保大图显示不带黑边
						cutCoverImageView.getLayoutParams().width = width;
						int cheight = width * mCoverBitmap.getHeight() / mCoverBitmap.getWidth();
						cutCoverImageView.getLayoutParams().height = cheight;
						if (cheight < clipview.getClipHeight()) {
							cutCoverImageView.getLayoutParams().height = clipview.getClipHeight();
							int cWidth = clipview.getClipHeight() * mCoverBitmap.getWidth() / mCoverBitmap.getHeight();
							cutCoverImageView.getLayoutParams().width = cWidth;
						}
					} else {
						cutCoverImageView.getLayoutParams().height = pheight;
						// A portrait image is first sized from the crop area's height, then widened
						// to the clip width if it comes out narrower than that.
						int cWidth = pheight * mCoverBitmap.getWidth() / mCoverBitmap.getHeight();
						cutCoverImageView.getLayoutParams().width = cWidth;
						// With pheight 1170 and a 1000x2000 image, cWidth is 585. If the clip
						// width is 900, the width becomes 900 and the height 2000*900/1000 = 1800.
						if (cWidth < clipview.getClipWidth()) {
							cutCoverImageView.getLayoutParams().width = clipview.getClipWidth();
							int cheight = mCoverBitmap.getHeight() * clipview.getClipWidth()
									/ mCoverBitmap.getWidth();
							cutCoverImageView.getLayoutParams().height = cheight;
						}
					}
					// The cut view is now told the crop area's height instead of the 350 dp it was
					// given in onCreate.
					cutCoverImageView.setWidthHeight(width, pheight);
					cutCoverImageView.setImageBitmap(mCoverBitmap);
					previewImageView.setImageBitmap(getBitmap());
				}
			}
		}
	}
}
