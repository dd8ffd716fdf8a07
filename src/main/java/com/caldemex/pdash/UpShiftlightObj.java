package com.caldemex.pdash;

public class UpShiftlightObj extends IndicatorObj {

	/**
	 * Slot 1 holds the lit image and slot 0 the dim one.
	 */
	UpShiftlightObj(Supervisor sup) {
		super(sup);
		mBitmapName = "shiftlight";
		mBitmapIds[1] = R.drawable.shiftlight;
		mBitmapIds[0] = R.drawable.shiftlightdim;
	}//UpShiftlightObj()

}
