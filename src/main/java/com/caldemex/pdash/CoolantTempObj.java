package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Color;

public class CoolantTempObj extends GaugeObj
{
	public void Draw(Canvas c, int val)
	{
		if (!mShow)
			return;
		// The thresholds are compared while val is still Celsius, so the unit conversion below
		// must stay after this check.
		if (mSupervisor.dConfig.museCoolantTempAuto) {
			// Colour thresholds in Celsius: below the minimum is cold (cyan), at or above the
			// maximum is red, and anything between is green.
			int color = 0xFF99FF00;
			if (val < mSupervisor.sConfig.mMinCoolantTemp) color = Color.CYAN;
			else if (val >= mSupervisor.sConfig.mMaxCoolantTemp) color = Color.RED;
			mPaint.setColor(color);
		}
		// The conversion affects only the drawn value; the colour was already chosen from Celsius.
		if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
			val = (int) mSupervisor.dConfig.ConvertTemperature(val);
		super.Draw(c, val);
	}

	public CoolantTempObj(Supervisor sup)
	{
		super(sup);
		mId        = Supervisor.CoolantTempObject;
		mColorId   = R.id.coolanttempcolorbut_obj;
		mLabels    = Supervisor.mTempLabels;
	}
};
