/*
 * Shows a clock computed from the hour and minute captured at construction plus the whole minutes
 * elapsed since then. Draw refreshes the text, draws an am/pm suffix in 12-hour mode, then draws
 * the time as LCD or plain text.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

import java.util.Date;

public class ClockObj extends GaugeObj {
	
	Date sDate;
	long sHour,sMinute;
	long sTime;
	long prevMinutes = -1;
	String mMod = null;
	
	public ClockObj(Supervisor inst) {
		super(inst);
		mId = Supervisor.ClockObject;
		mColorId = R.id.clockcolorbut_obj;
		sDate = new Date();
		sHour = sDate.getHours();
		sMinute = sDate.getMinutes();
		sTime = System.currentTimeMillis()/60000;
		SetDefaults();
	}
	
	private void UpdateTime() {
		long utime = System.currentTimeMillis() / 60000;
		// For example, started at 23:50 and 75 minutes later, eH=1 and eM=15 give 24:65. That
		// becomes 25:05 after the carry and 1:05 after the wrap.
		long elapsedTime = utime - sTime;
		long eH = (elapsedTime/60);
		long eM = elapsedTime-60*eH;
		// The text is rebuilt only when the elapsed minutes change.
		if (elapsedTime != prevMinutes) {
			prevMinutes = elapsedTime;
			long cHour = sHour + eH;
			long cMinute = sMinute + eM;
			if (cMinute >= 60) {
				cHour++; cMinute -= 60;
			}
			// Wrap past midnight
			cHour %= 24;
			if (mSupervisor.dConfig.mClockFormat == DisplayConfig.TWELVEHOUR) {
				if (cHour >= 12) {
					if(cHour > 12) cHour -= 12;
					mMod = "pm";
				}
				else {
					// Hour 0 shows as 12 am, and noon stays 12 pm.
					if (cHour == 0) cHour = 12;
					mMod = "am";
				}
			}
			else mMod = null;
			mText = String.format("%2d:%02d",cHour,cMinute);
		}
	}
	
	public void Draw(Canvas canvas,float inVal) {
		
		if (mShow) {
			int adj;
			UpdateTime();
			if (mMod != null) {
				mPaint.setTextSize(mLabelSize);
				mLabelOffset = (int) (mPaint.measureText(mMod) + .5f);
				canvas.drawText(mMod,mPoint.x+mLabelOffset, mPoint.y, mPaint);
				mPaint.setTextSize(mTextSize);
			}
			adj = Align();
			if (mUseLCD) {
				super.drawLCD(canvas, mText, mPoint.x+adj,mPoint.y);
	    	}
	    	else canvas.drawText(mText, mPoint.x+adj,mPoint.y, mPaint);
		}
	}
	
	void SetDefaults() {
		super.SetDefaults();
		mMaxText = "00:00";
		// Resetting to -1 forces the next UpdateTime to rebuild the text.
		prevMinutes = -1;
	}
}
