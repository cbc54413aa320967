/*
 * Plays a remote video while caching it to a local file, so playback can start before the download
 * ends and resume from the partial file later. playvideo chooses the local path, plays any
 * non-empty cached part, and calls playGoOn, which either shows a confirmation dialog or starts
 * loadNetData. loadNetData appends the missing byte range on a background thread and posts
 * messages to mHandler. mHandler starts playback once enough is buffered, restarts it after a
 * player error as more data arrives, and polls progress every second. init should run first,
 * because its listeners hide the progress bar, resume at curPosition and catch player errors.
 */
package com.mireno.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.URLUtil;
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
	 * Message codes for mHandler: VIDEO_STATE_UPDATE drives the one-second poll, and the other
	 * three are sent by the download thread as bytes arrive.
	 */
	private static final int VIDEO_STATE_UPDATE = 0;
	private static final int CACHE_VIDEO_READY = 1;
	private static final int CACHE_VIDEO_UPDATE = 2;
	private static final int CACHE_VIDEO_END = 3;

	private VideoView videoView;
	private String remoteUrl, localUrl;
	private Context context;
	private ProgressBar progressBar;
	/**
	 * isready turns true when the first READY_BUFF is on disk and playback starts; after that the
	 * thread refreshes in CACHE_BUFF steps. iserror is set by the error listener and cleared when
	 * mHandler restarts playback. errorCnt is never reset, so each error widens the refresh step.
	 */
	private boolean isready = false;
	private boolean iserror = false;
	private int errorCnt = 0;
	private Handler handler;

	public VideoPlayCtr(Context context, VideoView videoView, String url,
			String local, ProgressBar progressBar, Handler handler, long duration) {
		this.context = context;
		this.videoView = videoView;
		this.remoteUrl = url;
		this.localUrl = local;
		this.progressBar = progressBar;
		this.handler = handler;
	}

	/**
	 * Playing position in ms, saved by the poll and applied by seekTo in onPrepared, so a restart
	 * after an error resumes where it stopped; completion resets it to 0.
	 */
	private int curPosition = 0;
	private long mediaLength = 0l;
	private long readSize = 0l;

	/**
	 * 1,024,000 bytes must arrive before the first play; after that, 256,000 bytes times (errorCnt
	 * + 1) must arrive between refreshes.
	 */
	private final static int READY_BUFF = 1024 * 1000;
	private final static int CACHE_BUFF = 256 * 1000;

	public void init() {

		// Without a URL or a view, no listeners are installed.
		if (remoteUrl == null || videoView == null) {
			return;
		}

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				dismissProgressDialog();
				videoView.seekTo(curPosition);
				mp.start();
				mp.setLooping(true);
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				curPosition = 0;
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so VideoView neither shows its own
				// error dialog nor calls the completion listener; the next CACHE_VIDEO_UPDATE or
				// CACHE_VIDEO_END replays the file.
				iserror = true;
				errorCnt++;
				videoView.pause();
				showProgressDialog();
				return true;
			}
		});
	}

	private void showProgressDialog() {
		// Posted through mHandler so that the download thread can call this too; the bar is only
		// changed on mHandler's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	private void dismissProgressDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * A zero-length local file is deleted and treated as missing, so the download starts over
	 * instead of playing an empty file. A non-empty one plays at once while the download resumes
	 * whatever is still missing, on Wi-Fi or once mobile data is agreed.
	 */
	public void playvideo() {

		// 以原来url的md5值名称创建文件
		boolean useMd5 = (localUrl == null);
		if (useMd5) {
			//设置缓存目录
			localUrl = FileManager.VIDEO_PATH + "/" + MD5Util.toMD5(remoteUrl);
		}
		// If the file is missing or empty, the download restarts from zero; if it has data, it
		// plays now and the download resumes from its end.
		File file = new File(localUrl);
		if (file.exists()) {
			if (file.length() == 0) {
				file.delete();
				playGoOn();
			} else {
				if (videoView != null) {
					videoView.setVideoPath(localUrl);
					videoView.start();
				}
				// The rest is fetched without asking, so only on Wi-Fi or once mobile data is agreed.
				if (is3gPlay || ZoeUtils.CheckNetworkState(context) == null) {
					playGoOn();
				}
			}
		} else {
			playGoOn();
		}
	}

	public void stopVideo() {
		mHandler.removeMessages(VIDEO_STATE_UPDATE);
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
			videoView.setVisibility(View.GONE);
		}
	}

	public void pauseVideo() {
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
		}
	}

	private boolean is3gPlay = false;

	private void playGoOn() {
		// The dialog shows when mobile data has not been agreed to and CheckNetworkState returns a
		// message, which becomes the dialog text. Confirming sets is3gPlay and reruns playvideo,
		// which then skips the dialog. Cancelling sends what 10 to the caller's handler.
		if (!is3gPlay
				&& ZoeUtils.CheckNetworkState(context) != null) {
			new AlertDialog.Builder(context)
					.setTitle("温馨提示")
					.setMessage(
							ZoeUtils
									.CheckNetworkState(context))
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									is3gPlay = true;
									playvideo();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									handler.sendEmptyMessage(10);
								}
							}).create().show();

		} else {
			// A URL that is not http or https is handed straight to the player, with no caching.
			if (!URLUtil.isNetworkUrl(remoteUrl)) {
				videoView.setVideoPath(remoteUrl);
				videoView.start();
			} else {
				// A network type of -1 means nothing is downloaded and nothing is played.
				if (ZoeUtils.getNetworkType(context) != -1) {//网络OK
					loadNetData();
				}
			}
		}
	}

	public boolean isPlaying() {
		return videoView != null && videoView.isPlaying();
	}

	private void loadNetData() {
		showProgressDialog();
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				URL url;
				HttpURLConnection httpConnection;
				FileOutputStream out = null;
				InputStream is = null;
				try {
					// http解析
					url = new URL(remoteUrl);
					httpConnection = (HttpURLConnection) url.openConnection();

					// localUrl was set by playvideo before this thread started, so the download
					// always writes to the file that the player reads.
					File file = new File(localUrl);

					if (!file.exists()) {
						file.getParentFile().mkdirs();
						file.createNewFile();
					}

					// The download resumes from the current file size. For example, with 300,000
					// bytes on disk the request asks for "bytes=300000-", and a 700,000-byte reply
					// makes mediaLength 1,000,000.
					readSize = file.length();

					// 从文件的指定处继续读取数据
					out = new FileOutputStream(file, true);
					httpConnection.setRequestProperty("User-Agent", "NetFox");
					httpConnection.setRequestProperty("RANGE", "bytes="
							+ readSize + "-");

					is = httpConnection.getInputStream();
					// getContentLength gives -1 when the length is unknown; the thread then stops
					// without downloading, and finally still closes the streams.
					mediaLength = httpConnection.getContentLength();

					if (mediaLength == -1) {
						return;
					}

					mediaLength += readSize;

					byte buf[] = new byte[4096];
					int size;

					// 开始正式读取数据
					long lastReadSize = 0;

					// This starts the progress poll, which keeps rescheduling itself.
					mHandler.sendEmptyMessage(VIDEO_STATE_UPDATE);// 更新进度

					while ((size = is.read(buf)) != -1) {
						try {
							out.write(buf, 0, size);

							readSize += size;
						} catch (Exception x) {
							x.printStackTrace();
							throw x;// 写入失败则结束下载，不留空洞
						}
						// The thresholds are measured from lastReadSize. The first play waits for
						// more than 1,024,000 new bytes. After that, with errorCnt 2, each refresh
						// waits for more than 768,000 bytes.
						if (isready == false) {
							if (readSize - lastReadSize > READY_BUFF) {
								lastReadSize = readSize;
								mHandler.sendEmptyMessage(CACHE_VIDEO_READY);// 向handler发送开始播放消息
							}
						} else {
							if (readSize - lastReadSize > CACHE_BUFF * (errorCnt + 1)) {
								lastReadSize = readSize;
								LogUtil.i("CACHE_VIDEO_UPDATE," + readSize);
								mHandler.sendEmptyMessage(CACHE_VIDEO_UPDATE);// 更新缓存
							}
						}
					}
					//下载完成
					LogUtil.i("CACHE_VIDEO_END");
					mHandler.sendEmptyMessage(CACHE_VIDEO_END);

				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the progress bar is hidden and the partial file is kept, so
					// the next playvideo resumes from its end.
					dismissProgressDialog();
				} finally {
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
		th.start();
	}

	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VIDEO_STATE_UPDATE:

				// With readSize 250,000 and mediaLength 1,000,000, the text is "已缓存: [25.00%]".
				// The string is built here but not shown anywhere.
				double cachepercent = (readSize * 100.0) / mediaLength * 1.0;
				String stats = String.format("已缓存: [%.2f%%]", cachepercent);

				if (videoView.isPlaying()) {
					curPosition = videoView.getCurrentPosition();
					int duration = videoView.getDuration();
					if (duration == 0) {
						duration = 1;
					}
					double playpercent = curPosition * 100.0 / duration * 1.0;
					// For example, 3,725,000 ms gives 3725 s, which is formatted as 01:02:05.
					int second = curPosition / 1000;

					int hour = second / 3600;
					int minute = second / 60 % 60;
					int sec = second % 60;
					stats += String.format(" 播放: %02d:%02d:%02d [%.2f%%]", hour,
							minute, sec, playpercent);
				}
				// Reschedules itself every second, so this poll runs until stopVideo removes it.
				mHandler.sendEmptyMessageDelayed(VIDEO_STATE_UPDATE, 1000);

				break;
			case CACHE_VIDEO_READY:
				// The player opens the file while it is still being written and keeps reading as
				// it grows.
				isready = true;
				videoView.setVideoPath(localUrl);
				videoView.start();
				break;

			case CACHE_VIDEO_UPDATE:
				// Without an earlier error, playback goes on undisturbed; only a stopped player is
				// reloaded from the longer file.
				if (iserror) {
					videoView.setVideoPath(localUrl);
					videoView.start();
					iserror = false;
				}
				break;
			case CACHE_VIDEO_END:
				// A video shorter than READY_BUFF never sent CACHE_VIDEO_READY: it plays once complete.
				if (iserror || !isready) {
					videoView.setVideoPath(localUrl);
					videoView.start();
					iserror = false;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

}
