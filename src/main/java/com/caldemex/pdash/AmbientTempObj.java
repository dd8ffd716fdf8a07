/*
 * A temperature gauge: Draw skips hidden gauges, adds the configured offset, converts when units
 * are not metric, then calls GaugeObj.Draw.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class AmbientTempObj extends GaugeObj
{
	public void Draw(Canvas c, float val)
	{
		if (!mShow)
			return;
		// Because the offset is added before conversion, mTempOffset is in metric units.
		val += mSupervisor.sConfig.mTempOffset;
		if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
			val = mSupervisor.dConfig.ConvertTemperature(val);
		super.Draw(c, val);
	}	

	public AmbientTempObj(Supervisor sup)
	{
		super(sup);
    	mId        = Supervisor.TempObject;
    	mColorId   = R.id.ambienttempcolorbut_obj;
    	mLabels    = Supervisor.mTempLabels;
	}
};
