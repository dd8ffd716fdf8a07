/*
 * Mutable integer x,y pair used for screen positions, starting at the origin by default.
 */
package com.caldemex.pdash;

public class Point {
	
	int x,y;
	
	public Point(int newx, int newy) {x = newx ; y = newy;}
	
	public Point() {x = 0; y = 0;}
	
	public void set(int newx, int newy) {x = newx; y = newy;}
}
