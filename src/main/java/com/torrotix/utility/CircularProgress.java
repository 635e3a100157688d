/*
 * onDraw repaints the ring and arc on every frame and, while the view is visible, asks for the
 * next frame, so the arc keeps turning without a timer or animator.
 */
package com.torrotix.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round, indeterminate progress view: a grey ring with a blue arc turning on it while the view
 * is shown.
 */
public class CircularProgress extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public CircularProgress(Context context) {
		this(context, null);
	}

	public CircularProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preferred size is 48 dp in pixels; resolveSize lets an exact or smaller size from
		// the parent take precedence.
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a tenth of the shorter side, and the arc's rect is inset by half the
		// stroke so the thick line stays inside the view. For 100 px, the stroke is 10 and the
		// rect runs from 5 to 95.
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		paint.setStrokeWidth(stroke);
		float half = stroke / 2;
		float side = Math.min(getWidth(), getHeight());
		rect.set(half, half, side - half, side - half);
		paint.setColor(0xFFDDDDDD);
		canvas.drawArc(rect, 0, 360, false, paint);
		paint.setColor(0xFF3498DB);
		// The start angle comes from the clock, not a frame counter. 250 ms past a whole second
		// gives 90 degrees, so one turn takes 1000 ms at any frame rate.
		float start = (SystemClock.uptimeMillis() % 1000) * 360f / 1000;
		canvas.drawArc(rect, start, 90, false, paint);
		// The next frame is requested only while this view is VISIBLE. Once hidden, the loop stops
		// after the current frame and resumes the next time onDraw runs while the view is visible.
		if (getVisibility() == VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
