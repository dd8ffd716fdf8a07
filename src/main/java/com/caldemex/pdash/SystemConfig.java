/*
 * Vehicle settings and running totals, loaded from SharedPreferences on construction and written
 * back by SaveConfiguration. Loading also pushes state into the supervisor: it may enable the
 * logger, seeds the average fuel consumption, and adds the stored comma-separated skin list to
 * mNotChecked, which saving rebuilds. Totals tied to a live sensor are stored offset by that
 * sensor's current reading, so the reset methods store added or negated values. LoadOriginal
 * snapshots the distance and fuel fields and RestoreOriginal puts them back.
 */
package com.caldemex.pdash;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SystemConfig
{
	static final int MANUAL = 0;
	static final int AUTO = 1;
	static final int GPS = 2;
	float mFuelCapacity = 18.9f;
	int mDnShiftPoint = 2600;
	int mUpShiftPoint = 5000;
	int mRaceUpShiftPoint = 7500;
	int mRPMRedline = 9000;
	int mMinCoolantTemp = 85;
	int mMaxCoolantTemp = 117;
	int mStartFanTemp = 103;
	int mStopFanTemp = 98;
	float mSpeedCalibration = 1;
	float mFuelCalibration = 1;
	/**
	 * Field initialisers run in order, so the level starts at the default capacity. Likewise
	 * mServiceDistance below starts at 0 + 8000.
	 */
	float mFuelLevel = mFuelCapacity;
	int mSpeedCalMethod = MANUAL;
	float mTempOffset = 0;
	float mVoltageOffset = 0;
	float mOdometer = 0;
	float mTripOdometer = 0;
	float mTripFuelOdo = 0;
	float mTripFuel = 0;
	float mServiceInterval = 8000;
	float mServiceDistance = mOdometer + mServiceInterval;
	boolean mABSEquipped = false;
	boolean mLogData = false;
	boolean mLogDataOnly = false;
	String mActiveSkin = "Default.skin";
	String mBTAddress = "00:00:00:00:00:00";
	String mKey = "YOUR_LICENSE_KEY";

	float mServiceDistanceOrig;
	float mOdometerOrig;
	float mTripOdometerOrig;
	float mTripFuelOdoOrig;
	float mTripFuelOrig;
	float mFuelLevelOrig;
	
	SharedPreferences mPrefs;
	Supervisor mSupervisor;

	public SystemConfig(SharedPreferences prefs, Supervisor supervisor)
	{
		mPrefs = prefs;
		mSupervisor = supervisor;
		LoadConfiguration();
	}

	/**
	 * TripOdometerObj shows mOdometer plus the live reading minus this field, so storing their sum
	 * makes the trip read 0 right after the reset.
	 */
	public void ResetTripOdometer(float currentOdo)
	{
		mTripOdometer = mOdometer + currentOdo;
	}
	
	/**
	 * Storing negated sensor totals means that adding later readings gives the amount since the
	 * reset. For example, sensor fuel 4.0 stores -4.0, and a later reading of 5.5 sums to 1.5.
	 */
	public void ResetTripFuel(float currentSensorFuel, float currentSensorOdo)
	{
		mTripFuelOdo = -currentSensorOdo;
		mTripFuel = -currentSensorFuel;
	}
	
	/**
	 * Stores capacity plus the current used figure, so subtracting that figure leaves exactly the
	 * full capacity. SaveConfiguration subtracts its consumption from this field on finish.
	 */
	public void ResetFuelLevel(float currentFuelUsed)
	{
		mFuelLevel = mFuelCapacity + currentFuelUsed;
	}
	
	public void ResetServiceDistance()
	{
		mServiceDistance = mOdometer + mServiceInterval;
	}

	/**
	 * Takes back a distance and adds back fuel. The odometer is floored at 0 and the level capped
	 * at capacity.
	 */
	public void VehicleAdjustment(float odometer, float fuel_consumption)
	{
		mOdometer -= odometer;
		if(mOdometer < 0.0) mOdometer = 0.0f;

		mFuelLevel += fuel_consumption;
		if(mFuelLevel > mFuelCapacity) mFuelLevel = mFuelCapacity;
	}	

	public void LoadConfiguration()
	{
		mFuelCapacity = mPrefs.getFloat("FuelCapacity", mFuelCapacity);
		mUpShiftPoint = mPrefs.getInt("UpShiftPoint", mUpShiftPoint);
		mDnShiftPoint = mPrefs.getInt("DownShiftPoint", mDnShiftPoint);
		mRaceUpShiftPoint = mPrefs.getInt("RaceUpShiftPoint", mRaceUpShiftPoint);
		mRPMRedline = mPrefs.getInt("RPMRedline", mRPMRedline);
		// A stored redline of 0 or below falls back to 9000.
		if(mRPMRedline <= 0) mRPMRedline = 9000;
		mMinCoolantTemp = mPrefs.getInt("MinCoolantTemp", mMinCoolantTemp);
		mMaxCoolantTemp = mPrefs.getInt("MaxCoolantTemp", mMaxCoolantTemp);
		mStartFanTemp = mPrefs.getInt("StartFanTemp", mStartFanTemp);
		mStopFanTemp = mPrefs.getInt("StopFanTemp", mStopFanTemp);
		mFuelCalibration = mPrefs.getFloat("FuelCalibration", mFuelCalibration);
		mSpeedCalibration = mPrefs.getFloat("SpeedCalibration", mSpeedCalibration);
		mSpeedCalMethod = mPrefs.getInt("SpeedCalMethod", mSpeedCalMethod);
		mTempOffset = mPrefs.getFloat("TempOffset", mTempOffset);
		mVoltageOffset = mPrefs.getFloat("VoltageOffset", mVoltageOffset);
		mServiceInterval = mPrefs.getFloat("ServiceInterval", mServiceInterval);
		mABSEquipped = mPrefs.getBoolean("ABSEquipped", mABSEquipped);
		mLogData = mPrefs.getBoolean("LogData", mLogData);
		// Logging stays on only if the logger agrees to enable. LogDataOnly is then cleared
		// whenever logging ended up off.
		if(mLogData) mLogData = mSupervisor.logger.enable();
		mLogDataOnly = mPrefs.getBoolean("LogDataOnly", mLogDataOnly);
		if(mLogDataOnly) mLogDataOnly = mLogData;
		mOdometer = mPrefs.getFloat("Odometer", mOdometer);
		mFuelLevel = mPrefs.getFloat("FuelLevel", mFuelLevel);
		// When nothing is stored, the default is the current field value plus the odometer just
		// loaded.
		mServiceDistance = mPrefs.getFloat("ServiceDistance", mServiceDistance+mOdometer);
		mTripOdometer = mPrefs.getFloat("TripOdometer", mTripOdometer);
		// A trip start beyond the odometer is reset to 0.
		if(mOdometer < mTripOdometer) mTripOdometer = 0;
		mTripFuelOdo = mPrefs.getFloat("TripFuelOdo", mTripFuelOdo);
		mTripFuel = mPrefs.getFloat("TripFuel", mTripFuel);
		// A non-positive trip fuel is replaced by a fixed pair whose ratio is about 14, so the
		// division below never divides by zero.
		if(mTripFuel <= 0) {mTripFuelOdo = (float)0.01; mTripFuel = (float)0.00071428;}
		mSupervisor.hotel.fuel_consumption_average = mTripFuelOdo / mTripFuel;
		String btAddr = mPrefs.getString("BluetoothAddr", mBTAddress);
		// The address is uppercased here on load and again on save.
		mBTAddress = btAddr.toUpperCase();
		mKey = mPrefs.getString("LicenseKey", mKey);
		mActiveSkin = mPrefs.getString("ActiveSkin", mActiveSkin);
		// Stored names are only added to mNotChecked; existing entries are never cleared here.
		String disabledSkins = mPrefs.getString("DisabledSkins", null);
		if(disabledSkins != null)
		{
			String[] skinlist = disabledSkins.split(",");
			for(int i = 0; i < skinlist.length; i++)
				mSupervisor.mNotChecked.put(skinlist[i], 0);
		}
	}

	public void SaveConfiguration(float odometer, float fuel_consumption, boolean isFinish)
	{
		SharedPreferences.Editor spe = mPrefs.edit();

		// Only on finish are the session distance and fuel folded into the totals; otherwise the
		// totals are saved as they are.
		if(isFinish)
		{
			mOdometer += odometer;
			mFuelLevel -= fuel_consumption;
			mTripFuelOdo += odometer;
			mTripFuel += fuel_consumption;
		}
		// The level is clamped to the range 0 to capacity before it is saved.
		if(mFuelLevel < 0.0)
			mFuelLevel = 0;
		else if(mFuelLevel > mFuelCapacity)
			mFuelLevel = mFuelCapacity;
	
		spe.putFloat("FuelCapacity", mFuelCapacity);
		spe.putInt("UpShiftPoint", mUpShiftPoint);
		spe.putInt("DownShiftPoint", mDnShiftPoint);
		spe.putInt("RaceUpShiftPoint", mRaceUpShiftPoint);
		spe.putInt("RPMRedline", mRPMRedline);
		spe.putInt("MinCoolantTemp", mMinCoolantTemp);
		spe.putInt("MaxCoolantTemp", mMaxCoolantTemp);
		spe.putInt("StartFanTemp", mStartFanTemp);
		spe.putInt("StopFanTemp", mStopFanTemp);
		spe.putFloat("SpeedCalibration", mSpeedCalibration);
		spe.putFloat("FuelCalibration", mFuelCalibration);
		spe.putInt("SpeedCalMethod", mSpeedCalMethod);
		spe.putFloat("Odometer", mOdometer);
		spe.putFloat("TripOdometer", mTripOdometer);
		spe.putFloat("TripFuelOdo", mTripFuelOdo);
		spe.putFloat("TripFuel", mTripFuel);
		spe.putFloat("FuelLevel", mFuelLevel);
		spe.putFloat("TempOffset", mTempOffset);
		spe.putFloat("VoltageOffset", mVoltageOffset);
		spe.putFloat("ServiceInterval", mServiceInterval);
		spe.putFloat("ServiceDistance", mServiceDistance);
		spe.putBoolean("ABSEquipped", mABSEquipped);
		spe.putBoolean("LogData", mLogData);
		spe.putBoolean("LogDataOnly", mLogDataOnly);
		spe.putString("BluetoothAddr", mBTAddress.toUpperCase());
		spe.putString("LicenseKey", mKey);
		spe.putString("ActiveSkin", mActiveSkin);

		// Joins the mNotChecked keys with commas, for example "A,B". An empty map removes the key,
		// so a later load skips the list.
		String disabledSkins = "";
		Set<Map.Entry<String, Integer>> set = mSupervisor.mNotChecked.entrySet();
    	Iterator<Map.Entry<String, Integer>> it = set.iterator();
        while(it.hasNext())
        {
           	 Map.Entry<String, Integer> entry = it.next();
           	 disabledSkins += entry.getKey();
           	 if(it.hasNext()) disabledSkins += ',';
        }
        if(disabledSkins.length() > 0)
        	spe.putString("DisabledSkins", disabledSkins);
        else spe.remove("DisabledSkins");
        
		// commit writes the preferences synchronously.
		spe.commit();
	}

	/**
	 * Snapshots the six distance and fuel fields so RestoreOriginal can return them to these
	 * values.
	 */
	public void LoadOriginal()
	{
		mServiceDistanceOrig = mServiceDistance;
		mOdometerOrig = mOdometer;
		mTripOdometerOrig = mTripOdometer;
		mTripFuelOdoOrig = mTripFuelOdo;
		mTripFuelOrig = mTripFuel;
		mFuelLevelOrig = mFuelLevel;
	}

	public void RestoreOriginal()
	{
		mServiceDistance = mServiceDistanceOrig;
		mOdometer = mOdometerOrig;
		mTripOdometer = mTripOdometerOrig;
		mTripFuelOdo = mTripFuelOdoOrig;
		mTripFuel = mTripFuelOrig;
		mFuelLevel = mFuelLevelOrig;
	}
}
