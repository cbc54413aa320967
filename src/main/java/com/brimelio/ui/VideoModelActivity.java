/*
 * Shows a grid of video templates loaded as JSON from a server, lets the user play one template's
 * demo video inside its cell and pick one template, then hands the pick on through the SolmeNex
 * singleton and opens the next step for a result. onCreate builds the views, starts the background
 * download and prepares a single VideoView that is moved from cell to cell. The adapter reads
 * mVideoModels, mSelectedModel and mPlayingModel. The cell listeners change those fields and call
 * notifyDataSetChanged, so getView redraws the selection icons and the play or pause state. A
 * RESULT_OK from the next step is passed back and closes this screen.
 */
package com.brimelio.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.bean.VideoModel;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.net.Download;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.NetworkUtil;
import com.solmenex.utils.ToastManager;
import com.solmenex.utils.VideoPlayCtr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoModelActivity extends BaseActivity {

	private GridView mModelGridView;
	private ModelGridAdapter mAdapter;
	private ArrayList<VideoModel> mVideoModels = new ArrayList<VideoModel>();
	private int screenWidth;
	private VideoModel mSelectedModel;
	private VideoPlayCtr mVideoPlayer;
	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The format is set before super.onCreate and setContentView, so the window has it from
		// the start.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brimelio_video_model);
		initViews();
		getVideoModel();
		// The player may be built after the download starts because the grid is filled only in
		// onPostExecute, which runs on the main thread after onCreate returns. No play click can
		// reach a null mVideoPlayer.
		initVideoView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so RESULT_OK from any started activity closes this
		// screen. Other result codes keep it open so the user can pick again.
		if (resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}

	private void initViews() {
		RelativeLayout previousLayout = findViewById(R.id.previous_layout);
		RelativeLayout nextLayout = findViewById(R.id.next_layout);

		previousLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VideoModelActivity.this.finish();
			}
		});
		nextLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moving on needs a selected template; the choice is handed over through the
				// SolmeNex singleton and not through the intent.
				if (mSelectedModel == null) {
					ToastManager.makeToast(VideoModelActivity.this, "请选择模板！");
				} else {
					SolmeNex.getInstance().setVideoModel(mSelectedModel);
					Intent intent = new Intent(VideoModelActivity.this, WDXSortActivity.class);
					startActivityForResult(intent, 9);
				}
			}
		});
		mModelGridView = findViewById(R.id.model_gridview);

		Display display = getWindowManager().getDefaultDisplay();

		// Half of this width is appended to every cover image URL built in getView.
		screenWidth = display.getWidth();

		((TextView) findViewById(R.id.step_desc)).setText("选择模板");
		((TextView) findViewById(R.id.step_number)).setText("1");
		((TextView) findViewById(R.id.build_type_tips)).setText("制作微动像");
	}

	/**
	 * The first call creates and attaches the adapter; later calls only refresh it, since the
	 * adapter reads mVideoModels directly.
	 */
	private void updateGridView() {
		if (mAdapter == null) {
			mAdapter = new ModelGridAdapter();
			mModelGridView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void getVideoModel() {
		// When the network type is -1, only a toast is shown and no request is made, so the grid
		// stays empty.
		if (NetworkUtil.getInstance(this).getNetworkType() == -1) {
			ToastManager.makeToast(this, getString(R.string.solmenex_network_not_found));
		} else {
			new GetVidelModelTask().execute(new String[] { "http://app.sample-host.example/template" });
		}
	}

	/**
	 * The template whose demo is playing, or null; getView compares it by id to show the pause
	 * icon and hide the cover.
	 */
	private VideoModel mPlayingModel;

	private void initVideoView() {
		mVideoView = new VideoView(this);
		mVideoPlayer = new VideoPlayCtr(this, mVideoView, null, null);
		mVideoPlayer.setActivityInterface(new VideoPlayCtr.ActivityInterface() {
			@Override
			public boolean isFinishing() {
				return VideoModelActivity.this.isFinishing();
			}
		});
	}

	/**
	 * Stopping first takes the shared VideoView out of the previous cell; Android refuses to add a
	 * view that still has a parent. Index 0 puts the video beneath the cell's other children.
	 */
	private void startPlay(VideoModel videoModel, Holder holder) {
		stopPlay();
		String remoteUrl = videoModel.getDemoPath();
		mPlayingHolder = holder;
		mPlayingHolder.videoParentLayout.addView(mVideoView, 0);
		mVideoPlayer.setUrl(remoteUrl);
		mVideoPlayer.setProgressBar(mPlayingHolder.progressBar);
		mVideoPlayer.init();
		mVideoPlayer.playvideo();
	}

	/**
	 * removeViewAt(0) relies on the VideoView still being child 0, as startPlay added it. With no
	 * playing cell, this only stops the player.
	 */
	private void stopPlay() {
		mVideoPlayer.stopVideo();
		if (mPlayingHolder != null) {
			mPlayingHolder.videoParentLayout.removeViewAt(0);
			mPlayingHolder.progressBar.setVisibility(View.GONE);
			mPlayingHolder = null;
		}
	}

	/**
	 * Binds each template to a cell; the listeners are attached once per inflated view and read
	 * their model from view tags, which every bind refreshes, so a recycled cell acts on the item
	 * it currently shows.
	 */
	private class ModelGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mVideoModels.size();
		}

		@Override
		public Object getItem(int position) {
			return mVideoModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// A view without a holder tag is treated as new and inflated again.
			if (convertView == null || convertView.getTag() == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(VideoModelActivity.this).inflate(R.layout.brimelio_model_grid_item, null);
				holder.cover = convertView.findViewById(R.id.cover);
				holder.name = convertView.findViewById(R.id.name);
				holder.play = convertView.findViewById(R.id.play);
				holder.selected = convertView.findViewById(R.id.select);
				holder.videoParentLayout = convertView.findViewById(R.id.video_model_item_layout);
				holder.progressBar = convertView.findViewById(R.id.progressbar);
				holder.play.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						VideoModel videomodel = (VideoModel) view.getTag();
						// Tapping play on the playing template stops it; tapping another one
						// switches to it. With A playing, a tap on A clears mPlayingModel, and a
						// tap on B calls startPlay for B.
						if (mPlayingModel != null && mPlayingModel.getId().equals(videomodel.getId())) {
							stopPlay();
							mPlayingModel = null;
						} else {
							mPlayingModel = videomodel;
							// The second tag holds the holder of the tapped cell, so the video
							// goes into that cell.
							startPlay(videomodel, (Holder) view.getTag(R.id.tag_second));
						}

						notifyDataSetChanged();
					}
				});
				holder.selected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						VideoModel videomodel = (VideoModel) view.getTag();
						// Tapping the template that is already selected does nothing, so a
						// selection can be changed but never cleared.
						if (mSelectedModel == null || !mSelectedModel.getId().equals(videomodel.getId())) {
							mSelectedModel = videomodel;
							notifyDataSetChanged();
						}
					}
				});
				holder.name.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						VideoModel videomodel = (VideoModel) v.getTag();
						if (mSelectedModel == null || !mSelectedModel.getId().equals(videomodel.getId())) {
							mSelectedModel = videomodel;
							notifyDataSetChanged();
						}
					}
				});
				holder.cover.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The cover uses the second tag because its plain tag holds the image URL.
						VideoModel videomodel = (VideoModel) view.getTag(R.id.tag_second);
						if (mSelectedModel == null || !mSelectedModel.getId().equals(videomodel.getId())) {
							mSelectedModel = videomodel;
							notifyDataSetChanged();
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			VideoModel videomodel = mVideoModels.get(position);
			holder.name.setText(videomodel.getName());
			if (mSelectedModel != null && mSelectedModel.getId().equals(videomodel.getId())) {
				holder.selected.setImageResource(R.drawable.brimelio_selected_icon_selected);
			} else {
				holder.selected.setImageResource(R.drawable.brimelio_selected_icon_normal);
			}
			if (mPlayingModel != null && mPlayingModel.getId().equals(videomodel.getId())) {
				holder.play.setImageResource(R.drawable.brimelio_video_play_pause);
				holder.cover.setVisibility(View.GONE);
			} else {
				holder.play.setImageResource(R.drawable.brimelio_video_play_play);
				holder.cover.setVisibility(View.VISIBLE);
			}
			holder.play.setTag(videomodel);
			holder.play.setTag(R.id.tag_second, holder);
			holder.selected.setTag(videomodel);
			holder.name.setTag(videomodel);
			// With a screen width of 1080, the URL ends in "/540".
			String url = "http://app.sample-host.example/" + videomodel.getCover() + "/" + screenWidth / 2;
			holder.cover.setTag(url);
			holder.cover.setTag(R.id.tag_second, videomodel);
			// A new image task starts on every bind, including the rebinds that
			// notifyDataSetChanged causes.
			ImageAsyncTask task = new ImageAsyncTask(VideoModelActivity.this, holder.cover);
			task.execute(new String[] { url });
			return convertView;
		}
	}

	/**
	 * The cell that holds the shared VideoView, or null when nothing plays.
	 */
	private Holder mPlayingHolder;

	/**
	 * Caches the views of one grid cell so recycled cells skip the findViewById calls.
	 */
	public class Holder {
		private ImageView cover;
		private TextView name;
		private ImageButton play;
		private ImageButton selected;
		private RelativeLayout videoParentLayout;
		private ProgressBar progressBar;
	}

	private class GetVidelModelTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String json = Download.getResponseForGet(params[0], null);

			// An empty or null response adds no templates.
			if (!TextUtils.isEmpty(json)) {
				try {
					JSONObject jsonObj = new JSONObject(json);
					// Only a response whose "success" is true is read. A missing "data" array or a
					// bad element throws a JSONException, which is caught below; templates parsed
					// before it stay in the list.
					if (jsonObj != null && jsonObj.optBoolean("success", false)) {
						JSONArray array = jsonObj.getJSONArray("data");
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								VideoModel video = VideoModel.getVideoFromJsonObject(array.getJSONObject(i));
								// Items are appended to the existing list rather than replacing
								// it.
								mVideoModels.add(video);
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
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// When nothing was parsed, no adapter is set and the grid stays blank.
			if (!mVideoModels.isEmpty()) {
				updateGridView();
			}
		}
	}
}
