/*
 * Lights the right turn-signal icon when bit 0 of exterior_lamps is set, then lets IndicatorObj
 * draw the lit or dimmed bitmap.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class RightSignalLightObj extends IndicatorObj {

	RightSignalLightObj(Supervisor supervisor) {
		super(supervisor);
		mBitmapName = "rightturnsignal";
		mBitmapIds[ENABLED_STATE] = R.drawable.rightturnsignal;
		mBitmapIds[DISABLED_STATE] = R.drawable.rightturnsignaldim;
	}

	@Override
	public void Update(Canvas canvas) {
		mState = (mSupervisor.hotel.exterior_lamps & 1) != 0;
		super.Update(canvas);
	}
	
}
