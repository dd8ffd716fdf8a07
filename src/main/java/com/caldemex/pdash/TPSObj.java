/*
 * Gauge labelled "TPS" that only sets its object ID, colour button ID and both labels; all drawing
 * comes from GaugeObj.
 */
package com.caldemex.pdash;

public class TPSObj extends GaugeObj
{
	public TPSObj(Supervisor supervisor)
	{
		super(supervisor);
		mId = Supervisor.TPSObject;
		mColorId = R.id.tpscolorbut_obj;
		mLabels = new String[2];
		mLabels[0] = "TPS";
		mLabels[1] = "TPS";
	}
}
