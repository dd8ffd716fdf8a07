/*
 * Shows GPS speed from the supervisor's current fix, ignoring the value argument, converting for
 * non-metric units and truncating to a whole number. A negative velocity is replaced by the
 * previous reading when that reading was above 10, so a short dropout at speed keeps showing the
 * last figure.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

/******************************************************************************
* Class: GPSSpeedObj
*
* Gauge 0 - Speedo
* 
******************************************************************************/
public class GPSSpeedObj extends GaugeObj
{

	int mDefaultColor;
	float mLastVal = 0.0f;
	
	//**************************************************************************
	// Method: Draw 
	// 
	//**************************************************************************
	@Override
	public void Draw(Canvas c,float value)
	{
		// Don't do anything if not visible
		if (!mShow) return;
		
		float speed = (float) mSupervisor.gpsFix.velocity;

		// Hold the last speed when the fix reports no velocity
		if (speed < 0.0f && mLastVal > 10.0f)
			speed = mLastVal;

		float calSpeed = speed;
		// METRIC/Imperial
		if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
			calSpeed = mSupervisor.dConfig.ConvertDistance(calSpeed);
		super.Draw(c,(int)calSpeed);
		
		// Storing the held value back means repeated negative readings keep showing it; the value
		// is stored before conversion, so the threshold of 10 is in the unconverted unit.
		mLastVal = speed;
	}
	
	//**************************************************************************
	// Method: Init
	// 
	//**************************************************************************
	@Override
	public void Init()
	{
		super.Init();
		mDefaultColor = mColor;
	}

	//**************************************************************************
	// Method: Constructor
	// 
	//**************************************************************************
	public GPSSpeedObj(Supervisor supervisor)
	{	
		super(supervisor);
		
		mId = 0;
		mColorId = R.id.speedcolorbut_obj;
		mLabels = Supervisor.mSpeedLabels;
		// The font size is multiplied by five for this gauge's readout.
		mFontSize *= 5;
	}

}
