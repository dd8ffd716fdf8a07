/*
 * Configures a gauge with the AFR object id, its colour button id and the same label in both label
 * slots.
 */
package com.caldemex.pdash;

public class AFRObj extends GaugeObj
{
    public AFRObj(Supervisor sup)
    {
    	super(sup);
    	mId      = Supervisor.AFRObject;
    	mColorId = R.id.afrcolorbut_obj;
    	mLabels  = new String[2];
    	mLabels[0] = "AFR";
    	mLabels[1] = "AFR";
    }
};
