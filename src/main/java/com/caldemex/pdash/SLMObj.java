/*
 * A gauge showing a sound level in dB, truncated to an integer and clamped at SPLEngine.MAXdB,
 * where it is drawn in red.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Color;

/*
 * SLM meter 
 */

public class SLMObj extends GaugeObj
{
	public void Draw(Canvas c, float dB)
	{
		if (mShow) {
			int value = (int) dB;
			if (value >= SPLEngine.MAXdB)
			{
				mPaint.setColor(Color.RED);								
				super.Draw(c, SPLEngine.MAXdB);
				// Restores the configured colour right after the clamped draw.
				mPaint.setColor(mColor);				
			}
			else
				super.Draw(c, value);
		}
	}

	public SLMObj(Supervisor supervisor) {
		super(supervisor);
		mId = Supervisor.SLMObject;
		mColorId = R.id.slmcolorbut_obj;
		mLabels = Supervisor.mSoundLabels;
	}
}
