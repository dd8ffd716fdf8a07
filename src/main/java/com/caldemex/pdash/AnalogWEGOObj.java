/*
 * Draws an air-fuel ratio gauge on an 11 to 16 scale that carries a second, auxiliary needle. The
 * constructor loads the built-in needle for both lighting states. Init swaps in the skin's pointer
 * image when widths differ from the main needle, then picks the bitmap for the current lighting
 * and caches its center. Draw renders the main gauge from the passed value and, in Linear style,
 * overlays the auxiliary needle at the clamped afr from diagData.
 */
package com.caldemex.pdash;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.File;

// Analog Wide Band or EGO
public class AnalogWEGOObj extends AnalogGaugeObj {
	
	/**
	 * Auxiliary needle images and their loaded file names, indexed by LOWLIGHT and DAYLIGHT; the
	 * name is null for the built-in default.
	 */
	Bitmap [] mAUXNeedleBitmaps = new Bitmap[2];
	Bitmap mAUXNeedleBitmap;
	String [] mAUXNeedleBitmapNames = new String[2];
	/**
	 * Half the selected bitmap's width and height, used both as the draw offset and as the
	 * rotation pivot.
	 */
	Point mAUXNeedleBitmapCenter;
	Point mAUXNeedlePos = new Point();
	
	public AnalogWEGOObj(Supervisor inst) {
		super(inst);
		mLabels = new String [2];
		mLabels[0] = "AFR";
		mLabels[1] = "AFR";
		LoadAUX(LOWLIGHT);
		LoadAUX(DAYLIGHT);
	}
	
	/**
	 * Any position other than the front id is treated as rear.
	 */
	public void SetPosition(int position) {
		mId = position;
		if (position == Supervisor.AnalogWEGOFrontObject)
			mName = "Front"+mName;
		else mName = "Rear"+mName;
	}
	
	public void DrawLabel(Canvas canvas) {
		DrawLabels(canvas);
		if (mGaugeStyle == Normal) {
			DrawTicks(canvas);
		}
	}
	
	public void Init() {
		super.Init();
		mCold = true;
		mMinValue = 11.0f;
		mMaxValue = 16.0f;
		mMinThresh = 12.5f;
		mMaxThresh = 15.0f;
		mStepSize = 1;
		// 11 to 16 in steps of 1 gives 5 labels starting at 11 and 10 ticks, two per label, with
		// thresholds at 12.5 and 15.
		mNLabels = (int)((mMaxValue - mMinValue) / mStepSize);
		mLabelInc = mStepSize;
		mLabelStart = (int)mMinValue;
		mNTicks = 2*mNLabels;
		mNThickTick = 5;
    	mWarnStart = mNTicks - 1;
    	if (mRamp != null) {
    		if (mGaugeStyle == Lighted) {
    			mRamp.Reset(0, mMaxLights, 0);
    		}
    		else {
    			mRamp.Reset(0, mMaxValue, 0);
    		}
    	}
    	// A width mismatch with the main needle triggers loading whitepointer.png from the skin.
    	// If the file is missing or cannot be decoded, the built-in needle is used instead.
    	if (mNeedleBitmaps[LOWLIGHT].getWidth() != mAUXNeedleBitmaps[LOWLIGHT].getWidth()) {
    		LoadAUX(mSupervisor.dConfig.mIndicatorDir,"whitepointer.png",LOWLIGHT);
    	}
    	if (mNeedleBitmaps[DAYLIGHT].getWidth() != mAUXNeedleBitmaps[DAYLIGHT].getWidth()) {
    		LoadAUX(mSupervisor.dConfig.mIndicatorDir,"whitepointer.png",DAYLIGHT);
    	}
    	// In this class the auxiliary bitmap is chosen only here, so a lighting change takes
    	// effect on the next Init.
    	if (mSupervisor.mLowLight)
    		mAUXNeedleBitmap = mAUXNeedleBitmaps[LOWLIGHT];
    	else 
    		mAUXNeedleBitmap = mAUXNeedleBitmaps[DAYLIGHT];
    	int width = mAUXNeedleBitmap.getWidth();
    	int height = mAUXNeedleBitmap.getHeight();
    	mAUXNeedleBitmapCenter = new Point(width/2,height/2);
    	super.GenerateDecorations();
	}
      
	public void Draw(Canvas canvas,float inVal) {
		float ival;
		if (mShow) {
			DrawLabel(canvas);
			// The auxiliary needle follows afr clamped to 11 to 16, while the main needle is drawn
			// from the passed-in value.
			ival = mSupervisor.diagData.afr;
			if (ival < mMinValue) ival =  mMinValue;
			else if (ival > mMaxValue) ival = mMaxValue;
			DrawGauge(canvas, inVal);
			if(mGaugeStyle == Linear)
				DrawAUXNeedle(canvas, ival);
		}
	}
	
	public void LoadAUX(int which) {
		Resources res = mSupervisor.mContext.getResources();
		mAUXNeedleBitmaps[which] = BitmapFactory.decodeResource(res, R.drawable.defaultneedle);
		mAUXNeedleBitmapNames[which] = null;
		mCurLightingState = !mSupervisor.mLowLight;
	}
	
	/**
	 * Returns true when the file at the skin directory plus path/name decodes; the image is scaled
	 * by mFontScale when that factor is not 1. On failure it loads the built-in needle and returns
	 * false, leaving that state's stored name unchanged.
	 */
	public boolean LoadAUX(String path, String name, int which) {
    	Bitmap testLoad = null;
    	boolean retval = true;
    	String indiPath = mSupervisor.GetSkinDir()+path+"/"+name;
    	File file = new File(indiPath);
    	if (file.exists()) {
    		testLoad =  BitmapFactory.decodeFile(indiPath);
    	}
    	if (testLoad != null) {
    		mAUXNeedleBitmapNames[which] = name;
    		mCurLightingState = !mSupervisor.mLowLight;
    		if (mFontScale != 1.0f) {
    			Matrix matrix = new Matrix();
        		matrix.reset();
        		matrix.postScale(mFontScale, mFontScale);
        		mAUXNeedleBitmaps[which] = Bitmap.createBitmap(testLoad,0,0,testLoad.getWidth(),testLoad.getHeight(),matrix,true);
        		matrix.reset();
    		}
    		else mAUXNeedleBitmaps[which] = testLoad;
    	}
    	else {
    		Resources res = mSupervisor.mContext.getResources();
    		mAUXNeedleBitmaps[which] = BitmapFactory.decodeResource(res, R.drawable.defaultneedle);
    		retval = false;
    	}
    	return retval;
	}

	public void DrawAUXNeedle(Canvas canvas,float val) {
		int bmPos_x,bmPos_y;
		float angle;
		float meterOffset = mAOff;
		// This gives degrees per unit. With an mRange of 180 over the 5-unit scale, aInc is 36, so
		// an AFR of 14.7 sits 3.7 units in, 133.2 degrees past the offset.
		float aInc = mRange/(mMaxValue - mMinValue);
		float nPos;
		// A negative offset means the gauge runs in reverse, so the position is measured back from
		// the maximum; otherwise it is measured from the minimum, as DrawNeedle does.
		if (meterOffset < 0) nPos = mMaxValue - val;
		else nPos = val - mMinValue;
		angle = aInc*nPos + meterOffset;
		if (mGaugeStyle == Linear) {
			// Linear style moves the needle down a vertical track inside the middle 70% of the
			// rectangle, pushed down by the height of the max-value label text. The x position
			// stays a quarter of the bitmap width past the side margin; for example, a
			// 200-pixel-high rect gives a 140-pixel track starting 30 pixels in.
			float rectWidth = mRect.width();
			float rectHeight = mRect.height();
			float extent_x = rectWidth*.7f;
			float extent_y = rectHeight*.7f;
			float needleOffset_x = (rectWidth - extent_x)/2;
			float needleOffset_y = (rectHeight - extent_y)/2;
			mPaint.setTextSize(mLabelSize);
			mMsg = mNumberFormat.format(mMaxValue);
			mPaint.getTextBounds(mMsg, 0, mMsg.length(),mBounds);
			float msgExtent_y = mBounds.height();
			mAUXNeedlePos.x = (int) ((float)mAUXNeedleBitmapCenter.x/2.0f + needleOffset_x);
			mAUXNeedlePos.y = (int) ((extent_y/mRange)*nPos + needleOffset_y + msgExtent_y);
			mPaint.setTextSize(mTextSize);
		}
		else AngleToXY(angle,mAUXNeedlePos,(int) mDist);
		// Converts the needle position into the bitmap's top-left by offsetting from mPoint and
		// subtracting the center.
		bmPos_x = mPoint.x + mAUXNeedlePos.x - mAUXNeedleBitmapCenter.x;
		bmPos_y = mPoint.y + mAUXNeedlePos.y - mAUXNeedleBitmapCenter.y;
		// The bitmap is rotated about its center before it is translated, so the needle turns in
		// place and then moves to its position.
		if ((mGaugeStyle != Linear) && mRotate) {
			Matrix matrix = new Matrix();
			matrix.reset();
			matrix.postRotate(angle,mAUXNeedleBitmapCenter.x,mAUXNeedleBitmapCenter.y);
			matrix.postTranslate(bmPos_x,bmPos_y);
			canvas.drawBitmap(this.mAUXNeedleBitmap, matrix, null);
			matrix.reset();
		}
		else {
			canvas.drawBitmap(this.mAUXNeedleBitmap, bmPos_x,bmPos_y, null);
		}
    }
    
}
