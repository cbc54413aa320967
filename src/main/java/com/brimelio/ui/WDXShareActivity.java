/*
 * Shows the finished result's title and avatar and offers share targets: a web download page, two
 * chat shares through a plugin, SMS, Weibo, QQ, a QR-code screen and the system share sheet. The
 * share URL and message come from the intent or from the SolmeNex upload info. When the intent
 * supplies a URL, a background task may replace it with a short URL returned by a server. Image
 * targets get a file from one of two createSharedImage overloads: a QR code with the avatar in its
 * centre, or a 700-pixel-wide card of photo, QR code and message laid out by the inner TextUtil.
 * The back key is ignored, so the user leaves through the bottom layout or a successful result
 * from the web page.
 */
package com.brimelio.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.text.ShortMessage;

import com.google.zxing.WriterException;
import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.net.Download;
import com.solmenex.ui.BaseActivity;
import com.mireno.WXBWebActivity;
import com.solmenex.ui.share.QQActivity;
import com.solmenex.ui.share.QcodeActivity;
import com.solmenex.ui.share.WeiboActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.ImageUtils;
import com.solmenex.utils.MD5Util;
import com.solmenex.utils.ZoeUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WDXShareActivity extends BaseActivity implements View.OnClickListener {
	private TextView mCompleteText;
	private RelativeLayout mCompleteLayout;
	private String mAvatarPath;
	private Bitmap mAvatarBitmap;
	private String mTitle;
	/**
	 * Text targets send mShareMessage and mShareUrl joined with nothing between them;
	 * GetShortUrlTask may overwrite mShareUrl from its worker thread.
	 */
	private String mShareMessage,mShareUrl;
	/**二维码的宽度*/
	private int mQrcodeWidth;
	/**
	 * Cache for the composite share image: once set, createSharedImage(imagePath, url, message)
	 * returns its path and ignores its arguments, so Weibo and QQ get the same file for the life
	 * of the activity.
	 */
	private File mShareTempFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.solmenex_share);
		// initData must run first, because initViews reads mAvatarPath.
		initData();
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 屏蔽Back键
	 */
	@Override
	public void onBackPressed() {

	}

	// 初始化数据
	private void initData() {
		mShareMessage = SolmeNex.getInstance().getUploadInfo()
				.getShareMessage();
		// Clicks made before GetShortUrlTask finishes still use this long URL, since the field
		// changes only when a usable reply arrives.
		mShareUrl = getIntent().getStringExtra("share_url");
		if(TextUtils.isEmpty(mShareUrl)){
			mShareUrl = SolmeNex.getInstance().getUploadInfo().getShareUrl();
		}else{
			//获取短链接！
			new GetShortUrlTask().execute();
		}
		// A non-empty path makes initViews load the avatar asynchronously and makes the Weibo and
		// QQ branches pass an empty photo path, which yields the QR-only image.
		mAvatarPath = getIntent().getStringExtra("share_avatar_path");
	}

	// 初始化视图
	private void initViews() {
		mCompleteText = findViewById(R.id.complete_textview);
		mCompleteLayout = findViewById(R.id.bottom_layout);
		mCompleteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the upload info and closes the screen; with the back key ignored, this is
				// the user's own way out.
				SolmeNex.getInstance().getUploadInfo().clearAll();
				finish();
			}
		});

		findViewById(R.id.download).setOnClickListener(this);
		findViewById(R.id.wchat_friends).setOnClickListener(this);
		findViewById(R.id.weibo).setOnClickListener(this);
		findViewById(R.id.sms).setOnClickListener(this);
		findViewById(R.id.weixin).setOnClickListener(this);
		findViewById(R.id.qrcode).setOnClickListener(this);
		findViewById(R.id.qzone).setOnClickListener(this);
		findViewById(R.id.others).setOnClickListener(this);

		ImageView avatarImageView = findViewById(R.id.avatar);
		// 设置头像
		if (!TextUtils.isEmpty(mAvatarPath)) {
			// The load runs off the main thread, so mAvatarBitmap stays null until onPostExecute
			// runs, and a QR code built before then has no avatar drawn in its centre.
			ImageAsyncTask asyncTask = new ImageAsyncTask(this, avatarImageView,
					"avatars") {
				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					mAvatarBitmap = result;
				}
			};

			asyncTask.execute(mAvatarPath);
		} else if (null == mAvatarBitmap) {
			if (null != SolmeNex.getInstance().getAvatarBitmap()) {
				mAvatarBitmap = SolmeNex.getInstance().getAvatarBitmap();
			} else if (!TextUtils.isEmpty(SolmeNex.getInstance()
					.getUploadInfo().getAvatar())) {
				mAvatarBitmap = BitmapFactory.decodeFile(SolmeNex
						.getInstance().getUploadInfo().getAvatar());
			}
			avatarImageView.setImageBitmap(mAvatarBitmap);
		}

		mTitle = getIntent().getStringExtra("share_album_name");
		// 标题
		TextView nameTextView = findViewById(R.id.name);
		if (TextUtils.isEmpty(mTitle)) {
			mTitle = SolmeNex.getInstance().getUploadInfo().getTitle();
		}
		nameTextView.setText(mTitle);

		// 二维码的宽度
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// The shorter display side: a 1080x1920 display gives 1080, and createSharedImage(url)
		// then draws an 864-pixel code (0.8 of 1080).
		mQrcodeWidth = width < height ? width : height;

		((TextView) findViewById(R.id.build_type_tips))
				.setText("制作微动像");
		((TextView) findViewById(R.id.download_app)).setText("下载我的微动像");
		((TextView) findViewById(R.id.share_app_tips)).setText("点击以下按钮下载或分享刚刚制作的微动像");
	}

	/**
	 * Writes a QR code for url into its cache file (one per url) and returns its path. When an avatar bitmap
	 * is loaded, it is scaled into a centred 96x96 square; for an 864-pixel code, that square
	 * starts at 384,384.
	 */
	private String createSharedImage(String url) throws JSONException,
			WriterException, IOException {
		File tempFile = new File(getCacheDir(), MD5Util.toMD5(url) + ".jpg");

		// The cast truncates, so a 1079-pixel side gives 863.2, drawn as 863.
		Bitmap qrcodeBitmap = ImageUtils.createQRCodeBitmap(
				(int) (mQrcodeWidth * 0.8), url);

		if (null != mAvatarBitmap) {
			Canvas canvas = new Canvas(qrcodeBitmap);

			Rect src = new Rect(0, 0, mAvatarBitmap.getWidth(),
					mAvatarBitmap.getHeight());

			int left = (qrcodeBitmap.getWidth() - 96) / 2;

			int top = (qrcodeBitmap.getHeight() - 96) / 2;

			Rect dst = new Rect(left, top, left + 96, top + 96);

			// The whole avatar is stretched into the 96x96 box without keeping its aspect ratio.
			canvas.drawBitmap(mAvatarBitmap, src, dst, null);
		}

		ImageUtils.write(qrcodeBitmap, tempFile);

		return tempFile.getAbsolutePath();
	}

	/**
	 * On the first call only, builds a white card 700 pixels wide: the photo scaled to 680 wide at
	 * 10,10, a 300-pixel QR code against the right edge below it, and the message wrapped into a
	 * 380-by-300 area to its left. With an empty path or an unreadable photo it returns the
	 * QR-only image instead.
	 */
	private String createSharedImage(String imagePath, String url, String message) throws WriterException, IOException, JSONException {
		if(null == mShareTempFile){
			mShareTempFile = File.createTempFile(Long.toString(System.currentTimeMillis()),
					".jpg", getCacheDir());

			Bitmap bitmap = null;
			if(!TextUtils.isEmpty(imagePath)){
				bitmap = ImageUtils.getRotateBitmap(imagePath, ImageUtils.loadByMaxWidth(imagePath, 1024));
			}
			// 如果Bitmap为Null的处理！
			if (null == bitmap) {
				String qrcodePath = createSharedImage(url);
				// mShareTempFile now points at the QR file, so later calls return that path too.
				mShareTempFile = new File(qrcodePath);
				return qrcodePath;
			}
			Bitmap innerBitmap = ImageUtils.zoomBitmap(bitmap, 680, (680 * bitmap.getHeight()) / bitmap.getWidth());
			int innerWidth = 680;
			// Recomputed from the scaled bitmap; a 1024x768 photo gives 510 both here and in the
			// zoom above.
			int innerHeight = (innerWidth * innerBitmap.getHeight()) / innerBitmap.getWidth();

			// 生成目标Bitmap
			int totalW = 700;
			// Photo height plus a 10-pixel top margin, a 10-pixel gap, the 300-pixel QR row and a
			// 10-pixel bottom margin: 510 + 330 = 840 for that photo.
			int totalH = innerHeight + 10 + 10+300+10;
			// RGB_565 has no alpha, so the white fill below forms the background of the margins
			// and the text area.
			bitmap = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.RGB_565);

			// 生成二维码
			int qrWidth = 300;
			Bitmap qRCodeBitmap = ImageUtils.createQRCodeBitmap(qrWidth, url);

			// 画图
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(innerBitmap, 10, 10, null);
			// x = 700 - 300 = 400 puts the code flush with the right edge; y = photo height + 20,
			// e.g. 530, leaves a 10-pixel gap under the photo.
			canvas.drawBitmap(qRCodeBitmap, 700-qrWidth, innerBitmap.getHeight()+10+10, null);

			// The text box starts at x = 10 and y = photo height + 40, is 380 wide (680 - 300) and
			// 300 tall, so a 10-pixel column from 390 to 400 separates it from the code.
			TextUtil textUtil = new TextUtil(message, 10,innerBitmap.getHeight()+10+10+10+10,innerWidth-qRCodeBitmap.getWidth(),300, Color.BLACK, 26);
			// InitText must run before DrawText, because it fills the line list and the line
			// height that DrawText reads.
			textUtil.InitText();
			textUtil.DrawText(canvas);

			ImageUtils.write(bitmap, mShareTempFile);
		}

		return mShareTempFile.getAbsolutePath();
	}

	@Override
	public void onClick(View v) {

		// Runs before any branch on every click, so the SMS branch can look up its platform.
		ShareSDK.initSDK(this,SolmeNex.getInstance().getShareSDK());
		int id = v.getId();
		if (id == R.id.download) {
			Intent webIntent = new Intent(this, WXBWebActivity.class);
			webIntent.putExtra("weburl", mShareUrl);
			// A RESULT_OK from the web page is forwarded by onActivityResult, which then finishes
			// this screen.
			startActivityForResult(webIntent, Constants.REQUEST_CODE_WEBVIEW);

		} else if (id == R.id.wchat_friends) {
			shareWchatFriends(mShareMessage+mShareUrl);

		} else if (id == R.id.weibo) {
			Intent weiboIntent = new Intent(this, WeiboActivity.class);

			try {
				// Without an intent avatar path the first stored photo goes into the card. Each
				// failure is only printed, and the intent is then sent without share_image_path.
				if (TextUtils.isEmpty(mAvatarPath)) {
					weiboIntent.putExtra(
							"share_image_path",
							createSharedImage(SolmeNex.getInstance()
									.getUploadInfo().getPhotosPath().get(0)
									.getLarge_image_path(), mShareUrl,mShareMessage));
				} else {
					weiboIntent.putExtra("share_image_path",
							createSharedImage("",mShareUrl,mShareMessage));
				}
			} catch (WriterException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			weiboIntent.putExtra("share_message", mShareMessage);
			weiboIntent.putExtra("share_url", mShareUrl);
			startActivity(weiboIntent);

		} else if (id == R.id.sms) {
			ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
			sp.text = mShareMessage+mShareUrl;
			sp.address="";
			Platform smsp = ShareSDK.getPlatform(this, ShortMessage.NAME);
			smsp.share(sp);

		} else if (id == R.id.weixin) {
			shareWeixin(mShareMessage+mShareUrl);

		} else if (id == R.id.qrcode) {
			String qrcodeImagePath = null;
			try {
				// On failure qrcodeImagePath stays null and share_image_path is left out of the
				// intent.
				qrcodeImagePath = createSharedImage(mShareUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (WriterException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Intent qrcodeIntent = new Intent(this, QcodeActivity.class);
			if (!TextUtils.isEmpty(qrcodeImagePath)) {
				qrcodeIntent.putExtra("share_image_path", qrcodeImagePath);
			}

			qrcodeIntent.putExtra("share_album_name", mTitle);
			qrcodeIntent.putExtra("share_message", mShareMessage);
			qrcodeIntent.putExtra("share_url", mShareUrl);

			if (!TextUtils.isEmpty(mAvatarPath)) {
				qrcodeIntent.putExtra("share_avatar_path", mAvatarPath);
			}

			startActivity(qrcodeIntent);

		} else if (id == R.id.qzone) {
			Intent qqIntent = new Intent(this, QQActivity.class);

			try {
				// Same image choice as the Weibo branch; because the composite file is cached,
				// both targets get one image.
				if (TextUtils.isEmpty(mAvatarPath)) {
					qqIntent.putExtra(
							"share_image_path",
							createSharedImage(SolmeNex.getInstance()
									.getUploadInfo().getPhotosPath().get(0)
									.getLarge_image_path(), mShareUrl,mShareMessage));
				} else {
					qqIntent.putExtra("share_image_path",
							createSharedImage("",mShareUrl,mShareMessage));
				}
			} catch (WriterException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			qqIntent.putExtra("share_album_name", mTitle);

			qqIntent.putExtra("share_message", mShareMessage);
			qqIntent.putExtra("share_url", mShareUrl);
			startActivity(qqIntent);

		} else if (id == R.id.others) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, mShareMessage+mShareUrl);
			Intent mailer = Intent.createChooser(intent, null);
			mailer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mailer);
		}
	}

	/**
	 * Sends the text to the chat plugin with which = 1 when ZoeUtils reports it installed,
	 * otherwise hands over to ZoeUtils.checkWXBPlugin; shareWeixin differs only in that value.
	 */
	private void shareWchatFriends(String fromMessage) {
		if (!ZoeUtils.checkPluginIsInstall(this)) {
			ZoeUtils.checkWXBPlugin(this);
		} else {
			Intent shareIntent = new Intent(
					"com.weixiangben.plugin.SHARE_WECHAT");
			shareIntent.putExtra("which", 1);
			shareIntent.putExtra("msg", fromMessage);
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(shareIntent);
		}
	}

	/**
	 * Same as shareWchatFriends except which = 0.
	 */
	private void shareWeixin(String fromMessage) {
		if (!ZoeUtils.checkPluginIsInstall(this)) {
			ZoeUtils.checkWXBPlugin(this);
		} else {
			Intent shareIntent = new Intent(
					"com.weixiangben.plugin.SHARE_WECHAT");
			shareIntent.putExtra("which", 0);
			shareIntent.putExtra("msg", fromMessage);
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(shareIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is acted on; the web page is the one screen started for a result here.
		// Other results leave this screen open.
		if (resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * 获取短链接！
	 */
	private class GetShortUrlTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread and writes mShareUrl directly; there is no onPostExecute
			// step.
			if (!TextUtils.isEmpty(mShareUrl)) {
				HashMap<String, String> requestparams = new HashMap<String,String>();
				requestparams.put("url", mShareUrl);

				String result = Download.getResponseForPost(Constants.SHORT_URL, requestparams);
				if(!TextUtils.isEmpty(result)){
					try {
						JSONObject jsonObject = new JSONObject(result);

						// optString gives an empty string for a missing key, so a reply without
						// url keeps the original URL, as does malformed JSON.
						String url = jsonObject.optString("url");
						if(!TextUtils.isEmpty(url)){
							mShareUrl = url;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

	}

	/**
	 * 文本操作封装
	 */
	class TextUtil{
		private int mTextPosx = 0;
		private int mTextPosy = 0;
		private int mTextWidth = 0;
		private int mTextHeight = 0;
		private int mFontHeight = 0;
		private int mPageLineNum = 0;//每页显示的行数
		private int mFontColor = 0;
		/**
		 * Number of lines GetTextIfon has added to mString; DrawText uses it for centring.
		 */
		private int mRealLine = 0;
		/**
		 * Never changed here, so drawing always starts at the first line.
		 */
		private int mCurrentLine = 0;//当前显示的行数
		private int mTextSize =0;
		private String mStrText ="";
		private Vector mString = null;
		private Paint mPaint = null;
		public TextUtil(String StrText, int x ,int y,int w,int h,int textcolor, int textsize)
		{
			mPaint = new Paint();
			mString = new Vector();
			mStrText = StrText;
			mTextPosx = x;
			mTextPosy = y;
			mTextWidth = w;
			mTextHeight = h;
			mFontColor = textcolor;
			mTextSize= textsize;
		}
		public void InitText()
		{
			mString.clear();
			mPaint.setTextSize(mTextSize);
			mPaint.setColor(mFontColor);
			GetTextIfon();
		}
		/**
		 * Splits mStrText into lines by summing each character's width, rounded up, until adding
		 * one would exceed mTextWidth; that character then starts the next line. A newline ends a
		 * line and is dropped, and the last character closes the final line, so a trailing newline
		 * adds no empty line.
		 */
		public void GetTextIfon()
		{
			char character;
			int w =0;
			int istart = 0, i = 0;
			int count = mStrText.length();
			// For instance, a top of -24.3 and a descent of 6.4 give ceil(30.7) + 2 = 33 pixels
			// per line, and a 300-pixel box then holds 9 lines.
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// 计算每一行的文字的高度
			mFontHeight = (int)(Math.ceil(fm.descent - fm.top) + 2);
			// 计算一页能放下的行数
			mPageLineNum = mTextHeight/ mFontHeight;
			// 循环每一行，每一个字来算
			for (i = 0; i < count; i++)
			{
				character = mStrText.charAt(i);
				float[] widths = new float[1];
				String srt = String.valueOf(character);
				// 计算当前字符的宽度
				mPaint.getTextWidths(srt, widths);
				// 如果当前是回车符
				if (character == '\n'){
					mRealLine++;
					mString.addElement(mStrText.substring(istart, i));
					istart = i + 1;
					w = 0;
				}
				else {
					w += (int) Math.ceil(widths[0]);
					if (w > mTextWidth) {
						// 如果当前行宽大于最大行宽就换行
						mRealLine++;
						mString.addElement(mStrText.substring(istart, i));
						istart = i;
						// Stepping i back makes the loop measure the overflowing character again
						// as the first one of the new line.
						i--;
						w = 0;
					} else {
						// Reached only when the last character fits; a last character that
						// overflows is measured again and closes the text here on the next pass.
						if (i == (count - 1)) {
							mRealLine++;
							mString.addElement(mStrText.substring(istart,count));
						}
					}
				}
			}
		}
		public void DrawText(Canvas canvas)
		{
			// Centres the block when it fits; taller text starts at the top and stops at the last
			// line that fits.
			int centerY = (mTextHeight - mRealLine * mFontHeight) / 2;
			// Three 33-pixel lines in a 300-pixel box give (300 - 99) / 2 = 100; twelve lines give
			// a negative offset, which is clamped to 0.
			if(centerY<0){centerY=0;}
			int line = 0 ;
			for(int i = mCurrentLine; i <  mRealLine && line < mPageLineNum; i++){
				// Canvas.drawText takes y as the baseline, so each line's glyphs rise above the y
				// given here.
				canvas.drawText((String)mString.elementAt(i),
						mTextPosx, mTextPosy + centerY + mFontHeight * line, mPaint);
				line ++;

			}
		}
		public int getmTextHeight() {
			return mTextHeight;
		}

	}
}
