package com.caldemex.pdash;

import android.graphics.Canvas;

/*
 * Service reminder indicator 
 */

public class ServiceReminderObj extends IndicatorObj
{
	ServiceReminderObj(Supervisor supervisor)
	{
		super(supervisor);
		mBitmapName = "servicereminder";
		// index 1 holds the lit bitmap, index 0 the dim one
		mBitmapIds[ENABLED_STATE] = R.drawable.servicereminder;
		mBitmapIds[DISABLED_STATE] = R.drawable.servicereminderdim;
	}

	public void Update(Canvas c)
	{
		// Tell-tale slot 9 drives this indicator.
		mState = mSupervisor.hotel.tell_tale[9];		
		super.Update(c);
	}

}
