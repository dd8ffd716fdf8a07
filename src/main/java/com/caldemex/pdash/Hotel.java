/*
 * Plain record of the latest vehicle readings, which HDDecoder writes in place; every field is
 * public and starts at zero or false.
 */
package com.caldemex.pdash;

public class Hotel {

    public  int   item;
    public  int   rpms;             // RPM
    public  float speed;            // KPH
    public  float battery;          // volts
    public  float fuel_consumption;
    public  float fuel_consumption_instant;
    public  float fuel_consumption_average;
    public  float gps_fuel_consumption;
    public  float odometer;
    public  float gps_odometer;
    public  float lux;
    public  float ambient_temp;
    public  int   coolant_temp;
    public  int   max_coolant_temp; // maximum coolant temp

    public  int   gear;
    public  int   charge;
    public  int   dte;
    public  int   network_status;
    public  int   security;
    public  int   exterior_lamps;
    /**
     * Indexed by the low four bits of tell-tale and security frames.
     */
    public  boolean tell_tale[] = new boolean[16];

}
