/*
 * Launch activity that switches Bluetooth on when the device has an adapter and it is off, shows a
 * full-screen splash layout, then hands over to PDashMain. A background thread waits about one
 * second and, in its finally block, starts PDashMain with FLAG_ACTIVITY_CLEAR_TOP and finishes
 * this activity, so the handover happens even when the wait is interrupted.
 */
package com.caldemex.pdash;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class CaldeMex extends Activity {
    /** Called when the activity is first created. */
  
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta != null) {
        	if (!bta.isEnabled())
        		bta.enable();
        }
        
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
        Thread splashthread = new Thread() {
        	@Override
        	public void run() {
        		try {
        			long now = System.currentTimeMillis();
        			long stopTime = now + 1000;
        			// The loop ends once the clock passes stopTime, so the splash stays at least
        			// one second, normally three 500 ms sleeps.
        			while (now <= stopTime) {
        				sleep(500);
        				now = System.currentTimeMillis();
        			}
        		} catch (InterruptedException e) { 
        		} finally {
                    Intent intent = new Intent();
                    intent.setClassName("com.caldemex.pdash", "com.caldemex.pdash.PDashMain");
                    intent .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity( intent );
                    finish();        		}
        	}
        };
        splashthread.start();
    }

    @Override
    public void onDestroy() { 
        super.onDestroy();
    }
 
}
