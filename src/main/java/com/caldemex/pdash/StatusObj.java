/*
 * Status gauge that decodes a packed flag word into tab-separated messages and draws them one per
 * line. The low byte holds status bits and bits 8 to 12 index the trouble-code table. A negative
 * word is shown as a number instead of messages.
 */
package com.caldemex.pdash;

import android.graphics.Canvas;
import android.graphics.Rect;

public class StatusObj extends GaugeObj
{
	Rect mBounds = new Rect();
	static final int gconSolenoidOut = 0x02;
	static final int gconUserIn = 0x04;
	static final int gconUserOut = 0x01;
	static final int gconStatusCylID = 0x10;
	static final int gconStatusStart = 0x20;
	static final int gconStatusEngineWarm = 0x40;
	static final int gconStatusWEGOWarm = 0x80;
	/**
	 * This mask has two bits: 0x80, shared with gconStatusWEGOWarm, and 0x08. Closed loop is
	 * reported only when both are set.
	 */
	static final int gconClosedLoopMode = 0x88;
	/**
	 * Indexed by the 5-bit code from getStatusString; the 32 entries cover every value that 0x1F
	 * allows. Entry 0 is never shown, because only codes above 0 are looked up.
	 */
	static final String DTCLookup[] = {
		"",
		"P0373 CKP Signal Lost",
		"P1006 Bank Angle Error",
		"P0107 MAP Rationality Fault",
		"P0562 Low Battery Voltage",
		"P0563 High Battery Voltage",
		"P0374 Cylinder ID Fault",
		"P0123 Idle TPS High",
		"P0122 TPS Low",
		"P0123 TPS High",
		"P0134 Front WEGO Low/Open",
		"P0132 Front WEGO High",
		"P0113 IAT High/Open",
		"P0118 ET High/Open",
		"P0505 IAC Low",
		"P0505 IAC High",
		"P0374 Cylinder Sync Lost",
		"P0154 Rear WEGO Low/Open",
		"P0152 Rear WEGO High",
		"P1607 Abnormal Reset",
		"P0602 FLASH Error",
		"P0602 FLASH Error",
		"P0602 FLASH Error",
		"P0602 FLASH Error",
		"P0602 FLASH Error",
		"P0602 FLASH Error",
		"P0602 FLASH Error",
		"P0602 FLASH Error",
		"P0602 FLASH Error",
		"P0602 FLASH Error",
		"P0602 FLASH Error",
		"P0602 FLASH Error"
		};

	public StatusObj(Supervisor supervisor)
	{
		super(supervisor);
		mId = Supervisor.StatusObject;
		mColorId = R.id.tpscolorbut_obj;
		mLabels = new String[2];
		mLabels[0] = "STATUS";
		mLabels[1] = "STATUS";
	}
	
	public void Draw(Canvas c, int statusFlags)
	{
		if(mShow)
		{
			mText = getStatusString(statusFlags);
			// Every appended message ends in a tab, and split drops the trailing empty piece.
			// "Engine Off" on its own has no tab, gives length 1, and takes the single-line path.
			String[] msgs = mText.split("\t");
			int yPos = mPoint.y;
			if(msgs.length > 1)
			{
				// Line height is measured once, from the first message, and used as the step
				// between every line.
				mPaint.getTextBounds(msgs[0], 0, msgs[0].length(), mBounds);
				for(int i = 0; i < msgs.length; i++)
				{
					int adj = Align(msgs[i]);
					c.drawText(msgs[i], mPoint.x+adj, yPos, mPaint);
					yPos += mBounds.height();
				}
			}
			else
			{
				int adj = Align();
				c.drawText(mText, mPoint.x+adj, yPos, mPaint);
			}
		}
	}
	
    /**
     * Returns the offset added to x. Left-justified text is shifted by its extent minus the rect
     * width, centred text by half of that, and any other justification gets 0.
     */
    public int Align(String msg)
	{
		int adj = 0;
		int extent = (int)(mPaint.measureText(msg) + 0.5f); // round
		switch(mJustify)
		{
		case LeftJustified:
			adj = extent - mRect.width();
			break;
		case Centered:
			adj = (extent - mRect.width())/2;
			break;
		}
		return adj;
	}
	
	String getStatusString(int statusFlags)
	{
		String status = "";
		if(statusFlags < 0)
		{
			// Adds 0x10000000 to the negative value, so -5 is shown as 268435451.
			int val = statusFlags + 0x10000000;
			status = String.format("%d", val);
		}
		else if(statusFlags > 0)
		{
			// For example, flags 0x03D0 give dtc 3 and status bits 0xD0. Those bits produce
			// "Engine Warm", then "Open Loop" because 0x08 is clear, then the MAP rationality
			// message.
			int dtc = (statusFlags >> 8) & 0x1F;
			int statusBits = statusFlags & 0xFF;
			
			if((statusBits & gconStatusStart) == gconStatusStart)
				status = "Engine Off";
			else
			{
				if((statusBits & gconStatusCylID) != gconStatusCylID)
					status += "No Cyl ID\t";
				if((statusBits & gconStatusEngineWarm) == gconStatusEngineWarm)
					status += "Engine Warm\t";
				else
					status += "Engine Cold\t";
				if((statusBits & gconStatusWEGOWarm) != gconStatusWEGOWarm)
					status += "WEGO Cold\t";
				if((statusBits & gconClosedLoopMode) == gconClosedLoopMode)
					status += "Closed Loop\t";
				else
					status += "Open Loop\t";
			}
			if(dtc > 0)
			{
				status += DTCLookup[dtc];
				status += '\t';
			}
		}
		return status;
	}
}
