/*
 * Configures and draws the throttle-position gauge on a fixed 0 to 100 scale in steps of 10, with
 * eleven non-linear tick label strings. Draw rescales the raw input before drawing labels, ticks
 * and the gauge.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class AnalogTPSObj extends AnalogGaugeObj {
	public AnalogTPSObj(Supervisor inst) {
		super(inst);
		mId = Supervisor.AnalogTPSObject;
		mLabels = new String [2];
		mLabels[0] = "TPS (%)";
		mLabels[1] = "TPS (%)";
		// Non-linear tick label scale
		mTickLabels = new String [11];
		mTickLabels[0] = "0";
		mTickLabels[1] = "2.5";
		mTickLabels[2] = "5.0";
		mTickLabels[3] = "7.5";
		mTickLabels[4] = "10";
		mTickLabels[5] = "15";
		mTickLabels[6] = "22.5";
		mTickLabels[7] = "35";
		mTickLabels[8] = "50";
		mTickLabels[9] = "70";
		mTickLabels[10] = "100";
	}
	
	public void DrawLabel(Canvas canvas) {
		DrawLabels(canvas);
		if (mGaugeStyle == Normal) {
			DrawTicks(canvas);
		}
	}
	
	public void Init() {
		super.Init();
		mMinValue = 0;
		mMaxValue = 100;
		mMinThresh = mMinValue;
		mMaxThresh = mMaxValue;
		mStepSize = 10;
		mNLabels = (int)((mMaxValue - mMinValue) / mStepSize);
		mLabelInc = mStepSize;
		mLabelStart = (int)mMinValue;
		mNTicks = mNLabels;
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
			// The factor is 100/160 = 0.625, so a raw 160 reaches the 100 maximum and a raw 80
			// shows as 50. This branch is taken whenever tick labels exist, and the constructor
			// always creates them.
			if (mTickLabels != null) {
				// Rescale the raw input onto the gauge range
				val = inVal*(mMaxValue/160f);
			}
			else val = inVal;
			DrawLabel(canvas);
			DrawGauge(canvas, val);
		}
	}

}
