package com.evrorex.ui.intro;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The tutorial's pager. Without pagination it ignores swipes; it keeps the URI the tutorial was
 * opened with.
 */
public class IntroFlipper extends ViewPager {

	private boolean pagination = true;
	private Uri intentUri;

	public IntroFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagination(boolean pagination) {
		this.pagination = pagination;
	}

	public void setIntentUri(Uri intentUri) {
		this.intentUri = intentUri;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagination && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagination && super.onTouchEvent(event);
	}
}
