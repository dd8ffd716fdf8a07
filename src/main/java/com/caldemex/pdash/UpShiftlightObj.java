/*
 * Up-shift indicator that shows the bright shift-light drawable when enabled and the dim one when
 * disabled.
 */
package com.caldemex.pdash;

public class UpShiftlightObj extends IndicatorObj {

	UpShiftlightObj(Supervisor sup) {
		super(sup);
		mBitmapName = "shiftlight";
		mBitmapIds[ENABLED_STATE] = R.drawable.shiftlight;
		mBitmapIds[DISABLED_STATE] = R.drawable.shiftlightdim;
	}//UpShiftlightObj()

}
