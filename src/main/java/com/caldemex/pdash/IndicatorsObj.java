/*
 * Builds the fixed list of thirteen indicator lamps and runs Init, Disable and Draw over them in
 * list order. The constructor also stores the low fuel, ABS, connection and diagnostic mode lamps
 * in Supervisor fields, which hold the same objects as the list. Draw calls each lamp's Update, so
 * every lamp refreshes its mState before painting.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

import java.util.Vector;

public class IndicatorsObj {
	
    public Vector<IndicatorObj> mIndicators;
    Supervisor mSupervisor;

	public void Init() {
		
		  for (int i = 0; i < mIndicators.size(); i++) {
			  IndicatorObj indicator = mIndicators.get(i);
			  indicator.Init();
		  }

	}

	/**
	 * Disable only hides lamps: Draw still calls Update, so states keep being computed and spoken
	 * warnings can still fire, but nothing is painted.
	 */
	public void Disable() {
		
		  for (int i = 0; i < mIndicators.size(); i++) {
			  IndicatorObj indicator = mIndicators.get(i);
			  indicator.mShow = false;
		  }
	}

	public void Draw(Canvas canvas) { // re-draw the components
		
		  for (int i = 0; i < mIndicators.size(); i++) {
			  IndicatorObj indicator = mIndicators.get(i);
			  indicator.Update(canvas);
		  }
	}

	/**
	 * The order of the adds sets the drawing order.
	 */
	public IndicatorsObj(Supervisor sup) {

    	IndicatorObj indicator;
    	mSupervisor = sup;
		mIndicators = new Vector<IndicatorObj>();

		sup.mLowFuelIndicator = new LowFuelObj(sup);
		indicator = sup.mLowFuelIndicator;
		mIndicators.add(indicator);  

		indicator = new SecurityObj(sup);
		mIndicators.add(indicator);  

		indicator = new LowVoltageObj(sup);
		mIndicators.add(indicator);  

		indicator = new CheckEngineObj(sup);
		mIndicators.add(indicator);  

		indicator = new LowOilObj(sup);
		mIndicators.add(indicator);  

		indicator = new CheckCoolantObj(sup);
		mIndicators.add(indicator);  

		indicator = new FanObj(sup);
		mIndicators.add(indicator);  

		sup.mABSIndicator = new ABSObj(sup);
		mIndicators.add(sup.mABSIndicator);  

		indicator = new ServiceReminderObj(sup);
		mIndicators.add(indicator);  

		sup.mConnectionIndicator = new ConnectionObj(sup);
		mIndicators.add(sup.mConnectionIndicator);  

		indicator = new LeftSignalLightObj(sup);
		mIndicators.add(indicator);  

		indicator = new RightSignalLightObj(sup);
		mIndicators.add(indicator);  

		sup.mDiagnosticModeIndicator = new DiagnosticModeObj(sup);
		mIndicators.add(sup.mDiagnosticModeIndicator);  
	}

}
