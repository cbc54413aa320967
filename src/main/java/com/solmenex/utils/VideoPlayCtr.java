/*
 * Plays a remote video while it downloads into a local cache file whose name is the MD5 of the
 * URL. A background thread appends bytes using an HTTP Range request that resumes from the cached
 * length. It posts Handler messages that start or restart VideoView playback on the Handler's
 * thread. On a mobile network, CheckLengthTask first checks whether anything is left to fetch,
 * then asks the user before downloading. Callers set a URL (constructor or setUrl), then call init
 * to attach the listeners, then playvideo.
 */
package com.solmenex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoPlayCtr {
	/**
	 * 256,000 bytes between progress notices once playback is running; READY_BUFF is 8 times that,
	 * 2,048,000 bytes, before the first start.
	 */
	private static final int CACHE_BUFF = 256 * 1000;//播放中每下载这么多数据通知一次
	
	private static final int READY_BUFF = 8 * CACHE_BUFF;//能播放的缓冲区大小
	
	private static final int CACHE_VIDEO_READY = 0x0001;//开始播放
	
	private static final int CACHE_VIDEO_UPDATE = 0x0002;//缓冲进度更新
	
	private static final int VIDEO_STATE_UPDATE = 0; //通知现在缓冲进度正常
	
	private static final int CACHE_VIDEO_END = 0x0003;//缓冲完成

	private String localUrl, remoteUrl;
	
	private Context context;
	
	private File cacheFile;
	
	/**
	 * Position sought to each time the player is prepared.
	 */
	private int curPosition = 0;

	private VideoView videoView;
	
	/**
	 * Full video size: the remaining content length plus the bytes already cached.
	 */
	private long mediaLength = 0l;
	
	// 已经从网络下载的视频大小
	private long readSize = 0l;
	
	private boolean isready;
	
	private boolean isEnd, iserror;
	
	// 丢弃缓存的次数：此前开始的下载线程见其变化即结束
	private int  resets;
	
	private ProgressBar progressBar;
	
	private boolean is3gPlay;

	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so this object must be
	 * built on a thread with a Looper; VideoView calls below then run there, not on the download
	 * thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CACHE_VIDEO_READY: // 0x0001是开始播放
				// Switches the download loop from the READY_BUFF threshold to the smaller
				// CACHE_BUFF one.
				isready = true;
				if (!videoView.isPlaying()) {
					videoView.setVideoPath(localUrl);
					videoView.start();
				}
				break;
			case CACHE_VIDEO_UPDATE:
				// After a playback error, the next progress notice reloads the grown file, and
				// onPrepared seeks back to curPosition.
				if(iserror){
					videoView.setVideoPath(localUrl);
					videoView.start();
					iserror = false;
				}
				break;
			case CACHE_VIDEO_END:
				// A video shorter than READY_BUFF never sent CACHE_VIDEO_READY: it plays once complete.
				if(iserror || !isready){
					videoView.setVideoPath(localUrl);
					videoView.start();
					iserror = false;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public VideoPlayCtr(Context context,VideoView videoView, String url, ProgressBar progressBar) {
		this.context = context;
		this.videoView = videoView;
		// An empty URL leaves remoteUrl null, and init then returns without attaching listeners.
		if (!TextUtils.isEmpty(url)) {
			remoteUrl = url;
			// The same URL always maps to the same file, so a later play reuses the bytes already
			// downloaded.
			localUrl = FileManager.MP4_TEMP_PATH + MD5Util.toMD5(remoteUrl) + ".mp4";
			cacheFile = new File(localUrl);
		}
		this.progressBar = progressBar;
	}
	
	public void setUrl(String url){
		if(!TextUtils.isEmpty(url)){
			remoteUrl = url;
			localUrl = FileManager.MP4_TEMP_PATH + MD5Util.toMD5(remoteUrl) + ".mp4";
			cacheFile = new File(localUrl);
			// A new video must reach READY_BUFF again before it starts.
			isready = false;
		}
	}
	
	public void setProgressBar(ProgressBar progressBar){
		this.progressBar = progressBar;
	}
	
	public void init(){
		if(remoteUrl == null || videoView == null){
			return;
		}
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaplayer) {
				dismissProgressDialog();
				videoView.seekTo(curPosition);
				mediaplayer.start();
			}
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				iserror = true;
				videoView.pause();
				showProgressDialog();
				// 视频文件格式错误时，丢弃缓存并重新下载
				if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
					resets++;
					cacheFile.delete();
					startDownload();
				}
				// Returning true marks the error as handled, so VideoView neither shows its own
				// error dialog nor reports completion.
				return true;
			}
		});
	}
	
	private void showProgressDialog(){
		// Posted through the Handler so the download thread can call it too.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void dismissProgressDialog(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	public void playvideo() {
		// A cached file plays at once, and the download below then resumes from its length.
		if(cacheFile.exists()){
			if(videoView!=null){
				videoView.setVideoPath(localUrl);
				videoView.start();
			}	
		}else{
			showProgressDialog();
		}
		// A network type of -1 is treated as no connection, so only cached bytes play.
		if(NetworkUtil.getInstance(context).getNetworkType()!=-1){
			downloadVideo();
		}
	}
	
	public void stopVideo(){
		if(videoView!=null && videoView.isPlaying()){
			videoView.pause();	
		}
	}

	public void pauseVideo(){
		if(videoView!=null && videoView.isPlaying()){
			videoView.pause();	
		}
	}
	
	public void resumeVideo(){
		if(videoView!=null && !videoView.isPlaying()){
			videoView.resume();	
		}
	}
	
	private void downloadVideo(){
		int type = NetworkUtil.getInstance(context).getNetworkType(); 
		if(type != -1){
			// A mobile network asks for confirmation before downloading unless the user has already
			// accepted mobile data.
			if(type == ConnectivityManager.TYPE_MOBILE && !is3gPlay){
				new CheckLengthTask().execute();
			}else{
				startDownload();
			}
		}
	}
	
	public interface ActivityInterface{
		public boolean isFinishing();
	}
	
	private ActivityInterface mInterface;
	
	public void setActivityInterface(ActivityInterface inf){
		mInterface = inf;
	}
	
	private class CheckLengthTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			URL url;
			try {
				url = new URL(remoteUrl);
				HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
				// Derives the cache path if no URL set it yet.
				if(localUrl == null){
					localUrl = FileManager.MP4_TEMP_PATH + MD5Util.toMD5(remoteUrl) + ".mp4";
					cacheFile = new File(localUrl);
				}
				// With no cache file yet, an empty one is created and the answer is true, so the
				// user is asked.
				if(!cacheFile.exists()){
					cacheFile.getParentFile().mkdirs();
					cacheFile.createNewFile();
					return true;
				}else{
					httpConnection.setRequestProperty("User-Agent", "NetFox");
					// Asks only for bytes past readSize; a positive length means the server still
					// has more to send.
					httpConnection.setRequestProperty("RANGE", "bytes=" + readSize + "-");
					boolean more = httpConnection.getContentLength() > 0;
					httpConnection.disconnect();
					if(more)
						return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An exception, or nothing left to fetch, returns false, so no dialog appears and no
			// download starts.
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				if(!is3gPlay){
					show3GDialog();
				}else{
					startDownload();
				}
			}
		}
	}
	
	private void show3GDialog(){
		// Shows the dialog only when no host interface was set or the host isn't finishing.
		if(mInterface == null || !mInterface.isFinishing()){
			AlertDialog dialog = new AlertDialog.Builder(context).setTitle("温馨提示").setMessage("您当前正在使用3G/GPRS网络，下载视频将会产生数据流量")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Accepting sets is3gPlay, so later downloads on this instance skip
							// the question.
							is3gPlay = true;
							startDownload();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			dialog.setCancelable(false);
			dialog.show();	
		}
	}

	private void startDownload() {
		// Snapshot of the reset count; the loop compares against it to tell whether it has been
		// superseded.
		final int reset = resets;
		Thread t = new Thread(new Runnable() {
			public void run() {
				InputStream is = null;
				FileOutputStream out = null;
				
				isEnd = false;
				try {
					URL url = new URL(remoteUrl);
					HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
					if(localUrl == null){
						localUrl = FileManager.MP4_TEMP_PATH + MD5Util.toMD5(remoteUrl) + ".mp4";
						cacheFile = new File(localUrl);
					}
					if(!cacheFile.exists()){
						cacheFile.getParentFile().mkdirs();
						cacheFile.createNewFile();
					}
					
					long lastReadSize = 0;
					// Resumes from the cached length: with 1,000,000 bytes cached, the file is
					// opened for append and the header asks for "bytes=1000000-".
					readSize = cacheFile.length();
					out = new FileOutputStream(cacheFile, true);
					byte[] buf = new byte[4096];
					int size = 0;
					httpConnection.setRequestProperty("User-Agent", "NetFox");
					httpConnection.setRequestProperty("RANGE", "bytes=" + readSize + "-");
					is = httpConnection.getInputStream();
					// A length of zero or below ends the thread without an end message.
					mediaLength = httpConnection.getContentLength();
					if(mediaLength <= 0l){
						return;
					}
					// For example, 3,000,000 remaining plus 1,000,000 cached gives 4,000,000.
					mediaLength += readSize;
					while ((size = is.read(buf)) != -1) {
						// A reset counted by the error listener since this download began stops
						// this loop, so only the fresh download writes to the cache file.
						if(reset != resets){
							return;
						}else {
							try {
								out.write(buf, 0, size);
								readSize += size;
							} catch (Exception e) {
								e.printStackTrace();
								throw e;// 写入失败则结束下载，不留空洞
							}
							if(!isready){
								// lastReadSize starts at 0 while readSize starts at the cached
								// length, so a cache already over 2,048,000 bytes sends READY on
								// the first chunk.
								if (readSize - lastReadSize > READY_BUFF) {
									lastReadSize = readSize;
									mHandler.sendEmptyMessage(CACHE_VIDEO_READY);
								}
							}else{
								// Once playing, sends an update roughly every 256,000 new bytes.
								if(readSize - lastReadSize > CACHE_BUFF ){
									lastReadSize = readSize;
									mHandler.sendEmptyMessage(CACHE_VIDEO_UPDATE);
								}
							}
						}
					}
					isEnd = true;
					// The end handler also starts a video too short ever to reach READY_BUFF.
					mHandler.sendEmptyMessage(CACHE_VIDEO_END);

				} catch (Exception e) {
					// 下载失败时结束，不再显示缓冲进度
					dismissProgressDialog();
				} finally {
					// Both streams are closed on every exit path, including the early returns
					// inside the try.
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

		});

		t.start();
	}
}
