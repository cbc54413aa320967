/*
 * Draws a filled horizontal bar whose width is a given percent of the view width, with rounded
 * left corners and square right corners. setProgress stores the percent and schedules a redraw.
 * onDraw scales the percent to pixels, and drawProgress draws the shape.
 */
package com.solmenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RectHorizontalProgressBar extends View {
	/** 设置圆角的半径 */
	private float mRadius = 10.0f;
	/** 当前进度 */
	private int mProgress = 100;




    private Paint mRingPaint;



    public RectHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint = new Paint();

        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(0x99000000);
        mRingPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer math truncates: a width of 333 at 50 percent gives 166 pixels. The default of
        // 100 fills the whole view.
        int pro_width=this.getWidth() * mProgress / 100;
		int pro_height=this.getHeight();
        drawProgress(canvas, pro_width, pro_height);
    }

    private void drawProgress(Canvas canvas,int width, int height) {
        canvas.save();
      

        Path path = new Path();

        RectF rect = new RectF();
        rect.left = 0;
        rect.top = 0;
        rect.right = width;
        rect.bottom = height;

        // 绘制圆角矩形
        path.addRoundRect(rect, mRadius, mRadius, Path.Direction.CCW);
        // 绘制右上角和右下角为直角的矩形
        if (width >mRadius) {
            // A rectangle laid over the right end squares off the rounded right corners; a bar no
            // wider than the radius keeps its round shape.
            path.addRect(width - mRadius, 0, width, height, Path.Direction.CCW);
        }
        canvas.drawPath(path, mRingPaint);
        canvas.restore();
    }

    public void setProgress(int progress) {
    	this.mProgress=progress;
        // postInvalidate lets this be called from threads other than the UI thread.
        postInvalidate();
    }
}
