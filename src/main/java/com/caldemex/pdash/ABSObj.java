/*
 * Sets up an indicator with an enabled and a dimmed bitmap; Update copies tell-tale entry 8 into
 * mState before the superclass's Update runs.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class ABSObj extends IndicatorObj
{
	ABSObj(Supervisor sup)
	{
		super(sup);
		mBitmapName   = "abs";
		mBitmapIds[ENABLED_STATE] = R.drawable.abs;
		mBitmapIds[DISABLED_STATE] = R.drawable.absdim;
	}
	
    public void Update(Canvas c)
    {
        mState = mSupervisor.hotel.tell_tale[8];
        super.Update(c); // Call superclass's Update()
    }
}
