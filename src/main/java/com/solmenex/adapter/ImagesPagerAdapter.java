/*
 * Pages through large photos, one inflated page per ThumbBean, and reports page taps to an
 * optional listener without the page index. The constructor and setImageList copy the given photos
 * into the adapter's own list. Changes to the caller's list therefore do not reach the pager.
 * getImageList, however, hands out that internal list itself. Large images are looked up in
 * ImageManager's cache under the bare path, unlike the thumbnail adapters' "thumb" key, and
 * otherwise loaded through ImageAsyncTask.
 */
package com.solmenex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solmenex.R;
import com.solmenex.bean.ThumbBean;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.image.ImageManager;

import java.util.ArrayList;

public class ImagesPagerAdapter extends PagerAdapter{
	
	private ArrayList<ThumbBean> imageList;
	private Context context;
	private OnPagerItemClickListerner onPagerItemClickListerner;
	
	public ImagesPagerAdapter(ArrayList<ThumbBean> imageList,Context con)  {
		// Copying here means a caller mutating its own list cannot change page contents behind the
		// pager's back.
		this.imageList = new ArrayList<ThumbBean>();
		this.imageList.addAll(imageList);
		this.context = con;
	}
	
	public OnPagerItemClickListerner getOnPagerItemClickListerner() {
		return onPagerItemClickListerner;
	}

	public void setOnPagerItemClickListerner(OnPagerItemClickListerner onPagerItemClickListerner) {
		this.onPagerItemClickListerner = onPagerItemClickListerner;
	}

	@Override
	public int getCount() {
		return imageList.size();
	}
	
	public ArrayList<ThumbBean> getImageList() {
		return imageList;
	}

	public void setImageList(ArrayList<ThumbBean> imageList) {
		// Clears and refills in place, so the list returned earlier by getImageList sees the new
		// photos too; a notifyDataSetChanged is still needed for pages to rebuild.
		this.imageList.clear();
		this.imageList.addAll(imageList);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = null;
		ThumbBean photos = imageList.get(position);

		v = LayoutInflater.from(context).inflate(R.layout.solmenex_large_photo, null);
		ImageView imageView = v.findViewById(R.id.imageView2);

		String url = photos.getImage_path();

		imageView.setTag(url);
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.VISIBLE);
		Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(url);
		if (bitmap == null || bitmap.isRecycled()) {
			ImageAsyncTask loader = new ImageAsyncTask(context, imageView,false);
			loader.execute(url);

		} else {
			if (url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
				imageView.setTag(R.id.tag_first, true);
			}
		}
		
		// Each page is tagged with its index, though the click callback below passes no position.
		v.setTag(position);
		container.addView(v);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onPagerItemClickListerner!=null){
					onPagerItemClickListerner.onPagerItemClickListerner();
				}
			}
		});
		// The page view itself is the key object, which is what isViewFromObject compares by
		// identity.
		return v;
	}
	
	public interface OnPagerItemClickListerner{
		public void onPagerItemClickListerner();
	}

	@Override
	public int getItemPosition(Object object) {
		// setImageList may put other photos at the pages' positions, so every page is built again.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Clears the bitmap before removing the page so the detached view no longer holds the
		// large image.
		View view = (View) object;
		// Recycle ImageView
		ImageView imageView = view.findViewById(R.id.imageView2);
		imageView.setImageBitmap(null);
		container.removeView(view);
		
	}
	
}
