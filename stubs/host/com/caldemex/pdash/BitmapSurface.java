// Stand-in for the display surface, which Robolectric does not have: its SurfaceView holder gives
// no canvas and never calls surfaceCreated or surfaceChanged, so GaugesView's thread would never
// draw. This holder plays the surface's part: it takes GaugesView's place as its holder, calls the
// view's surface callbacks with the screen size, and hands the GaugesThread a canvas backed by a
// bitmap. The app's own thread draws each frame; the last finished frame is kept.
package com.caldemex.pdash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class BitmapSurface implements SurfaceHolder {
	private final Bitmap mBack;
	private final Bitmap mFront;
	private final Rect mFrame;
	private int mFrames = 0;

	public BitmapSurface(int width, int height) {
		mBack = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mFront = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mFrame = new Rect(0, 0, width, height);
	}

	/** Becomes the view's surface: created, then sized, as Android does when the window shows. */
	public void attach(GaugesView view) {
		view.mSurfaceHolder = this;
		view.surfaceCreated(this);
		view.surfaceChanged(this, PixelFormat.RGBA_8888, mFrame.width(), mFrame.height());
	}

	/** Waits until the app's thread has posted more frames than it had, and returns their count. */
	public int awaitFrames(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (mFront) {
			while (mFrames < count && System.currentTimeMillis() < end) {
				mFront.wait(50);
			}
			return mFrames;
		}
	}

	/** A copy of the last frame the app posted. */
	public Bitmap lastFrame() {
		synchronized (mFront) {
			return mFront.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	public int frames() {
		synchronized (mFront) {
			return mFrames;
		}
	}

	@Override
	public Canvas lockCanvas() {
		// A surface buffer holds nothing useful when locked: a frame shows only what is drawn.
		mBack.eraseColor(0);
		return new Canvas(mBack);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		synchronized (mFront) {
			mFront.eraseColor(0);
			new Canvas(mFront).drawBitmap(mBack, 0, 0, null);
			mFrames++;
			mFront.notifyAll();
		}
	}

	@Override
	public Rect getSurfaceFrame() {
		return mFrame;
	}

	@Override
	public Surface getSurface() {
		// Gives null where an Android SurfaceHolder gives its Surface.
		return null;
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	/**
	 * Callbacks are dropped: attach calls the view's callbacks itself, where Android's holder
	 * keeps each one and calls it.
	 */
	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}
}
