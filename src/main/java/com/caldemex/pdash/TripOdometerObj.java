/*
 * Gauge that computes the distance since the trip mark, wraps it below 10000, converts units and
 * draws it through GaugeObj.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Rect;

public class TripOdometerObj extends GaugeObj
{
	Rect mArea;
	
	public TripOdometerObj(Supervisor supervisor)
	{
		super(supervisor);
		mId = Supervisor.TripOdoObject;
		mColorId = R.id.tripcolorbut_obj;
		mLabels = Supervisor.mDistanceLabels;
		mArea = new Rect();
	}
	
	public void Draw(Canvas c, float odometer)
	{
		int nRolls;

		if(mShow)
		{
			float tripOdo = mSupervisor.sConfig.mOdometer + odometer - mSupervisor.sConfig.mTripOdometer;
			// Wraps at 10000: for example, 12345.6 is one roll and shows 2345.6. Unit conversion
			// happens after the wrap.
			nRolls = (int)(tripOdo / 10000.0);
			if(nRolls != 0) tripOdo -= (nRolls * 10000);
			if(mSupervisor.dConfig.mUnits != DisplayConfig.METRIC) tripOdo = mSupervisor.dConfig.ConvertDistance(tripOdo);
			super.Draw(c, tripOdo);
		}
	}

	public void Init()
	{
		super.Init();
		
		// Places a rectangle the size of mRect so that its bottom-right corner sits at mPoint.
		mArea.top = mPoint.y - (mRect.bottom - mRect.top);
		mArea.left = mPoint.x - (mRect.right - mRect.left);
		mArea.bottom = mPoint.y;
		mArea.right = mPoint.x;
	}
}
