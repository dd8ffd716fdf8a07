/*
 * Acts as the central coordinator of a dashboard display: it owns the vehicle data holders (Hotel,
 * DiagData, GpsFix), builds every gauge, and draws each one from those holders onto a canvas
 * scaled from an 800x480 design layout. It also installs, verifies and loads skin files from a
 * skin directory, one subtree per screen orientation; a loaded skin drives DisplayConfig and the
 * gauge settings. A license key tied to the Bluetooth address decides whether a time-limited demo
 * applies, and skin files carry a SkinId line holding an MD5 hash of their name, that address and
 * a CRC-32 of their content. The constructor runs the setup in a fixed order: CRC table and
 * orientation first, then default archives, gauges, display config, the license check and, last,
 * loading the active skin.
 */
package com.caldemex.pdash;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Supervisor {
	
	/**
	 * Parsed file of the currently loaded skin; stays null until LoadNextSkin finds a usable skin,
	 * and SaveConfiguration writes display settings back into it only when it is set.
	 */
	ConfigFile mConfigFile = null;
	
	boolean mIgnoreMessages = false;
	static final String TAG="Supervisor";
	/**
	 * Serves both as the "no CRC" result and as the initial CRC-32 register value: -1 is all ones,
	 * which is the register seed the GetCRC loop expects.
	 */
	static final int BadCRC = -1;
	
	Paint mPaint = new Paint();
	/**
	 * Strip to paint black right of the layout when a landscape screen is wider than the scaled
	 * 800-unit design; null when no such strip is needed.
	 */
	Rect mRect = null;
	/**
	 * Factors from the 800x480 design coordinates to device pixels, set by setOrientation.
	 */
	float mXScale = 1, mYScale = 1;
	boolean mNeedScaling = false;
	
	/**
	 * Design-space size of a landscape layout; portrait swaps the two values when scaling.
	 */
	static final int DefaultXMax = 800;
	static final int DefaultYMax = 480;
	static final int PORTRAIT_MODE = 0;
	static final int LANDSCAPE_MODE  = 1;
	
	//Android device dimensions
	float mCanvasWidth, mCanvasHeight;
	/**
	 * Holds PORTRAIT_MODE or LANDSCAPE_MODE and selects the skins-port or skins-land subtree.
	 */
	int mOrientation;
	
    //Skin configuration
    String mSkinDir;
    /**
     * Entries have the form "skinDirectory/file.skin", relative to the orientation parent
     * directory; the part before the slash is what mActiveSkin and mNotChecked compare against.
     */
    ArrayList<String> mSkins = new ArrayList<String>();
    /**
     * Index into mSkins of the skin now loaded or about to be loaded.
     */
    int mSkinIndex = 0;
    Bitmap mBackgroundBitmap;
    int mBackgroundColor;
    
    //Skin archives found in the skin directory
    String mArchives[];
    
	/**
	 * Each label pair is indexed by unit system: element 0 holds the metric label, element 1 the
	 * imperial one.
	 */
	static final String mSpeedLabels[] = {"km/h", "mph"};
	static final String mRPMLabels[] = {"RPM", "RPM"};
    static final String mFuelEconLabels[] = {"l/100km", "mi/gal"};
    static final String mDistanceLabels[] = {"km", "mi"};
    static final String mAltitudeLabels[] = {"m", "ft"};
    static final String mTempLabels[] = {"\u00B0C","\u00B0F"};
    static final String mSoundLabels[] = {"dB", "dB"};
    static final String mBatteryLabels[] = {"V", "V"};
    static final String mGearLabels[] = {"Gear", "Gear"};
    static final String mAnalogHeadingLabels[] = {"W", "W"};
    static final String mCapacityLabels[] = {"l", "gal"};
    static final String mHeadingLabels[] = {"\u00B0", "\u00B0"};
    
    //Position definitions
    static final int SpeedObject = 0;
    static final int AnalogSpeedObject = 1;
    static final int RPMObject = 2;
    static final int AltitudeObject = 3;
    static final int FuelDTEObject = 4;
    static final int FuelEconObject = 5;
    static final int FuelInstObject = 6;
    static final int FuelLeftObject = 7; 
    static final int BatteryObject = 8;
    static final int CoolantTempObject = 9;
    static final int TempObject = 10;
    static final int SLMObject = 11;
    static final int ClockObject = 12;
    static final int GearObject = 13;
    static final int OdometerObject = 14;
    static final int TripOdoObject = 15;
    static final int FuelObject = 16;
    static final int AnalogFuelObject = 17;
    static final int AnalogHeadingObject = 18;
    static final int HeadingObject = 19;
    static final int GPSSpeedObject = 20;
    static final int RPMMeterObject = 21;
    static final int AnalogRPMMeterObject = 22;
    static final int AnalogCoolantTempObject = 23;
    static final int AnalogBatteryVoltageObject = 24;
    static final int ChargeObject = 25;
    static final int RadarAlertObject = 26; 
    static final int TuningObject = 27;
    static final int StatusObject = 28; 
    static final int AFRObject = 29;
    static final int IACObject = 30;
    static final int IATObject = 31;
    static final int MAPObject = 32;
    static final int PressureObject = 33;
    static final int TPSObject = 34;
    static final int AdvanceFrontObject = 35;
    static final int AdvanceRearObject = 36;
    static final int BLMFrontObject = 37;
    static final int BLMRearObject = 38;
    static final int InjPWFrontObject = 39;
    static final int InjPWRearObject = 40;
    static final int WEGOFrontObject = 41;
    static final int WEGORearObject = 42;
    static final int AnalogTPSObject = 43;
    static final int AnalogMAPObject = 44;
    static final int AnalogAFRObject = 45;
    static final int AnalogIACObject = 46;
    static final int AnalogIATObject = 47;
    static final int AnalogAdvanceFrontObject = 48;
    static final int AnalogAdvanceRearObject = 49;
    static final int AnalogBLMFrontObject = 50;
    static final int AnalogBLMRearObject = 51;
    static final int AnalogInjPWFrontObject = 52;
    static final int AnalogInjPWRearObject = 53;
    static final int AnalogWEGOFrontObject = 54;
    static final int AnalogWEGORearObject = 55;
    /**
     * The object constants double as slots in mGauges; LastObject is the array length, so a new
     * gauge needs a constant below it and LastObject raised to match.
     */
    static final int LastObject = 56;
    
    static final int LOCATION_GPS_DEVICE_LATLONG_SET = (1 << 4);
    static final int LOCATION_GPS_DEVICE_ALTITUDE_SET = (1 << 0);
    static final int LOCATION_GPS_DEVICE_SPEED_SET = (1 << 1);
    static final int LOCATION_GPS_DEVICE_TRACK_SET = (1 << 2);
	static final int LOCATION_GPS_DEVICE_TIME_SET = (1 << 5);
	
    //Demo mode
    boolean mDemoMode = true;
    /**
     * While set, CheckSkinId accepts every skin with a CRC of 0 without reading the file.
     */
    boolean mNoVerify = true;
	/**
	 * Demo run limit in uptime milliseconds, compared in CheckDemoMode against mStartTime.
	 */
	static final long MaxDemoTime = 600000; //10 minutes
	
	boolean mLowLight, mLightingChanged;
	
	//Vehicle data objects
	Hotel hotel;
	DiagData diagData;
	GpsFix gpsFix;
	GearConfig gConfig;
	HDDecoder decoder;
    String mBluetoothDevice;
    
    //Automatic dimming
    boolean mAutoDim;
    
	public FuelMeterObj mFuelGauge;
	public AltitudeObj mAltitudeGauge;
	public FuelDTEObj mFuelDTEGauge;
	public FuelEconomyObj mFuelEconGauge;
	private FuelInstantObj mFuelInstGauge;
	private FuelLeftObj mFuelLeftGauge;
	private RPMMeterObj mRPMMeterGauge;
	public SpeedObj mSpeedGauge;
	public RPMObj mRPMGauge;
	public TripOdometerObj mTripOdoGauge;
	private OdometerObj mOdometerGauge;
	private HeadingObj mHeadingGauge;
	private AnalogHeadingObj mAnalogHeadingGauge;
	public GearObj mGearGauge;
	private CoolantTempObj mCoolantTempGauge;
	public BatteryVoltageObj mBatteryGauge;
	private AmbientTempObj mAmbientTempGauge;
	private SLMObj mSoundLevelGauge;
	private ClockObj mClockGauge;
    
	GaugeObj[] mGauges;
    
	private AnalogSpeedObj mAnalogSpeedGauge;
	public AnalogFuelMeterObj mAnalogFuelGauge;
	private AnalogRPMObj mAnalogRPMMeterGauge;
	private AnalogBatteryLevelObj mChargeGauge;
	private AnalogBatteryVoltageObj mAnalogBatteryVoltageGauge;
	private AnalogCoolantTempObj mAnalogCoolantTempGauge;
	
	public RadarAlertObj mRadarAlertGauge;
	
	private TuningObj mTuningGauge;
	public AFRObj mAFRGauge;
	public AdvanceObj mAdvanceFrontGauge;
	public AdvanceObj mAdvanceRearGauge;
	public BLMObj mBLMFrontGauge;
	public BLMObj mBLMRearGauge;
	public IACObj mIACGauge;
	public MAPObj mMAPGauge;
	public PressureObj mPressureGauge;
	public InjPWObj mInjPWFrontGauge;
	public InjPWObj mInjPWRearGauge;
	public IATObj mIATGauge;
	public StatusObj mStatusGauge;
	public TPSObj mTPSGauge;
	public WEGOObj mWEGOFrontGauge;
	public WEGOObj mWEGORearGauge;
	private GPSSpeedObj mGPSSpeedGauge;
	
	private AnalogTPSObj mAnalogTPSGauge;
	private AnalogMAPObj mAnalogMAPGauge;
	private AnalogAFRObj mAnalogAFRGauge;
	private AnalogIACObj mAnalogIACGauge;
	private AnalogIATObj mAnalogIATGauge;
	private AnalogAdvanceObj mAnalogAdvanceFrontGauge;
	private AnalogAdvanceObj mAnalogAdvanceRearGauge;
	private AnalogBLMObj mAnalogBLMFrontGauge;
	private AnalogBLMObj mAnalogBLMRearGauge;
	private AnalogInjPWObj mAnalogInjPWFrontGauge;
	private AnalogInjPWObj mAnalogInjPWRearGauge;
	private AnalogWEGOObj mAnalogWEGOFrontGauge;
	private AnalogWEGOObj mAnalogWEGORearGauge;
	
    boolean mConnected;
	public IndicatorObj mLowFuelIndicator;
	public IndicatorObj mABSIndicator;
	public IndicatorObj mDiagnosticModeIndicator;
	public IndicatorObj mConnectionIndicator;
	IndicatorsObj mIndicatorsObj;
	
	ShiftLightsObj mShiftLightsObj;
	
    ClientThread mSerialThread;
    Playback mPlaybackThread;
    public Vector<TextObj> mTextObjs;
    boolean mIsModified;
	SystemConfig sConfig;
	DisplayConfig dConfig;
	Logging logger;
	Context mContext;

	TextToSpeech mTts;

	SPLEngine mEngine;
	
	/**
	 * Keys are skin directory names that LoadNextSkin steps over; only containsKey is consulted
	 * here, so the values are unused in this class.
	 */
	Map<String, Integer> mNotChecked = new HashMap<String, Integer>();
	
	double gpsPrevLat;
	double gpsPrevLon;
	
    //CRC32
    int crc32_table[] = new int[256]; 

    //CRC and skin validation key
    private static final String keymagic = "Itwasthebestoftimes.Itwastheworstoftimes.";
    private static final String skinmagic = "Marleywasdeadtobeginwith.";
    
	/**
	 * The setup order matters: the CRC table must exist before InstallDefaultArchives hashes
	 * skins, gauges must exist before PrepareSkins calls SetDefaults and InitGauges, and sConfig
	 * must exist before CheckLicenseKey and GetSkinList read its saved address, key and active
	 * skin.
	 */
	Supervisor(Context c, String skinDir) {
		int canvasWidth, canvasHeight;
	    Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    SharedPreferences aPrefs = c.getSharedPreferences("pdash", Context.MODE_PRIVATE);
	    BluetoothAdapter bta;
	    
	    canvasWidth = display.getWidth();
	    canvasHeight = display.getHeight();
	    
	    mContext = c;
	    mSkinDir = skinDir;
	    
		//Create the objects
	    hotel = new Hotel();
	    diagData = new DiagData();
	    gpsFix = new GpsFix();
	    gConfig = new GearConfig(aPrefs);
		
	    decoder = new HDDecoder(hotel, diagData, gConfig);
	    
		//Check for Bluetooth device
	    bta = BluetoothAdapter.getDefaultAdapter();
	    if(bta != null) { 
	    	mBluetoothDevice = bta.getAddress();
	    } else {
	    	mBluetoothDevice = "00:00:00:00:00:00";
	    }
	    
	    // Filled here because GetCRC, called through InstallDefaultArchives, looks bytes up in
	    // this table.
	    InitCRC32Table();
	    
	    mAutoDim = true;
	    
	    //Set layout from the display size
	    setOrientation(canvasWidth, canvasHeight);
	    
	    // Lists the zip archives already in the skin directory, independent of orientation.
	    GetArchiveList();

	    logger = new Logging(c);
	    
		sConfig = new SystemConfig(aPrefs, this);
		// Unpacks the bundled skins that are not yet on disk and stamps them with a SkinId for
		// this device.
		InstallDefaultArchives();
		
		mGauges = new GaugeObj[LastObject];
		// Needs mGauges allocated just above, since it stores each gauge in its slot.
		CreateGauges();
	
		dConfig = new DisplayConfig(aPrefs, this);

		//Create the SPL engine
		mEngine = new SPLEngine();
		
		mConnected = false;
		mIsModified = false;
		mLowLight = false;
		mLightingChanged = false;
		gpsPrevLat = 0;
		gpsPrevLon = 0;

		// Runs after sConfig is built because it reads the stored Bluetooth address and key from
		// it.
		CheckLicenseKey();
		
		//Load initial skins
		PrepareSkins();
	}
	/**
	 * Persists trip data, display settings and gearing; when isFinish is passed through to
	 * SystemConfig its effect is decided there. The skin file is also rewritten when one is
	 * loaded.
	 */
	public void SaveConfiguration(boolean isFinish) {
		sConfig.SaveConfiguration(hotel.odometer, hotel.fuel_consumption, isFinish);
		dConfig.SaveConfiguration();
		gConfig.SaveConfiguration(); //gearing
		
		if(mConfigFile != null) {
			dConfig.SaveConfiguration(mConfigFile);
		}
	}
	public void VehicleAdjustment() {
		sConfig.VehicleAdjustment(hotel.odometer, hotel.fuel_consumption);
	}	
	/**
	 * Returns the uppercase hex MD5 of string followed by key, always left-padded to 32 digits; if
	 * MD5 is unavailable or the digest cannot be built, the input string comes back unchanged.
	 */
	private static String makeHash(String string, String key)
	{
		try
		{
			// Create the message digest object.
			MessageDigest m = MessageDigest.getInstance("MD5");
			String complete = string + key;
			// Update the message digest object with the string.
			m.update(complete.getBytes(), 0, complete.length());
		
			// Get the digest of string + key
			BigInteger bi = null;
			try {
				bi = new BigInteger(1,m.digest());
			} catch (NullPointerException e) {
				return string;
			}
			
			try {
				if (bi != null)
				{
					// Convert the digest to hex.
					string = bi.toString(16);
					// BigInteger drops leading zeros, so a digest starting with byte 0x00 prints
					// as 30 hex digits; nZeros is then 2, the loop adds one more "0" to the first,
					// and two zeros restore the 32-digit width.
					int nZeros =  32 - string.length();
					if(nZeros > 0) {
						String zeroString = "0";
						for(int i = 0; i < nZeros - 1; i++) {
							zeroString += "0";
						}
						string = zeroString + string;
					}
				
					//Finally make it upper-case
					string = string.toUpperCase();
				}
			} catch (NullPointerException e) {
				
			}
		}
		catch (NoSuchAlgorithmException nsae)
		{
			// Just leave the string as is.
		}
		return string;

	}
	
    /**
     * Starts in demo mode and leaves it only if the saved address has the 17-character colon form,
     * the key is 32 characters, and the key equals, ignoring case, makeHash of the address with
     * keymagic.
     */
    public void CheckLicenseKey() {
    	String licensekey;
		mDemoMode = true;
		if(sConfig.mBTAddress.length() == 17 && sConfig.mKey.length() == 32) {
			licensekey = makeHash(sConfig.mBTAddress, keymagic);
			if(sConfig.mKey.compareToIgnoreCase(licensekey) == 0) {
				mDemoMode = false;
			}
		}
    }
	public void SetTts(TextToSpeech tts) {
		mTts = tts;
	}
    /**
     * QUEUE_FLUSH drops any speech still queued, so only the latest message is heard; the call
     * does nothing until SetTts has supplied an engine.
     */
    public void Say(String dialogString) {
    	if(mTts != null) {
    		mTts.speak(dialogString, TextToSpeech.QUEUE_FLUSH, null);
    	}
    }	
	public void SetSerialThread(ClientThread serialThread) {
		mSerialThread = serialThread;
	}
	/**
	 * A Java thread cannot be started twice, so a finished engine is replaced with a new instance
	 * before start_engine.
	 */
	public void startSLM() {
		//Recreate the engine if its thread has finished
		if(mEngine.getState() == Thread.State.TERMINATED) {
			mEngine = new SPLEngine();
		}
		mEngine.start_engine();
	}
	/**
	 * Blocks until the engine thread ends, so a following startSLM sees TERMINATED and builds a
	 * fresh engine.
	 */
	public void stopSLM() {
		//Halt engine
		mEngine.stop_engine();
		
		//Wait for thread here
		boolean retry = true;
		
		// join can be interrupted; the loop keeps waiting so the method never returns while the
		// engine thread is still running.
		while(retry) {
			try {
				mEngine.join();
				retry = false;
			} catch (InterruptedException e) {
				//Well, let's try again
			}
		}
		mEngine.mSPLValue = 0;	// a stopped engine hears nothing
	}
	/**
	 * Creates every gauge with a back reference to this supervisor and registers it in mGauges by
	 * its slot constant; the text object list and the indicator and shift-light objects are
	 * created last.
	 */
	private void CreateGauges() {
		
		mFuelEconGauge = new FuelEconomyObj(this);
		mFuelInstGauge = new FuelInstantObj(this);
		mFuelLeftGauge = new FuelLeftObj(this);
		mFuelDTEGauge = new FuelDTEObj(this);
		mAltitudeGauge = new AltitudeObj(this);
		mAmbientTempGauge = new AmbientTempObj(this);
		mSoundLevelGauge = new SLMObj(this);
		mClockGauge = new ClockObj(this);
		mGearGauge = new GearObj(this);
		mBatteryGauge = new BatteryVoltageObj(this);	
		mCoolantTempGauge = new CoolantTempObj(this);
		mTripOdoGauge = new TripOdometerObj(this);
		mOdometerGauge = new OdometerObj(this);
		mAnalogHeadingGauge = new AnalogHeadingObj(this);
		mHeadingGauge = new HeadingObj(this);
		mChargeGauge = new AnalogBatteryLevelObj(this);
		mAnalogSpeedGauge = new AnalogSpeedObj(this);
		mAnalogRPMMeterGauge = new AnalogRPMObj(this);
		mAnalogCoolantTempGauge = new AnalogCoolantTempObj(this);
		mAnalogBatteryVoltageGauge = new AnalogBatteryVoltageObj(this);
		mAnalogFuelGauge = new AnalogFuelMeterObj(this);
		mSpeedGauge = new SpeedObj(this);
		mRPMGauge = new RPMObj(this);
		mRPMMeterGauge = new RPMMeterObj(this);
		mFuelGauge = new FuelMeterObj(this);
		mRadarAlertGauge = new RadarAlertObj(this);
		mTuningGauge = new TuningObj(this);
		mAFRGauge = new AFRObj(this);
		mIACGauge = new IACObj(this);
		mIATGauge = new IATObj(this);
		mMAPGauge = new MAPObj(this);
		mPressureGauge = new PressureObj(this);
		mTPSGauge = new TPSObj(this);
		mStatusGauge = new StatusObj(this);
		mAdvanceFrontGauge = new AdvanceObj(this);
		// Classes used for both a front and a rear gauge are told their slot here, which is how
		// two instances of the same class tell themselves apart.
		mAdvanceFrontGauge.SetPosition(AdvanceFrontObject);
		mAdvanceRearGauge = new AdvanceObj(this);
		mAdvanceRearGauge.SetPosition(AdvanceRearObject);
		mBLMFrontGauge = new BLMObj(this);
		mBLMFrontGauge.SetPosition(BLMFrontObject);
		mBLMRearGauge = new BLMObj(this);
		mBLMRearGauge.SetPosition(BLMRearObject);
		mInjPWFrontGauge = new InjPWObj(this);
		mInjPWFrontGauge.SetPosition(InjPWFrontObject);
		mInjPWRearGauge = new InjPWObj(this);
		mInjPWRearGauge.SetPosition(InjPWRearObject);
		mWEGOFrontGauge = new WEGOObj(this);
		mWEGOFrontGauge.SetPosition(WEGOFrontObject);
		mWEGORearGauge = new WEGOObj(this);
		mWEGORearGauge.SetPosition(WEGORearObject);
		mAnalogTPSGauge = new AnalogTPSObj(this);
		mAnalogMAPGauge = new AnalogMAPObj(this);
		mAnalogAFRGauge = new AnalogAFRObj(this);
		mAnalogIACGauge = new AnalogIACObj(this);
		mAnalogIATGauge = new AnalogIATObj(this);
		mAnalogAdvanceFrontGauge = new AnalogAdvanceObj(this);
		mAnalogAdvanceFrontGauge.SetPosition(AnalogAdvanceFrontObject);
		mAnalogAdvanceRearGauge = new AnalogAdvanceObj(this);
		mAnalogAdvanceRearGauge.SetPosition(AnalogAdvanceRearObject);
		mAnalogBLMFrontGauge = new AnalogBLMObj(this);
		mAnalogBLMFrontGauge.SetPosition(AnalogBLMFrontObject);
		mAnalogBLMRearGauge = new AnalogBLMObj(this);
		mAnalogBLMRearGauge.SetPosition(AnalogBLMRearObject);
		mAnalogInjPWFrontGauge = new AnalogInjPWObj(this);
		mAnalogInjPWFrontGauge.SetPosition(AnalogInjPWFrontObject);
		mAnalogInjPWRearGauge = new AnalogInjPWObj(this);
		mAnalogInjPWRearGauge.SetPosition(AnalogInjPWRearObject);
		mAnalogWEGOFrontGauge = new AnalogWEGOObj(this);
		mAnalogWEGOFrontGauge.SetPosition(AnalogWEGOFrontObject);
		mAnalogWEGORearGauge = new AnalogWEGOObj(this);
		mAnalogWEGORearGauge.SetPosition(AnalogWEGORearObject);
		mGPSSpeedGauge = new GPSSpeedObj(this);
		
		// Each slot from 0 to LastObject - 1 receives a gauge below, so the null checks in
		// InitGauges and SetDefaults never skip a slot in this set-up.
		mGauges[FuelEconObject] = mFuelEconGauge;
		mGauges[FuelInstObject] = mFuelInstGauge;
		mGauges[FuelLeftObject] = mFuelLeftGauge;
		mGauges[FuelDTEObject] = mFuelDTEGauge;
		mGauges[AltitudeObject] = mAltitudeGauge;
		mGauges[TempObject] = mAmbientTempGauge;
		mGauges[SLMObject] = mSoundLevelGauge;
		mGauges[ClockObject] = mClockGauge;
		mGauges[GearObject] = mGearGauge;
		mGauges[BatteryObject] = mBatteryGauge;
		mGauges[CoolantTempObject] = mCoolantTempGauge;
		mGauges[TripOdoObject] = mTripOdoGauge;
		mGauges[OdometerObject] = mOdometerGauge;
		mGauges[AnalogHeadingObject] = mAnalogHeadingGauge;
		mGauges[HeadingObject] = mHeadingGauge;
		mGauges[ChargeObject] = mChargeGauge;
		mGauges[AnalogSpeedObject] = mAnalogSpeedGauge;
		mGauges[AnalogRPMMeterObject] = mAnalogRPMMeterGauge;
		mGauges[AnalogFuelObject] = mAnalogFuelGauge;
		mGauges[AnalogCoolantTempObject] = mAnalogCoolantTempGauge;
		mGauges[AnalogBatteryVoltageObject] = mAnalogBatteryVoltageGauge;
		mGauges[SpeedObject] = mSpeedGauge;
		mGauges[RPMObject] = mRPMGauge;
		mGauges[RPMMeterObject] = mRPMMeterGauge;
		mGauges[FuelObject] = mFuelGauge;
		mGauges[RadarAlertObject] = mRadarAlertGauge;
		mGauges[TuningObject] = mTuningGauge;
		mGauges[AFRObject] = mAFRGauge;
		mGauges[IACObject] = mIACGauge;
		mGauges[IATObject] = mIATGauge;
		mGauges[MAPObject] = mMAPGauge;
		mGauges[PressureObject] = mPressureGauge;
		mGauges[TPSObject] = mTPSGauge;
		mGauges[StatusObject] = mStatusGauge;
		mGauges[AdvanceFrontObject] = mAdvanceFrontGauge;
		mGauges[AdvanceRearObject] = mAdvanceRearGauge;
		mGauges[BLMFrontObject] = mBLMFrontGauge;
		mGauges[BLMRearObject] = mBLMRearGauge;
		mGauges[InjPWFrontObject] = mInjPWFrontGauge;
		mGauges[InjPWRearObject] = mInjPWRearGauge;
		mGauges[WEGOFrontObject] = mWEGOFrontGauge;
		mGauges[WEGORearObject] = mWEGORearGauge;
		mGauges[AnalogTPSObject] = mAnalogTPSGauge;
		mGauges[AnalogMAPObject] = mAnalogMAPGauge;
		mGauges[AnalogAFRObject] = mAnalogAFRGauge;
		mGauges[AnalogIACObject] = mAnalogIACGauge;
		mGauges[AnalogIATObject] = mAnalogIATGauge;
		mGauges[AnalogAdvanceFrontObject] = mAnalogAdvanceFrontGauge;
		mGauges[AnalogAdvanceRearObject] = mAnalogAdvanceRearGauge;
		mGauges[AnalogBLMFrontObject] = mAnalogBLMFrontGauge;
		mGauges[AnalogBLMRearObject] = mAnalogBLMRearGauge;
		mGauges[AnalogInjPWFrontObject] = mAnalogInjPWFrontGauge;
		mGauges[AnalogInjPWRearObject] = mAnalogInjPWRearGauge;
		mGauges[AnalogWEGOFrontObject] = mAnalogWEGOFrontGauge;
		mGauges[AnalogWEGORearObject] = mAnalogWEGORearGauge;
		mGauges[GPSSpeedObject] = mGPSSpeedGauge;
		
		mIndicatorsObj = new IndicatorsObj(this);
		mShiftLightsObj = new ShiftLightsObj(this);
		mTextObjs = new Vector<TextObj>();

	}
	/**
	 * Runs after a skin's configuration is loaded, so each gauge, text object, indicator and shift
	 * light starts from the values that skin supplied.
	 */
	public void InitGauges() {
    	int i;
    	
    	for(i = 0; i < LastObject; i++) {
    		if(mGauges[i] != null) {
    			mGauges[i].Init();
    		} 		
    	}
    	for(i = 0; i < mTextObjs.size(); i++) {
    		mTextObjs.get(i).Init();
    	}
    	mIndicatorsObj.Init();
    	mShiftLightsObj.Init();
    }
	/**
	 * Resets everything a skin can set before a new skin is read, so settings from the previous
	 * skin do not carry over to gauges the new skin leaves out.
	 */
	public void SetDefaults() {
    	int i;

    	mTextObjs.clear();
    	mBackgroundBitmap = null;
    	dConfig.SetDefaults();
    	
    	for(i = 0; i < LastObject; i++) {
    		if(mGauges[i] != null) {
    			mGauges[i].SetDefaults();
    		}
    	}
    	mIndicatorsObj.Disable();
    	mShiftLightsObj.Disable();
    }
	/**
	 * Draws a grid with 10-unit spacing across the 800x480 design area in grey.
	 */
	void DrawGrid(Canvas gctx) {
		Paint gPaint = new Paint();
		
		gPaint.setStyle(Paint.Style.FILL);
		gPaint.setAntiAlias(true);
		gPaint.setStrokeWidth(1);
		gPaint.setColor(0xFF5C5C5C);
		
		for(int x = 0; x < DefaultXMax; x += 10) {
			gctx.drawLine(x, 0, x, DefaultYMax, gPaint);
			for(int y = 0; y < DefaultYMax; y += 10) {
				gctx.drawLine(0, y, DefaultXMax, y, gPaint);
			}
		}
	}
    /**
     * Returns true once a demo session has run for MaxDemoTime or longer; a licensed copy always
     * gets false.
     */
    public boolean CheckDemoMode() {
    	long elapsed;

    	if(mDemoMode) {
	    	elapsed= SystemClock.uptimeMillis() - mStartTime;
	    	// A negative elapsed time means mStartTime is ahead of the clock, so the timer is
	    	// restarted instead of reporting expiry.
	    	if(elapsed < 0) {
	    		mStartTime = SystemClock.uptimeMillis();
	    	} else if(elapsed >= MaxDemoTime) {
	    		return true;
	    	}
    	}
    	return false;
    }
    /**
     * Called once per frame: indicators, shift lights and text are drawn first, then each gauge is
     * given its current reading from the vehicle, diagnostic, GPS or sound-level data.
     */
    public void DrawGauges(Canvas gctx) {
		TextObj tobj;
		int i;
		
		mIndicatorsObj.Draw(gctx);
		mShiftLightsObj.Draw(gctx);

		for(i = 0; i < mTextObjs.size(); i++) {
			tobj = mTextObjs.get(i);
			tobj.Draw(gctx);
		}
		
		mAnalogHeadingGauge.Draw(gctx, gpsFix.heading);
		mHeadingGauge.Draw(gctx, gpsFix.heading);
		mChargeGauge.Draw(gctx, hotel.charge);
		mGearGauge.Draw(gctx, hotel.gear);
		mFuelEconGauge.Draw(gctx, hotel.fuel_consumption_average);
		mFuelInstGauge.Draw(gctx, hotel.fuel_consumption_instant);
		mFuelLeftGauge.Draw(gctx, hotel.fuel_consumption);
		mFuelDTEGauge.Draw(gctx, hotel.fuel_consumption);
		mOdometerGauge.Draw(gctx, hotel.odometer);
		mTripOdoGauge.Draw(gctx, hotel.odometer);
		// Negative GPS altitudes are shown as 0.
		mAltitudeGauge.Draw(gctx, (float) (gpsFix.altitude >= 0 ? gpsFix.altitude : 0));
		mClockGauge.Draw(gctx, (float) gpsFix.timestamp);
		mBatteryGauge.Draw(gctx, hotel.battery);	
		mCoolantTempGauge.Draw(gctx, hotel.coolant_temp);
		mAmbientTempGauge.Draw(gctx, hotel.ambient_temp);
		mSoundLevelGauge.Draw(gctx, (float) mEngine.mSPLValue);
		
		mAnalogSpeedGauge.Draw(gctx, hotel.speed);
		mAnalogFuelGauge.Draw(gctx, hotel.fuel_consumption);
		mAnalogRPMMeterGauge.Draw(gctx, hotel.rpms);
		mAnalogCoolantTempGauge.Draw(gctx, hotel.coolant_temp);
		mAnalogBatteryVoltageGauge.Draw(gctx, hotel.battery);
		
		mSpeedGauge.Draw(gctx, hotel.speed);
		mRPMGauge.Draw(gctx, hotel.rpms);
		mFuelGauge.Draw(gctx, hotel.fuel_consumption);
		mRPMMeterGauge.Draw(gctx, hotel.rpms);
		mRadarAlertGauge.Draw(gctx, (int) mEngine.mSPLValue);
		
		mTuningGauge.Draw(gctx, 0);
		mStatusGauge.Draw(gctx, diagData.status);
		mTPSGauge.Draw(gctx, diagData.tps);
		mMAPGauge.Draw(gctx, diagData.map);
		mAFRGauge.Draw(gctx, diagData.afr);
		mIACGauge.Draw(gctx, diagData.intakeSteps);
		mIATGauge.Draw(gctx, diagData.intakeTemp);
		mPressureGauge.Draw(gctx, diagData.pressure);
		mAdvanceFrontGauge.Draw(gctx, diagData.frontAdvance);
		mAdvanceRearGauge.Draw(gctx, diagData.rearAdvance);
		mBLMFrontGauge.Draw(gctx, diagData.afrBLMFront);
		mBLMRearGauge.Draw(gctx, diagData.afrBLMRear);
		mInjPWFrontGauge.Draw(gctx, diagData.frontInjPW);
		mInjPWRearGauge.Draw(gctx, diagData.rearInjPW);
		mWEGOFrontGauge.Draw(gctx, diagData.wegoFront);
		mWEGORearGauge.Draw(gctx, diagData.wegoRear);
		
		mAnalogTPSGauge.Draw(gctx, diagData.tps);
		mAnalogMAPGauge.Draw(gctx, diagData.map);
		mAnalogAFRGauge.Draw(gctx, diagData.afr);
		mAnalogIACGauge.Draw(gctx, (float) diagData.intakeSteps);
		mAnalogIATGauge.Draw(gctx, diagData.intakeTemp);
		mAnalogAdvanceFrontGauge.Draw(gctx, diagData.frontAdvance);
		mAnalogAdvanceRearGauge.Draw(gctx, diagData.rearAdvance);
		mAnalogBLMFrontGauge.Draw(gctx, diagData.afrBLMFront);
		mAnalogBLMRearGauge.Draw(gctx, diagData.afrBLMRear);
		
		mAnalogInjPWFrontGauge.Draw(gctx, diagData.frontInjPW);
		mAnalogInjPWRearGauge.Draw(gctx, diagData.rearInjPW);
		mAnalogWEGOFrontGauge.Draw(gctx, diagData.wegoFront);
		mAnalogWEGORearGauge.Draw(gctx, diagData.wegoRear);
		
		mGPSSpeedGauge.Draw(gctx, (float) gpsFix.velocity);
		
		// Drawn after all gauges so the black strip from setOrientation covers anything past the
		// design width.
		if(mRect != null) {
			gctx.drawRect(mRect, mPaint);
		}
	}
	/**
	 * Derives mOrientation and the scale factors from the screen size. For example, a 480x800
	 * screen is portrait with both factors equal to 1 and an aspect of 800/480, the same as the
	 * design, so mNeedScaling ends up false.
	 */
	public void setOrientation(int w, int h) {
		float defAspect = (float) DefaultXMax / (float) DefaultYMax;
    	float aScale;
    	float aspect;
    	
    	mRect = null;
    	mCanvasWidth = w;
    	mCanvasHeight = h;
    	
		if(mCanvasWidth > mCanvasHeight) {
			mOrientation = LANDSCAPE_MODE;
	    	mXScale = mCanvasWidth / DefaultXMax;
	    	mYScale = mCanvasHeight / DefaultYMax;
	    	aspect = (float) w / (float) h;
	    	// Example 1920x1080: mXScale 2.4 and mYScale 2.25; aspect 1.778 over 1.667 gives
	    	// aScale 1.0667, so mXScale becomes 2.25. The layout then spans 1800 pixels, leaving
	    	// unusedX 120, and the strip is placed from x 800 to 920 in design units.
	    	if(defAspect != aspect) {
	    		aScale = aspect / defAspect;
	    		mXScale = mXScale / aScale;
	    		float maxX = DefaultXMax * mXScale;
	    		float unusedX = mCanvasWidth - maxX;
	    		if(unusedX > 0) {
		    		mRect = new Rect(DefaultXMax, 0, (int) unusedX + DefaultXMax, DefaultYMax);
		    		mPaint.setColor(Color.BLACK);
	    		}
	    	}
		} else {
			mOrientation = PORTRAIT_MODE;
	    	mXScale = mCanvasWidth / DefaultYMax;
	    	mYScale = mCanvasHeight / DefaultXMax;
	    	aspect = (float) h / (float) w;
	    	// In portrait only the X factor is adjusted, by the ratio of the screen aspect (height
	    	// over width) to the design aspect; no strip is drawn.
	    	if(defAspect != aspect) {
	    		aScale = aspect / defAspect;
	    		mXScale = mXScale * aScale;
	    	}
		}
		//Finally determine if we need to scale at all
    	mNeedScaling = (mXScale == 1 && mYScale == 1) ? false: true;
	}
	/**
	 * Fills mArchives with the names of the .zip files in the skin directory, keeps only those
	 * that look like skin archives, and sorts them by name. It is left null when the directory
	 * cannot be listed.
	 */
	public void GetArchiveList() {
    	File archiveDir = new File(mSkinDir);
    	
    	mArchives = archiveDir.list(
    			new FilenameFilter() {
    			    public boolean accept(File dir, String name) {
    			        return name.endsWith(".zip");
    			    }
    			}
    	);
		if(mArchives != null && mArchives.length > 0) {
			VerifyArchives();
			Arrays.sort(mArchives);
		}
	}
	/**
	 * Keeps an archive only if its second zip entry lies under skins-land/ or skins-port/;
	 * archives that fail that test or cannot be read become null and are then removed.
	 */
	public void VerifyArchives() {
		String fName;
		int i, newIndex, nextIndex, archCt = 0;
	    ZipEntry zipEntry;
	    ZipInputStream inputStream;
	    
		//Verify archive content-does the second entry lie in a skin folder?
	    for(i = 0; i < mArchives.length; i++) {
			try {
				fName = mSkinDir + "/" + mArchives[i];
			    inputStream = new ZipInputStream(new FileInputStream(fName));
			    zipEntry = inputStream.getNextEntry();
			    // The second entry is read only when a first one exists, so an archive with fewer
			    // than two entries is dropped.
			    if(zipEntry != null) {
				    zipEntry = inputStream.getNextEntry();
			    }
			    if(zipEntry != null) {
				    fName = zipEntry.getName();
				    if(fName.startsWith("skins-land/") || fName.startsWith("skins-port/")) {
				    	archCt++;
				    } else {
				    	mArchives[i] = null;
				    }
				    inputStream.closeEntry();
				} else {
					mArchives[i] = null;
				}
			    inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				mArchives[i] = null;
			}
	    }
	    // Example: five archives with two rejected give archCt 3, and the three survivors are
	    // copied in order into a new array of length 3.
	    if(archCt < mArchives.length) {
		    String[] archives = new String[archCt];
		    newIndex = 0;
		    for(i = 0; i < mArchives.length; i++) {
		    	if(mArchives[i] != null) {
		    		nextIndex = newIndex + 1;
		    		archives[newIndex] = mArchives[i];
		    		newIndex = nextIndex;
		    	}
		    }
		    mArchives = archives;
	    }	  		
	}
	/**
	 * Unpacks the bundled raw resource only when the expected skin file is missing, then rewrites
	 * its SkinId line for this device, but only if it passes CheckSkinId with the fixed address
	 * given here.
	 */
	public void InstallDefaultArchive(String skinName, int archId) {
		File skinFile = new File(skinName);
		
		if(!skinFile.exists()) {
			ExtractArchive(mContext.getResources().openRawResource(archId));
        }
		if(skinFile.exists()) {
			// The CRC that passed is handed to GetCRC so the file is not hashed a second time.
			int crc = CheckSkinId(skinName, "00:00:00:00:00:00");
			if(crc != BadCRC) {
				String[] skinId = new String[1];
				GetCRC(skinName, skinId, true, crc);
			}
		}
	}
	/**
	 * Each bundled skin is checked by the path of the .skin file it should create; the default
	 * analog and default digital resources are each unpacked for both orientations.
	 */
	public void InstallDefaultArchives() {
		String skinName;
		
		skinName = mSkinDir + "/skins-land/default_analog/default_analog.skin";
		InstallDefaultArchive(skinName, R.raw.default_analog);
		
		//Install default portrait
		skinName = mSkinDir + "/skins-port/default_analog/default_analog.skin";
		InstallDefaultArchive(skinName, R.raw.default_analog);

		skinName = mSkinDir + "/skins-land/default_digital/default_digital.skin";
		InstallDefaultArchive(skinName, R.raw.default_digital);
		
		skinName = mSkinDir + "/skins-port/default_digital/default_digital.skin";
		InstallDefaultArchive(skinName, R.raw.default_digital);
		
		skinName = mSkinDir + "/skins-land/diag_analog/diag_analog.skin";
		InstallDefaultArchive(skinName, R.raw.diag_analog);

		skinName = mSkinDir + "/skins-land/diag_digital/diag_digital.skin";
		InstallDefaultArchive(skinName, R.raw.diag_digital);

		skinName = mSkinDir + "/skins-land/vrod_plus/vrod_plus.skin";
		InstallDefaultArchive(skinName, R.raw.vrod_plus);
		
		skinName = mSkinDir + "/skins-land/future-blue/future-blue.skin";
		InstallDefaultArchive(skinName, R.raw.future_blue);
		
		skinName = mSkinDir + "/skins-land/classic-blkmetal/classic-blkmetal.skin";
		InstallDefaultArchive(skinName, R.raw.classic_blkmetal);
	}
	/**
	 * Unpacks a zip stream into the skin directory, creating directories and overwriting existing
	 * files; an IOException ends extraction and is only printed.
	 */
	public void ExtractArchive(InputStream inStream) {
	    byte[] data = new byte[8192];
	    String innerFileName;
	    boolean result;
	    FileOutputStream outputStream;
	    
		try {
		    ZipInputStream inputStream = new ZipInputStream(inStream);
		    ZipEntry zipEntry = inputStream.getNextEntry();
		    // The trailing separator makes the prefix test match only paths inside the directory,
		    // not a sibling whose name merely begins with the same text.
		    String canonicalSkinDir = new File(mSkinDir).getCanonicalPath() + File.separator;
		    
		    while (zipEntry != null) {
		    	innerFileName = mSkinDir + "/" + zipEntry.getName();
		    	File innerFile = new File(innerFileName);
		    	//Skip entries that would land outside the skin directory
		    	if (!innerFile.getCanonicalPath().startsWith(canonicalSkinDir)) {
		    		inputStream.closeEntry();
		    		zipEntry = inputStream.getNextEntry();
		    		continue;
		    	}
		        // A failed mkdirs stops extraction at once with a message, since later files could
		        // not be written into that directory.
		        if (zipEntry.isDirectory()) {
		        	if (!innerFile.exists()) {
		        		result = innerFile.mkdirs();
		        		if(!result) {
		        			Toast.makeText(mContext, "sdcard is not available. Check permissions.", Toast.LENGTH_LONG).show();
		        			return;
		        		}
		        	}
		        } else {
		        	// An existing file is deleted before writing, so extraction replaces it
		        	// instead of merging into it.
		        	if(innerFile.exists()) innerFile.delete();
		            outputStream = new FileOutputStream(innerFileName);
		            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, data.length);
		            int count;
		            while ((count = inputStream.read(data, 0, data.length)) != -1) {
		                bufferedOutputStream.write(data, 0, count);
		            }
		            bufferedOutputStream.flush();
		            bufferedOutputStream.close();
		        }
		        inputStream.closeEntry();
		        zipEntry = inputStream.getNextEntry();
		    }
		    inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * index refers to mArchives as built by GetArchiveList; a missing file is printed and nothing
	 * is extracted.
	 */
	public void InstallSkinArchive(int index) {
		try {
			InputStream inStream;
			inStream = new FileInputStream(mSkinDir + "/" + mArchives[index]);
			ExtractArchive(inStream);
		} catch (FileNotFoundException e) {
				e.printStackTrace();
		}
	}
	/**
	 * Rebuilds the skin list for the current orientation, then loads the saved skin or the first
	 * one, since a step of 0 keeps the current index.
	 */
	public void PrepareSkins() {
		GetSkinList();
		//Bring up the active one
		LoadNextSkin(0);
	}
	/**
	 * Returns the orientation subtree of the skin directory, ending with a slash.
	 */
	public String GetSkinParentDir() {
    	String skinDir = mSkinDir;;
    	
    	if(mOrientation == LANDSCAPE_MODE) {
    		skinDir += "/skins-land/";
    	} else {
    		skinDir += "/skins-port/";
    	}
    	return skinDir;
	}
	/**
	 * Example: for the entry "future-blue/future-blue.skin" this returns the orientation parent
	 * plus "future-blue/". An entry must exist at mSkinIndex.
	 */
	public String GetSkinDir() {
    	String skinDir, dname[];
    	
    	skinDir = GetSkinParentDir();
    	dname = mSkins.get(mSkinIndex).split("\\/");
    	if(dname.length != 0) {
    		skinDir += dname[0] + "/";
    	}
    	return skinDir;	
	}

	/**
	 * Rebuilds mSkins from the .skin files one directory level below the orientation parent and
	 * resets mSkinIndex to the saved active skin, or to 0 when the saved one is not found.
	 */
	public void GetSkinList() {
		int i, j;
		
		mSkinIndex = 0;
    	mSkins.clear();
    	//Create the directory if it does not exist.
    	File skinParentDir = new File(GetSkinParentDir());
    	if(skinParentDir.exists()) {
    		String[] skinDirs = skinParentDir.list(null);
    		for(i = 0; i < skinDirs.length; i++) {
    			String subSkinDir = GetSkinParentDir() + skinDirs[i];
    			File skinDir = new File(subSkinDir);
    			String[] subSkins = skinDir.list(
    					new FilenameFilter() {
    						public boolean accept(File dir, String name) {
    							return name.endsWith(".skin");
    						}
    					}
    			);
    			if(subSkins == null) continue;
    			for(j = 0; j < subSkins.length; j++) {
    				String skinPath = GetSkinParentDir() + skinDirs[i] + "/" + subSkins[j];
    				// Files whose SkinId does not match this device's Bluetooth address are left
    				// out of the list.
    				if(CheckSkinId(skinPath, null) != BadCRC) {
    					mSkins.add(skinDirs[i] + "/" + subSkins[j]);
    				}
    			}
    		}
    		Collections.sort(mSkins);    		
    	} else {
    		skinParentDir.mkdirs();
    	}
    	
    	//If skin saved, use it; otherwise use first in list
    	for(i = 0; i < mSkins.size(); i++) {
    		// Only the directory part is compared with mActiveSkin; if several files share that
    		// directory, the last one in sorted order wins.
    		String[] fname = mSkins.get(i).split("\\/");
    		if(sConfig.mActiveSkin.compareTo(fname[0]) == 0) {
    			mSkinIndex = i;
    		}
    	}
	}
	/**
	 * dir is the step through the list: 0 reloads the current skin, +1 and -1 move forward or back
	 * with wrap-around. Excluded skins are stepped over, the chosen one is loaded, and the serial
	 * thread is asked to change acquisition mode when needed.
	 */
	public void LoadNextSkin(int dir) {
    	String[] fname;
    	int index, ct;
    	
        //Set defaults
        SetDefaults();

        if(mSkins == null || mSkins.size() == 0) return;
        
        ct = mSkins.size();
        boolean found = false;
        index = mSkinIndex;

        // Example: three skins with index 2 and dir +1 give 3, which wraps to 0. ct starts at the
        // list size, so each skin is tried at most once.
        do {
        	(index) += dir;
        	if((index) >= mSkins.size()) {
        		index = 0;
        	} else if((index) < 0) {
        		index = mSkins.size() - 1;
        	}
        	fname = mSkins.get(index).split("\\/");
        	
        	//Skip excluded skins
    		if(mNotChecked.containsKey(fname[0])) {
    			// With a step of 0 the index would never move, so an excluded skin is passed by
    			// advancing one place by hand; reaching the end wraps on the next pass.
    			if(dir == 0) {
    				//Try through all skins; wraparound if needed
        			index++;
    			}
    		} else {
    			found = true;
    			mSkinIndex = index;
    			sConfig.mActiveSkin = fname[0];
    		}
    		ct--;
        } while(!found && ct > 0);
        // When every skin is excluded nothing is loaded, and the defaults set above stay in
        // effect.
        if(found) {
	        String fname2 = GetSkinParentDir() + mSkins.get(mSkinIndex);
	        mConfigFile = new ConfigFile(fname2);
	        dConfig.LoadConfiguration(mConfigFile);

	        if(dConfig.mBackgroundBitmap != null) {
	        	// The background image path in the skin is relative to that skin's own directory;
	        	// if the file does not exist the background stays null from SetDefaults.
	        	String bitmapName = GetSkinDir() + dConfig.mBackgroundBitmap;
	        	File bitmapFile = new File(bitmapName);
	        	if(bitmapFile.exists()) {
	        		mBackgroundBitmap = BitmapFactory.decodeFile(bitmapName);
	        	}
	        }
			mABSIndicator.mShow = sConfig.mABSEquipped;
			InitGauges();
			
			// Mode 1 is the normal acquisition mode and mode 2 is used for diagnostic skins.
			int i = 1;
				
			//Diagnostic skins use acquisition mode 2
			if(dConfig.mDiagnosticMode) {
				i = 2;
			}
			//Initiate the switch to correct acquisition mode
			if(mSerialThread != null && mSerialThread.mIsOk) {
				int activeMode = mSerialThread.GetMode();
				// The switch is requested only when the active mode is 2 or lower and differs from
				// the wanted one; the mode being left is stored in mLastMode before switching.
				if(activeMode <= 2) {
					if(i != activeMode) {
						mSerialThread.mLastMode = activeMode;
						mSerialThread.SwitchAcquireMode(); 
					}				
				}
			}
        }
	}
    /**
     * Returns the file's CRC when its SkinId matches the hash of the upper-cased base name, the
     * given address (or this device's address when null) and the CRC; otherwise returns BadCRC.
     */
    int CheckSkinId(String skinName, String checkAgainst) {
    	String[] skinId = new String[1];
    	int crc = 0;
    	
    	// Verification is switched off, so 0 is returned as a passing CRC without opening the
    	// file.
    	if(mNoVerify) return crc;
    	
    	if(checkAgainst == null) {
    		checkAgainst = mBluetoothDevice;
    	}
		crc = GetCRC(skinName, skinId, false, BadCRC);
    	if(crc != BadCRC) {
        	String fName = skinName;
        	String hashInput, hashOutput;
        	String name;
    		String[] nameParts = fName.split("\\/");
    		int nameParts_i = nameParts.length - 1;
    		
    		name = nameParts[nameParts_i];
    		nameParts = name.split("\\.");
    		nameParts_i = nameParts.length - 1;
    		if(nameParts_i > 0) {
    			name = nameParts[0].toUpperCase();
    		}
    		// Example: file default_analog.skin with CRC 0x1A2B gives "DEFAULT_ANALOG", then the
    		// address, then "00001A2B"; the name is upper-cased only when it contains a dot.
    		hashInput = String.format("%s%s%08X", name, checkAgainst, crc);
    		hashOutput = makeHash(hashInput, skinmagic);
    		
         	//Check against skinId
        	if(hashOutput.compareToIgnoreCase(skinId[0]) == 0) {
        		return crc;
        	}
    	}
    	return -1;
    }
    /**
     * Builds the SkinId that the current skin would need on this device, using the same name,
     * address and CRC recipe as CheckSkinId; returns null when the CRC cannot be read.
     */
    String GenerateSkinId() {
    	String name, hashInput, hashOutput = null;
    	String[] skinId = new String[1];
    	String skinName = mSkins.get(mSkinIndex);
    	String[] nameParts;
    	int nameParts_i, crc;
    	
		crc = GetCRC(skinName, skinId, false, BadCRC);
    	if(crc != BadCRC) {
    		nameParts = skinName.split("\\/");
    		nameParts_i = nameParts.length - 1;
    		name = nameParts[nameParts_i];
    		nameParts = name.split("\\.");
    		nameParts_i = nameParts.length - 1;
    		if(nameParts_i > 0) {
    			name = nameParts[0].toUpperCase();
    		}
    		
    		hashInput = String.format("%s%s%08X", name, mBluetoothDevice, crc);
    		
    		hashOutput = makeHash(hashInput, skinmagic);
    		
    	}
    	return hashOutput;
    }
    // Build CRC32 lookup table 
    void InitCRC32Table() 
    {    
  	  // Builds the standard reflected CRC-32 lookup table: each byte is reflected, shifted through
  	  // the 0x04C11DB7 polynomial eight times MSB-first, and the result reflected back to 32 bits.
  	  int ulPolynomial = 0x04c11db7;
  	  
  	  // 256 values representing ASCII character codes.  
  	  for(int i = 0; i <= 0xFF; i++) {  
  	    // Moves the reflected byte into the top eight bits so the shifts below push it out through
  	    // bit 31.
  	    crc32_table[i]=Reflect(i, (byte) 8) << 24;  
  	    for (int j = 0; j < 8; j++) {  
  	      crc32_table[i] = (crc32_table[i] << 1) ^ ((crc32_table[i] & (1 << 31)) != 0 ? ulPolynomial : 0); 
  	    }
  	    crc32_table[i] = Reflect(crc32_table[i], (byte) 32);  
  	  }  
  	}
    /**
     * Returns the low ch bits of ref in reverse order; for example Reflect(0x01, 8) is 0x80 and
     * Reflect(0x03, 8) is 0xC0.
     */
    int Reflect(int ref, byte ch) {
      int value = 0;  
    	  
      // Swap bit 0 for bit 31, bit 1 for bit 30, etc.  
      for(int i = 1; i < (ch + 1); i++) {  
        if((ref & 1) != 0) {  
          value |= 1 << (ch - i);  
        }
        ref >>= 1;  
      }
      return value;  
    }  
    // Read the SkinId line and the rest of the skin file. If crc is BadCRC,
    // compute the CRC32 of the rest of the file. If doUpdate is set, rewrite
    // the file with a freshly hashed SkinId line.
    @SuppressWarnings("resource")
	int GetCRC(String fName, String[] skinId, boolean doUpdate, int crc) {        
    	// If the file cannot be opened or read, the crc argument comes back unchanged, so callers
    	// that pass BadCRC get BadCRC as a failure signal.
    	File f = new File(fName);
    	FileInputStream fis;
    	FileOutputStream fos;
    	boolean foundSkinId = false;
    	boolean crcRecomputed = false;
		String linebuf;
		long filesize;
    	int nRead;

		try {
	    	fis = new FileInputStream(f);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return crc;
		}
    	BufferedInputStream bis = new BufferedInputStream(fis, 8192);
    	DataInputStream dis = new DataInputStream(bis);
        try {
        	// The first line is consumed whatever it holds, so it never counts towards the CRC,
        	// and on rewrite it is replaced by the SkinId line.
        	linebuf = dis.readLine();
			if(linebuf != null) { 
				if(linebuf.length() != 0) {
        			String[] entry = linebuf.split("=");
        			if(entry.length == 2 && entry[0].compareTo("SkinId") == 0) {
        				skinId[0] = entry[1].substring(0);
        				foundSkinId = true;
        			}
        		}
			}
			// Without a SkinId line there is nothing to check against, so reading stops here
			// unless the file is going to be rewritten.
			if(!foundSkinId && !doUpdate && !doUpdate) return crc;
		} catch (IOException e1) {
			e1.printStackTrace();
			return crc;
		}
		
		//Slurp the rest of the file into buffer
		filesize = f.length();
		// Sized to the whole file although the first line is already consumed; the read therefore
		// returns fewer bytes, and nRead holds the true count.
		byte[] bigbuf = new byte[(int) filesize];
		try {
			nRead = dis.read(bigbuf, 0, (int) filesize);
	        dis.close();
	        bis.close();
	        fis.close();
		} catch (IOException e1) {
			return crc;
		}
		if(nRead < 0) {
			return crc;
		}
		// From here on filesize is the number of body bytes, used both for the CRC and for writing
		// the body back.
		filesize = nRead;
		
        // Calculate CRC32 on buffer
        if(crc == BadCRC) {
        	// Runs the table-driven CRC-32 over the body bytes, starting from the all-ones
        	// register passed in as BadCRC.
        	ByteBuffer byteBuffer = ByteBuffer.wrap(bigbuf);
        	while(nRead-- != 0) {  
        		crc = ((crc >> 8) & 0x00FFFFFF) ^ crc32_table[(crc ^ byteBuffer.get()) & 0xFF];  
        	}
        	crcRecomputed = true;
        }
        if(doUpdate) {
        	try {
				fos = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return crc ^= 0xFFFFFFFF;
			}
            BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
            DataOutputStream dos = new DataOutputStream(bos);
        	String name, hashInput;	
    		// Derives the same upper-cased base name as CheckSkinId so the written SkinId matches
    		// what verification recomputes.
    		String[] nameParts = fName.split("\\/");
    		int nameParts_i = nameParts.length - 1;
    		
    		name = nameParts[nameParts_i];
    		nameParts = name.split("\\.");
    		nameParts_i = nameParts.length - 1;
    		if(nameParts_i > 0) {
    			name = nameParts[0].toUpperCase();
    		}
            //Write the skin ID
            if(crc != BadCRC) {
            	// A freshly computed register still lacks the closing XOR; applying it here makes
            	// the hashed value equal to what CheckSkinId gets back from GetCRC.
            	if(crcRecomputed) {
            		crc = crc ^ 0xFFFFFFFF;
            	}
            	//Hash the CRC + bluetooth address + file name
            	hashInput = String.format("%s%s%08X", name, mBluetoothDevice, crc);
            	skinId[0] = makeHash(hashInput, skinmagic);
            }
    		try {
		        dos.writeBytes("SkinId=" + skinId[0] + "\n");
		        dos.write(bigbuf, 0, (int) filesize);		                
		        dos.close();
		        bos.close();
		        fos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				return crc ^= 0xFFFFFFFF;
			}
        }
		// Applies the CRC-32 closing XOR; for a register seeded with BadCRC and run over the body,
		// this gives the standard checksum.
		return crc ^= 0xFFFFFFFF;   
    }
    /**
     * Field initializers run before the constructor body, so the demo timer starts when the
     * supervisor is created.
     */
    long mStartTime = SystemClock.uptimeMillis();
}
