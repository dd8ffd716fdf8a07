/*
 * Replays a ride log written by Logging on its own thread. The constructor reads the whole stream
 * into memory, saves the starting fuel use and odometer, and reads the version int to pick the
 * byte order. run then walks the records with short sleeps, sending short raw records to the
 * decoder and copying 56-byte GPS records into the Supervisor's gpsFix. threadStart and threadStop
 * save and restore the config and hotel values around a replay, and threadPause and threadResume
 * hold the loop in 200 ms sleeps.
 */
package com.caldemex.pdash;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class Playback extends Thread {

	byte[] bigbuf;
	ByteBuffer bytebuffer;
	Supervisor supervisor;
	private volatile boolean mPaused = false;
	boolean exists;
	volatile boolean mDone = false;
	private float startOdo;
	private float startFuel;

	public Playback(Context context, InputStream fIn, Supervisor sup) {

		supervisor = sup;
		supervisor.mPlaybackThread = this;
		exists = true;
		long filesize = 0;
		supervisor.sConfig.LoadOriginal();
		startFuel = supervisor.hotel.fuel_consumption;
		startOdo = supervisor.hotel.odometer;
		supervisor.decoder.InitUse();
				
		try {
			filesize = fIn.available();
		} catch (IOException e1) {
			exists = false;
		}
        bigbuf = new byte[(int) filesize];
        bytebuffer = ByteBuffer.wrap(bigbuf);
		
		DataInputStream in;
		try {
			in = new DataInputStream (new BufferedInputStream(fIn, 8192));
	        // One read call fills the buffer; on an I/O error exists is cleared and run returns at
	        // once.
	        in.read(bigbuf, 0, (int) filesize);
	        in.close();
		} catch (EOFException e) {
			exists = false;
		} catch (IOException e) {
			exists = false;
		}
		// The leading int is the version, read past here. Logging writes it big-endian, as
		// DataOutputStream does; a value over 1000 means the file was written little-endian, and a
		// null order sets little-endian.
		if (bigbuf.length >= 4 && bytebuffer.getInt() > 1000) bytebuffer.order(null);
	}
	
	/**
	 * Reloads the original config and captures the current fuel use and odometer, which threadStop
	 * writes back.
	 */
	public void threadStart() {
		mDone = false;
		supervisor.sConfig.LoadOriginal();
		startFuel = supervisor.hotel.fuel_consumption;
		startOdo = supervisor.hotel.odometer;
	}
	
	/**
	 * Only mDone is set; the loop sees it at its next check, after any sleep in progress.
	 */
	public void threadStop() {
		mDone = true;
		supervisor.hotel.fuel_consumption = startFuel;
		supervisor.hotel.odometer = startOdo;
		supervisor.sConfig.RestoreOriginal();
	}
	
	public void threadPause() {
		mPaused = true;
	}
	
	public void threadResume() {
		mPaused = false;
	}

	public boolean isPaused() {
		return mPaused;
	}
	
	public void run() {
		
		if (!exists)
			return;
		
	    byte msg[] = new byte[256];
	    int data[] = new int[80];
		boolean fSkipException = true;
	      
		long nused;
		nused = bytebuffer.position();		// past the version
		while ((nused < bigbuf.length) && (!mDone)) {

	  		if (mPaused) {
				try {
					sleep(200);
				} catch (InterruptedException e) {
					continue;
				}
				continue;				
			}

	  		try {
				sleep(20);
			} catch (InterruptedException e) {
			}
	  		
			int mlen = bytebuffer.get() & 0xff;
			nused++;

			// A record running past the buffer ends the replay before the ByteBuffer would
			// underflow.
			if (mlen + nused > bigbuf.length)
				break;

			// A zero length byte is consumed with no payload and no second sleep.
			if (mlen != 0) {
				// Lengths below 12 are decoder messages, e.g. mlen 8 copies 8 bytes into msg and
				// decodes them.
				if (mlen < 12) {
					  bytebuffer.get(msg, 0, mlen);
					  if (supervisor.decoder.Decode(msg, mlen, data, fSkipException) != 0) {
					  }
			      }
				else if (mlen == 56) {
					  supervisor.gpsFix.fields = bytebuffer.getInt();
					  bytebuffer.getInt(); // duplicate copy of fields
					  supervisor.gpsFix.timestamp = bytebuffer.getDouble();
					  supervisor.gpsFix.altitude = bytebuffer.getDouble();
					  supervisor.gpsFix.heading = bytebuffer.getDouble();
					  supervisor.gpsFix.latitude = bytebuffer.getDouble();
					  supervisor.gpsFix.longitude = bytebuffer.getDouble();
					  supervisor.gpsFix.velocity = bytebuffer.getDouble();
				}
				else if (mlen == 12) { // skipped
					  bytebuffer.get(msg, 0, mlen);
			      } else { // unknown
					  bytebuffer.get(msg, 0, mlen);
			      }
	
				nused += mlen;
	
		  		try {
					sleep(20);
				} catch (InterruptedException e) {
				}
		  		
			}
		}

		mDone = true;
		bytebuffer.rewind();
	}
	
}
