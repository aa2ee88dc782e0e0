package com.selvimex.npaper.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selvimex.npaper.data_manager.Page;

/**
 * A page image of the swipe reader, knowing the page it shows.
 */
public class RecyclingImageView extends ImageView {
	public Page thisPage;

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
