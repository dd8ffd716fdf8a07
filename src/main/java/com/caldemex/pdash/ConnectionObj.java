package com.caldemex.pdash;

/**
 * Connection lamp, lit while the scan tool link is up; it lights, and takes taps in its area, the
 * way the diagnostic mode lamp does. The dashboard's taps on it play, pause and restart the demo.
 */
public class ConnectionObj extends DiagnosticModeObj {
	ConnectionObj(Supervisor sview) {
		super(sview);
		// Only the name and the two lamp images differ from the diagnostic mode lamp.
		mBitmapName = "connection";
		mBitmapIds[ENABLED_STATE] = R.drawable.connection;
		mBitmapIds[DISABLED_STATE] = R.drawable.connectiondim;
	}
}
