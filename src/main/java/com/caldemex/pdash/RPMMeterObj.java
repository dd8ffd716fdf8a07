/*
 * Draws a bar-graph tachometer of 27 lights that grow taller from left to right, with "1K", "2K"
 * and so on labels set from the configured redline. ComputeCenters must run, through Init, before
 * Draw, because Draw reads the top and height of each bar from mCenters. Lights up to the current
 * RPM keep their colour and the rest are dimmed.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class RPMMeterObj extends GaugeObj {
	static final int NLIGHTS = 27;
	Point mCenters[];
	
	// x holds the top of each light bar, y its height
	public void ComputeCenters() {
		// This is a running total of bar heights, so each top sits higher than the one before; for
		// i=0, d=54, so top = mPoint.y-34 and the height is 70.
		float adjd = 0;
		for (int i = 0; i <= NLIGHTS; i++) {
			float d = NLIGHTS / ((i+1) * 0.5f);
			if (d > 2.0f) {
				adjd += d;
				if (d > 10.0f)
					d = 10.0f;
			} 
			else {
				d = 2.0f;	
				adjd += d;
			}
			// Any d of 2 or less becomes 2; this happens from i=26 on.
			mCenters[i] = new Point((int)(mPoint.y - adjd + 20), (int)(80-d));
		}
	}
	
	public void Draw(Canvas canvas, int newVal) {
		if (! this.mShow) return;
		int color;
		mPaint.setTextSize(mLabelSize);
		// This is thousands of RPM per light; with a 9000 redline it is 0.333, so the 3K label
		// sits over light 9.
		float rpmsPerLight = (float)mSupervisor.sConfig.mRPMRedline/NLIGHTS/1000.0f; 
		int nK = mSupervisor.sConfig.mRPMRedline/1000;
		for (int i = 1; i <= nK; i++) {
			float t = i / rpmsPerLight;
			mMsg = "" + i + "K";
			int where = mPoint.x + (int)(t*16.0);  
			canvas.drawText(mMsg, where+12, mCenters[(int)t].x-4, mPaint);
		}
		mPaint.setTextSize(mTextSize);
		// This uses integer division and is capped at 27.
		int nLightsOn = newVal / (mSupervisor.sConfig.mRPMRedline / NLIGHTS);
		if (nLightsOn > NLIGHTS) nLightsOn = NLIGHTS;
		for (int i = 0; i < NLIGHTS; i++) {
			if (mSupervisor.dConfig.museRPMMeterAuto)
				color = mRamp.GetColor(i);
			else {
				color = mColor;
				// In manual mode, the last four lights are red.
				int d = NLIGHTS - i;
				if (d <= 4)
					color = DisplayConfig.MakeColor(255,0,0);
			}
			if (i >= nLightsOn) {
				// Each channel of an unlit light is reduced by 160, down to no less than 0, and
				// the light is made fully opaque.
				int iRed = (color >> 16) & 0xFF;
				iRed -= 160;
				if (iRed < 0) iRed = 0;
				int iGrn = (color >> 8) & 0xFF;
				iGrn -= 160;
				if (iGrn < 0) iGrn = 0;
				int iBlu = color & 0xFF;
				iBlu -= 160;
				if (iBlu < 0) iBlu = 0;
				color = 0xFF000000 | (iRed << 16) | (iGrn << 8) | iBlu; 
			}
			mPaint.setColor(color);
			float top = mCenters[i].x;
			float left = mPoint.x + i * 16;
			float bottom = top + mCenters[i].y;
			float right = left + 12;
			canvas.drawRect(left, top, right, bottom, mPaint);
		}
		mPaint.setColor(mColor);
	}
	
	public void Init() {
		super.Init();
		ComputeCenters();
	}

	public RPMMeterObj(Supervisor supervisor) {
		super (supervisor);
		mId = Supervisor.RPMMeterObject;
		mColorId = R.id.rpmmetercolorbut_obj;
		mLabels = Supervisor.mDistanceLabels;
		mRamp = new ColorRamp(0, 23.0f, 0);
		// There is one extra slot because a label at the redline can read index 27.
		mCenters = new Point[NLIGHTS +1];
	}
}
