/*
 * Draws the instantaneous economy passed in by the caller, converted for non-metric units; unlike
 * the other fuel gauges here, it starts hidden.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

/******************************************************************************
* Class: FuelInstantObj
*
* Instant Fuel Economy gauge
* 
******************************************************************************/
public class FuelInstantObj extends GaugeObj
{
	//**************************************************************************
	// Method: Draw 
	// 
	//**************************************************************************
	@Override
	public void Draw(Canvas c,float consumption)
	{
		// Draw Instant fuel economy
		if (mShow)
		{
			float value = consumption;
			// METRIC/Imperial
			if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
				value = mSupervisor.dConfig.ConvertConsumption(value);
			super.Draw(c,value);
		}
	}
	//**************************************************************************
	// Method: Constructor
	// 
	//**************************************************************************
	public FuelInstantObj(Supervisor supervisor)
	{
		super(supervisor);
		
		// Hidden by default, so Draw does nothing until mShow is set to true.
		mShow = false;
		mId = Supervisor.FuelInstObject;
		mColorId = R.id.fuelinstcolorbut_obj;
		mLabels = Supervisor.mFuelEconLabels;
	}

}
