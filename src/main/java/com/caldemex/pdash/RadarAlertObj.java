package com.caldemex.pdash;

import android.graphics.Canvas;

/**
 * Turns a radar reading into an alert level and flashes the configured background colour while the
 * alert lasts.
 */
public class RadarAlertObj extends GaugeObj {
	boolean mAlert = false;
	int tCt = 0;
	int mBackgroundColor;
	
	public RadarAlertObj(Supervisor supervisor) {
		super(supervisor);
		mId = R.id.radaralert_cb;
	}

	@Override
	public void Draw(Canvas canvas, int newVal) {
		if (! this.mShow) return;
		// Readings from 60 to 79 use mColors[1], and readings of 80 and up use mColors[0].
		if (newVal >= 60 && newVal < 80) {
			mAlert = true;
			mColor = mColors[1];
		}
		else if (newVal >= 80) {
			mAlert = true;
			mColor = mColors[0];
		}
		else 
			mAlert = false;	
	}

	public boolean Alert() {
		if (mAlert) {
			// The background toggles only on every fourth call.
			if ((++tCt % 4) == 0) {
				tCt = 0;
			}
			else 
				return false;
			if (mBackgroundColor == mColor) {
				mBackgroundColor = mSupervisor.mBackgroundColor;
			}
			else {
				mBackgroundColor = mColor;
			}
			// The new background is written for the current light mode, and the method returns
			// true so that the caller sees it changed.
			int idx = (mSupervisor.mLowLight) ? LOWLIGHT : DAYLIGHT;
			mSupervisor.dConfig.mBackgroundColor[idx] = mBackgroundColor;
			return true;
		}
		else {
			int idx = (mSupervisor.mLowLight) ? LOWLIGHT : DAYLIGHT;
			// When the alert has ended, the supervisor background is restored if the stored value
			// differs from it.
			if (mSupervisor.mBackgroundColor != 
				mSupervisor.dConfig.mBackgroundColor[idx]) {
				mSupervisor.dConfig.mBackgroundColor[idx] = mSupervisor.mBackgroundColor;
				return true;
			}
			return false;
		}
	}
}
