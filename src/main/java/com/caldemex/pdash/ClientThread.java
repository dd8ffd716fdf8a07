package com.caldemex.pdash;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientThread extends Thread {
	
	int mMode;
	int mLastMode;
	/**
	 * These sizes are in characters, three per byte with spaces. EstablishedConnection replaces
	 * them once the spacing of replies is known.
	 */
	int MaxMessageSize = MAX_MESSAGE_SIZE * 3;
	int MinMessageSize = MIN_MESSAGE_SIZE * 3;
	int DTCMessageSize = DTC_MESSAGE_SIZE * 3;

	// Bluetooth variables
    private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket btSocket = null;
	OutputStream outStream = null;
	InputStream inStream = null;

	static final byte MESSAGE_PROMPT = '>';
	static final byte MESSAGE_TERM = 13;
	static final int INBUF_SIZE = 512;
	static final int MAX_MESSAGE_SIZE = 12;
	static final int MIN_MESSAGE_SIZE = 5;
	static final int DTC_MESSAGE_SIZE = 8;

	// Communication Stuff
	byte[] inputBuffer = null;
	Supervisor mSupervisor = null;
	Diagnostics mDiagnostics = null;
	volatile boolean done = false;
	boolean	mError = false;
	boolean mIsOk = false;
	int mRequest = 0;
	int mInOff = 0;
	int mOutOff = 0;
	int mMsgOff = 0;
	/**
	 * One extra slot holds the separator or terminator copied along with each record.
	 */
	byte[] mSampleMsg = new byte[MaxMessageSize + 1];
	int[] mRawBuf = new int[13];
	boolean mGetFirst = false;
	boolean mWasEnabled = true;
		
	// Handler specific to the main thread.
    Handler mHandler = null;
    static final int MONITOR_MODE = 1;
    static final int DIAGNOSTIC_MODE = 2;
    static final int SWITCH_ACQUIRE_MODE = 3;
    static final int ENTERING_DIAGNOSTIC_MODE = 3;
    static final int QUERY_BATTERY = 4;
    static final int QUERY_VIN = 5;
    static final int QUERY_DTCS = 6;
    static final int CLEAR_DTCS = 7;
	static final int INITIALIZING_BLUETOOTH = 0;
	static final int INITIALIZING_SCANTOOL = 1;
    static final int ENTERING_MONITOR_MODE = 2;
    static final int LOGGING_ONLY = 4;
    static final int CUSTOM_MESSAGE = 5;
    static final int BLUETOOTH_DISCOVERY = 6;
    static final int BLUETOOTH_ENABLE_FAILED = 7;
    static final int BLUETOOTH_ADAPTOR_FAILED = 8;
    static final int BLUETOOTH_DEVICE_FAILED = 9;
    static final int BLUETOOTH_SOCKET_FAILED = 10;
    static final int BLUETOOTH_CONNECT_FAILED = 11;
	
    // Debugging
    static final String TAG = "ClientThread";
    
    ClientThread(Handler handler, Supervisor supervisor) {
        mHandler = handler;
        mSupervisor = supervisor;
               
		// Bluetooth address format XX:XX:XX:XX:XX:XX
        mPattern = Pattern.compile("[A-F0-9][A-F0-9]:[A-F0-9][A-F0-9]:[A-F0-9][A-F0-9]:[A-F0-9][A-F0-9]:[A-F0-9][A-F0-9]:[A-F0-9][A-F0-9]");

		inputBuffer = new byte[1024];
        
        SetDefaultMode(mSupervisor.dConfig.mDiagnosticMode);
    }
    
    void SetDiagnostics(Diagnostics diagnostics) {
    	mDiagnostics = diagnostics;
    }
    
    /**
     * len must be at most MaxMessageSize + 1, the size of mSampleMsg. The message is copied out of
     * inputBuffer starting at mMsgOff.
     */
    void SampleReceived(int len, int tag) {
    	byte mCurrBuf[];
   	    	
		ByteBuffer bbuf = ByteBuffer.wrap(inputBuffer, mMsgOff, len);		
		bbuf.get(mSampleMsg, 0, len);
		
		mCurrBuf = mSampleMsg;

 		int bytect = mSupervisor.decoder.Decode(mCurrBuf, len, mRawBuf, false);
		if (bytect != 0) {	
			if (mSupervisor.sConfig.mLogData) {
				// The decoder places the string size in mRawBuf[1], and the logger expects it in
				// slot 2.
				mRawBuf[2] = mRawBuf[1]; // Move the size of the string to tag2
				// The tag byte sets the high bit, puts the tag in bits 4 to 6 and the payload
				// count in the low nibble. For example, tag 4 and bytect 10 give 0x80|0x40|7 =
				// 0xC7.
				mSupervisor.logger.logData(mRawBuf, Logging.TaggedIndicator | tag << 4 | (bytect - 3), 2);
			}
		}
    }
    
    boolean ReadDiagData() {
    	boolean bRet = RetrieveDiagPackets();
    	// Setup next read request
    	if (mGetFirst) {
    		// The two request sets alternate between calls, so each call reads back the reply to
    		// the previous request.
    		WriteString("2A0111121314FFFF\r");        		
    	}
    	else {
    		WriteString("2A01151B1DFFFFFF\r");        		
    	}
    	// Alternate between the two type of messages coming back
    	mGetFirst = !mGetFirst;
    	
    	return bRet;
    }
    
    /**
     * A reply holding several fixed-size records is split into records of MaxMessageSize
     * characters plus one separator each. Replies shorter than one record are only logged.
     */
    boolean RetrieveDiagPackets() {
    	
    	boolean bRet = false;
    	int remaining;
    	int len = 0;
    	// Read through all of the replies
    	if ((len = ReadString(MESSAGE_PROMPT)) >= MaxMessageSize) {
    		ByteBuffer bbuf = ByteBuffer.wrap(inputBuffer, mMsgOff, len);

    		bRet = true;
    		remaining = len;
    		
    		// The loop uses ">" so that a final record with no trailing separator is never read
    		// past the end of the wrapped range.
    		while (remaining > MaxMessageSize) {
    			// Extract
    			bbuf.get(mSampleMsg, 0, MaxMessageSize + 1);
    			// This overwrites the separator copied in, so the decoder sees a zero-terminated
    			// record.
    			mSampleMsg[MaxMessageSize] = 0;
            	
    			int bytect = mSupervisor.decoder.Decode(mSampleMsg, MaxMessageSize, mRawBuf, false);
    			if (bytect != 0) {
    				if (mSupervisor.sConfig.mLogData) {
	    				// The vehicle data tag in SampleReceived's layout, plus the payload count.
	    				int tlen = Logging.TaggedIndicator | Logging.VehicleDataTag << 4 | (bytect - 3);
	    				mRawBuf[2] = mRawBuf[1]; // Move the size of the string to tag2
	    				mSupervisor.logger.logData(mRawBuf, tlen, 2);
	    			}
    			}
    			
    			// Now move to the next packet
    			remaining = remaining - (MaxMessageSize + 1);
    		}
    	}
    	else
    		Log.d(TAG, "Received Small Diag Packet " + len);
    	
    	return bRet;
    }
    
	/**
	 * The write succeeds only while connected and not stopping. The 300 ms pause after each
	 * command gives the scan tool time to start replying before the next read.
	 */
	private boolean WriteString(String message) {
		boolean bRet = false;

		// Make sure the state is still valid
		if (!done && mIsOk && outStream != null) {
			// Get the message bytes and write them to the output stream
			byte[] msgBuffer = message.getBytes();

			// A disconnected stream makes the write throw an IOException
			try {
				outStream.write(msgBuffer);
			} catch (IOException ioe) {
				Log.d(TAG, "WriteString: output stream no longer valid");
				return bRet;
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException ie) {
				Log.d(TAG, "WriteString: Thread sleep Interrupted");
			}
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Marks the error for the acquisition loop and returns -1, so callers testing for "> 0" treat
	 * it as a failure.
	 */
	private int ErrorEpilog(String errMsg) {
		Log.d(TAG, errMsg);
		mError = true;
		// Both offsets reset, so the next read starts at the front of the buffer.
		mInOff = mOutOff = 0;
		return -1;
	}

	/**
	 * Returns the length of the message ending in eos, counting the terminator. A reply to a
	 * command is read until its prompt comes; other reads return the bytes of one batch. It
	 * returns 0 when nothing is read, or -1 on error. The message starts at inputBuffer[mMsgOff].
	 */
	private int ReadString(byte eos) {
		byte dByte;
		int nTries;
		int len = 0;

		boolean GetMsg = eos != 0;
		int nRead = 0;

		// Get the message.
		try {
			if (mIsOk && !done) {
				nTries = 0;
				while (true) {
					if (inStream.available() != 0) {
						// Shove this batch of replies down
						if (mInOff >= INBUF_SIZE && GetMsg) {
							// Compaction only runs once the write offset reaches INBUF_SIZE; the
							// unconsumed bytes from mOutOff up to mInOff move to the front so the
							// next read lands at the start of the 1024-byte array.
							len = mInOff - mOutOff;
							for (int i = 0; i < len; i++) {
								inputBuffer[i] = inputBuffer[mOutOff + i];
							}
							mInOff = len;
							mOutOff = 0;
						}
						try {
							// This read asks for up to INBUF_SIZE bytes starting at mInOff, and
							// never for more than the room left in the buffer.
							nRead = inStream.read(inputBuffer, mInOff,
									Math.min(INBUF_SIZE, inputBuffer.length - mInOff));
						} catch (IndexOutOfBoundsException boundsEx) {
							// The buffer has a problem. It either needs
							// resetting or is full of bad data
							nRead = ErrorEpilog("Bounds Exception @ " + mInOff);
							return nRead;
						}

						if (GetMsg) {
							// Parse the buffer looking for the start \ terminate
							// bytes
							for (int i = 0; i < nRead; i++) {
								// Process the channel data one byte at a time
								dByte = inputBuffer[mInOff++];

								// Detect end of packet depending on sync byte
								if (dByte == eos) {
									// len includes the terminator byte. For example, with mOutOff
									// 10 and the prompt found at index 40, mInOff is 41 and len is
									// 31.
									len = mInOff - mOutOff;
									mMsgOff = mOutOff;
									if (dByte == MESSAGE_TERM) {
										// In monitor mode each carriage-return-terminated line is
										// one sample. Lines outside the configured size range are
										// skipped, but the output offset still moves past them.
										if (len >= MinMessageSize && len <= MaxMessageSize) {
											// The trailing terminator is dropped, so the decoder
											// sees only the message characters.
											SampleReceived(len - 1, Logging.VehicleDataTag);
										}
									}
									mOutOff = mInOff;
									// A prompt ends the reply, so the read returns at once. Bytes
									// after the prompt stay in the buffer, between mOutOff and
									// mInOff.
									if (dByte != MESSAGE_TERM) {
										nRead = len;
										return nRead;
									}
								}
							}
						} else
							mInOff = mOutOff = 0;

						// A reply still without its prompt is read on, while the buffer has room; a
						// monitor batch returns.
						if (eos != MESSAGE_PROMPT || nRead == 0)
							return nRead;
					} else if (GetMsg && !done) {
						// Otherwise go suspend the thread and wait while the
						// streamer
						// picks up new data
						try {
							Thread.sleep(100);
							nTries++;
							// This allows about 1.1 seconds of silence, 11 sleeps of 100 ms,
							// before it is treated as a comms error.
							if (nTries > 10) {
								nRead = ErrorEpilog("Timeout No Data");
								break;
							}
						} catch (InterruptedException ie) {
							nRead = ErrorEpilog("Thread.Sleep() interrupted");
							break;
						}

					} else
						break;
				}
			}
		} catch (IOException ioe) {
			nRead = ErrorEpilog("Error:IOException - Resetting Comms");
		}

		return nRead;
	}

	void AbsorbPending() {
		String cmd = "xx\r";
		if (WriteString(cmd))
			ReadString((byte) 0);
	}

	private boolean RequestBattery() {

		boolean bRet = false;

		// Absorb anything pending to ensure a clean request
		AbsorbPending();

		// ATRV - Get Battery Voltage from Hotel
		if (WriteString("ATRV\r")) {
			int len = ReadString(MESSAGE_PROMPT);
			// The reply must hold more than a couple of characters, excluding the prompt, before
			// it is parsed as a voltage.
			if (len > 3) {
				// len - 1 drops the trailing prompt byte.
				String strVolts = new String(inputBuffer, mMsgOff, len - 1);
				Log.i(TAG, strVolts);
				int index = strVolts.indexOf('V');
				try {
					if (index != -1) {
						// Only the number before the 'V' unit suffix is parsed.
						String sVolts = strVolts.substring(0, index);
						mSupervisor.hotel.battery = Float.parseFloat(sVolts);
					} else
						mSupervisor.hotel.battery = Float.parseFloat(strVolts);
					// Log Battery to file
					if (mSupervisor.logger != null
							&& mSupervisor.sConfig.mLogData) {
						mSupervisor.logger.logBattery(mSupervisor.hotel.battery);
					}

					bRet = true;
				} catch (NumberFormatException nfe) {
					Log.d(TAG, "RequestBattery: Bad Format");
				}
			}

		}

		return bRet;
	}
	
	/**
	 * This uses the same record splitting as RetrieveDiagPackets, with DTCMessageSize. It stops at
	 * the first record the decoder rejects.
	 */
	private void RetrieveDTCs() { 
		/* Parse the received responses */
		int len = ReadString(MESSAGE_PROMPT);
		if (len > DTCMessageSize)
		{
			// Make sure this is a DTC reply
			ByteBuffer bbuf = ByteBuffer.wrap(inputBuffer, mMsgOff, len);
			int remaining = len;
        	
			while (remaining > DTCMessageSize)
			{
				bbuf.get(mSampleMsg, 0, DTCMessageSize + 1);

				int bytect = mSupervisor.decoder.Decode(mSampleMsg, DTCMessageSize, mRawBuf, false);
				if (bytect == 0) {
					Log.d(TAG, "Invalid DTC Message");            			
					break;
				}
            	
				// Now move to the next packet
				remaining = remaining - (DTCMessageSize + 1);
			}
		}
	}
	
	/**
	 * Each header selects one bus target, and the clear command is sent to each in turn. The first
	 * failed step stops the chain, and its status (0 or -1) is returned.
	 */
	int RequestClearDTCs() {
		int status;
		
		// Absorb anything pending to ensure a clean request
		AbsorbPending();
		
		mSupervisor.decoder.mDTCs.clear();
		
		// Set Databus
		String cmd = "ATSH 6C10F0\r";
		// status is 0 when the write fails; otherwise it is ReadString's result.
		if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0)			    		
		{
			cmd = "14\r";
			if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0)
			{
				// Set Databus
				cmd = "ATSH 6C40F0\r";
				if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0)			    		
				{
					cmd = "14\r";
					if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0)
					{
						// Set Databus
						cmd = "ATSH 6C60F0\r";
						if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0)			    		
						{
							cmd = "14\r";
							status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0;
						}
					}
				}
			}
		}
		return status;
	}
	
	/**
	 * Each bus is queried in turn. A failure of a later header or request leaves the status of the
	 * earlier step, so partial results can still report success.
	 */
	int RequestDTCs() {
		int status;
		
		// Absorb anything pending to ensure a clean request
		AbsorbPending();
		
		mSupervisor.decoder.mDTCs.clear();
		
		// Set Databus
		String cmd = "ATSH 6C10F0\r";
		if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0)			    		
		{
            // Request the stored DTCs
			cmd = "1952FF00\r";
			if (WriteString(cmd)) {
				RetrieveDTCs();
			
				// Set Databus
				cmd = "ATSH 6C40F0\r";
				if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0)			    		
				{
					cmd = "1952FF00\r";
					if (WriteString(cmd))
					{
						RetrieveDTCs();
												
						// Set Databus
						cmd = "ATSH 6C60F0\r";
						if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0)			    		
						{
							cmd = "1952FF00\r";
							if (WriteString(cmd))
							{
								RetrieveDTCs();
							}
							else
								status = 0;
						}
					}
					else
						status = 0;
				}
			}
			else
				status = 0;
		}
		return status;
	}
	
	int RequestVIN() {
		 
		 int status;
		 
		 // Absorb anything pending to ensure a clean request
		 AbsorbPending();
		 
		 // Zeroing index 17, just past a 17-character VIN, marks it as not yet received.
		 mSupervisor.decoder.mVIN[17] = 0;
		 
		 // Set Databus
		 String cmd = "ATSH 6C10F0\r";
		 if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0)
         {
             // Request the VIN in three parts
			 cmd = "3C0F\r";
			 if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0) {
				 // status - 2 trims the last two bytes of the reply before decoding.
				 SampleReceived(status - 2, Logging.VehicleDataTag);

				 cmd = "3C10\r";
				 if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0) {
					 SampleReceived(status - 2, Logging.VehicleDataTag);
						 
					 cmd = "3C11\r";
					 if ((status = WriteString(cmd) ? ReadString(MESSAGE_PROMPT) : 0) > 0) {
						 SampleReceived(status - 2, Logging.VehicleDataTag);
					 }
				 }
			 }
		}
        		
		return status;
	}

	boolean EstablishedConnection() {
		boolean bEstablished = false;
		boolean bRet;

		Log.i(TAG, "Flushing Pending Data");

		// Absorb anything pending to ensure a clean request
		AbsorbPending();

		Log.i(TAG, "Flushed Pending Data");

		// Turn off the echo
		bRet = WriteString("ATE0\r") && ReadString(MESSAGE_PROMPT) > 0;
		if (bRet) {
			Log.i(TAG, "Turned Echo Off");

			// Turn off the line feed
			bRet = WriteString("ATL0\r") && ReadString(MESSAGE_PROMPT) > 0;
			if (bRet) {
				Log.i(TAG, "Turned Linefeed Off");

				// Turn off the spaces
				bRet = WriteString("ATS0\r") && ReadString(MESSAGE_PROMPT) > 0;
				if (bRet) {
					// A '?' reply means the spaces are still on
					if (inputBuffer[mMsgOff] == '?') {
						MinMessageSize = 15;
						MaxMessageSize = 36;
						DTCMessageSize = 8 * 3;
						Log.i(TAG, "Spaces On");
					} else {
						MinMessageSize = 10;
						MaxMessageSize = 24;
						DTCMessageSize = 16;
						Log.i(TAG, "Turned Spaces Off");
					}

					// Set the protocol appropriately
					bEstablished = WriteString("ATSP2\r")
							&& ReadString(MESSAGE_PROMPT) > 0;
					if (bEstablished) {
						Log.i(TAG, "Set Protocol");

						// Headers must be on so the decoder can tell which unit sent each message.
						if (bEstablished = WriteString("ATH1\r")
								&& ReadString(MESSAGE_PROMPT) > 0) {
							Log.i(TAG, "Turned Headers On");

							// Allow long responses
							bEstablished = WriteString("ATAL\r")
									&& ReadString(MESSAGE_PROMPT) > 0;
							if (bEstablished) {
								Log.i(TAG, "Enabled Long Responses");

								// Get Initial Battery Reading
								RequestBattery();
								Log.i(TAG, "Requested Battery");

								// Initialize the decoder
								mSupervisor.decoder.InitUse();
							}
						}
					}
				}
			}
		}

		return bEstablished;
	}

	boolean GetVehicleInfo() {
		boolean bRet;
		boolean bSuccess = false;

		// Absorb anything pending to ensure a clean request
		AbsorbPending();

		Log.i(TAG, "Requesting VIN and DTCs");

		// Set Databus
		bRet = WriteString("ATSH 6C10F0\r")
				&& ReadString(MESSAGE_PROMPT) > 0;
		if (bRet) {
			if (RequestVIN() <= 0) {
				Log.d(TAG, "VIN Request Failed");
			} else if (RequestDTCs() <= 0) {
				Log.d(TAG, "DTC Request Failed");
			} else {
				Log.d(TAG, "Retrieved All Vehicle Info");
				bSuccess = true;
			}

		}
		return bSuccess;
	}

	void EnterMonitorMode() {
		if (WriteString("ATMA\r")) {
			Log.d(TAG, "Entered Monitor Mode");
		}
	}

	void EnterDiagMode() {
		if (WriteString("ATSH CC10F1\r")) {
			if (ReadString(MESSAGE_PROMPT) > 0) {
				// Send the first diagnostic data request
				WriteString("2A0111121314FFFF\r");
			}
			Log.d(TAG, "Entered Diagnostic Mode");
		}
	}

	void SwitchAcquireMode() {
		// ENTERING_DIAGNOSTIC_MODE and SWITCH_ACQUIRE_MODE share the value 3.
		mRequest = ENTERING_DIAGNOSTIC_MODE;
	}
	
	// Request the battery voltage
    void GetBattery() {
    	mRequest = QUERY_BATTERY;
	}
	
	// Request the VIN from the C-Bus
    void GetVIN() {
    	mRequest = QUERY_VIN;
	}
    
    void GetDTCs() {
    	mRequest = QUERY_DTCS;
    }
    
    void ClearDTCs() {
    	mRequest = CLEAR_DTCS;
    }

	/**
	 * If mLastMode is neither acquisition mode, no command is sent, but mMode still takes its
	 * value.
	 */
	void EnterPreviousMode(boolean upDialog) {
		AbsorbPending();
		if (mLastMode == ClientThread.DIAGNOSTIC_MODE) {
			if (upDialog)
				mHandler
						.sendEmptyMessage(ClientThread.ENTERING_DIAGNOSTIC_MODE);
			EnterDiagMode();
		} else if (mLastMode == ClientThread.MONITOR_MODE) {
			if (upDialog)
				mHandler.sendEmptyMessage(ClientThread.ENTERING_MONITOR_MODE);
			EnterMonitorMode();
		}
		mMode = mLastMode;
	}
	
	boolean ProcessCurrentMode() {
		boolean bRet = true;
		
		switch (mMode) {
			case ENTERING_DIAGNOSTIC_MODE: 
			{
				// The request is cleared only when it is the one being served, so a newer request
				// is kept.
				if (mMode == mRequest) mRequest = 0;
				// This swaps the modes: the current acquisition mode becomes the one toggled away
				// from, and EnterPreviousMode then enters the other.
				mMode = mLastMode;  
				mLastMode = mLastMode == DIAGNOSTIC_MODE ? MONITOR_MODE : DIAGNOSTIC_MODE;
				EnterPreviousMode(true);
				break;
			}
			case QUERY_VIN:
			{
				if (mMode == mRequest) mRequest = 0;
				// Absorb before doing more
				AbsorbPending();
				if ((bRet = RequestVIN() > 0) && mDiagnostics != null) 
					mDiagnostics.DoUpdate(0);
				
				break;
			}
			case QUERY_BATTERY:
			{
				if (mMode == mRequest) mRequest = 0;
				
				AbsorbPending();
				
				bRet = RequestBattery();
				
				Log.d(TAG, "Querying Battery " + ((bRet) ? "Successful" : "Failed"));				
				break;
			}
			case QUERY_DTCS:
			{
				if (mMode == mRequest) mRequest = 0;
				
				AbsorbPending();
				
				if ((bRet = RequestDTCs() > 0) && mDiagnostics != null) 
					mDiagnostics.DoUpdate(1);
				
				break;
			}
			case CLEAR_DTCS:
			{
				if (mMode == mRequest) mRequest = 0;
				
				AbsorbPending();
				
				bRet = RequestClearDTCs() > 0;
				
				break;
			}
			case MONITOR_MODE:
			{
				mLastMode = mMode;
				ReadString(MESSAGE_TERM);
				break;
			}
			case DIAGNOSTIC_MODE:
			{	
				mLastMode = mMode;
            	
            	ReadDiagData();
            	
            	break;
			}
		}
		
		return bRet;
	}
	
	void SetDefaultMode(boolean diagMode) {
		mMode = (diagMode) ? DIAGNOSTIC_MODE : MONITOR_MODE;
		mLastMode = mMode;
	}
	
	int GetMode() {
		return mMode;
	}	
	
	void Init() {
		mIsOk = StartBluetooth();
	}
	
	void Open() {
		if (mIsOk) {
			// Notify listener that we are now actively trying to connect
			mHandler.sendEmptyMessage(ClientThread.INITIALIZING_SCANTOOL);
	        mIsOk = EstablishedConnection();
		}
	}
	
	void Finish() {
		// Reset the scantool
		if (mIsOk)
			WriteString("ATZ\r");
		
		StopBluetooth();
		
		mIsOk = false;
	}

    void StartAcquisition() {
    	   	
    	// Get local Bluetooth adapter reference
		if (GetBluetoothAdapter())
		{       
			Log.i(TAG, "Starting Acquisition");
			
	        // The loop retries the whole connect sequence until a link is up or the thread is told
	        // to stop.
	        while(!mIsOk && !done) {
				Init();				
				Log.i(TAG, "Initialization Attempted");
	        
				Open();	
				Log.i(TAG, "Open Comms Attempted");
				
				if (mIsOk)
				{
					GetVehicleInfo();
					// Get Current Mode Set up and running
					EnterPreviousMode(true);				
					
					while(!done)
					{
						boolean bProcessed = ProcessCurrentMode();
						// After a one-shot query, stop on failure or resume the acquisition mode
						if (mMode > ENTERING_DIAGNOSTIC_MODE) {
							if (!bProcessed)
								break;
							EnterPreviousMode(false);
						}
				
						if (mRequest != 0)
							mMode = mRequest;

						if (!mError) {
							mSupervisor.mConnected = true;
						}
						else {
							Log.d(TAG, "Detected an error" + ((mIsOk) ? "Ok" : "Fatal"));
							mSupervisor.mConnected = false;
							mError = false;
							if (mIsOk) {
								// A recoverable error triggers a battery query as a liveness check
								// on the next pass.
								mMode = QUERY_BATTERY;
							}
							else
								break;
						}
					}
				}
				// Cleanup if not done and quit prematurely
				if (!done) {
					Log.d(TAG, "Done was triggered, Finishing up");
					Finish();
					try {
						Thread.sleep(3000);
					} catch (InterruptedException ie) {
						Log.d(TAG, "StartAcquisition: Thread sleep Interrupted");
						break;
					}
				}
   			 
	        } // outer while loop
		} // if 
		else mHandler.sendEmptyMessage(ClientThread.BLUETOOTH_ADAPTOR_FAILED);
		
	}
	
    @Override
    public void run() {
    	StartAcquisition();
    	mSupervisor.mConnected = false;
    }

	// Set up the local Bluetooth adapter
    public boolean GetBluetoothAdapter() {
       // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {            
            return false;
        }
        
		mHandler.sendEmptyMessage(ClientThread.INITIALIZING_BLUETOOTH);
		
        Log.i(TAG, "Initializing Bluetooth");

		// Turn on Bluetooth
		if (!mBluetoothAdapter.isEnabled()) {
		    // Enabling the adapter is asynchronous, so the loop polls for about 6 seconds before
		    // giving up.
		    int nTries = 0;
			mBluetoothAdapter.enable();
			while (true) {
				try {
					Thread.sleep(1000);
					nTries++;
					if (nTries > 5) {
						mHandler.sendEmptyMessage(ClientThread.BLUETOOTH_ENABLE_FAILED);
						break;
					}

				} catch (InterruptedException ie) {
					Log.d(TAG, "GetBluetoothAdapter:Sleep Interrupted");
					return false;
				}				
				if (mBluetoothAdapter.isEnabled()) break;
			}
			
			if (!mBluetoothAdapter.isEnabled()) {
				Log.d(TAG, "Failed to enable the Bluetooth Adapter");
				return false;
			}
			
			mBluetoothAdapter.startDiscovery();
			
			try {
				mHandler.sendEmptyMessage(ClientThread.BLUETOOTH_DISCOVERY);
				Thread.sleep(3000);

			} catch (InterruptedException ie) {
				Log.d(TAG, "GetBluetoothAdapter:Sleep Interrupted");
				return false;
			}
        }

        Log.i(TAG, "Bluetooth Initialized");
         
        return true;
	}
	
    private Pattern mPattern;
    
    private boolean ValidAddress(String btAddress) {
    	Matcher matcher = mPattern.matcher(btAddress);
        return matcher.matches();
    }
    
	public void StopBluetooth() {
		// Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }

		// Close the Bluetooth Socket
		if (btSocket != null) {
			try {
				btSocket.close();
				btSocket = null;
			} catch (IOException ioe) {
				Log.d(TAG, "Failed to close the Bluetooth Socket");
			}
		}
	}

	public boolean StartBluetooth() {
        
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        else
        	if (!GetBluetoothAdapter()) return false;
        	
		String btAddress = mSupervisor.sConfig.mBTAddress;
		BluetoothDevice device = null;
		boolean bRet = false;
		btSocket = null;
		
		// The address comes from settings and must match the six-pair pattern before
		// getRemoteDevice is called.
		if (ValidAddress(btAddress)) {		        
			device = mBluetoothAdapter.getRemoteDevice(btAddress);
	        if (device != null) {
	        	// Get a Bluetooth Socket to connect with the given Bluetooth device
				try {
					// createRfcommSocket is reached through reflection so the socket opens on
					// RFCOMM channel 1 directly.
					Method method = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
					btSocket = (BluetoothSocket) method.invoke(device, 1);
	            } catch (NoSuchMethodException ex) {
	                Log.e(this.toString(), "NoSuchMethodException " + ex.getMessage());
	                return false;
	            } catch (IllegalAccessException ex) {
	                Log.e(this.toString(), "IllegalAccessException " + ex.getMessage());
	                return false;
	            } catch (InvocationTargetException ex) {
	                Log.e(this.toString(), "InvocationTargetException " + ex.getMessage());
	                return false;
	            }
				try {
				   	 if (btSocket != null)
		        	 {
				   		 btSocket.connect();
	
						// Get the socket streams
						try {
							inStream = btSocket.getInputStream();
							outStream = btSocket.getOutputStream();
						}
						catch (IOException ioe) {
							Log.d(TAG, "Failed to retrive the I/O streams");
							return false;
						}
						Log.i(TAG, "Connection Complete");
						bRet = true;
		            } 
				    else
				    {  
				    	mHandler.sendEmptyMessage(ClientThread.BLUETOOTH_SOCKET_FAILED);				    	
		            	 return false;
		            }
				    	 
				} catch (IOException ioe) {
					Log.d(TAG, "Failed to connect to the Bluetooth Device");     
					try {
						if (btSocket != null)
						{
							btSocket.close();
							btSocket = null;
						}
					} catch (IOException ioe2) {
						Log.d(TAG, "Failed to close the Bluetooth Socket");
						return false;
					}
					mHandler.sendEmptyMessage(ClientThread.BLUETOOTH_CONNECT_FAILED);
				} catch (NullPointerException npe) {
					Log.d(TAG, "Failed to connect to the Bluetooth Socket");
				}
	        }
	        else
	        	mHandler.sendEmptyMessage(ClientThread.BLUETOOTH_DEVICE_FAILED);
			    
		}	
		else
			mHandler.sendEmptyMessage(ClientThread.BLUETOOTH_DEVICE_FAILED);
		

		return bRet;
	}	
	
	/**
	 * AbsorbPending runs before done is set, because WriteString refuses to send once done is
	 * true.
	 */
	public void stopRunning() {
		Log.i(TAG, "Stopping Bluetooth");
		AbsorbPending();
		done = true;
		mSupervisor.mConnected = false;
		StopBluetooth();
		Log.i(TAG, "Stopped Bluetooth");
	}
	
}
