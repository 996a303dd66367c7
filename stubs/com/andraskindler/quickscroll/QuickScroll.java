/*
 * Stand-in for QuickScroll of the library com.andraskindler:quickscroll, which Maven Central does
 * not serve. Only the members the app calls: a touch bar beside a ListView that scrolls the list to
 * the touched position and shows that position's letter while touched.
 */
package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class QuickScroll extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView list;
	private Scrollable scrollable;
	private int fixedEms;
	private String letter;

	public QuickScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Binds the list and its adapter. The library's type and style (indicator with handle, holo)
	 * are the only ones this stand-in has.
	 */
	public void init(int type, ListView list, Scrollable scrollable, int style) {
		// type and style are ignored, and only the letter is drawn. The library uses them to
		// choose between a popup and an indicator, and whether a handle is shown.
		this.list = list;
		this.scrollable = scrollable;
	}

	/** Size of the letter, in a TypedValue unit. */
	public void setTextSize(int unit, float size) {
		paint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
		requestLayout();
	}

	/** Width of the bar in letters. */
	public void setFixedSize(int ems) {
		fixedEms = ems;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (fixedEms > 0) {
			setMeasuredDimension((int) (fixedEms * paint.getTextSize()), getMeasuredHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0 || getHeight() == 0) {
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			letter = null;
		} else {
			int count = list.getAdapter().getCount();
			int position = Math.max(0, Math.min(count - 1, (int) (event.getY() * count / getHeight())));
			letter = scrollable.getIndicatorForPosition(position, 0);
			list.setSelection(scrollable.getScrollPosition(position, 0));
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (letter != null) {
			canvas.drawText(letter, getWidth() / 2f, getHeight() / 2f, paint);
		}
	}
}
