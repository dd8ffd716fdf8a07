package com.caldemex.pdash;

import android.graphics.Canvas;

public class AnalogInjPWObj extends AnalogGaugeObj
{   
    public AnalogInjPWObj(Supervisor sup)
    {
    	super(sup);
    	mLabels    = new String[2];
    	mLabels[0] = "InjPW";
    	mLabels[1] = "InjPW";    	
    }
   
    public void SetPosition(int pos)
    {
    	mId = pos;
    	// The front position selects front; every other position is rear.
    	if (pos == Supervisor.AnalogInjPWFrontObject)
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
    	
		mMinValue     = 0.0f;
    	mMaxValue     = 25.0f;
    	mMinThresh    = mMinValue;
    	mMaxThresh    = mMaxValue;
    	mStepSize     = 5; // value step per label
    	// (25 - 0) / 5 = 5 labels, 10 ticks.
    	mNLabels      = (int)((mMaxValue - mMinValue)/mStepSize);
		mLabelInc     = mStepSize;
		mLabelStart   = (int)mMinValue;
		mNTicks       = mNLabels*2;  // number of dashes to make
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
