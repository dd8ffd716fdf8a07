package com.caldemex.pdash;

import android.graphics.Canvas;

public class AnalogAFRObj extends AnalogGaugeObj
{
    public AnalogAFRObj(Supervisor sup)
    {
    	super(sup);
    	mId        = Supervisor.AnalogAFRObject;
    	mLabels    = new String[2];
    	mLabels[0] = "AFR";
    	mLabels[1] = "AFR";
    }
    
    public void DrawLabel(Canvas c)
    {
    	DrawLabels(c);
    	if (mGaugeStyle == Normal)  // 0=standard gauge, 1=led display
    		DrawTicks(c);
    }
    
    public void Init()
    {
    	super.Init(); // Call superclass's Init()
    	
    	mCold         = true;
		mMinValue     = 10.0f;
    	mMaxValue     = 20.0f;
    	mMinThresh    = 12.5f;
    	mMaxThresh    = 15.0f;
    	mStepSize     = 2; // value step per label
    	// (20 - 10) / 2 = 5 labels, so 10 ticks and warning from tick 9.
    	mNLabels      = (int)((mMaxValue - mMinValue)/mStepSize);
		mLabelInc     = mStepSize;
		mLabelStart   = (int)mMinValue;
		mNTicks       = mNLabels*2;     // number of dashes to make
		mNThickTick   = 2;              // make 2 dashes thicker then the others as a group
    	mWarnStart    = mNTicks - 1; // warning starts at last segment
    	// The ramp may be null here, so the reset is skipped.
    	if (mRamp != null) {
	    	// LED style ramps over the light count, the dial over the value range.
	    	if (mGaugeStyle == Lighted)
	    		mRamp.Reset(0.0f, mMaxLights, 0.0f);
	    	else
	    		mRamp.Reset(0.0f, mMaxValue, 0.0f);
    	}

    	// Runs last because it reads the ranges set above.
    	super.GenerateDecorations();
    }
    
    public void Draw(Canvas c, float val)
    {
    	if (!mShow)
			return;
    	
    	DrawLabel(c);
    	DrawGauge(c, val);
    }
};
