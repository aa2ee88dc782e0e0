package com.selvimex.npaper.smallviews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvimex.npaper.IssueActivity;
import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.DataManager;

public class RegionsLayout extends RelativeLayout {
	public Activity theActivity;

	public RegionsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A touch that ends on this layout is a click on it; a layout without region boxes lets touches
	 * through to the page below.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick(event);
		}
		return getChildCount() > 0;
	}

	public void performClick(MotionEvent event) {
		int index = -1;
		for (int i=0; i<getChildCount(); i++) {
			LinearLayout aLinear = (LinearLayout) getChildAt(i);
			if ( (event.getX() >= aLinear.getLeft()) && (event.getX() <= aLinear.getLeft()+aLinear.getWidth()) && (event.getY() >= aLinear.getTop()) && (event.getY() <= aLinear.getTop()+aLinear.getHeight())){
				index = i;
				break;
			}
		}

		String showLinks = DataManager.sharedManager().prefManager.getString("show_links", "0");
		assert showLinks != null;
		if (index >= 0 && showLinks.equals("1")){
			Display display = theActivity.getWindowManager().getDefaultDisplay();
			// plus is -1 for the left half and 0 for the right, as CurlActivity counts; IssueActivity
			// counts the left page of a spread as 0 and the right as 1.
			int plus = (event.getRawX() < display.getWidth()/2) ? -1 : 0;
			if (theActivity instanceof CurlActivity){
				((CurlActivity) theActivity).processRegion(index, plus);
			}else{
				((IssueActivity) theActivity).processRegion(index, plus + 1);
			}	
		}	
	}
}
