package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Connection lamp, lit while the scan tool link is up. Its area takes the dashboard taps that
 * play, pause and restart the demo ride.
 */
public class ConnectionObj extends IndicatorObj {
	ConnectionObj(Supervisor sview) {
		super(sview);
		mBitmapName = "connection";
		mBitmapIds[1] = R.drawable.connection;
		mBitmapIds[0] = R.drawable.connectiondim;
	}

	public void Init() {
		super.Init();
		int x = mPoint.x;
		int y = mPoint.y;
		if (mArea == null)
			mArea = new Rect(x, y, x + mBitmaps[1].getWidth(), y + mBitmaps[1].getHeight());
		else
			mArea.set(x, y, x + mBitmaps[1].getWidth(), y + mBitmaps[1].getHeight());
	}

	public void Update(Canvas c) {
		mState = mSupervisor.mConnected;
		super.Update(c);
	}
}
