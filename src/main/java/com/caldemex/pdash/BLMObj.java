/*
 * Labels the gauge BLM; SetPosition sets the id, a Front or Rear name prefix and the matching
 * color button id.
 */
package com.caldemex.pdash;

public class BLMObj extends GaugeObj {
	public BLMObj(Supervisor inst) {
		super(inst);
		mLabels = new String [2];
		mLabels[0] = "BLM";
		mLabels[1] = "BLM";
	}
	
	void SetPosition(int position) {
		mId = position;
		if (position == Supervisor.BLMFrontObject) {
	    	mName = "Front"+mName;
	    	mColorId = R.id.blmfrontcolorbut_obj;
		} 
		else {
			mName = "Rear"+mName;
			mColorId = R.id.blmrearcolorbut_obj;
		}
	}
}
