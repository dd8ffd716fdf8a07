/*
 * MAP gauge, drawn only while shown; values pass through ConvertPressure in every unit mode except
 * US, and both labels read MAP.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class MAPObj extends GaugeObj {

	public MAPObj(Supervisor sup) {
		super(sup);
		mId = Supervisor.MAPObject;
		mColorId = R.id.mapcolorbut_obj;
		mLabels = new String[2];
		mLabels[0] = "MAP";
		mLabels[1] = "MAP";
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
