/*
 * Hosts a WebView that opens the URL passed in the intent, first copying a session cookie from the
 * shared HTTP cookie store, and routes every in-page navigation by URL substring: plain http or
 * file links load in place, push=true links open a new instance, .apk links are downloaded and
 * installed, custom-scheme links open photo pickers, feedback or a payment-method dialog, and tel
 * links open the dialer. Results go back to the page by loading javascript: URLs that call
 * getAppPhotos, getPayment and getMeijiDevice. CreateOrderTask fetches the order, stores mOrderId
 * and hands off to an external pay activity. The next onResume then starts CheckOrderTask, which
 * polls the order until it is paid or stopped. UpgradeTask streams the APK to storage while a
 * Timer publishes progress; the stop flag and mTimer are shared with the UI thread under the
 * activity's monitor.
 */
package com.mireno;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.utils.NetworkUtil;
import com.mireno.bin.Photo;
import com.mireno.net.Download;
import com.mireno.net.HttpPostAsyncTask;
import com.mireno.pay.PayUtils;
import com.mireno.ui.BaseActivity;
import com.mireno.ui.FeedbackActivity;
import com.mireno.ui.SelectAlbumPhotoActivity;
import com.mireno.util.Constants;
import com.mireno.util.DateParser;
import com.mireno.util.DeviceUuidFactory;
import com.mireno.util.FileManager;
import com.mireno.util.MD5Util;
import com.solmenex.utils.ToastManager;
import com.mireno.util.ZoeUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WXBWebActivity extends BaseActivity implements OnClickListener{
	/**
	 * Intent extra keys: a true HIDDENBAC hides the back and close buttons, and DEFAULTTITLE sets
	 * the header text shown until a page supplies its own title.
	 */
	public static String HIDDENBAC = "hiddenBack";
	public static String DEFAULTTITLE = "defaulttitle";
	private String mUrl, mDefaultTitle;
	private Boolean mHiddenBack;
	private WebView mWebView;
	private ProgressDialog mSrcProgressDialog;
	private TextView mTopTitle;
	private Button mCloseBtn;
	/**
	 * When non-empty, the first load is a POST of this data instead of a GET.
	 */
	private String mPostData;
	private com.mireno.view.ProgressDialog mUpgradeProgressDialog;
	/**
	 * Created on the UI thread in UpgradeTask.onPreExecute, then scheduled and cancelled on the
	 * download thread or by stop(); every access after creation holds the activity's monitor.
	 */
	private Timer mTimer;
	/**
	 * Only ever set to true, by the download dialog's stop button; the read loop checks it before
	 * each read.
	 */
	private boolean stop;
	private static final int PAYMENT_WEIXIN = 1;
	private static final int PAYMENT_ALIPAY = 2;
	/**
	 * The last chosen method, either PAYMENT_WEIXIN or PAYMENT_ALIPAY; CreateOrderTask and
	 * CheckOrderTask branch on it.
	 */
	private int mPayment;
	/**
	 * Set by CreateOrderTask only for a payable order; while it is non-null, onResume starts an
	 * order check, and CheckOrderTask clears it when it finishes.
	 */
	private String mOrderId;
	private String mPrepayId;
	private CheckOrderTask mCheckOrderTask;

	/**
	 * Runs openShopView on the main thread once the delayed message from onCreate arrives.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			openShopView();
		}  	
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);
		mUrl = getIntent().getStringExtra("weburl");
		mPostData = getIntent().getStringExtra("postData");
		mHiddenBack = getIntent().getBooleanExtra(HIDDENBAC, false);
		mDefaultTitle = getIntent().getStringExtra(DEFAULTTITLE);
		mSrcProgressDialog = new ProgressDialog(this);
		// Dismissed by onResume or onPageFinished, whichever runs first.
		mSrcProgressDialog.show();
		// Cookies must be in the CookieManager before the first request, which is why this runs
		// before the delayed load.
		setCookies(mUrl);
		mUrl = getIntent().getStringExtra("weburl");
		initViews();
		// A worker thread waits 200 ms and then posts to mHandler, so the first load starts after
		// the views are set up and the activity is on screen.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.currentThread().sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(0);
			}
		}).start();
		
	}
	
	private void openShopView() {
		// The contains test matches ".apk" anywhere in the URL, query string included; without
		// mounted external storage nothing is downloaded.
		if (mUrl.contains(".apk")) {// for upgrade
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				new UpgradeTask(mUrl).execute();
			} else { 
				ToastManager.makeToast(this, "请插入SD卡");
			}
		} else if (mPostData != null && mPostData.length() > 0) {
			mWebView.postUrl(mUrl, EncodingUtils.getBytes(mPostData, "base64"));
		} else {
			mWebView.loadUrl(mUrl);
		}
	}

	/**
	 * Copies one cookie into the WebView for the given URL. If the store holds exactly one cookie,
	 * that cookie is used; otherwise the first cookie named "sid" is used. For example, a store
	 * holding [uid, sid] yields "sid=<value>; domain=<domain>; path=<path>". An empty list or a
	 * list without "sid" leaves cookieStr null, so nothing is set.
	 */
	private void setCookies(String url) {
		CookieStore store = Download.cookieStore;
		CookieSyncManager.createInstance(this);  
		CookieManager cookieManager = CookieManager.getInstance();  
		// With no shared store, every WebView cookie is wiped, so the page starts without any
		// earlier session.
		if(null==store) {
			CookieSyncManager.getInstance().startSync();  
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();  
		} else {
			cookieManager.setAcceptCookie(true);
			String cookieStr=null;
			List<Cookie> lstCookie =store.getCookies();
			if(lstCookie.size()==1){
				Cookie cookie = lstCookie.get(0);
				cookieStr = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath(); 
			}else{
				for (int i = 0; i < lstCookie.size(); i++) {
					Cookie cookie = lstCookie.get(i);
					if(null!=cookie.getName()){
						if (cookie.getName().equals("sid")) {
							cookieStr = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath(); 
							break;
						}
					}
				}
			}
			if(null!=cookieStr){
				cookieManager.setCookie(url, cookieStr);//cookies是在HttpClient中获得的cookie   
				CookieSyncManager.getInstance().sync();  
			}
		}
	}

	private void initViews() {
		Button goback = findViewById(R.id.goback);
		goback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button walks the page history first and closes the activity only when
				// there is none left.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
			}
		});
		mCloseBtn = findViewById(R.id.close);
		// Starts hidden; onPageFinished shows it only when the WebView has history.
		mCloseBtn.setVisibility(View.GONE);
		mCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if(mHiddenBack){
			goback.setVisibility(View.GONE);
			mCloseBtn.setVisibility(View.GONE);
		}
		mTopTitle = findViewById(R.id.top_title);
		if(mDefaultTitle!=null&&mDefaultTitle.length()>0){
			mTopTitle.setText(mDefaultTitle);
		}
		mWebView = findViewById(R.id.shop_webview);
		mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	if (url.contains("http") && url.contains("push=true")) {
            		Intent intent = new Intent(WXBWebActivity.this, WXBWebActivity.class);
        			intent.putExtra("weburl", url);
        			startActivity(intent);
            	} else if ((url.contains("http") || url.contains("file:///")) && !url.contains(".apk")) {
            		view.loadUrl(url);
            	} else if (url.contains(".apk")) {// for upgrade
            		new UpgradeTask(url).execute();
            	} else if (url.contains("valbum://order/")
            			|| url.contains("meiji://order/")) {
            		String orderid = getFileName(url);
            		showPayDialog(orderid);
            	} else if (url.contains("valbum://photos")
            			|| url.contains("meiji://photos")) {
            		showPhotosChoose();
            	} else if (url.contains("valbum://photo")
            			|| url.contains("meiji://photo")) {
            		showPhotoChoose();
            	} else if (url.contains("valbum://feedback")
            			|| url.contains("meiji://feedback")) {
            		showFeedback();
            	} else if (url.startsWith("tel")) {
            		Uri uri = Uri.parse(url);
            		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            		// NEW_TASK starts the dialer as its own task rather than stacking it on this
            		// activity.
            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		startActivity(intent);
            	}
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The title is often still the previous page's at this point; onPageFinished sets
                // it again once the page has loaded.
                String title = view.getTitle();
        		if(!TextUtils.isEmpty(title)){
        			mTopTitle.setText(title);
        		}
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(mSrcProgressDialog.isShowing()){
        			mSrcProgressDialog.dismiss();
        		}
                String title = view.getTitle();
        		if(!TextUtils.isEmpty(title)){
        			mTopTitle.setText(title);
        		}
        		// The close button lets the user leave at once when going back would only step
        		// through history.
        		if (view.canGoBack()) {
        			mCloseBtn.setVisibility(View.VISIBLE);
        		} else {
        			mCloseBtn.setVisibility(View.GONE);
        		}
        		// Runs after every page load, so each page gets the device short id, either from
        		// the cache or after registration.
        		setMeijiDevice();
            }
            
            @Override
            public void onReceivedSslError(WebView view,
            		SslErrorHandler handler, SslError error) {
            	// Cancelling the SSL error stops the load, so a page with a certificate error
            	// never renders.
            	handler.cancel();
            }
        });
        String ua = mWebView.getSettings().getUserAgentString();
        // The suffix lets the server recognise requests that come from this app's WebView.
        ua += " (MireNo)";
        mWebView.getSettings().setUserAgentString(ua);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setLoadWithOverviewMode(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mSrcProgressDialog.isShowing()){
			mSrcProgressDialog.dismiss();
		}
		// onResume also runs right after onCreate, when mOrderId is still null. The check starts
		// once the user comes back from the pay activity, and only if no check is already running.
		if (mOrderId != null && mCheckOrderTask == null) {
			mCheckOrderTask = new CheckOrderTask(mOrderId, mPayment);
			mCheckOrderTask.execute();
		}
		// resumeTimers and pauseTimers act on every WebView in the process, not just this one.
		mWebView.resumeTimers();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check loop only sees this flag after its current sleep, so it can run up to one more
		// poll after the activity is gone.
		if (mCheckOrderTask != null) {
			mCheckOrderTask.stop();
		}
		// Loading a blank page and detaching both clients before destroy keeps late callbacks from
		// touching fields that are about to be cleared.
		mWebView.loadUrl("about:blank");
		mWebView.stopLoading();
		mWebView.setWebChromeClient(null);
		mWebView.setWebViewClient(null);
		mWebView.destroy();
		mWebView = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mWebView.pauseTimers();
	}

	@Override
    public void onBackPressed(){
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
    }
	
	@Override
	public void onClick(View v) {
		
	}

	@SuppressWarnings("deprecation")
	private void setProgressDialog(){
		mUpgradeProgressDialog = new com.mireno.view.ProgressDialog(this);
		mUpgradeProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
		mUpgradeProgressDialog.setIndeterminate(true); 
		mUpgradeProgressDialog.setMessage("软件下载");
		mUpgradeProgressDialog.setCancelable(false);
		mUpgradeProgressDialog.setProgressNumberFormatter(new com.mireno.view.ProgressDialog.Formatter() {

			@Override
			public String format(int progress, int max) {
				// Byte counts are shown in MB to two places, for example 5242880 of 10485760 gives
				// "5.00MB/10.00MB".
				return String.format("%.2fMB/%.2fMB", progress/1048576d, max/1048576d);
			}
		});
		mUpgradeProgressDialog.setButton("停止", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stop();
			}
		});
		mUpgradeProgressDialog.setCancelable(false);
		mUpgradeProgressDialog.show();
	}
	
	/** 
	 * 显示下载进度 
	 *  
	 * @param max 最大值，传-1表示不确定最大值 
	 * @param progress 
	 */  
	private void showDownloadProgress(int max, int progress) {
		if (mUpgradeProgressDialog != null && mUpgradeProgressDialog.isShowing()) {
			// 需要判断最大值是否确定
			if (max == -1) {  
				mUpgradeProgressDialog.setIndeterminate(true);  
				mUpgradeProgressDialog.setMax(progress);
			} else {  
				if (mUpgradeProgressDialog.isIndeterminate()) {  
					mUpgradeProgressDialog.setIndeterminate(false);
					mUpgradeProgressDialog.setMessage("软件下载");
					mUpgradeProgressDialog.setMax(max);
				}  
			}  
			mUpgradeProgressDialog.setProgress(progress);
		}
	}

	/**
	 * Synchronized on the activity, the same lock UpgradeTask holds around the timer, so a timer
	 * is either scheduled before it is cancelled here or seen as null.
	 */
	private synchronized void stop() {
		stop = true;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Does nothing if the file is missing; otherwise it hands the APK to the system installer
	 * through an ACTION_VIEW intent.
	 */
	private void installApk(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");  
			startActivity(intent);
		}
	}
	
	private void showPhotoChoose() {
		Intent intent = new Intent(this, SelectAlbumPhotoActivity.class);
		intent.putExtra(SelectAlbumPhotoActivity.SAPTYPE_KEY, SelectAlbumPhotoActivity.SAPTypeSingle);
		// Both pickers use request code 0; onActivityResult tells them apart by the SAPTYPE_KEY
		// extra returned in the result.
		startActivityForResult(intent, 0);
	}
	
	private void showPhotosChoose() {
		Intent intent = new Intent(this, SelectAlbumPhotoActivity.class);
		intent.putExtra(SelectAlbumPhotoActivity.SAPTYPE_KEY, SelectAlbumPhotoActivity.SAPTypeMultiple);
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked, and requestCode is ignored.
		switch (resultCode) {
		case RESULT_OK:
			@SuppressWarnings("unchecked")
			ArrayList<Photo> resultList = (ArrayList<Photo>)data.getSerializableExtra("photos");
			int sapType = data.getIntExtra(SelectAlbumPhotoActivity.SAPTYPE_KEY, SelectAlbumPhotoActivity.SAPTypeSingle);
			if (sapType == SelectAlbumPhotoActivity.SAPTypeMultiple) {
				// Builds a JSON array of path, width and height objects and drops the trailing
				// comma. For example, two photos give
				// [{"path":"/a.jpg","width":100,"height":80},{...}], which is passed as a
				// single-quoted string to getAppPhotos.
				StringBuilder builder = new StringBuilder("[");
				for (Photo photo : resultList) {
					builder.append("{\"path\":\"")
						.append(photo.getPath()).append("\",\"width\":")
						.append(photo.getWidth()).append(",\"height\":")
						.append(photo.getHeight()).append("},");
				}
				
				// An empty list leaves the builder at "[" only, so nothing is sent to the page.
				if (builder.length() > 1) {
					builder.deleteCharAt(builder.length() - 1);
					builder.append("]");
					String jsString = "javascript:getAppPhotos('"+ builder + "')";
					mWebView.loadUrl(jsString);
				}
			} else {
				String path = resultList.get(0).getPath();
	        	if (path != null && path.length() > 0) {
	        		// In single mode the page receives an array holding only the first photo's
	        		// path string.
	        		String jsString = "javascript:getAppPhotos('[\"" + path + "\"]')";
	        		mWebView.loadUrl(jsString);
	        	}
			}
			
			break;

		default:
			break;
		}
	}
	
	private void showFeedback() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The dialog width is 80% of screenWidth, for example 864 px on a 1080 px screen. Each choice
	 * first tells the page which method was picked and then starts the order.
	 */
	private void showPayDialog(final String orderid) {
		final Dialog dialog = new Dialog(this, R.style.KuaihuDialogNoTitle);
		View view = LayoutInflater.from(this).inflate(R.layout.payment_type_dialog, null);
		RelativeLayout weixinpay = (RelativeLayout) view.findViewById(R.id.weixinpay_layout);
		weixinpay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				mWebView.loadUrl("javascript:getPayment('weixin')");
				createOrder(PAYMENT_WEIXIN, orderid);
			}
		});
		RelativeLayout alipay = (RelativeLayout) view.findViewById(R.id.alipay_layout);
		alipay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				mWebView.loadUrl("javascript:getPayment('alipay')");
				createOrder(PAYMENT_ALIPAY, orderid);
			}
		});
		dialog.setContentView(view);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = (int) (screenWidth * 0.8);
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}
	
	/**
	 * The method is recorded even when the flow stops early. If the pay plugin is missing, the
	 * user is prompted to install it; if there is no network, a toast is shown. Otherwise any
	 * running order check is cancelled before a new CreateOrderTask starts.
	 */
	private void createOrder(int payment, String orderid) {
		mPayment = payment;
		if (!ZoeUtils.checkPluginIsInstall(this)) {
			ZoeUtils.checkWXBPlugin(this);
			return;
		} else if (NetworkUtil.getInstance(this).getNetworkType() == -1) {
			ToastManager.makeToast(this, getResources().getString(R.string.network_not_found));
		} else {
			if (mCheckOrderTask != null) {
				mCheckOrderTask.cancel(true);
				mCheckOrderTask = null;
			}
			new CreateOrderTask(mPayment, orderid).execute();
		}
	}
	
	/**
	 * 此方法返回中间的文件名不带后缀
	 */
	public String getFileName(String pathandname) {
		int start = pathandname.lastIndexOf("/");
		int end = pathandname.lastIndexOf(".");
		if (end == -1) {
			end = pathandname.length();
		}
		if (start != -1 && end != -1) {
			return pathandname.substring(start + 1, end);
		} else {
			return null;
		}
	}
	
	/**
	 * Uses the short id cached in the "bind_dev" preferences. If the id is missing, empty, or
	 * equal to the literal checked here, the device is registered through sendDeviceInfo instead.
	 */
	private void setMeijiDevice() {
		SharedPreferences preference = getSharedPreferences("bind_dev", MODE_PRIVATE);
		String shortid = preference.getString("short", "");
		if (!preference.contains("short") || TextUtils.isEmpty(shortid)
				|| shortid.equals("FYeQ")) {
			sendDeviceInfo();
		} else {
			mWebView.loadUrl("javascript:getMeijiDevice('" + shortid + "')");
		}
	}
	
	private void sendDeviceInfo() {
		// Skips registration when offline; the next page load will try again.
		if (ZoeUtils.getNetworkType(this) == -1) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("device", "Android手机(" + Build.BRAND + ")");
		params.put("os", Build.VERSION.RELEASE);
		params.put("type", Build.MODEL);
		
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String uuid = tm.getDeviceId();
        // Falls back to DeviceUuidFactory when the telephony device id is null or empty.
        if (uuid == null || uuid.length() == 0) {
        	DeviceUuidFactory factory = new DeviceUuidFactory(this);
            uuid = factory.getDeviceUuid().toString();
        }
		params.put("uuid", uuid);
		if (uuid != null && uuid.length() > 0) {
			new PostDeviceInfo(Constants.APP_HOST + "device").execute(params);
		}
	}
	
	private class PostDeviceInfo extends HttpPostAsyncTask {

		public PostDeviceInfo(String url) {
			super(url);
		}

		/**
		 * On success, caches short and _id so later page loads skip registration, then passes the
		 * short id to the page. A null result or a JSON error leaves the cache unchanged.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					if (result.getBoolean("success")) {
						JSONObject jsonObject = result.getJSONObject("data");
						String shortid = jsonObject.getString("short");
						SharedPreferences preference = getSharedPreferences("bind_dev", MODE_PRIVATE);
						SharedPreferences.Editor editor = preference.edit();
						editor.putString("short", shortid);
						editor.putString("_id", jsonObject.getString("_id"));
						editor.commit();
						mWebView.loadUrl("javascript:getMeijiDevice('" + shortid + "')");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		
	}

	/**
	 * total holds the Content-Length, or -1 when unknown. hasRead counts the bytes written so far
	 * and is read by the timer thread and onProgressUpdate.
	 */
	private class UpgradeTask extends AsyncTask<Integer, Integer, Boolean> {

		private String url;
		private String filePath;
		private long total;
		private int hasRead;
		
		public UpgradeTask(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!isFinishing()){
				setProgressDialog();
			}
			// The timer is created on the UI thread before doInBackground runs, so the background
			// code finds it ready to schedule.
			mTimer = new Timer();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams param = httpClient.getParams();
			// A read that stalls for 20 s, or a connect taking over 10 s, throws an IOException,
			// and the method returns false.
			param.setParameter("http.socket.timeout", 20000);//millisecond
			param.setParameter("http.connection.timeout", 10000);//millisecond
			HttpGet httpGet = new HttpGet(url);
			try {
				return httpClient.execute(httpGet, new ResponseHandler<Boolean>() {

					@Override
					public Boolean handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						// Any status other than 200 returns false before a file is created, so
						// nothing is installed.
						if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
							return false;
						}
						InputStream is = null;
						BufferedOutputStream fos = null;
						total = response.getEntity().getContentLength();
						try {
							is = response.getEntity().getContent();
							if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
								// The file name is the MD5 of the URL, so downloading the same URL
								// again overwrites the same file.
								filePath = FileManager.APK_PATH+ "/" + MD5Util.toMD5(url) + ".apk";
								fos = new BufferedOutputStream(new FileOutputStream(filePath));
							}
							byte[] buf = new byte[8192];
							int len = 0;
							// stop() on the UI thread may have cancelled and dropped the timer already.
							synchronized (WXBWebActivity.this) {
								if (mTimer != null) {
									// Publishes the byte count every 1000 ms, starting at once,
									// until the timer is cancelled in the finally block or by
									// stop().
									mTimer.schedule(new TimerTask() {

										@Override
										public void run() {
											publishProgress(hasRead);
										}
									}, 0, 1000);
								}
							}
							// The loop exits on thread interrupt, the stop flag, or end of stream.
							// A download stopped at 400 of 1000 bytes makes the check below false,
							// so it is not installed.
							while (!Thread.interrupted() && !stop) {
								len = is.read(buf);
								if (len == -1) {
									break;
								}
								fos.write(buf, 0, len);
								hasRead += len;
							}
							// Without a length (-1) the download is whole once the stream has ended.
							return hasRead == total || (total < 0 && len == -1);
						} finally {
							if (is != null) {// 关闭流
								is.close();
							}
							if (fos != null) {// 关闭流
								fos.close();
							}
							// Cancelling the timer under the lock stops progress updates once the
							// streams are closed.
							synchronized (WXBWebActivity.this) {
								if (mTimer != null) {
									mTimer.cancel();
									mTimer = null;
								}
							}
						}
					}
				});
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Protocol and I/O failures fall through to false.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The installer is launched only for a complete download.
			mUpgradeProgressDialog.dismiss();
			if (result == true) {
				installApk(filePath);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Uses the task fields rather than the published values, so it shows the latest count
			// even if updates queue up.
			showDownloadProgress((int)total, hasRead);
		}
		
	}

	/**
	 * Background work fetches the order from HOST_NEW + "order/<id>" and proceeds only for UNPAID,
	 * DEPOSIT or CONFIRM. It then fills mOrderId, the title, timestamp, nonce and price; for the
	 * weixin method it also gets an access token and a prepay id. onPostExecute launches the
	 * matching pay activity.
	 */
	private class CreateOrderTask extends AsyncTask<Void, Integer, Void> {
		private com.mireno.view.ProgressDialog dialog;
		private int payType;
		private String orderid;
		private String productName;
		private float price;
		private long timeStamp;
		private String nonceStr;

		public CreateOrderTask(int payType, String orderid) {
			this.payType = payType;
			this.orderid = orderid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new com.mireno.view.ProgressDialog(WXBWebActivity.this);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String url = Constants.HOST_NEW + "order/" + orderid;
			String jsonString = Download.getResponseForGet(url, null).getResult();
			if (!TextUtils.isEmpty(jsonString)) {
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					if (jsonObject.optBoolean("success")) {
						JSONObject dataObj = jsonObject.optJSONObject("data");
						String orderState = dataObj.optString("order_state");
						if (orderState.equals("UNPAID") || orderState.equals("DEPOSIT") || orderState.equals("CONFIRM") ) {
							mOrderId = dataObj.optString("_id");
							productName = dataObj.optString("title");
							// Adds 28800000 ms to the parsed creation time, then converts to
							// seconds. For example, 1000000000 ms becomes (1000000000 + 28800000)
							// / 1000 = 1028800.
							timeStamp = (DateParser.iso8601StringToMilliseconds(dataObj.optString("created")) + 28800000l) / 1000;
							nonceStr = PayUtils.genNonceStr();
							price = (float) dataObj.optDouble("total");
							if (payType == PAYMENT_WEIXIN) {
								String accessToken = getAccessToken();
								if (!TextUtils.isEmpty(accessToken)) {
									url = String.format("https://api.weixin.qq.com/pay/genprepay?access_token=%s", accessToken);
									// The price goes in as a whole number of cents, floored, so a
									// total of 25.5 is sent as "2550".
									String payidParams = PayUtils.genProductArgs(timeStamp, productName, mOrderId, Integer.toString((int) Math.floor(price * 100)), nonceStr);
									jsonString = Download.getResponseForPostJSON(url, payidParams).getResult();
									if (!TextUtils.isEmpty(jsonString)) {
										JSONObject payObj = new JSONObject(jsonString);
										mPrepayId = payObj.optString("prepayid");
									}
								}
							} 
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (mPayment == PAYMENT_WEIXIN) {
				// The weixin pay activity is started only if a prepay id, a nonce and a positive
				// timestamp were all obtained.
				if (!TextUtils.isEmpty(mPrepayId) && !TextUtils.isEmpty(nonceStr) && timeStamp > 0) {
					Intent intent = new Intent("com.weixiangben.plugin.PAY_WECHAT");
					intent.putExtra("prepayid", mPrepayId);
					intent.putExtra("noncestr", nonceStr);
					intent.putExtra("timestamp", timeStamp);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} else {
				if (!TextUtils.isEmpty(mOrderId) && !TextUtils.isEmpty(productName)) {
					String orderInfo = null;
					try {
						// The price is formatted to two places, so 25.5 becomes "25.50". The
						// URL-encoded signature is appended in quotes, followed by the sign type.
						orderInfo = PayUtils.getOrderInfo(mOrderId, productName, productName, String.format("%.2f", price));
						String sign = URLEncoder.encode(PayUtils.sign(orderInfo), "UTF-8");
						orderInfo += "&sign=" + "\"" + sign + "\"" + "&" + PayUtils.getSignType();
					} catch (UnsupportedEncodingException e) {}
					Intent intent = new Intent("com.weixiangben.plugin.ALIPAY");
					intent.putExtra("orderinfo", orderInfo);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		}
		
		/**
		 * Returns null when the response is empty, unsuccessful or not valid JSON.
		 */
		private String getAccessToken() {
			String accessToken = null;
			String url = Constants.HOST_NEW + "weixin";
			String jsonString = Download.getResponseForGet(url, null).getResult();
			if (!TextUtils.isEmpty(jsonString)) {
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					if (jsonObject.optBoolean("success")) {
						JSONObject dataObj = jsonObject.optJSONObject("data");
						accessToken = dataObj.optString("access_token");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return accessToken;
		}
		
	}
	
	/**
	 * Polls the order with a growing wait of 1 s, 2 s, 3 s and so on between checks; after three
	 * failed checks it has waited 1+2+3 = 6 s. It returns true once paid. It returns null when
	 * stop() has been called, checked after each sleep, or when an interrupt, such as cancel(true)
	 * from createOrder, breaks the sleep.
	 */
	private class CheckOrderTask extends AsyncTask<Void, Void, Boolean> {
		
		private com.mireno.view.ProgressDialog dialog;
		private int paymentType;
		private String orderid;
		private boolean destory;
		
		public CheckOrderTask(String orderid, int payment) {
			this.orderid = orderid;
			paymentType = payment;
		}
		
		public void stop() {
			destory = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new com.mireno.view.ProgressDialog(WXBWebActivity.this);
			dialog.setMessage("正在验证订单信息，请稍候");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			int delay = 1;
			try {
				while (true) {
					if (checkOrder()) {
						return true;
					}
					Thread.currentThread().sleep(delay * 1000);
					delay++;
					if (destory) {
						return null;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * A weixin order counts as paid when trade_state is "0", and an alipay order when it is
		 * "TRADE_SUCCESS". An unsuccessful reply or a JSON error returns false, so polling
		 * continues.
		 */
		private boolean checkOrder() {
			String url = Constants.HOST_NEW + "order/" + orderid;
			String jsonString = Download.getResponseForGet(url, null).getResult();
			try {
				JSONObject object = new JSONObject(jsonString);
				if (object.optBoolean("success")) {
					JSONObject dataObject = object.optJSONObject("data");
					String tradeState = dataObject.optString("trade_state"); 
					if (paymentType == PAYMENT_WEIXIN && tradeState.equals("0")) {
						return true;
					} else if (paymentType == PAYMENT_ALIPAY && tradeState.equals("TRADE_SUCCESS")) {
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (dialog.isShowing())dialog.dismiss();
			// Clearing both fields stops onResume from starting another check. Only a null or
			// false result shows the failure toast; success shows nothing here.
			mCheckOrderTask = null;
			mOrderId = null;
			if (result == null || result == false) {
				ToastManager.makeToast(WXBWebActivity.this, "支付失败");
			}
		}
	}
	
}
