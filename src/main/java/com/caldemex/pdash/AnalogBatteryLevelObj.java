/*
 * Draws a small battery icon for a level out of 100: a white outlined box with a terminal nub on
 * its left, filled from the right with up to eight vertical bars whose colour shows the charge
 * band. Init only defers to GaugeObj.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class AnalogBatteryLevelObj extends GaugeObj
{
    RectF mRectF = new RectF();

    public AnalogBatteryLevelObj(Supervisor sup)
    {
    	super(sup);
    	mId = Supervisor.ChargeObject;
    }

	public void Draw(Canvas c, int batteryLevel)
	{
		if (!mShow)
			return;

		int color = 0xff99ff00; // i.e. green
		// Bands: 25 or less is red, 26 to 60 yellow, above 60 green.
		if (batteryLevel <= 25) {
		    color = 0xffff0000; // i.e. red
		} else if (batteryLevel <= 60) {
		    color = 0xffffff00; // i.e. yellow
		}

		//
		// Draw box outline
		//
		mPaint.setColor(0xffffffff);                  // i.e. white
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1.0f);
		mRectF.top    = mPoint.y;
		mRectF.left   = mPoint.x + 3;
		mRectF.bottom = mPoint.y + 18;
		mRectF.right  = mPoint.x + 46;
		c.drawRoundRect(mRectF, 1.5f, 1.5f, mPaint);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		//
		// Draw positive terminal nub
		//
		mRectF.top    = mPoint.y + 6;
		mRectF.left   = mPoint.x;
		mRectF.bottom = mPoint.y + 12;
		mRectF.right  = mPoint.x + 3;
		c.drawRoundRect(mRectF, 1.25f, 1.25f, mPaint);

		//
		// Draw the bars indicating charge
		//
		mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);              // VERY thick lines
        mPaint.setColor(color);
		// E.g. level 50 gives (int)(0.5*8) = 4 bars; offset (8-4)*5 = 20 pushes them right, so
		// bars land at x+27 to x+42 against the right end of the box, away from the nub.
		int nLights = (int)(((float)batteryLevel/100.0f)*8);
		int offset = (8-nLights)*5;
		// A level above 100 gives more than 8 bars and a negative offset, which is clamped to 0.
		if (offset < 0)
			offset = 0;
		int xpos = mPoint.x + 2 + offset;
		int ypos = mPoint.y + 2;
		for (int i=0; i < nLights; i++)
		{
		    xpos += 5;
		    c.drawLine(xpos, ypos, xpos, ypos+14, mPaint);
		}
        mPaint.setStrokeWidth(1);              // Set back to default width
	}

	public void Init()
	{
	    super.Init();
	}
};
