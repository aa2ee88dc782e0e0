/*
 * Supplies one thumbnail view per page of DataManager's current issue. Each view is a new
 * ImageView of 141 by 100 dp, holding the page's image from the issue folder, decoded by Utils and
 * scaled down to about the cell size. The current issue's pages must be loaded before the adapter
 * is used.
 */
package com.selvimex.npaper.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.utils.Utils;

import java.io.File;

/**
 * One thumbnail per page of the current issue, 141dp wide, from images/<n>.jpg.
 */
public class HorizontalImageAdapter extends BaseAdapter {
	private Context context;
	private int width;
	private int height;

	public HorizontalImageAdapter(Context context) {
		this.context = context;
		// Dp are converted to pixels for this screen and the result is truncated. At density 2.0
		// the cell is 282 by 200 pixels.
		width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 141, context.getResources().getDisplayMetrics());
		height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
	}

	@Override
	public int getCount() {
		return DataManager.sharedManager().currentIssue.pages.size();
	}

	@Override
	public Object getItem(int position) {
		return DataManager.sharedManager().currentIssue.pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView thumb = new ImageView(context);
		thumb.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
		thumb.setPadding(4, 4, 4, 4);
		// Pages are numbered from 1 on disk, so position 0 reads images/1.jpg and position 4 reads
		// images/5.jpg.
		File image_file = new File(context.getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + (position + 1) + ".jpg");
		thumb.setImageBitmap(Utils.decodeSampledBitmapFromResource(image_file, width, height));
		return thumb;
	}
}
