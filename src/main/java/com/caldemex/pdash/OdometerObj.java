/*
 * Odometer gauge: adds the trip value to the stored sConfig.mOdometer, wraps the total at one
 * million, converts it outside METRIC and draws it with the distance labels.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class OdometerObj extends GaugeObj  {

	public OdometerObj(Supervisor sup) {
		super(sup);
		mId = Supervisor.OdometerObject;
		mColorId = R.id.odometercolorbut_obj;
		mLabels = Supervisor.mDistanceLabels;
	}

	@Override
	public void Draw(Canvas canvas, float value) {

		if (mShow) {
			
			//Total odometer
			float total = mSupervisor.sConfig.mOdometer + value;
			// E.g. a total of 1,250,300 gives one epoch and shows 250,300.
			int nEpochs = (int) (total / 1E06);
			if (nEpochs != 0)
				total -= 1000000 * nEpochs;
			
			if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC) //English
				total = mSupervisor.dConfig.ConvertDistance(total);
		
			super.Draw(canvas, total);
		}
	}

}
