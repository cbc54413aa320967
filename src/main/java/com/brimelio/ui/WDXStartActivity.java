/*
 * Home screen that lists the albums this device has already made and starts the making flow.
 * onCreate wires the views, makes the temp image folder, prepares the shared upload info, fetches
 * the album list in the background and then checks for an unfinished build. GetAlbumTask parses
 * the server reply into mVAlbums on the UI thread and calls updateGridView, which sizes the grid
 * container and creates or refreshes VAlbumAdapter; item clicks read the same list by position.
 * Any child screen returning RESULT_OK closes this screen, and onResume closes it with RESULT_OK
 * once the shared SolmeNex data has been cleared.
 */
package com.brimelio.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.SolmeNexFeedBackActivity;
import com.solmenex.bean.AlbumMaterialBean;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.image.ImageManager;
import com.solmenex.net.Download;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.FileManager;
import com.solmenex.utils.LayoutUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDXStartActivity extends BaseActivity{
	
	private GridView mValbumGridView;
	private LinearLayout mGridLinearLayout;
	/**
	 * Filled only by GetAlbumTask and never cleared here, so grid positions and list indices stay
	 * the same for the adapter and the item click listener.
	 */
	private ArrayList<AlbumMaterialBean> mVAlbums = new ArrayList<AlbumMaterialBean>();
	/**
	 * Stays null until the first non-empty update; that null is how updateGridView knows to size
	 * the container and attach the adapter.
	 */
	private VAlbumAdapter mAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.solmenex_activity_main);
        initViews();
        
        FileManager.makeDirs(FileManager.IMAGE_TEMP_PATH);
        // Runs before the album task starts because that task reads the device id from this upload
        // info.
        SolmeNex.getInstance().initWXBUploadInfo(this, true);
        
        // 获取已创建过的视频
        new GetAlbumTask().execute();
        
        // Runs after the album request has been started, so the dialog can show while the list is
        // still loading.
        checkBuild();
    }

    /**
     * 查看是否有未制作完成的视频制作信息
     */
    private void checkBuild()
    {
    	if(SolmeNex.getInstance().hasVideoToBuild(this))
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("您有一个未制作完成的微动像，是否继续制作？");
            builder.setPositiveButton("继续制作", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 继续制作
                	Intent intent = new Intent(WDXStartActivity.this, BuildWDXActivity.class);
                	// This screen finishes right after launching, so the build screen replaces it
                	// instead of stacking on top.
                	startActivityForResult(intent, Constants.REQUEST_CODE_BUILDVALBUM);
                	finish();
                }
            });

            builder.setNegativeButton("放弃制作", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Discarding clears both the saved build state and the shared upload info, so
                	// the prompt does not come back next time.
                	SolmeNex.getInstance().clearBuildFailedSharedPreference(WDXStartActivity.this, true);
                	SolmeNex.getInstance().getUploadInfo().clearAll();
                }
            });
            // Not cancelable, so the user must choose one of the two buttons.
            builder.setCancelable(false);
            builder.show();
    	}
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// 数据已被清空时直接退出
    	if(SolmeNex.getInstance().isNull()){
    		// Returning RESULT_OK lets a caller that closes on RESULT_OK unwind as well.
    		setResult(RESULT_OK);
    		finish();
    	}
    	
    }
    @Override
    public void onBackPressed(){
    	// Back releases cached images and clears the shared SolmeNex state before leaving; the
    	// close button at the top only finishes.
    	ImageManager.getInstance().recyleAll();
    	SolmeNex.getInstance().clearAll();    	
    	super.onBackPressed();
    	
    }
    
    private void initViews()
    {
    	ImageButton close = findViewById(R.id.top_right_button);
    	close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WDXStartActivity.this.finish();				
			}
		});

		// 进入制作流程
		RelativeLayout makeBtn = findViewById(R.id.bottom_layout);
		makeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WDXStartActivity.this, VideoModelActivity.class);
				// The result comes back to onActivityResult, where RESULT_OK closes this screen.
				startActivityForResult(intent, Constants.REQUEST_CODE_VIDEOMODEL);
			}
		});
		
		// 跳转到意见反馈界面
		TextView feedback = findViewById(R.id.feedback_tips);
		String text = "遇到问题或需要帮助,你可以<font color='#ff0000'><u>点此向我们反馈</u></font>";
		// fromHtml turns the font and underline tags into styling, so only the tail of the
		// sentence shows red and underlined.
		feedback.setText(Html.fromHtml(text));
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WDXStartActivity.this, SolmeNexFeedBackActivity.class);
				startActivity(intent);
			}
		});
		
		// 设置GridView
		mGridLinearLayout = findViewById(R.id.myvalbum_layout);
		mValbumGridView = findViewById(R.id.valbum_gridview);
		mValbumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mVAlbums directly, which matches the adapter because it
				// shows the list in order.
				AlbumMaterialBean album = mVAlbums.get(position);
				Intent intent = new Intent(WDXStartActivity.this, WDXShareActivity.class);
				intent.putExtra("share_url", album.getApplicationUrl());
				// Cover paths from the server are relative, so the service base address is put in
				// front, the same way the adapter does.
				intent.putExtra("share_avatar_path", "http://app.service.example/" + album.getCoverPath());
				intent.putExtra("share_album_name", album.getAlbumName());
				startActivity(intent);
			}
		});
		
		TextView listTitle = findViewById(R.id.list_title);
		listTitle.setText("我的微动像");
		
		TextView topIconTitle = findViewById(R.id.top_icon_title);
		topIconTitle.setText("制作属于自己的微动像");
		topIconTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.solmenex_build_movie_icon, 0, 0, 0);
		
		TextView footerTip = findViewById(R.id.build_tip_textview);
		footerTip.setText("微动像可以自己制作了！");
    }
    
    /**
     * 打开短信列表功能
     */
    @SuppressWarnings("unused")
	private void testOpenSms() {        
        Uri uri = Uri.parse("smsto:10000000001");          
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);          
        it.putExtra("sms_body", "The SMS text");    
        startActivity(it);    
    }    
    @SuppressWarnings("unused")
	private void testOpenSms1() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.putExtra("sms_body", "The SMS text");
        it.setType("vnd.android-dir/mms-sms");
        startActivity(it);
    }
    @SuppressWarnings("unused")
	private void testOpenSms2() {
        String message = "this is a custom message";
        Uri sendSmsTo = Uri.parse("smsto:" + "10000000001" + ";" + "10000000002");
        Intent intent = new Intent(Intent.ACTION_SENDTO, sendSmsTo);
        intent.putExtra("sms_body", message);
        startActivity(intent);
    }
    
    /**
     * 获取我制作的视频
     */
    private class GetAlbumTask extends AsyncTask<Void, Void, String>
    {
		@Override
		protected String doInBackground(Void... params) {
			String url = String.format("%salbum", "http://app.service.example/");
			
			HashMap<String, String> requestParams = new HashMap<String, String>();
			// The query is a JSON string; for device id abc it reads
			// {"device":"abc","video":true}.
			requestParams.put("query", String.format("{\"device\":\"%s\",\"video\":true}",  
					SolmeNex.getInstance().getUploadInfo().getDeviceId()));
			// Runs on the worker thread; an empty or null reply makes onPostExecute return without
			// touching the grid.
			return Download.getResponseForGet(url, requestParams);
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if(TextUtils.isEmpty(result))
				return ;
			
			try {
				JSONObject jsonobj = new JSONObject(result);
				if(jsonobj != null)
				{
					// A missing success flag counts as false, so the reply is ignored.
					boolean success = jsonobj.optBoolean("success", false);
					if(success)
					{
						JSONArray jsonarray = jsonobj.optJSONArray("data");
						// With no data array, or an empty one, updateGridView is not called and
						// the grid keeps its current state.
						if(jsonarray != null && jsonarray.length() > 0)
						{
							for(int i = 0; i < jsonarray.length(); i++)
							{
								JSONObject object = jsonarray.getJSONObject(i);
								AlbumMaterialBean album = new AlbumMaterialBean();
								// getString and getJSONObject throw JSONException when a key is
								// missing; albums parsed before that entry stay in the list, but
								// the grid is not updated because the catch skips updateGridView.
								album.setAlbumName(object.getString("name"));
								album.setApplication(object.getJSONObject("application").getString("public"));
								album.setCoverPath(object.getString("avatar"));
								mVAlbums.add(album);
							}
							
							// 根据数据更新gridview
							updateGridView();
						}						
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * 根据数据更新gridview
     */
    private void updateGridView()
    {
    	if(mVAlbums.isEmpty())
    		mGridLinearLayout.setVisibility(View.GONE);
    	else
    	{
    		mGridLinearLayout.setVisibility(View.VISIBLE);
    		if(mAdapter == null)
			{
    			// The cast requires the container's parent to be a RelativeLayout, otherwise it
    			// throws ClassCastException.
    			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mGridLinearLayout.getLayoutParams();
    			// With 3 albums the container gets 145dp and with 4 it gets 245dp; the height is
    			// only set while the adapter is being created, so later updates leave it as it is.
    			if(mVAlbums.size() <= 3)
    				layoutParams.height = LayoutUtil.GetPixelByDIP(this, 145);
    			else
    				layoutParams.height = LayoutUtil.GetPixelByDIP(this, 245);
    			mGridLinearLayout.setLayoutParams(layoutParams);
    			
    			mAdapter = new VAlbumAdapter();
    			mValbumGridView.setAdapter(mAdapter);
			}
			else
				mAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * 微动像图片适配器
     */
    private class VAlbumAdapter extends BaseAdapter
    {
    	class Holder{
    		TextView name;
    		ImageView avatar;
    	}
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
			// A recycled cell has its bitmap cleared first, so it never shows the previous album's
			// cover while the new one loads.
			if(convertView != null && convertView.getTag() != null)
			{
				holder = (Holder)convertView.getTag();
				holder.avatar.setImageBitmap(null);
			}
			else
			{
				holder = new Holder();
				convertView = LayoutInflater.from(WDXStartActivity.this).inflate(R.layout.solmenex_valbum_gridview_item, null);
				holder.name = convertView.findViewById(R.id.name);
				holder.avatar = convertView.findViewById(R.id.avatar);
				convertView.setTag(holder);
			}
			

			AlbumMaterialBean album = mVAlbums.get(position);
			holder.name.setText(album.getAlbumName());
			 
			final String url = "http://app.service.example/" + album.getCoverPath();
			// The view is tagged with the URL it is meant to show before the load starts.
			holder.avatar.setTag(url);
			// The default avatar stays visible until the async task delivers the cover.
			holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.solmenex_avatar_default));
			ImageAsyncTask task = new ImageAsyncTask(WDXStartActivity.this, holder.avatar, "avatar");
			// A new load task starts on every getView call, recycled cells included.
			task.execute(url);
			return convertView;
		}
		
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any child returning RESULT_OK closes this screen, whatever the request code.
    	if(resultCode == RESULT_OK){
            this.finish(); 
    	}
    }
}
