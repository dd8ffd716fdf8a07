/*
 * Draws a vertical fuel bar: a rounded outline with tick marks and fraction labels from F at the
 * top to E at the bottom, filled from the bottom to the share of capacity left. Init must run
 * before Draw, because it builds the outline from mPoint. Draw calls DrawMeter first, because
 * DrawMeter leaves the paint in fill style for the level bar. The bar color comes from the color
 * ramp or from a fixed rule that turns it red below one gallon.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/******************************************************************************
* Class: FuelMeterObj
*
* Fuel Meter Object
* 
******************************************************************************/
public class FuelMeterObj extends GaugeObj
{

	Rect mArea;
	RectF mRectF;
	static final int mHeight = 196, mWidth = 20;
	
	//**************************************************************************
	// Method: Draw 
	// 
	//**************************************************************************
	@Override
	public void Draw(Canvas c,float consumption)
	{
		// Don't do anything if not visible
		if (!mShow) return;
		
		// Set up font
		mPaint.setTextSize(mLabelSize);
		// Draw bar graph
		DrawMeter(c);

		// Calculate level height
		float fuel_left = mSupervisor.sConfig.mFuelLevel - consumption;
		// Example: a level of 10 with 5 used and a capacity of 20 gives 5 / 20 * 196 = 49 pixels
		// of bar.
		int level = (int)((fuel_left / mSupervisor.sConfig.mFuelCapacity) * mHeight);
		// Calculate color
		int color;
		// Auto mode indexes the ramp by the empty height (196 - 49 = 147 in the example).
		// Otherwise, with a capacity of 20, one gallon (3.78541 L) is 0.189 of the tank, or 37
		// pixels after rounding, and any shorter bar is drawn red.
		if (mSupervisor.dConfig.museFuelMeterAuto)
		{
			color = mRamp.GetColor(mHeight - level);
		}
		else
		{
			// Calculate one gallon as a fraction of full capacity
			float fullFraction = 3.78541f / mSupervisor.sConfig.mFuelCapacity;
			// Calculate height of one gallon indicator
			int one_gal_height = (int) ((mHeight * fullFraction) + 0.5);
			// Current fuel level
			if (level < one_gal_height)
					color = DisplayConfig.MakeColor(255, 0, 0);	// Red
			else
				// Normal color
				color = mColor;
		}

		// Draw fuel level
		mPaint.setColor(color);
		int ytop = 6;
		// The bar sits one pixel inside the outline, which spans y offsets 6 to 202, and its top
		// moves down by the empty height.
		RectF rectF = new RectF (mPoint.x + 1, mPoint.y + ytop + 1 + (mHeight - level),
								 mPoint.x + mWidth - 1, mPoint.y + ytop + mHeight - 1);
		c.drawRoundRect (rectF, 4.0f, 4.0f, mPaint);
		
		// Reset paint
		mPaint.setTextSize(mTextSize);
		mPaint.setColor(mColor);
	}

	//**************************************************************************
	// Method: Init
	// 
	//**************************************************************************
	@Override
	public void Init()
	{
		super.Init();
		
		mArea = new Rect(mPoint.x, mPoint.y, mPoint.x + mWidth*2, mPoint.y + mHeight);
		// RectF for the meter outline
		mRectF = new RectF(0, 6, mWidth, 6 + mHeight);
		mRectF.offset(mPoint.x, mPoint.y);
	}

	//**************************************************************************
	// Method: DrawMeter
	// 
	//**************************************************************************
	public void DrawMeter (Canvas c)
	{
		// Draw outline
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2.0f);
		c.drawRoundRect(mRectF, 5.0f, 5.0f, mPaint);
		mPaint.setStrokeWidth(1.0f);

		// Draw tic marks
		mPaint.setTextSize(mLabelSize);
		mPaint.setStyle(Paint.Style.FILL);
		
		int nTics = 16;
		// 196 / 16 = 12.25 pixels between ticks; the loop draws only the 15 inner ticks and skips
		// both ends.
		float inc = (float)mHeight / (float)nTics;
		int ytop = 6;
		for (int i=1; i < nTics; i++)
		{
			int ypos = (int)(ytop + (i * inc)) ;
			c.drawLine(mPoint.x + mWidth,mPoint.y + ypos,mPoint.x + mWidth + 4,mPoint.y + ypos,mPaint);
		}			

		// Draw level labels
		int nLevels = 8;
		inc = (float)mHeight / (float)nLevels;
		int xoffset = 4;
		int tlen = (int)mPaint.measureText("0/0");
		
		// Nine labels at 24.5-pixel spacing: odd steps read 7/8, 5/8, 3/8 and 1/8, even steps read
		// 3/4, 1/2 and 1/4, and F and E are shifted 16 pixels left.
		for (int i=0; i <= nLevels; i++)
		{
			int xpos = tlen+xoffset;
			int ypos = (int)(ytop + (i * inc) + 6);
			String label;
			if (i == 0)
			{
				label = "F";
				xpos -= 16;
			}
			else if (i == nLevels)
			{
				label = "E";
				xpos -= 16;
			}
			else if ((i % 2) != 0)
			{
				label = String.format("%d/8",(nLevels - i));
			}
			else
			{
				if (i == 4)
				{
					label = "1/2";
				}
				else
				{
					label = String.format("%d/4",((nLevels - i)/2));
				}
			}
			c.drawText(label,mPoint.x + mWidth + xpos, mPoint.y + ypos, mPaint);
		}
		mPaint.setTextSize(mTextSize);
		
		

	}

	//**************************************************************************
	// Method: Constructor
	// 
	//**************************************************************************
	public FuelMeterObj(Supervisor supervisor)
	{
		super(supervisor);
		
		mId = Supervisor.FuelObject;
		mColorId = R.id.fuelgaugecolorbut_obj;
		// Color ramp over the meter height
		mRamp = new ColorRamp(0,196,0.3f);

	}

}
