/*
 * Holds the dashboard's display options, colours and unit system, converts sensor values between
 * metric, US and imperial units, and moves settings and per-gauge layout between memory and
 * storage. The constructor calls SetDefaults, and the loaders then pass the current field value as
 * the default for most keys, so values a skin leaves out keep their defaults. LoadConfiguration
 * walks a ConfigFile by calling SetPath and then reading keys relative to that path. It fills this
 * object, the Supervisor's indicators, shift-light indicators, text objects and gauges; each gauge
 * is read, initialised, then placed by ApplyExtentAdjustments. Two SaveConfiguration overloads
 * write back a subset, one to SharedPreferences and one to the ConfigFile, and the conversion
 * helpers either read mUnits or take explicit target and source units.
 */
package com.caldemex.pdash;

import android.content.SharedPreferences;

public class DisplayConfig {
	// Units constants
	
	final static int METRIC = 0;
	/**
	 * Unit system codes stored in mUnits and passed as desUnits/curUnits to the conversion
	 * overloads; METRIC and US also index the two-slot mMaxSpeed array.
	 */
	final static int US = 1;
	final static int IMPERIAL = 2;
	
	// Clock format
	final static int TWELVEHOUR = 0;
	/**
	 * Clock format codes for mClockFormat; SetDefaults picks TWELVEHOUR.
	 */
	final static int TWENTYFOURHOUR = 1;
	
	// Shiftlight types.
	final static int INDICATOR_SHIFTLIGHT = 1;
	/**
	 * Shift-light types are single bits so several can be ORed into mshiftLightMask;
	 * ALTERNATE_SHIFTLIGHTS is 2|4|8 = 14, every type but the indicator.
	 */
	final static int GEAR_SHIFTLIGHT = 2;
	final static int SPEED_SHIFTLIGHT = 4;
	final static int RPMS_SHIFTLIGHT = 8;

	// Combo bits for the shiftlight types other than the indicator
	final static int ALTERNATE_SHIFTLIGHTS=(GEAR_SHIFTLIGHT|SPEED_SHIFTLIGHT|RPMS_SHIFTLIGHT);

	/**
	 * Shared owner of gauges, indicators, text objects, canvas size and scale, low-light and
	 * auto-dim state; this class reads and writes those fields directly.
	 */
	Supervisor mSupervisor;
	
	// Display options
	boolean museFuelMeterAuto;
	/**
	 * Each option is written by both save paths under its name without the leading m
	 * (museFuelDTEAuto as "useFuelDTEAuto"), but mDiagnosticMode is written only to the
	 * ConfigFile.
	 */
	boolean museFuelDTEAuto;
	boolean museCoolantTempAuto;
	boolean museRPMMeterAuto;
	boolean mshowServiceReminder;
	boolean mlockDisplay;
	boolean mAudioReminders;
	boolean mAudioWarnings;
	boolean mDiagnosticMode;
	/**
	 * Bitmask of the shift-light type bits above; SetDefaults sets INDICATOR_SHIFTLIGHT alone.
	 */
	int		mshiftLightMask;

	int mClockFormat;

	// Private options
	boolean mconnectionState;
	
	// Default skin background
	String mBackgroundBitmap;
	/**
	 * Read from the skin's BackgroundBitmap and IndicatorDir keys, with null as the default;
	 * mIndicatorDir is passed to the analog gauge needle loader.
	 */
	String mIndicatorDir;
	
	// colors
	int [] mBackgroundColor = new int[2];
	/**
	 * Colour pairs indexed by GaugeObj.DAYLIGHT and GaugeObj.LOWLIGHT, each packed as ARGB by
	 * MakeColor.
	 */
	int [] mGlobalTextColor = new int[2];
	int [] mUpShiftColor = new int[2];
	int [] mDnShiftColor = new int[2];
	int [] mNeutralColor = new int[2];
	/**
	 * Indexed by unit code METRIC or US rather than by light mode; SetDefaults never sets it, so
	 * it stays 0 until a skin supplies MaxSpeedMetric or MaxSpeedUS.
	 */
	int [] mMaxSpeed = new int[2];
	
	/**
	 * Current unit system; the single-argument Convert methods branch on it.
	 */
	int mUnits=0;
	/**
	 * Used only by the no-argument SaveConfiguration.
	 */
	SharedPreferences mPrefs;

	/**
	 * SetDefaults must run here, since the loaders pass the current field values as defaults for
	 * most keys.
	 */
	public DisplayConfig(SharedPreferences prefs, Supervisor supervisor) {
		mPrefs = prefs;
		mSupervisor = supervisor;
		SetDefaults();
	}
  
	// Convert unit values
	public float CToF(float degree)
	{
		// Example: 100 C gives 100 * 1.8 + 32 = 212 F.
		return ((degree * (9.f / 5.f)) + 32);
	}
	
	public float FToC(float degree)
	{
		// Inverse of CToF: 212 F gives (212 - 32) * 5/9 = 100 C.
		return ((degree - 32) * (5.f / 9.f));
	}

	public float CdToFd(float degree)
	{
		// Converts a temperature difference, so there is no 32 offset: a 10 degree C rise is an 18
		// degree F rise.
		return (degree * (9.f / 5.f));
	}
	
	public float FdToCd(float degree)
	{
		return (degree * (5.f / 9.f));
	}
	
	public float LToUSG(float liters)
	{
		// Example: 10 liters gives about 2.64 US gallons.
		return (liters * .26417205f);
	}
	
	public float USGToL(float gals)
	{
		return (gals * 3.7854118f);
	}
	
	public float LToUKG(float liters)
	{
		return (liters * .21996915f);
	}
	
	public float UKGToL(float gals)
	{
		return (gals * 4.546092f);
	}
	
	/**
	 * Scales by about 1.2; ConvertConsumption also uses it to turn US miles per gallon into
	 * imperial miles per gallon.
	 */
	public float UKGToUSG(float gals)
	{
		return (gals * 1.2009504f);
	}
	
	public float USGToUKG(float gals)
	{
		// ConvertConsumption also uses this factor to turn imperial miles per gallon into US miles
		// per gallon.
		return (gals * 0.83267385f);
	}
	
	public float KToM(float km)
	{
		return (km * 0.621371f);
	}
	
	public float MToK(float mile)
	{
		return (mile * 1.609344f);
	}
	
	public float MPGToKPL(float mpg)
	{
		return (mpg * .42514372f);
	}
	
	public float UKMPGToKPL(float mpg)
	{
		return (mpg * 0.35400619f);
	}
	
	public float KPLToUSMPG(float KPL)
	{
		return (KPL * 2.352146f);
	}
	
	public float KPLToUKMPG(float KPL)
	{
		return (KPL * 2.8248105f);
	}
	
	public float KPLToLPHK(float KPL)
	{
		// Liters per 100 km is the reciprocal of km per liter: 12.5 km/L gives 100 / 12.5 = 8. A
		// zero input returns 0 instead of dividing by zero.
		return KPL != 0 ? 100.0f / KPL : 0.0f;
	}
	
	public float MToF(float m)
	{
		return (m * 3.28084f);
	}
	
	public float FToM(float f)
	{
		return (f * 0.3048f);
	}
	
	public float MPSToKPH(float mps)
	{
		// Example: 10 m/s gives 36 km/h.
		return (mps * 3.6f);
	}

	public float InHgTokPa(float inHg)
	{
		return (inHg * 3.386f);
	}

	/**
	 * Resets every option and both slots of each colour pair, but not mMaxSpeed.
	 */
	public void SetDefaults()
	{
		museFuelMeterAuto = true;
    	museFuelDTEAuto = true;
    	museCoolantTempAuto = true;
    	museRPMMeterAuto = true;
    	mshowServiceReminder = true;
    	mlockDisplay = true;
    	mAudioReminders = false;
    	mAudioWarnings = false;
    	 
    	mDiagnosticMode = false;
    	mconnectionState = false;
    	mshiftLightMask = INDICATOR_SHIFTLIGHT;
    	mUnits = US;
    	mClockFormat = TWELVEHOUR;
    	
    	mBackgroundColor[GaugeObj.DAYLIGHT] = MakeColor(0, 0, 0);
    	mBackgroundColor[GaugeObj.LOWLIGHT] = MakeColor(0, 0, 0);
    	mGlobalTextColor[GaugeObj.DAYLIGHT] = MakeColor(255, 255, 255);
    	mGlobalTextColor[GaugeObj.LOWLIGHT] = MakeColor(255, 255, 255);
    	mUpShiftColor[GaugeObj.DAYLIGHT] = MakeColor(255, 255, 0);
    	mUpShiftColor[GaugeObj.LOWLIGHT] = MakeColor(255, 255, 0);
    	mDnShiftColor[GaugeObj.DAYLIGHT] = MakeColor(0, 128, 255);
    	mDnShiftColor[GaugeObj.LOWLIGHT] = MakeColor(0, 128, 255);
    	mNeutralColor[GaugeObj.DAYLIGHT] = MakeColor(0, 255, 0);
    	mNeutralColor[GaugeObj.LOWLIGHT] = MakeColor(0, 255, 0);
    	
    	mBackgroundBitmap = null;
    	mIndicatorDir = null;
	}
	
	public static int MakeColor(int red, int grn, int blu)
	{
		// Packs an opaque ARGB int with 0xff in the top byte: MakeColor(0, 128, 255) is
		// 0xFF0080FF. Components must be 0 to 255, or they spill into the neighbouring byte.
		return 0xff << 24 | (red  << 16) | (grn << 8) | blu;
	}
	 
	public int GetGlobalTextColor()
	{
		// Picks the low-light slot whenever the Supervisor is in low-light mode.
		return mSupervisor.mLowLight ? mGlobalTextColor[GaugeObj.LOWLIGHT] : mGlobalTextColor[GaugeObj.DAYLIGHT];
	}
	
	// This is called when a configuration change has all occurred.
	public void SaveConfiguration()
	{
    	// All writes go through one editor and take effect only at the commit at the end.
    	SharedPreferences.Editor spe = mPrefs.edit();
    	GaugeObj gauge;
    	String path;
    	String key;
 	
    	// 56 gauges in total
    	for (int gaugect = 0; gaugect < 56; gaugect++)
    	{
   			// Exactly 56 gauges are written, so mGauges must hold at least that many; each gauge's
   			// keys are /DisplaySettings/<name>/show and .../colour/lowlight and
   			// .../colour/daylight.
   			gauge = mSupervisor.mGauges[gaugect];

   			path = "/DisplaySettings/" + gauge.mName;
    			
   			key = path + "/show";
   			spe.putBoolean(key, gauge.mShow);
   			
   			// Save the colors...
   			path = "/DisplaySettings/" + gauge.mName + "/colour";

   			key = path + "/lowlight";
   			spe.putInt(key, gauge.mColors[GaugeObj.LOWLIGHT]);

   			key = path + "/daylight";
   			spe.putInt(key, gauge.mColors[GaugeObj.DAYLIGHT]);
    	}
    	
    	// All controls have been updated and Edit()
    	spe.putBoolean("useFuelMeterAuto", museFuelMeterAuto);
    	spe.putBoolean("useFuelDTEAuto", museFuelDTEAuto);
    	spe.putBoolean("useCoolantTempAuto", museCoolantTempAuto);
    	spe.putBoolean("useRPMMeterAuto", museRPMMeterAuto);
    	spe.putBoolean("showServiceReminder", mshowServiceReminder);
    	spe.putBoolean("lockDisplay", mlockDisplay);
    	spe.putBoolean("AudioReminders", this.mAudioReminders);
    	spe.putBoolean("AudioWarnings", this.mAudioWarnings);
    	spe.putBoolean("AutoDim", mSupervisor.mAutoDim);
    	spe.putInt("ShiftLightMask", mshiftLightMask);
    	spe.putInt("Units", mUnits);
    	spe.putInt("ClockFormat", mClockFormat);
    		
    	// The Supervisor's background colour can change at run time; copying it into the daylight
    	// slot first keeps this object in step with the saved value.
    	if (mBackgroundColor[GaugeObj.DAYLIGHT] != mSupervisor.mBackgroundColor)
    	{
    		mBackgroundColor[GaugeObj.DAYLIGHT] = mSupervisor.mBackgroundColor;
    	}
    	spe.putInt("BackgroundColor", mBackgroundColor[GaugeObj.DAYLIGHT]);
    	
    	// Only the daylight slot of each colour is stored here; the ConfigFile overload writes
    	// both slots.
    	spe.putInt("NeutralColor", mNeutralColor[GaugeObj.DAYLIGHT]);
    	spe.putInt("UpShiftColor", mUpShiftColor[GaugeObj.DAYLIGHT]);
    	spe.putInt("DownShiftColor", mDnShiftColor[GaugeObj.DAYLIGHT]);
    	
   		// commit writes the preferences synchronously before returning.
   		spe.commit();
	}
	
	/**
	 * Reads in a fixed order: globals, colours, indicators, shift-light indicators, text objects,
	 * then gauges. Every read is relative to the path last given to SetPath, so each SetPath must
	 * come before its keys. A null file returns at once and leaves current values.
	 */
	public void LoadConfiguration(ConfigFile configFile)
	{
		GaugeObj gauge;
    	String path;
    	int gaugect;
    	int i;
    	TextObj textObj;
    	int textObjCt = 0;
    	
		if (configFile == null)
		{
			return;
		}
    	    	
    	path = "/DisplaySettings";
    	configFile.SetPath(path);
    	
    	// Get the background bitmap name (or use default color and none if not found)
    	mBackgroundBitmap = null;
    	// Cleared before the read so the default passed is null rather than the previous skin's
    	// name; the same holds for mIndicatorDir.
    	mBackgroundBitmap = configFile.getString("BackgroundBitmap", mBackgroundBitmap);
    	mIndicatorDir = null;
    	mIndicatorDir = configFile.getString("IndicatorDir", mIndicatorDir);
    	
    	museFuelMeterAuto = configFile.getBoolean("useFuelMeterAuto", museFuelMeterAuto);
    	museFuelDTEAuto = configFile.getBoolean("useFuelDTEAuto", museFuelDTEAuto);
    	museCoolantTempAuto = configFile.getBoolean("useCoolantTempAuto", museCoolantTempAuto);
    	museRPMMeterAuto = configFile.getBoolean("useRPMMeterAuto", museRPMMeterAuto);
    	mshowServiceReminder = configFile.getBoolean("showServiceReminder", mshowServiceReminder);
    	mlockDisplay = configFile.getBoolean("lockDisplay", mlockDisplay);
    	mAudioReminders = configFile.getBoolean("AudioReminders", mAudioReminders);
    	mAudioWarnings = configFile.getBoolean("AudioWarnings", mAudioWarnings);
    	mDiagnosticMode = configFile.getBoolean("DiagnosticMode", mDiagnosticMode);
    	mSupervisor.mAutoDim = configFile.getBoolean("AutoDim", mSupervisor.mAutoDim);
    	mshiftLightMask = configFile.getInt("ShiftLightMask", mshiftLightMask);
    	mUnits = configFile.getInt("Units", mUnits);
    	mClockFormat = configFile.getInt("ClockFormat", mClockFormat);
    	// Only METRIC and US entries exist; there is no imperial maximum speed.
    	mMaxSpeed[METRIC] = configFile.getInt("MaxSpeedMetric", mMaxSpeed[METRIC]);
    	mMaxSpeed[US] = configFile.getInt("MaxSpeedUS", mMaxSpeed[US]);
    	
    	// Load the default skin background color as the current
    	path = "/DisplaySettings/BackgroundColour/colour";
    	configFile.SetPath(path);
    	    	
    	// Colour defaults here are literals matching SetDefaults rather than current values, so a
    	// skin without a colour key resets that colour.
    	mBackgroundColor[GaugeObj.LOWLIGHT] = configFile.getColour("lowlight", MakeColor(0, 0, 0));
    	mBackgroundColor[GaugeObj.DAYLIGHT] = configFile.getColour("daylight", MakeColor(0, 0, 0));

    	// Load the default skin neutral color as the current
    	path = "/DisplaySettings/NeutralColour/colour";
    	configFile.SetPath(path);
    	    	
    	mNeutralColor[GaugeObj.LOWLIGHT] = configFile.getColour("lowlight", MakeColor(0, 255, 0));
    	mNeutralColor[GaugeObj.DAYLIGHT] = configFile.getColour("daylight", MakeColor(0, 255, 0));
    	
    	// Load the default skin upshift color as the current
    	path = "/DisplaySettings/UpShiftColour/colour";
    	configFile.SetPath(path);
    	    	
    	mUpShiftColor[GaugeObj.LOWLIGHT] = configFile.getColour("lowlight", MakeColor(255, 255, 0));
    	mUpShiftColor[GaugeObj.DAYLIGHT] = configFile.getColour("daylight", MakeColor(255, 255, 0));
    	
    	// Load the default skin downshift color as the current
    	path = "/DisplaySettings/DnShiftColour/colour";
    	configFile.SetPath(path);
    	    	
    	mDnShiftColor[GaugeObj.LOWLIGHT] = configFile.getColour("lowlight", MakeColor(0, 128, 255));
    	mDnShiftColor[GaugeObj.DAYLIGHT] = configFile.getColour("daylight", MakeColor(0, 128, 255));
    	
    	
    	// Load the default skin global text color as the current
    	path = "/DisplaySettings/GlobalTextColour/colour";
    	configFile.SetPath(path);
    	    	
    	mGlobalTextColor[GaugeObj.LOWLIGHT] = configFile.getColour("lowlight", MakeColor(255, 255, 255));
    	mGlobalTextColor[GaugeObj.DAYLIGHT] = configFile.getColour("daylight", MakeColor(255, 255, 255));
    	
    	// Update the official color now.
    	mSupervisor.mBackgroundColor = mBackgroundColor[GaugeObj.DAYLIGHT];
    	
    	// Global indicators config.
    	IndicatorsObj iObj = mSupervisor.mIndicatorsObj;
    	// Each global indicator is read under /DisplaySettings/<indicator name>; show defaults to
    	// false, while scale and position keep their current values as defaults.
    	for (i = 0; i < iObj.mIndicators.size(); i++)
    	{
    		IndicatorObj indicator;
    		
    		indicator = iObj.mIndicators.get(i);

    		path = "/DisplaySettings/" + indicator.mName;
    		
        	configFile.SetPath(path);

        	// When a new indicator is added, it stays hidden
        	indicator.mShow = configFile.getBoolean("show", false);
        	indicator.mScale = configFile.getFloat("fontscale", indicator.mScale);
        	
        	// Position.
        	path = "/DisplaySettings/" + indicator.mName + "/position";
        	configFile.SetPath(path);
        	indicator.mPoint.x = configFile.getInt("x", indicator.mPoint.x);
        	indicator.mPoint.y = configFile.getInt("y", indicator.mPoint.y);
    	}
    	
    	// Shiftlights indicators config.
    	ShiftLightsObj sObj = mSupervisor.mShiftLightsObj;
    	// The ShiftLightsObj's first two indicators are read the same way as the global ones.
    	for (i = 0; i < 2; i++)
    	{
    		IndicatorObj indicator;
    		
    		indicator = sObj.mIndicators[i];

    		path = "/DisplaySettings/" + indicator.mName;
    		
        	configFile.SetPath(path);

        	// Hidden by default unless the indicator shiftlight is enabled
        	indicator.mShow = configFile.getBoolean("show", false);
        	// Example: mask 5 (indicator plus speed) has bit 1 set, so both indicators are shown
        	// whatever their show key says; mask 6 keeps the key's value.
        	if ((mshiftLightMask & INDICATOR_SHIFTLIGHT) != 0) {
        		indicator.mShow = true;
        	}
        	indicator.mScale = configFile.getFloat("fontscale", indicator.mScale);
        	
        	// Position.
        	path = "/DisplaySettings/" + indicator.mName + "/position";
        	configFile.SetPath(path);
        	indicator.mPoint.x = configFile.getInt("x", indicator.mPoint.x);
        	indicator.mPoint.y = configFile.getInt("y", indicator.mPoint.y);
    	}
    	
    	// First iterate the text objects and add appropriately.
    	boolean found = true;
    	
    	// Text objects are numbered TextObj00, TextObj01 and so on, and are read until the first
    	// number whose path SetPath rejects, so a gap in the numbering ends the scan.
    	while (found == true)
    	{
    		path = "/DisplaySettings/TextObj" + String.format("%02d", textObjCt);
    		
        	if (configFile.SetPath(path))
        	{
    			textObj = new TextObj(mSupervisor);
    			mSupervisor.mTextObjs.add(textObj);
    			
    			textObj.mName = "TextObj" + String.format("%02d", textObjCt);
        		// The text key is read before LoadStandardItems, which moves the path to the
        		// colour subpath.
        		textObj.mText = configFile.getString("text", textObj.mText);
        		LoadStandardItems(configFile, textObj);
    			// Init must come before ApplyExtentAdjustments, which uses the object's rectangle
    			// size.
    			textObj.Init();
    			ApplyExtentAdjustments(configFile, textObj);
        		found = true;
        		textObjCt++;
        	}
        	else
        	{
        		found = false;
        	}
    	}
 	
    	// Now iterate gauges and enable by config
    	for (gaugect = 0; gaugect < 56; gaugect++)
    	{
   			gauge = mSupervisor.mGauges[gaugect];

   			path = "/DisplaySettings/" + gauge.mName;
    			
   			configFile.SetPath(path);
    			
   			// LoadStandardItems leaves the path at the colour subpath, so LoadAnalogDialItems sets
   			// its own path.
   			LoadStandardItems(configFile, gauge);
   			// Object type 1 is an analog dial
        	if (gauge.mObjType == GaugeObj.AnalogObject)
        	{
        		// Only analog dials get the dial and needle keys; LoadAnalogDialItems casts the
        		// gauge to AnalogGaugeObj.
        		LoadAnalogDialItems(configFile, gauge);
        	}

   			// Let the gauge precalulate all its stuff
   			// against the default.
   			gauge.Init();
   			
   			// We now have the right position. We need to apply the
   			// extent adjustments.
   			ApplyExtentAdjustments(configFile, gauge);		
    	}
	}
	
	/**
	 * Reads the common text and colour settings from the path the caller already set, then
	 * switches to /DisplaySettings/<name>/colour, so callers must read any other gauge-path keys
	 * first. show, showLabel, useLCD, bold and italic default to false and justify to
	 * RightJustified, not to current values.
	 */
	void LoadStandardItems(ConfigFile configFile, GaugeObj gauge)
	{
		String path;

		// Whe a new gauge is install, show should be "false"
		gauge.mShow = configFile.getBoolean("show", false);
		gauge.mShowLabel = configFile.getBoolean("showLabel", false);
		// The size is then cut to 7/8 and truncated: 24 becomes 21, and 20 becomes 17 (17.5
		// truncated).
		gauge.mFontSize = configFile.getInt("fontsize", gauge.mFontSize);
		
		// Scale the configured font size down to 7/8.
		gauge.mFontSize = (int) ((float)gauge.mFontSize * (7.f/8.f));
		
		gauge.mFontScale = configFile.getFloat("fontscale", gauge.mFontScale);
		gauge.mLabelScale = configFile.getFloat("labelscale", gauge.mLabelScale);
		gauge.mJustify = configFile.getInt("justify", GaugeObj.RightJustified);
		gauge.mUseLCD = configFile.getBoolean("useLCD", false);
	
		gauge.mBold = configFile.getBoolean("bold", false);
		gauge.mItalic = configFile.getBoolean("italic", false);
	
		String format = configFile.getString("format", null);
		
		// A missing format key passes null to ConvertFormat.
		gauge.ConvertFormat(format);
			
		// Load the colours
		path = "/DisplaySettings/" + gauge.mName + "/colour";
    	configFile.SetPath(path);
    	    	
    	gauge.mColors[GaugeObj.LOWLIGHT] = configFile.getColour("lowlight", gauge.mColors[GaugeObj.LOWLIGHT]);
    	gauge.mColors[GaugeObj.DAYLIGHT] = configFile.getColour("daylight", gauge.mColors[GaugeObj.DAYLIGHT]);
	}		
	
	/**
	 * Reads dial geometry under /DisplaySettings/<name>/dial, then a needle bitmap name for each
	 * light mode from .../dial/daylight and .../dial/lowlight. A gauge that is not an
	 * AnalogGaugeObj makes the cast throw ClassCastException.
	 */
	void LoadAnalogDialItems(ConfigFile configFile, GaugeObj gauge)
	{
		String path;
        path = "/DisplaySettings/" + gauge.mName + "/dial";

        configFile.SetPath(path);
        AnalogGaugeObj aGauge = (AnalogGaugeObj)gauge;
			
        aGauge.mGaugeStyle = configFile.getInt("style", aGauge.mGaugeStyle);
        aGauge.mNeedleRadius = configFile.getInt("needleRadius", aGauge.mNeedleRadius);
        aGauge.mPositionSelect = configFile.getInt("posSelect", aGauge.mPositionSelect);
        aGauge.mRadius = configFile.getInt("radius", aGauge.mRadius);
        aGauge.mAOff = configFile.getInt("angle", aGauge.mAOff);
        aGauge.mRange = configFile.getFloat("range", aGauge.mRange);
       	
        configFile.SetPath(path + "/daylight");
        // Passing an empty default sends a missing key to the built-in needle branch below.
        String fName = "";
        fName = configFile.getString("needleBitmap", fName);
        
        // An empty or missing needle name falls back to the built-in needle for the daylight slot.
        if (fName == null || fName.length() == 0)
        {
        	aGauge.Load(GaugeObj.DAYLIGHT);
        }
        else
        {
        	// A named bitmap is loaded from mIndicatorDir, which is null if the skin gave no
        	// IndicatorDir.
        	aGauge.Load(mIndicatorDir, fName, GaugeObj.DAYLIGHT);
        }
        	
        // Now lowlight version
        configFile.SetPath(path + "/lowlight");
        fName = "";
        fName = configFile.getString("needleBitmap", fName);
            
        if (fName == null || fName.length() == 0)
        {
        	// Same fallback for the lowlight slot.
        	aGauge.Load(GaugeObj.LOWLIGHT);
        }
        else
        {
        	aGauge.Load(mIndicatorDir, fName, GaugeObj.LOWLIGHT);
        }
	}   	
	
	// After the gauge and all stuff is set up, this should be called to
    // apply the skin extent to the gauge position.
    void ApplyExtentAdjustments(ConfigFile configFile, GaugeObj gauge)
    {
    	String	path;
    	// The extent starts at 0,0, so a skin with no extent keys leaves the configured position
    	// unshifted.
    	Point	extent = new Point();
		Point	position;

		// Now we can adjust position by the extent of the skin
		// and remember the positions are "as against the extent".
		path = "/DisplaySettings/" + gauge.mName + "/extent";
		
		configFile.SetPath(path);			
   		extent.x = configFile.getInt("w", extent.x);
   		extent.y = configFile.getInt("h", extent.y);
   		
   		if (extent.x != 0)
   		{
   			// Example: w 200 with a rect width of 100 gives 200 - (100 / 2) = 150 added to x;
   			// integer division truncates odd differences.
   			extent.x = extent.x - ((extent.x - gauge.mRect.width()) / 2);
   		}
   		
   		if (extent.y != 0)
   		{
   			extent.y = extent.y - ((extent.y - gauge.mRect.height()) / 2);
   		}

   		path = "/DisplaySettings/" + gauge.mName + "/position";
   		configFile.SetPath(path);
		
		// position refers to gauge.mPoint itself, so the clamped values below are written straight
		// into the gauge.
		position = gauge.mPoint;
		
		position.x = configFile.getInt("x", position.x) + extent.x;
		// Display width in unscaled units: a canvas of 800 with mXScale 2 gives 400, so x is
		// clamped to 0..399.
		float disWidth = mSupervisor.mCanvasWidth / mSupervisor.mXScale;
		
		// Don't go over display limits
		if (position.x >= disWidth)
		{
			position.x = (int)disWidth - 1;
		}
		else if (position.x < 0)
		{
			position.x = 0;
		}

		position.y = configFile.getInt("y", position.y) + extent.y;
		// Height works the same way with mCanvasHeight and mYScale.
		float disHeight = mSupervisor.mCanvasHeight / mSupervisor.mYScale;
		
		// Don't go over display limits
		if (position.y >= disHeight)
		{
			position.y = (int)disHeight - 1;
		}
		else if (position.y < 0)
		{
			position.y = 0;
		}
    }


	// This is called when a configuration change has all occurred.
	public void SaveConfiguration(ConfigFile configFile)
	{
    	GaugeObj gauge;
    	String path;
    	
		// A null file writes nothing. Otherwise keys go under the same paths LoadConfiguration
		// reads, but for indicators and gauges only show, showLabel and colours are written, not
		// font, scale or position.
		if (configFile == null)
		{
			return;
		}
    	  	
    	path = "/DisplaySettings";
    	configFile.SetPath(path);
    		    	    	    	
    	// Global indicators config.
    	IndicatorsObj iObj = mSupervisor.mIndicatorsObj;
    	for (int i = 0; i < iObj.mIndicators.size(); i++)
    	{
    		IndicatorObj indicator;
    		
    		indicator = iObj.mIndicators.get(i);

    		path = "/DisplaySettings/" + indicator.mName;
    		
    		configFile.SetPath(path);
        		
    		configFile.putBoolean("show", indicator.mShow);
    	}
    	
    	// Shiftlights indicators config.
    	ShiftLightsObj sObj = mSupervisor.mShiftLightsObj;
    	// The ShiftLightsObj's first two indicators get their show flag written the same way.
    	for (int i = 0; i < 2; i++)
    	{
    		IndicatorObj indicator;
    		
    		indicator = sObj.mIndicators[i];

    		path = "/DisplaySettings/" + indicator.mName;
    		
    		configFile.SetPath(path);
        		
    		configFile.putBoolean("show", indicator.mShow);
    	}
    	 	
    	// Now iterate all gauges and save enabled options.
    	for (int gaugect = 0; gaugect < 56; gaugect++)
    	{
   			gauge = mSupervisor.mGauges[gaugect];

   			path = "/DisplaySettings/" + gauge.mName;
    			
   			configFile.SetPath(path);
    			
   			// Based on the type of gauge we can write out the necesary items.
   			configFile.putBoolean("show", gauge.mShow);
   			configFile.putBoolean("showLabel", gauge.mShowLabel);
    		
   		   	// Save the colors...
   		   	path = "/DisplaySettings/" + gauge.mName + "/colour";

   		   	configFile.SetPath(path);
   		   	configFile.putColour("lowlight", gauge.mColors[GaugeObj.LOWLIGHT]);
   		   	configFile.putColour("daylight", gauge.mColors[GaugeObj.DAYLIGHT]);
    	}
 	
    	path = "/DisplaySettings";
    	configFile.SetPath(path);
    	
    	// All controls have been updated and Edit()
    	configFile.putBoolean("useFuelMeterAuto", museFuelMeterAuto);
    	configFile.putBoolean("useFuelDTEAuto", museFuelDTEAuto);
    	configFile.putBoolean("useCoolantTempAuto", museCoolantTempAuto);
    	configFile.putBoolean("useRPMMeterAuto", museRPMMeterAuto);
    	configFile.putBoolean("showServiceReminder", mshowServiceReminder);
    	configFile.putBoolean("lockDisplay", mlockDisplay);
    	configFile.putBoolean("AudioReminders", this.mAudioReminders);
    	configFile.putBoolean("AudioWarnings", this.mAudioWarnings);
    	// DiagnosticMode and the MaxSpeed pair are written only by this overload.
    	configFile.putBoolean("DiagnosticMode", this.mDiagnosticMode);
    	configFile.putBoolean("AutoDim", mSupervisor.mAutoDim);
        configFile.putInt("ShiftLightMask", mshiftLightMask);
		configFile.putInt("Units", mUnits);
    	configFile.putInt("ClockFormat", mClockFormat);
    	configFile.putInt("MaxSpeedMetric", mMaxSpeed[METRIC]);
    	configFile.putInt("MaxSpeedUS", mMaxSpeed[US]);
    	
    	// Save the colors for each color options.
    	path = "/DisplaySettings/BackgroundColour/colour";

 	   	configFile.SetPath(path);
 	   	configFile.putColour("lowlight", mBackgroundColor[GaugeObj.LOWLIGHT]);
 	   	configFile.putColour("daylight", mBackgroundColor[GaugeObj.DAYLIGHT]);
 	   	
     	path = "/DisplaySettings/NeutralColour/colour";

  	   	configFile.SetPath(path);
  	   	configFile.putColour("lowlight", mNeutralColor[GaugeObj.LOWLIGHT]);
  	   	configFile.putColour("daylight", mNeutralColor[GaugeObj.DAYLIGHT]);
    	
    	path = "/DisplaySettings/UpShiftColour/colour";

  	   	configFile.SetPath(path);
  	   	configFile.putColour("lowlight", mUpShiftColor[GaugeObj.LOWLIGHT]);
  	   	configFile.putColour("daylight", mUpShiftColor[GaugeObj.DAYLIGHT]);
  	   	
     	path = "/DisplaySettings/DnShiftColour/colour";

  	   	configFile.SetPath(path);
  	   	configFile.putColour("lowlight", mDnShiftColor[GaugeObj.LOWLIGHT]);
  	   	configFile.putColour("daylight", mDnShiftColor[GaugeObj.DAYLIGHT]);
  	   	
     	path = "/DisplaySettings/GlobalTextColour/colour";

  	   	configFile.SetPath(path);
  	   	configFile.putColour("lowlight", mGlobalTextColor[GaugeObj.LOWLIGHT]);
  	   	configFile.putColour("daylight", mGlobalTextColor[GaugeObj.DAYLIGHT]);
  	   	
 	   	// Save runs only after every key is put; GetCRC is then called with the skin name, a
 	   	// one-element array, true and -1.
 	   	configFile.Save(null);
 	   			
		String skinId[] = new String[1];
		mSupervisor.GetCRC(configFile.mSkinName, skinId, true, -1);
	}
	    
	public float ConvertPressure(float pressure) {
		// Input is taken as inHg and kept for US; METRIC and IMPERIAL both get kPa, so 30 inHg
		// gives about 101.6.
		return (mUnits != US) ? InHgTokPa(pressure) : pressure;
	}
	
	public float ConvertTemperature(float temp) {
		// Input is Celsius; only US converts, and IMPERIAL keeps Celsius.
		return (mUnits == US) ? CToF(temp) : temp;
	}
	
	public float ConvertDegree(float temp) {
		return (mUnits == US) ? CdToFd(temp) : temp;
	}

	public float ConvertLiquid(float volume)
	{
			// Input in liters: 10 L gives about 2.64 US gallons, about 2.20 imperial gallons, or
			// 10 for METRIC.
			return (mUnits == US) ? LToUSG(volume) : (mUnits == IMPERIAL ? LToUKG(volume) : volume);
	}

	public float ConvertDistance(float dist) {
		// Both US and IMPERIAL show miles converted from kilometers.
		return (mUnits != METRIC) ? KToM(dist) : dist;
	}
	public float ConvertDistanceSmall(float dist) {
		// Small distances in meters become feet for US and IMPERIAL.
		return (mUnits != METRIC) ? MToF(dist) : dist;
	}
	public float ConvertConsumption(float volume)
	{
		// Input is km per liter; METRIC shows L/100 km instead, so 12.5 gives 8, while US gives
		// about 29.4 mpg. An unknown unit code returns the input.
		return (mUnits == US)
				? KPLToUSMPG(volume) : 
				  ((mUnits == IMPERIAL) ? KPLToUKMPG(volume) : ((mUnits == METRIC) ? KPLToLPHK(volume) : volume));
	}


	/**
	 * Only a US side changes the value: METRIC and IMPERIAL are both Celsius, so a conversion
	 * between them returns temp unchanged.
	 */
	public float ConvertTemperature(float temp, int desUnits, int curUnits) {
			if (desUnits != curUnits)
			{
				if (desUnits == US) temp = CToF(temp);
				else if (curUnits == US) temp = FToC(temp);
			}
			return temp;
	}
	
	float ConvertDegree(float temp, int desUnits, int curUnits) {
			if (desUnits != curUnits)
			{
				if (desUnits == US) temp = CdToFd(temp);
				else if (curUnits == US) temp = FdToCd(temp);
			}
			return temp;
	}
	
	/**
	 * Each source unit has its own branch mapping to the target; an unknown code on either side
	 * leaves volume unchanged.
	 */
	public float ConvertLiquid(float volume, int desUnits, int curUnits)
	{
			if (desUnits != curUnits)
			{
				if (curUnits == METRIC)
				{
					volume = (desUnits == US) ? LToUSG(volume) : (desUnits == IMPERIAL ? LToUKG(volume) : volume);
				}
				else if (curUnits == US)
				{
					volume = (desUnits == METRIC) ? USGToL(volume) : (desUnits == IMPERIAL ? USGToUKG(volume) : volume);
				}
				else if (curUnits == IMPERIAL)
				{
					volume = (desUnits == METRIC) ? UKGToL(volume) : (desUnits == US ? UKGToUSG(volume) : volume);
				}
			}
			return volume;
	}
	
	/**
	 * Any non-metric unit is treated as miles, so US to IMPERIAL returns dist unchanged.
	 */
	public float ConvertDistance(float dist, int desUnits, int curUnits) {
			if (desUnits != curUnits)
			{
				if (curUnits == METRIC) dist = KToM(dist);
				else if (desUnits == METRIC) dist = MToK(dist);
			}
			return dist;
	}
	
	public float ConvertDistanceSmall(float dist, int desUnits, int curUnits) {
			if (desUnits != curUnits)
			{
				if (curUnits == METRIC) dist = MToF(dist);
				else if (desUnits == METRIC) dist = FToM(dist);
			}
			return dist;
	}
	
	/**
	 * Metric consumption is km per liter here. Example: 30 US mpg to METRIC gives 30 * 0.42514372,
	 * about 12.75 km/L.
	 */
	public float ConvertConsumption(float volume, int desUnits, int curUnits)
	{
			if (desUnits != curUnits)
			{
				if (curUnits == METRIC)
				{
					volume = (desUnits == US) ? KPLToUSMPG(volume) : (desUnits == IMPERIAL ? KPLToUKMPG(volume) : volume);
				}
				else if (curUnits == US)
				{
					// Per-gallon values scale inversely to the gallon size
					volume = (desUnits == METRIC) ? MPGToKPL(volume) : (desUnits == IMPERIAL ? UKGToUSG(volume) : volume);
				}
				else if (curUnits == IMPERIAL)
				{
					// Example: 36 imperial mpg to US gives 36 * 0.83267385, about 30 mpg.
					volume = (desUnits == METRIC) ? UKMPGToKPL(volume) : (desUnits == US ? USGToUKG(volume) : volume);
				}
			}
			return volume;
	}
}
