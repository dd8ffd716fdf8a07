/*
 * Left turn signal lamp, lit whenever bit 0x02 of hotel.exterior_lamps is set and refreshed on
 * each Update.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class LeftSignalLightObj extends IndicatorObj {

		LeftSignalLightObj(Supervisor sup) {
			super (sup);
			mBitmapName = "leftturnsignal";
		    mBitmapIds[ENABLED_STATE] = R.drawable.leftturnsignal;
		    mBitmapIds[DISABLED_STATE] = R.drawable.leftturnsignaldim;
		}
		
		public void Update(Canvas canvas) {
	    	mState = (mSupervisor.hotel.exterior_lamps & 0x02) != 0; 
	    	super.Update(canvas);
		}
}
