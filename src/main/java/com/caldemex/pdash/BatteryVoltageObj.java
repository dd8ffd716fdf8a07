/*
 * Draws the battery voltage after adding the configured offset. When auto color is on, which Init
 * enables, the text is colored by voltage level.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public class BatteryVoltageObj extends GaugeObj {
	boolean mAutoColor;
	Rect mArea; 
	
	public BatteryVoltageObj(Supervisor inst) {
		super(inst);
		mId = Supervisor.BatteryObject;
		mLabels = Supervisor.mBatteryLabels;
		mArea = new Rect();
	}
	
	public void Draw(Canvas canvas,float inVal) {
		if (mShow) {
			float val = inVal + mSupervisor.sConfig.mVoltageOffset;
			if (mAutoColor) {
				int color = 0xFF99FF00;
				// The bands test upper bounds inclusively, so 12.0 is red, 12.3 takes the second
				// band, and anything above 12.3 up to 12.6 is yellow.
				if (val <= 12.0) color = Color.RED;
				else if (val <= 12.3) color = 0xFFFF9900;
				else if (val <= 12.6) color = Color.YELLOW;
				mPaint.setColor(color);
			}
			super.Draw(canvas,val);
		}
	}

	public void Init() {
		super.Init();
		// Places mArea as the text rectangle whose bottom-right corner is mPoint.
		mArea.top = mPoint.y - (mRect.bottom - mRect.top);
		mArea.left = mPoint.x - (mRect.right - mRect.left);
		mArea.bottom =  mPoint.y;
		mArea.right = mPoint.x;
		mAutoColor = true;
	}
	
}
