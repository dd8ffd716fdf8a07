/*
 * Decides from the current gear and rpm whether an upshift or downshift is due. It shows this
 * through two indicator lights, optionally by recolouring the gear, rpm and speed gauges, and with
 * spoken reminders. Draw runs UpdateShiftLights whenever the display config's shift-light mask is
 * non-zero, then draws both indicators only when the mask's bit 0 is set. Each update first
 * restores the recoloured gauges to their defaults, so a shift colour lasts only while its
 * condition holds.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

/*
 * ShiftLightsObj handles up shift and downshift warnings
 */

public class ShiftLightsObj
{
	public IndicatorObj mIndicators[]; // [0] == up [1] == dn
	Supervisor mSupervisor;

	/**
	 * mSaid and mAltSaid keep a reminder to one utterance while a shift condition stays true; each
	 * clears once no shift is due.
	 */
	private boolean mSaid = false;
	private boolean mAltSaid = false; // for the change color requests

	static final int SHIFTLIGHT = 0;
	static final int DOWNSHIFTLIGHT = 1;

	ShiftLightsObj(Supervisor supervisor)
	{
		mSupervisor = supervisor;
		mIndicators = new IndicatorObj[2];
		mIndicators[SHIFTLIGHT] = new UpShiftlightObj(supervisor);
		mIndicators[DOWNSHIFTLIGHT] = new DnShiftlightObj(supervisor);
	}

	public void Init()
	{
		mIndicators[SHIFTLIGHT].Init();
		mIndicators[DOWNSHIFTLIGHT].Init();
	}

	public void Disable()
	{
		mIndicators[SHIFTLIGHT].mShow = false;
		mIndicators[DOWNSHIFTLIGHT].mShow = false;

	}

	public void Draw(Canvas c)
	{
		if (mSupervisor.dConfig.mshiftLightMask != 0)
			UpdateShiftLights(mSupervisor.hotel.gear, mSupervisor.hotel.rpms);

		if ((mSupervisor.dConfig.mshiftLightMask & (1 << SHIFTLIGHT)) != 0) {
			mIndicators[SHIFTLIGHT].Update(c);
			mIndicators[DOWNSHIFTLIGHT].Update(c);
		}
	}

	// set the color of other gauges to show shift status.
	private void SetAltShiftColor(int shiftType, int color)
	{
		// A colour of 0 restores each selected gauge's default colour.
		if ((shiftType & DisplayConfig.GEAR_SHIFTLIGHT) != 0) {
			if (color == 0)
				mSupervisor.mGearGauge.SetColor(mSupervisor.mGearGauge.mDefaultColor);
			else
				mSupervisor.mGearGauge.SetColor(color);
		}
		if ((shiftType & DisplayConfig.RPMS_SHIFTLIGHT) != 0) {
			if (color == 0)
				mSupervisor.mRPMGauge.SetColor(mSupervisor.mRPMGauge.mDefaultColor);
			else
				mSupervisor.mRPMGauge.SetColor(color);
		}
		if ((shiftType & DisplayConfig.SPEED_SHIFTLIGHT) != 0) {
			if (color == 0)
				mSupervisor.mSpeedGauge.SetColor(mSupervisor.mSpeedGauge.mDefaultColor);
			else
				mSupervisor.mSpeedGauge.SetColor(color);
		}
	}

	private void UpdateShiftLights(int gear, int rpms)
	{
		int nGears = mSupervisor.gConfig.mNGears;
		int lightMode = mSupervisor.mLowLight ? GaugeObj.LOWLIGHT : GaugeObj.DAYLIGHT;
		int shiftType = mSupervisor.dConfig.mshiftLightMask;
		int color = 0;

		SetAltShiftColor(shiftType, 0);  // reset colors
		if ((shiftType & DisplayConfig.ALTERNATE_SHIFTLIGHTS) != 0) { // we have some shiftlights to update
			// With bit 0 set, the alternate colours use the race upshift point and never signal a
			// downshift.
			if ((shiftType & (1 << SHIFTLIGHT)) != 0) {
				// Upshift needs a gear from 1 to one below the top, e.g. with 6 gears, gear 6
				// never asks for one; downshift needs gear 2 or higher.
				if (gear > 0 && gear < nGears && rpms >= mSupervisor.sConfig.mRaceUpShiftPoint) {
					color = mSupervisor.dConfig.mUpShiftColor[lightMode];
					if (!mAltSaid && mSupervisor.dConfig.mAudioReminders)
						mSupervisor.Say("Upshift");
				}
			}
			else {
				if (gear > 0 && gear < nGears && rpms >= mSupervisor.sConfig.mUpShiftPoint) {
					color = mSupervisor.dConfig.mUpShiftColor[lightMode];
					if (!mAltSaid && mSupervisor.dConfig.mAudioReminders)
						mSupervisor.Say("Upshift recommended");
				}
				else if (gear > 1 && rpms <= mSupervisor.sConfig.mDnShiftPoint) {
					color = mSupervisor.dConfig.mDnShiftColor[lightMode];
					if (!mAltSaid && mSupervisor.dConfig.mAudioReminders)
						mSupervisor.Say("Downshift recommended");
				}
			}
			if (color != 0) {
				SetAltShiftColor(shiftType, color);
				mAltSaid = true;
			}
			else
				mAltSaid = false;
		}
		// Both indicator states are cleared each update and at most one is set again, upshift
		// taking precedence.
		if ((shiftType & (1 << SHIFTLIGHT)) != 0) {
			mIndicators[SHIFTLIGHT].mState = false;
			mIndicators[DOWNSHIFTLIGHT].mState = false;

			if (gear > 0 && gear < nGears && rpms >= mSupervisor.sConfig.mUpShiftPoint) {
				mIndicators[SHIFTLIGHT].mState = true;
				if (!mSaid && mSupervisor.dConfig.mAudioReminders) {
					mSupervisor.Say("Upshift recommended");
					mSaid = true; // once per displayed upshift cycle
				}
			}
			else if (gear > 1 && rpms <= mSupervisor.sConfig.mDnShiftPoint) {
				mIndicators[DOWNSHIFTLIGHT].mState = true;
				if (!mSaid && mSupervisor.dConfig.mAudioReminders) {
					mSupervisor.Say("Downshift recommended");
					mSaid = true; // once per displayed downshift cycle
				}
			}
			else
				mSaid = false;
		}
	}
}
