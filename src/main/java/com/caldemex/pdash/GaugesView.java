/*
 * Hosts the dashboard surface. A background GaugesThread redraws the gauges through the Supervisor
 * every 200 ms plus draw time, and touch events become configuration changes. The surface
 * callbacks drive thread lifetimes: surfaceCreated starts the render thread and any pending
 * Playback thread, and surfaceDestroyed stops and joins both. Window focus pauses or resumes
 * drawing. The touch, drag and resize handlers hold the mSurfaceHolder monitor, which the render
 * loop also holds while drawing, so gauge state never changes mid-frame. Drawing and touch
 * handling do nothing until setSupervisor has been called.
 */
package com.caldemex.pdash;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.InputStream;

public class GaugesView extends SurfaceView implements SurfaceHolder.Callback {
  /**
   * Replaced in surfaceCreated when it has terminated, so callers must fetch it through getThread
   * each time rather than keep a reference.
   */
  private GaugesThread thread;
  private Context mContext;

  /**
   * Demo Playback thread; null until the connection indicator is tapped with no working serial
   * link.
   */
  public Playback pthread = null;
  private Supervisor mSupervisor;
  public SurfaceHolder mSurfaceHolder;
  /**
   * True only between surfaceCreated and surfaceDestroyed.
   */
  public boolean mSurfaceExists;

  public GaugesThread getThread() {
    return thread;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent msg) {
    // Only down and move reach the thread; every other action, such as up, is still consumed by
    // returning true.
    if (msg.getAction() == MotionEvent.ACTION_DOWN) {
      thread.doTouch(msg);
    }
    else
    if (msg.getAction() == MotionEvent.ACTION_MOVE) {
      thread.doDrag(msg);
    }
    return true;
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    if (hasWindowFocus) {
      // Edits made while focus was away are saved, and the gauges rebuilt, before drawing resumes.
      if (mSupervisor != null && mSupervisor.mIsModified) {
        mSupervisor.SaveConfiguration(false);
        mSupervisor.mIsModified = false;
        mSupervisor.InitGauges();
      }
      getThread().threadResume();
    }
    else {
      getThread().threadPause();
    }
  }
  
  public void setSupervisor(Supervisor supervisor) {
    mSupervisor = supervisor;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // A pending playback that has not ended is started with the surface; one that has terminated
    // is dropped.
    if (pthread != null) {
      if (pthread.getState() != Thread.State.TERMINATED) {
        pthread.threadStart();
        pthread.start();
      }
      else {
        pthread = null;
      }
    }
    // a terminated thread cannot be restarted, so make a new one
    if (thread.getState() == Thread.State.TERMINATED) {
      thread = new GaugesThread(getContext());
    }
    // mRun must be set before start, or the loop condition fails at once and the thread exits.
    thread.setRunning(true);
    thread.start();
    mSurfaceExists = true;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    mSurfaceExists = false;
    if (pthread != null) {
      pthread.threadStop();
      try {
        pthread.join();			// stopped for good, so surfaceCreated finds it ended
      }
      catch (InterruptedException e) {
      }
    }
    // The join is retried after each interrupt so this callback never returns while the loop may
    // still lock the canvas.
    boolean retry = true;
    // Clearing mRun ends the loop after its current sleep; pausing keeps that final pass from
    // locking the canvas again.
    thread.setRunning(false);
    thread.threadPause();
    while (retry) {
      try {
        thread.join();
        retry = false;
      }
      catch (InterruptedException e) {
      }
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Each size change recomputes orientation and scale and reloads skins, under the same lock the
    // drawing uses.
    thread.setSurfaceSize(width, height);
  }
  
  public GaugesView(Context context, AttributeSet attrs) {
    super(context, attrs);

    mSurfaceHolder = getHolder();
    mSurfaceHolder.addCallback(this);
    mSurfaceExists = false;

    // Created but not started; start waits until the surface exists.
    thread = new GaugesThread(context);
    setFocusable(true);
  }

 
  class GaugesThread extends Thread {

    /**
     * Volatile because the UI thread writes these flags while the loop reads them.
     */
    private volatile boolean mRun = false;
    private volatile boolean paused = false;
    
    
    public GaugesThread(Context context) {
      mContext = context;
    }
    
    public void threadPause() {
      paused = true;
    }

    public void threadResume() {
      paused = false;
    }
    
    @Override
    public void run() {

      while (mRun) {
        try {
          // Paces the loop; an interrupt only cuts the wait short.
          sleep(200);
        }
        catch (InterruptedException e) {
        }        
        if( !paused ) {

          Canvas c = null;
          try {
            // lockCanvas returns null when no surface is available; then nothing is drawn and
            // nothing is unlocked.
            c = mSurfaceHolder.lockCanvas(null);
            synchronized (mSurfaceHolder) {
              if (c != null && mSupervisor != null) {
                // Scaling is applied on every frame because each lock hands out a fresh,
                // untransformed canvas.
                if (mSupervisor.mNeedScaling) {
                  c.scale(mSupervisor.mXScale, mSupervisor.mYScale);
                }
                doDraw(c);
              }
            }
          }
          finally {
            if (c != null) {
              mSurfaceHolder.unlockCanvasAndPost(c);
            }
          }
        }
      }
    }

    public void setRunning(boolean b) {
      mRun = b;
    }

    public void setSurfaceSize(int width, int height) {
      synchronized (mSurfaceHolder) {
      	if( mSupervisor != null )
        {
          mSupervisor.setOrientation(width, height);
          mSupervisor.PrepareSkins();
        }
      }
    }
    
    /*
     * Compute fuel level based on touch screen coordinates
     */
    public void AdjustFuelLevel(float consumption, int x, int y) {
      int barlen = mSupervisor.mFuelGauge.mArea.height();
      int offset = mSupervisor.mFuelGauge.mPoint.y;
      // Only the vertical touch position counts: x is reused as the distance below mPoint.y and
      // then flipped, so larger values mean a fuller bar.
      x = y - offset;
      x = barlen - x;
      if( x < 0 ) {
        x = 0;
      }
      else
      if( x > barlen ) {
        x = barlen;
      }
      // Integer division snaps to 12-pixel steps. With barlen 120, offset 300 and y 350: x becomes
      // 50, then 70, then 70/12*12 = 60, so f = 64 and f1 is about 0.533.
      float f = 4 + x / 12 * 12; 	// quantize level based upon LightBar size
      float f1 = f/barlen;
      // Consumption is added so that subtracting it, as the analog branches do before calling
      // AdjustLevel, gives the chosen fraction of capacity.
      mSupervisor.sConfig.mFuelLevel = mSupervisor.sConfig.mFuelCapacity * f1 + consumption;
    }
    /*
     * Function to handle motion events.
     */
    boolean doDrag( MotionEvent msg )
    {
      boolean isModified = false;       // true if the event was handled
      synchronized (mSurfaceHolder) {
        if (mSupervisor != null) {
          // Screen coordinates are divided by the scale that run applies to the canvas, mapping
          // them back into the unscaled layout the gauge areas use.
          int x = (int)(msg.getX()/mSupervisor.mXScale);
          int y = (int)(msg.getY()/mSupervisor.mYScale);
          if (mSupervisor.mFuelGauge.mShow &&
              mSupervisor.mFuelGauge.mArea.contains(x, y)) {
            	AdjustFuelLevel(mSupervisor.hotel.fuel_consumption, x, y);
            	isModified = true;
        	  }
        	  else
            if (mSupervisor.mAnalogFuelGauge.mShow &&
                  mSupervisor.mAnalogFuelGauge.mRect.contains(x, y)) {
              mSupervisor.sConfig.mFuelLevel = mSupervisor.mAnalogFuelGauge.AdjustLevel(x, y,
                  mSupervisor.mAnalogFuelGauge.mMaxValue, mSupervisor.sConfig.mFuelLevel - mSupervisor.hotel.fuel_consumption)
                  + mSupervisor.hotel.fuel_consumption;
              isModified = true;
            }
        	}
      	return isModified;
      }
    }
    
    /*
     * Function to handle mouse tap.
     */
    boolean doTouch( MotionEvent msg )
    {
      boolean isModified = false;       // true if the event was handled
      synchronized (mSurfaceHolder) {
        if (mSupervisor != null) {
        	int x = (int)(msg.getX()/mSupervisor.mXScale);
        	int y = (int)(msg.getY()/mSupervisor.mYScale);
        	// The hit tests run in a fixed order, and the first shown gauge containing the point
        	// takes the tap.
        	if (mSupervisor.mTripOdoGauge.mShow &&
              mSupervisor.mTripOdoGauge.mArea.contains(x, y)) {
            mSupervisor.sConfig.ResetTripOdometer(mSupervisor.hotel.odometer);
            isModified = true;
          }
          else
        	if( mSupervisor.mFuelEconGauge.mShow &&
              mSupervisor.mFuelEconGauge.mArea.contains(x, y)) {
	          mSupervisor.sConfig.ResetTripFuel(mSupervisor.hotel.fuel_consumption, mSupervisor.hotel.odometer);
            isModified = true;
	        }
          else
          if( mSupervisor.mLowFuelIndicator.mShow &&
              mSupervisor.mLowFuelIndicator.mArea.contains(x, y)) {
            mSupervisor.sConfig.ResetFuelLevel(mSupervisor.hotel.fuel_consumption);
            isModified = true;
          }
          else
          if( mSupervisor.mGearGauge.mShow &&
                    mSupervisor.mGearGauge.mArea.contains(x, y)) {
            // Tapping the gear gauge steps forward one skin.
            mSupervisor.LoadNextSkin(1);
            isModified = true;
          }
          else
	        if( mSupervisor.mFuelGauge.mShow &&
	            mSupervisor.mFuelGauge.mArea.contains(x, y)) {
          	AdjustFuelLevel(mSupervisor.hotel.fuel_consumption, x, y);
          	isModified = true;
	        }
	        else
            if( mSupervisor.mAnalogFuelGauge.mShow &&
                  mSupervisor.mAnalogFuelGauge.mRect.contains(x, y)) {
              mSupervisor.sConfig.mFuelLevel = mSupervisor.mAnalogFuelGauge.AdjustLevel(x, y,
              mSupervisor.mAnalogFuelGauge.mMaxValue, mSupervisor.sConfig.mFuelLevel - mSupervisor.hotel.fuel_consumption)
              + mSupervisor.hotel.fuel_consumption;
              isModified = true;
	        }
	        else
            if( mSupervisor.mBatteryGauge.mShow &&
                mSupervisor.mBatteryGauge.mArea.contains(x, y)) {
                 // The acquire mode is switched only when a serial link exists and reports ok, but
                 // the tap counts as handled either way.
                 if( mSupervisor.mSerialThread != null && mSupervisor.mSerialThread.mIsOk ) {
                   mSupervisor.mSerialThread.SwitchAcquireMode();
                 }
                 isModified = true;
            }
            else
	          if( mSupervisor.mConnectionIndicator.mShow &&
	              mSupervisor.mConnectionIndicator.mArea.contains(x, y)) {
	            // With a working serial link, playback is paused and the method returns early.
	            if( mSupervisor.mSerialThread != null && mSupervisor.mSerialThread.mIsOk ) {
	              if( pthread != null && !pthread.isPaused() ) {
	                pthread.threadPause();
	              }
	              return true;				// no changes can occur in this mode
	            }
		        else
	            if( pthread != null && !pthread.mDone && pthread.getState() != Thread.State.TERMINATED ) {
	              if (pthread.isPaused()) {
	                pthread.threadResume();
	              }
		          else {
	                pthread.threadPause();
		          }
	            }
	            else
		        {
		          // No playback is running: there is none, or it has finished, and a thread cannot
		          // be started again. The bundled demo recording is opened and played from the start.
		          InputStream inStream = getResources().openRawResource(R.raw.demo);
		          if (pthread != null) {
		            pthread.threadStop();			// put back the ended ride's values first
		          }
		          // The new thread starts at once, using the Supervisor and the opened stream.
		          pthread = new Playback(mContext, inStream, mSupervisor);
		          pthread.start();
		        }
		        isModified = true;
	          }
	          else
	          {
	            // Load next skin to the right of midpoint, else prior skin
	            if (x >= mSupervisor.mCanvasWidth/2.0f) {
	              mSupervisor.LoadNextSkin( 1 );
	            } 
	            else {
	              mSupervisor.LoadNextSkin( -1 );
	            }        
	            isModified = true;
	      }
        }
      	return isModified;
      }
    }
    
    
    private void doDraw(Canvas canvas) {
      if( mSupervisor == null) {
        return;
      }
      if (mSupervisor.mRadarAlertGauge.mShow) {
        // The radar alert is serviced every frame, even when demo mode skips drawing below.
        mSupervisor.mRadarAlertGauge.Alert();
      }
      if( mSupervisor.mLightingChanged ) {
        mSupervisor.InitGauges();          // reload color filter
        mSupervisor.mLightingChanged = false;
      }
      // In demo mode the frame is left unchanged unless playback exists and is not paused; the
      // canvas is still posted by run.
      if( mSupervisor.CheckDemoMode() ) {
    	if( !(pthread != null && !pthread.isPaused()) ) return; // draw only if playing demo
      }
      
      // The background color is chosen per frame from the low-light flag, so lighting switches
      // show up on the next draw.
      canvas.drawColor(mSupervisor.dConfig.mBackgroundColor[mSupervisor.mLowLight ? GaugeObj.LOWLIGHT : GaugeObj.DAYLIGHT]);
      if (mSupervisor.mBackgroundBitmap != null) {
        canvas.drawBitmap(mSupervisor.mBackgroundBitmap, 0, 0, null);	
      }
      // Gauges are drawn last, over the background color and bitmap.
      mSupervisor.DrawGauges(canvas);
    }
  }
}
