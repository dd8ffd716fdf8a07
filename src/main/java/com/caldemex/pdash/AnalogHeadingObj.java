/*
 * Draws a compass: an arrow path pointing at the heading in degrees, with the letters N, S, W and
 * E around it. DrawPointer rebuilds mPath through AngleToXY, whose mFirst flag makes the first
 * point a moveTo and the rest lineTos, so mFirst must be set before the first call. Draw then
 * shifts the finished path to the dial centre before painting it.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Path;

public class AnalogHeadingObj extends GaugeObj
{
    double mLastVal = 0;
    Path   mPath;
    boolean mFirst;
    
    public AnalogHeadingObj(Supervisor sup)
    {
    	super(sup);
    	mId        = Supervisor.AnalogHeadingObject;
    	mColorId   = R.id.headingcolorbut_obj;
    	mLabels    = Supervisor.mAnalogHeadingLabels;
     	mPath = new Path();
    }
    
    public void AngleToXY(double angle, float rad)
    {
    	// After the -90 shift, heading 0 gives x = 0 and y = -rad, which is straight up since
    	// screen y grows downward.
    	angle -= 90; // Rotate clockwise so 0 is at top of coordinate system
		angle *= 0.0174532925;	// convert to rads
		float x = (float)(rad*Math.cos(angle));
		float y = (float)(rad*Math.sin(angle));
    	if (mFirst) {
    		mPath.moveTo(x, y);
    		mFirst = false;
    	} else {    		
    		mPath.lineTo(x, y);
    	}
    }

    public void DrawPointer(double val)
    {
    	float rad = mLabelOffset;
     	mFirst = true;
    	mPath.reset();
    	AngleToXY(val, rad); // tip of the pointer faces the heading
    	AngleToXY(val + 155, rad);
    	// The tail point sits at half radius between wings 25 degrees either side of it, giving a
    	// notched arrowhead.
    	AngleToXY(val + 180, 0.5f*rad); // place center point at half distance
    	AngleToXY(val + 205, rad);
    	mPath.close();
    }

    public void Draw(Canvas c, double val)
    {
    	if (!mShow)
			return;

    	mPaint.setTextSize(mLabelSize);
    	int horzSpace = mLabelOffset;

    	DrawPointer(val);
    	mPath.offset(mPoint.x+(int)(horzSpace*2.55f), mPoint.y+(int)(horzSpace*2.55f));
    	c.drawPath(mPath, mPaint);
  
    	int center = (int)(horzSpace*3.0f);
    	int outer  = (int)(horzSpace*4.85f);
        c.drawText("N", mPoint.x + center, mPoint.y + mLabelOffset, mPaint); // Top (north)
  		c.drawText("S", mPoint.x + center, mPoint.y + outer, mPaint); // Bottom (south)
  		c.drawText("W", mPoint.x + mLabelOffset, mPoint.y + center, mPaint); // Left (west)
  		c.drawText("E", mPoint.x + outer, mPoint.y + center, mPaint); // right (east)  		
    	
    	mLastVal = val;
    }
};
