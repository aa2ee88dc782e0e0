/*
 * Flashes the layout's background during a one-second fade animation. It turns solid green when
 * the animation starts and a faint green of the same hue when it ends. The colour changes go
 * through a Handler, and each message carries the layout itself.
 */
package com.selvimex.npaper.smallviews;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.selvimex.npaper.R;

public class MyLinearLayout extends LinearLayout {
 
	public MyLinearLayout(Context context) {
		super(context);
	}
	
	public void startTheMostBeautifullAnimation(){
		// A message with what 1 marks the start and any other value the end; fresh messages are
		// built on each call.
		final Message msg1 = new Message();
        msg1.what = 1;
        
        final Message msg2 = new Message();
        msg2.what = 2;
        
        msg1.obj = this;
        msg2.obj = this;
        Animation animFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
        animFadeIn.setDuration(1000);
        animFadeIn.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				mySpecialHandler.sendMessage(msg1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mySpecialHandler.sendMessage(msg2);
			}	
		});
        startAnimation(animFadeIn);
	}
	
	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread that creates the
	 * layout, so the colour changes run on that thread.
	 */
	private Handler mySpecialHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			MyLinearLayout anotherInstanceOfMyLayout;
        	super.handleMessage(msg);

        	anotherInstanceOfMyLayout = (MyLinearLayout) msg.obj;
			if (anotherInstanceOfMyLayout != null){
				if (msg.what == 1){
		        	anotherInstanceOfMyLayout.setBackgroundColor(Color.argb(0xff, 0x11, 0x8E, 0x30)); 
				}
				else {
		        	// Alpha 0x14 out of 0xff leaves the green mostly transparent once the fade
		        	// ends.
		        	anotherInstanceOfMyLayout.setBackgroundColor(Color.argb(0x14, 0x11, 0x8E, 0x30)); 
				}
			}
			
        }
    };
	
	/**
	 * Returns true without calling LinearLayout's performClick, so a click listener is not run
	 * through this method.
	 */
	@Override
	public boolean performClick(){
		return true;
	}
}
