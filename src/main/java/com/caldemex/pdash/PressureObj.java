/*
 * Pressure gauge labelled kPa or InHg; values are drawn as given in US units and through
 * ConvertPressure otherwise, only while the gauge is shown.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class PressureObj extends GaugeObj {

	public PressureObj(Supervisor sup) {
		super(sup);
		mId = Supervisor.PressureObject;
		mColorId = R.id.pressurecolorbut_obj;
		mLabels = new String[2];
		mLabels[0] = "kPa";
		mLabels[1] = "InHg";
	}
	
	public void Draw(Canvas canvas, float rpm) {
		float value = rpm;
		if (mShow) {
			if (mSupervisor.dConfig.mUnits != DisplayConfig.US)
				value = mSupervisor.dConfig.ConvertPressure(rpm);
			super.Draw(canvas, value);
		}
	}
}
