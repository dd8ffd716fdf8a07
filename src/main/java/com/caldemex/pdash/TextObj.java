/*
 * Fixed text item drawn at its point with GaugeObj's paint, optionally recoloured with the global
 * text colour.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class TextObj extends GaugeObj
{
	public TextObj(Supervisor supervisor)
	{
		super(supervisor);
	}

	public void Init()
	{
		super.Init();
		int globalTextColour = mSupervisor.dConfig.GetGlobalTextColor();
		// The global colour applies only when its RGB part is nonzero, so pure black at any alpha
		// leaves the item's own colour.
		if((0x00FFFFFF & globalTextColour) != 0) SetColor(globalTextColour);
		
		// Text bounds are measured into mRect only when CheckAndReplace returns false.
		if(!CheckAndReplace())
			mPaint.getTextBounds(mText, 0, mText.length(), mRect);
	}

	public void Draw(Canvas c)
	{
		c.drawText(mText, mPoint.x, mPoint.y, mPaint);
	}
}
