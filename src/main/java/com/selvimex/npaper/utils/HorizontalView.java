/*
 * Lays out every view of a list adapter side by side in one horizontal LinearLayout inside the
 * scroll view, built once per setAdapter call. Taps go to an item click listener with the tapped
 * position and its adapter id.
 */
package com.selvimex.npaper.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal strip of the adapter's views; a tap on a view reports its position.
 */
public class HorizontalView extends HorizontalScrollView {
	private LinearLayout strip;
	private AdapterView.OnItemClickListener listener;

	public HorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strip = new LinearLayout(context);
		strip.setOrientation(LinearLayout.HORIZONTAL);
		addView(strip);
	}

	public void setAdapter(final ListAdapter adapter) {
		// Clearing first lets a second setAdapter replace the strip instead of appending to it.
		strip.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View item = adapter.getView(i, null, strip);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						// No AdapterView exists here, so the parent argument is null.
						listener.onItemClick(null, view, position, adapter.getItemId(position));
					}
				}
			});
			strip.addView(item);
		}
	}

	public void scrollTo(int x) {
		scrollTo(x, 0);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}
}
