/*
 * Offers the finished upload for sharing: it takes the share URL, message, title and avatar from
 * the intent extras or from the SolmeNex upload info, then sends each button press down one
 * sharing path. Text-only targets (the sms platform, the system chooser and the two plugin
 * buttons) send the message followed by the URL. The R.id.weibo, R.id.qzone and R.id.facebook
 * buttons first compose an image file in the cache directory and pass its path to their activity.
 * Image composition reads mQrcodeWidth and width15dp, so it relies on onCreate having run. A
 * short-URL task started from initData may replace mShareUrl in the background.
 */
package com.solmenex.ui.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.text.ShortMessage;

import com.google.zxing.WriterException;
import com.solmenex.R;
import com.solmenex.StartActivity;
import com.solmenex.SolmeNex;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.net.Download;
import com.solmenex.ui.BaseActivity;
import com.mireno.WXBWebActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.FileManager;
import com.solmenex.utils.ImageUtils;
import com.solmenex.utils.MD5Util;
import com.solmenex.utils.ZoeUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout mCompleteLayout;
	private TextView mCompleteText;
	
	/**
	 * Starts as the share_url extra or the upload info URL; GetShortUrlTask may later replace it
	 * with the shortened form.
	 */
	private String mShareUrl;
	private String mTitle;
	/**
	 * Remote avatar path from the intent; when set, image sharing uses the QR-only image and the
	 * plugin thumbnail reads the cached avatar file.
	 */
	private String mAvatarPath;
	private String mShareMessage;
	private Bitmap mAvatarBitmap;
	/**
	 * Half the side, in pixels, of the avatar square drawn over the standalone QR code.
	 */
	private int width15dp;
	/**
	 * Set by the first composed share image and then reused, so later calls return that same file
	 * whatever their arguments.
	 */
	private File mShareTempFile;
	/**
	 * Shorter screen side in pixels; the standalone QR code is 80% of it.
	 */
	private int mQrcodeWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.solmenex_share);
		initData();
		initViews();
		width15dp = ZoeUtils.Dp2Px(this, 15);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.solmenex_dialog_message_upload_error));
		builder.setPositiveButton(getResources().getString(R.string.solmenex_retry), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_OK);
				finish();
				Intent intent = new Intent(ShareActivity.this, StartActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.solmenex_cancel), null);
		builder.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Closes the screen at once when there is no URL or message to share.
		if(TextUtils.isEmpty(mShareUrl) || TextUtils.isEmpty(mShareMessage)) {
			finish();
		}
	}

	/**
	 * Back presses are ignored, so the screen closes through the bottom layout or through a
	 * RESULT_OK from a child activity.
	 */
	@Override
	public void onBackPressed() {
	}

	private void initData() {
		mShareMessage = SolmeNex.getInstance().getUploadInfo().getShareMessage();
		mShareUrl = getIntent().getStringExtra("share_url");
		// Only a non-empty share_url extra is sent for shortening; the upload info URL is used as
		// it is.
		if(TextUtils.isEmpty(mShareUrl)) {
			mShareUrl = SolmeNex.getInstance().getUploadInfo().getShareUrl();
		} else {
			new GetShortUrlTask().execute();
		}
		mAvatarPath = getIntent().getStringExtra("share_avatar_path");
	}

	private void initViews() {
		mCompleteText = findViewById(R.id.complete_textview);
		mCompleteLayout = findViewById(R.id.bottom_layout);
		mCompleteLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Drops the singleton's upload info before leaving this screen.
				SolmeNex.getInstance().getUploadInfo().clearAll();
				finish();
			}
		});
		
		Button weiboBtn = findViewById(R.id.weibo);
		weiboBtn.setOnClickListener(this);
		Button facebookBtn = findViewById(R.id.facebook);
		facebookBtn.setOnClickListener(this);
		findViewById(R.id.download).setOnClickListener(this);
		findViewById(R.id.wchat_friends).setOnClickListener(this);
		findViewById(R.id.sms).setOnClickListener(this);
		findViewById(R.id.weixin).setOnClickListener(this);
		findViewById(R.id.qrcode).setOnClickListener(this);
		findViewById(R.id.qzone).setOnClickListener(this);
		findViewById(R.id.others).setOnClickListener(this);
		ImageView avatar = findViewById(R.id.avatar);
		
		// The remote avatar loads asynchronously, so mAvatarBitmap stays null until the task
		// completes, and a QR code made before then has no avatar.
		if(!TextUtils.isEmpty(mAvatarPath)) {
			ImageAsyncTask task = new ImageAsyncTask(ShareActivity.this, avatar, "avatars"){
				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					mAvatarBitmap = result;
				}
			};
			task.execute(mAvatarPath);
		} else {
			// Without a path, the singleton's bitmap wins over decoding the upload info's avatar
			// file; if both are missing the view gets a null bitmap.
			if(mAvatarBitmap == null) {
				if(SolmeNex.getInstance().getAvatarBitmap() != null) {
					mAvatarBitmap = SolmeNex.getInstance().getAvatarBitmap();
				} else if(!TextUtils.isEmpty(SolmeNex.getInstance().getUploadInfo().getAvatar())) {
					mAvatarBitmap = BitmapFactory.decodeFile(SolmeNex.getInstance().getUploadInfo().getAvatar());
				}
			}   
			avatar.setImageBitmap(mAvatarBitmap);
		}
		mTitle = getIntent().getStringExtra("share_album_name");
		TextView nameText = findViewById(R.id.name);
		if(TextUtils.isEmpty(mTitle)) {
			mTitle = SolmeNex.getInstance().getUploadInfo().getTitle();
		} 
		nameText.setText(mTitle);
		
		// The smaller side keeps the QR code inside the screen in either orientation.
		Display d = this.getWindowManager().getDefaultDisplay();   
		int screenWidth = d.getWidth(); 
		int screenHeight = d.getHeight();
		mQrcodeWidth = Math.min(screenWidth, screenHeight);
	}
	
	/**
	 * Posts the long URL to the short-URL service and keeps the response's url field only when it
	 * is non-empty; an empty response, bad JSON or a missing field leaves mShareUrl unchanged.
	 * Nothing waits for it, so a share made before it ends uses the long URL.
	 */
	private class GetShortUrlTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			if(!TextUtils.isEmpty(mShareUrl)) {
				HashMap<String, String> shortParams = new HashMap<String, String>();
				shortParams.put("url", mShareUrl);
				String response = Download.getResponseForPost(Constants.SHORT_URL, shortParams);
				if(!TextUtils.isEmpty(response)) {
					try {
						JSONObject result = new JSONObject(response);
						String shortUrl = result.optString("url");
						if(!TextUtils.isEmpty(shortUrl)) {
							mShareUrl = shortUrl;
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
	 * Writes a QR code for shareUrl with the avatar, if loaded, centred at 2 * width15dp square.
	 * Example: a 1080 px wide screen gives an 864 px code. Each call rewrites the one cache file for that URL.
	 */
	private String createSharedImage(String shareUrl) throws JSONException, WriterException, IOException{
		File file = new File(getCacheDir(), MD5Util.toMD5(shareUrl) + ".jpg");
		Bitmap bitmap = ImageUtils.createQRCodeBitmap((int)(mQrcodeWidth * 0.8), shareUrl);
		if(mAvatarBitmap != null) {
			Canvas canvas = new Canvas(bitmap);
			Rect src = new Rect(0, 0, mAvatarBitmap.getWidth(), mAvatarBitmap.getHeight());
			// A square 2 * width15dp wide centred on the code; e.g. width15dp of 45 px on an 864
			// px code gives 387..477 on both axes.
			Rect dst = new Rect(bitmap.getWidth()/2 - width15dp, bitmap.getHeight()/2 - width15dp, bitmap.getWidth()/2 + width15dp, bitmap.getHeight()/2 + width15dp);
			canvas.drawBitmap(mAvatarBitmap, src, dst, null);
		}
		ImageUtils.write(bitmap, file);
		return file.getAbsolutePath();
	}
	
	private String createSharedImage(String imagePath, String shareUrl, String message) 
			throws WriterException, IOException, JSONException{
		// Only the first call composes an image; afterwards the stored file is returned even if
		// imagePath, shareUrl or message differ.
		if(mShareTempFile == null) {
			mShareTempFile = File.createTempFile(Long.toString(System.currentTimeMillis()), ".jpg", getCacheDir());
			Bitmap bgBitmap = null;
			// An empty path, passed when an avatar path exists, or a null bitmap from loading
			// falls back to the plain QR code.
			if(!TextUtils.isEmpty(imagePath)) {
				bgBitmap = ImageUtils.getRotateBitmap(imagePath, ImageUtils.loadByMaxWidth(imagePath, 1024));
			} 
			if(bgBitmap == null) {
				String qrcodePath = createSharedImage(shareUrl);
				// The QR file replaces the temp file reference, so later calls return the QR path.
				mShareTempFile = new File(qrcodePath);
				return qrcodePath;
			}
			// A 700 px wide white card: the photo scaled to 680 px wide at (10,10), a 300 px QR
			// code at x=400 below it, and the message in a column to its left. For a 1360x1020
			// photo scaled to 680x510, bgH is 510 + 30 + 300 = 840 and the QR code starts at
			// y=530.
			int shareBitW = 680;
			int qRCodeBitmapW = 300;
			Bitmap shareBit = ImageUtils.zoomBitmap(bgBitmap, shareBitW, bgBitmap.getHeight()*shareBitW/bgBitmap.getWidth());					
			int bgW = 700;
			int bgH = shareBit.getHeight()*shareBitW/shareBit.getWidth() + 30 +qRCodeBitmapW;
			// RGB_565 has no alpha channel, so the white fill from drawColor is what shows behind
			// the drawn parts.
			bgBitmap = Bitmap.createBitmap(bgW,bgH,Bitmap.Config.RGB_565);
			
			Bitmap qRCodeBitmap = ImageUtils.createQRCodeBitmap(qRCodeBitmapW, shareUrl);
			Canvas canvas = new Canvas(bgBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(shareBit,10,10, null);
			canvas.drawBitmap(qRCodeBitmap, 400, shareBit.getHeight()+10+10, null);
			// The text box is 680 - 300 = 380 px wide and 300 px high, with its top left at (10,
			// photo height + 40), e.g. y=550 for a 510 px photo.
			TextUtil textUtil = new TextUtil(message, 10, shareBit.getHeight()+40, shareBitW-qRCodeBitmap.getWidth(), qRCodeBitmapW, Color.BLACK, 26);
			textUtil.InitText();
			textUtil.DrawText(canvas);
			ImageUtils.write(bgBitmap, mShareTempFile);
		}
		return mShareTempFile.getAbsolutePath();
	}
	
	@Override
	public void onClick(View v) {
		// The SDK is initialised on every click before any platform lookup, which the sms branch
		// needs.
		ShareSDK.initSDK(this, SolmeNex.getInstance().getShareSDK());
		int id = v.getId();
		// The web page opens for a result; onActivityResult closes this screen when it returns
		// RESULT_OK.
		if (id == R.id.download) {
			Intent intent = new Intent(this, WXBWebActivity.class);
			intent.putExtra("weburl", mShareUrl);
			startActivityForResult(intent, Constants.REQUEST_CODE_WEBVIEW);
		} else if (id == R.id.wchat_friends) {
			// String.valueOf turns a null message into the text "null" rather than failing.
			shareWchatFriends((new StringBuilder(String.valueOf(mShareMessage)).append(mShareUrl).toString()));
		} else if (id == R.id.weibo) {
			Intent intent = new Intent(this, WeiboActivity.class);
			try {
				// Without an avatar path the first photo of the upload becomes the card's photo,
				// so the photo list must hold at least one entry; with a path, the empty image
				// path selects the QR-only image.
				if(TextUtils.isEmpty(mAvatarPath)) {
					intent.putExtra("share_image_path", 
							createSharedImage(SolmeNex.getInstance().getUploadInfo().getPhotosPath().get(0).getLarge_image_path(), mShareUrl, mShareMessage));
				} else {
					intent.putExtra("share_image_path", 
							createSharedImage("", mShareUrl, mShareMessage));
				}
			} catch (WriterException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("share_message", mShareMessage);
			intent.putExtra("share_url", mShareUrl);
			startActivity(intent);
		} else if (id == R.id.sms) {
			ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
			sp.text = mShareMessage + mShareUrl;
			sp.address = "";
			Platform sms = ShareSDK.getPlatform(this, ShortMessage.NAME);
			sms.share(sp);
		} else if (id == R.id.weixin) {
			shareWeixin(mShareMessage);
		} else if (id == R.id.qrcode) {
			// Stays null if composing fails, and the image extra is then left out.
			String imagePath = null;
			try {
				imagePath = createSharedImage(mShareUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (WriterException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this, QcodeActivity.class);
			if(!TextUtils.isEmpty(imagePath)) {
				intent.putExtra("share_image_path", imagePath);
			}
			intent.putExtra("share_album_name", mTitle);
			intent.putExtra("share_message", mShareMessage);
			intent.putExtra("share_url", mShareUrl);
			if(!TextUtils.isEmpty(mAvatarPath))
				intent.putExtra("share_avatar_path", mAvatarPath);
			startActivity(intent);
		} else if (id == R.id.qzone) {
			Intent intent = new Intent(this, QQActivity.class);
			try {
				// Same image choice as the R.id.weibo branch.
				if(TextUtils.isEmpty(mAvatarPath)) {
					intent.putExtra("share_image_path", 
							createSharedImage(SolmeNex.getInstance().getUploadInfo().getPhotosPath().get(0).getLarge_image_path(), mShareUrl, mShareMessage));
				} else {
					intent.putExtra("share_image_path", 
							createSharedImage("", mShareUrl, mShareMessage));
				}
			} catch (WriterException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("share_album_name", mTitle);
			intent.putExtra("share_message", mShareMessage);
			intent.putExtra("share_url", mShareUrl);
			startActivity(intent);
		} else if (id == R.id.others) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent  .putExtra(Intent.EXTRA_TEXT, 
					new StringBuilder(String.valueOf(mShareMessage)).append(mShareUrl).toString());
			// The chooser lets the user pick any app that accepts plain text, and NEW_TASK is set
			// on the chooser intent.
			Intent mailer = Intent.createChooser(intent, null);
			mailer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mailer); 
		} else if (id == R.id.facebook) {
			Intent intent = new Intent(this, FacebookActivity.class);
			try {
				if(TextUtils.isEmpty(mAvatarPath)) {
					intent.putExtra("share_image_path", 
							createSharedImage(SolmeNex.getInstance().getUploadInfo().getPhotosPath().get(0).getLarge_image_path(), mShareUrl, mShareMessage));
				} else {
					intent.putExtra("share_image_path", 
							createSharedImage("", mShareUrl, mShareMessage));
				}
			} catch (WriterException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("share_message", mShareMessage);
			intent.putExtra("share_url", mShareUrl);
			startActivity(intent);
		}
	}
	
	/**
	 * Sends to the helper plugin with which=1; shareWeixin is the same except which=0 and the bare
	 * message without the URL. If the plugin check fails, only checkWXBPlugin runs.
	 */
	private void shareWchatFriends(String msg) {
		if(!ZoeUtils.checkPluginIsInstall(this)) {
			ZoeUtils.checkWXBPlugin(this);
		} else {
			Intent intent = new Intent("com.weixiangben.plugin.SHARE_WECHAT");
			intent.putExtra("which", 1);
			intent.putExtra("msg", msg);
			intent.putExtra("showmsg_title", mTitle);
			intent.putExtra("showmsg_url", mShareUrl);
			// The thumbnail is optional; the intent goes without it when no avatar bitmap is
			// available.
			byte[] bb = getWeixinBitmap();
			if(bb!=null) {			
				intent.putExtra("showmsg_thumb_data", bb);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	private void shareWeixin(String msg) {
		if(!ZoeUtils.checkPluginIsInstall(this)) {
			ZoeUtils.checkWXBPlugin(this);
		} else {
			Intent intent = new Intent("com.weixiangben.plugin.SHARE_WECHAT");
			intent.putExtra("which", 0);
			intent.putExtra("msg", msg);
			intent.putExtra("showmsg_title", mTitle);
			intent.putExtra("showmsg_url", mShareUrl);
			byte[] bb = getWeixinBitmap();
			if(bb!=null) {			
				intent.putExtra("showmsg_thumb_data", bb);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
	}
	
	/**
	 * Builds the plugin thumbnail: the cached copy of a remote avatar, or the local avatar scaled
	 * to 100x100, with the download icon stamped in its bottom-right corner. Returns null when
	 * neither yields a bitmap.
	 */
	private byte[] getWeixinBitmap() {
		Bitmap thumb = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel and matches the config of the copy made below.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		if(!TextUtils.isEmpty(mAvatarPath)) {
			try {
				// The cache file name is the MD5 of the URI path without its leading slash, e.g.
				// the MD5 of a/b.jpg for the path /a/b.jpg.
				String p = new URI(mAvatarPath).getPath();
				if(p.startsWith("/")) p = p.substring(1);
				String path = FileManager.AVATAR_TEMP_PATH + "/" + MD5Util.toMD5(p);
				// the cached avatar may not exist yet
				Bitmap cached = BitmapFactory.decodeFile(path, opts);
				if(cached != null) {
					// A mutable copy is needed because the Canvas below draws into thumb.
					thumb = cached.copy(Bitmap.Config.RGB_565, true);
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} else  {
			// Same fallback order as initViews uses for the avatar.
			if(mAvatarBitmap == null) {
				if(SolmeNex.getInstance().getAvatarBitmap() != null) {
					mAvatarBitmap = SolmeNex.getInstance().getAvatarBitmap();
				} else if(!TextUtils.isEmpty(SolmeNex.getInstance().getUploadInfo().getAvatar())) {
					mAvatarBitmap = BitmapFactory.decodeFile(SolmeNex.getInstance().getUploadInfo().getAvatar(), opts);
				}
			}
			if(mAvatarBitmap!=null) {
				Matrix matrix=new Matrix(); 
				// Each axis is scaled to 100 px on its own, so a 400x300 avatar uses 0.25 and
				// about 0.333 and ends up 100x100, not keeping its ratio.
				float scaleWidht=((float)100/mAvatarBitmap.getWidth()); 
				float scaleHeight=((float)100/mAvatarBitmap.getHeight()); 
				matrix.postScale(scaleWidht, scaleHeight);
				thumb = 
						Bitmap.createBitmap(mAvatarBitmap,0,0,mAvatarBitmap.getWidth(),mAvatarBitmap.getHeight(), matrix,true);
			} 
		}
		if(thumb==null) {
			return null;
		} 
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_download);
		Canvas canvas = new Canvas(thumb); 
		// The icon keeps its own size; a 32x32 icon on a 100x100 thumb covers 68..100 on both
		// axes.
		canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(
				thumb.getWidth()-icon.getWidth(), thumb.getHeight()-icon.getHeight(), thumb.getWidth(), thumb.getHeight()), null); 
		icon.recycle(); 
		return ImageUtils.bmpToByteArray(thumb, true);
	}
	
	/**
	 * Wraps a message into lines no wider than mTextWidth and draws as many as fit in mTextHeight,
	 * centred vertically; callers construct it, then call InitText, then DrawText.
	 */
	class TextUtil {
		private int mTextPosx;
		private int mTextPosy;
		private int mTextWidth;
		private int mTextHeight;
		private int mFontHeight;
		private int mPageLineNum;
		private int mFontColor;
		private int mRealLine;
		private int mCurrentLine;
		private int mTextSize;
		private String mStrText;
		private Vector mString;
		private Paint mPaint;
		

		public TextUtil(String StrText, int x, int y, int w, int h , int textcolor,int textsize){
			mTextPosx = 0;
			mTextPosy = 0;
			mTextWidth = 0;
			mTextHeight = 0;
			mFontHeight = 0;
			mPageLineNum = 0;
			mFontColor = 0;
			mRealLine = 0;
			mCurrentLine = 0;
			mTextSize = 0;
			mStrText = "";
			mString = null;
			mPaint = null;
			mPaint = new Paint();
			mString = new Vector();
			mStrText = StrText;
			mTextPosx = x;
			mTextPosy = y;
			mTextWidth = w;
			mTextHeight = h;
			mFontColor = textcolor;
			mTextSize = textsize;
		}

		public void InitText(){
			mString.clear();
			mPaint.setTextSize(mTextSize);
			mPaint.setColor(mFontColor);
			GetTextIfon();
		}

		public void GetTextIfon(){
			char ch;
			float widths[] = new float[1];
			String str;
			int w;
			int istart;
			int count;
			
			w = 0;
			istart = 0;
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// Line pitch runs from the font's top to its descent, rounded up, plus 2 px; a pitch
			// of 33 px in a 300 px box allows 300 / 33 = 9 lines.
			mFontHeight = (int)Math.ceil(fm.descent - fm.top) + 2;

			mPageLineNum = mTextHeight / mFontHeight;

			count = mStrText.length();
			// Each char's width is rounded up before summing, so a line can break slightly earlier
			// than the exact text width needs.
			for(int i=0; i<count; i++){
				ch = mStrText.charAt(i);
				str = String.valueOf(ch);
				mPaint.getTextWidths(str, widths);
				// A newline ends the line without being included, and the next line starts after
				// it.
				if( ch == '\n'){
					mRealLine++;
					mString.addElement(mStrText.substring(istart, i));
					istart = i+1;
					w = 0;
				}else{
					w += (int)Math.ceil(widths[0]);

					// The char that overflows starts the next line: i-- makes the loop look at it
					// again with w reset to 0.
					if( w > mTextWidth){
						mRealLine++;
						mString.addElement(mStrText.substring(istart, i));
						istart = i;
						i--;
						w = 0;
					}else{
						// The last char flushes the remaining text; text ending in a newline adds
						// no empty final line, and empty text yields no lines.
						if( i == count -1){
							mRealLine++;
							mString.addElement(mStrText.substring(istart, count));
						}
					}
				}
			}
		}

		public void DrawText(Canvas canvas){
			int starth;
			int j;
			
			// Centres the block: 3 lines of 33 px in a 300 px box give (300 - 99) / 2 = 100. More
			// lines than fit make it negative, and it is clamped to 0 so drawing starts at the
			// top.
			starth = (mTextHeight-mRealLine*mFontHeight)/2;
			if(starth < 0)
				starth = 0;

			j = 0;
			// Stops at the last line that fits in mTextHeight.
			for(int i=mCurrentLine; i<mRealLine && j<mPageLineNum; i++,j++){
					// The y passed to Canvas.drawText is the text baseline.
					canvas.drawText((String)mString.elementAt(i), mTextPosx, mTextPosy+starth+mFontHeight*j, mPaint);
			}
		}

		public int getmTextHeight(){
			return mTextHeight;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the web page is started for a result here; its RESULT_OK and data are passed on and
		// this screen closes.
		if(resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}

}
