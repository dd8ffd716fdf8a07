package com.caldemex.pdash;

import android.graphics.Canvas;

public class AnalogBLMObj extends AnalogGaugeObj
{   
    public AnalogBLMObj(Supervisor sup)
    {
    	super(sup);
    	mLabels    = new String[2];
    	mLabels[0] = "BLM";
    	mLabels[1] = "BLM";    	
    }
   
    public void SetPosition(int pos)
    {
    	mId = pos;
    	// The front position selects front; every other position is rear.
    	if (pos == Supervisor.AnalogBLMFrontObject)
    		mName = "Front" + mName;
    	else
    		mName = "Rear" + mName;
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
    	
		mMinValue     = 75.0f;
    	mMaxValue     = 125.0f;
    	mMinThresh    = 80.0f;
    	mMaxThresh    = 120.0f;
    	mStepSize     = 5; // value step per label
    	// (125 - 75) / 5 = 10 labels and 10 ticks, warning from tick 9.
    	mNLabels      = (int)((mMaxValue - mMinValue)/mStepSize);
		mLabelInc     = mStepSize;
		mLabelStart   = (int)mMinValue;
		mNTicks       = mNLabels;  // number of dashes to make
		mNThickTick   = 5;              // make 5 dashes thicker then the others as a group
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
    
    public void Draw(Canvas c, float map)
    {
    	if (!mShow)
			return;
    	
    	DrawLabel(c);
    	DrawGauge(c, map);
    }
};
