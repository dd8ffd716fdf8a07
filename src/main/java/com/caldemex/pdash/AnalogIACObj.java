package com.caldemex.pdash;

import android.graphics.Canvas;

public class AnalogIACObj extends AnalogGaugeObj
{   
    public AnalogIACObj(Supervisor sup)
    {
    	super(sup);
    	mId        = Supervisor.AnalogIACObject;
    	mLabels    = new String[2];
    	mLabels[0] = "IAC";
    	mLabels[1] = "IAC";    	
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
    	
		mMinValue     = 0.0f;
    	mMaxValue     = 120.0f;
    	mMinThresh    = mMinValue;
    	mMaxThresh    = mMaxValue;
    	mStepSize     = 20; // value step per label
    	// (120 - 0) / 20 = 6 labels, 12 ticks.
    	mNLabels      = (int)((mMaxValue - mMinValue)/mStepSize);
		mLabelInc     = mStepSize;
		mLabelStart   = (int)mMinValue;
		mNTicks       = mNLabels*2;  // number of dashes to make
		mNThickTick   = 2;              // make 2 dashes thicker then the others as a group
    	mWarnStart    = mNTicks - 1; // warning starts at last segment
    	// The ramp may be null here, so the reset is skipped.
    	if (mRamp != null) {
	    	if (mGaugeStyle == Lighted)
	    		mRamp.Reset(0.0f, mMaxLights, 0.0f);
	    	else
	    		mRamp.Reset(0.0f, mMaxValue, 0.0f);
    	}

    	// Runs last because it reads the ranges set above.
    	super.GenerateDecorations();
    }
    
    public void Draw(Canvas c, float iac)
    {
    	if (!mShow)
			return;
    	
    	DrawLabel(c);
    	DrawGauge(c, iac);
    }
};
