package com.caldemex.pdash;

public class InjPWObj extends GaugeObj {

	public InjPWObj(Supervisor sup) {
		super(sup);
		mLabels = new String[2];
		mLabels[0] = "InjPW";
		mLabels[1] = "InjPW";
	}
	
	/**
	 * InjPWFrontObject selects the front injector. Any other id is treated as the rear one, and the
	 * prefix is added to mName on every call.
	 */
	void SetPosition(int id) {

		mId = id;
		if (mId == Supervisor.InjPWFrontObject) {
			mName = "Front" + mName;
			mColorId = R.id.injpwfrontcolorbut_obj;
		}
		else {
			mName = "Rear" + mName;
			mColorId = R.id.injpwrearcolorbut_obj;
		}
	}
}
