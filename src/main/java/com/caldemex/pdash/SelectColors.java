/*
 * Full-screen dialog for editing the dashboard colours separately for daylight and low-light
 * modes. Each colour button is tinted with its current colour and labelled with it in hex. A click
 * records the button in mLastId and opens the shared ColorPicker seeded with that colour. The
 * picker's colorChanged callback writes the new value back to the display config or to every gauge
 * using that button. The radio buttons switch lightMode and retint all buttons, so edits apply to
 * the mode shown.
 */
package com.caldemex.pdash;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/*
 * SelectColors Dialog
 */

public class SelectColors extends Dialog implements View.OnClickListener
	, ColorPicker.OnColorChangedListener
{
	private Supervisor mSupervisor;
	private ColorPicker mColorPicker;
	/**
	 * Id of the last button clicked; colorChanged uses it to know which colour the picker was
	 * editing, so a click must come before each callback.
	 */
	private int mLastId;
	public int mOrient = -1;
	/**
	 * Index into the per-mode colour arrays, first taken from the radio group's checked button.
	 */
	private int lightMode;

	public SelectColors(Context context, Supervisor supervisor)
	{
		super(context, android.R.style.Theme);
		mSupervisor = supervisor;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		

		setContentView(R.layout.selectcolors);
		RadioGroup rg = (RadioGroup) findViewById(R.id.rg_autodimchoices);		
		switch (rg.getCheckedRadioButtonId())
		{
		case R.id.radiodaylight_obj:
			lightMode = GaugeObj.DAYLIGHT;
			break;
		case R.id.radiolowlight_obj:
			lightMode = GaugeObj.LOWLIGHT;
			break;
		}
		SetButtonColors();

		mColorPicker = new ColorPicker(context, this, -1);
		((RadioButton) findViewById(R.id.radiolowlight_obj)).setOnClickListener(this);
		((RadioButton) findViewById(R.id.radiodaylight_obj)).setOnClickListener(this);
	}

	public void onClick(View v)
	{
		int id = v.getId();
		mLastId = id;

		// -1, opaque white, stays as the starting colour when no gauge uses the button.
		int color = -1; // if not found
		switch (id) {
		case R.id.radiodaylight_obj:
			lightMode = GaugeObj.DAYLIGHT;
			SetButtonColors();
			return;
		case R.id.radiolowlight_obj:
			lightMode = GaugeObj.LOWLIGHT;
			SetButtonColors();
			return;
		case R.id.backgroundcolorbut_obj:
			color = mSupervisor.dConfig.mBackgroundColor[lightMode];
			break;
		case R.id.neutralcolorbut_obj:
			color = mSupervisor.dConfig.mNeutralColor[lightMode];
			break;
		case R.id.upshiftcolorbut_obj:
			color = mSupervisor.dConfig.mUpShiftColor[lightMode];
			break;
		case R.id.downshiftcolorbut_obj:
			color = mSupervisor.dConfig.mDnShiftColor[lightMode];
			break;
		default:
			// Walks all 56 gauges; each must be non-null. Where gauges share the button, the one
			// drawn wins.
			for (int i = 0; i < 56; i++) {
				GaugeObj gauge = mSupervisor.mGauges[i];
				if (id == gauge.mColorId) {										
					color = gauge.mColors[lightMode];
					if (gauge.mShow)
						break;
				}
			}			
			break;
		}

		mColorPicker.SetInitialColor(color);
		mColorPicker.show();
	}

	@Override
	public void colorChanged(int color) {
		SetButtonColor(this.mLastId, color, false);

		switch (mLastId) {
		case R.id.backgroundcolorbut_obj:
			mSupervisor.dConfig.mBackgroundColor[lightMode] = color;
			// The background is also copied to the supervisor's live background value.
			mSupervisor.mBackgroundColor = color;
			break;
		case R.id.neutralcolorbut_obj:
			mSupervisor.dConfig.mNeutralColor[lightMode] = color;
			break;
		case R.id.upshiftcolorbut_obj:
			mSupervisor.dConfig.mUpShiftColor[lightMode] = color;
			break;
		case R.id.downshiftcolorbut_obj:
			mSupervisor.dConfig.mDnShiftColor[lightMode] = color;
			break;
		default:
			// Every gauge sharing the button gets the colour, not only the one shown.
			for (int i = 0; i < 56; i++) {
				GaugeObj gauge = mSupervisor.mGauges[i];
				if (mLastId == gauge.mColorId) {										
					gauge.mColors[lightMode] = color;
					gauge.Init(); // set gauge strokes color and style
				}
			}			
			break;		
		}
		mSupervisor.mIsModified = true;
	}

	/**
	 * Tints the button background with the colour, picks black or white text for contrast and
	 * shows the colour as eight hex digits; add also registers this dialog as the click listener
	 * and sets the text size.
	 */
	private void SetButtonColor(int id, int color, boolean add)
	{
		Button but = (Button) findViewById(id);
		Drawable d = but.getBackground();
		PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		d.setColorFilter(filter);
		if (add) {
			but.setOnClickListener(this);
			but.setTextSize(18);
		}

		// set text foreground that has some contrast to background
		int brightness = (((color >> 16) & 0xff) + ((color >> 8) & 0xff) + (color & 0xff)) / 3;
		// e.g. 0xff336699 averages (51 + 102 + 153) / 3 = 102, below 128, so the text is white and
		// reads ff336699.
		if (brightness < 128)
			but.setTextColor(0xffffffff);
		else
			but.setTextColor(0xff000000);

		but.setText(String.format("%08x", color));
	}

		
	private void SetButtonColors() {
		// handle the special shared colors that have display elements; they follow the light mode
		// too
		SetButtonColor(R.id.neutralcolorbut_obj, mSupervisor.dConfig.mNeutralColor[lightMode], true);
		SetButtonColor(R.id.upshiftcolorbut_obj, mSupervisor.dConfig.mUpShiftColor[lightMode], true);
		SetButtonColor(R.id.downshiftcolorbut_obj, mSupervisor.dConfig.mDnShiftColor[lightMode], true);

		// background color
		SetButtonColor(R.id.backgroundcolorbut_obj, mSupervisor.dConfig.mBackgroundColor[lightMode], true);

		// The second pass sets again the buttons of the gauges drawn, so a shared button shows
		// the drawn gauge's color.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < 56; i++) {
				GaugeObj gauge = mSupervisor.mGauges[i];
				// Gauges with mColorId 0 have no button and are skipped.
				if (gauge.mColorId != 0 && (pass == 0 || gauge.mShow)) {
					SetButtonColor(gauge.mColorId, gauge.mColors[lightMode], true);
				}
			}
		}
	}
}
