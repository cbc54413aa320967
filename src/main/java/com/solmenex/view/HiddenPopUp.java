/*
 * Shows a ListView of text rows in a PopupWindow that drops down below an anchor view; the window
 * is built on the first show and reused after that. Its width is a third of widthPixels in
 * portrait, or of heightPixels in landscape. The public show methods toggle the window. The menu
 * or back key, or a click on any row, dismisses it, and the default click on row 0 also finishes
 * the host Activity with RESULT_OK. Listeners set after the first show do not reach the window.
 */
package com.solmenex.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

public class HiddenPopUp {

	// POPUP items text
	public final static String RETURNGAME_TEXT = "返回";
	// POPUP items ids
	public final static int RETURNGAME_ID = 0;
	// these item text & ids can be add to
	public String[] POPUP_ITEM_TEXTS = { RETURNGAME_TEXT, };
	/**
	 * Each id equals its row position, and the default click listener compares the clicked
	 * position against RETURNGAME_ID.
	 */
	public final static int[] POPUP_ITEM_IDS = { RETURNGAME_ID,};

	private int mPopupWindowWidth;
	private DisplayMetrics mDisplayMetrics;
	private ListView mListView;
	private PopupWindow mUserPopWindow;
	private Context mContext;
	private OnDismissListener mOnDismissListener;

	public HiddenPopUp(Context context) {
		mContext = context;
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
		// Any other orientation value leaves the width at 0. For example, portrait with
		// widthPixels 1080 gives a width of 360.
		switch (mContext.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			mPopupWindowWidth = mDisplayMetrics.widthPixels / 3;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			mPopupWindowWidth = mDisplayMetrics.heightPixels / 3;
			break;
		}
	}

	/**
	 * Looks up layouts and animations by name in the app's own package at runtime; getIdentifier
	 * returns 0 when no resource has that name.
	 */
	private int getResId(String resname, String type) {
		return mContext.getResources().getIdentifier(resname, type,
				mContext.getPackageName());
	}

	private void popupWindowSetting() {
		// The window is created only once, and only at this point are the click listener, dismiss
		// listener and width read.
		if (mUserPopWindow == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mListView = (ListView) inflater.inflate(getResId(
					"solmenex_menu_hiddenpop_list", "layout"), null);
			PopUpItemAdapter adapater = new PopUpItemAdapter();
			mListView.setAdapter(adapater);
			mListView.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key-down of menu or back is consumed; any other key passes on to
					// the list.
					boolean flag = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)) {
						hide();
						flag = true;
					}
					return flag;
				}
			});
			mListView.setOnItemClickListener(mItemClickListener);
			// The last argument makes the window focusable, so the list receives the key events
			// the listener above handles.
			mUserPopWindow = new PopupWindow(mListView, mPopupWindowWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mUserPopWindow.setBackgroundDrawable(new BitmapDrawable());
			mUserPopWindow.setOutsideTouchable(false);
			mUserPopWindow.setAnimationStyle(getResId(
					"solmenex_pop_to_left_top", "anim"));
			if (mOnDismissListener != null) {
				mUserPopWindow.setOnDismissListener(mOnDismissListener);
			}
		}
	}

	private void show(View v) {
		popupWindowSetting();
		mUserPopWindow.showAsDropDown(v);
	}

	private void showInMiddle(View v) {
		popupWindowSetting();
		// With a 360-pixel popup and a 120-pixel anchor, offsetX is 120, and shifting left by 120
		// centres the popup under the anchor.
		int offsetX = (getPopWindowWidth() - v.getWidth()) / 2;
		mUserPopWindow.showAsDropDown(v, -offsetX, 0);
	}

	private class PopUpItemAdapter extends BaseAdapter {

		int textSize = 16;

		@Override
		public int getCount() {
			// The array is read on every call, so rows replaced by setItems show up the next time
			// the list lays them out.
			return POPUP_ITEM_TEXTS.length;
		}

		@Override
		public Object getItem(int position) {
			return POPUP_ITEM_TEXTS[position];
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(mContext);
			view.setText(POPUP_ITEM_TEXTS[position]);
			view.setTextSize(textSize);
			view.setGravity(Gravity.CENTER);
			view.setPadding(0, 20, 0, 20);
			view.setTextColor(Color.WHITE);
			return view;
		}
	}

	public void setItems(String[] s) {
		POPUP_ITEM_TEXTS = s;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	private OnItemClickListener mItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows are matched by position. Row 0 casts mContext to Activity, so the popup must be
			// built with an Activity there.
			switch (position) {
			case RETURNGAME_ID:
				hide();
				((Activity) mContext).setResult(Activity.RESULT_OK);
				((Activity) mContext).finish();
				break;
			default:
				hide();
				break;
			}

		}
	};

	public void setOnDismissListener(OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
	}

	public void hidePopupWindow() {
		if (mUserPopWindow != null && mUserPopWindow.isShowing()) {
			hide();
		}
	}

	private int getPopWindowWidth() {
		return mPopupWindowWidth;
	}

	/**
	 * This changes the stored width, which a window that already exists does not pick up.
	 * showInMiddle still uses the new value to work out its offset.
	 */
	public void setPopupWindowWidth(int orientation) {

		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			mPopupWindowWidth = mDisplayMetrics.widthPixels / 3;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			mPopupWindowWidth = mDisplayMetrics.heightPixels / 3;
			break;
		}

	}

	/**
	 * mUserPopWindow must already exist; each caller checks isShowing first or runs from inside
	 * the window.
	 */
	private void hide() {
		mUserPopWindow.dismiss();
	}

	public void showAndHide(View v) {
		if (isShowing()) {
			hide();
		} else {
			show(v);
		}
	}

	public void showAndHideInMiddle(View v) {
		if (isShowing()) {
			hide();
		} else {
			showInMiddle(v);
		}
	}

	public boolean isShowing() {
		return (mUserPopWindow != null && mUserPopWindow.isShowing());
	}

}
