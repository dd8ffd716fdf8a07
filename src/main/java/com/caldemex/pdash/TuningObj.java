/*
 * Draws a 17-column grid of RPM/TPS hit counts read from the supervisor's decoder, with one cell
 * per nonzero count shaded from red toward green as hits approach 30. Draw repaints every cell,
 * then overwrites the most recent cell in yellow. Init must run first, because it sets the cell
 * size.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TuningObj extends GaugeObj {
	static int X_OFFSET = 4;
	static int Y_OFFSET = 2;

	int mWInc;
	int mHInc;
	Rect mBounds;

	public TuningObj(Supervisor sup) {
		super(sup);
		mId = Supervisor.TuningObject;
		mBounds = new Rect();
	}
	@Override
	public void Init() {
		super.Init();
		int height = Supervisor.DefaultYMax;
		int width = Supervisor.DefaultXMax;
		
		mRect.bottom = mPoint.y + height;
		mRect.left = mPoint.x;
		mRect.top = mPoint.y;
		mRect.right = mPoint.x + width;
		
		mWInc = 44;
		mHInc = 14;
		
		mPaint.setTextAlign(Paint.Align.LEFT);
	}

	@Override
	public void Draw(Canvas c, int canvasRotation) {
		if (mShow == false) return;	
				
		// Steps back one slot in IndexList to the latest entry, wrapping to slot 3 when
		// IndexListPos is 0.
		int index = mSupervisor.decoder.IndexListPos - 1;
		if (index < 0) index = 3;
		index = mSupervisor.decoder.IndexList[index];
		
		byte hits = mSupervisor.decoder.RpmTpsHits[index];

		RefreshCells(c);
		
		if (hits != 0) { // have to treat specially to highlight corresponding cell
			// The flat index splits into a row and a column; for example, index 20 gives row 1,
			// column 3.
			int i = index / 17, j = index - (i * 17);
			SelectCell(c, i, j, hits);
		}
	}//Draw()
	
	void DrawCell(Canvas c, int i, int j, byte hits) {

		// Row and column are shifted by one cell, so cell (1, 3) lands at top 30, left 180.
		int top = (i + 1) * mHInc;
		int left = (j + 1) * mWInc;

		top += Y_OFFSET;
		left += X_OFFSET;
		
		int r, g;
		byte threshold = 30;
		// With 15 hits, both green and red come out as 127; at 30 or more hits, red clamps to 0
		// and green to 255.
		g = hits * 255/threshold;
		r = (threshold - hits) * 255 / threshold;
		if (r < 0) r = 0;
		else if (r > 255) r = 255;
		if (g < 0) g = 0;
		else if (g > 255) g = 255;
		
		String sval = String.format("%d", hits);
		mPaint.getTextBounds(sval, 0, sval.length(), mBounds);
		int color = 0xff000000;
		color |= (r << 16) | (g << 8);

		mPaint.setColor(color);
		
		c.drawRect(left + 1, top + 1, left + 1 + mWInc - 2, top + 1 + mHInc - 2, mPaint);

		mPaint.setColor(0xff000000);
		c.drawText(sval, left + (mWInc - mBounds.width()) / 2, top + (mHInc + mBounds.height())/2, mPaint);
	}//DrawCell()

	void RefreshCells(Canvas c) {
		int len = 561; // 17 columns per row
		for (int index = 0; index < len; index++) {
			
			byte hits = mSupervisor.decoder.RpmTpsHits[index];
			if (hits != 0) {
				int i = index / 17, j = index - (i * 17);
				DrawCell(c, i, j, hits);
			}
		}
	}//RefreshCells()

	void SelectCell(Canvas c, int i, int j, byte hits) {

		int top = (i + 1) * mHInc;
		int left = (j + 1) * mWInc;

		top += Y_OFFSET;
		left += X_OFFSET;
		
		String sval = String.format("%d", hits);
		mPaint.getTextBounds(sval, 0, sval.length(), mBounds);

		// The yellow fill marks the latest cell whatever its hit count.
		mPaint.setColor(0xffffff00);
		
		c.drawRect(left + 1, top + 1, left + 1 + mWInc - 2, top + 1 + mHInc - 2, mPaint);

		mPaint.setColor(0xff000000);
		c.drawText(sval, left + ((mWInc - mBounds.width()) / 2), top + (mHInc + mBounds.height())/2, mPaint);
	}//SelectCell()

}
