package com.solmenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The crop frame laid over the cover image: a square centred in this view, with the outside
 * dimmed. The getters give the frame in pixels relative to this view's top left corner.
 */
public class ClipView extends View {

	/** Space kept between the frame and the nearer pair of edges, in dp. */
	private static final int MARGIN_DP = 20;

	private final Paint mMaskPaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final int mMargin;

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Rounded the same way as LayoutUtil.GetPixelByDIP; e.g. 20dp at density 2 is 40px.
		mMargin = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		mMaskPaint.setColor(0xAA000000);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2);
	}

	public int getClipWidth() {
		// The frame is square on the shorter side, and 0 when the view is smaller than both
		// margins; e.g. 720x1280 with 40px margins gives 640.
		return Math.max(0, Math.min(getWidth(), getHeight()) - 2 * mMargin);
	}

	public int getClipHeight() {
		return getClipWidth();
	}

	public int getClipPaddingLeft() {
		// Integer division puts an odd leftover pixel on the right of the frame.
		return (getWidth() - getClipWidth()) / 2;
	}

	public int getClipPaddingTop() {
		return (getHeight() - getClipHeight()) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int left = getClipPaddingLeft();
		int top = getClipPaddingTop();
		int right = left + getClipWidth();
		int bottom = top + getClipHeight();
		// The four bands cover the outside without overlapping, so the dimming is even: top and
		// bottom span the full width, the sides only the frame's height.
		canvas.drawRect(0, 0, width, top, mMaskPaint);
		canvas.drawRect(0, bottom, width, height, mMaskPaint);
		canvas.drawRect(0, top, left, bottom, mMaskPaint);
		canvas.drawRect(right, top, width, bottom, mMaskPaint);
		// The border lies just outside the frame, so it is not part of the cropped image.
		canvas.drawRect(left - 1, top - 1, right + 1, bottom + 1, mBorderPaint);
	}
}
