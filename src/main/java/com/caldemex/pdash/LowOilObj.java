package com.caldemex.pdash;

import android.graphics.Canvas;

public class LowOilObj extends IndicatorObj {
	
    LowOilObj(Supervisor sup) {
    	super(sup);

    	mBitmapName = "checkoil";
    	mBitmapIds[1] = R.drawable.checkoil;
	    mBitmapIds[0] = R.drawable.checkoildim;

	}
    
	public void Update(Canvas canvas) {

		if (mSupervisor.dConfig.mAudioWarnings) {
			if (announce()) {
				String value = "Warning. Oil level is low. Refill and check system for leaks.";
				mSupervisor.Say(value);
			}
		}
		
    	// The lamp follows tell-tale 13. The spoken warning is throttled by time alone, using the
    	// default interval.
    	mState = mSupervisor.hotel.tell_tale[13];

    	super.Update(canvas);
   }
}
