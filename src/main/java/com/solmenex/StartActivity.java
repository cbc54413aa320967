/*
 * Start screen of the album flow: lists the albums stored for this device in a grid and offers to
 * resume a pending build. It also opens the sort, feedback and share screens. onCreate prepares
 * the temp image folder and upload info, then starts GetAlbumTask, whose parsed result fills
 * mVAlbums and, through updateGridView, the VAlbumAdapter grid. Any child returning RESULT_OK
 * closes this screen too, as does resuming while SolmeNex reports isNull. Back clears the image
 * cache and SolmeNex state before leaving.
 */
package com.solmenex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.bean.AlbumMaterialBean;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.image.ImageManager;
import com.solmenex.net.Download;
import com.solmenex.ui.BaseActivity;
import com.solmenex.ui.BuildVAlbumActivity;
import com.solmenex.ui.share.ShareActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.FileManager;
import com.solmenex.utils.LayoutUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity {
	private ArrayList<AlbumMaterialBean> mVAlbums = new ArrayList<AlbumMaterialBean>();
	private LinearLayout mGridLinearLayout;
	private GridView mValbumGridView;
	private VAlbumAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_activity_main);
		initViews();
		FileManager.makeDirs(FileManager.IMAGE_TEMP_PATH);
		SolmeNex.getInstance().initWXBUploadInfo(this, false);
		// The album fetch runs in the background, so the resume prompt from checkBuild can appear
		// before the grid fills.
		new GetAlbumTask().execute();
		checkBuild();
	}

	private void checkBuild() {
		// The dialog cannot be dismissed with back or an outside tap, so the user must either
		// resume or discard the pending build.
		if (SolmeNex.getInstance().hasVAlbumToBuild(this) == true) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.solmenex_valbum_continue_build_tips));
			builder.setPositiveButton(getResources().getString(R.string.solmenex_continue_make), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(StartActivity.this, BuildVAlbumActivity.class);
					startActivityForResult(intent, Constants.REQUEST_CODE_BUILDVALBUM);
					// Finishing right after starting the build screen means this activity is gone
					// and never receives that request's result.
					finish();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.solmenex_cancel_make), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Discarding clears the saved failed-build preference and all upload info.
					SolmeNex.getInstance().clearBuildFailedSharedPreference(StartActivity.this, false);
					SolmeNex.getInstance().getUploadInfo().clearAll();
				}
			});
			builder.setCancelable(false);
			builder.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (SolmeNex.getInstance().isNull()) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Unlike the close button, which only finishes, back also recycles all images in
		// ImageManager and resets SolmeNex before the usual back handling.
		ImageManager.getInstance().recyleAll();
		SolmeNex.getInstance().clearAll();
		super.onBackPressed();
	}

	private void initViews() {
		ImageButton close = findViewById(R.id.top_right_button);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RelativeLayout makeBtn = findViewById(R.id.bottom_layout);
		makeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartActivity.this, SortActivity.class);
				startActivityForResult(intent, Constants.REQUEST_CODE_SORT_ACTIVITY);
			}
		});
		TextView feedback = findViewById(R.id.feedback_tips);
		String text = "遇到问题或需要帮助,你可以<font color='#ff0000'><u>点此向我们反馈</u></font>";
		// The tip is parsed as HTML so its link text shows colored and underlined; the whole view
		// takes the click.
		feedback.setText(Html.fromHtml(text));
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartActivity.this, SolmeNexFeedBackActivity.class);
				startActivity(intent);
			}
		});

		mGridLinearLayout = findViewById(R.id.myvalbum_layout);
		mValbumGridView = findViewById(R.id.valbum_gridview);
		mValbumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index straight into mVAlbums, the list VAlbumAdapter draws from. The
				// thumbnail URL is the cover path plus /100, the same form the adapter loads.
				AlbumMaterialBean album = mVAlbums.get(position);				
				Intent intent = new Intent(StartActivity.this, ShareActivity.class);
				intent.putExtra("share_url", album.getApplicationUrl());
				intent.putExtra("share_avatar_path", "http://app.albumservice.example/" + album.getCoverPath() + "/100");
				intent.putExtra("share_album_name", album.getAlbumName());
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Fetches on a background thread and parses on the main thread, where mVAlbums and the grid
	 * are changed.
	 */
	private class GetAlbumTask extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			String url = String.format("%salbum", "http://app.albumservice.example/");
			HashMap<String, String> requestParams = new HashMap<String, String>();
			// The query is one JSON filter sent as a single parameter: albums with this device's
			// id whose video field is not true.
			requestParams.put("query", String.format("{\"device\":\"%s\",\"video\":{\"$ne\":true}}",SolmeNex.getInstance().getUploadInfo().getDeviceId()));
			return Download.getResponseForGet(url, requestParams);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty response, a reply whose success is missing or false, or an empty data array
			// leaves the grid untouched. Here success defaults to false, the reverse of the
			// feedback reply check.
			if(TextUtils.isEmpty(result) == false){
				JSONObject object;
				try {
					object = new JSONObject(result);
				if (object != null && object.optBoolean("success", false) == true) {
					JSONArray array = object.optJSONArray("data");
					if(array != null && array.length() > 0){
						for(int i = 0; i < array.length(); i ++){
							// Albums are appended, not replaced. A missing application object or
							// public field throws and ends the loop through the catch, so earlier
							// entries stay in mVAlbums but updateGridView is skipped.
							JSONObject obj = array.getJSONObject(i);
							AlbumMaterialBean album = new AlbumMaterialBean();
							album.setAlbumName(obj.optString("name"));
							album.setApplication(obj.getJSONObject("application").getString("public"));
							album.setCoverPath(obj.optString("avatar"));
							mVAlbums.add(album);
						}
						updateGridView();
					}
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void testOpenSms(){
		Uri uri = Uri.parse("smsto:10000000001");
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", "The SMS text");
		startActivity(it);
	}
	
	private void testOpenSms1(){
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.putExtra("sms_body", "The SMS text"); 
		it.setType("vnd.android-dir/mms-sms");
		startActivity(it);
	}
	
	private void testOpenSms2(){
		String message = "this is a custom message";
		Uri sendSmsTo = Uri.parse("smsto:"+"10000000001"+";"+"10000000002");
		Intent intent = new Intent(Intent.ACTION_SENDTO, sendSmsTo);
		intent.putExtra("sms_body", message);
		startActivity(intent);
	}


	private void updateGridView(){
		// An empty list hides the whole album section.
		if(mVAlbums.isEmpty() == true){
			mGridLinearLayout.setVisibility(View.GONE);
		}else{
			mGridLinearLayout.setVisibility(View.VISIBLE);
			// The section height is set only when the adapter is first made: 145 dp for up to 3
			// albums, 245 dp for more. For example, 2 albums give 145 dp, and later calls just
			// refresh the items and keep that height.
			if(mAdapter == null){
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mGridLinearLayout.getLayoutParams();
				if(mVAlbums.size() <= 3){
					layoutParams.height = LayoutUtil.GetPixelByDIP(this, 145);
				}else{
					layoutParams.height = LayoutUtil.GetPixelByDIP(this, 245);
				}
				mGridLinearLayout.setLayoutParams(layoutParams);
				mAdapter = new VAlbumAdapter();
				mValbumGridView.setAdapter(mAdapter);
			}else{
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child returning RESULT_OK, such as SortActivity after a crop or when SolmeNex
		// reports isNull, also closes this screen.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * Reads mVAlbums directly, so new albums appear only after notifyDataSetChanged, which
	 * updateGridView calls once the adapter exists.
	 */
	private class VAlbumAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mVAlbums.size();
		}

		@Override
		public Object getItem(int position) {
			return mVAlbums.get(position);			
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A reused row keeps its Holder in the view tag, and its old bitmap is cleared so
			// another album's cover is not shown for this position.
			if(convertView != null && convertView.getTag() != null){
				holder = (Holder) convertView.getTag();
				holder.avatar.setImageBitmap(null);
			}else{
				holder = new Holder();
				convertView = LayoutInflater.from(StartActivity.this).inflate(R.layout.solmenex_valbum_gridview_item, null);
				holder.name = convertView.findViewById(R.id.name);
				holder.avatar = convertView.findViewById(R.id.avatar);
				convertView.setTag(holder);
			}
			AlbumMaterialBean album = mVAlbums.get(position);
			holder.name.setText(album.getAlbumName());
			// The default avatar stays when an album has no cover path, and shows until a cover is
			// found otherwise.
			holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.solmenex_avatar_default));
			if(TextUtils.isEmpty(album.getCoverPath()) == false){
				String url = "http://app.albumservice.example/" + album.getCoverPath() + "/100";
				Bitmap bm = ImageManager.getInstance().getCacheBitmap(url);
				// A cached bitmap that has been recycled cannot be drawn, so it is treated like a
				// cache miss and loaded again.
				if(bm != null && bm.isRecycled() == false){
					holder.avatar.setImageBitmap(bm);
				}else{
					// The view is tagged with the cover URL before ImageAsyncTask starts loading
					// into it.
					holder.avatar.setTag(url);
					ImageAsyncTask task = new ImageAsyncTask(StartActivity.this, holder.avatar, "avatars");
					task.execute(url);
				}
			}
			return convertView;
		}
		
		class Holder{
			TextView name;
			ImageView avatar;
		}
		
	}
}
