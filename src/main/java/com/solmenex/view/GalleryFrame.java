/*
 * Paints only the four corner regions of the view in opaque gray, outside a rounded rectangle of
 * radius mRadius that spans the full bounds. Each onDraw reads the current width and height and
 * passes them to drawBackground.
 */
package com.solmenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GalleryFrame extends View {
	private float mRadius = 30f;
	private Paint mPaint = new Paint();
	private int mWidth;
	private int mHeight;

	public GalleryFrame(Context context, AttributeSet attri) {
		super(context, attri);
		mPaint.setAntiAlias(true);
		mPaint.setColor(0xFF5E5E5E);
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int mWidth = getWidth();
		int mHeight = getHeight();
		drawBackground(canvas, mWidth, mHeight);
	}
	
	private void setRadius(float r){
		mRadius = r;
	}

	// Fills the area between the view bounds and a rounded rectangle, leaving rounded corners
	private void drawBackground(Canvas c, int w, int h) {
		c.save();
		Path wallpath = new Path();
		// With EVEN_ODD, points inside both the bounding rect and the rounded rect are covered
		// twice and stay unfilled, so only the corner slivers outside the rounded rect get
		// painted.
		wallpath.setFillType(Path.FillType.EVEN_ODD);
		wallpath.addRect(0, 0, w, h, Path.Direction.CCW);
		RectF rect = new RectF();
		rect.left = 0;
		rect.top = 0;
		rect.right = w;
		rect.bottom = h;
		wallpath.addRoundRect(rect, mRadius, mRadius, Path.Direction.CCW);
		c.drawPath(wallpath, mPaint);
		c.restore();
	}

}
