/*
 * Shows diagnostic connection status as a two-state indicator: lit while the supervisor reports a
 * connection, dim otherwise. Its hit rectangle sits at mPoint and takes the size of the enabled
 * bitmap.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Rect;

public class DiagnosticModeObj extends IndicatorObj {
	DiagnosticModeObj(Supervisor sview) {
		super(sview);
		// Load Up resources for this Bitmap menuitem
		mBitmapName = "diagnosticmode";
		mBitmapIds[ENABLED_STATE]= R.drawable.diagnosticmode;
		mBitmapIds[DISABLED_STATE] = R.drawable.diagnosticmodedim;
	}
		
    public void Init() {
    	super.Init();
    	int x,y;
    	x = mPoint.x; 
    	y = mPoint.y;
    	// A rectangle that already exists is moved in place rather than replaced, so calling Init
    	// again after mPoint changes only shifts it. super.Init() must already have set
    	// mBitmaps[ENABLED_STATE], because its width and height are read here.
    	if (mArea == null) 
    		mArea = new Rect(x,y,x+mBitmaps[ENABLED_STATE].getWidth(),y+mBitmaps[ENABLED_STATE].getHeight());
    	else {
    		mArea.left = x;
    		mArea.top = y;
    		mArea.right = x+mBitmaps[ENABLED_STATE].getWidth();
    		mArea.bottom = y+mBitmaps[ENABLED_STATE].getHeight();
    	}
    }
 
    public void Update(Canvas c) 
    {
    	// Just send top level status of diag connection mode
    	mState = mSupervisor.mConnected;
       	super.Update(c);
    }
}
