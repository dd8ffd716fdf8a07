/*
 * Gauge object for IAC that sets its id, colour button and both labels.
 */
package com.caldemex.pdash;

public class IACObj extends GaugeObj {

    public IACObj(Supervisor supervisor) {
        super(supervisor);
        mId = Supervisor.IACObject;
        mColorId = R.id.iaccolorbut_obj;
        mLabels = new String[2];
        mLabels[0] = "IAC";
        mLabels[1] = "IAC";
    }
}
