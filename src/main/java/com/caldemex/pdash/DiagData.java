package com.caldemex.pdash;

/**
 * Plain holder with no logic. Fields are filled and read elsewhere, and default to zero or false
 * until set.
 */
public class DiagData { // Holds Diagnostic Data when operating in Diagnostic Display mode
	int status;                
    int rpms;               
    int speed;     // KPH
    float tps;  
    float engineTemp;    // Engine Temperature
    float intakeTemp;   // Air Intake Temperature  
    float throttleVolt;
    /**
     * The HR and total pulse widths are kept apart so both can be shown.
     */
    float frontHRInjPW; // Front HR injector pulse width (ms)
	float frontInjPW;	// Total Front Injector Pulse Width
	float rearHRInjPW; // Rear HR injector pulse width (ms)
	float rearInjPW; // Total Rear Injector Pulse Width
    float battery_voltage;
    float pressure; //  Profile specific pressure sensor
    int intakeSteps; 
    int idle_rpm;
    float engineVolt;
    float intakeVolt;   
    float frontAdvance;  
	float frontHRAdvance;
	float rearAdvance;
	float rearHRAdvance;
	float afrBLMFront;
	float afrBLMRear;
	float wegoFront;
	float wegoRear;
	float afr;
	float map;
	boolean engineStatus;
}
