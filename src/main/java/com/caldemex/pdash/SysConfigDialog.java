/*
 * Shows a full-screen settings form that edits the supervisor's shared system, display and gear
 * configuration objects in place. ConfigToDialog copies configuration into the widgets and ends
 * with UpdateDisplayUnits, which fills the unit-dependent fields in the chosen units. The OK
 * button runs DialogToConfig, which reads the widgets back, with UpdateConfigUnits handling the
 * unit-dependent ones, and then saves and dismisses. Some controls act before OK: the unit and
 * clock radios, the logging and auto-dim checkboxes, and Enter or Back in some text fields write
 * to shared state at once. Bluetooth address and license key edits feed CheckLicenseKey, whose
 * demo-mode result colours the key field, and a list of bonded Bluetooth devices lets a tap fill
 * the address.
 */
package com.caldemex.pdash;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Acts as the click, key and list-item listener for its own widgets, so one instance handles every
 * view id in the switch statements below.
 */
public class SysConfigDialog extends Dialog
	implements 	View.OnClickListener,
				View.OnKeyListener,
				AdapterView.OnItemClickListener{
	
	private Context			mContext;
	private Handler			mHandler;
	private Supervisor		mSupervisor;
	/**
	 * Shared configuration objects taken from the supervisor at construction. Edits write straight
	 * into them, so the supervisor also sees changes made before OK is pressed.
	 */
	private SystemConfig	sysConfig;
	private DisplayConfig	dConfig;
	private GearConfig		gConfig;
	/**
	 * Radar-alert choice recorded by onClick and acted on only when DialogToConfig runs. After any
	 * click on the radar box, exactly one of the pair is true.
	 */
	private boolean			startSLM = false;
	private boolean			stopSLM = false;
	boolean 				updateAveEcon = false;
	/**
	 * Set by any unit or clock-format radio click and never cleared in this class. Once it is
	 * true, every later onClick re-renders the unit fields and OK reloads the skin.
	 */
	boolean 				needUpdate = false;
	private static final String TAG = "SysConfig";

	// This is in AARRGGBB format.
	private static final int ValidColor = 0xff99ff66;
	private static final int InvalidColor = 0xffff6666;
	/**
	 * Text length seen on the previous change of the Bluetooth address field. Comparing against it
	 * tells typing (longer) from deleting (shorter), so separators are only added while typing.
	 */
	private int mLastBTLength = 0;
	/**
	 * The hotel.odometer reading captured when Enter or Back is pressed in the odometer field, and
	 * zeroed by init. UpdateConfigUnits subtracts it from the entered odometer.
	 */
	private float mOdometerOffset;
    public int mOrient = -1;

    /**
     * Private inner class for BT device picker adapter
     */
    private class DevicePickerListAdapter extends ArrayAdapter<BluetoothDevice> {
    		/**
    		 * The same list the dialog passes in as mDevices, so items added there appear after
    		 * notifyDataSetChanged.
    		 */
    		private List<BluetoothDevice> mObjects;

    		/**
    		 * Registers the row layout and its text1 id with the base adapter. getView below
    		 * inflates that layout itself and fills two custom text views.
    		 */
    		public DevicePickerListAdapter(Context context,
                List<BluetoothDevice> objects) {
            super(context, R.layout.device_picker_list_item, android.R.id.text1, objects);
            mObjects = objects;
         }	
    		
    	    @Override
    	    public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates a new one only when it
            // is null. Passing false for attachToRoot leaves adding the row to the list view.
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                row = inflater.inflate(R.layout.device_picker_list_item, parent, false);
            }

            // position indexes mObjects directly, which is the same list the base adapter counts.
            BluetoothDevice object = mObjects.get(position);

            TextView       textView = (TextView) row.findViewById(R.id.bluetooth_device);
            TextView       addrView = (TextView) row.findViewById(R.id.bluetooth_addr);

            textView.setSingleLine(true);

            textView.setText(object.getName());
            addrView.setText(object.getAddress());

            return row;
    	    }
    }
    
    /**
     * Bonded devices shown in the picker. The list is filled once, in the constructor, and is not
     * refreshed while the dialog is open.
     */
    protected ArrayList<BluetoothDevice> mDevices;
    protected DevicePickerListAdapter    mAdapter;

	public SysConfigDialog(Context context, Handler handler, Supervisor supervisor) {
		// Uses the platform full-screen theme. The window feature must be requested before
		// setContentView, and setContentView must run before any findViewById below.
		super(context, android.R.style.Theme);
		mContext = context;
		mHandler = handler;
		mSupervisor = supervisor;
		dConfig = mSupervisor.dConfig;
		sysConfig = mSupervisor.sConfig;
		gConfig = mSupervisor.gConfig;
		startSLM = false;
		stopSLM = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.system_config);
		
		// OK copies the widgets into configuration before saving, so the save sees the edited
		// values. The skin reload happens only after a unit or clock change.
		Button buttonOK = (Button) findViewById(R.id.dismiss);
		buttonOK.setOnClickListener(new android.view.View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Log.d(TAG,"Copying Settings");
		        DialogToConfig();
				Log.d(TAG,"Saving Settings");
				mSupervisor.SaveConfiguration(false);
				Log.d(TAG,"Saved Settings");
				if(needUpdate){
					mSupervisor.LoadNextSkin(0);
				}
		        dismiss();
		    }
		});
		
		// Radios and checkboxes that must act at once route to onClick. Text fields route Enter
		// and Back to onKey.
		RadioButton radiometric_obj = (RadioButton) findViewById(R.id.radiometric_obj);
		radiometric_obj.setOnClickListener(this);
		RadioButton radious_obj = (RadioButton) findViewById(R.id.radious_obj);
		radious_obj.setOnClickListener(this);
		RadioButton radiouk_obj = (RadioButton) findViewById(R.id.radiouk_obj);
		radiouk_obj.setOnClickListener(this);
		
		RadioButton radio12hour_obj = (RadioButton) findViewById(R.id.radio12hour_obj);
		radio12hour_obj.setOnClickListener(this);
		RadioButton radio24hour_obj = (RadioButton) findViewById(R.id.radio24hour_obj);
		radio24hour_obj.setOnClickListener(this);
		
		EditText licensekey_obj = (EditText) findViewById(R.id.licensekey_obj);
		licensekey_obj.setOnKeyListener(this);
		
		EditText btaddress_obj = (EditText) findViewById(R.id.btaddress_obj);
		btaddress_obj.setOnKeyListener(this);
		
		EditText odometer_obj = (EditText) findViewById(R.id.odometer_obj);
		odometer_obj.setOnKeyListener(this);
		
		EditText aveecon_obj = (EditText) findViewById(R.id.aveecon_obj);
		aveecon_obj.setOnKeyListener(this);		
        
        CheckBox log_data_obj = (CheckBox) findViewById(R.id.log_data_obj);
        log_data_obj.setOnClickListener(this);

        CheckBox log_data_only_obj = (CheckBox) findViewById(R.id.log_data_only_obj);
        log_data_only_obj.setOnClickListener(this);

        CheckBox radaralert_cb = (CheckBox) findViewById(R.id.radaralert_cb);
        radaralert_cb.setOnClickListener(this);
        
        CheckBox autodim_cb = (CheckBox) findViewById(R.id.autodim_cb);
        autodim_cb.setOnClickListener(this);
        
        EditText btaddr = (EditText) findViewById(R.id.btaddress_obj); 
        // Inserts colons automatically while the address is typed, so it builds up as six
        // two-character groups separated by colons, 17 characters in all.
        btaddr.addTextChangedListener( new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String   btAddr = s.toString();
                int len    = btAddr.length();

                // Example: typing the second character makes len 2, and (2+1)%3 is 0, so the text
                // becomes two characters plus a colon. Lengths 5, 8, 11 and 14 do the same. From
                // length 16 on, and on any deletion, nothing is appended.
                if (len > mLastBTLength && len < 16) {
                    // we're adding and not yet at the end
                    if (((len + 1) % 3) == 0) {
                        btAddr = btAddr + ":";

                        EditText newText = (EditText)findViewById(R.id.btaddress_obj);
                        // setText runs this watcher again for the new text. The selection is then
                        // set explicitly to just past the added colon so typing continues after
                        // it.
                        newText.setText(btAddr);
                        Editable eText = newText.getText();
                        Selection.setSelection(eText, len + 1);
                    }
                }

                // A full 17-character address is stored uppercased and the license is rechecked at
                // once. A stored address set by ConfigToDialog also reaches this point.
                if (s.length() == 17) {
                	sysConfig.mBTAddress = btAddr.toUpperCase();
                	mSupervisor.CheckLicenseKey();
                    UpdateLicenseColor();
                }

                // Recorded after the colon logic so the next change compares against this call's
                // length.
                mLastBTLength = len;
            }
        });
        
        EditText licensekey =(EditText) findViewById(R.id.licensekey_obj);
        // Stores the key only when exactly 32 characters are present. Any other length just paints
        // the field with the invalid colour and leaves the stored key at its last complete value.
        licensekey.addTextChangedListener( new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String   key = s.toString();

                // a complete key is 32 characters long
                if (key.length() == 32) {
                	sysConfig.mKey = key.toUpperCase();
                	mSupervisor.CheckLicenseKey();
                    UpdateLicenseColor();
                } else {
                    EditText btAddr = (EditText) SysConfigDialog.this.findViewById(R.id.licensekey_obj);
                    btAddr.setBackgroundColor(InvalidColor);
                }
            }
        });
        
        EditText aveEcon = (EditText) findViewById(R.id.aveecon_obj);
        // Editable if you're not paired to a scantool
        aveEcon.setEnabled(mSupervisor.sConfig.mBTAddress.compareTo("00:00:00:00:00:00") == 0);

        // The fields are filled after the watchers are attached, so the address and key setText
        // calls run the watchers too. The explicit check after this covers stored values of other
        // lengths.
        ConfigToDialog();

        mSupervisor.CheckLicenseKey();
        UpdateLicenseColor();

        // setup the picker
        ListView lv = (ListView) findViewById(R.id.device_list);
        lv.setOnItemClickListener(this);
        // The adapter wraps mDevices itself, so adding to mDevices and then calling
        // notifyDataSetChanged is how the list gets filled.
        mDevices = new ArrayList<BluetoothDevice>();
        mAdapter = new DevicePickerListAdapter(context, mDevices);
        lv.setAdapter(mAdapter);

        // getBondedDevices returns only devices already paired in the system settings; no
        // discovery is started here.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice bt: pairedDevices) {
            mDevices.add(bt);
        }

        mAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the odometer offset so a reading taken in a previous edit is not subtracted again.
	 */
	public void init(){
		mOdometerOffset = 0;
	}
	
    /**
     * Renders the unit-dependent labels and fields from stored configuration in the current units.
     * Metric shows stored values unchanged. US and UK both convert fuel capacity, odometer,
     * economy, service interval and ambient offset, but only US converts the coolant and fan
     * temperatures and swaps their labels. Any unsaved text in these fields is replaced.
     */
    private void UpdateDisplayUnits(){
		float fuelcapacity = sysConfig.mFuelCapacity;
		float odometer = sysConfig.mOdometer;
		float aveecon = mSupervisor.hotel.fuel_consumption_average;
		float serviceinterval = sysConfig.mServiceInterval;
		float ambienttempoff = sysConfig.mTempOffset;
		int units = dConfig.mUnits;
		
		if(dConfig.mUnits == DisplayConfig.IMPERIAL){
			// UK units use the metric slots
			units = DisplayConfig.METRIC;
		}
		// mMaxSpeed is indexed by unit and UK reads the metric slot, so UK and metric share one
		// maximum speed value.
		float maxspeed = (float) dConfig.mMaxSpeed[units];
		float maxcoolanttemp = (float) sysConfig.mMaxCoolantTemp;
		float mincoolanttemp = (float) sysConfig.mMinCoolantTemp;
		float startfantemp = (float) sysConfig.mStartFanTemp;
		float stopfantemp = (float) sysConfig.mStopFanTemp;
		
		if(dConfig.mUnits != DisplayConfig.METRIC){
			if(dConfig.mUnits == DisplayConfig.US){
				TextView coolantTempText = (TextView) findViewById(R.id.coolanttemp_text);
				coolantTempText.setText(mContext.getString(R.string.coolanttemp_us_text));	
				coolantTempText.invalidate();
				TextView fanTempText = (TextView) findViewById(R.id.fantemp_text);
				fanTempText.setText(mContext.getString(R.string.fantemp_us_text));	
				fanTempText.invalidate();
				TextView ambientText = (TextView) findViewById(R.id.ambient_text);
				ambientText.setText(mContext.getString(R.string.ambienttemp_us_text));
				ambientText.invalidate();
				
				mincoolanttemp = dConfig.ConvertTemperature(mincoolanttemp);
				maxcoolanttemp = dConfig.ConvertTemperature(maxcoolanttemp);
				startfantemp   = dConfig.ConvertTemperature(startfantemp);
				stopfantemp    = dConfig.ConvertTemperature(stopfantemp);
			} else {
				// UK keeps the metric temperatures
				((TextView) findViewById(R.id.coolanttemp_text)).setText(mContext.getString(R.string.coolanttemp_metric_text));
				((TextView) findViewById(R.id.fantemp_text)).setText(mContext.getString(R.string.fantemp_metric_text));
				((TextView) findViewById(R.id.ambient_text)).setText(mContext.getString(R.string.ambienttemp_metric_text));
			}
			TextView fuelCapText = (TextView) findViewById(R.id.fuelcap_text);
			fuelCapText.setText(mContext.getString(R.string.fuelcap_us_text));
			fuelCapText.invalidate();
			TextView speedText = (TextView) findViewById(R.id.speed_text);
			// In this branch, units is METRIC only for UK, which keeps the metric speed label.
			speedText.setText(mContext.getString((units == DisplayConfig.METRIC) ? R.string.maxspeed_metric_text : R.string.maxspeed_us_text));
			speedText.invalidate();
			TextView odometerText = (TextView) findViewById(R.id.odometer_text);
			odometerText.setText(mContext.getString(R.string.odometer_us_text));
			odometerText.invalidate();
			TextView aveEconText = (TextView) findViewById(R.id.aveecon_text);
			aveEconText.setText(mContext.getString(R.string.aveecon_us_text));
			aveEconText.invalidate();
			TextView serviceText = (TextView) findViewById(R.id.service_text);
			serviceText.setText(mContext.getString(R.string.serviceinterval_us_text));
			serviceText.invalidate();
			
			// Convert All The Values
			fuelcapacity = dConfig.ConvertLiquid(fuelcapacity);
			odometer = dConfig.ConvertDistance(odometer);
			aveecon = dConfig.ConvertConsumption(aveecon);
			serviceinterval = dConfig.ConvertDistance(serviceinterval);
			ambienttempoff = dConfig.ConvertDegree(ambienttempoff);
		} else {
			// There is nothing to do here, just fill the values
	    	TextView coolantTemp = (TextView) findViewById(R.id.coolanttemp_text);
	    	coolantTemp.setText(mContext.getString(R.string.coolanttemp_metric_text));	
	    	coolantTemp.invalidate();
	    	TextView fanTemp = (TextView) findViewById(R.id.fantemp_text);
	    	fanTemp.setText(mContext.getString(R.string.fantemp_metric_text));	
	    	fanTemp.invalidate();
	    	TextView ambient = (TextView) findViewById(R.id.ambient_text);
	    	ambient.setText(mContext.getString(R.string.ambienttemp_metric_text));
	    	ambient.invalidate();	    	
			TextView fuelCap = (TextView) findViewById(R.id.fuelcap_text);
			fuelCap.setText(mContext.getString(R.string.fuelcap_metric_text));
			fuelCap.invalidate();
			TextView speed = (TextView) findViewById(R.id.speed_text);
			speed.setText(mContext.getString(R.string.maxspeed_metric_text));
			speed.invalidate();
			TextView odometerT = (TextView) findViewById(R.id.odometer_text);
			odometerT.setText(mContext.getString(R.string.odometer_metric_text));
			odometerT.invalidate();
			TextView aveEcon = (TextView) findViewById(R.id.aveecon_text);
			aveEcon.setText(mContext.getString(R.string.aveecon_metric_text));
			aveEcon.invalidate();
			TextView service = (TextView) findViewById(R.id.service_text);
			service.setText(mContext.getString(R.string.serviceinterval_metric_text));
			service.invalidate();
			// no conversions should be done
		}
		
		
		EditText fuelCapEdit = (EditText) findViewById(R.id.fuelcap_obj);
		// Fuel, odometer and economy show one decimal place. Temperatures, speed and service
		// interval are rounded to whole numbers by %.0f.
		fuelCapEdit.setText(String.format("%.1f",fuelcapacity));
		fuelCapEdit.invalidate();
		
		EditText editTempMin = (EditText) findViewById(R.id.tempmin_obj);
		editTempMin.setText(String.format("%.0f",mincoolanttemp));
		editTempMin.invalidate();
		EditText editTempMax = (EditText) findViewById(R.id.tempmax_obj);
		editTempMax.setText(String.format("%.0f",maxcoolanttemp));
		editTempMax.invalidate();
		EditText editTempStart = (EditText) findViewById(R.id.tempstart_obj);
		editTempStart.setText(String.format("%.0f",startfantemp));
		editTempStart.invalidate();
		EditText editTempStop = (EditText) findViewById(R.id.tempstop_obj);
		editTempStop.setText(String.format("%.0f",stopfantemp));
		editTempStop.invalidate();
		EditText editAmbient = (EditText) findViewById(R.id.ambient_obj);
		editAmbient.setText(String.format("%.0f",ambienttempoff));
		editAmbient.invalidate();
		
		EditText editSpeed = (EditText) findViewById(R.id.speed_obj);
		editSpeed.setText(String.format("%.0f",maxspeed));
		editSpeed.invalidate();
		EditText odometerEdit = (EditText) findViewById(R.id.odometer_obj);
		odometerEdit.setText(String.format("%.1f",odometer));
		odometerEdit.invalidate();
		// Metric economy is inverted for display: a stored average of 12.5 shows as 8.0, and a
		// zero average shows 0 instead of dividing by zero.
		if(dConfig.mUnits == DisplayConfig.METRIC){
			if(aveecon != 0.0f){
				aveecon = 100.0f/aveecon;
			} else {
				aveecon = 0;
			}
		}
		EditText aveEconEdit = (EditText) findViewById(R.id.aveecon_obj);
		aveEconEdit.setText(String.format("%.1f",aveecon));
		aveEconEdit.invalidate();
		EditText serviceintervalEdit = (EditText) findViewById(R.id.service_obj);
		serviceintervalEdit.setText(String.format("%.0f",serviceinterval));
		serviceintervalEdit.invalidate();
    }
	
	/**
	 * Reverses UpdateDisplayUnits. It parses each unit-dependent field, converts it using
	 * dConfig.mUnits and writes it into configuration. It relies on DialogToConfig having already
	 * set dConfig.mUnits from the radio group.
	 */
	private void UpdateConfigUnits(){
		// convert displayed values back to raw, and load into raw storage
		int units = dConfig.mUnits;
		
		if(dConfig.mUnits == DisplayConfig.IMPERIAL){
			// UK units use the metric slots
			units = DisplayConfig.METRIC;
		}

		// Read the edited values from the dialog fields
		String sval = ((EditText)findViewById(R.id.fuelcap_obj)).getText().toString();
		// Each field keeps its stored value if the text is empty or fails to parse as a float, and
		// only a parsed value is converted from the display units. The same rule applies to the
		// fields below.
		float fuelcapacity = sysConfig.mFuelCapacity;
		try {
			if (sval.length() != 0) {
				fuelcapacity = dConfig.ConvertLiquid(Float.parseFloat(sval),0,dConfig.mUnits);
			}
		} catch (NumberFormatException e){
			// do nothing
		}	    					
		
		sval = ((EditText)findViewById(R.id.odometer_obj)).getText().toString();
		float odometer = sysConfig.mOdometer;
		try {
			if (sval.length() != 0) {
				odometer = dConfig.ConvertDistance(Float.parseFloat(sval),0,dConfig.mUnits);
			}
		} catch (NumberFormatException e){
			// do nothing
		}	    					
		
		sval = ((EditText)findViewById(R.id.aveecon_obj)).getText().toString();
		float aveecon = mSupervisor.hotel.fuel_consumption_average;
		try {
			if (sval.length() != 0) {
        		aveecon = Float.parseFloat(sval);
        		// metric economy is shown as l/100km
        		aveecon = (dConfig.mUnits != DisplayConfig.METRIC) ? dConfig.ConvertConsumption(aveecon,DisplayConfig.METRIC,dConfig.mUnits) : ((aveecon != 0.0f) ? 100.0f/aveecon : 0.0f);
			}
		} catch (NumberFormatException e) {
			// do nothing
		}

		sval = ((EditText)findViewById(R.id.service_obj)).getText().toString();
		float serviceinterval = sysConfig.mServiceInterval;
		try {
			if (sval.length() != 0) {
			    serviceinterval = dConfig.ConvertDistance(Float.parseFloat(sval),0,dConfig.mUnits);
			}
		} catch (NumberFormatException e) {
			// do nothing
    	}		
		
		sval = ((EditText)findViewById(R.id.ambient_obj)).getText().toString();
		float ambienttempoff = sysConfig.mTempOffset;
		try {
			if (sval.length() != 0) {
				ambienttempoff = dConfig.ConvertDegree(Float.parseFloat(sval),0,dConfig.mUnits);
			}
		} catch (NumberFormatException e){
			// do nothing
		}	    					

		sval = ((EditText)findViewById(R.id.speed_obj)).getText().toString();
		// Maximum speed is stored as typed, with no unit conversion, into the slot for the current
		// units (the metric slot for UK).
		float maxspeed = (float) dConfig.mMaxSpeed[units];
		try {
			if (sval.length() != 0) {
        		maxspeed = Float.parseFloat(sval);
			}
		} catch (NumberFormatException e) {
			// do nothing
		}

		sval = ((EditText)findViewById(R.id.tempmax_obj)).getText().toString();
		float maxcoolanttemp = (float) sysConfig.mMaxCoolantTemp;
		try {
			if (sval.length() != 0) {
        		maxcoolanttemp = dConfig.ConvertTemperature(Float.parseFloat(sval),0,dConfig.mUnits);
			}
		} catch (NumberFormatException e) {
			// do nothing
		}
		
		sval = ((EditText)findViewById(R.id.tempmin_obj)).getText().toString();
		float mincoolanttemp = (float) sysConfig.mMinCoolantTemp;
		try {
			if (sval.length() != 0) {
        		mincoolanttemp = dConfig.ConvertTemperature(Float.parseFloat(sval),0,dConfig.mUnits);
			}
		} catch (NumberFormatException e) {
			// do nothing
		}
		
		sval = ((EditText)findViewById(R.id.tempstart_obj)).getText().toString();
		float startfantemp = (float) sysConfig.mStartFanTemp;
		try {
			if (sval.length() != 0) {
        		startfantemp = dConfig.ConvertTemperature(Float.parseFloat(sval),0,dConfig.mUnits);
			}
		} catch (NumberFormatException e) {
			// do nothing
		}
		
		sval = ((EditText)findViewById(R.id.tempstop_obj)).getText().toString();
		float stopfantemp = (float) sysConfig.mStopFanTemp;
		try {
			if (sval.length() != 0) {
        		stopfantemp = dConfig.ConvertTemperature(Float.parseFloat(sval),0,dConfig.mUnits);
			}
		} catch (NumberFormatException e) {
			// do nothing
		}
		
		
		sysConfig.mFuelCapacity = fuelcapacity;
		// the shown odometer includes the offset taken when it was edited
		{
		    // Worked case with offset 0: stored 1000, trip 200, entered 1500. The gap between
		    // total and trip is 1000 - 200 = 800, so the trip becomes 1500 - 800 = 700 and still
		    // trails the total by 800. The trip is then capped so it never exceeds the total plus
		    // the offset.
		    float orig_odo = sysConfig.mOdometer;
			float new_odo = odometer - mOdometerOffset;
			if (orig_odo != new_odo) {
				sysConfig.mOdometer = new_odo;
				// do a bit of jiggery-pokery to make sure that that trip tracks the
				// total the same way
				float offset = (orig_odo + mOdometerOffset) - sysConfig.mTripOdometer;
				sysConfig.mTripOdometer = (new_odo + mOdometerOffset) - offset;
				if (sysConfig.mTripOdometer > (sysConfig.mOdometer + mOdometerOffset)) {
					sysConfig.mTripOdometer = (sysConfig.mOdometer + mOdometerOffset);
				}
			} else {
				sysConfig.mOdometer = odometer;
			}
		}
		mSupervisor.hotel.fuel_consumption_average = aveecon;
		sysConfig.mServiceInterval = serviceinterval;
		sysConfig.mTempOffset = ambienttempoff;
		// The int casts truncate, so an entered 99.7 becomes 99.
		dConfig.mMaxSpeed[units] = (int) maxspeed;
		sysConfig.mMaxCoolantTemp = (int) maxcoolanttemp;
		sysConfig.mMinCoolantTemp = (int) mincoolanttemp;
		sysConfig.mStartFanTemp = (int) startfantemp;
		sysConfig.mStopFanTemp = (int) stopfantemp;
	}
	
	///////////////////////////////////////////////////////////////////
	// ConfigToDialog
	// Copy Configuration Values to Form Data
	///////////////////////////////////////////////////////////////////
	public void ConfigToDialog() {
	    // Each switch here has no default, so an unrecognised stored value leaves that radio group
	    // as laid out.
	    switch(dConfig.mUnits) {
	    case DisplayConfig.METRIC:
	    	{
	    		RadioGroup r1 = (RadioGroup) this.findViewById(R.id.rg_unitsofmeasure);
	    		r1.check(R.id.radiometric_obj);
	    	}
	        break;
	    case DisplayConfig.US:
	    	{
	    		RadioGroup r1 = (RadioGroup) this.findViewById(R.id.rg_unitsofmeasure);
	    		r1.check(R.id.radious_obj);
	    	}
	        break;
	    case DisplayConfig.IMPERIAL:
	    	{
	    		RadioGroup r1 = (RadioGroup) this.findViewById(R.id.rg_unitsofmeasure);
	    		r1.check(R.id.radiouk_obj);
	    	}
	        break;
	    }
	    switch(dConfig.mClockFormat) {
	    case DisplayConfig.TWELVEHOUR:
	    	{
	    		RadioGroup r1 = (RadioGroup) this.findViewById(R.id.rg_clockformat);
	    		r1.check(R.id.radio12hour_obj);
	    	}
	        break;
	    case DisplayConfig.TWENTYFOURHOUR:
	    	{
	    		RadioGroup r1 = (RadioGroup) this.findViewById(R.id.rg_clockformat);
	    		r1.check(R.id.radio24hour_obj);
	    	}
		    break;
	    }
	    // shift light mask bits: 1 enable, 2 gear, 4 speed, 8 rpms
	    CheckBox enableShiftLightsCb = (CheckBox) this.findViewById(R.id.shiftlights_obj); 
		// Each box reflects one bit of the mask, and DialogToConfig rebuilds the mask from all
		// four boxes.
		enableShiftLightsCb.setChecked((dConfig.mshiftLightMask & DisplayConfig.INDICATOR_SHIFTLIGHT) != 0);
	    CheckBox useShiftGearCb = (CheckBox) this.findViewById(R.id.shiftgear_obj); 
	    useShiftGearCb.setChecked((dConfig.mshiftLightMask & DisplayConfig.GEAR_SHIFTLIGHT) != 0);
	    CheckBox useShiftSpeedCb = (CheckBox) this.findViewById(R.id.shiftspeed_obj); 
	    useShiftSpeedCb.setChecked((dConfig.mshiftLightMask & DisplayConfig.SPEED_SHIFTLIGHT) != 0);
	    CheckBox useShiftRpmsCb = (CheckBox) this.findViewById(R.id.shiftrpms_obj); 
	    useShiftRpmsCb.setChecked((dConfig.mshiftLightMask & DisplayConfig.RPMS_SHIFTLIGHT) != 0);
	    
	    CheckBox autoDimCb = (CheckBox) this.findViewById(R.id.autodim_cb); 
	    autoDimCb.setChecked(mSupervisor.mAutoDim);

	    CheckBox reminderCb = (CheckBox) this.findViewById(R.id.reminder_cb); 
	    reminderCb.setChecked(dConfig.mshowServiceReminder);
	    CheckBox lockCb = (CheckBox) this.findViewById(R.id.lock_cb); 
	    lockCb.setChecked(dConfig.mlockDisplay);
	    
	    CheckBox audiblewarncb = (CheckBox) this.findViewById(R.id.audiblewarn_cb);
	    audiblewarncb.setChecked(dConfig.mAudioWarnings);
	    CheckBox audiblereminderscb = (CheckBox) this.findViewById(R.id.audiblerem_cb);
	    audiblereminderscb.setChecked(dConfig.mAudioReminders);
	    
	    ((EditText)findViewById(R.id.btaddress_obj)).setText(sysConfig.mBTAddress);
	    ((EditText)findViewById(R.id.licensekey_obj)).setText(sysConfig.mKey);
	    
	    ((EditText)findViewById(R.id.devbtaddress_obj)).setText(mSupervisor.mBluetoothDevice);
	    ((EditText)findViewById(R.id.devbtaddress_obj)).setEnabled(false);
	    
	    ((EditText)findViewById(R.id.redline_obj)).setText(Integer.toString(sysConfig.mRPMRedline));
	    ((EditText)findViewById(R.id.upshift_obj)).setText(Integer.toString(sysConfig.mUpShiftPoint));
	    ((EditText)findViewById(R.id.downshift_obj)).setText(Integer.toString(sysConfig.mDnShiftPoint));
	    ((EditText)findViewById(R.id.raceshift_obj)).setText(Integer.toString(sysConfig.mRaceUpShiftPoint));
	    ((EditText)findViewById(R.id.speedcal_obj)).setText(String.format("%.2f", sysConfig.mSpeedCalibration));
	    ((EditText)findViewById(R.id.fuelcal_obj)).setText(String.format("%.2f", sysConfig.mFuelCalibration));
	    ((EditText)findViewById(R.id.battery_obj)).setText(String.format("%.2f", sysConfig.mVoltageOffset));
	    
	    // Speed calibration methods 0, 1 and 2 map to the manual, auto and GPS radios, and
	    // DialogToConfig maps them back the same way.
	    switch(sysConfig.mSpeedCalMethod) {
	    case 0:
	    	{
	    		RadioGroup r1 = (RadioGroup) this.findViewById(R.id.radiogroup0);
	    		r1.check(R.id.radiomanual_obj);
	    	}
	        break;
	        
	    case 1:
	    	{
	    		RadioGroup r1 = (RadioGroup) this.findViewById(R.id.radiogroup0);
	    		r1.check(R.id.radioauto_obj);
	    	}
	        break;

	    case 2:
	    	{
	    		RadioGroup r1 = (RadioGroup) this.findViewById(R.id.radiogroup0);
	    		r1.check(R.id.radiogps_obj);
	    	}
	        break;
	    }
	    
	    CheckBox abscb = (CheckBox) this.findViewById(R.id.abs_equipped_obj); 
	    abscb.setChecked(sysConfig.mABSEquipped);
	    
	    CheckBox logData = (CheckBox) this.findViewById(R.id.log_data_obj); 
	    logData.setChecked(sysConfig.mLogData);

	    CheckBox logDataOnly = (CheckBox) this.findViewById(R.id.log_data_only_obj); 
	    logDataOnly.setChecked(sysConfig.mLogDataOnly);

	    // Gear settings
	    CheckBox computeGearCb = (CheckBox) this.findViewById(R.id.compute_gear_obj); 
	    computeGearCb.setChecked(gConfig.mComputeGear);
	    ((EditText)findViewById(R.id.gear_obj)).setText(Integer.toString(gConfig.mNGears));
	    ((EditText)findViewById(R.id.sprocket_obj)).setText(Integer.toString(gConfig.mSprocketTeeth));
	    ((EditText)findViewById(R.id.tirespec_obj)).setText(gConfig.mTireSpec);
	    
	    // Called last so the unit-dependent fields are filled in the current units; this method
	    // sets none of those fields itself.
	    UpdateDisplayUnits();
	}
	

	///////////////////////////////////////////////////////////////////
	// DialogToConfig
	//  Copy Dialog values back to Configuration
	///////////////////////////////////////////////////////////////////
	private void DialogToConfig() {
	    // The units must be set before UpdateConfigUnits runs, so entered values are converted
	    // using the units now selected. If no unit radio is checked, the stored units stay.
	    int id = 0;
	    
	    switch(((RadioGroup) this.findViewById(R.id.rg_unitsofmeasure)).getCheckedRadioButtonId()) {
	    case R.id.radiometric_obj:
	        dConfig.mUnits = DisplayConfig.METRIC;
	        break;
	    case R.id.radious_obj:
	        dConfig.mUnits = DisplayConfig.US;
	        break;
	    case R.id.radiouk_obj:
	        dConfig.mUnits = DisplayConfig.IMPERIAL;
	        break;
	    default:
	    	break;
	    }
	    
        Log.d(TAG, "Updating Config Units");
	    UpdateConfigUnits();
	    
	    id = (((RadioGroup) this.findViewById(R.id.rg_clockformat)).getCheckedRadioButtonId());

	    switch(id) {
	    case R.id.radio12hour_obj:
	        dConfig.mClockFormat = DisplayConfig.TWELVEHOUR;
	        break;
	    case R.id.radio24hour_obj:
	        dConfig.mClockFormat = DisplayConfig.TWENTYFOURHOUR;
	        break;
	    }
	    
	    // The mask is rebuilt from zero so that unchecking a box clears its bit.
	    dConfig.mshiftLightMask = 0;
	    if (((CheckBox) this.findViewById(R.id.shiftlights_obj)).isChecked()) {
	    	dConfig.mshiftLightMask |= DisplayConfig.INDICATOR_SHIFTLIGHT;
	    }
	    if (((CheckBox) this.findViewById(R.id.shiftgear_obj)).isChecked()) {
	    	dConfig.mshiftLightMask |= DisplayConfig.GEAR_SHIFTLIGHT;
	    }
	    if (((CheckBox) this.findViewById(R.id.shiftspeed_obj)).isChecked()) {
	    	dConfig.mshiftLightMask |= DisplayConfig.SPEED_SHIFTLIGHT;
	    }
	    if (((CheckBox) this.findViewById(R.id.shiftrpms_obj)).isChecked()) {
	    	dConfig.mshiftLightMask |= DisplayConfig.RPMS_SHIFTLIGHT;
	    }
	    
	    dConfig.mshowServiceReminder = (((CheckBox) this.findViewById(R.id.reminder_cb)).isChecked());
	    mSupervisor.mAutoDim = (((CheckBox) this.findViewById(R.id.autodim_cb)).isChecked());
	    dConfig.mlockDisplay = (((CheckBox) this.findViewById(R.id.lock_cb)).isChecked());
	    
	    dConfig.mAudioWarnings = (((CheckBox) this.findViewById(R.id.audiblewarn_cb)).isChecked());
	    dConfig.mAudioReminders = (((CheckBox) this.findViewById(R.id.audiblerem_cb)).isChecked());

	    String tempaddress; 
	    tempaddress = ((EditText)findViewById(R.id.btaddress_obj)).getText().toString();
	    // The address is uppercased, but the key is stored exactly as typed. CheckLicenseKey is
	    // called only after both are set.
	    sysConfig.mBTAddress = tempaddress.toUpperCase();
	    
	    Log.d(TAG, "Checking License");
	    sysConfig.mKey = ((EditText)findViewById(R.id.licensekey_obj)).getText().toString();
	    mSupervisor.CheckLicenseKey();

	    Log.d(TAG, "Converting text to numeric");
	    String sval;
		// One try block covers all seven fields, so the first text that fails to parse stops the
		// block, and it and every later field keep their stored values. Example: "abc" in the
		// up-shift field leaves up-shift, down-shift, race shift and the three calibrations
		// unchanged, while the redline has already been written.
		try { 
		    sval = ((EditText)findViewById(R.id.redline_obj)).getText().toString();
		    sysConfig.mRPMRedline = (sval.length() != 0) ? Integer.parseInt(sval):sysConfig.mRPMRedline;
		    if (sysConfig.mRPMRedline <= 0) {
	            // A redline of zero or below, whether typed or stored, is replaced by 9000
	            // whenever this line is reached.
	            sysConfig.mRPMRedline = 9000;
	        }
		    
            sval = ((EditText)findViewById(R.id.upshift_obj)).getText().toString();
            sysConfig.mUpShiftPoint = (sval.length() != 0) ? Integer.parseInt(sval):sysConfig.mUpShiftPoint;

            sval = ((EditText)findViewById(R.id.downshift_obj)).getText().toString();
            sysConfig.mDnShiftPoint = (sval.length() != 0) ? Integer.parseInt(sval):sysConfig.mDnShiftPoint;

            sval = ((EditText)findViewById(R.id.raceshift_obj)).getText().toString();
            sysConfig.mRaceUpShiftPoint = (sval.length() != 0) ? Integer.parseInt(sval):sysConfig.mRaceUpShiftPoint;

            sval = ((EditText)findViewById(R.id.speedcal_obj)).getText().toString();
            sysConfig.mSpeedCalibration = (sval.length() != 0) ? Float.parseFloat(sval):sysConfig.mSpeedCalibration;

            sval = ((EditText)findViewById(R.id.fuelcal_obj)).getText().toString();
            sysConfig.mFuelCalibration = (sval.length() != 0) ? Float.parseFloat(sval):sysConfig.mFuelCalibration;

            sval = ((EditText)findViewById(R.id.battery_obj)).getText().toString();
            sysConfig.mVoltageOffset = (sval.length() != 0) ? Float.parseFloat(sval):sysConfig.mVoltageOffset;

        } catch (NumberFormatException e){
            Log.d(TAG, "NumberFormatException");
        }

        switch(((RadioGroup) this.findViewById(R.id.radiogroup0)).getCheckedRadioButtonId()) {
        case R.id.radiomanual_obj:
            sysConfig.mSpeedCalMethod = 0;
            break;
        case R.id.radioauto_obj:
            sysConfig.mSpeedCalMethod = 1;
            break;
        case R.id.radiogps_obj:
            sysConfig.mSpeedCalMethod = 2;
            break;
        }

        sysConfig.mABSEquipped = ((CheckBox) this.findViewById(R.id.abs_equipped_obj)).isChecked();
	    
        // Gear settings
        gConfig.mComputeGear = ((CheckBox) this.findViewById(R.id.compute_gear_obj)).isChecked();
        
        // A count that fails to parse keeps its stored value, and so does any count after it.
        try {
        sval = ((EditText)findViewById(R.id.gear_obj)).getText().toString();
        gConfig.mNGears = (sval.length() != 0) ? Integer.parseInt(sval):gConfig.mNGears;

        sval = ((EditText)findViewById(R.id.sprocket_obj)).getText().toString();
        gConfig.mSprocketTeeth = (sval.length() != 0) ? Integer.parseInt(sval):gConfig.mSprocketTeeth;
        } catch (NumberFormatException e){
            Log.d(TAG, "NumberFormatException");
        }
        
        // The tire spec is free text and is stored exactly as typed, even when empty.
        gConfig.mTireSpec = ((EditText)findViewById(R.id.tirespec_obj)).getText().toString();
        
        Log.d(TAG, "Starting Slm " + ((startSLM)?"true" : "false"));
	    // Start takes precedence over stop. With neither flag set, neither supervisor call is
	    // made.
	    if (startSLM){
	    	mSupervisor.startSLM();
	    } else if (stopSLM){
	    	mSupervisor.stopSLM();
	    }
	}

	// Handle Display Update
	// Allows Immediate Editing of Display Units
	// without requiring Screen Tap to Update units
	
	@Override
	public void onClick(View view) {
	    // The unit and clock radios write to dConfig at once, ahead of OK, so UpdateDisplayUnits
	    // can redraw labels and values immediately. Any unsaved edits in the unit fields are
	    // replaced by stored values.
	    int            id = view.getId();

	    switch (id) {
	        case R.id.radiometric_obj:
	        	dConfig.mUnits = DisplayConfig.METRIC;
	    	    needUpdate = true;
	    	    break;
	        case R.id.radious_obj:
	        	dConfig.mUnits = DisplayConfig.US;
	    	    needUpdate = true;
	    	    break;
	        case R.id.radiouk_obj:
	        	dConfig.mUnits = DisplayConfig.IMPERIAL;
	    	    needUpdate = true;
	    	    break;
	        case R.id.radio12hour_obj:
	        	dConfig.mClockFormat = DisplayConfig.TWELVEHOUR;
	    	    needUpdate = true;
	    	    break;
	        case R.id.radio24hour_obj:
	        	dConfig.mClockFormat = DisplayConfig.TWENTYFOURHOUR;
	    	    needUpdate = true;
	    	    break;
	        case R.id.log_data_obj:
	            if (((CheckBox) this.findViewById(R.id.log_data_obj)).isChecked()) {
	                // enable() decides the stored flag, and the box is set from that flag below,
	                // so if logging does not start the box is unchecked again.
	                sysConfig.mLogData = mSupervisor.logger.enable();
	            } else {
	            	mSupervisor.logger.disable();
	                sysConfig.mLogData = false;
	                // Turning logging off also clears logging-only and unchecks its box.
	                if (sysConfig.mLogDataOnly) {
	                    sysConfig.mLogDataOnly = false;
	                    CheckBox logDataOnlyCb = (CheckBox) this.findViewById(R.id.log_data_only_obj); 
	                    logDataOnlyCb.setChecked(sysConfig.mLogDataOnly);
	                }
	            }
	            {
	                CheckBox logDataCb = (CheckBox) this.findViewById(R.id.log_data_obj); 
	                logDataCb.setChecked(sysConfig.mLogData);
	            }
	            // Both logging boxes post LOGGING_ONLY to the handler after updating the flags.
	            mHandler.sendEmptyMessage(ClientThread.LOGGING_ONLY);
	            break;
	        case R.id.log_data_only_obj:
	            if (((CheckBox) this.findViewById(R.id.log_data_only_obj)).isChecked()) {
	                // Logging-only is recorded whatever the logging box shows.
	                sysConfig.mLogDataOnly = true;
	            } else {
	                sysConfig.mLogDataOnly = false;
	            }
	            mHandler.sendEmptyMessage(ClientThread.LOGGING_ONLY);
	            break;
	        case R.id.autodim_cb:
	        	// Unchecking clears the low-light state at once and marks the lighting as changed.
	        	// Checking changes nothing until OK writes mAutoDim.
	        	if(!((CheckBox) findViewById(R.id.autodim_cb)).isChecked()){
		        	mSupervisor.mLowLight = false;
		        	mSupervisor.mLightingChanged = true;
	        	}
	        	break;
	        case R.id.radaralert_cb:
	        	// Only the flags are set here; the matching supervisor call is made in
	        	// DialogToConfig when OK is pressed.
	        	if(((CheckBox) findViewById(R.id.radaralert_cb)).isChecked()){
	        		stopSLM = false;
	        		startSLM = true;
	        	} else {
	        		stopSLM = true;
	        		startSLM = false;
	        	}
	            break;
	            
	    default:
	        break;
	    }
	    if(needUpdate){
	    	UpdateDisplayUnits();
	    }
	}

	/**
	 * Colour the license key field: invalid colour in demo mode,
	 * valid colour otherwise.
	 */
	private void UpdateLicenseColor()
	{
	    // Reads mDemoMode as left by the latest CheckLicenseKey, and every caller here runs that
	    // check first.
	    if (mSupervisor.mDemoMode) {
            EditText btAddr = (EditText)findViewById(R.id.licensekey_obj);

            btAddr.setBackgroundColor(InvalidColor);
	    } else {
	        EditText btAddr = (EditText)findViewById(R.id.licensekey_obj);

	        btAddr.setBackgroundColor(ValidColor);
	    }
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Acts on Enter and Back for both the down and up events, since the event action is not
		// checked. Returning false lets the view and the dialog still handle the key.
		if((keyCode == KeyEvent.KEYCODE_ENTER)||(keyCode == KeyEvent.KEYCODE_BACK)) {
			switch(v.getId()) {
			case R.id.odometer_obj:
				// Snapshots the current hotel.odometer reading, which UpdateConfigUnits later
				// subtracts from the entered value.
				mOdometerOffset = mSupervisor.hotel.odometer;
				break;
			case R.id.aveecon_obj:
				String sval = ((EditText)v).getText().toString();
	            // An entry that does not parse leaves the average as it was.
	            try {
	            if (sval.length() != 0) {
	                float aveecon = Float.parseFloat(sval);
	                if (dConfig.mUnits == DisplayConfig.METRIC) {
	                    aveecon = (aveecon != 0.0f) ? 100f / aveecon : 0.0f;
	                }  else { 
	                	aveecon = dConfig.ConvertConsumption(aveecon, DisplayConfig.METRIC, dConfig.mUnits);
	                }
	                // Written to the live average at once, before OK. UpdateConfigUnits writes the
	                // same converted value again when OK is pressed.
	                mSupervisor.hotel.fuel_consumption_average = aveecon;
	                // adjust the trip consumption to match the new average
	                if (aveecon > 0.0f) {
	                	// Sets trip fuel and distance so that distance divided by fuel equals the
	                	// new average. For 12.5, fuel is 1/12500 = 0.00008 and distance is 0.001,
	                	// and 0.001 / 0.00008 = 12.5. A zero or negative average leaves the trip
	                	// values untouched.
	                	sysConfig.mTripFuel = 1.0f/(aveecon*1000.0f);
		                sysConfig.mTripFuelOdo = 1.0f/1000.0f;
	                }
	            }
	            } catch (NumberFormatException e) {
	                Log.d(TAG, "NumberFormatException");
	            }
				break;
			case R.id.btaddress_obj:
                // Both the address and key fields are reread, so the check uses the current text
                // of each rather than only the stored copy.
                sysConfig.mKey = ((EditText)findViewById(R.id.licensekey_obj)).getText().toString();
	            sval = ((EditText)v).getText().toString();
	            sysConfig.mBTAddress = sval.toUpperCase();
	            mSupervisor.CheckLicenseKey();
	            UpdateLicenseColor();

	            EditText aveEcon = (EditText)findViewById(R.id.aveecon_obj);
	            // Editable if you're not paired to a scantool
	            aveEcon.setEnabled(mSupervisor.sConfig.mBTAddress.compareTo("00:00:00:00:00:00") == 0);
				break;
			case R.id.licensekey_obj:
				sval = ((EditText)findViewById(R.id.btaddress_obj)).getText().toString();
				sysConfig.mBTAddress = sval.toUpperCase();
	            sysConfig.mKey  = ((EditText)v).getText().toString();
	            mSupervisor.CheckLicenseKey();
	            UpdateLicenseColor();
				break;
			default:
				break;
			}
		}
		return false; 
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    // Picking a bonded device stores its address and repopulates the whole form from
	    // configuration, which also replaces any unsaved text in other fields. Setting the
	    // 17-character address text also runs the address watcher.
	    ListView l = (ListView) parent;
	    BluetoothDevice   device = (BluetoothDevice)l.getItemAtPosition(position);

	    if (device != null) {
	        String        btAddr = device.getAddress();

	        if (btAddr != null) {
	            mSupervisor.sConfig.mBTAddress = btAddr;
	            ConfigToDialog();
	            mSupervisor.CheckLicenseKey();
	            UpdateLicenseColor();
	        }
	    }
	}
}
