package com.caldemex.pdash;

/**
 * Indicator using only the base behaviour. Its state is set elsewhere.
 */
public class DnShiftlightObj extends IndicatorObj {
	DnShiftlightObj(Supervisor sv) {
		super(sv);
		mBitmapName = "downshiftlight";
		mBitmapIds[1]= R.drawable.downshiftlight;
		mBitmapIds[0] = R.drawable.downshiftlightdim;
	}
}
