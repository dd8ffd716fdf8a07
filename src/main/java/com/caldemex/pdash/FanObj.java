/*
 * Fan indicator with hysteresis, lit from the start temperature upward and dim at or below the
 * stop temperature.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class FanObj extends IndicatorObj {
	FanObj(Supervisor sv){
		super(sv);
		// Load Up resources
		mBitmapName = "fan";
		mBitmapIds[ENABLED_STATE]= R.drawable.fan;
		mBitmapIds[DISABLED_STATE] = R.drawable.fandim;
	}
	
    public void Update(Canvas c) 
    {
    	// Between the two thresholds the state is left alone. For example, with start 100 and stop
    	// 90, a reading of 95 keeps whatever state was last set.
    	if(mSupervisor.hotel.coolant_temp >= mSupervisor.sConfig.mStartFanTemp)
    		mState = true;
    	else if(mSupervisor.hotel.coolant_temp <= mSupervisor.sConfig.mStopFanTemp)
    		mState = false;
    	super.Update(c);
    }
}
