/*
 * On each Update, sets the check-engine indicator from element 3 of the tell_tale flags, then lets
 * the base class draw it.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class CheckEngineObj  extends IndicatorObj {
	CheckEngineObj (Supervisor inst) {
		super(inst);
		mBitmapName = "checkengine";
		mBitmapIds[ENABLED_STATE] = R.drawable.checkengine;
		mBitmapIds[DISABLED_STATE] = R.drawable.checkenginedim;
	}
	
	public void Update(Canvas canvas) {
		mState = mSupervisor.hotel.tell_tale[3];
		super.Update(canvas);
	}
}
