package com.caldemex.pdash;

/**
 * Colour scale for bars, lights and dials: opaque green at the low end of the span, through
 * yellow, to red at the high end. The third Reset argument is the share of the span kept plain
 * green before the ramp starts, e.g. 0.3 for the fuel bars.
 */
public class ColorRamp {
	float mLow, mHigh, mGreen;

	public ColorRamp(float low, float high, float green) {
		Reset(low, high, green);
	}

	public void Reset(float low, float high, float green) {
		mLow = low;
		mHigh = high;
		mGreen = green;
	}

	public int GetColor(float value) {
		// A zero-width span puts every value at the low end, which is green.
		float f = (mHigh != mLow) ? (value - mLow) / (mHigh - mLow) : 0.0f;
		// With span 0 to 10 and green 0.3, value 6.5 gives 0.65, then (0.65 - 0.3) / 0.7 = 0.5,
		// which is yellow. A green share of 1 or more keeps the ramp green.
		f = (mGreen < 1.0f) ? (f - mGreen) / (1.0f - mGreen) : 0.0f;
		if (f < 0.0f) f = 0.0f;
		else if (f > 1.0f) f = 1.0f;
		// Red rises over the first half, green falls over the second; yellow sits at the middle.
		int red = (f < 0.5f) ? (int) (510 * f) : 255;
		// At f = 0.75 green is 127, so the colour is half-way from yellow to red.
		int grn = (f < 0.5f) ? 255 : (int) (510 * (1.0f - f));
		return DisplayConfig.MakeColor(red, grn, 0);
	}
}
