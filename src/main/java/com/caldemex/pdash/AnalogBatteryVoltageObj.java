package com.caldemex.pdash;

import android.graphics.Canvas;

public class AnalogBatteryVoltageObj extends AnalogGaugeObj
{
    public AnalogBatteryVoltageObj(Supervisor sup)
    {
    	super(sup);
    	mId        = Supervisor.AnalogBatteryVoltageObject;
    	mLabels    = new String[2];
    	mLabels[0] = "BAT (V)";
    	mLabels[1] = "BAT (V)";
    	// The ramp is created here, so Init can reset it without a null check.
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
    	
		mMinValue     = 6.0f;
    	mMaxValue     = 18.0f;
    	mMinThresh    = 11.0f;
    	mMaxThresh    = 16.0f;
    	mStepSize     = 2; // value step per label
    	// (18 - 6) / 2 = 6 labels, 12 ticks, warning from tick 11.
    	mNLabels      = (int)((mMaxValue - mMinValue)/mStepSize);
		mLabelInc     = mStepSize;
		mLabelStart   = (int)mMinValue;
		mNTicks       = mNLabels*2;     // number of dashes to make
		mNThickTick   = 2;              // make 2 dashes thicker then the others as a group
    	mWarnStart    = mNTicks - 1; // warning starts at last segment

    	if (mGaugeStyle == Lighted)
    		mRamp.Reset(0.0f, mMaxLights, 0.0f);
    	else
    		mRamp.Reset(0.0f, mMaxValue, 0.0f);
    	super.GenerateDecorations();
    }

    public void Draw(Canvas c, float val)
    {
    	if (!mShow)
			return;
    	
    	// The configured offset is added before drawing.
    	val += mSupervisor.sConfig.mVoltageOffset;
    	DrawLabel(c);
    	DrawGauge(c, val);
    }
};
