package com.caldemex.pdash;

public class GpsFix {
  /**
   * Bit flags marking which of the fields below are valid.
   */
  long fields;              // fields in fix that we trust
  double timestamp;
  double velocity;
  double heading;
  double latitude;
  double longitude;
  double altitude;
}
