/*
 * Writes a ride log as a binary stream. enable creates a timestamped .dat file under
 * Downloads/<package>/RideLogs and writes the format version int, the log methods append records,
 * and disable or Finish flushes and closes the file. Each record starts with one byte: below 0x80
 * it is the count of raw bytes that follow, while tagged records set 0x80, put the tag in bits 4-6
 * and the payload length in the low four bits. Every write locks on mOut, so records from
 * different threads do not interleave, and I/O errors while logging are dropped.
 */
package com.caldemex.pdash;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logging  {

	final static String TAG = "Logging";

	final static int BatteryVoltageTag = 0;
	final static int AmbientTempTag = 1;
	final static int AccelerometerTag = 2;
	final static int TimeStampTag = 3;
	final static int VehicleDataTag = 4;
	final static int ChargeLevelTag = 5;
	final static int TaggedIndicator = 0x80;
    final static int TaggedLength = 0x0f;
    final static int TagValue = 0x70;

	final static int DataFormatVersion = 1;

	Context mContext;
	String mFileName;
	DataOutputStream mOut = null;
	boolean mEnabled = false;
	
	public Logging (Context context) {
		mContext = context;
	}
	
	public boolean enable() {
		boolean ret = true;
		
		if (!mEnabled) {
			// The name holds month, day, two-digit year and 12-hour time, with underscores in
			// place of colons.
			SimpleDateFormat date = new SimpleDateFormat("MM-dd-yy'T'hh_mm_ss");
			Date now = new Date();
			String fileName = date.format(now);
			String path = Environment .getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS) + "/" + mContext.getPackageName() + "/RideLogs";
		        File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			mFileName = path + "/" + fileName + ".dat";
			File fo = new File(mFileName);
			// If the file cannot be opened, mEnabled stays false, so a later enable tries again.
			try {
				OutputStream fOut = new FileOutputStream(fo);
				mOut = new DataOutputStream(new BufferedOutputStream(fOut,8192));	    			    			
			} catch (FileNotFoundException e1) {
				return false;
			} 

			synchronized (mOut) {
				try {
					mOut.writeInt(DataFormatVersion);
				} catch (IOException e) {
					return false;
				}
			}
			mEnabled = true;			
		}
		
		return ret;
	}
	
	public void disable() {
	
		// mEnabled is cleared before Finish, so the next enable opens a new file.
		if (mEnabled) {
			mEnabled = false;
			Finish();
		}
	}
	
	/**
	 * For an untagged tag the tag byte is itself the length, e.g. tag 5 writes 5 and then
	 * data[offset] to data[offset+4]; for a tagged byte such as 0x93 only the low four bits, 3,
	 * count. writeByte keeps the low eight bits of each int.
	 */
	public void logData(int[] data, int tag, int offset) {
		
		if (mOut != null) {
			int len = tag;

			if (tag >= TaggedIndicator) {
				len = tag & TaggedLength;
			}
		
			synchronized (mOut) {
				try {
					mOut.writeByte(tag);		    			
	
					for (int ii = 0; ii < len; ii++) {
						mOut.writeByte(data[ii+offset]);
					}
				}
				catch (IOException e) {
				}
			}
		}
	}
	
	public void logBattery(float batt) {
		
		if (mOut != null) {
	
			synchronized (mOut) {
				try {
					// tagged record: tag in bits 4-6, payload length 4 in the low bits
					mOut.writeByte(TaggedIndicator|(BatteryVoltageTag<<4)|4);		    			
					mOut.writeFloat(batt);
				}
				catch (IOException e) {
				}
			}
		}
	
	}
	
	public void logTemperature(float ambient) {
		
		if (mOut != null) {
	
			synchronized (mOut) {
				try {
					// This tag byte is 0x80 | 0x10 | 4 = 0x94.
					mOut.writeByte(TaggedIndicator|(AmbientTempTag<<4)|4);		    			
					mOut.writeFloat(ambient);
				}
				catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * 56 is below 0x80, so it reads as an untagged length: two ints plus six doubles make 8 + 48 =
	 * 56 bytes, which Playback matches with its mlen == 56 case.
	 */
	public void logGPS(GpsFix gpsFix) {
		if (mOut != null) {
			
			synchronized (mOut) {
				try {
					// record length in bytes
					mOut.writeByte(56);
					mOut.writeInt((int)gpsFix.fields);
					mOut.writeInt((int)gpsFix.fields);
					mOut.writeDouble(gpsFix.timestamp);
					mOut.writeDouble(gpsFix.altitude);
					mOut.writeDouble(gpsFix.heading);
					mOut.writeDouble(gpsFix.latitude);
					mOut.writeDouble(gpsFix.longitude);
					mOut.writeDouble(gpsFix.velocity);
				} catch (IOException e) {
				}
			}
		}
	}
	
	public void logCharge(int value) {
		
		if (mOut != null) {
	
			synchronized (mOut) {
				try {
					// The int is widened to a float, which fills the four bytes the low nibble
					// declares; the tag byte is 0xD4.
					mOut.writeByte(TaggedIndicator|(ChargeLevelTag<<4)|4);		    			
					mOut.writeFloat(value);
				}
				catch (IOException e) {
				}
			}
		}
	}
	
	public void flush() {
		
		if (mOut != null) {
			synchronized (mOut) {
				try {
					if (mOut != null)
						mOut.flush();
				}
				catch (IOException e) {
				}
			}
		}
	}
	
	public void Finish() {
		
		if (mOut != null) {
			flush();
			synchronized (mOut) {
				try {
					if (mOut != null) {
						// size() counts every byte written, including the 4-byte version header. The
						// file is deleted when it holds no record.
						int nwritten = mOut.size();
						mOut.close();
						if (nwritten <= 4)
							new File(mFileName).delete();	// a full path, which deleteFile refuses
					}
				}
				catch (IOException e) {
					Log.w(TAG, "Finish() I/O Exception");
				}
			}
		}
	}
}
