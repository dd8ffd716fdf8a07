package com.caldemex.pdash;

/**
 * Running average over size samples. The value just written is subtracted straight away, so only
 * size-1 samples count. Size must be at least 2.
 */
public class FRunningAve {
	int msize;
	float mbuf[];
	float macc= 0;
	int	macc_ct = 0;
	boolean	mfilled = false;
	public FRunningAve(int size){
		msize = size;
		mbuf = new float[size];
	}
	
	public float Add(float val) {
		// Store newest value and add it to the sum
		mbuf[macc_ct++] = val;
		macc += val;
		if (macc_ct >= msize) {
			macc_ct = 0;
			mfilled = true;
		}
		// Remove oldest value
		macc -= mbuf[macc_ct];
		if (mfilled) {
			return macc/(msize-1);
		} else {
			// Before wrapping, this divides by the number of samples. After the first call, for
			// example, that is 1.
			return macc/macc_ct;
		}
	}		
}
