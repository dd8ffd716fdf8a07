/*
 * Records 16-bit mono audio from the microphone at 11025 Hz on its own thread and keeps mSPLValue
 * updated with the calibrated dB level of each buffer read. start_engine creates the recorder and
 * starts the thread. stop_engine clears isRunning and releases the recorder, while readers poll
 * mSPLValue.
 */
package com.caldemex.pdash;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.math.BigDecimal;

/*
 * Thread for recording, calculating sound pressure
 */
public class SPLEngine extends Thread
{
	private static final int FREQUENCY = 11025;
	private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static int DataResolution = 15;	// depends on encoding
	/**
	 * 2^30, the square of the 15-bit full-scale sample, so the mean square comes out in units of
	 * full scale.
	 */
	private static double Normalizer = 1 << (DataResolution*2);
	public static final int MAXdB = 93;

	// Calibration offset in dB
	private static final int CALIB_DEFAULT = 96;

	private int BUFFSIZE;
	public volatile boolean isRunning = false;	
	AudioRecord recordInstance = null;
	public double mSPLValue;
	int minBufSize;

	public SPLEngine()
	{
		mSPLValue = 0;
		minBufSize = 0;
		// 2205 samples, a fifth of a second at 11025 Hz.
		BUFFSIZE = FREQUENCY/5;	// 0.2 sec
		isRunning = false;
		recordInstance = null;		
	}

	public void start_engine()
	{
		if (recordInstance == null) {		
			minBufSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING);
			if ((BUFFSIZE) > minBufSize)
				minBufSize = BUFFSIZE;			 
			// minBufSize is used as a count of 16-bit samples, so the recorder buffer in bytes is
			// twice it, one read of tempBuffer.
			recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL, ENCODING, minBufSize * 2);            
		}			
		if (recordInstance != null && isRunning == false) {
			isRunning = true;  
			start();            
		}
	}

	public void stop_engine()
	{        
		if (recordInstance!=null) {
			isRunning=false;
			recordInstance.stop();
			recordInstance.release();
			recordInstance=null;            
		}		
	}	
	@Override
	public void run()
	{	
		int nread = 0;		
		try
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);            	            
			recordInstance.startRecording();            
			short[] tempBuffer = new short[minBufSize];
			while (isRunning) {

				nread = recordInstance.read(tempBuffer, 0, minBufSize);
				if (nread != 0) {
					double sumOfSquares = 0;
					for(int i=0; i<nread; ++i) {
						// Each product is at most 32768 squared, 2^30, which fits in an int.
						sumOfSquares += (double) (tempBuffer[i] * tempBuffer[i]);
					}
					sumOfSquares /= Normalizer;
					double avgSqr = sumOfSquares / nread;
					// RMS in dB relative to full scale plus the calibration offset; a full-scale
					// RMS reads 96, and silence, which has no log, reads 0.
					mSPLValue = (avgSqr > 0) ? 20 * Math.log10(Math.sqrt(avgSqr)) + CALIB_DEFAULT : 0;
				}
			}

			recordInstance.stop();        	
		}	
		catch (Exception e)
		{
		}
	}

	public double round(double d, int decimal)
	{
		// Going through the decimal string rounds the value as printed, e.g. round(2.345, 2) gives
		// 2.35 with halves rounded up.
		return new BigDecimal(Double.toString(d)).setScale(decimal, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
