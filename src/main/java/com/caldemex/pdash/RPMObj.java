/*
 * Draws RPM through the base gauge at three times the font size, and Init keeps the resulting
 * colour as mDefaultColor.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class RPMObj extends GaugeObj{
	int mDefaultColor;
	
	public void Draw(Canvas canvas, int newVal) {
		if (! this.mShow) return;
		super.Draw(canvas, newVal);
	}
	
	public void Init() {
		super.Init();
		mDefaultColor = this.mColor;
	}
	
	public RPMObj(Supervisor supervisor) {
		super (supervisor);
		mId = Supervisor.RPMObject;
		mColorId = R.id.rpmcolorbut_obj;
		mLabels = Supervisor.mRPMLabels;
		mFontSize *= 3;
	}
}
