/*
 * A LinearLayout that, when asked, sets its own height to a share of the screen height, giving it
 * a larger share when the device is not in portrait.
 */
package com.mirilor.mc.calculator.free.percent.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class KeyboardLayout extends LinearLayout {
	
	private final boolean isLandscape;

	public KeyboardLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// The orientation is read once here, so the divisor in adjustHeight follows the
		// orientation at the time the view was created.
		isLandscape = getResources().getConfiguration().orientation 
				!= Configuration.ORIENTATION_PORTRAIT;
	}
	
	public void adjustHeight() 
	{
        float parts = isLandscape ? 2 : 2.9f;
		
		ViewGroup.LayoutParams lp = this.getLayoutParams(); 
	    DisplayMetrics displaymetrics = getResources().getDisplayMetrics(); 
	    // The layout params must already exist, which holds once a parent has given them to the
	    // view. For example, 1920 px in portrait gives 1920 / 2.9 ≈ 662 px, and a 500 px screen
	    // gives 172, which is raised to the 190 px floor.
	    float h = displaymetrics.heightPixels/parts; 
	    if( h<190 ) h = 190; 
	    lp.height = Math.round(h); 
	    
	    this.setLayoutParams(lp);
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);

    }
}
