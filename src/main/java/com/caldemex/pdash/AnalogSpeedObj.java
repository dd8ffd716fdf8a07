/*
 * Configures and draws the speedometer. Init picks the maximum speed and label step for the
 * display units and rounds the scale up to whole labels. Draw picks the speed source from the
 * calibration method, applies the calibration factor and the unit conversion, then draws labels
 * and the gauge. Method 1 writes each newly computed factor back into sConfig, so later draws
 * reuse it.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Rect;

public class AnalogSpeedObj extends AnalogGaugeObj {

	public AnalogSpeedObj(Supervisor inst) {
		super(inst);
		mId = Supervisor.AnalogSpeedObject;
		mLabels = Supervisor.mSpeedLabels;
		mRamp = new ColorRamp(0,50,0);
	}
	
	public void DrawLabel(Canvas canvas) {
		DrawLabels(canvas);
		if (mShowLabel) {
			mPaint.setTypeface(mLabelTypeface);
			mPaint.setTextSize(mLabelSize * .75f);
			double l = mOffset - 2*mTickLength;
			int indx = 1;
			// Metric selects label 0, and every other unit value selects label 1.
			if (mSupervisor.dConfig.mUnits == DisplayConfig.METRIC) indx = 0;
			mMsg = mLabels[indx];
			Rect bounds = new Rect();
			mPaint.getTextBounds(mMsg, 0, mMsg.length(),bounds);
			Point extent = new Point(bounds.width(),bounds.height());
			canvas.drawText(mMsg,mPoint.x + extent.x/2, mPoint.y - (int)(l - 2.5*extent.y), mPaint);
			mPaint.setTextSize(mTextSize);
			mPaint.setTypeface(mTypeface);
		}
		if (mGaugeStyle == Normal) {
			DrawTicks(canvas);
		}
    }
	
	public void Init() {
		super.Init();
		if (mSupervisor.dConfig.mUnits == DisplayConfig.METRIC) {
			mMaxValue = mSupervisor.dConfig.mMaxSpeed[DisplayConfig.METRIC];
			mLabelInc = 20;
		}
		else {
			mMaxValue = mSupervisor.dConfig.mMaxSpeed[DisplayConfig.US];
			mLabelInc = 10;
		}
		mLabelStart = 0;
		mNLabels = (int) (mMaxValue/mLabelInc);
		// Round max value up to a whole number of labels
		if(mLabelInc*mNLabels != mMaxValue) {
			mNLabels++;
			mMaxValue = mLabelInc*mNLabels;
		}
		mNThickTick = 5;
		// Each label step is split into five ticks; a max of 160 with step 10 gives 160/(10/5) =
		// 80 ticks.
		mNTicks = (int) (mMaxValue/(mLabelInc/mNThickTick));
		mWarnStart = mNTicks + 1;
		if (mGaugeStyle == Lighted) {
			mRamp.Reset(0, mMaxLights, 0);
		}
    	else {
    		mRamp.Reset(0, mMaxValue, 0);
    	}
		super.GenerateDecorations();
	}
	
	public void Draw(Canvas canvas, float inVal) {
		if (mShow) {
			float inSpeed = inVal;
			float cal = mSupervisor.sConfig.mSpeedCalibration;
			// Method 2 reads GPS velocity directly with a factor of 1. A negative GPS reading
			// while the last shown speed is above 10 returns before anything is drawn for this
			// frame.
			if (mSupervisor.sConfig.mSpeedCalMethod == 2) {
				inSpeed = (float) mSupervisor.gpsFix.velocity;
				if (inSpeed < 0f && mVal > 10.0f) {
					return;
				}
    			cal = 1.0f;
    		}
    		else if ((mSupervisor.sConfig.mSpeedCalMethod == 1)) {
    			float gpsSpeed = (float) mSupervisor.gpsFix.velocity;
    			// The factor is recomputed only when both GPS and sensor exceed 30; for example,
    			// GPS 60 over sensor 50 gives 1.2.
    			if (gpsSpeed > 30.0 && inVal > 30.0) {
    				cal = gpsSpeed/inVal;
    				mSupervisor.sConfig.mSpeedCalibration = cal;
    			}
    		}
    		mVal = inSpeed;
    		inVal = inSpeed * cal;
    		if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC) 
    			inVal = mSupervisor.dConfig.ConvertDistance(inVal);
    		DrawLabel(canvas);
    		DrawGauge(canvas,inVal);
    	}
	}
}
