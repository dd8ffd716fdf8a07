/*
 * Configures and draws the gauge for the MAP reading on top of AnalogGaugeObj. Init sets the scale
 * from the display units before the base class builds the decorations. Draw passes the input
 * through ConvertPressure for non-US units, then draws labels, ticks and the gauge.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class AnalogMAPObj extends AnalogGaugeObj {
	public AnalogMAPObj(Supervisor inst) {
		super(inst);
		mId = Supervisor.AnalogMAPObject;
		mLabels = new String [2];
		mLabels[0] = "MAP";
		mLabels[1] = "MAP";
	}
	
	public void DrawLabel(Canvas canvas) {
		DrawLabels(canvas);
		if (mGaugeStyle == Normal) {
			DrawTicks(canvas);
		}
	}
	
	public void Init() {
		super.Init();
		if (mSupervisor.dConfig.mUnits == DisplayConfig.US) {
			mMinValue = 0;
			mMaxValue = 30;
			mMinThresh = mMinValue;
			mMaxThresh = mMaxValue;
			mStepSize = 5;
			// US units run 0 to 30 in steps of 5, which gives 6 labels and 12 ticks, two per
			// label. The other branch runs 0 to 100 in steps of 10, which gives 10 labels with one
			// tick each.
			mNLabels = (int)((mMaxValue - mMinValue) / mStepSize);
			mNTicks = 2*mNLabels;
		}
		else {
			mMinValue = 0;
			mMaxValue = 100;
			mMinThresh = mMinValue;
			mMaxThresh = mMaxValue;
			mStepSize = 10;
			mNLabels = (int)((mMaxValue - mMinValue) / mStepSize);
			mNTicks = mNLabels;
		}
		mLabelInc = mStepSize;
		mLabelStart = (int)mMinValue;
		mNThickTick = 2;
    	mWarnStart = mNTicks - 1;
    	if (mRamp != null) {
    		if (mGaugeStyle == Lighted) {
    			mRamp.Reset(0, mMaxLights, 0);
    		}
    		else {
    			mRamp.Reset(0, mMaxValue, 0);
    		}
    	}
    	super.GenerateDecorations();
	}
	
	
	public void Draw(Canvas canvas,float inVal) {
		if (mShow) {
			float val;
			if (mSupervisor.dConfig.mUnits != DisplayConfig.US) {
				val = mSupervisor.dConfig.ConvertPressure(inVal);
			}
			else val = inVal;
			DrawLabel(canvas);
			DrawGauge(canvas, val);
		}
	}

}
