/*
 * Decodes vehicle bus frames, given as hex text or raw bytes, into the shared Hotel sensor record
 * and the DiagData record. Decode turns the input into an int array of byte values and checks its
 * CRC-8. UpdateSensorData then picks a parser from data[1] and copies the parsed value into
 * sensorData unless the parser set the shared error flag. Odometer and fuel are accumulated across
 * frames in lastodo/odoOffset and lastfuel/fuelOffset, which Reset clears and InitUse re-bases.
 * Gear is read from gear frames or, with a GearConfig, computed from rpm and speed; diagnostic
 * responses also fill an rpm/throttle hit table, trouble codes and the VIN.
 */
package com.caldemex.pdash;

import android.os.SystemClock;

import java.util.HashMap;

public class HDDecoder {

    /**
     * RpmTpsHits is a row-major grid of 33 rpm rows, each 250 rpm wide from 1000 rpm, by 17
     * throttle columns taken from tps_index; IndexList keeps the NUM_LIST_SLOTS most recent
     * distinct cells.
     */
    static final int NUM_TABLE_ROWS  = 33;
    static final int NUM_TABLE_COLS  = 17;
    static final int NUM_LIST_SLOTS = 4;

    //
    // Node addresses.
    //
    static final int TSSM_NODE               =  0x40;
    static final int IM_NODE                 =  0x10;
    static final int ECM_NODE                =  0x60;
    /**
     * Compared against data[1] like the message ids below; frames with these values go to
     * GetQueryResponse.
     */
    static final int DATA_PORT_NODE		     =  0xF0;
    static final int DATA_PORT_NODE2	     =  0xF1;

    /**
     * Message ids compared against data[1], the second byte of a frame, in UpdateSensorData.
     */
    static final int ENGINE_RPMS                   = 0x1B;
    static final int VEHICLE_SPEED                 = 0x29;
    static final int ENGINE_SENSORS                = 0x47;
    static final int GEAR                          = 0x3B;
    static final int COOLANT_TEMP                  = 0x49;      // Coolant Temp
    static final int ODOMETER                      = 0x69;      // Odometer PID
    static final int FUEL_CONSUMPTION              = 0x83;      // Fuel Consumption PID
    static final int EXTERIOR_LAMPS                = 0xDA;      // Exterior Lamps PID
    static final int TELL_TALES_C                  = 0x88;      // Telltales PID
    static final int TELL_TALES_S                  = 0x89;      // Telltales PID
    static final int VEHICLE_SPEED_CONTROL_C       = 0x62;
    static final int VEHICLE_SPEED_CONTROL_S       = 0x63;
    static final int VEHICLE_SECURITY_C            = 0x92;      // Security PID
    static final int VEHICLE_SECURITY_S            = 0x93;      // Security PID
    static final int NETWORK_CONTROL_C             = 0xFE;      // Network control PID
    static final int NETWORK_CONTROL_S             = 0xFF;      // Network control PID

    static final float VOLTAGE_SCALAR             = 0.01961F;  // scale factor conversion for 0-5 V,  8bit values

    static final int SERVICE_REMINDER  = 0x09;
    static final int CHECK_ENGINE      = 0x03;
    static final int CHECK_COOLANT_OVERTEMP = 0x04;

    static final int CHECK_ABS         = 0x08;


    static final int CHECK_LOW_FUEL    = 0x0B;
    static final int CHECK_LOW_COOLANT = 0x0C;
    static final int CHECK_LOW_OIL     = 0x0D;

    static final int CHECK_LOW_VOLTAGE = 0x0E;

    static final int CHECK_FAN        = 0x0F;

    static final int CHECK_SECURITY   = 0x0A;

    /**
     * ComputeInstantaneousFuelUse skips this many calls before each calculation, so it computes on
     * every third accepted fuel frame.
     */
    static final int NFUEL_SAMPLES = 2;

    /**
     * Raw 16-bit counter from the previous odometer frame; 0 means no baseline, so the next frame
     * seeds one.
     */
    long lastodo = 0;
    /**
     * Sum of counter increments since Reset, scaled into the odometer value.
     */
    long odoOffset = 0;
    long lastfuel = 0;
    long fuelOffset = 0;
    /**
     * Set by the Get* parsers on a malformed frame; UpdateSensorData clears it before each frame
     * and discards the parsed value when it is set.
     */
    boolean error;
    float prevfuel = 0f;
    float prevSpeed = 0f;
    int fuelCount = 0;
    /**
     * Uptime in milliseconds at the last instant fuel calculation.
     */
    long prevClk = SystemClock.uptimeMillis();
    /**
     * Counts RPM frames between computed-gear updates.
     */
    int gearCt = 0;

    /**
     * Filled by GetVIN in segments of up to 6 bytes; at most 17 are written, so index 17 stays
     * zero.
     */
    byte mVIN[] = new byte[18];
    /**
     * When false, Verify accepts every frame without a CRC check.
     */
    boolean doVerify = true;

    /**
     * Trouble codes from query responses, each stored once with value 1.
     */
    HashMap<Integer, Integer> mDTCs;
    /**
     * Cell index of the previous rpm/throttle hit, -1 before the first.
     */
    int lastIndex = -1;
    /**
     * Next IndexList slot to write; wraps to 0 after NUM_LIST_SLOTS.
     */
    int IndexListPos = 0;
    /**
     * Hit counts per cell, capped at 30 so a byte never overflows.
     */
    byte RpmTpsHits[] = new byte[NUM_TABLE_ROWS*NUM_TABLE_COLS];
    int IndexList[] = new int[NUM_LIST_SLOTS];

    // maps throttle position (0..100) to a table column
    int tps_index[] = {
            0,0,1,1,2,2,3,3,4,4,5,5,6,6,6,7,7,7,8,8,9,9,9,9,9,10,10,10,10,10,
            11,11,11,11,11,11,11,11,11,11,12,12,12,12,12,12,12,12,12,12,
            13,13,13,13,13,13,13,13,13,13,14,14,14,14,14,14,14,14,14,14,
            14,14,14,14,14,14,14,14,14,14,15,15,15,15,15,15,15,15,15,15,
            15,15,15,15,15,15,15,15,15,15,16 };

    /**
     * sensorData and diagData are written in place; gearConfig is only read and may be null.
     */
    Hotel sensorData;
    GearConfig gearConfig;
    DiagData diagData;
    /**
     * Cleared when the last gear frame gave result 8; the parameterless ComputeGear keeps the
     * current gear while it is false.
     */
    boolean Engaged;
    /**
     * When true, RPM frames periodically recompute gear from rpm and speed.
     */
    boolean needGearGeneration;

    /**
     * The hex lookup table is built here, so Decode works on text from the first call; gear
     * generation starts on only when the config asks for computed gear.
     */
    public HDDecoder(Hotel ptr, DiagData dptr, GearConfig gptr) {
        mDTCs = new HashMap<Integer, Integer>();
        InitConvertArray();
        sensorData = ptr;
        gearConfig = gptr;
        diagData = dptr;
        Engaged = true;
        needGearGeneration = (gearConfig != null) ? gearConfig.mComputeGear : false;
    }

    /**
     * Clears accumulated distance and fuel along with the fuel-rate samples; prevClk is set to 0
     * rather than to the current clock.
     */
    public void Reset() {
        lastodo = 0;
        odoOffset = 0;
        lastfuel = 0;
        fuelOffset = 0;
        prevfuel = 0f;
        prevSpeed = 0f;
        prevClk = 0;
        fuelCount = 0;
    }

    /**
     * Drops only the counter baselines, so the totals keep growing and the next odometer and fuel
     * frames seed new baselines.
     */
    public void InitUse() {
        lastodo = 0;
        lastfuel = 0;
    }

    public void SetVerify(boolean state) {
        doVerify = state;
    }

    /**
     * Maps an unsigned byte value 0..255 to its hex digit value.
     */
    int[] convert;

    // table of hex digit values, -1 for non-hex characters
    private void InitConvertArray() {
        convert = new int[256];
        for (int i = 0; i < 256; i++) {
            convert[i] = -1;
        }

        byte ch = '0';
        while (ch <= '9') {
            convert[ch] = (byte) (ch - '0');
            ch++;
        }
        ch = 'A';
        while (ch <= 'F') {
            convert[ch] = (byte) (ch - 'A' + 10);
            ch++;
        }
        ch = 'a';
        while (ch <= 'f') {
            convert[ch] = (byte) (ch - 'a' + 10);
            ch++;
        }

    }

    // converts hex text into binary bytes, skipping non-hex characters
    private int ABytes2BBytes(byte[] msg, int len, int data[]) {
        // Digits are paired high nybble first: text "3A 7" gives the one byte 0x3A, skips the
        // space and drops the unpaired 7. Returns the number of bytes written.
        int nybble, val = 0, shift = 4, bytect = 0;

        for (int i=0; i < len; i++) {
            nybble = convert[msg[i] & 0xFF];
            if (nybble >= 0) {
                val |= nybble << shift;
                if (shift == 0) {
                    data[bytect++] = val;
                    val = 0;
                    shift = 4;
                } else shift = 0;
                // Stops once data is full, so long text cannot write past the array.
                if (bytect >= data.length) return bytect;
            }
        }

        return bytect;
    }


    /**
     * Runs a bitwise CRC-8 with polynomial 0x1D and initial value 0xFF over all bytect bytes, most
     * significant bit first and the trailing check byte included. A frame is valid only when the
     * register ends at 0xC4.
     */
    private boolean Verify(int data[], int bytect) {
        if (doVerify) {
            byte hold, crc = (byte)0xFF, poly;
            for (int i = 0; i < bytect; i++) {
                hold = (byte) data[i];
                for (int j = 0; j < 8; j++) {
                    poly = (byte)(((crc ^ hold) & 0x80) != 0 ? 0x1D : 0x00);
                    crc = (byte) ((crc << 1) ^ poly);
                    hold <<= 1;
                }
            }
            if (crc != (byte)0xC4) return false;
        }
        return true;
    }

    private void ComputeInstantaneousFuelUse() {
        // The first NFUEL_SAMPLES calls of each cycle return at once; fuelCount is reset to 0
        // below, so the calculation runs on every third call.
        if (fuelCount++ < NFUEL_SAMPLES) return;

        float deltaFuel = sensorData.fuel_consumption - prevfuel;
        final float kph2km_s = 0.0002778F;
        // Distance is mean speed in kph times 1/3600 hour per second times elapsed seconds: 72 kph
        // over 5 s gives 72*0.0002778*5 = 0.1, and with deltaFuel 0.01 the instant figure is 10.
        float aveSpeed = (sensorData.speed + prevSpeed) * 0.5f;
        long currClk = SystemClock.uptimeMillis();
        float deltaClk =  (currClk - prevClk) * 0.001F; // units milliseconds -> seconds
        float estDeltaOdo = aveSpeed * (kph2km_s * deltaClk);

        // A zero fuel delta keeps the previous instant value instead of dividing by zero.
        if (deltaFuel != 0.0f) {
            float instant = estDeltaOdo/deltaFuel;
            if (instant >= 0 && instant < 100.0f) { // protects against fuel units rollover and spikes
                sensorData.fuel_consumption_instant = instant;
            }
        }
        // Baselines advance even when the instant value was rejected.
        prevfuel = sensorData.fuel_consumption;
        prevSpeed = sensorData.speed;
        prevClk = currClk;
        fuelCount = 0;
    }

    /**
     * Big-endian 16-bit value in data[4..5] at 1/128 kph per count: 0x1900 = 6400 gives 50 kph.
     */
    private float GetVehicleSpeed(int data[]) {
        float kph;
        int  spd = (data[4] << 8) | data[5];
        kph = spd / 128.0f;
        if (kph > 999) error = true; // error
        return kph;
    }

    /**
     * Accepted only when the low six bits of data[3] are 0x10. data[4] carries degrees offset by
     * 40, so 130 gives 90, and anything below 40 is reported as 0 with error set.
     */
    private int GetCoolantTemp(int data[]) {
        int temp = data[4];
        if ((data[3] & 0x3F) == 0x10) {
            temp -= 40;
            if ((temp > 255) || (temp < 0)) {
                temp = 0;
                error = true;  // error
            }
        } else error = true;  // error

        return temp;
    }

    /**
     * Treats data[4..5] as a wrapping 16-bit counter and accumulates its increments; bit 0x80 of
     * data[3] marks the frame invalid.
     */
    private float GetOdometer(int data[]) {
        float value;
        int odo = (data[4] << 8) | data[5];
        boolean overflow = ((data[3] & 0x80) != 0);
        if (!overflow) {
            // The first frame after a clear counts as 100 counts of travel; a counter below 100
            // counts its full value.
            if (lastodo == 0) {
                lastodo = odo - 100;
                if (lastodo < 0) lastodo = 0;
            }

            long diff = odo - lastodo;
            // Counter wrap: going from 65500 to 30, the raw difference -65470 becomes 66.
            if (diff < 0) diff += 65536;
            odoOffset += diff;
            value = odoOffset * 0.0003974F;
            lastodo = odo;
        } else {
            error = true;  // error
            value = 0;
        }
        return value;
    }

    /**
     * Same counter scheme as GetOdometer, but the low six bits of data[3] must be 0x0A and the
     * first-frame allowance is 20 counts.
     */
    private float GetFuelConsumption(int data[]) {
        float value;
        if ((data[3] & 0x3F) == 0x0A) {
            int fuel = (data[4] << 8) | data[5];
            // Seeding happens before the overflow check, so a rejected first frame still sets the
            // baseline.
            if (lastfuel == 0) {
                lastfuel = fuel - 20;
                if (lastfuel < 0) lastfuel = 0;
            }

            boolean overflow = ((data[3] & 0x80) != 0);
            if (!overflow) {
                long diff = fuel - lastfuel;
                if (diff < 0) diff += 65536;
                fuelOffset += diff;
                value = fuelOffset * 5.475E-5F;
                if (value < 0) value = 0;
                lastfuel = fuel;
            } else {
                error = true;  // error
                value = 0;
            }
        } else {
            error = true;  // error
            value = 0;
        }
        return value;
    }

    /**
     * A code is taken only from a response (bit 0x40 of data[3]) with service 0x19. Nonzero codes
     * go into mDTCs, and a repeated code overwrites its entry; 0 is returned otherwise, which
     * callers read as nothing to refresh.
     */
    private int GetTroubleCode(int data[]) {
        boolean c;

        int sid = data[3] & 0x3F;
        c = ((data[3] & 0x40) != 0);
        Integer dtc = 0;
        if (c && (sid == 0x19)) {
            dtc = (data[4] << 8) | data[5];
            if (dtc != 0) mDTCs.put(dtc, 1);
        }
        return dtc;
    }

    private void GetVIN(int data[]) {
        boolean c;
        int sid = data[3] & 0x3F;
        c = ((data[3] & 0x40) != 0);
        if (c && (sid == 0x3C)) {
            // data[4] numbers the segment: 15, 16 and 17 start at offsets 0, 6 and 12. The last
            // segment is cut to 5 bytes, and other numbers are ignored.
            int pos = 6*(data[4]-15);
            if ((pos < 0) || (pos >= 17)) return;
            int segLen = 17-pos;  // 17 max VIN length
            if (segLen > 6) segLen = 6;
            for (int i = 0; i < segLen; i++) {
                mVIN[i+pos] = (byte)data[5+i];
            }
        }
    }

    /**
     * Dispatches a response on its service id. The result is nonzero when something was stored,
     * and the VIN case always reports 1.
     */
    private int GetQueryResponse(int data[]) {
        int sid = data[3] & 0x3F;
        int val = 0;
        switch (sid) {
            case 0x19:
                val = GetTroubleCode(data);
                break;
            case 0x2A:
                val = GetDiagData(data);
                break;
            case 0x3C:
                GetVIN(data);
                val = 1;
                break;
            default:
                error = true;  // error
                break;
        }
        return val;
    }

    /**
     * Big-endian 16-bit value at a quarter rpm per count: 0x1F40 = 8000 gives 2000 rpm.
     */
    private int GetEngineRPMs(int data[]) {
        int rpms = (data[4] << 8) | data[5];
        return rpms >> 2;
    }

    /**
     * The ratio rpm/speed is scaled by mGearScalar, and above 121 counts as neutral (0). Otherwise
     * mOGR is scanned in order, and the first threshold the ratio reaches gives gear index+1. No
     * match, zero speed or no config keeps the current gear.
     */
    private int ComputeGear(float rpms, float speed) {
        int gr;
        if ((gearConfig == null) || (speed <= 0.0f)) return sensorData.gear;

        float gearRatio = rpms/speed * gearConfig.mGearScalar;

        if (gearRatio > 121) return 0;  // neutral

        for (gr=0; gr < gearConfig.mNGears; gr++) {
            if (gearRatio >= gearConfig.mOGR[gr]) {
                return gr+1;
            }
        }

        return sensorData.gear;
    }

    /**
     * Variant for gear frames: it needs speed above 1 kph and Engaged, has no neutral cutoff, and
     * dereferences gearConfig, which its only caller checks first.
     */
    private int ComputeGear() {
        int gr;
        if (sensorData.speed <= 1.0f) return sensorData.gear;
        if (!Engaged) return sensorData.gear;

        float gearRatio = sensorData.rpms/sensorData.speed * gearConfig.mGearScalar;

        for (gr=0; gr < gearConfig.mNGears; gr++) {
            if (gearRatio >= gearConfig.mOGR[gr]) {
                return gr+1;
            }
        }

        return sensorData.gear;
    }

    /**
     * Builds a one-hot gear code: service 0x03 takes it from data[4], service 2 maps bit 0x80 of
     * data[3] to 1 or 0, and service 0x20 gives 0x80 when that bit is set. The switch turns bits
     * 2..64 into gears 1-6 and 0x80 into 0. Codes 0 and 1 become 7 and 8, which only set Engaged,
     * since UpdateSensorData stores results up to 6 only.
     */
    private int GetGear(int data[]) {
        int gear = 0;
        int result = 0;
        boolean c;

        int sid = data[3] & 0x3F;
        c = (data[3] & 0x80) != 0;

        if (sid == 0x03) {
            // With computed gear configured, the frame's own value is ignored.
            if ((gearConfig != null) && gearConfig.mComputeGear) return ComputeGear();
            gear = data[4];
        } else if (sid == 2) {
            gear = c ? 1 : 0;
        } else if (sid == 0x20) {
            gear = 0x00;
            if (c) gear |= 0x80;  // neutral
        } else {
            error = true;  // error
            return result;
        }

        switch (gear) {
            case 0 :   result = 7; Engaged = true; break;
            case 1 :   result = 8; Engaged = false; break;
            case 2 :   result = 1; break;
            case 4 :   result = 2; break;
            case 8 :   result = 3; break;
            case 16:   result = 4; break;
            case 32:   result = 5; break;
            case 64:   result = 6; break;
            case 128:  break; // neutral
            default: error = true; break;  // error
        }

        return result;
    }

    /**
     * Only the high byte data[4] survives the shift; the low six bits of data[3] must be 0x39.
     */
    private int GetExteriorLamps(int data[]) {
        int state;
        int val = data[3] & 0x3F;
        if (val == 0x39) {
            state = (data[4] << 8) | data[5];
            state >>= 8;
        } else {
            state = 0;
            error = true;  // error
        }
        return state;
    }

    /**
     * ttid must be 0..15, the size of tell_tale, or the array access throws.
     */
    public void SetTellTale(int ttid, boolean state) {
        sensorData.tell_tale[ttid] = state;
    }

    /**
     * Returns the raw status byte, whose low four bits select a tell-tale and whose bit 0x80 is
     * its state; 0x83 turns tell_tale[3] on.
     */
    private int GetTellTale(int data[]) {
        return data[3];
    }

    /**
     * Uses the tell-tale encoding and also returns the byte, which is stored as the security
     * value.
     */
    private int GetVehicleSecurity(int data[]) {
        int val = data[3];
        sensorData.tell_tale[val & 0xF] = (val & 0x80) != 0;
        return val;
    }

    // returns the diagnostic record id, or 0 if the record is not handled
    private int GetDiagData(int data[]) {
        // Only responses (bit 0x40) with service 0x2A are decoded; data[4] selects the record and
        // the following bytes hold its fields.
        int val = 0;
        int sid = data[3] & 0x3F ;
        boolean c = (data[3] & 0x40) != 0;
        if (c && (sid == 0x2A)) {
            int index = (data[4]);
            val = index;
            switch (index) {
                case 0x11:
                    diagData.rpms      =  data[5] << 8 | data[6];
                    diagData.idle_rpm = (data[7] << 3);
                    diagData.battery_voltage = data[8] * 0.1015625F;
                    diagData.map       = (data[9]*0.369F + 10.3F) * 0.2953F;
                    diagData.tps       = data[10] * 0.45451F;

                    // The rpm record also updates the shared battery, rpm and computed gear.
                    sensorData.battery = diagData.battery_voltage;
                    sensorData.rpms    = diagData.rpms;
                    sensorData.gear    = ComputeGear(sensorData.rpms, sensorData.speed);

                    // count hits in the rpm/throttle table
                    if (sensorData.rpms >= 1000 && sensorData.rpms <9250) {
                        // Rows are 250 rpm wide from 1000: 3000 rpm gives row 2000*0.004 = 8, and
                        // 9249 gives row 32, the last of 33. A tps of 50 gives column
                        // tps_index[50] = 13, so the cell is 8*17+13 = 149.
                        int row = (int) ((sensorData.rpms - 1000.0f) * 0.004f);
                        int tpsPos = (int) diagData.tps;
                        // tps can reach 255*0.45451 ≈ 115.9, so the position is clamped to the
                        // table's 0..100.
                        if (tpsPos < 0) tpsPos = 0;
                        if (tpsPos >= tps_index.length) tpsPos = tps_index.length - 1;
                        int col = tps_index[tpsPos];

                        int index1 = row*NUM_TABLE_COLS+col;
                        if (RpmTpsHits[index1] < 30) RpmTpsHits[index1]++;

                        // Only a change of cell is recorded, so the ring holds the last four
                        // distinct cells visited.
                        if (lastIndex != index1) {
                            IndexList[IndexListPos++] = index1;
                            if (IndexListPos >= NUM_LIST_SLOTS) IndexListPos = 0;
                        }

                        lastIndex = index1;
                    }
                    break;
                case 0x12:
                    // Temperature bytes are offset by 16.
                    diagData.engineTemp  = data[5] - 16.0F;
                    diagData.intakeTemp  = data[6] - 16.0F;
                    diagData.engineVolt  = data[7] * VOLTAGE_SCALAR; // volts
                    diagData.intakeVolt  = data[8] * VOLTAGE_SCALAR; // volts
                    diagData.throttleVolt= data[10] * VOLTAGE_SCALAR; // volts

                    sensorData.coolant_temp = (int)diagData.engineTemp;
                    sensorData.ambient_temp = diagData.intakeTemp;
                    break;
                case 0x13:
                    diagData.frontAdvance = data[5] * 0.5f;
                    diagData.rearAdvance  = data[6] * 0.5f;
                    diagData.intakeSteps  = data[9];
                    diagData.engineStatus = ((data[10] & 1) != 0) ? true : false;
                    break;
                case 0x14:
                    diagData.frontInjPW = data[5] * 0.125F;
                    diagData.rearInjPW  = data[6] * 0.125F;
                    diagData.speed      = data[10];
                    break;
                case 0x15:
                    diagData.afr = data[5] * 0.1F;
                    break;
                case 0x16:
                    diagData.frontHRInjPW = ((data[7]<<8)| data[8]) * 4E-6F;
                    diagData.rearHRInjPW  = ((data[9]<<8)| data[10]) * 4E-6F;
                    break;
                case 0x17:
                    diagData.frontHRAdvance = ((data[7]<<8)| data[8]) * 0.25F;
                    diagData.rearHRAdvance  = ((data[9]<<8)| data[10]) * 0.25F;
                    break;
                case 0x1B:
                    diagData.pressure = (data[8]*0.369F + 10.3F) * 0.2953F;
                    diagData.speed      = data[10];
                    // This record carries speed, so the shared speed and the computed gear are
                    // updated too.
                    sensorData.speed = diagData.speed;
                    sensorData.gear = ComputeGear(sensorData.rpms, sensorData.speed);
                    break;
                case 0x1D:
                    diagData.wegoFront   = data[5] * VOLTAGE_SCALAR * 2.0F + 10.0F;
                    diagData.wegoRear    = data[6] * VOLTAGE_SCALAR * 2.0F + 10.0F;
                    diagData.afrBLMFront = data[7] * 0.78125F;
                    diagData.afrBLMRear  = data[8] * 0.78125F;
                    break;
                default:
                    // Unknown record ids return 0, so no refresh is requested.
                    val = 0;
                    break;
            }
        }
        return val;
    }

    /**
     * Picks the parser by data[1] and stores the result only when the parser left error clear.
     * Returns whether any shared value was updated.
     */
    private boolean UpdateSensorData(int data[]) {
        int val = 0;
        boolean doRefresh = false;

        error = false;

        switch (data[1]) {
            case ENGINE_RPMS:
                val = GetEngineRPMs(data);
                if (!error) {
                    sensorData.rpms = val;
                    doRefresh = true;

                    // Zero speed forces gear 0. Otherwise gear is recomputed once gearCt passes
                    // 16: first on the 18th RPM frame, then on every 17th.
                    if (needGearGeneration) {
                        if (sensorData.speed == 0) sensorData.gear = 0;
                        else if (gearCt > 16) {
                            sensorData.gear = ComputeGear(val, sensorData.speed);
                            gearCt = 0;
                        }
                        gearCt++;
                    }
                }
                break;
            case VEHICLE_SPEED:
                float spd = GetVehicleSpeed(data);
                if (!error) {
                    sensorData.speed = spd;
                    doRefresh = true;
                }
                break;
            case COOLANT_TEMP:
                val = GetCoolantTemp(data);
                if (!error) {
                    if (val > sensorData.max_coolant_temp) {
                        sensorData.max_coolant_temp = val;
                    }
                    sensorData.coolant_temp = val;
                    doRefresh = true;
                }
                break;
            case ODOMETER:
                float odo = GetOdometer(data);
                if (!error) {
                    sensorData.odometer = odo;
                    doRefresh = true;
                }
                break;
            case FUEL_CONSUMPTION:
                float fuel = GetFuelConsumption(data);
                if (!error) {
                    sensorData.fuel_consumption = fuel;
                    ComputeInstantaneousFuelUse();
                    // The average is odometer distance over total fuel; with zero fuel the
                    // previous average is kept.
                    if (sensorData.odometer != 0F) {
                        sensorData.fuel_consumption_average =
                                (sensorData.fuel_consumption != 0f) ? sensorData.odometer / sensorData.fuel_consumption :
                                        sensorData.fuel_consumption_average;
                    }
                    doRefresh = true;
                }
                break;
            case VEHICLE_SECURITY_C:
            case VEHICLE_SECURITY_S:
                val = GetVehicleSecurity(data);
                if (!error) {
                    sensorData.security = val;
                    doRefresh = true;
                }
                break;
            case NETWORK_CONTROL_C:
            case NETWORK_CONTROL_S:
                if (!error) {}  // Not used
                break;
            case VEHICLE_SPEED_CONTROL_C:
            case VEHICLE_SPEED_CONTROL_S:
                if (!error) {} // Not Used
                break;
            case GEAR:
                // With computed gear configured, a gear frame only re-enables computing and
                // requests a refresh.
                if ((gearConfig != null) && gearConfig.mComputeGear) {
                    needGearGeneration = true;
                    doRefresh = true;
                    break;
                }
                int gear = GetGear(data);
                // Results 7 and 8 are engagement states, not gears, so they are not stored.
                // Storing a decoded gear stops computed gear.
                if (!error && (gear <= 6)) {
                    sensorData.gear = gear;
                    doRefresh = true;
                    needGearGeneration = false;  // turn off
                }
                break;
            case EXTERIOR_LAMPS:
                val = GetExteriorLamps(data);
                if (!error) {
                    sensorData.exterior_lamps = val;
                    doRefresh = true;
                }
                break;
            case TELL_TALES_C:
            case TELL_TALES_S:
                val = GetTellTale(data);
                // No error check is needed, since GetTellTale never sets error.
                sensorData.tell_tale[val & 0xF] = (val & 0x80) != 0;
                doRefresh = true;
                break;
            case DATA_PORT_NODE:
            case DATA_PORT_NODE2:
                val = GetQueryResponse(data);
                // Zero means the response stored nothing or had an unknown record, so no refresh.
                if (!error) if (val != 0) doRefresh = true;
                break;
            default:
                if (error) {
                }
                break;
        }
        return doRefresh;
    }

    // returns the message length when it is valid and updated the sensor data, else 0
    public int Decode(byte msg[], int len, int data[], boolean isBinary)
    {
        // Text input is converted into data, and len becomes the number of bytes. Binary input is
        // copied with each byte made unsigned, so data must hold at least len entries.
        if(!isBinary) {
            len = ABytes2BBytes(msg, len, data);
        } else {
            for(int i = 0; i < len; i++){
                data[i] = (msg[i]&0xFF);
            }
        }

        // A failed CRC rejects the frame before any decoder state changes.
        if (!Verify(data, len)) {
            return 0;
        }

        // A valid frame for an unused id still returns 0.
        if (UpdateSensorData(data)) return len;
        return 0;
    }
}
