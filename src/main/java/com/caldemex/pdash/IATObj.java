/*
 * Intake air temperature gauge whose value is drawn as given in METRIC units and passed through
 * ConvertTemperature otherwise, only while shown; label slot 0 is °C and slot 1 is °F.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class IATObj extends GaugeObj {

	public IATObj(Supervisor sup) {
		super(sup);
		mId = Supervisor.IATObject;
		mColorId = R.id.iatcolorbut_obj;
		mLabels = new String[2];
		mLabels[0] = "IAT \u00B0C";
		mLabels[1] = "IAT \u00B0F";
   }

   public void Draw(Canvas canvas, float rpm) {
	float value = rpm;
	if (mShow) {
		if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
			value = mSupervisor.dConfig.ConvertTemperature(rpm);
		super.Draw(canvas, value);
	}
}
}
