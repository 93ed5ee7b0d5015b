package com.renberel.kiospasjambi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose pages change only from code (setCurrentItem, e.g. from a tab click): touches
 * are never taken as a swipe, they go to the page's own views.
 */
public class NonSwipeableVPager extends ViewPager {

    public NonSwipeableVPager(Context context) {
        super(context);
    }

    public NonSwipeableVPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // never steal a touch from the page to start a drag
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // never scroll on a drag
        return false;
    }

}
