/*
 * Lays out the photo list as rows of four thumbnails for picking photos, each row built from a
 * reused view holder. A photo's flat index is row × 4 + column. The same index is reported to
 * SelectPhotoListerner both for selection changes and for taps on the thumbnail. The adapter only
 * reads mSelectedList and never adds to or removes from it. A toggle updates the cell's look at
 * once, but the list, and so the look on the next bind, changes only through whoever owns it.
 * maxCount caps how many photos can be selected.
 */
package com.solmenex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solmenex.R;
import com.solmenex.bean.ThumbBean;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.image.ImageManager;
import com.solmenex.utils.LayoutUtil;
import com.solmenex.utils.ToastManager;

import java.util.ArrayList;

public class SelectPhotoListAdapter extends BaseAdapter {

	private ArrayList<ThumbBean> mPhotoList;
	private ArrayList<ThumbBean> mSelectedList;
	/**
	 * Row arithmetic uses this value while the holder and the column helpers have exactly four
	 * cells, so the two must stay equal.
	 */
	private int coloum = 4;
	private int maxCount = 10;
	private LayoutInflater listContainer;
	private Context context;
	private int mItemHeight;
	private SelectPhotoListerner selectPhotoListerner;

	public SelectPhotoListAdapter(ArrayList<ThumbBean> list, ArrayList<ThumbBean> selectedList, Context context, int screenWith) {
		mPhotoList = list;
		this.mSelectedList = selectedList;
		this.context = context;
		listContainer = LayoutInflater.from(context);
		// Row height is a quarter of the width left after 10dp, truncated by the shift: a 1080px
		// screen where 10dp is 30px gives 1050 >> 2 = 262.
		mItemHeight = (screenWith - LayoutUtil.GetPixelByDIP(context, 10)) >> 2;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public SelectPhotoListerner getSelectPhotoListerner() {
		return selectPhotoListerner;
	}

	public void setSelectPhotoListerner(SelectPhotoListerner selectPhotoListerner) {
		this.selectPhotoListerner = selectPhotoListerner;
	}

	/**
	 * 按每行列数分行，返回总行数
	 */
	@Override
	public int getCount() {
		// For example, 10 photos give ceil(2.5) = 3 rows and an empty list gives 0.
		return (int) Math.ceil(((float) mPhotoList.size() / coloum));
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;

		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.select_photo_list_item, null);
			listItemView.img1 = convertView.findViewById(R.id.img1);
			listItemView.img2 = convertView.findViewById(R.id.img2);
			listItemView.img3 = convertView.findViewById(R.id.img3);
			listItemView.img4 = convertView.findViewById(R.id.img4);
			listItemView.selectBg1 = convertView.findViewById(R.id.select_img1);
			listItemView.selectBg2 = convertView.findViewById(R.id.select_img2);
			listItemView.selectBg3 = convertView.findViewById(R.id.select_img3);
			listItemView.selectBg4 = convertView.findViewById(R.id.select_img4);
			listItemView.selected1 = convertView.findViewById(R.id.selected1);
			listItemView.selected2 = convertView.findViewById(R.id.selected2);
			listItemView.selected3 = convertView.findViewById(R.id.selected3);
			listItemView.selected4 = convertView.findViewById(R.id.selected4);
			// The height is fixed only when a row is first built; recycled rows keep it. Inflating
			// with a null parent usually leaves no params, hence the new ones.
			AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
			if (layoutParams != null) {
				layoutParams.height = mItemHeight;
			} else {
				layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, mItemHeight);
				convertView.setLayoutParams(layoutParams);
			}
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		
		for (int i = 0; i < 4; i++) {
			final ImageView iv = getImageViewByColum(listItemView, i);
			final View selectView = getSelectViewByColom(listItemView, i);
			final ImageView selected = getSelectImageViewByColom(listItemView, i);

			// The column helpers return null for an index they do not map, which ends the loop.
			if (iv == null) {
				break;
			}

			// For 10 photos, row 2 column 2 is index 10, past the end, so the cell is hidden. The
			// no-op listener replaces any listener left from the photo this recycled cell showed
			// before.
			if (((coloum * position) + i) >= mPhotoList.size()) {
				iv.setImageBitmap(null);
				iv.setVisibility(View.GONE);
				selectView.setVisibility(View.GONE);
				selected.setVisibility(View.GONE);
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
			} else {
				final int po = (coloum * position) + i;
				final ThumbBean thumbBean = mPhotoList.get(po);
				String url = thumbBean.getLarge_image_path();

				selected.setVisibility(View.VISIBLE);
				if (!mSelectedList.contains(thumbBean)) {
					selectView.setVisibility(View.GONE);
					selected.setImageResource(R.drawable.solmenex_photo_unselected_white);
				} else {
					selectView.setVisibility(View.VISIBLE);
					selected.setImageResource(R.drawable.solmenex_photo_selected_red);
				}
				// The click handler reads the bean from this tag, so it always acts on the photo
				// last bound to the view.
				selected.setTag(R.id.tag_second, thumbBean);
				
				selected.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ThumbBean thumbBean = (ThumbBean)v.getTag(R.id.tag_second);
						if(!mSelectedList.contains(thumbBean)){
							// Selecting is allowed only while fewer than maxCount are selected:
							// with maxCount 10 and 10 selected, the tap only shows the limit toast
							// and the listener is not called.
							if(maxCount>mSelectedList.size()){
								selectView.setVisibility(View.VISIBLE);
								selected.setImageResource(R.drawable.solmenex_photo_selected_red);
								if(selectPhotoListerner!=null){
									selectPhotoListerner.onSelectPhoto(true, po);
								}
							}else{
								ToastManager.makeToast(context, "最多添加"+maxCount+"张照片");
							}
						}else{
							selectView.setVisibility(View.INVISIBLE);
							selected.setImageResource(R.drawable.solmenex_photo_unselected_white);
							if(selectPhotoListerner!=null){
								selectPhotoListerner.onSelectPhoto(false, po);
							}
						}
					}
				});

				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(selectPhotoListerner!=null){
							selectPhotoListerner.onItemClick(po);
						}
					}
				});
				
				iv.setTag(url);
				iv.setTag(R.id.tag_second, thumbBean);
				iv.setImageBitmap(null);
				iv.setVisibility(View.VISIBLE);
				// The cache key is the large image path plus "thumb", while the other adapters key
				// on image_path.
				Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(url + "thumb");

				if (bitmap == null || bitmap.isRecycled()) {
					ImageAsyncTask loader = new ImageAsyncTask(context, iv,true);
					loader.execute(url);

				} else {
					iv.setImageBitmap(bitmap);
					iv.setTag(R.id.tag_first, true);
				}
			}

		}

		return convertView;
	}

	/**
	 * Maps column 0–3 to the holder's thumbnail view; other values return null.
	 */
	private ImageView getImageViewByColum(ListItemView listItemView, int i) {
		ImageView iv = null;
		switch (i) {
		case 0:
			iv = listItemView.img1;
			break;

		case 1:
			iv = listItemView.img2;
			break;

		case 2:
			iv = listItemView.img3;
			break;

		case 3:
			iv = listItemView.img4;
			break;
		}
		return iv;
	}
	
	private View getSelectViewByColom(ListItemView listItemView, int i) {
		View selectView = null;
		switch (i) {
		case 0:
			selectView = listItemView.selectBg1;
			break;

		case 1:
			selectView = listItemView.selectBg2;
			break;

		case 2:
			selectView = listItemView.selectBg3;
			break;

		case 3:
			selectView = listItemView.selectBg4;
			break;
		}
		return selectView;
	}
	
	private ImageView getSelectImageViewByColom(ListItemView listItemView, int i) {
		ImageView selectedImage = null;
		switch (i) {
		case 0:
			selectedImage = listItemView.selected1;
			break;

		case 1:
			selectedImage = listItemView.selected2;
			break;

		case 2:
			selectedImage = listItemView.selected3;
			break;

		case 3:
			selectedImage = listItemView.selected4;
			break;
		}
		return selectedImage;
	}

	/**
	 * Holds the four thumbnails, selection backgrounds and selection marks of one row.
	 */
	public final class ListItemView {
		public ImageView img1;
		public ImageView img2;
		public ImageView img3;
		public ImageView img4;
		public View selectBg1;
		public View selectBg2;
		public View selectBg3;
		public View selectBg4;
		public ImageView selected1;
		public ImageView selected2;
		public ImageView selected3;
		public ImageView selected4;
	}
	
	/**
	 * onSelectPhoto gets the new state and the flat index; onItemClick fires on a thumbnail tap
	 * and also gets the flat index.
	 */
	public interface SelectPhotoListerner{
		public void onSelectPhoto(boolean isSelected,int position);
		public void onItemClick(int position);
	}

}
