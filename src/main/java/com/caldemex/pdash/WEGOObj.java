package com.caldemex.pdash;

public class WEGOObj extends GaugeObj {

	public WEGOObj(Supervisor sup) {
		super(sup);
		mLabels = new String[2];
		mLabels[0] = "AFR";
		mLabels[1] = "AFR";
	}
	
	/**
	 * Only WEGOFrontObject is treated as the front sensor, and every other id gets the rear name and
	 * colour button. The name is prefixed on each call, so a second call would add a second prefix.
	 */
	void SetPosition(int id) {
		mId = id;
		if (mId == Supervisor.WEGOFrontObject) {
			mName = "Front" + mName;
			mColorId = R.id.wegofrontcolorbut_obj;
		}
		else {
			mName = "Rear" + mName;
			mColorId = R.id.wegorearcolorbut_obj;	

		}
	}//SetPosition()	
	
}
