/*
 * Low battery voltage lamp lit from hotel.tell_tale[14]; with audio warnings on, announce() speaks
 * a charging-system warning at most once per threshold interval, judged on the state set by the
 * previous Update.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class LowVoltageObj extends IndicatorObj {
	
    LowVoltageObj(Supervisor sup) {
    	super(sup);

    	mBitmapName = "lowvoltage";
    	mBitmapIds[ENABLED_STATE] = R.drawable.lowvoltage;
	    mBitmapIds[DISABLED_STATE] = R.drawable.lowvoltagedim;
    }
    
	public void Update(Canvas canvas) {

		if (mSupervisor.dConfig.mAudioWarnings) {
			if (announce()) {
				String value = "Warning. Battery voltage is below recommended level. Check charging system promptly";
				mSupervisor.Say(value);
			}
		}
		
    	mState = mSupervisor.hotel.tell_tale[14];

    	super.Update(canvas);
   }
}
