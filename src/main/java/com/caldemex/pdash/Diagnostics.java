/*
 * Full-screen dialog for reading VIN and trouble-code data. Its buttons ask the supervisor's
 * serial thread to fetch the VIN, fetch trouble codes or clear them. DoUpdate posts a message so
 * that UpdateVIN or UpdateDTCs runs on the dialog's thread, reading the supervisor's decoder
 * state. Text typed into the two edit fields is decoded locally through DecodeVIN and DecodeDTC on
 * each key release. All output goes to the one info TextView, mDiagMsg, which is cleared before
 * each new result.
 */
package com.caldemex.pdash;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Diagnostics extends Dialog implements android.view.View.OnClickListener,  android.view.View.OnKeyListener  {

	public int mOrient = -1;
	TextView mDiagMsg; 
	private Supervisor mSupervisor;
    Handler mHandler;
    String dMesg;
    
	/**
	 * These are the what-codes that DoUpdate passes to the handler; any other value is ignored by
	 * its switch.
	 */
	static final int VIN_UPDATE = 0; // Update VIN
	static final int DTC_UPDATE = 1; // Update DTCs
	
    public Diagnostics(Context context, Supervisor sv) {
    	// Want to use background as current display, so Theme with background
    	super(context,android.R.style.Theme);
    	mSupervisor = sv;
    	
		// A Handler built with no Looper argument binds to the constructing thread, so the Update
		// calls below touch views only on that thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case VIN_UPDATE: {
					// Passing true clears earlier output before the new text is appended.
					UpdateVIN(true); 
				}	
				break;
				case DTC_UPDATE: {
					UpdateDTCs(true); 
				}
				break;
				}
			}
		};		   	
    	
        //Show the Diagnostics View
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
        // requestWindowFeature has to come before setContentView, since Android rejects it once
        // content is set. The findViewById calls below need this layout loaded.
        setContentView(R.layout.diagnostics);
 
        // All three buttons share this dialog as listener; onClick tells them apart by view id.
        Button blankpage = (Button) findViewById(R.id.retrievevin_obj);
        blankpage.setOnClickListener(this);
        blankpage = (Button) findViewById(R.id.retrievedtcs_obj);
        blankpage.setOnClickListener(this);
        blankpage = (Button) findViewById(R.id.cleardtcs_obj);   
        blankpage.setOnClickListener(this);
        // Key listeners on these fields make onKey re-decode their text as the user types.
        EditText viewObj = (android.widget.EditText) findViewById(R.id.decodevin_obj);
        viewObj.setOnKeyListener(this);
        viewObj = (android.widget.EditText) findViewById(R.id.finddtc_obj);
        viewObj.setOnKeyListener(this);
        mDiagMsg = (TextView) findViewById(R.id.infotext_obj);
    }
    
    // Function to allow supervisor to notify us for additional updates
    public void DoUpdate(int updateType) {
		mHandler.sendEmptyMessage(updateType);
    }
    
    /**
     * Upper-cases the input and returns every table row whose code contains it anywhere, one line
     * per row. For example, "107" lists each code with "107" in it, not just those ending in it.
     * Empty input returns an empty string.
     */
    public String DecodeDTC(String codeStr){   
    	String msg = "";
    	if (codeStr.length() < 1) return msg;
    	String substr = codeStr.toUpperCase(); 
    	int  count;
    	String dtc_code; 
    	for (count=0; count< DTCs.Diagnostic_Trouble_Codes.length; count++){
    		dtc_code = DTCs.Diagnostic_Trouble_Codes[count][0];
    		// Let them display partial options
    		if (dtc_code.indexOf(substr,0)>=0) {
    			String dtc_desc = DTCs.Diagnostic_Trouble_Codes[count][1];
    			msg += dtc_code + ": " + dtc_desc + "\n";
    		}
    	}
    	return msg;
    }
    
    /**
     * Decodes as many VIN fields as the input length allows, so a partial entry gives a partial
     * result. Position 0 is region, 1–2 make, 3 class, 4–5 model, 6 engine, 7 introduction, 9
     * year, 10 plant, and 11 onward the serial. Position 8 is never read. Non-empty input always
     * yields at least the newline added after the first line.
     */
    public String DecodeVIN(String codeStr){   
    	String msg = "";
    	if (codeStr.length() < 1) return msg;
    	String substr = codeStr.toUpperCase(); 
        if (codeStr.length() >= 1) {
	        if (substr.charAt(0) == '1') { msg+="US/Domestic "; }
	        else if (substr.charAt(0) == '5') { msg+="International "; }
        }
        if (codeStr.length() >= 3) {
	        if (substr.charAt(1) == 'H' && substr.charAt(2) == 'D') {  msg+="Harley Davidson "; }
        }
        if (codeStr.length() >= 4) {
	        if (substr.charAt(3) == '1') { msg+="Heavyweight (901cc and larger)"; }
	        else if (substr.charAt(3) == '4') { msg+="Lightweight (900cc and smaller)"; }
	        else if (substr.charAt(3) == '8') { msg+="Sidecar"; }
        }
        msg+="\n";             
        if (codeStr.length() >= 6) { 
            // Search for Model and use first entry that is found
        	int nItems, i;
        	// For input "1HD1AB…", DJ is "AB", and the first ModelLookup entry whose code contains
        	// "AB" anywhere is taken.
        	String DJ = substr.substring(4,6);   
        	nItems = VINDecoder.ModelLookup.length;
        	for (i=0; i<nItems; i++){
        		String model_code = VINDecoder.ModelLookup[i][0];
        		if (model_code.indexOf(DJ,0)  >= 0 ) {
        			String model_desc = VINDecoder.ModelLookup[i][1];
        			msg += "Model: " + model_desc + "\n";
        			break; // quit with first match
        		}
        	}
        }
        if (codeStr.length() >= 7) {
        	int nItems, i;	// Now match engine
        	nItems = VINDecoder.EngineLookup.length;
        	for (i=0; i<nItems; i++) {
        		if (VINDecoder.EngineLookup[i][0].charAt(0) == substr.charAt(6) ) {
        			msg += "Engine: " + VINDecoder.EngineLookup[i][1] + "\n";
        			break; // quit with first match
        		}
        	}
        }
        if (codeStr.length() >= 8) {
        	int nItems, i;	// Now match intro date field
        	nItems = VINDecoder.IntroDateLookup.length;
        	for (i=0; i<nItems; i++) {
        		if (VINDecoder.IntroDateLookup[i][0].charAt(0) == substr.charAt(7) ) {
        			msg+= "Introduction: " + VINDecoder.IntroDateLookup[i][1] + "\n";
        			break; // quit with first match
        		}
        	}
        }     
        if (codeStr.length() >= 10) {
        	int nItems, i;	// Now match Production year
        	nItems = VINDecoder.YearLookup.length;
        	for (i=0; i<nItems; i++) {
        		if (VINDecoder.YearLookup[i][0].charAt(0) == substr.charAt(9) ) {
        			msg += "Year: " + VINDecoder.YearLookup[i][1] + "\n";
        			break; // quit with first match
        		}
        	}
        }   
        if (codeStr.length() >= 11) {
        	int nItems, i;	// Now match Manufacturer Plant
        	nItems = VINDecoder.PlantLookup.length;
        	for (i=0; i<nItems; i++) {
        		if (VINDecoder.PlantLookup[i][0].charAt(0) == substr.charAt(10) ) {
        			msg += "Build Plant: " + VINDecoder.PlantLookup[i][1] + "\n";
        			break; // quit with first match
        		}
        	}
        }
        // The serial is shown only for 12 to 17 characters; a full 17-character VIN gives a
        // 6-character serial.
        if (codeStr.length() >= 12 && codeStr.length() <= 17) {
        	// Finally take remaining chars as Bikes serial#
        	msg += "Serial #: " + substr.substring(11) + "\n";
        }
    	return msg;
    }
    
    /**
     * Bits 15–14 pick the letter. For example, 0x4107 >> 14 is 1, giving 'C'. Values of 0x10000
     * and up, or negative ones, fall to the default 'P'.
     */
    char GetControlSystem(int dtc ){
        char sys;
        // Upper 2 bits select the system letter of the code
        switch (dtc>>14){
        case 0: sys = 'P'; break;
        case 1: sys = 'C'; break;
        case 2: sys = 'B'; break;
        case 3: sys = 'U'; break;
        default: sys='P';
        }
        return sys;
    }
    
    void UpdateDTCs(boolean doClear) {
    	int count;
    	if (doClear && mDiagMsg.length() != 0 ) mDiagMsg.setText("");
    	String dMesg = "";
    	String dtc_code, dtc_desc;
    	HDDecoder decoder = mSupervisor.decoder;
        // The raw set is cast per entry, so every key in decoder.mDTCs must be an Integer. Key
        // 0x4107 formats as "C" followed by 0x0107, giving "C0107".
        Set set = decoder.mDTCs.entrySet();
        Iterator i = set.iterator(); 
        // The header is set whenever the map is non-empty, even if no code matches the table. So
        // unknown codes produce the header alone, and the help text below shows only for an empty
        // map.
        if (i.hasNext()) { dMesg = "*** Diagnostic Trouble Codes ***\n"; }
        while(i.hasNext()) 
        {
            Map.Entry me = (Map.Entry)i.next(); 
            // Example: key 0x0107 becomes "P0107". Hex digits come out in upper case, as the table
            // writes them.
            String key = String.format("%c%04X", GetControlSystem((Integer)(me.getKey())), (Integer)me.getKey() & 0x3fff );
        	// An exact match is needed here, unlike the substring search in DecodeDTC.
        	for (count=0; count< DTCs.Diagnostic_Trouble_Codes.length; count++){
        		dtc_code = DTCs.Diagnostic_Trouble_Codes[count][0];
        		if (dtc_code.compareTo(key)==0) {
        			dtc_desc = DTCs.Diagnostic_Trouble_Codes[count][1];
        			dMesg += dtc_code + ": " + dtc_desc + "\n";
        		}
        	}
        }
        if (dMesg.length() == 0) {
        	dMesg += "No Diagnostic Trouble Codes Detected.\n";
        	dMesg += "If you suspect there are unreported Trouble Codes\n";
        	dMesg += "Verify Bike's IGN and Run switch are ON.\n";
        }
    	dMesg += "\n";
    	mDiagMsg.append(dMesg);
    }
    
    void UpdateVIN(boolean doClear) {
    	if (doClear && mDiagMsg.length() != 0 ) mDiagMsg.setText("");
    	String dMesg = "";
    	HDDecoder decoder = mSupervisor.decoder;
        // A non-zero first entry is taken as proof that a VIN was received; exactly 17 entries of
        // mVIN are read.
        if (decoder.mVIN[0] != 0) {
        	String codeStr = new String(decoder.mVIN,0,17);
        	dMesg = DecodeVIN(codeStr);
            EditText viewObj = (android.widget.EditText) findViewById(R.id.decodevin_obj);
        	// setText fires no key events, so onKey does not run for this field; that is why the
        	// VIN is decoded directly above.
        	viewObj.setText(codeStr);
        }
        if (dMesg.length() == 0) {
        	dMesg += "Vehicle Identification Number Unavailable.\n";
        	dMesg += "Verify Bike's IGN and Run switch are ON.\n";
        }
    	// Output is appended, so when doClear is false it follows any text already shown.
    	mDiagMsg.append(dMesg);
    }    
 
    
	@Override
	public void onClick(View v) {
	    ClientThread serialThread;
        switch(v.getId())
		{
        case R.id.retrievevin_obj:{
	        // With no serial thread, the request is dropped silently. Nothing is displayed here;
	        // results appear only when UpdateVIN or UpdateDTCs runs.
	        serialThread = mSupervisor.mSerialThread;
	       	if (serialThread != null) 
	       		serialThread.GetVIN(); // Request Vehicle Identification Number (VIN)
			break;
        }
        case R.id.retrievedtcs_obj:{
        	serialThread = mSupervisor.mSerialThread;
    	  	if (serialThread != null) 
    	  		serialThread.GetDTCs();
        }
        break;
        case R.id.cleardtcs_obj:{
        	serialThread = mSupervisor.mSerialThread;
       	  	if (serialThread != null) 
       	  		serialThread.ClearDTCs();
        }
        break;
		}
	}
    
	public boolean onKey(View v,int keyCode,KeyEvent event) {
		// Acting only on key release decodes each keystroke once; down events pass through
		// untouched.
		if( event.getAction() == KeyEvent.ACTION_UP ) { 
			int id = v.getId();
			// Clearing first means input that decodes to nothing leaves the info area blank.
			if (mDiagMsg.length() != 0 ) mDiagMsg.setText("");
			String dMesg = "";
			if (id == R.id.finddtc_obj) {    		
				EditText viewObj = (android.widget.EditText) findViewById(R.id.finddtc_obj);
				String codeStr = viewObj.getText().toString();
				dMesg = DecodeDTC(codeStr);
			} else if (id == R.id.decodevin_obj) {
				EditText viewObj = (android.widget.EditText) findViewById(R.id.decodevin_obj);
		    	String codeStr = viewObj.getText().toString();
				dMesg = DecodeVIN(codeStr);
			}
			if (dMesg.length() != 0 ) {
				mDiagMsg.setText(dMesg);
			}
		}
		// Returning false leaves the key unconsumed, so the EditText still handles it normally.
		return false;
	}
	
}
