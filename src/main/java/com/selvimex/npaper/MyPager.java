package com.selvimex.npaper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The swipe reader's pager (simple_pager in activity_issue).
 */
public class MyPager extends ViewPager {

	public MyPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
