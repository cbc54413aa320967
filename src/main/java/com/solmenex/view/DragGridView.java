package com.solmenex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.solmenex.adapter.GridViewAdapter;
import com.solmenex.utils.Configure;

/**
 * A grid of photos that the user reorders: a long press lifts a photo, which then follows the
 * finger; passing over another cell moves it there (GridViewAdapter.exchange), and letting go drops
 * it. While a photo is lifted its own cell stays empty. Near the top or bottom edge the grid
 * scrolls. The adapter must be a GridViewAdapter; Configure.init runs first.
 */
public class DragGridView extends GridView {

	/** Duration of each scroll step while the finger is in an edge zone, in ms. */
	private static final int SCROLL_DURATION = 100;

	/**
	 * INVALID_POSITION means no photo is lifted; dispatchTouchEvent uses it to choose between
	 * normal grid handling and dragging.
	 */
	private int mDragPosition = INVALID_POSITION;
	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();
	/** The latest touch point, in this view's coordinates. */
	private int mTouchX;
	private int mTouchY;
	/** Where the finger holds the lifted cell. */
	private int mOffsetX;
	private int mOffsetY;

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 180 of 255 draws the lifted photo partly see-through.
		mDragPaint.setAlpha(180);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				startDrag(view, position);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	private GridViewAdapter getGridAdapter() {
		return (GridViewAdapter) getAdapter();
	}

	private void startDrag(View view, int position) {
		// A snapshot rather than the cell itself, because the cell is left empty and the grid may
		// reuse it.
		mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(mDragBitmap));
		// mTouchX and mTouchY come from dispatchTouchEvent, which has already run for the press,
		// so the offset keeps the grip point under the finger.
		mOffsetX = mTouchX - view.getLeft();
		mOffsetY = mTouchY - view.getTop();
		mDragPosition = position;
		GridViewAdapter adapter = getGridAdapter();
		// Tells the adapter which cell to leave empty while the photo is lifted.
		adapter.gonePosition = position;
		adapter.setMovingState(true);
		adapter.notifyDataSetChanged();
		invalidate();
	}

	private void drag(int x, int y) {
		int position = pointToPosition(x, y);
		// pointToPosition returns INVALID_POSITION over gaps and empty space, and then nothing
		// moves.
		if (position != INVALID_POSITION && position != mDragPosition) {
			GridViewAdapter adapter = getGridAdapter();
			// mDragPosition follows the photo to its new cell, so the next exchange starts from
			// there.
			adapter.exchange(mDragPosition, position, position);
			mDragPosition = position;
			adapter.notifyDataSetChanged();
		}
		// The edge zones are a tenth of the screen height, measured from this view's edges; e.g.
		// 1920px gives 192px zones and 96px scroll steps.
		int edge = Configure.screenHeight / 10;
		if (y < edge) {
			smoothScrollBy(-edge / 2, SCROLL_DURATION);
		} else if (y > getHeight() - edge) {
			smoothScrollBy(edge / 2, SCROLL_DURATION);
		}
		// Redrawn on every move so the floating bitmap follows the finger.
		invalidate();
	}

	private void stopDrag() {
		mDragPosition = INVALID_POSITION;
		// Only reached while a photo is lifted, and startDrag always sets mDragBitmap along with
		// mDragPosition, so it is not null here.
		mDragBitmap.recycle();
		mDragBitmap = null;
		GridViewAdapter adapter = getGridAdapter();
		adapter.setMovingState(false);
		adapter.notifyDataSetChanged();
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Recorded for every event, including those the grid handles itself, so that startDrag
		// knows where the long press happened.
		mTouchX = (int) ev.getX();
		mTouchY = (int) ev.getY();
		if (mDragPosition == INVALID_POSITION) {
			return super.dispatchTouchEvent(ev);
		}
		// While a photo is lifted the grid neither scrolls nor clicks: the touches move the photo.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			drag(mTouchX, mTouchY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			// The grid forgets the gesture, so dropping is no click.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			break;
		}
		// Returning true keeps the rest of the gesture coming here.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// Drawn after the children so it floats above them, with its top-left kept at the grip
			// offset from startDrag.
			canvas.drawBitmap(mDragBitmap, mTouchX - mOffsetX, mTouchY - mOffsetY, mDragPaint);
		}
	}
}
