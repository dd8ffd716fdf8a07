/*
 * Down-shift light indicator; it only picks its lit and dim bitmaps and adds no behaviour of its
 * own.
 */
package com.caldemex.pdash;

public class DnShiftlightObj extends IndicatorObj {
	DnShiftlightObj(Supervisor sv) {
		super(sv);
		mBitmapName = "downshiftlight";
		mBitmapIds[ENABLED_STATE]= R.drawable.downshiftlight;
		mBitmapIds[DISABLED_STATE] = R.drawable.downshiftlightdim;
	}
}
