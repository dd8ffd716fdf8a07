/*
 * Low oil lamp lit from hotel.tell_tale[13]; with audio warnings on, announce() repeats a spoken
 * warning, judged on the state from the previous Update because the new state is read afterwards.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class LowOilObj extends IndicatorObj {
	
    LowOilObj(Supervisor sup) {
    	super(sup);

    	mBitmapName = "checkoil";
    	mBitmapIds[ENABLED_STATE] = R.drawable.checkoil;
	    mBitmapIds[DISABLED_STATE] = R.drawable.checkoildim;

	}
    
	public void Update(Canvas canvas) {

		if (mSupervisor.dConfig.mAudioWarnings) {
			if (announce()) {
				String value = "Warning. Oil level is low. Refill and check system for leaks.";
				mSupervisor.Say(value);
			}
		}
		
    	mState = mSupervisor.hotel.tell_tale[13];

    	super.Update(canvas);
   }
}
