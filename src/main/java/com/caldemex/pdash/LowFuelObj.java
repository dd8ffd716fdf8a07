/*
 * Low fuel lamp, lit when the configured fuel level minus the fuel consumed drops below one gallon
 * in litres. With audio warnings on, it speaks the distance to empty whenever announce(int) fires
 * on hotel.dte, which initAnnounce(50, -5) sets to fire first at 50 and again after every further
 * drop of 5.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Rect;

public class LowFuelObj extends IndicatorObj {
	
    LowFuelObj(Supervisor sup) {
    	super(sup);

    	mBitmapName = "lowfuel";
    	mBitmapIds[ENABLED_STATE] = R.drawable.lowfuel;
	    mBitmapIds[DISABLED_STATE] = R.drawable.lowfueldim;
	    initAnnounce(50, -5);
}
    
    /**
     * Init also sizes mArea to the lit bitmap at mPoint, reusing an existing Rect.
     */
    public void Init() {
    	super.Init();

    	int x = mPoint.x;
    	int y = mPoint.y;
		if (mArea == null) 
			mArea = new Rect(x, y, x + mBitmaps[ENABLED_STATE].getWidth(),
				y + mBitmaps[ENABLED_STATE].getHeight());
		else {
			mArea.left = x;
			mArea.top = y;
			mArea.right = x + mBitmaps[ENABLED_STATE].getWidth();
			mArea.bottom = y + mBitmaps[ENABLED_STATE].getHeight();
		}   
    }
    
	public void Update(Canvas canvas) {
			float threshold = mSupervisor.sConfig.mFuelLevel;
			threshold -= mSupervisor.hotel.fuel_consumption;
						
		if (threshold < 3.78541f) { // 1 gallon in liters
			mState = true;
		} else {
			mState = false;
		}
		
		if (mSupervisor.dConfig.mAudioWarnings) {
			if (announce(mSupervisor.hotel.dte)) {
				String units;
		
				if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
					units = " miles ";
				else
					units = " kilometers ";
				String value = "Warning. ";
				value += mSupervisor.hotel.dte + units + "until empty.  Prompt refuel is advised";
				mSupervisor.Say(value);
			}
		}
		
		super.Update(canvas);
   }
}
