package com.caldemex.pdash;

public class AdvanceObj extends GaugeObj
{   
    public AdvanceObj(Supervisor sup)
    {
    	super(sup);
    	mLabels    = new String[2];
    	mLabels[0] = "ADV";
    	mLabels[1] = "ADV";    	
    }
   
    void SetPosition(int pos)
    {
    	mId = pos;
    	// The front position selects the front variant; any other position selects rear.
    	if (pos == Supervisor.AdvanceFrontObject) {
    		// The prefix is prepended on every call, so calling this twice stacks it.
    		mName    = "Front" + mName;
    		mColorId = R.id.advfrontcolorbut_obj;
    	} else {
    		mName    = "Rear" + mName;
    		mColorId = R.id.advrearcolorbut_obj;
    	}
    }
};
