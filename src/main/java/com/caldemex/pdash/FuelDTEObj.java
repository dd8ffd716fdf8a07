/*
 * Computes distance to empty as remaining fuel times the average consumption figure and converts
 * it for non-metric units. It then stores the truncated result in hotel.dte, where other readers
 * can find it, and draws it through GaugeObj.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

/******************************************************************************
* Class: FuelDTEObj
*
* Fuel DTE (Distance To Empty) gauge
* 
******************************************************************************/
public class FuelDTEObj extends GaugeObj
{
	boolean mAutoColor;
	
	//**************************************************************************
	// Method: Draw 
	// 
	//**************************************************************************
	@Override
	public void Draw(Canvas c,float value)
	{
		// Draw distance to empty
		if (mShow)
		{
			// Example: a level of 18 with 6 used and an average of 15 gives (18 - 6) * 15 = 180
			// before unit conversion.
			float dte = (mSupervisor.sConfig.mFuelLevel -
					mSupervisor.hotel.fuel_consumption)
					* mSupervisor.hotel.fuel_consumption_average;
			// METRIC/Imperial
			if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
				dte = mSupervisor.dConfig.ConvertDistance(dte);
			// The cast drops the fraction, so 180.9 is both stored and shown as 180.
			mSupervisor.hotel.dte = (int)dte;
			super.Draw(c, (int)dte);
		}
	}
	//**************************************************************************
	// Method: Constructor
	// 
	//**************************************************************************
	public FuelDTEObj(Supervisor supervisor)
	{
		super(supervisor);
		
		mId = Supervisor.FuelDTEObject;
		mColorId = R.id.fueldtecolorbut_obj;
		mLabels = Supervisor.mDistanceLabels;
		mAutoColor = true;
		mRamp = new ColorRamp(0,196,0.3f);
	}

}
