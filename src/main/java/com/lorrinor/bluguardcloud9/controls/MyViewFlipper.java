/*
 * Declares a ViewFlipper that never intercepts touch events, so touches always pass to its child
 * views.
 */
package com.lorrinor.bluguardcloud9.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class MyViewFlipper extends ViewFlipper {

	public MyViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return false;
	}
}
