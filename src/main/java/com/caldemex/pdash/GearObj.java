/*
 * Draws the gear indicator. A gear number appears in mColor, as LCD-style digits when mUseLCD is
 * set and otherwise as text; gear 0 appears as a green "N" in plain text. An optional label is
 * drawn below it. Init derives mArea, a hit box the size of mRect whose bottom-right corner is
 * mPoint.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.text.DecimalFormat;

public class GearObj extends GaugeObj {
	Rect mArea;
	int mDefaultColor;
	@Override
  public void Draw( Canvas canvas, int gear )
  {
	  if (mShow) {
		  if( gear != 0 )
		  {
			  mText = mNumberFormat.format(gear);
			  mPaint.setColor(mColor);
		  }
		  else
		  {
        mText = "N";
        // Neutral is green; a gear digit takes mColor again.
        mPaint.setColor(Color.GREEN);
		  }
		  // Text width is rounded to the nearest pixel and used to center the text within mRect's
		  // width.
		  int l = (int) (mPaint.measureText(mText) +0.5f);
      // Neutral never uses the LCD path, because only gear digits take LCD rendering.
      if( gear != 0 && mUseLCD ) {
        super.drawLCD(canvas, mText, mPoint.x + (mRect.width()-l)/2, mPoint.y);
      }
      else {
        canvas.drawText(mText, mPoint.x - (mRect.width()-l)/2, mPoint.y, mPaint);
      }
      if( mShowLabel ) {
    	  mPaint.setColor(mColor);
        mPaint.setTextSize(mLabelSize);
    	  l = (int) (mPaint.measureText(mLabels[0]) +0.5f);
    	  canvas.drawText(mLabels[0], mPoint.x - (mRect.width()-l)/2, mPoint.y+mLabelSize, mPaint);
        // The value text size is restored so the next frame measures correctly.
        mPaint.setTextSize(mTextSize);
      }
	  }
  }
	
	@Override
	public void Init()
	{
	  super.Init();
	  mDefaultColor = mColor;
	  // For example, a 40x60 mRect with mPoint (100,200) gives an mArea from (60,140) to
	  // (100,200).
	  mArea.top = mPoint.y - (mRect.bottom - mRect.top);
	  mArea.left = mPoint.x - (mRect.right - mRect.left);
	  mArea.bottom = mPoint.y;
	  mArea.right = mPoint.x;
	}
	
	public GearObj(Supervisor supervisor) {
	  super(supervisor);
    mId = Supervisor.GearObject;
    mColorId = R.id.gearcolorbut_obj;
    mArea = new Rect();
    ((DecimalFormat)mNumberFormat).applyPattern("0");   	// map to 0,1..6,N
    mText = "N";
    mMaxText = mText;
    mLabels = Supervisor.mGearLabels;
    // The gear digit uses triple the base font size.
    mFontSize *= 3;
  }

}
