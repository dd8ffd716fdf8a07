/*
 * Runs the full-screen dashboard activity. It builds one Supervisor that holds the shared state
 * (hotel, gpsFix, configs, logger) and passes it to GaugesView and to the Bluetooth ClientThread.
 * GPS fixes, battery broadcasts and the light, accelerometer and magnetic sensors all write into
 * that same Supervisor. onStart creates the listeners and a fresh worker thread, and onResume
 * registers them and starts the thread, so onStart must run first in each cycle; onPause undoes
 * the registration and stops the thread. The worker reports through mHandler as message codes
 * shown as toasts, which are muted while Supervisor.mIgnoreMessages is set by an open menu dialog
 * or by pause and stop.
 */
package com.caldemex.pdash;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class PDashMain extends Activity implements TextToSpeech.OnInitListener {
	
	static final String TAG = "PDashMain";
	private GaugesView mGaugesView;
	
	private BatteryLevelReceiver mBatteryLevelReceiver;
	private IntentFilter mBatteryLevelFilter;
	
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;

	private SensorManager mSensorManager;
	private Sensor mLightSensor;
	private Sensor mAccelSensor;
	private Sensor mMagSensor;
	
	private SysConfigDialog mSysConfigDialog;
	private SelectColors mColorDialog;
	private SkinManager mSkinDialog;
	private FilePickerDialog mFilePickerDialog;
    private Diagnostics mDiagDialog;
    
	private AlertDialog serviceDialog;
	private ClientThread btThread = null;
	private Supervisor mSupervisor = null;
	/**
	 * Set by either button of the service reminder so its auto-dismiss thread does not dismiss the
	 * dialog a second time.
	 */
	private boolean dialogDone = false;
	private TextToSpeech mTts = null;
	
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;

	Handler mHandler = null;
	/**
	 * Bluetooth address that was in the config when the settings dialog opened; on dismiss it is
	 * compared with the new value to decide whether the worker must be rebuilt.
	 */
	String currentBTA = "00:00:00:00:00:00";
	/**
	 * Whether the adapter was already on when Bluetooth started; onStop turns the adapter off only
	 * when this is false.
	 */
	boolean mWasEnabled = false;
	
	private class mylocationlistener implements LocationListener
	{
		/**
		 * Lowest negative altitude seen so far, starting at 0.0; it only moves downward.
		 */
		double mAltitudeOffset = 0.0;
		
		/**
		 * Each fix feeds the Supervisor's gpsFix, the GPS odometer and, while the Bluetooth worker
		 * is not reporting mIsOk, the displayed odometer, fuel figure and speed. Fixes are ignored
		 * in demo mode or while a playback thread is running and not paused.
		 */
		public void onLocationChanged(Location location) {
			if (mSupervisor != null) {
		    	if (location != null) {
					// skip GPS if demo mode or playback thread is active and running
				    if ( (!mSupervisor.mDemoMode) &&
				    		((mSupervisor.mPlaybackThread == null) || mSupervisor.mPlaybackThread.isPaused()) ) {
						// Plain assignment rather than OR, so flag bits from the previous fix are
						// cleared before this fix sets the ones it carries.
						mSupervisor.gpsFix.fields = 16L;
				    	double lat1 = location.getLatitude();
				    	double lon1 = location.getLongitude();
				    	double lat2 = mSupervisor.gpsPrevLat;
				    	double lon2 = mSupervisor.gpsPrevLon;
				    	float dist = 0.0f;
				    	// A previous position of exactly 0,0 marks that no fix has been stored
				    	// yet, so the current position becomes the reference point.
				    	if ((lat2 == 0.0) && (lon2 == 0.0)) {
				    		mSupervisor.gpsPrevLat = lat1;
				    		mSupervisor.gpsPrevLon = lon1;
				    	}
				    	float[] results = new float[1];
				    	// On the very first fix the locals lat2 and lon2 still hold 0,0, so this
				    	// block runs with dist left at 0. It seeds the odometer copies without
				    	// adding any distance.
				    	if ((lat1 != lat2) || (lon1 != lon2)) { // only when the position has changed
				    		if ((lat2 != 0.0) || (lon2 != 0.0)) {
			    	    	    // distanceBetween returns metres in results[0], and dividing by
			    	    	    // 1000 gives kilometres. For example, 250 m between fixes adds
			    	    	    // 0.25 to gps_odometer.
			    	    	    Location.distanceBetween(lat2, lon2, lat1, lon1, results);
			    	    	    dist = results[0] / 1000.0f;
				    		}
			    	    	mSupervisor.gpsPrevLat = lat1;
			    	    	mSupervisor.gpsPrevLon = lon1;
		    	    	    mSupervisor.hotel.gps_odometer += dist;

				    	    // The division is skipped when the average is zero. Otherwise, for
				    	    // example, 150 km divided by an average of 15 gives 10.
				    	    if (mSupervisor.hotel.fuel_consumption_average != 0.0f) {
				    	    	mSupervisor.hotel.gps_fuel_consumption = mSupervisor.hotel.gps_odometer / mSupervisor.hotel.fuel_consumption_average;				    	 	
				    	    }
				    	    
				    	    // GPS figures stand in for the vehicle's own only while no working
				    	    // Bluetooth worker supplies them.
				    	    if ((btThread == null) || (btThread.mIsOk != true)) {
				    	    	mSupervisor.hotel.odometer = mSupervisor.hotel.gps_odometer;
				    	    	mSupervisor.hotel.fuel_consumption = mSupervisor.hotel.gps_fuel_consumption;
				    	    }
				    	}
				    	mSupervisor.gpsFix.latitude  = lat1;
				    	mSupervisor.gpsFix.longitude = lon1;
				    	mSupervisor.gpsFix.timestamp = location.getTime();
				    	// Bit 0x20 is set on every accepted fix; the checks below add 1 for
				    	// altitude, 4 for heading and 2 for speed only when the fix carries that
				    	// value.
				    	mSupervisor.gpsFix.fields |= 0x20L;
				    	if (location.hasAltitude()){
				    		double altitude = location.getAltitude();
				    		// Negative altitudes are shifted up by the lowest negative value seen,
				    		// so they read as zero or above. For example, -30 sets the offset to
				    		// -30 and reads 0, and a later -10 reads -10 - (-30) = 20. Positive
				    		// altitudes pass through unchanged.
				    		if (altitude < 0.0) {
				    			if (altitude < mAltitudeOffset) {
				    				mAltitudeOffset = altitude;
				    			}
				    			altitude -= mAltitudeOffset;
				    		}
					    	mSupervisor.gpsFix.altitude = altitude;
					    	mSupervisor.gpsFix.fields |= 1L;
				    	}
				    	if (location.hasBearing()) {
				    		mSupervisor.gpsFix.heading = location.getBearing();
				    		mSupervisor.gpsFix.fields |= 4L;
				    	}
				    	if (location.hasSpeed()) {
				    		// Location speed is in metres per second and is converted by the
				    		// display config before it is stored as velocity.
				    		mSupervisor.gpsFix.velocity = mSupervisor.dConfig.MPSToKPH(location.getSpeed());
				    		if ((btThread == null) || (btThread.mIsOk != true)) {
				    			mSupervisor.hotel.speed = (float) mSupervisor.gpsFix.velocity;
				    		}
				    		mSupervisor.gpsFix.fields |= 2L;
				    	}
						
						if (mSupervisor.sConfig.mLogData && (mSupervisor.logger != null)) {
							mSupervisor.logger.logGPS(mSupervisor.gpsFix);
						}
				    }
		    	}
			}
	    }
	 
	    public void onProviderDisabled(String provider)
	    {
	    }
	 
	    public void onProviderEnabled(String provider)
	    {
	    }
	 
	    public void onStatusChanged(String provider, int status, Bundle extras)
	    {
	    }
	}
	
	/**
	 * Unregisters the battery receiver that BatteryMonitorResume registered; it is called from
	 * onPause.
	 */
	private void BatteryMonitorPause() {
		if (mBatteryLevelReceiver != null) {
			unregisterReceiver(mBatteryLevelReceiver);
		}
	}
	
	/**
	 * Registers only once BatteryLevelMonitor has built the filter, which onStart does before
	 * onResume calls this.
	 */
	private void BatteryMonitorResume() {
		if (mBatteryLevelFilter != null) {
			registerReceiver(mBatteryLevelReceiver, mBatteryLevelFilter);
		}
	}
	
    /**
     * Creates a new receiver and a filter for the sticky battery-changed broadcast on every
     * onStart, but registration waits for onResume.
     */
    private void BatteryLevelMonitor()
    {
		mBatteryLevelReceiver = new BatteryLevelReceiver();
		if (mBatteryLevelReceiver != null) {
			mBatteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		}
    }

    public class BatteryLevelReceiver extends BroadcastReceiver {
    	/**
    	 * Starts one minute in the future, so the first battery request to the worker goes out at
    	 * least 60 s after this receiver is created.
    	 */
    	long lastTime = System.currentTimeMillis() + 60000;
    	
    	public void onReceive(Context context, Intent intent) {
    		// A missing extra reads as -1, and the checks below then leave the previous charge or
    		// temperature unchanged.
    		int rawlevel = intent.getIntExtra("level", -1);
    		int scale = intent.getIntExtra("scale", -1);
    		int temp = intent.getIntExtra("temperature",-1);
    		if (mSupervisor != null) {
    			if ((rawlevel >= 0) && (scale > 0)) {
    				// Charge is an integer percentage of the scale. For example, level 45 on a
    				// scale of 50 gives 45*100/50 = 90.
    				mSupervisor.hotel.charge = (rawlevel * 100) / scale;
    			}
    			if (temp >= 0) {
    				// The broadcast reports tenths of a degree, so 312 becomes 31.2.
    				mSupervisor.hotel.ambient_temp = (float)temp / 10.0f;
    			}
		    	if (mSupervisor.sConfig.mLogData && (mSupervisor.logger != null)) {
		    		mSupervisor.logger.logCharge(mSupervisor.hotel.charge);
		    		mSupervisor.logger.logTemperature(mSupervisor.hotel.ambient_temp);
		    	}
    		}
    		// check for battery update every minute
    		if ((btThread != null) && (btThread.mIsOk == true) && (btThread.mMode == ClientThread.MONITOR_MODE)) {
	    		long timeNow = System.currentTimeMillis();
	    		if (timeNow > lastTime) {
	    			lastTime = timeNow + 60000;
	    			btThread.GetBattery();
	    		}
	    	}
        }
     }
    /**
     * Removes the listener from both providers that GPSMonitorResume registered.
     */
    private void GPSMonitorPause() {
		if (mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
    }
    
    private void GPSMonitorResume() {
		if (mLocationListener != null) {
			// A minimum time of 0 with a 5 m minimum distance means updates come when the position
			// moves 5 m. Both the GPS and network providers feed the same listener, so either
			// source advances the odometer.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5, mLocationListener); 
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 5, mLocationListener); 
		}

    }
    
	/**
	 * Only builds the listener; updates start in GPSMonitorResume.
	 */
	private void GPSLocationMonitor() 
	{  
	 	mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (mLocationManager != null) {
			mLocationListener = new mylocationlistener(); 
		}
	}
	
	/**
	 * Any of the three sensors may be absent on a device, in which case getDefaultSensor gives
	 * null for it.
	 */
	private void SensorMonitor() {
	    mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	    if (mSensorManager != null) {
	    	mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
	    	mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    	mMagSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	    }
	}
	
	/**
	 * The same listener handles all three sensors and tells them apart by event type.
	 */
	private void SensorMonitorResume() {
		if (mSensorListener != null) {
			mSensorManager.registerListener(mSensorListener, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(mSensorListener, mAccelSensor, SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(mSensorListener, mMagSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	private void SensorMonitorPause() {
		if (mSensorListener != null) {
			mSensorManager.unregisterListener(mSensorListener);
		}
	}

	private final SensorEventListener mSensorListener = new SensorEventListener() {
		// outR first receives the inclination matrix from getRotationMatrix and is then
		// overwritten by the remapped rotation matrix.
		float[] inR = new float[16];
		float[] outR = new float[16];
		// Both vectors start zero-filled and are replaced by a copy of each new reading, because
		// the event's values array belongs to the framework.
		float[] gravity = new float[3];
		float[] geomag = new float[3];
		float[] orient = new float[3];
		
		public void onSensorChanged(SensorEvent event) {
		    switch (event.sensor.getType()) {
		    	case Sensor.TYPE_MAGNETIC_FIELD:
		    		geomag = event.values.clone();
		    		break;
		    	case Sensor.TYPE_ACCELEROMETER:
		    		gravity = event.values.clone();
		    		break;
		    	case Sensor.TYPE_LIGHT:
		    		if (mSupervisor != null) {
		    			if (mSupervisor.mAutoDim) {
		    				mSupervisor.hotel.lux = event.values[0];
		    				// This is a hysteresis band: low light is entered at 100 lux or below
		    				// and left at 200 lux or above. A reading of 150 keeps the current
		    				// state, and mLightingChanged is raised only on an actual switch.
		    				if (mSupervisor.mLowLight) {
		    					if (mSupervisor.hotel.lux >= 200.0f) {
		    						mSupervisor.mLowLight = false;
		    						mSupervisor.mLightingChanged = true;
		    					}
		    				} else {
		    					if (mSupervisor.hotel.lux <= 100.0f) {
		    						mSupervisor.mLowLight = true;
		    						mSupervisor.mLightingChanged = true;
		    					}
		    				}
		    			} else {
		    				// With auto-dim off, a light event returns before the orientation
		    				// step. When no Supervisor exists, the break falls through to that
		    				// step instead.
		    				return;
		    			}
		    		}
		    		break;
		    	default:
		    		break;
		    }
		    if ((gravity != null) && (geomag != null)) {
		        // The orientation is recomputed on every event using the latest gravity and
		        // magnetic readings, and it is used only when getRotationMatrix reports success.
		        boolean success = SensorManager.getRotationMatrix(inR, outR, gravity, geomag);
		        if (success) {
		            // Swapping Y for Z computes the azimuth as if the device stood upright, which
		            // suits a screen mounted facing the driver.
		            SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
		        	SensorManager.getOrientation(outR, orient);
		        	if (mSupervisor != null) {
		        		// The compass azimuth in radians is converted to degrees and overwrites
		        		// any heading the last GPS bearing wrote.
		        		mSupervisor.gpsFix.heading = Math.toDegrees(orient[0]); // 0 is heading
		        	}
		        }
		    }
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
    /**
     * Shows the remaining distance to service, converted when the units are not metric, with
     * buttons to reset the service distance or dismiss. For example, a service distance of 15000
     * with an odometer of 14200 shows 800.
     */
    public void ShowServiceReminder() {
    	String txtMsg;
    	if ((mSupervisor != null) && (mSupervisor.dConfig.mshowServiceReminder)) {
			float distance = mSupervisor.sConfig.mServiceDistance - mSupervisor.sConfig.mOdometer;
			txtMsg = String.format("%.0f Kilometers to Service", distance);
			if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC) {
				distance = mSupervisor.dConfig.ConvertDistance(distance);
				txtMsg = String.format("Portable Dashboard Version %s\n%.0f Miles to Service", getString(R.string.versionName),distance);
			}
			serviceDialog = new AlertDialog.Builder(this)
			.setTitle("Service Reminder")
			.setMessage(txtMsg)
			.setPositiveButton(R.string.service_dialog_reset,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The flag must be set before dismissing so the timer thread leaves
							// the dialog alone.
							dialogDone = true;
							mSupervisor.sConfig.ResetServiceDistance();
							serviceDialog.dismiss();
						}
					})
			.setNegativeButton(R.string.service_dialog_dismiss,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialogDone = true;
							serviceDialog.dismiss();
						}
					})
					.create();
			// auto-dismiss the reminder after about four seconds unless a button was pressed
			serviceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				// Sleeps in 500 ms steps until 4000 ms have passed, then dismisses unless a button
				// already set dialogDone. An interrupt ends the wait early.
				Thread thread = new Thread() {
					public void run() {
						try {
							long done = System.currentTimeMillis() + 4000;
							while (System.currentTimeMillis() <= done) {
								sleep(500);
							}
						} catch (InterruptedException e) {}
						if (dialogDone != true) {
							serviceDialog.dismiss();
						}
					}
				};
				
				@Override
				public void onShow(DialogInterface dialog) { 
					if (thread != null) {
						// The thread is started from onShow, so the four seconds count from when
						// the dialog appears, not from when it is built.
						thread.start();
					}
				}
			});
			serviceDialog.show();
	    }
    }
    
    /**
     * A Java Thread cannot be started a second time once it has terminated, so a stopped worker is
     * replaced with a new ClientThread. The new thread is re-linked to the diagnostics dialog and
     * the Supervisor before start.
     */
    public void BluetoothResume() {
		if (btThread != null) {
			if (btThread.getState() == Thread.State.TERMINATED) {
				btThread = new ClientThread(mHandler, mSupervisor);
				btThread.SetDiagnostics(mDiagDialog);
				if (mSupervisor != null) {
					mSupervisor.SetSerialThread(btThread);
				}
			}
			btThread.start();
		}
    }
    
    /**
     * Asks the worker to stop and waits up to 5 s for it to end. The loop repeats only when the
     * join is interrupted, so a thread still running after 5 s is left behind.
     */
    public void BluetoothPause() {
		boolean retry = true;
		if (btThread != null) {
			btThread.stopRunning();
			while( retry ) {
				try {
					btThread.join( 5000 );
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}
   
    /**
     * Called from onStart, this builds the unstarted worker that onResume's BluetoothResume
     * starts. The Supervisor receives the TTS engine here, possibly before onInit reports it
     * ready.
     */
    private void BluetoothStart() {
    	Log.i(TAG, "Starting Bluetooth");

		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
    	if (bta == null) {
    		Toast.makeText(this, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
    	} else {
    		// Saved so that onStop turns off Bluetooth only when the adapter was off before this
    		// start.
    		mWasEnabled = bta.isEnabled();

    		if (mSupervisor != null) {
    			// The address in use when the worker is built; the settings dismiss listener
    			// compares against it.
    			currentBTA = mSupervisor.sConfig.mBTAddress;
    			btThread = new ClientThread(mHandler, mSupervisor);
				mSupervisor.SetSerialThread(btThread);
				mSupervisor.SetTts(mTts);
    		}
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.pdash_layout);
        
        // Runs on the UI thread and turns worker status codes into toasts. An unknown code is
        // shown as its number.
        mHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		// While mIgnoreMessages is set, for example while a settings dialog is open,
        		// status messages from the worker are dropped; LOGGING_ONLY comes from that dialog.
        		if ((mSupervisor == null) || (mSupervisor.mIgnoreMessages != true) || (msg.what == ClientThread.LOGGING_ONLY)) {
	        		switch (msg.what) {
		        		case ClientThread.INITIALIZING_BLUETOOTH:
		        			Toast.makeText( getBaseContext(), "Initializing Bluetooth...", Toast.LENGTH_LONG ).show();
		        			break;
		        		case ClientThread.INITIALIZING_SCANTOOL:
		        			Toast.makeText( getBaseContext(), "Initializing Scantool...", Toast.LENGTH_LONG ).show();
		        			break;
		        		case ClientThread.ENTERING_MONITOR_MODE:
		        			Toast.makeText( getBaseContext(), "Entering Monitor Mode...", Toast.LENGTH_LONG ).show();
		        			break;
		        		case ClientThread.ENTERING_DIAGNOSTIC_MODE:
		        			Toast.makeText( getBaseContext(), "Entering Diagnostic Mode...", Toast.LENGTH_LONG ).show();
		        			break;
		        		case ClientThread.BLUETOOTH_DISCOVERY:
		        			Toast.makeText( getBaseContext(), "Bluetooth Discovery...", Toast.LENGTH_LONG ).show();
		        			break;
		        		case ClientThread.BLUETOOTH_ENABLE_FAILED:
		        			Toast.makeText( getBaseContext(), "Bluetooth Enable Failed.", Toast.LENGTH_LONG ).show();
		        			break;
		        		case ClientThread.BLUETOOTH_ADAPTOR_FAILED:
		        			Toast.makeText( getBaseContext(), "Bluetooth Adaptor Failed.", Toast.LENGTH_LONG ).show();
		        			break;
		        		case ClientThread.BLUETOOTH_DEVICE_FAILED:
		        			Toast.makeText( getBaseContext(), "Bluetooth Remote Device Failed.", Toast.LENGTH_LONG ).show();
		        			break;
		        		case ClientThread.BLUETOOTH_SOCKET_FAILED:
		        			Toast.makeText( getBaseContext(), "Bluetooth Socket Failed.", Toast.LENGTH_LONG ).show();
		        			break;
		        		case ClientThread.BLUETOOTH_CONNECT_FAILED:
		        			Toast.makeText( getBaseContext(), "Bluetooth Connect Failed.", Toast.LENGTH_LONG ).show();
		        			break;
		        		// Keeps the screen on unless both logging and log-only are enabled, in
		        		// which case the screen may turn off while logging continues.
		        		case ClientThread.LOGGING_ONLY:
		        			// keep the screen on unless only logging data
		        			if (mSupervisor != null) {
			        			if ((mSupervisor.sConfig.mLogData) && (mSupervisor.sConfig.mLogDataOnly)) {
			        				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			        			} else {
			        				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			        			}
		        			}
		        			break;
	        			case ClientThread.CUSTOM_MESSAGE:
	        				// CUSTOM_MESSAGE carries its text in obj, which must be a String.
	        				String resp = (String) msg.obj;
	        				Toast.makeText( getBaseContext(), resp, Toast.LENGTH_LONG ).show();
	        				break;
		        		default:
		        			String msgString = "Sent " + msg.what;
		        			Toast.makeText( getBaseContext(), msgString, Toast.LENGTH_LONG ).show();
	        		}
        		}
        	}
        };
        
        // Readable media gives mExternalStorageAvailable, and writable media also sets
        // mExternalStorageWriteable; read-only and missing media each raise a warning toast.
        String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		    Toast.makeText(this, "Warning: External Storage mounted read-only.", Toast.LENGTH_LONG).show();

		} else {
		    // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		    Toast.makeText(this, "Error: External Storage not available.", Toast.LENGTH_LONG).show();
		}
		
		// The skin folder is the public Downloads folder plus the package name. It is created when
		// storage is available and is passed to the Supervisor either way.
		String skinDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + getPackageName();
		if (mExternalStorageAvailable) {
			File file = new File(skinDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			// An empty .nomedia file keeps the folder's images out of the media scanner.
			// createNewFile does nothing when the file already exists.
			file = new File(skinDir,".nomedia");
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.d(TAG, "Couldn't create .nomedia file");
			}
		}

        mGaugesView = (GaugesView) findViewById(R.id.pdash);
        // The Supervisor is created once per activity instance, and every later lifecycle step
        // uses it.
        mSupervisor = new Supervisor(this, skinDir);
        mGaugesView.setSupervisor(mSupervisor);
        
        // WarningDialog Start
 		AlertDialog alertDialog = new AlertDialog.Builder(this)
 			.setIcon(R.drawable.disclaimer_dialog_icon)
 			.setTitle("WARNING")
 			.setMessage(R.string.disclaimer_text)
 			.setPositiveButton(R.string.disclaimer_dialog_ok,
 					new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface dialog, int whichButton) {
 							// Accepting the warning leads to the service reminder, while
 							// cancelling closes the activity.
 							ShowServiceReminder();
 						}
 					})
 			.setNegativeButton(R.string.disclaimer_dialog_cancel,
 					new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface dialog, int whichButton)
 						{
 							finish();
 						}
 					})
 					.create();
 		alertDialog.show();
		// WarningDialog Finish
    }

    @Override
    public void onStart() {
    	super.onStart();
    	// Status messages are accepted again after a stop muted them.
    	if (mSupervisor != null) {
    		mSupervisor.mIgnoreMessages=false;
    	}
    	if (mTts != null) {
    		// onStart runs again after each stop, so the previous engine is shut down before a new
    		// one replaces it. onInit is called back on this activity.
    		mTts.shutdown();	// the engine of the last start is replaced
    	}
    	mTts = new TextToSpeech(this, this);
    	SensorMonitor();
    	BatteryLevelMonitor();
    	GPSLocationMonitor();
    	BluetoothStart();
    }
    
	@Override
	public void onStop() {
		if (mSupervisor != null) {
			// Closes the logger before the flag mutes further worker messages.
			mSupervisor.logger.Finish();
			mSupervisor.mIgnoreMessages=true;
		}
		// Bluetooth is disabled only if it was off before BluetoothStart and is on now.
		if (mWasEnabled != true) {
			BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
			if ((bta != null) && (bta.isEnabled())) {
				bta.disable();
			}
		}
			
		super.onStop();
	}
	
    @Override
    public void onPause() {
    	// Teardown mirrors onResume: the listeners are unregistered, the worker is stopped and
    	// joined, and gauge drawing is paused.
    	SensorMonitorPause();
    	BatteryMonitorPause();
    	BluetoothPause();
    	mGaugesView.getThread().threadPause();
    	GPSMonitorPause();
    	
    	if (mSupervisor != null) {
			// The false argument here and the true in onDestroy are the only two save modes used.
			mSupervisor.SaveConfiguration(false);
			mSupervisor.mIgnoreMessages=true;
		}
    	
        super.onPause();
    }
    
    @Override
	public void onResume() {
    	
        // The order matters: the worker is started before the GPS, battery and sensor listeners
        // begin writing into the Supervisor, and drawing resumes last.
        super.onResume();

        if (mSupervisor != null) {
    		mSupervisor.mIgnoreMessages=false;
    	}
        
        BluetoothResume();
        GPSMonitorResume();
        BatteryMonitorResume();
    	SensorMonitorResume();
    	mGaugesView.getThread().threadResume();
    }
    
    @Override
    public void onDestroy() {
    	if (mSupervisor != null) {
    		mSupervisor.mIgnoreMessages=true;
    		// Saves with true on final teardown, then stops text to speech.
    		mSupervisor.SaveConfiguration(true);
    	}
    	
    	if (mTts != null) {
    	     mTts.stop();
    	     mTts.shutdown();
    	}
    	
    	super.onDestroy(); 
    	finish();
    	// Ends the whole process, so any worker or timer threads still alive are terminated with
    	// it.
    	System.exit(0);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// recreate open dialogs for the new orientation
    	super.onConfigurationChanged(newConfig);
		
		if (mSupervisor != null) {
			// The dialogs record the orientation they were built for, and the menu handler
			// compares against it.
			int orient = getResources().getConfiguration().orientation;
			
			// Each dialog that is showing is dismissed, its managed dialog id is removed, and a
			// fresh one is built for the new orientation. The settings dialog is also refilled
			// from the current config.
			if ((mSysConfigDialog != null) && (mSysConfigDialog.isShowing())) {
				mSysConfigDialog.dismiss();
				removeDialog(R.id.preferences);
				mSysConfigDialog = new SysConfigDialog(this, mHandler, mSupervisor);
				mSysConfigDialog.mOrient = orient;
				mSysConfigDialog.setOwnerActivity(this);
				mSysConfigDialog.ConfigToDialog();
				mSysConfigDialog.init();
				mSysConfigDialog.show();
			}
			
			if ((mDiagDialog != null) && (mDiagDialog.isShowing())) {
				mDiagDialog.dismiss();
				removeDialog(R.id.diagnostics);
				mDiagDialog = new Diagnostics(this, mSupervisor);
				// The worker sends its diagnostic output to whatever dialog was last registered,
				// so the new instance must replace the old one.
				if (btThread != null) {
					btThread.SetDiagnostics(mDiagDialog);
				}
				mDiagDialog.mOrient = orient;
				mDiagDialog.setOwnerActivity(this);
				mDiagDialog.show();
			}
			
			if ((mColorDialog != null) && (mColorDialog.isShowing())) {
				mColorDialog.dismiss();
				removeDialog(R.id.selectcolors);
				mColorDialog = new SelectColors(this, mSupervisor);
				mColorDialog.mOrient = orient;
				mColorDialog.setOwnerActivity(this);
				mColorDialog.show();
			}
			
			if ((mSkinDialog != null) && (mSkinDialog.isShowing())) {
				mSkinDialog.dismiss();
				removeDialog(R.id.skinmanager);
				mSkinDialog = new SkinManager(this, mSupervisor);
				mSkinDialog.mOrient = orient;
				mSkinDialog.setOwnerActivity(this);
				mSkinDialog.show();
			}
			
			if ((mFilePickerDialog != null) && (mFilePickerDialog.isShowing())) {
				mFilePickerDialog.dismiss();
				removeDialog(R.id.filepicker);
				mFilePickerDialog = new FilePickerDialog(this);
				mFilePickerDialog.mOrient = orient;
				mFilePickerDialog.setOwnerActivity(this);
				mFilePickerDialog.show();
			}
		}
    	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.system_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Without a Supervisor none of the dialogs can be built, so the menu item is not consumed.
    	if (mSupervisor == null) return false;
    	int orient = getResources().getConfiguration().orientation;
        int id = item.getItemId();
        switch (id) {
        	case (R.id.preferences):
        		// A cached dialog built for the other orientation is discarded and rebuilt; a
        		// matching one is reused.
        		if ((mSysConfigDialog != null) && (mSysConfigDialog.mOrient != orient))
        		{ // dismiss mismatched dialog from previous configuration (portrait/landscape)
        			removeDialog(R.id.preferences);
        			mSysConfigDialog = null;
        		}
        		if (mSysConfigDialog == null) {
        			mSysConfigDialog = new SysConfigDialog(this, mHandler, mSupervisor);
        			mSysConfigDialog.mOrient = orient;
        			mSysConfigDialog.setOwnerActivity(this);
        			
        			// Reopens worker messages and, when the settings changed the Bluetooth
        			// address, stops the worker and starts a replacement with the new address.
        			mSysConfigDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						// Dismiss Listener for mSysConfigDialog
						@Override
						public void onDismiss(DialogInterface dialog) {
    						mSupervisor.mIgnoreMessages=false;
							// Allow change of BT Device, but redo it.
							if (!currentBTA.equals(mSupervisor.sConfig.mBTAddress)) {
								if (btThread != null) {
				    				BluetoothPause();
				    				BluetoothResume();
								}
								currentBTA = mSupervisor.sConfig.mBTAddress;
							}
						}
        			});
        		}
        		// The dialog is refreshed from the config every time it opens, including when the
        		// cached instance is reused.
        		mSysConfigDialog.ConfigToDialog();
        		mSysConfigDialog.init();  // Update to new Supervisor Config items.
        		mSysConfigDialog.show();
				mSupervisor.mIgnoreMessages=true;
				// Records the address before the user can edit it, so the dismiss listener can
				// detect a change.
				currentBTA = mSupervisor.sConfig.mBTAddress;
        		break;
        	case (R.id.selectcolors):
        		if (mColorDialog != null)
        		{ // made anew each time: the buttons show the skin and orientation now in use
        			removeDialog(R.id.selectcolors);
        			mColorDialog = null;
        		}
        		if (mColorDialog == null) {
        			mColorDialog = new SelectColors(this, mSupervisor);
        			mColorDialog.mOrient = orient;
        			mColorDialog.setOwnerActivity(this);

        			mColorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						// Dismiss Listener for mColorDialog
						@Override
						public void onDismiss(DialogInterface dialog) {
							mSupervisor.mIgnoreMessages=false;
						}
        			});
        		}
        		mColorDialog.show();
				// Messages are muted only after show; the dismiss listener unmutes them.
				mSupervisor.mIgnoreMessages=true;
        		break;
        	case (R.id.diagnostics):
        		// The diagnostics dialog is shown without muting, because it depends on worker
        		// output.
        		if ((mDiagDialog != null) && (mDiagDialog.mOrient != orient))
        		{ // dismiss mismatched dialog from previous configuration (portrait/landscape)
        			removeDialog(R.id.diagnostics);
        			mDiagDialog = null;
        		}
        		if (mDiagDialog == null) {
        			mDiagDialog = new Diagnostics(this, mSupervisor);
        			// Linking the worker to this dialog lets diagnostic results reach it.
        			if (btThread != null) {
        				btThread.SetDiagnostics(mDiagDialog);
        			}
        			mDiagDialog.mOrient = orient;
        			mDiagDialog.setOwnerActivity(this);
        		}
    			mDiagDialog.show();
        		break;
        	case (R.id.skinmanager):
        		if ((mSkinDialog != null) && (mSkinDialog.mOrient != orient))
        		{ // dismiss mismatched dialog from previous configuration (portrait/landscape)
        			removeDialog(R.id.skinmanager);
        			mSkinDialog = null;
        		}
        		if (mSkinDialog == null) {
        			mSkinDialog = new SkinManager(this, mSupervisor);
        			mSkinDialog.mOrient = orient;
        			mSkinDialog.setOwnerActivity(this);
        			mSkinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						// Dismiss Listener for mSkinManager
						@Override
						public void onDismiss(DialogInterface dialog) {
							mSupervisor.mIgnoreMessages=false;
						}
        			});
        		}
        		mSkinDialog.show();
				mSupervisor.mIgnoreMessages=true;
        		break;
        	case (R.id.filepicker):
        		// Stops discovery and turns the adapter off before the file picker opens.
        		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
    			if ((bta != null) && (bta.isEnabled())) {
    				bta.cancelDiscovery();
    				bta.disable();
    			}
    			if ((mFilePickerDialog != null) && (mFilePickerDialog.mOrient != orient))
        		{ // dismiss mismatched dialog from previous configuration (portrait/landscape)
        			removeDialog(R.id.filepicker);
        			mFilePickerDialog = null;
        		}
        		if (mFilePickerDialog == null) {
        			mFilePickerDialog = new FilePickerDialog(this);
        			mFilePickerDialog.mOrient = orient;
        			mFilePickerDialog.setOwnerActivity(this);
        			mFilePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						// Dismiss Listener for FilePickerDialog
						@Override
						public void onDismiss(DialogInterface dialog) {
							mSupervisor.mIgnoreMessages=false;
						}
        			});
        		}
        		mFilePickerDialog.show();
				mSupervisor.mIgnoreMessages=true;
        		break;
        	default:
        		// Unknown items go to the default handling; every item handled here returns true.
        		return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

	@Override
	public void onInit(int status) {
        // On success the engine is set to UK English and handed to the Supervisor again, now that
        // it is ready.
        if (status == TextToSpeech.SUCCESS) {
        	if (mTts != null) {
	            mTts.setLanguage(Locale.UK);
	            if (mSupervisor != null) {
	    			mSupervisor.SetTts(mTts);
	    		}
        	}
        }
	}
}
