/*
 * Lights the coolant indicator when coolant temperature reaches the configured maximum. With audio
 * warnings on, it also speaks a warning whenever announce allows it.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class CheckCoolantObj extends IndicatorObj {
	
	CheckCoolantObj(Supervisor inst) {
		super(inst);
		mBitmapName = "enginecoolant";
		mBitmapIds[ENABLED_STATE] = R.drawable.enginecoolant;
		mBitmapIds[DISABLED_STATE] = R.drawable.enginecoolantdim;
		initAnnounce(mSupervisor.sConfig.mMaxCoolantTemp,1);
	}
	
	
	public void Update(Canvas canvas) {
		// The comparison is inclusive, so a temperature exactly equal to the maximum already
		// triggers the indicator.
		if (mSupervisor.hotel.coolant_temp >= mSupervisor.sConfig.mMaxCoolantTemp) {
			mState = true;
			if (mSupervisor.dConfig.mAudioWarnings) {
				if (announce(mSupervisor.hotel.coolant_temp)) {
					mSupervisor.Say("Warning. Engine temperature has exceeded proscribed maximum. Immediate cooldown is advised");
				}
			}
        }
		else mState = false;
		super.Update(canvas);
	}

}
