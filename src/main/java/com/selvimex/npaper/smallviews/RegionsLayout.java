package com.selvimex.npaper.smallviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.DataManager;

public class RegionsLayout extends RelativeLayout {
	public CurlActivity theActivity;

	public RegionsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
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
			if (event.getRawX() < display.getWidth()/2){
				theActivity.processRegion(index, -1);
			}else{
				theActivity.processRegion(index, 0);
			}	
		}	
	}
}
