package com.solmenex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.solmenex.utils.ImageUtils;

/**
 * The cover image the user drags and pinches beneath the crop frame. Moves and zooms change the
 * view's own frame through layout and setFrame rather than an image matrix, and the listener hears
 * each one.
 */
public class CutCoverImageView extends ImageView{
	private int mode = NONE;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int BIGGER = 3;
	static final int SMALLER = 4;
	/**
	 * The fraction of the current size that each edge moves per pinch step; e.g. on a 500px-wide
	 * view each side moves 20px.
	 */
	private float scale = 0.04f;
	private float beforeLenght;
	private float afterLenght;
	private TranslateAnimation trans;
	/**
	 * Size in pixels of the clip square used by restoreScale and the shrink checks; nothing here
	 * changes it.
	 */
	private int clipWidth = 480;
	private int clipHeight = 480;
 	private int start_x;
	private int start_y;
	private int stop_x;
	private int stop_y;
	private float initLenght;
	private boolean isTooSmall = false;
	
	private Context  context ;
	
	/**
	 * width of the area the image is centered in
	 */
	private int screenW;
	
	/**
	 * height of the area the image is centered in
	 */
	private int screenH;
	
	public CutCoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context ;
	}
	
	
	/**
	 * Needs at least two pointers; with one, index 1 is out of range.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * One finger drags the image, two fingers pinch it bigger or smaller by the step scale; the
	 * listener hears each move and the release.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match whichever
		// finger changed.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			// Where the finger holds the image; raw coordinates, since the view moves under it.
			start_x = (int) event.getRawX() - this.getLeft();
			start_y = (int) event.getRawY() - this.getTop();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// With fingers 10px apart or closer the mode stays DRAG, and the image keeps following
			// the first finger.
			if (spacing(event) > 10f) {
				mode = ZOOM;
				beforeLenght = spacing(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// The new top-left keeps the grip offset taken at ACTION_DOWN; e.g. a grip of 30
				// at raw x 230 puts left at 200.
				int left = (int) event.getRawX() - start_x;
				int top = (int) event.getRawY() - start_y;
				setPosition(left, top);
				if (actionEventListerner != null)
					actionEventListerner.setPosition(left, top);
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				afterLenght = spacing(event);
				float gap = afterLenght - beforeLenght;
				// Each step of more than 5 pixels between the fingers grows or shrinks the image
				// by scale on every side.
				if (Math.abs(gap) > 5f) {
					int flag = gap > 0 ? BIGGER : SMALLER;
					setScale(scale, flag);
					if (actionEventListerner != null)
						actionEventListerner.setScale(scale, flag);
					// Resetting the base makes every further change of more than 5px a new step,
					// so a long pinch applies many steps.
					beforeLenght = afterLenght;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left after a pinch does not drag.
			mode = NONE;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only UP and CANCEL notify the listener; lifting one of two fingers does not.
			mode = NONE;
			if (actionEventListerner != null)
				actionEventListerner.doActionUp();
			break;
		}
		// Every event is consumed so that the rest of the gesture keeps coming to this view.
		return true;
	}

	/**
	 * setScale receives the same fraction and the same BIGGER or SMALLER flag that were applied
	 * here.
	 */
	public interface CutActionEventListerner{
		public void doActionUp();
		public void setPosition(int x_offset,int y_offset);
		public void setScale(float zoomPixel,int symbol);
	}
	
	private CutActionEventListerner actionEventListerner ;

	public CutActionEventListerner getActionEventListerner() {
		return actionEventListerner;
	}

	public void setActionEventListerner(
			CutActionEventListerner actionEventListerner) {
		this.actionEventListerner = actionEventListerner;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		ImageUtils.drawableToBitmap(this.getDrawable());
	}
	
	/**
	 * set the width and height of the area the image is centered in
	 */
	public void setWidthHeight(int w,int h){
		// Read by restoreScale and the SMALLER checks; both stay 0 until this is called.
		screenH = h;
		screenW = w;
	}
	
	/**
	 * 恢复初始化位置
	 */
	private void restoreScale(){

		// Needs a drawable that has a size; otherwise the bitmap is null and the next line throws.
		Bitmap bitmap = ImageUtils.drawableToBitmap(this.getDrawable());
		// The frame is fitted so the shorter side equals the clip size; e.g. a 960x480 bitmap with
		// clipHeight 480 gets a 960-wide frame centred horizontally.
		if (bitmap.getWidth() > bitmap.getHeight()) { // 长型图片，保证上下是刚好clipHeight高度;

			// Vertically the frame is exactly clipHeight tall and centred; e.g. with screenH 800
			// this gives t=160 and b=640.
			int t = (screenH - clipHeight) / 2;
			int b = t + clipHeight;

			// Integer math truncates, so the frame can be a pixel short of the exact ratio.
			int targetWidth = clipHeight * bitmap.getWidth() / bitmap.getHeight();
			int l = (screenW - targetWidth) / 2;
			int r = l + targetWidth;
			this.setFrame(l, t, r, b);// 设置到正确位置
			
		} else { // 短型图片，保证左右是刚好clipWidth宽;
			
			int l = (screenW - clipWidth) / 2;
			int r = l + clipWidth;

			// E.g. a 480x960 bitmap with clipWidth 480 gives targetHeight 960.
			int targetHeight = clipWidth * bitmap.getHeight() / bitmap.getWidth();
			int t = (screenH - targetHeight) / 2;
			int b = t + targetHeight;
			this.setFrame(l, t, r, b);// 设置到正确位置
		}
		isTooSmall = false;
	}
	
	/**
	 * 逐步缩放或者放大
	 */
	public void setScale(float temp, int flag) {
		if (flag == BIGGER) {
			// Each edge moves out by the fraction of the current size, so one step grows the frame
			// by twice that; e.g. 500 wide becomes 540.
			this.setFrame(this.getLeft() - (int) (this.getWidth() * temp),
					this.getTop() - (int) (this.getHeight() * temp),
					this.getRight() + (int) (this.getWidth() * temp),
					this.getBottom() + (int) (this.getHeight() * temp));
		} else if (flag == SMALLER) {
			// The offsets come from the size before shrinking; e.g. 500 wide becomes 460.
			int l = this.getLeft() + (int) (this.getWidth() * temp);
			int t = this.getTop() + (int) (this.getHeight() * temp);
			int r = this.getRight() - (int) (this.getWidth() * temp);
			int b = this.getBottom() - (int) (this.getHeight() * temp);
			int _w = r - l;
			int _h = b - t;
			// isTooSmall is set when the shrunk frame no longer fully covers the centred clip
			// square, yet the frame is still applied; only restoreScale clears it.
			if (_w < clipWidth) {
				isTooSmall = true;
			}
			if (_h < clipHeight) {
				isTooSmall = true;
			}
			// The edges are compared with the centred clip square, in the same parent coordinates
			// that getLeft and getTop use.
			if (t > (screenH - clipHeight) / 2) {
				isTooSmall = true;
			}
			if (l > (screenW - clipWidth) / 2) {
				isTooSmall = true;
			}
			if (b < (screenH - clipHeight) / 2 + clipHeight) {
				isTooSmall = true;
			}
			if (r < (screenW - clipWidth) / 2 + clipWidth) {
				isTooSmall = true;
			}
			this.setFrame(l, t, r, b);
		}
	}
	
	/**
	 * Set the position of the ImageView
	 */
	public void setPosition(int x,int y){
		// Keeps the current size; only the top-left corner moves.
		int right = x+this.getWidth();
		int bottom = y+this.getHeight();
		// layout moves the view without a layout pass, so the next parent layout can reset it.
		this.layout(x, y, right, bottom);
	}
	
	/** 
	 * Take a snapshot of this view's drawing cache
	 */
	private Bitmap takeScreenShot(){
		// The returned bitmap belongs to the view's cache and is replaced on the next build.
		this.setDrawingCacheEnabled(true);
		this.buildDrawingCache();
		return this.getDrawingCache();
	}
	
}
