package com.caldemex.pdash;

import android.graphics.Canvas;

public class AnalogCoolantTempObj extends AnalogGaugeObj {

    public AnalogCoolantTempObj(Supervisor sup)
    {
    	super(sup);
    	mId        = Supervisor.AnalogCoolantTempObject;
    	mLabels    = new String[2];
    	mLabels[0] = "ET (C)";
    	mLabels[1] = "ET (F)";
    	mRamp      = new ColorRamp(0.0f, 50.0f, 0.0f);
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

    	// Unit 0 uses the Celsius scale: (130 - 50) / 20 = 4 labels. Other units use the
    	// Fahrenheit scale: (270 - 110) / 40 = 4.
    	if (mSupervisor.dConfig.mUnits == DisplayConfig.METRIC) {
			mMinValue     = 50.0f;
	    	mMaxValue     = 130.0f;
	    	mMinThresh    = 50.0f;
	    	mMaxThresh    = 117.0f;
	    	mStepSize     = 20; // value step per label
    	} else {
			mMinValue     = 110.0f;
	    	mMaxValue     = 270.0f;
	    	mMinThresh    = 110.0f;
	    	mMaxThresh    = 243.0f;
	    	mStepSize     = 40; // value step per label
    	}
    	mNLabels      = (int)((mMaxValue - mMinValue)/mStepSize);
		mLabelInc     = mStepSize;
		mLabelStart   = (int)mMinValue;
		mNTicks       = mNLabels*2;     // number of dashes to make
		mNThickTick   = 2;              // make 2 dashes thicker then the others as a group
    	mWarnStart    = mNTicks - 1; // warning starts at last segment
    	// The ramp is created in the constructor, so no null check is needed.
    	if (mGaugeStyle == Lighted)
    		mRamp.Reset(0.0f, mMaxLights, 0.0f);
    	else
    		mRamp.Reset(0.0f, mMaxValue, 0.0f);
    	super.GenerateDecorations();
    }

    public void Draw(Canvas c, int val)
    {
    	if (!mShow)
			return;
    	
    	if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)    // 0=Celsius, otherwise Fahrenheit
    		val = (int)mSupervisor.dConfig.ConvertTemperature(val);
    	DrawLabel(c);
    	DrawGauge(c, val);
    }
};
