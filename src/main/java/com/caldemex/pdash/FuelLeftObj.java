/*
 * Shows fuel remaining as the configured fuel level minus the consumption passed to Draw,
 * converted to the non-metric liquid unit when needed.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

/******************************************************************************
* Class: FuelLeftObj
*
* Fuel Left gauge
* 
******************************************************************************/
public class FuelLeftObj extends GaugeObj
{
	
	//**************************************************************************
	// Method: Draw 
	// 
	//**************************************************************************
	@Override
	public void Draw(Canvas c,float consumption)
	{
		// Draw fuel remaining
		if (mShow)
		{
			// Example: a level of 20 with 7.5 consumed leaves 12.5; nothing clamps the result, so
			// consumption above the level gives a negative value.
			float fuel_left = mSupervisor.sConfig.mFuelLevel - consumption;
			if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
				fuel_left = mSupervisor.dConfig.ConvertLiquid(fuel_left);
			super.Draw(c,fuel_left);
		}
	}
	//**************************************************************************
	// Method: Constructor
	// 
	//**************************************************************************
	public FuelLeftObj(Supervisor supervisor)
	{
		super(supervisor);
		
		mId = Supervisor.FuelLeftObject;
		mColorId = R.id.fuelleftcolorbut_obj;
		mLabels = Supervisor.mCapacityLabels;
	}

}
