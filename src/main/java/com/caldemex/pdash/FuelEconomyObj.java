/*
 * Shows average economy over the trip so far by adding the saved trip fuel and distance to this
 * session's consumption and odometer before dividing. Init places mArea relative to the gauge
 * position. Draw caps the converted result at 99.9.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Rect;

/******************************************************************************
* Class: FuelEconomyObj
*
* Average fuel economy gauge
* 
******************************************************************************/
public class FuelEconomyObj extends GaugeObj
{
	Rect mArea;
    
	//**************************************************************************
	// Method: Init
	// 
	//**************************************************************************
	@Override
	public void Init()
	{
		// After the base setup, mArea ends at mPoint and extends left and up by mRect's width and
		// height, so mPoint is its bottom-right corner.
		super.Init();

		// Set area used for surface invalidation etc
		mArea.top = mPoint.y - (mRect.bottom - mRect.top);
		mArea.left = mPoint.x - (mRect.right - mRect.left);
		mArea.bottom = mPoint.y;
		mArea.right = mPoint.x;
	}

	
	//**************************************************************************
	// Method: Draw 
	// 
	//**************************************************************************
	@Override
	public void Draw(Canvas c,float value)
	{
		// Calculate current fuel economy
		if (mShow)
		{
			float total_fuel = mSupervisor.sConfig.mTripFuel +
					mSupervisor.hotel.fuel_consumption;
			float total_odo = mSupervisor.sConfig.mTripFuelOdo +
					mSupervisor.hotel.odometer;
			// Example: odometer (250 + 50) over fuel (15 + 5) gives 15. When total fuel is zero,
			// the value passed by the caller is shown instead, which avoids dividing by zero.
			float fuel_economy = (total_fuel != 0)
					? total_odo / total_fuel
					: value;		
			// METRIC/Imperial
			if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
				fuel_economy = mSupervisor.dConfig.ConvertConsumption(fuel_economy);
			// The cap applies after conversion, so 99.9 is in the displayed unit.
			if (fuel_economy > 99.9f)
				fuel_economy = 99.9f;
			super.Draw(c, fuel_economy);
		}
	}
	
	//**************************************************************************
	// Method: Constructor
	// 
	//**************************************************************************
	public FuelEconomyObj(Supervisor supervisor)
	{
		super(supervisor);
		
		mId = Supervisor.FuelEconObject;
		mArea = new Rect();
		mColorId = R.id.fuelavecolorbut_obj;
		mLabels = Supervisor.mFuelEconLabels;
	}

}
