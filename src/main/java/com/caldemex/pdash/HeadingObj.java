/*
 * Gauge that draws a heading either as one of 16 compass-point names or through the base gauge
 * drawing, chosen by whether mMaxText is exactly "WWW".
 */
package com.caldemex.pdash;

import android.graphics.Canvas;

public class HeadingObj extends GaugeObj {

    static final String CompassPoints[] =
    { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
      "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
    };

    public void Draw(Canvas c, double heading) {

        if(!mShow) return;

        if(heading < 0) heading += 360f;

        if(mMaxText.matches("WWW")) {
            // Each name covers 22.5 degrees centred on its direction: 30 gives ceil(0.83) = 1
            // (NNE), and 350 gives 16, which wraps to 0 (N).
            int n = (int)Math.ceil((heading-11.25)/22.5);
            if((n < 0) || (n > 15)) n = 0;
            mText = CompassPoints[n];
            int shift = Align();
            c.drawText(mText, mPoint.x+shift, mPoint.y, mPaint);
        } else {
            super.Draw(c, (float)heading);
        }

    }

    public HeadingObj(Supervisor supervisor) {
        super(supervisor);
        mId = Supervisor.HeadingObject;
        mLabels = Supervisor.mHeadingLabels;
        SetDefaults();
    }
}
