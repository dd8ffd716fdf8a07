/*
 * Integer codes for the simulator's stop, play, pause, forward and reverse states.
 */
package com.caldemex.pdash;

/*
 * Simulator states
 */

public class Simulator
{
	static final int STOP = 0;
	static final int PLAY = 1;
	static final int PAUSE = 2;
	static final int FORWARD = 3;
	static final int REVERSE = 4;
}
