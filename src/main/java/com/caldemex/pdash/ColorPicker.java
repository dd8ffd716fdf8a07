/*
 * Builds a colour-choice dialog in code: a first row holds one swatch for the starting colour,
 * labelled "current", and the 16 palette colours follow in rows of four. Every swatch keeps its
 * colour as its tag and shares one click handler. That handler passes the tag to the listener and
 * dismisses the dialog, so a tap on the current swatch returns the starting colour.
 */
package com.caldemex.pdash;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Colour choice for SelectColors: the current colour on top, marked "current", then a palette.
 * A tap on a swatch hands its colour to the listener and closes the dialog.
 */
public class ColorPicker extends Dialog implements View.OnClickListener {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	static final int[] mPalette = {
		0xFFFFFFFF, 0xFFC0C0C0, 0xFF808080, 0xFF000000,
		0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF80FF00,
		0xFF00FF00, 0xFF00FFFF, 0xFF0080FF, 0xFF0000FF,
		0xFF8000FF, 0xFFFF00FF, 0xFF804000, 0xFF008040 };

	private OnColorChangedListener mListener;
	private TextView mCurrent;

	public ColorPicker(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		setTitle("Colour");
		LinearLayout grid = new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(context);
		grid.addView(row);
		mCurrent = Swatch(context, row, initialColor);
		mCurrent.setText("current");
		// New rows start at i = 0, 4, 8 and 12, so the palette fills four rows below the current
		// swatch.
		for (int i = 0; i < mPalette.length; i++) {
			if (i % 4 == 0) {
				row = new LinearLayout(context);
				grid.addView(row);
			}
			Swatch(context, row, mPalette[i]);
		}
		setContentView(grid);
		SetInitialColor(initialColor);
	}

	private TextView Swatch(Context context, LinearLayout parent, int color) {
		TextView swatch = new TextView(context);
		swatch.setGravity(Gravity.CENTER);
		swatch.setMinimumWidth(96);
		swatch.setMinimumHeight(64);
		swatch.setOnClickListener(this);
		SetSwatchColor(swatch, color);
		// Width 0 with weight 1 gives each swatch in a row an equal share, so the current swatch,
		// alone in its row, spans the whole width.
		parent.addView(swatch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return swatch;
	}

	private void SetSwatchColor(TextView swatch, int color) {
		swatch.setTag(color);
		swatch.setBackgroundColor(color);
		// Dark text on light colours, light text on dark ones.
		int brightness = (((color >> 16) & 0xff) * 3 + ((color >> 8) & 0xff) * 6 + (color & 0xff)) / 10;
		// The weights are 3, 6 and 1 over ten. 0xFFFF0000 gives 765 / 10 = 76, so its text is
		// white; 0xFFFFFF00 gives (765 + 1530) / 10 = 229, so its text is black.
		swatch.setTextColor(brightness < 128 ? 0xFFFFFFFF : 0xFF000000);
	}

	public void SetInitialColor(int color) {
		SetSwatchColor(mCurrent, color);
	}

	public void onClick(View v) {
		// The tag is the boxed int that SetSwatchColor stored, so the cast back to Integer holds
		// for every swatch.
		mListener.colorChanged((Integer) v.getTag());
		dismiss();
	}
}
