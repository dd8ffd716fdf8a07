/*
 * Draws one dashboard gauge onto an Android Canvas in one of four styles: a needle bitmap swept
 * over an arc of ticks, a ring of segment lights, a solid colored arc or bar, or a vertical linear
 * scale with a pointer. Needle bitmaps are kept per lighting slot (LOWLIGHT, DAYLIGHT), either the
 * built-in resource or a file from the skin directory. Init picks the needle for the current
 * lighting and derives pixel sizes and the bounding rectangle from mRadius, mRange and mFontScale.
 * GenerateDecorations then caches label positions in mLabelsPos and tick or light endpoints in
 * mDecorationsPos, which DrawLabels, DrawTicks, DrawLights and DrawYAxis read back, so it has to
 * run after Init and before drawing. DrawGauge clamps a value and dispatches on style, and
 * AdjustLevel maps a touch point on the arc back to a value; scratch objects such as mMatrix,
 * mPos0, mPos1, mBounds and mRectF are shared between these methods.
 */
package com.caldemex.pdash;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.File;

public class AnalogGaugeObj extends GaugeObj {
    
    /**
     * Tick or light endpoints in pairs, start at index 2i and end at 2i+1, already offset by
     * mPoint.
     */
    Point[] mDecorationsPos;
    Paint mDecorationsPaint;
    /**
     * One absolute text position per label, indexed the same way as the label values.
     */
    Point[] mLabelsPos;
    Point mNeedlePos = new Point();
    Bitmap mNeedleBitmap;
    /**
     * Indexed by LOWLIGHT and DAYLIGHT; mNeedleBitmap is whichever one Init selected.
     */
    Bitmap[] mNeedleBitmaps = new Bitmap[2];
    int mNeedleRadius;
    float mMinValue;
    float mMaxValue;
    /**
     * Sweep in degrees for the arc styles; with mRadius 0 it is a length in pixels, and the Linear
     * style overwrites it with mMaxValue - mMinValue.
     */
    float mRange;
    /**
     * Start angle of the arc in degrees; a negative value also reverses value direction, so the
     * needle, labels and lights count from the maximum end.
     */
    int mAOff;
    /**
     * Unscaled radius; 0 switches Init, DrawArc and GenerateDecorations to a straight vertical
     * layout.
     */
    int mRadius;
    Point mNeedleBitmapCenter;
    int mTickLength;
    int mLabelInc;
    int mNLabels;
    int mNTicks;
    int mNThickTick;
    int mLabelStart;
    /**
     * Outer radius in pixels, mRadius times mFontScale rounded up.
     */
    int mOffset;
    /**
     * Highest light index; lights run 0..mMaxLights, so there are mMaxLights + 1 of them.
     */
    int mMaxLights;
    int mLightWidth;
    int mLightHeight;
    int mPositionSelect;
    int mGaugeStyle;
    boolean mRotate;
    boolean mReverse = false;
    float mMinThresh;
    float mMaxThresh;
    int mStepSize;
    /**
     * Tick index where the red warning zone begins; a value of mNTicks or more draws no red arc.
     */
    int mWarnStart;
    RectF mRect = new RectF();
    /**
     * Optional text for the Linear scale steps, used in place of formatted numbers.
     */
    String[] mTickLabels = null;
    boolean mCold = false;
    Paint mBarPaint = new Paint();
    RectF mRectF = new RectF();
    float mVal;
    String[] mNeedleBitmapNames;
    /**
     * Distance from the gauge center at which the needle pivot is placed, chosen in Init by
     * mPositionSelect.
     */
    float mDist;
    boolean mCurLightingState;
    Typeface mLabelTypeface;
    int mLastNLightsOn;
    Matrix mMatrix;
    Point mPos0;
    Point mPos1;
    Rect mBounds;
        
    static final int Normal = 0;
    static final int Lighted = 1;
    static final int Solid = 2;
    static final int Linear = 3;
    
    static final int Outer = 0;
    static final int Radius = 1;
    static final int Center = 2;
          
    /**
     * Both lighting slots get the built-in needle before SetDefaults runs, so mNeedleBitmaps has
     * no null slot even if no skin needle is ever loaded.
     */
    public AnalogGaugeObj(Supervisor supervisor) {
        super(supervisor);
        mObjType = AnalogObject;
        mVal = 0;
        this.mNeedleBitmapNames = new String[2];
        mLabelTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        mMatrix = new Matrix();
        mPos0 = new Point();
        mPos1 = new Point();
        mBounds = new Rect();
        Load(LOWLIGHT);
        Load(DAYLIGHT);
        SetDefaults();
    }
    
    /**
     * Calls the parent defaults first, then sets only the fields below; mMaxValue, mRange, mRadius
     * and the tick counts keep whatever values they already hold.
     */
    void SetDefaults() {
        super.SetDefaults();
        mRotate = true;
        mReverse = false;
        mPositionSelect = Outer;
        mNeedleRadius = 100;
        mMinValue = 0;
        mGaugeStyle = Normal;
        mCurLightingState = !mSupervisor.mLowLight;
    }
    
    /**
     * Resets one lighting slot to the built-in needle at its native size and clears the slot's
     * file name.
     */
    public void Load(int index) {
        Resources res = mSupervisor.mContext.getResources();
        mNeedleBitmaps[index] = BitmapFactory.decodeResource(res, R.drawable.defaultneedle);
        mNeedleBitmapNames[index] = null;
        mCurLightingState = !mSupervisor.mLowLight;      
    }
    
    /**
     * Builds the path as skin directory + dName + "/" + fName and returns true only when that file
     * exists and decodes.
     */
    public boolean Load(String dName, String fName, int index) {
        boolean Result = true;
        Bitmap tmpBitmap = null;
        String fpathname = mSupervisor.GetSkinDir() + dName + "/" + fName;
        File tmpFile = new File(fpathname);
        if (tmpFile.exists()) {
            tmpBitmap = BitmapFactory.decodeFile(fpathname);
        }
        if (tmpBitmap != null) {
            mNeedleBitmapNames[index] = fName;
            mCurLightingState = !mSupervisor.mLowLight;      
            // A loaded needle is scaled by mFontScale with filtering, for example 1.5 turns a
            // 40x40 bitmap into 60x60.
            if (mFontScale != 1.0f) {
                mMatrix.reset();
                mMatrix.postScale(mFontScale, mFontScale);
                mNeedleBitmaps[index] = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), mMatrix, true);                                          
            } else {
                mNeedleBitmaps[index] = tmpBitmap;                
            }         
        } else {
            // On failure the slot still receives a bitmap, the built-in needle at 0.75 scale, and
            // its stored file name is left as it was.
            Result = false;
            tmpBitmap = BitmapFactory.decodeResource(mSupervisor.mContext.getResources(), R.drawable.defaultneedle);
            float tmpScale = 0.75f;
            if (tmpScale != 1.0f) {
                mMatrix.reset();
                mMatrix.postScale(tmpScale, tmpScale);
                mNeedleBitmaps[index] = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), mMatrix, true);                                          
            } else {
                mNeedleBitmaps[index] = tmpBitmap;                
            }         
        }
        return Result;
    }
    
    /**
     * mLowLight is read only here, so the drawn needle follows the lighting state as of the last
     * Init.
     */
    public void Init() {
        super.Init();
        if (mSupervisor.mLowLight) {
            mNeedleBitmap = mNeedleBitmaps[LOWLIGHT];
        } else {
            mNeedleBitmap = mNeedleBitmaps[DAYLIGHT];            
        }
        int dim_x = mNeedleBitmap.getWidth();
        int dim_y = mNeedleBitmap.getHeight();
        mNeedleBitmapCenter = new Point(dim_x/2, dim_y/2);
        // For example mRadius 100 with mFontScale 1.25 gives mOffset 125 and, below, mTickLength
        // ceil(27.5) = 28.
        mOffset = (int) Math.ceil((float) mRadius * mFontScale);
        mTickLength = (int) Math.ceil(22.0 * mFontScale);
        // ceil(39.6) gives 40 pixels; unlike the light width, this height does not follow
        // mFontScale.
        mLightHeight = (int)Math.ceil(22 * 1.8);
        mLightWidth = (int)Math.ceil((float) 8 * mFontScale);
        if (mLightWidth < 1) {mLightWidth = 1;}
        // Arc length in pixels (degrees to radians) divided by the light pitch.
        mMaxLights = (int) ((mRange * 0.0174532925 * ((float) mOffset - (float) mLightHeight))/((float) mLightWidth + 2));      
        // Outer keeps the pivot inside the ticks by a tick length plus the bitmap width (125 - (28
        // + 20) = 77 for a 20 pixel needle); Radius uses the scaled mNeedleRadius; Center uses
        // half the bitmap width. Any other value leaves mDist unchanged.
        switch (mPositionSelect) {
            case Outer:
                mDist = mOffset - (mTickLength+dim_x);
                break;
            case Radius:
                mDist = ((float) mNeedleRadius * mFontScale);
                break;
            case Center:
                mDist = mNeedleBitmapCenter.x;
                break;
        }
        // Non-needle styles pull labels inward past the light band, 40 * 1.3 = 52 pixels for the
        // example above.
        if (mGaugeStyle != Normal) {
            mLabelOffset = (int) ((float) mLightHeight * 1.3);
        } else {
            mLabelOffset = 0;
        }
        // The Linear rectangle is 2 * mOffset tall and two thirds of that wide, for example 250 by
        // 166 when mOffset is 125; dim_y is reused to hold the width.
        if (mGaugeStyle == Linear) {
            int temp = 2 * mOffset;                
            dim_y = temp / 3;  
            mRect.bottom = mPoint.y + temp;
            mRect.left = mPoint.x;
            mRect.top = mPoint.y;
            mRect.right = mPoint.x + dim_y;
        } else {   
            // Arc gauges compute a box from the arc geometry; with mRadius 0 the bar is mRange
            // pixels tall and mTickLength wide.
            if (mRadius != 0) {
                GetGaugeRect();        // Generate the rectangle bounding the gauge object.
            } else {
                mRect.bottom = mPoint.y + mRange;
                mRect.left = mPoint.x;
                mRect.top = mPoint.y;
                mRect.right = mPoint.x + mTickLength;                    
            }
        }
    }
    
    public void DrawGauge(Canvas c, float testVal) {
        int nLightsOn;
        // Clamping keeps every style inside its scale, so a reading past mMaxValue pins the needle
        // or fills every light instead of overshooting.
        if (testVal < mMinValue) {testVal = mMinValue;} else if (testVal > mMaxValue) {testVal = mMaxValue;}
        switch (mGaugeStyle) {
        case Lighted:    // Lighted with segment lights
            if (mReverse) {
                // Counts lights over the span from mMinValue. For example 75 max lights at half of
                // the span gives 76 * 0.5 + 0.5 = 38.5, which truncates to 38 lit. Both branches
                // compute the same count.
                nLightsOn = (int) ((float) (mMaxLights+1) * ((testVal - mMinValue)/(mMaxValue - mMinValue)) + 0.5);
            } else {
                nLightsOn = (int) ((float) (mMaxLights+1) * ((testVal - mMinValue)/(mMaxValue - mMinValue)) + 0.5);                
            }   
            DrawLights(c, nLightsOn);
            break;              
        case Normal:
            DrawNeedle(c, testVal);
            break;
        case Solid:    // Solid Bar Graph type
            // The bar is drawn at the outer radius mOffset.
            DrawArc(c,mOffset, mLightHeight, testVal);
            break;
        case Linear:
            // The Linear needle divides pixel extent by mRange, so mRange must be the value span
            // here rather than degrees.
            mRange = mMaxValue - mMinValue;
            DrawYAxis(c, mStepSize);
            DrawNeedle(c, testVal);
            break;            
        }
    }
    
    /**
     * mPaint is shared with other drawing, so the label typeface and size are set on entry and
     * mTextSize and mTypeface restored afterwards.
     */
    public void DrawLabels(Canvas c) {
        if (mShowLabel) {
            mPaint.setTypeface(mLabelTypeface);
            mPaint.setTextSize(mLabelSize);
            if (mGaugeStyle != Linear) {
                float labelCt;
                for (int i = 0; i <= mNLabels; i++) {
                    // Label values are mLabelStart + i * mLabelInc, for example start 0, increment
                    // 20 and mNLabels 5 give 0, 20, 40, 60, 80, 100.
                    labelCt = (i * mLabelInc) + mLabelStart;
                    mMsg = mNumberFormat.format(labelCt);
                    c.drawText(mMsg, mLabelsPos[i].x, mLabelsPos[i].y, mPaint);
                }
                mPaint.setTextSize(mTextSize);
                mPaint.setTypeface(mTypeface);
            } else {
                int msg_extent_x, adj;
                int units = 0; 
                // The title text comes from mLabels, entry 0 for metric units and entry 1
                // otherwise.
                if (mSupervisor.dConfig.mUnits == DisplayConfig.METRIC) units = 0; else units = 1;
                mMsg = mLabels[units];
                mPaint.getTextBounds(mMsg, 0, mMsg.length(), mBounds);
                msg_extent_x = mBounds.width(); 
                // x is half the free width plus the text width, for example rectangle 166 and text
                // 40 give 63 + 40 = 103 from mPoint.x.
                adj = (int) (((mRect.width()-(float) msg_extent_x)/2)) + msg_extent_x;
                c.drawText(mMsg, mPoint.x + adj, (mPoint.y + (1.25f * (float) mLabelSize)), mPaint);
                // In the Linear style the axis, thresholds and step labels are drawn as part of
                // the labels.
                DrawYAxis(c,mStepSize);
                mPaint.setTextSize(mTextSize);
                mPaint.setTypeface(mTypeface);
            }
        }
    }
    
    /**
     * Draws the tick arc and the ticks cached by the Normal branch of GenerateDecorations, so that
     * branch must have built mDecorationsPaint and mDecorationsPos.
     */
    public void DrawTicks(Canvas c) { 
        if (mShowLabel) { 
            float odim;            
            // The arc sits two tick lengths inside the outer radius, the same radius the tick
            // endpoints were computed at (125 - 56 = 69 in the example).
            odim = (float) (mOffset - (2 * mTickLength));
            float aInc = mRange/mNTicks;
            mRectF.set((-odim), (-odim), (odim), (odim));
            mRectF.offset(mPoint.x, mPoint.y);               
            c.drawArc(mRectF, mAOff, mRange, false, mDecorationsPaint);
            int warnStart = mWarnStart;
            int warnEnd = mNTicks;               
            if (warnStart < mNTicks) {
                // When values run from the far end (mReverse with a non-negative start angle, or
                // no mReverse with a negative one) the warning zone moves to the start: with 10
                // ticks and mWarnStart 8, ticks 8..10 become 0..2.
                if ((mReverse && mAOff >= 0) | (!mReverse && mAOff < 0)) {
                    warnEnd = mNTicks - warnStart;
                    warnStart = 0;
                }
                mDecorationsPaint.setColor(Color.RED);
                c.drawArc(mRectF, mAOff + (aInc * warnStart), aInc * (warnEnd-warnStart), false, mDecorationsPaint);
            }
            mDecorationsPaint.setColor(mColor);
            int ct = 0;  
            for (int i = 0; i <= mNTicks; i++) {
                // Ticks whose index is inside warnStart..warnEnd, both ends included, are red.
                if ((i >= warnStart) && (i <= warnEnd)) {
                    mDecorationsPaint.setColor(Color.RED);
                } else {
                    mDecorationsPaint.setColor(mColor);
                }
                // Every mNThickTick-th tick, counting from tick 0, is drawn 3 pixels wide and the
                // rest 2.
                if ((i % mNThickTick) != 0) {
                    mDecorationsPaint.setStrokeWidth((float) 2);
                } else {
                    mDecorationsPaint.setStrokeWidth((float) 3);
                }
                // Arguments are evaluated left to right, so each call reads point 2i then 2i+1 and
                // leaves ct at the next pair.
                c.drawLine(mDecorationsPos[ct].x, mDecorationsPos[ct++].y, mDecorationsPos[ct].x, mDecorationsPos[ct++].y, mDecorationsPaint);               
            }
            mDecorationsPaint.setColor(mColor);
       }
    } 

    /**
     * The color comes from mRamp at the value, or at mMaxValue - val when mReverse is set, before
     * val is shifted to start at mMinValue.
     */
    public void DrawArc(Canvas c, int radius, int width, float val) {
        int color;
        if (mReverse) {
            color = mRamp.GetColor(mMaxValue - val);  
        } else {
            color = mRamp.GetColor(val);              
        }
        // Degrees of arc per unit of value. The bar starts at mMinValue.
        float aInc = mRange / (mMaxValue - mMinValue);
        val -= mMinValue;
        mBarPaint.setColor(Color.WHITE);
        mBarPaint.setStrokeWidth(3);
        mBarPaint.setStyle(Paint.Style.STROKE);
        // A white outline of the full sweep is drawn first so the unfilled part of the scale stays
        // visible under the colored bar.
        float odim = (float) radius;
        if (mRadius != 0) {
            mRectF.set((-odim), (-odim), (odim), (odim));
            mRectF.offset(mPoint.x, mPoint.y);
            c.drawArc(mRectF, mAOff, mRange, false, mBarPaint);    
            mBarPaint.setColor(color);
            mBarPaint.setStyle(Paint.Style.FILL);
            // For mRange 270 over 0..100 and a value of 40, aInc is 2.7 and the filled sweep is
            // 108 degrees from mAOff.
            c.drawArc(mRectF, mAOff, aInc * val, false, mBarPaint);
        } else {
            // With mRadius 0 the outline is mRect and the bar grows down from mPoint, mTickLength
            // wide and aInc * val tall in pixels.
            c.drawRoundRect(mRect,3,3,mBarPaint);
            mRectF.set(0, 0, mTickLength, aInc * val);
            mRectF.offset(mPoint.x, mPoint.y);
            mBarPaint.setColor(color);
            mBarPaint.setStyle(Paint.Style.FILL);
            c.drawRoundRect(mRectF,3,3,mBarPaint);
        }
    }  
    
    public void DrawNeedle(Canvas c, float val) {      
        float nPos, rectWidth, rectHeight, extent_x, extent_y;
        float aInc = mRange / (mMaxValue - mMinValue);
        // A negative start angle measures the needle from mMaxValue, mirroring the scale.
        if (mAOff < 0) {  
            nPos = mMaxValue - val;
        } else {
            nPos = val - mMinValue;            
        }
        // For mRange 270, values 0..100 and mAOff 135, a value of 50 gives 2.7 * 50 + 135 = 270
        // degrees; with mAOff -45 a value of 25 gives nPos 75 and 157.5 degrees.
        float angle = (aInc * nPos) + mAOff;
        if (mGaugeStyle == Linear) {
            rectWidth = mRect.width();
            rectHeight = mRect.height();
            extent_x = rectWidth * 0.7f;     // Percentage of scale bar allocated to needle pointer.
            extent_y = rectHeight * 0.7f;     // Percentage of Y axis.
            mPaint.setTextSize(mLabelSize);
            mMsg = mNumberFormat.format(mMaxValue);   // Text height of the max value offsets the scale.
            mPaint.getTextBounds(mMsg, 0, mMsg.length(), mBounds);
            float max_msg_extent_y = mBounds.height();
            // The Linear pointer keeps a fixed x and moves in y over the middle 70% of the
            // rectangle, shifted down by the text height of the formatted maximum so it lines up
            // with the labels laid out in GenerateDecorations.
            mNeedlePos.x = (int) (( mNeedleBitmapCenter.x/2.0f) + extent_x);
            mNeedlePos.y = ((int) ((extent_y / mRange * nPos) + ((rectHeight - extent_y)/2.0f) + max_msg_extent_y));
            mPaint.setTextSize(mTextSize);
        } else {
            AngleToXY(angle, mNeedlePos, (int) mDist);                   
        }
        // mNeedlePos is relative to mPoint; subtracting the bitmap center turns it into the
        // bitmap's top-left corner so the pivot lands on the computed point.
        Point bmPos = mPos0;
        bmPos.x = (mPoint.x + mNeedlePos.x - mNeedleBitmapCenter.x);
        bmPos.y = (mPoint.y + mNeedlePos.y - mNeedleBitmapCenter.y);
        if ((mGaugeStyle != Linear) && mRotate) {
            // Rotation is applied about the pivot in bitmap coordinates before translating; in the
            // other order the bitmap would swing about a screen point instead of its own center.
            mMatrix.reset();
            mMatrix.postRotate(angle, mNeedleBitmapCenter.x, mNeedleBitmapCenter.y);
            mMatrix.postTranslate(bmPos.x, bmPos.y);   
            c.drawBitmap(mNeedleBitmap, mMatrix, null);           
        } else {
            c.drawBitmap(mNeedleBitmap, bmPos.x, bmPos.y, null);
        }
    }    

    /**
     * Draws the light segments cached by the Lighted branch of GenerateDecorations, one pair of
     * endpoints per light.
     */
    public void DrawLights(Canvas c, int nLightsOn) {
        int color;
        int ct = 0;
        for (int i = 0; i <= mMaxLights; i++) {
            int level;
            // With a negative start angle the level runs backwards, so lights fill from the other
            // end of the arc.
            if (mAOff < 0) {
                level = mMaxLights - i;
            } else {
                level = i;
            }
            if (mReverse) {
                color = mRamp.GetColor(mMaxLights - level);  
            } else {
                color = mRamp.GetColor(level);              
            }
            // Lights below nLightsOn get the full ramp color; the rest are dimmed by 160 per
            // channel, floored at 0 and forced opaque, so 0xFFC8FF20 becomes 0xFF285F00.
            if (level < nLightsOn) {
                mDecorationsPaint.setColor(color);
            } else {
                int red = ((color >> 16) & 0xff) - 160;
                if (red < 0) {red = 0;}
                int grn = ((color >> 8) & 0xff) - 160;
                if (grn < 0) {grn = 0;}
                int blu = (color & 0xff) - 160;
                if (blu < 0) {blu = 0;}
                color = (0xff000000)|(red<<16)|(grn<<8)|(blu);
                mDecorationsPaint.setColor(color);
            }
            c.drawLine(mDecorationsPos[ct].x, mDecorationsPos[ct++].y, mDecorationsPos[ct].x, mDecorationsPos[ct++].y, mDecorationsPaint);               
        } 
    } 
    
    /**
     * Fills mLabelsPos for the arc styles and, depending on style, mDecorationsPos and
     * mDecorationsPaint; it reads mOffset, mTickLength, mLightWidth and mRect from Init.
     */
    public void GenerateDecorations() {
        float angle = 0;
        float aInc;
        mLabelsPos = new Point[mNLabels+1];
        mPaint.setTypeface(mLabelTypeface);
        mPaint.setTextSize(mLabelSize);
        // Labels are mRange / mNLabels degrees apart, placed mRadius * mLabelScale minus the light
        // band offset from the center.
        aInc = mRange/mNLabels;
        float labelCt;
        float dist = (((float)mRadius * mLabelScale) - mLabelOffset);
        int skip = 1; 
        if (mGaugeStyle != Linear) {
            for (int i = 0; i <= mNLabels; i+=skip) {
                labelCt = (i * mLabelInc) + mLabelStart;
                mMsg = mNumberFormat.format(labelCt);
                Point pos = new Point();
                if (mRadius != 0) {
                    mPaint.getTextBounds(mMsg, 0, mMsg.length(), mBounds);
                    Point msg_extent = new Point(mBounds.width(), mBounds.height());                   
                 	// A negative start angle reverses the order, placing label i at (mNLabels - i)
                 	// steps from the start.
                 	if (mAOff >= 0) {
                        angle = i*aInc;
               	    } else {
                        angle = (mNLabels - i)*aInc;
               	    }
               	    AngleToXY(angle + mAOff, pos, (int) dist);
                    // The point returned by AngleToXY is shifted by half the text width and
                    // height.
                    pos.x += msg_extent.x >> 1;
                    pos.y += msg_extent.y >> 1;
                } else {
                	if (mAOff >= 0) {
                        angle = i*aInc;
               	    } else {
                        angle = (mNLabels - i)*aInc;
               	    }
                    // With mRadius 0, mRange is in pixels, so the label step is used directly as a
                    // y offset down the bar.
                    pos.y = (int)((angle));
                }
                pos.x += mPoint.x;
                pos.y += mPoint.y;
                mLabelsPos[i] = pos;
           }
        }            
        if (mGaugeStyle == Normal) {
            mDecorationsPaint = new Paint();
            mDecorationsPaint.setColor(mColor);
            mDecorationsPaint.setStrokeCap(Paint.Cap.BUTT);
            mDecorationsPaint.setStrokeWidth(3);
            mDecorationsPaint.setStyle(Paint.Style.STROKE);
            mDecorationsPos = new Point[(mNTicks+1) * 2];
            // Tick outer ends lie on the arc DrawTicks strokes; inner ends go in by a full tick
            // length for every mNThickTick-th tick and by half otherwise, so with mNThickTick 5,
            // ticks 0, 5, 10 are long.
            dist = (float) (mOffset - (2 * mTickLength));
            aInc = mRange/mNTicks;
            int ct = 0;         
            for (int i = 0; i <= mNTicks; i++) {
                angle = (i * aInc) + mAOff;
                Point pos0 = new Point();
                Point pos1 = new Point();
                AngleToXY(angle,pos0, (int) dist);
                pos0.x += mPoint.x;
                pos0.y += mPoint.y;
                if ((i % mNThickTick) != 0) {
                    AngleToXY(angle,pos1, (int) (dist - (mTickLength/2)));    
                } else {
                    AngleToXY(angle,pos1, (int) (dist - (mTickLength)));        
                }
                pos1.x += mPoint.x;
                pos1.y += mPoint.y;
                mDecorationsPos[ct++] = pos0;
                mDecorationsPos[ct++] = pos1; 
            }      
        } else if (mGaugeStyle == Lighted) {
            mDecorationsPaint = new Paint();
            mDecorationsPaint.setColor(mColor);
            mDecorationsPaint.setStrokeCap(Paint.Cap.BUTT);
            mDecorationsPaint.setStrokeWidth(mLightWidth);
            // Each light is a radial segment from mOffset inward by mLightHeight; the first sits
            // at mAOff and the last at mAOff + mRange.
            mDecorationsPos = new Point[(mMaxLights+1) * 2];
            aInc = mRange/mMaxLights;        	
            int ct = 0;         
            for (int i = 0; i <= mMaxLights; i++) {
                angle = (i * aInc) + mAOff;
                Point pos0 = new Point();
                Point pos1 = new Point();
                AngleToXY(angle,pos0, mOffset);
                pos0.x += mPoint.x;
                pos0.y += mPoint.y;
                AngleToXY(angle,pos1, mOffset - mLightHeight);    
                pos1.x += mPoint.x;
                pos1.y += mPoint.y;
                mDecorationsPos[ct++] = pos0;
                mDecorationsPos[ct++] = pos1;
            }
        } else if (mGaugeStyle == Linear) {
            mRange = mMaxValue - mMinValue;
            // The step count truncates, so 0..100 with step 20 gives 5 steps and 6 labels; a step
            // that does not divide the span leaves the top partial step unlabeled.
            int nSteps = (int) (mRange/mStepSize);
            mLabelsPos = new Point[nSteps+1];     // one label per step, which can outnumber mNLabels
            float rectWidth = mRect.width();
            float rectHeight = mRect.height();
            float extent_x = rectWidth * 0.7f;     // Percentage of scale bar allocated to needle pointer.
            float extent_y = rectHeight * 0.7f;     // Percentage of Y axis.
            // The scale uses the central 70% of the rectangle, leaving 15% margins; a 166 by 250
            // rectangle gives offsets of about 24.9 and 37.5.
            float offset_x = (rectWidth - extent_x)/2.0f;
            float offset_y = (rectHeight - extent_y)/2.0f;
            mMsg = mNumberFormat.format(mMaxValue);	
            mPaint.getTextBounds(mMsg, 0, mMsg.length(), mBounds);
            float max_msg_extent_x = mBounds.width();
            float max_msg_extent_y = mBounds.height();
            // The widest and tallest texts, starting from the formatted maximum and widened by any
            // tick labels, fix the column width and top margin for every label.
            if (mTickLabels != null) {
                for (int i = 0; i <= nSteps; i++) { 
                    if (i < (mTickLabels.length-1)) {
                        mMsg = mTickLabels[i];
                    }
                    mPaint.getTextBounds(mMsg, 0, mMsg.length(), mBounds);
                    if (mBounds.width() > max_msg_extent_x) {max_msg_extent_x = mBounds.width();}
                    if (mBounds.height() > max_msg_extent_y) {max_msg_extent_y = mBounds.height();}
                }
            }    	   
            for (int i = 0; i <= nSteps; i++) {
                if (mAOff >= 0) {
                    angle = i;
                } else {
                    angle = (nSteps - i);
                }
                if (mTickLabels != null) {
                    // Entries of mTickLabels replace the numbers only for indices below its length
                    // minus one; other steps show mMinValue + i * mStepSize.
                    if (i < (mTickLabels.length-1)) {
                        mMsg = mTickLabels[i];
                    } else {
                        mMsg = mNumberFormat.format(mMinValue + (mStepSize * i));
                    }
                } else {
                    mMsg = mNumberFormat.format(mMinValue + (mStepSize * i));
                }
                mPaint.getTextBounds(mMsg, 0, mMsg.length(), mBounds);
                float msg_extent_x = mBounds.width();
                float msg_extent_y = mBounds.height()/2.0f;                
                // Each label is shifted by half the difference from the widest text, so labels
                // share a common center.
                float adj = (max_msg_extent_x - msg_extent_x)/2.0f;
                Point pos = new Point();
                pos.x = (int) ((offset_x * 1.5f) + adj);
                // Steps are extent_y / nSteps apart, for example 175 / 5 = 35 pixels, below the
                // top margin and the tallest text, lowered by half the label's own height.
                pos.y = (int) ((extent_y / nSteps * angle) + offset_y + max_msg_extent_y + msg_extent_y);
                pos.x += mPoint.x;
                pos.y += mPoint.y;
                mLabelsPos[i] = pos;
            }     
            mDecorationsPaint = new Paint();
            mDecorationsPaint.setColor(mColor);
            mDecorationsPaint.setStrokeCap(Paint.Cap.BUTT);
            mDecorationsPaint.setStrokeWidth(3);
            mDecorationsPaint.setStyle(Paint.Style.STROKE);
            mDecorationsPos = new Point[(mNTicks+1) * 2];
            int ct = 0;         
            // Ticks are spread evenly over extent_y, just right of the label column, and are half
            // a tick length long; DrawYAxis draws them from these pairs.
            aInc = extent_y/mNTicks;
            for (int i=0; i <= mNTicks; i++) {
                Point pos0 = new Point();
                Point pos1 = new Point();
                pos0.x = (int) ((offset_x * 2.0f) + max_msg_extent_x);
                pos0.y = (int) ((i * aInc) + offset_y + max_msg_extent_y);
                pos0.x += mPoint.x;
                pos0.y += mPoint.y;
                pos1.x =  pos0.x + (mTickLength/2);
                pos1.y =  pos0.y;
                mDecorationsPos[ct++] = pos0;
                mDecorationsPos[ct++] = pos1; 
           }           
        }
        // Restores the shared paint after label measurement changed its size and typeface.
        mPaint.setTextSize(mTextSize);
        mPaint.setTypeface(mTypeface);
    }
    
    /**
     * Returns newVal unchanged when the gauge is hidden or the touch falls outside the swept
     * angle.
     */
    public float AdjustLevel(int x, int y, float maxVal, float newVal) {
        if (mShow == false) {
            return newVal;
        } else {
            int offsetx = x - mPoint.x;
            // offsety is positive above the center, and the angle is flipped there, so angle0 runs
            // clockwise from the positive x axis like the canvas angles used for drawing.
            int offsety = mPoint.y - y;
            double radius = Math.sqrt((offsetx*offsetx) + (offsety*offsety));
            double posx = (double) offsetx/radius;
            double rads0 = Math.acos(posx);
            int angle0 = (int) Math.ceil(57.2957795 * rads0);
            if (offsety > 0) {
               angle0 = 360 - angle0;   
            }
            // Rebases the touch angle onto the start angle, for example mAOff 135 and a touch
            // below-left of center at 135 degrees gives 0, the minimum.
            int newangle = (360 - mAOff + angle0)%360;
            if ((newangle >= 0) && (newangle <= mRange)) {
                // The inverse of DrawNeedle: the arc spans mMinValue to maxVal.
                float aInc = mRange/(maxVal - mMinValue);
                // For mRange 270 over 0..100, an angle of 135 gives nPos 50; a negative start
                // angle maps it from the maximum instead.
                float nPos = newangle/aInc;
                if (mAOff < 0) {
                    nPos = maxVal - nPos;
                } else {
                    nPos = nPos + mMinValue;                    
                }
                newVal = nPos;
            }
        }
        return newVal;
    }

    /**
     * Sets mRect to the box around the arc from mAOff through mRange at the outer radius, also
     * covering the inner arc two tick lengths in, all offset by mPoint.
     */
    public void GetGaugeRect() {
        float minx, maxx, miny, maxy;
        int angle = mAOff;
        int range = (int) mRange;
        int radius = mOffset;
        int inner = (2 * mTickLength);   // Distance from the outer edge to the tick arc.
        if (angle < 0) { angle = 360+angle; };    
        // Smaller arcs start with the four endpoints at both radii, then widen to the full radius
        // on each axis the arc crosses, judged from the 90 degree quadrant of its start and end.
        if (range < 270) {                // Arcs spanning 270 degrees or more use the full circle.
            Point pos0 = mPos0;
            AngleToXY(angle, pos0, radius);
            Point pos1 = mPos1;
            AngleToXY(angle + range, pos1, radius);
            minx = Math.min(pos0.x, pos1.x);
            maxx = Math.max(pos0.x, pos1.x);
            miny = Math.min(pos0.y, pos1.y);
            maxy = Math.max(pos0.y, pos1.y);
            AngleToXY(angle, pos0, radius-inner);
            AngleToXY(angle + range, pos1, radius-inner);
            minx = Math.min(pos0.x, minx);
            minx = Math.min(pos1.x, minx);
            maxx = Math.max(pos0.x, maxx);
            maxx = Math.max(pos1.x, maxx);
            miny = Math.min(pos0.y, miny);
            miny = Math.min(pos1.y, miny);
            maxy = Math.max(pos0.y, maxy);
            maxy = Math.max(pos1.y, maxy);     
            int squad = ((angle/90)%4);
            int equad =  (((angle+range)/90)%4); 
            switch (squad) {
                case 0:                                             // Arc starts in lower right quadrant
                    switch (equad) {
                        case 1: maxy = radius; break;
                        case 2: minx = -radius; maxy = radius; break;
                        // For example mAOff 0 and range 260 ends in quadrant 2... 3 here, crossing
                        // down, left and up, so three bounds go to the full radius.
                        case 3: minx = -radius; miny = -radius; maxy = radius; break;
                    }
                    break;
                case 1:                                             // Arc starts in lower left quadrant
                    switch (equad) {
                        // These cases have no break, so equad 0 sets maxx, miny and minx, equad 3
                        // sets miny and minx, and equad 2 only minx; mAOff 135 with range 180 ends
                        // in quadrant 3 and gets miny and minx.
                        case 0: maxx = radius;
                        case 3: miny = -radius; 
                        case 2: minx = -radius; 
               
                    }
                    break;
                case 2:                                  // Arc starts in upper left quadrant
                    switch (equad) {
                        // These cases also run on without break: equad 1 sets maxy, maxx and miny,
                        // equad 0 sets maxx and miny, equad 3 only miny.
                        case 1: maxy = radius;
                        case 0: maxx = radius; 
                        case 3: miny = -radius; 
                    }
                    break;    
                case 3:                                   // Arc starts in upper right quadrant
                    switch (equad) {
                        case 0: maxx = radius; break;
                        case 1: maxy = radius; maxx = radius; break;
                        case 2: minx = -radius; maxy = radius; maxx = radius; break;
                    }
                    break;               
            }
        } else {
            minx = -radius;
            maxx = radius;
            miny = -radius;
            maxy = radius;            
        }
        mRect.bottom = mPoint.y + maxy;
        mRect.left = mPoint.x + minx;
        mRect.top = mPoint.y + miny;
        mRect.right = mPoint.x + maxx;
    }
    
    /**
     * Recomputes the same layout as the Linear branch of GenerateDecorations, so mRect must not
     * change between the two or the axis and the cached labels and ticks drift apart.
     */
    void DrawYAxis(Canvas c, int stepSize) {
        mRange = mMaxValue - mMinValue;
        int nSteps = (int) (mRange/stepSize);
        float rectWidth = mRect.width();
        float rectHeight = mRect.height();
        float extent_x = rectWidth * 0.7f;     // Percentage of scale bar allocated to needle pointer.
        float extent_y = rectHeight * 0.7f;     // Percentage of Y axis.
        float offset_x = (rectWidth - extent_x)/2.0f;
        float offset_y = (rectHeight - extent_y)/2.0f;
        double aInc = extent_y/nSteps;
        Point pos0 = mPos0;
        Point pos1 = mPos1;        
        mBarPaint.setColor(mColor);
        mBarPaint.setStrokeWidth(1);
        mBarPaint.setTypeface(mLabelTypeface);
        mBarPaint.setTextSize(mLabelSize);
        // Threshold blocks are drawn only when a threshold differs from its scale end.
        if ((mMinThresh != mMinValue) || (mMaxThresh != mMaxValue)) {
            mMsg = mNumberFormat.format(mMaxValue);	
            mBarPaint.getTextBounds(mMsg, 0, mMsg.length(), mBounds);
            int max_msg_extent_y = mBounds.height();
            float blockSize;
            if (mMinThresh > mMinValue) {
                // The low block spans from mMinThresh down to mMinValue in steps; with 0..100,
                // step 20, 35 pixels per step and mMinThresh 20 it starts 80 / 20 * 35 = 140
                // pixels below the top margin and is 35 pixels tall.
                blockSize = (mMinThresh - mMinValue)/stepSize;
                pos0.x = (int) offset_x;
                pos0.y = (int) ((mMaxValue - mMinThresh)/stepSize * aInc + offset_y + max_msg_extent_y);
                pos1.x =  pos0.x + ((int) extent_x);
                pos1.y =  pos0.y + ((int) (blockSize * aInc));
                mBarPaint.setStyle(Paint.Style.FILL);
                // The low block is blue when mCold is set and red otherwise, then outlined in the
                // gauge color.
                if (mCold) {
                    mBarPaint.setColor(Color.BLUE);              
                } else {
                    mBarPaint.setColor(Color.RED);
                } 
                c.drawRect(mPoint.x + pos0.x,mPoint.y + pos0.y, mPoint.x + pos1.x, mPoint.y + pos1.y, mBarPaint);
                mBarPaint.setColor(mColor);
                mBarPaint.setStyle(Paint.Style.STROKE);
                c.drawRect(mPoint.x + pos0.x,mPoint.y + pos0.y, mPoint.x + pos1.x, mPoint.y + pos1.y, mBarPaint);
            }
            if (mMaxThresh < mMaxValue) {
                // The high block starts at the top margin and covers the steps between mMaxThresh
                // and mMaxValue.
                blockSize = (mMaxValue - mMaxThresh)/stepSize;
                pos0.x = (int) offset_x;
                pos0.y = (int) (max_msg_extent_y + offset_y);
                pos1.x =  pos0.x + ((int) extent_x);
                pos1.y =  pos0.y + ((int) (blockSize * aInc));
                mBarPaint.setStyle(Paint.Style.FILL);
                mBarPaint.setColor(Color.RED);
                c.drawRect(mPoint.x + pos0.x,mPoint.y + pos0.y, mPoint.x + pos1.x, mPoint.y + pos1.y, mBarPaint);
                mBarPaint.setColor(mColor);
                mBarPaint.setStyle(Paint.Style.STROKE);
                c.drawRect(mPoint.x + pos0.x,mPoint.y + pos0.y, mPoint.x + pos1.x, mPoint.y + pos1.y, mBarPaint);
            }
        }
        mBarPaint.setStyle(Paint.Style.FILL);
        mBarPaint.setStrokeWidth(3);
        int ct = 0;         
        // Tick endpoints come from the pairs the Linear branch of GenerateDecorations cached.
        for (int i=0; i <= mNTicks; i++) {
            pos0 = mDecorationsPos[ct++];
            pos1 = mDecorationsPos[ct++];
            c.drawLine(pos0.x, pos0.y, pos1.x, pos1.y, mBarPaint);
        }
        // Label text is chosen with the same rule as in GenerateDecorations, so each text matches
        // the position measured for it.
        for (int i = 0; i <= nSteps; i++) { 
            if (mTickLabels != null) {
                if (i < (mTickLabels.length-1)) {
                    mMsg = mTickLabels[i];
                } else {
                    mMsg = mNumberFormat.format(mMinValue + (stepSize * i));
                }
            } else {
                mMsg = mNumberFormat.format(mMinValue + (stepSize * i));
            }
            Point pos = mLabelsPos[i];
            c.drawText(mMsg, pos.x, pos.y, mBarPaint);
            mMsg = null;
        }       
    }
    
}
