/*
 * Speed gauge that applies a calibration factor and unit conversion, then hands an integer value
 * to GaugeObj's drawing. Calibration method 2 shows GPS velocity directly, and method 1 recomputes
 * and stores the factor from GPS.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class SpeedObj extends GaugeObj
{
	float mLastVal = 0;
	int mDefaultColor;
	
	public SpeedObj(Supervisor supervisor)
	{
		super(supervisor);
		mId = Supervisor.SpeedObject;
		mColorId = R.id.speedcolorbut_obj;
		mLabels = Supervisor.mSpeedLabels;
		mFontSize *= 5;
	}

	public void Draw(Canvas c, float speed)
	{
		if(mShow)
		{
			float cal = mSupervisor.sConfig.mSpeedCalibration;
			// Method 2 forces the factor to 1. A negative GPS velocity is replaced by the previous
			// value when that value was above 10.
			if(mSupervisor.sConfig.mSpeedCalMethod == 2)
			{
				speed = (float)mSupervisor.gpsFix.velocity;
				if(speed < 0 && mLastVal > 10)
					speed = mLastVal;
				cal = 1.0f;
			}
			else if(mSupervisor.sConfig.mSpeedCalMethod == 1)
			{
				float gpsSpeed = (float)mSupervisor.gpsFix.velocity;
				// Method 1 learns a new factor only when both sources read above 30. For example,
				// GPS 60 against sensor 50 stores 1.2, which then scales later readings.
				if(gpsSpeed > 30 && speed > 30)
				{
					cal = gpsSpeed / speed;
					mSupervisor.sConfig.mSpeedCalibration = cal;
				}
			}
			float calSpeed = speed * cal;
			if(mSupervisor.dConfig.mUnits != DisplayConfig.METRIC) 
				calSpeed = mSupervisor.dConfig.ConvertDistance(calSpeed);
			// The cast truncates, so 59.9 is drawn as 59.
			super.Draw(c, (int)calSpeed);
			mLastVal = speed;
		}
	}

	public void Init()
	{
		super.Init();
		mDefaultColor = mColor;
	}
}
