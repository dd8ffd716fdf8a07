package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class GaugeObj {
	static final int DIGITAL_PORTRAIT = 0;
	static final int DIGITAL_LANDSCAPE = 1;
	static final int Centered = 0;
	static final int LeftJustified = -1;
	static final int RightJustified = 1;

// The numeric field alignment.  One of: Centered, LeftJustified or RightJustified.
	int mJustify;

	static final int DigitalObject = 0;
	static final int AnalogObject = 1;
	static final int IndicatorObject = 2;
	static final int OtherObject = 3;

// The object type.  One of: DigitalObject, AnalogObject, IndicatorObject or OtherObject.
	int mObjType;

// The layout ID.
	int mId;

// True if this object should be drawn.
	boolean mShow;

// Indices into mColors for the normal and the low light color.
	static final int DAYLIGHT = 0;
	static final int LOWLIGHT = 1;

// True if a label is to be displayed.
	boolean mShowLabel;

// True if the LCD Handler should be used for non-analog objects.
	boolean mUseLCD;

// The LCD style number field properties.
	int mNumberDigits;
	int mSegmentLen;
	int mSegmentWidth;
	int mSpace;
	boolean mHasPunct;
	float mYOffset;
	static class DigitData {
		char value;
		char punct;
	}
	static final int LCD_NUMBER_SEGMENTS = 8;	// The number of LCD digit segments, including '.' and ':'.

// The character color.
	int mColor;
	int mColorId;

// The color ramp for analog gauges.
	ColorRamp mRamp;

// The text font size
	int mFontSize;

// The text bold property.
	boolean mBold;

// The text italic property.
	boolean mItalic;

// The scale multiplier for the text font size.
	float mFontScale;

// The scale multiplier of the label font size, relative to the text size.
	float mLabelScale;

// The paint and related objects.
	Paint mPaint;
	int mColors[];
	Typeface mTypeface;
	Rect mRect;
	Point mPoint;
	DigitData mDigitData;
	Path mDigitPath;
	Paint mDigitPaint;

// The object supervisor.
	Supervisor mSupervisor;

// The object name.
	String mName;

// The x-offset of the label from the numeric field position.
	int mLabelOffset;

// The point size of the numeric text.
	int mTextSize;
	int mLabelSize;

// The text labels for digital objects.
	String[] mLabels;
	
	String mMsg;

// The current text and maximum text string.
	String mText;
	String mMaxText;

// The numeric field format.
	NumberFormat mNumberFormat;

	static final byte mDec[] = new byte[128];
	static {
		mDec['-'] = (1 << 6);
		mDec['0'] = (1 << 0) + (1 << 1) + (1 << 2) + (1 << 3) + (1 << 4) + (1 << 5);
		mDec['1'] = (1 << 2) + (1 << 4);
		mDec['2'] = (1 << 0) + (1 << 2) + (1 << 3) + (1 << 5) + (1 << 6);
		mDec['3'] = (1 << 0) + (1 << 2) + (1 << 4) + (1 << 5) + (1 << 6);
		mDec['4'] = (1 <<  1) + (1 <<  2) + (1 <<  4) + (1 <<  6);
		mDec['5'] = (1 <<  0) + (1 <<  1) + (1 <<  4) + (1 <<  5) + (1 <<  6);
		mDec['6'] = (1 <<  0) + (1 <<  1) + (1 <<  3) + (1 <<  4) + (1 <<  5) + (1 <<  6);
		mDec['7'] = (1 <<  0) + (1 <<  2) + (1 <<  4);
		mDec['8'] = (1 <<  0) + (1 <<  1) + (1 <<  2) + (1 <<  3) + (1 <<  4) + (1 <<  5) + (1 <<  6);
		mDec['9'] = (1 <<  0) + (1 <<  1) + (1 <<  2) + (1 <<  4) + (1 <<  5) + (1 <<  6);
		mDec['A'] = (1 <<  0) + (1 <<  1) + (1 <<  2) + (1 <<  3) + (1 <<  4) + (1 <<  6);
		mDec['B'] = (1 <<  1) + (1 <<  3) + (1 <<  4) + (1 <<  5) + (1 <<  6);
		mDec['C'] = (1 <<  0) + (1 <<  1) + (1 <<  3) + (1 <<  5);
		mDec['D'] = (1 <<  2) + (1 <<  3) + (1 <<  4) + (1 <<  5) + (1 <<  6);
		mDec['E'] = (1 <<  0) + (1 <<  1) + (1 <<  3) + (1 <<  5) + (1 <<  6);
		mDec['F'] = (1 <<  0) + (1 <<  1) + (1 <<  3) + (1 <<  6);
		mDec['G'] = (1 <<  1) + (1 <<  2) + (1 <<  3) + (1 <<  4) + (1 <<  6);
	}

	public GaugeObj(Supervisor supervisor){
		mLabels = null;
		mSupervisor = supervisor;
		String[] tokens = this.getClass().getName().split("\\.");
		int len = tokens.length;
		if(len > 0)
			mName = tokens[len - 1];
		mColorId = 0;
		mObjType = DigitalObject;
		mPaint = new Paint();
		mColors = new int[2];
		mRect = new Rect();
		mPoint = new Point();
		mDigitData = new DigitData();
		mDigitPath = new Path();
		mDigitPaint = new Paint();
		mNumberFormat = java.text.NumberFormat.getInstance();
		
		SetDefaults();
	}	// end constructor


// Convert angle to x,y co-ordinates.
	public void AngleToXY(double angle, Point pt, int size){
		double ang = angle * 0.0174532925;	// Convert to radians.
		pt.x = (int)(Math.ceil(((double)size * Math.cos(ang))));
		pt.y = (int)(Math.ceil(((double)size * Math.sin(ang))));
	}

// Determine the number field right or center justification offset.
	public int Align(){
		int retval = 0;

		// Width of the current text; mRect holds the bounds of mMaxText, so the difference is how
		// much narrower or wider this value is than the widest expected value.
		int width = mUseLCD ? GetLCDExtent(mText) : (int)(mPaint.measureText(mText) + 0.5f);
		switch(mJustify){
		case Centered:
			// Centered shifts by half the width difference, e.g. text 40 wide in a rect 60 wide
			// gives (40 - 60) / 2 = -10.
			retval = (width - mRect.width()) / 2; break;
		case RightJustified:
			// With right-aligned paint the anchor is already the right edge, so no shift is
			// needed.
			retval = 0; break;
		case LeftJustified:
			retval = width - mRect.width(); break;
		}
		return retval;
	}

// Draw a numeric text field at the given position.
	public void Draw(Canvas c, int newVal){
		if(!mShow)
			return;

		mText = mNumberFormat.format(newVal);
		int offset = Align();
		if(mUseLCD)
			drawLCD(c, mText, mPoint.x + offset, mPoint.y);
		else
			c.drawText(mText, mPoint.x + offset, mPoint.y, mPaint);

		if(mShowLabel){
			// The label is drawn with the same paint, so its size is switched for the label and
			// restored afterwards; skipping the restore would draw the next number at label size.
			mPaint.setTextSize(mLabelSize);

			String lbl;
			// mLabels must hold two entries, index 0 for units 0 and index 1 for any other units
			// value.
			if(mSupervisor.dConfig.mUnits == DisplayConfig.METRIC)
				lbl = mLabels[0];
			else
				lbl = mLabels[1];
			c.drawText(lbl, mPoint.x + mLabelOffset, mPoint.y, mPaint);
			mPaint.setTextSize(mTextSize);
		}
	}

	public void Draw(Canvas c, float newVal){
		if(!mShow)
			return;

		mText = mNumberFormat.format(newVal);
		int offset = Align();
		if(mUseLCD)
			drawLCD(c, mText, mPoint.x + offset, mPoint.y);
		else
			c.drawText(mText, mPoint.x + offset, mPoint.y, mPaint);

		if(mShowLabel){
			mPaint.setTextSize(mLabelSize);

			String lbl;
			if(mSupervisor.dConfig.mUnits == DisplayConfig.METRIC)
				lbl = mLabels[0];
			else
				lbl = mLabels[1];
			c.drawText(lbl, mPoint.x + mLabelOffset, mPoint.y, mPaint);
			mPaint.setTextSize(mTextSize);
		}
	}

// set the color scheme.
	public void SetColor(int color){
		mColor = color;
		mPaint.setColor(mColor);
	}	// end SetColor

// Initialize the drawing objects.
	public void Init(){
		if(mSupervisor.mLowLight)
			SetColor(mColors[LOWLIGHT]);
		else
			SetColor(mColors[DAYLIGHT]);

		int style = Typeface.NORMAL;
		if(mBold)
			style |= Typeface.BOLD;
		if(mItalic)
			style |= Typeface.ITALIC;

		if(mTypeface == null || mTypeface.getStyle() != style){
			mTypeface = Typeface.create(Typeface.SANS_SERIF, style);
		}

		mPaint.setTypeface(mTypeface);

		mTextSize = (int)(mFontSize * mFontScale);
		mLabelSize = (int)(mTextSize * mLabelScale);
		if(mLabels != null)
			UpdateLabels();
		mPaint.setTextSize(mTextSize);
		mPaint.getTextBounds(mMaxText, 0, mMaxText.length(), mRect);

		if(mUseLCD)
			InitLCDHandler();
	}	// end Init

// Update the label text.
	public void UpdateLabels(){
		mPaint.setTextSize(mLabelSize);
		int units = (mSupervisor.dConfig == null ? DisplayConfig.METRIC : mSupervisor.dConfig.mUnits);
		if(units != DisplayConfig.METRIC)
			mLabelOffset = (int)(mPaint.measureText(mLabels[1]) + 2);
		else
			mLabelOffset = (int)(mPaint.measureText(mLabels[0]) + 2);
		mPaint.setTextSize(mTextSize);
	}	// end UpdateLabels

// Convert sprintf format like "%4.1" to DecimalFormat format like "#0.0".
	public void ConvertFormat(String text){
		// Expects a printf-like spec whose first character is skipped, e.g. "%4.1", "%04" or
		// "%5s"; a null spec leaves the format and mMaxText unchanged.
		if(text == null)
			return;

		String text_out = "";
		String max_text = "";
		int prec_ct = 0;

		// For "%4.1" this gives "%4" and "1", so one digit is taken as precision; only the first
		// character after the dot counts.
		String[] tokens = text.split("\\.");
		if(tokens.length == 2 && tokens[1].length() > 0)
			prec_ct = (int)(tokens[1].charAt(0)) - '0';

		if(tokens.length >= 1){
			// Reads the character after '%'; a width of two or more digits is not handled, since
			// only single characters are converted.
			char specifier = tokens[0].charAt(1);
			char fill_ch;
			int ct;

			if(specifier == '0'){
				fill_ch = '0';
				ct = (int)(tokens[0].charAt(2)) - '0';
			}
			else if(specifier == 's' || (tokens[0].length() >= 3 && tokens[0].charAt(2) == 's')){
				if(specifier != 's')
					prec_ct = (int)(specifier) - (int)('0');
				if(prec_ct > 3){
					max_text = String.format("%" + prec_ct + "s", "");
					mMaxText = max_text.replace(" ", "W");
				}
				else
					mMaxText = "WWW";
				return;
			}
			else{
				fill_ch = '#';
				ct = (int)(specifier) - (int)('0');
			}

			// The total width includes the decimal point when there is a precision; the one is
			// always subtracted, which leaves room for the final '0' added below.
			final int one_for_decimal = prec_ct == 0 ? 1 : 2;
			ct -= one_for_decimal;

			// Worked example "%4.1": ct = 4 - 2 = 2, one '#' is added, then '0', then ".0", giving
			// pattern "#0.0" and max text "00.0".
			for(int i = 0; i < ct - prec_ct; i++){
				text_out += fill_ch;
				max_text += '0';
			}

			text_out += '0';
			max_text += '0';
		}

		if(prec_ct > 0){
			text_out += '.';
			max_text += '.';

			for(int i = 0; i < prec_ct; i++){
				text_out += '0';
				max_text += '0';
			}
		}

		((DecimalFormat)mNumberFormat).applyPattern(text_out);
		mMaxText = max_text;
	}	// end ConvertFormat

// Initialize the LCD Handler. The LCD style number field properties are updated.
	void InitLCDHandler(){
		mHasPunct = false;
		// Every character of mMaxText is a digit cell except one '.' or ':', which is drawn inside
		// the neighboring digit rather than in its own cell.
		mNumberDigits = mMaxText.length();
		if(mMaxText.indexOf('.') != -1 || mMaxText.indexOf(':') != -1){
			mHasPunct = true;
			--mNumberDigits;
		}

		// Each digit is two segments tall, so a segment can be at most half the text height.
		int max_seg_len = mRect.height() >> 1;

		int seg_width = (int)(max_seg_len * 0.2f);
		float space_len = 0.2f;
		float total_spaces = (mNumberDigits - 1) * seg_width;
		float total_len = mNumberDigits * max_seg_len + total_spaces;
		if(mHasPunct){
			total_len += (int)(max_seg_len * 0.5f);
			// The punctuation mark needs extra gap between digits; the gap shrinks slightly as the
			// digit count grows.
			space_len = 0.375f - ( (mNumberDigits - 1) * 0.015f );
		}
		// Scales segment size so that all digits plus gaps fill the width measured for mMaxText.
		float scale = (float)(mRect.width()) / total_len;
		int width = (int)(scale * max_seg_len);
		mSpace = (int)(width * space_len);
		mSegmentWidth = (int)(width * 0.2f);
		mSegmentLen = width - mSegmentWidth;

		mYOffset = 2.0f;

		// Wide short fields would otherwise give segments taller than the text; they are capped at
		// half the height.
		if(mSegmentLen > max_seg_len){
			mSegmentLen = max_seg_len;
			mYOffset = 1.5f;
		}
	}	// end InitLCDHandler

// Draw a field as LCD style numbers.
	void drawLCD(Canvas c, String buf, int x0, int y0){
		int x, y;
		int buflen = buf.length();
		int ct = 0;
		mDigitData.value = (char)(0);
		mDigitData.punct = (char)(0);

		// Digits are walked right to left so a '.' or ':' is remembered and drawn with the digit
		// to its left. A ',' is the decimal point of the locale's number format.
		for(int i = buflen - 1; i >= 0; i--){
			mDigitData.value = buf.charAt(i);
			if(mDigitData.value == '.' || mDigitData.value == ':' || mDigitData.value == ',')
				mDigitData.punct = (mDigitData.value == ',') ? '.' : mDigitData.value;
			else{
				x = DigitX(ct) + x0;
				y = y0 - mRect.height();
				// x0 is the right edge of the field, so the field width is subtracted to find the
				// left edge of the first cell.
				x = x - mRect.width() + mSpace;
				DrawDigit(c, mDigitData, x, y);
				++ct;
			}
		}
	}	// end drawLCD

// Draw an LCD style digit.
	void DrawDigit(Canvas c, DigitData data, int x, int y){
		byte dec = Decode(data.value);

		// Bits 0 to 6 of the pattern select the seven bar segments; index 7 and 8 are reserved for
		// '.' and ':'.
		for(int seg = 0; seg < LCD_NUMBER_SEGMENTS - 1; seg++)
			if(((dec >> seg) & 1) == 1)
				DrawSegment(c, seg, x, y);

		if(data.punct == '.')
			DrawSegment(c, LCD_NUMBER_SEGMENTS - 1, x, y);
		else if(data.punct == ':')
			DrawSegment(c, LCD_NUMBER_SEGMENTS, x, y);

		// Clears the punctuation so it is drawn only on the digit it belongs to.
		data.punct = ' ';
	}	// end DrawDigit

// Draw one LCD style segment, or the '.' or ':' marks.
	void DrawSegment(Canvas c, int segment, int orig_x, int y){
		int x = orig_x;
		// Dot and colon squares are sized from a quarter of the segment width plus gap.
		int space_4 = (mSegmentWidth + mSpace) / 4;
		int space_2 = space_4 + space_4;

		if(segment == LCD_NUMBER_SEGMENTS - 1){	// '.'
			y += (mSegmentLen << 1);
			x += mSegmentLen;
			c.drawRect(x + space_4, y - space_2, x + space_4 + space_2 - 1, y - 1, mPaint);
		}
		else if(segment == LCD_NUMBER_SEGMENTS){	// ':'
			y += (mSegmentLen >> 1) + mSegmentWidth;
			x += mSegmentLen;
			c.drawRect(x + space_4, y - space_2, x + space_4 + space_2 - 1, y - 1, mPaint);

			y += mSegmentLen;
			c.drawRect(x + space_4, y - space_2, x + space_4 + space_2 - 1, y - 1, mPaint);
		}
		else{
			int sl = mSegmentLen;
			int sw = mSegmentWidth;
			Path path = mDigitPath;
			path.reset();

			switch(segment){
				case 0:
					path.moveTo(x, y);
					path.lineTo(x + sl, y);
					path.lineTo(x + sl - sw, y + sw);
					path.lineTo(x + sw, y + sw);
					break;
				case 1:
					path.moveTo(x, y);
					path.lineTo(x, y + sl);
					path.lineTo(x + sw, y + sl - (sw >> 1));
					path.lineTo(x + sw, y + sw);
					break;
				case 2:
					x = x + sl - sw;
					path.moveTo(x, y + sw);
					path.lineTo(x + sw, y);
					path.lineTo(x + sw, y + sl);
					path.lineTo(x, y + sl - (sw >> 1));
					break;
				case 3:
					y += sl;
					path.moveTo(x, y);
					path.lineTo(x, y + sl);
					path.lineTo(x + sw, y + sl - sw);
					path.lineTo(x + sw, y + sw - (sw >> 1));
					break;
				case 4:
					y += sl;
					x = x + sl - sw;
					path.moveTo(x, y + (sw >> 1));
					path.lineTo(x + sw, y);
					path.lineTo(x + sw, y + sl);
					path.lineTo(x, y + sl - sw);
					break;
				case 5:
					y += ((sl << 1) - sw);
					path.moveTo(x + sw, y);
					path.lineTo(x + sl - sw, y);
					path.lineTo(x + sl, y + sw);
					path.lineTo(x, y + sw);
					break;
				case 6:
					y += (sl - (sw >> 1));
					path.moveTo(x, y + (sw >> 1));
					path.lineTo(x + sw, y);
					path.lineTo(x + sl - sw, y);
					path.lineTo(x + sl, y + (sw >> 1));
					path.lineTo(x + sl - sw, y + sw);
					path.lineTo(x + sw, y + sw);
					break;
			}

			path.close();
			c.drawPath(path, mPaint);

			// Each segment is outlined in the background color so neighboring segments look
			// separated; thicker segments get a 2 pixel outline.
			Paint p = mDigitPaint;
			p.setColor(mSupervisor.mBackgroundColor);
			if(mSegmentWidth < 6)
				p.setStrokeWidth(1f);
			else
				p.setStrokeWidth(2f);
			p.setStyle(Paint.Style.STROKE);

			c.drawPath(path, p);
		}
	}	// end DrawSegment

// Determine the pixel length of the LCD field.
	int GetLCDExtent(String msg){
		int len = msg.length();
		if(mHasPunct)
			--len;
		// Counts one cell per character, less one for a single punctuation mark.
		return len * (mSegmentLen + mSegmentWidth + mSpace);
	}

// Determine the x-offset of the given digit.
	int DigitX(int digit){
		// Digit 0 is the rightmost cell; higher digit numbers move left.
		return (mNumberDigits - (digit + 1)) * (mSegmentLen + mSegmentWidth + mSpace);
	}

// Return the appropriate segment bit pattern for the given character.
	byte Decode(char c){
		// Masks to 7 bits so any char indexes the 128-entry table; characters without an entry
		// decode to 0 and draw no bars.
		return mDec[c & 0x7f];
	}

// If any letters with descenders are present replace them and measure the
// text bounds of the replaced text.
	boolean CheckAndReplace(){
		boolean retval = false;
		char[] chars = mText.toCharArray();
		for(int i = 0; i < chars.length; i++){
			char ch = chars[i];
			if(ch == 'p' || ch == 'g' || ch == 'y' || ch == 'j' || ch == 'q'){
				chars[i] = 'o';
				retval = true;
			}
		}
		if(retval){
			String tmpStr = new String(chars);
			mPaint.getTextBounds(tmpStr, 0, tmpStr.length(), mRect);
		}
		return retval;
	}

//Set this object's default properties.
	void SetDefaults(){
		mShow = false;
		mShowLabel = false;
		mUseLCD = false;
		mBold = false;
		mItalic = false;
		mColor = Color.WHITE;
		mFontSize = 34;

		mFontScale = 1.0f;
		mLabelScale = 0.65f;

		mTextSize = (int)(mFontSize * mFontScale);
		mLabelSize = (int)(mTextSize * mLabelScale);
		mLabelOffset = mLabelSize;

		// With font size 34 this gives 17 * 0.2 + 0.5 = 3 for gap and segment width, and 17 - 3 =
		// 14 for segment length.
		mSpace = (int)((mFontSize / 2.0f) * 0.2f + 0.5f);
		mSegmentWidth = (int)((mFontSize / 2.0f) * 0.2f + 0.5f);
		mSegmentLen = (int)(mFontSize / 2.0f - mSegmentWidth);

		mTypeface = Typeface.SANS_SERIF;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(Typeface.SANS_SERIF);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		mPaint.setStrokeWidth(1f);
		mPaint.setColor(mColor);
		mPaint.setTextSize(mTextSize);

		mText = "0";
		mMaxText = "0.0";
	}	// end SetDefaults




}
