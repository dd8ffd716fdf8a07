package com.caldemex.pdash;

import android.content.SharedPreferences;

/**
 * Gear ratio settings kept in preferences; mOGR holds the overall ratio for each of six gears.
 */
public class GearConfig {
  int mSprocketTeeth = 28;
  String mTireSpec = "240/40/18";
  int mNGears = 5;
  boolean mComputeGear = false;
  float[] mOGR;
  float mGearScalar;
  
  SharedPreferences mPrefs;
  
  public float ComputeGearScalar(String tirespec) {
    // Given tire specification string, compute gear scale factor
    // Tire specification is of the form "215/55/14"  e.g.
    // [0] == width of tire in mm
    // [1] == percent ratio of heighth to width
    // [2] == diameter of wheel in inches
    int tw=240;
    int tr=40;
    int wr=18;
    String[] parts;
    // A missing or empty part keeps its default; a non-number part throws NumberFormatException.
    parts = tirespec.split("/");
    if( parts.length == 3 ) {
      if( parts[0].length() != 0 ) {
        tw = Integer.parseInt( parts[0].trim() );
      }
      if( parts[1].length() != 0 ) {
        tr = Integer.parseInt( parts[1].trim() );
      }
      if( parts[2].length() != 0 ) {
        wr = Integer.parseInt( parts[2].trim() );
      }
    }
    
    // Tire height in inches, 240*0.40/12.7 = 7.56, plus the 18 inch wheel gives 25.56, then /210 =
    // 0.1217.
    return ((float)wr+(tw*((float)tr/100))/12.7f)/210;
  }
  
  public void Reconfigure(int sprocket, String tirespec)
  {    
    final float PGR = 1.828125f;      // Primary Gear Ratio
    // Sprocket of 28 gives 72/28 = 2.571, and with PGR the product is 4.70.
    final float FGR = (72.0f / sprocket);    // Final Gear Ratio (Calculated from sprocket diameter)
    float gearProduct = PGR * FGR;
    // Ratios are rebuilt only when the sprocket changes, so ratios already loaded stay for the
    // same sprocket.
    if( sprocket != mSprocketTeeth ) {
      mOGR[0] = (2.500f * gearProduct);    // 1st gear     (0)
      mOGR[1] = (1.680f * gearProduct);    // 2nd gear     (1)
      mOGR[2] = (((float)39/29) * gearProduct);    // 3rd gear     (2)
      mOGR[3] = (((float)36/31) * gearProduct);    // 4th gear     (3)
      mOGR[4] = (1.0400f * gearProduct);   // 5th gear     (4)
      mOGR[5] = (1.0000f * gearProduct);   // 6th gear     (5)
      mSprocketTeeth = sprocket;
    }
    if( tirespec.compareTo( mTireSpec ) != 0 )
    {
      mGearScalar = ComputeGearScalar(tirespec);
      mTireSpec = tirespec;
    }
  }
  
  
  public void SaveConfiguration()
  {
    SharedPreferences.Editor spe = mPrefs.edit();
    spe.putInt("NGears", mNGears);
    spe.putBoolean("ComputeGear", mComputeGear);
    spe.putInt("SprocketTeeth", mSprocketTeeth);
    spe.putString("TireSpec", mTireSpec);
    spe.commit();
  }
  
  public void LoadConfiguration() {
    mNGears = mPrefs.getInt("NGears", mNGears);
    mComputeGear = mPrefs.getBoolean("ComputeGear",mComputeGear);
    int sprocket = mPrefs.getInt("SprocketTeeth",mSprocketTeeth);
    String tirespec = mTireSpec;
    tirespec = mPrefs.getString("TireSpec", tirespec);
    boolean bNewGears = false;

    // Stops at the first missing OGR key, so stored ratios count only as a leading run.
    for (int i = 0; i < mNGears; i++) {
      String s = "OGR" + i;
      if (!mPrefs.contains(s)) {
        break;
      }
      mOGR[i] = mPrefs.getFloat(s, mOGR[i]);
      bNewGears = true;
    }
    if (bNewGears) {
      // If no stored ratios were read, mSprocketTeeth keeps its default and Reconfigure below
      // rebuilds ratios for the stored sprocket.
      mSprocketTeeth = sprocket;      // only if data fetched properly
    }
    if( sprocket != mSprocketTeeth || tirespec.compareTo(mTireSpec) != 0 ) {
      Reconfigure(sprocket, tirespec);
    }    
  }
  
  public GearConfig(SharedPreferences prefs) {
    mPrefs = prefs;
    
    mGearScalar = ComputeGearScalar(mTireSpec);    
    final float PGR = 1.828125f;      // Primary Gear Ratio
    final float FGR = (72.0f / mSprocketTeeth);    // Final Gear Ratio (Calculated from sprocket diameter)
    float gearProduct = PGR * FGR;
    // Always six slots, so mNGears above 6 would overrun in LoadConfiguration.
    mOGR = new float[6];
    mOGR[0] = (2.500f * gearProduct);    // 1st gear     (0)
    mOGR[1] = (1.680f * gearProduct);    // 2nd gear     (1)
    mOGR[2] = (((float)39/29) * gearProduct);    // 3rd gear     (2)
    mOGR[3] = (((float)36/31) * gearProduct);    // 4th gear     (3)
    mOGR[4] = (1.0400f * gearProduct);   // 5th gear     (4)
    mOGR[5] = (1.0000f * gearProduct);   // 6th gear     (5)
    
    // Defaults must exist before loading, as stored values fall back to them.
    LoadConfiguration();
  }
  
}
