/*
 * Loads the music list from the server and lets the user preview tracks and choose one, then
 * stores the choice in SolmeNex and opens the mobile-number step. GetMusicTask fills mMusics when
 * the screen is created and again on each retry. MusicAdapter draws the rows from mMusics, marking
 * the chosen and playing tracks by identity. At most one MediaPlayer is held; stopMusic releases
 * it on pause, at track end and before moving on. A RESULT_OK from the later steps is passed back
 * and closes this screen as well.
 */
package com.solmenex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelio.ui.WDXSetMobileActivity;
import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.bean.Music;
import com.solmenex.net.Download;
import com.solmenex.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step 4 of the photo-album flow: the background music. The list comes from the server; a row's
 * listen button plays the track, a tap on the row chooses it. Next (or skip) stores the choice,
 * null for none, and moves on to the mobile step.
 */
public class SetMusicActivity extends BaseActivity {

	/**
	 * The adapter reads this same list object, so loads refill it in place.
	 */
	private ArrayList<Music> mMusics = new ArrayList<Music>();
	private Music mSelectedMusic;
	/**
	 * Set only once the player has its data source; null while nothing plays.
	 */
	private Music mPlayingMusic;
	private MediaPlayer mPlayer;

	private TextView mLoadingText;
	private TextView mMusicNameText;
	private MusicAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_setmusic);
		initViews();
		// Runs after initViews, because the task's callbacks use mLoadingText and mAdapter.
		new GetMusicTask().execute();
	}

	private void initViews() {
		((TextView) findViewById(R.id.step_desc)).setText(R.string.solmenex_select_music);
		mMusicNameText = findViewById(R.id.music_name_edit);
		mLoadingText = findViewById(R.id.music_loading);

		ListView listView = findViewById(R.id.music_list);
		mAdapter = new MusicAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectedMusic = mMusics.get(position);
				mMusicNameText.setText(mSelectedMusic.getName());
				// Redraws the rows so the checkbox moves to the tapped track.
				mAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skip goes on with a null id, so the album is built without music.
				toSetMobile(null);
			}
		});
		findViewById(R.id.previous_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.next_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedMusic != null) {
					toSetMobile(mSelectedMusic.getId());
					return;
				}
				// Without a choice, next asks whether to go on without music.
				AlertDialog.Builder builder = new AlertDialog.Builder(SetMusicActivity.this);
				builder.setMessage(R.string.solmenex_dialog_no_music_tips);
				builder.setPositiveButton(R.string.solmenex_skip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						toSetMobile(null);
					}
				});
				builder.setNegativeButton(R.string.solmenex_cancel, null);
				builder.show();
			}
		});
	}

	/**
	 * @param musicId
	 *            the chosen track's id, or null to build the album without music
	 */
	private void toSetMobile(String musicId) {
		// The preview stops before the next step opens.
		stopMusic();
		SolmeNex.getInstance().setMusicId(musicId);
		Intent intent = new Intent(this, WDXSetMobileActivity.class);
		startActivityForResult(intent, Constants.REQUEST_CODE_SETMOBILE);
	}

	/**
	 * Plays the track, or stops it when it is the one playing. One player at a time.
	 */
	private void listen(Music music) {
		// Checked before stopMusic clears mPlayingMusic. With A playing, tapping A again only
		// stops it; tapping B stops A and starts B.
		boolean wasPlaying = music == mPlayingMusic;
		stopMusic();
		if (!wasPlaying) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Playback starts once the asynchronous prepare ends, so the stream loads off
					// the main thread.
					mp.start();
				}
			});
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// At the end the player is released and the row's icon returns to play.
					stopMusic();
				}
			});
			try {
				mPlayer.setDataSource(music.getPath());
				mPlayer.prepareAsync();
				mPlayingMusic = music;
			} catch (IOException e) {
				e.printStackTrace();
				// A source that cannot be set leaves no player and nothing marked as playing.
				stopMusic();
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void stopMusic() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPlayingMusic = null;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground, which includes opening the next step, releases the player.
		stopMusic();
	}

	private void showLoadErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.solmenex_dialog_load_music_error);
		builder.setPositiveButton(R.string.solmenex_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new GetMusicTask().execute();
			}
		});
		builder.setNegativeButton(R.string.solmenex_cancel, null);
		builder.show();
	}

	/**
	 * GET of the music list: {"success":true,"data":[{"_id","name","path"}]}.
	 */
	private class GetMusicTask extends AsyncTask<Void, Void, ArrayList<Music>> {

		@Override
		protected void onPreExecute() {
			mLoadingText.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Music> doInBackground(Void... params) {
			// Download gives "" on any failed request, so an empty body counts as a load error.
			String result = Download.getResponseForGet("http://app.photobook.example/v2/music", null);
			if (TextUtils.isEmpty(result)) {
				return null;
			}
			try {
				JSONObject object = new JSONObject(result);
				// A missing or false "success" also ends in the retry dialog.
				if (!object.optBoolean("success")) {
					return null;
				}
				ArrayList<Music> musics = new ArrayList<Music>();
				// A missing "data" array throws, and the catch below treats that as a failed load.
				JSONArray array = object.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					musics.add(Music.getMusicFromJsonObject(array.getJSONObject(i)));
				}
				return musics;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Music> result) {
			// The task may finish after the user has left; a finishing screen must not show the
			// dialog.
			if (isFinishing()) {
				return;
			}
			mLoadingText.setVisibility(View.GONE);
			if (result == null) {
				showLoadErrorDialog();
			} else {
				mMusics.clear();
				mMusics.addAll(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private class MusicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMusics.size();
		}

		@Override
		public Object getItem(int position) {
			return mMusics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field and the listen listener are set again for each
			// position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.solmenex_select_music_list_item, parent, false);
			}
			final Music music = mMusics.get(position);
			((TextView) convertView.findViewById(R.id.music_name)).setText(music.getName());
			((CheckBox) convertView.findViewById(R.id.music_checkbox)).setChecked(music == mSelectedMusic);
			ImageView listen = convertView.findViewById(R.id.music_listen);
			// Compared by reference with the current player's track.
			listen.setImageResource(music == mPlayingMusic ? R.drawable.solmenex_music_pause_green
					: R.drawable.solmenex_music_play);
			listen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listen(music);
				}
			});
			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other results keep this screen open so the music can still be changed.
		if (resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}
}
