/*
 * An altitude gauge: Draw skips hidden gauges, converts the value with ConvertDistanceSmall unless
 * units are metric, then hands it to GaugeObj.Draw.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class AltitudeObj extends GaugeObj {
	public void Draw(Canvas c, float val)
	{
		if (!mShow)
			return;
		
		if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
			val = mSupervisor.dConfig.ConvertDistanceSmall(val);
		super.Draw(c, val);
	}	
	
	public AltitudeObj(Supervisor sup)
	{
		super(sup);
    	mId        = Supervisor.AltitudeObject;
    	mColorId   = R.id.altitudecolorbut_obj;
    	mLabels    = Supervisor.mAltitudeLabels;		
	}
};
