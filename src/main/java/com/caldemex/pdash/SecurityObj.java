package com.caldemex.pdash;

import android.graphics.Canvas;

/*
 * Security indicator 
 */

public class SecurityObj extends IndicatorObj
{
	SecurityObj(Supervisor supervisor)
	{
		super(supervisor);
		mBitmapName = "security";
		// index 1 holds the lit bitmap, index 0 the dim one
		mBitmapIds[ENABLED_STATE] = R.drawable.security;
		mBitmapIds[DISABLED_STATE] = R.drawable.securitydim;
	}

	public void Update(Canvas c)
	{
		// Tell-tale slot 10 drives this indicator.
		mState = mSupervisor.hotel.tell_tale[10];		
		super.Update(c);
	}

}
