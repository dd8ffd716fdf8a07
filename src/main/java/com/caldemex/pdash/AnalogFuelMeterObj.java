/*
 * An analog fuel gauge scaled from empty to the configured tank capacity. Draw takes the fuel
 * consumed, keeps it in mVal and shows the configured fuel level minus it. Init builds the scale
 * from mFuelCapacity with quarter divisions, and the overridden DrawLabels writes E, fractions and
 * F in place of numbers. SetDefaults turns on mReverse.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Rect;

public class AnalogFuelMeterObj extends AnalogGaugeObj
{
    public AnalogFuelMeterObj(Supervisor sup)
    {
        super(sup);
    	mId     = Supervisor.AnalogFuelObject;
    	mLabels = Supervisor.mSpeedLabels;
    	mRamp   = new ColorRamp(0.0f, 50.0f, 0.0f);
   }

    public void DrawLabel(Canvas c)
    {
    	DrawLabels(c);
    	if (mGaugeStyle == Normal)  // 0=standard gauge, 1=led display
    		DrawTicks(c);
    }
    
    void SetDefaults()
    {
    	super.SetDefaults();
    	mReverse = true;
    }
    
    public void Init()
    {
    	super.Init(); // Call superclass's Init()

    	mMinValue     = 0.0f;
    	mMaxValue     = mSupervisor.sConfig.mFuelCapacity;
    	mMinThresh    = mMinValue;
    	mMaxThresh    = mMaxValue;
    	mNLabels      = 4;
		mLabelInc     = 1;
		mLabelStart   = 0;
		// Four labels with four ticks each give 16 ticks; the warning starts at tick 13, covering
		// the last three.
		mNTicks       = mNLabels*4;   // number of dashes to make
		mNThickTick   = 4;             // make 4 dashes thicker then the others as a group
    	mWarnStart    = mNTicks - 3;

    	if (mGaugeStyle == Lighted)
    		mRamp.Reset(0.0f, mMaxLights, 0.0f);
    	else
    		mRamp.Reset(0.0f, mMaxValue, 0.0f);
    	super.GenerateDecorations();
    }
    
    public void Draw(Canvas c, float val)  // val is the amount of fuel consumed
    {
    	if (!mShow)
			return;

    	mVal = val;
    	// E.g. a fuel level of 40 with 12 consumed shows 28.
    	val = mSupervisor.sConfig.mFuelLevel - val;
   	    DrawLabel(c);
    	DrawGauge(c, val);
    }
    
    public void DrawLabels(Canvas c)
    {
		if (!mShowLabel)
			return;
		
		int msg_extent_x=0, msg_extent_y=0;
    	String label;

		mPaint.setTypeface(mLabelTypeface);
    	mPaint.setTextSize(mLabelSize);
       	Rect bounds = new Rect();
    	// Runs to mNLabels inclusive, so mLabelsPos needs mNLabels+1 entries; with 4 labels this
    	// yields E, 1/4, 1/2, 3/4, F.
    	for (int i=0; i <= mNLabels; i++) {
    		if (i == 0) { // empty -> 'E'
    			label = "E";
    		} else if (i == mNLabels) {  // full -> 'F'
    			label = "F";
    		} else if ((i % 2) != 0) {  // Odd numbered -> i/mNLabels
    			label = i + "/" + mNLabels;
    		} else { // Even numbered -> reduced fraction
    			if (i == 4)
    				label = "1/2";
    			else
    				label = (i/2) + "/" + (mNLabels/2);
    		}
    		// Single letters are drawn at the stored position unshifted; longer labels are shifted
    		// by half their measured width and height.
    		if (label.length() > 1) {
    			mPaint.getTextBounds(label, 0, label.length(), bounds);
    			msg_extent_x = bounds.width()/2;
    			msg_extent_y = bounds.height()/2;
    		} else {
    			msg_extent_x = 0;
    			msg_extent_y = 0;    			
    		}
    		c.drawText(label, mLabelsPos[i].x + msg_extent_x, mLabelsPos[i].y + msg_extent_y, mPaint);
    	}
		mPaint.setTextSize(mTextSize);
		mPaint.setTypeface(mTypeface);
    }
};
