/*
 * Configures and draws the RPM gauge, whose scale Init derives from the configured redline; Draw
 * passes the value through unconverted. DrawLabel places "RPM" and "x1000" captions relative to
 * the gauge rectangle. It then restores the paint's text size and typeface so later text draws are
 * unaffected.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class AnalogRPMObj extends AnalogGaugeObj {
	
	public AnalogRPMObj(Supervisor inst) {
		super(inst);
		mId = Supervisor.AnalogRPMMeterObject;
		mLabels = Supervisor.mSpeedLabels;
		mRamp = new ColorRamp(0,50,0);
	}
	
	public void DrawLabel(Canvas canvas) {
		DrawLabels(canvas);
		if (mShowLabel) {
			mPaint.setTypeface(mLabelTypeface);
			mPaint.setTextSize(mLabelSize * .6f);
			int adj = (int) (mLightHeight * 1.3);
			// In Normal style the captions are not shifted by the light height.
			if (mGaugeStyle == Normal) adj = 0;
			int origX = (int) (mPoint.x - (mRect.right - (mRect.width()/2.0f)));
			int origY = (int) (mPoint.y - (mRect.bottom - (mRect.height()/2.0f)));
			mMsg = "RPM";
			mPaint.getTextBounds(mMsg, 0, mMsg.length(),mBounds);
			int extentX = mBounds.width();
			int extentY = mBounds.height();
			extentY += 6;
			// The "RPM" and "x1000" captions are drawn only in landscape.
			if (mSupervisor.mOrientation == Supervisor.LANDSCAPE_MODE) {
				canvas.drawText(mMsg,mPoint.x-origX + extentX/2 + adj, mPoint.y - origY,mPaint);
				mMsg = "x1000";
				mPaint.getTextBounds(mMsg, 0, mMsg.length(),mBounds);
				canvas.drawText(mMsg,mPoint.x-origX + extentX/2 + adj, mPoint.y-origY+extentY,mPaint);
			}
			mPaint.setTextSize(mTextSize);
			mPaint.setTypeface(mTypeface);
		}
		if (mGaugeStyle == Normal) {
			DrawTicks(canvas);
		}
    }
	
	public void Init() {
		super.Init();
		mMaxValue = mSupervisor.sConfig.mRPMRedline;
		// With a redline of 6500 this gives 6 labels (the division truncates 6.5) and 26 ticks at
		// 250 RPM each. The warning zone starts 4 ticks, or 1000 RPM, below the top, at tick 22.
		mNLabels = (int) (mMaxValue/1000);
		mLabelInc = 1;
		mLabelStart = 0;
		mNTicks = (int) (mMaxValue/250);
		mNThickTick = 4;
		mWarnStart = mNTicks - 4;
		if (mGaugeStyle == Lighted) {
			mRamp.Reset(0, mMaxLights, 0);
		}
    	else {
    		mRamp.Reset(0, mMaxValue, 0);
    	}
		super.GenerateDecorations();
	}
	
	
	public void Draw(Canvas canvas, int inRPM) {
		if (mShow) {
			mVal = inRPM;
			DrawLabel(canvas);
			DrawGauge(canvas, inRPM);
		}
	}
}
