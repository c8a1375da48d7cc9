/*
 * Draws one dot per page, centered in the view, with the current page white and the others gray;
 * each setter triggers a redraw.
 */
package com.evrorex.ui.intro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, the current page's dot highlighted.
 */
public class PageIndicator extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int pageCount;
	private int currentPage;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each dot is half the view height across, and dot centers sit four radii apart, which
		// leaves a gap of one dot width.
		float radius = getHeight() / 4f;
		float step = radius * 4;
		// Centers the row of dot centers: width 200, height 20 and 3 pages give radius 5 and step
		// 20, so the dots sit at x 80, 100 and 120; with 0 pages nothing is drawn.
		float x = (getWidth() - step * (pageCount - 1)) / 2;
		for (int i = 0; i < pageCount; i++) {
			paint.setColor(i == currentPage ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
		}
	}
}
