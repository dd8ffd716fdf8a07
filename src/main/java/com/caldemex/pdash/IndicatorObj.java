/*
 * Base for dashboard warning lamps: subclasses set mBitmapName and the two drawable ids, then
 * override Update to set mState from vehicle data before super.Update draws the lit or dim image.
 * Init loads both images, taking PNG files from the configured skin directory first and falling
 * back to the bundled drawables, scaled by mScale. Two announce variants limit how often spoken
 * warnings repeat while the lamp is lit: one by elapsed uptime, one by how far a value has moved
 * past a threshold. initAnnounce sets the threshold and step that both use.
 */
package com.caldemex.pdash;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.SystemClock;

import java.io.File;

/**
 * Base for two-state dashboard lamps. Slot ENABLED_STATE of mBitmapIds and mBitmaps is the lit
 * image and slot DISABLED_STATE the dim image, chosen by mState.
 */
public class IndicatorObj {

	    static final int DISABLED_STATE = 0;
	    static final int ENABLED_STATE = 1;

		int mObjType;
		String mName;
		Point mPoint;
		int[] mBitmapIds;
		float mScale;
		Bitmap mBitmaps[];
		boolean mShow;
		Rect mArea;
		boolean mState;
		String mBitmapName;
		private long mPrevVal;
		private long mIncrement;
		private long mThreshold;
		Supervisor mSupervisor;

	    public IndicatorObj (Supervisor sup) {
	    	mBitmapIds = new int[2];
	    	mState = false;
	    	mShow = false;
	    	mScale = 1.0F;
			mSupervisor = sup;
			// mName becomes the simple class name, e.g. com.caldemex.pdash.LowFuelObj gives
			// LowFuelObj.
			String[] tokens = getClass().getName().split("\\.");
			int ii =tokens.length;
			if (ii > 0)
	    		mName = tokens[ii-1];
			mObjType = GaugeObj.IndicatorObject;
			mPoint = new Point();
	    	mBitmaps = new Bitmap[2]; 
	    	// With these defaults mPrevVal starts at 120000, so the no-argument announce first
	    	// fires once uptime exceeds 240000 ms and then at most every two minutes.
	    	initAnnounce(120000,0);
	    }
	    
	    public boolean announce() {
	    	if (mState) {
	    		long curtime = SystemClock.uptimeMillis();
	    		long elapsed = curtime - mPrevVal;
	    		if (elapsed > mThreshold) {
	    			mPrevVal = SystemClock.uptimeMillis();
	    			return true;
	    		}
	    	}
			return false;
	    }

	    /**
	     * A negative mIncrement means the warning fires as the value falls to or below mThreshold.
	     * With initAnnounce(50, -5), mPrevVal starts at 55: value 50 gives diff 0, then 55 - 50 =
	     * 5, so it fires and stores 50; 47 does not (3 < 5); 45 fires again. A value back above 50
	     * resets mPrevVal to 55.
	     */
	    public boolean announce(int value) {

			if (mState) {
		    	
		    	long diff;
		    	
		    	if (mIncrement < 0) 
		    		diff = mThreshold - value;
		    	else
		    		diff = value - mThreshold;
		    	
		    	if (diff >= 0) {
		    		if (mIncrement < 0) 
		    			diff = mPrevVal - value;
		    		else
		    			diff = value - mPrevVal;

		    		if (diff >= Math.abs(mIncrement)) {
		    			mPrevVal = value;
		    			return true;
		    		}
		    		return false;
		    	}			
			}
			// Unlit or short of the threshold, the next crossing announces at once.
			reset();
			return false;
		}
	    
	    public void reset() {
	    	mPrevVal = mThreshold - mIncrement;
	    }
	    
	    public void initAnnounce(int initial, int increment) {

	    	mThreshold = initial;
	    	mIncrement = increment;
	    	mPrevVal = mThreshold - mIncrement;
	    }

	    /**
	     * Init loads the lit image first, then the dim one, and leaves the lamp unlit.
	     */
	    public void Init() {
	    	Load(mSupervisor.dConfig.mIndicatorDir, ENABLED_STATE);
	    	Load(mSupervisor.dConfig.mIndicatorDir, DISABLED_STATE);
			mState = false;
	    }

		public void Draw(Canvas canvas) {
			if (mShow) {
		    	int i = mState ? ENABLED_STATE : DISABLED_STATE;

		    	canvas.drawBitmap(mBitmaps[i], mPoint.x, mPoint.y, null);
			}
		}

		public void Update(Canvas canvas) {
	    	Draw(canvas);
		}

		/**
		 * Uses only the bundled drawable, ignoring any skin; a failed decode leaves the slot
		 * unchanged.
		 */
		public void Load(int index) {
			//Load the immutable bitmap
	    	Bitmap tmpBitmap = null;
			Resources resources = mSupervisor.mContext.getResources();
			if ((tmpBitmap = BitmapFactory.decodeResource(resources, mBitmapIds[index]))
					!= null) {
	    		// A scaled copy replaces the decoded bitmap; at scale 1 the decoded one is kept.
	    		if (mScale != 1) {
	    			Matrix matrix = new Matrix();
	    			matrix.reset();
	    			matrix.postScale(mScale, mScale);
	    			mBitmaps[index] = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), 
	    					tmpBitmap.getHeight(), matrix, true);
	    			matrix.reset();
	    		}
				else
	    			mBitmaps[index] = tmpBitmap;
			}
		}

	    /**
	     * The file path is GetSkinDir() + skin + '/' + name + ".png", with "dim" prefixed for the
	     * disabled state; e.g. skin "blue" with mBitmapName "lowfuel" disabled gives the skin
	     * directory plus "blue/dimlowfuel.png". Returns false only when neither the file nor the
	     * drawable decodes.
	     */
	    public boolean Load(String skin, int state) {
	    	Bitmap tmpBitmap = null;
			Resources resources;
			boolean success = true;
	    	
			if (skin != null) {
	        	String filepath = mBitmapName;
	           	if (state == DISABLED_STATE)
	           		filepath = "dim" + filepath;
	           	filepath += ".png";
	           	filepath = mSupervisor.GetSkinDir() + skin + '/' + filepath;
	           	File file = new File(filepath);
	           	if (file.exists()) {
	           		tmpBitmap = BitmapFactory.decodeFile(filepath);
	           	}			
			}
	    	if (tmpBitmap == null) {
	    		resources = mSupervisor.mContext.getResources();
	    		tmpBitmap = BitmapFactory.decodeResource(resources, mBitmapIds[state]);
	    	}
	    	
			if (tmpBitmap != null) {
	    		if (mScale != 1) {
	    			Matrix matrix = new Matrix();
	    			matrix.reset();
	    			matrix.postScale(mScale, mScale);
	    			mBitmaps[state] = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), 
	    					tmpBitmap.getHeight(), matrix, true);
	    			matrix.reset();
	    		}
				else
	    			mBitmaps[state] = tmpBitmap;
			}
			else
				success = false;
			
			return success;
	    }
	}
