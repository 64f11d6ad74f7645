/*
 * Keeps wallpaper and rating settings in a private SharedPreferences file behind one process-wide
 * instance, which init must create before any getInstance call. The constructor caches some values
 * in fields: premium flag, free apply count, rate reward flag, sensor strength and wall-set flag.
 * Setters for the premium flag, sensor strength and wall-set flag write both the field and the
 * preference. Every other getter reads the preference again on each call. Because of this,
 * sensitivity and wall-set reads come from memory, while paths, counters and the preview flag come
 * from storage.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Preference class for wallpaper configurations
 */

public class AppSettings {

  public static final String TAG = "k";
  /**
   * Set once by init and never cleared, so it lives as long as the process.
   */
  public static AppSettings instance;
  private SharedPreferences prefs;
  private boolean premiumUser;
  private int freeApplyTimes;
  private boolean rateReword;
  private boolean wallSetSucc;
  private int sensitivity;

  /**
   * Runs only from init. Every key missing from storage falls back to the default given here, for
   * example a sensor strength of 85 on first launch.
   */
  private AppSettings(Context context) {
    // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
    prefs = context.getSharedPreferences("wall_conf", 0);
    premiumUser = prefs.getBoolean("puser", false);
    freeApplyTimes = prefs.getInt("free_apply_times", 0);
    rateReword = prefs.getBoolean("rate_reword", false);
    sensitivity = prefs.getInt("ef_strength_4d", 85); // sensor effect strength
    wallSetSucc = prefs.getBoolean("set_wall_succ", false);
  }

  /**
   * Throws a RuntimeException if init has not run, so callers in any component depend on init
   * having run first.
   */
  public static AppSettings getInstance() {
    if (instance == null) {
      Log.e(TAG, "init first!");
      throw new RuntimeException("ParallaxSPManager should init first!");
    }
    return instance;
  }

  /**
   * Uses the application context so the singleton does not keep a passed-in Activity alive. Later
   * calls keep the first instance and ignore the new context.
   */
  public static void init(Context context) {
    if (instance == null) instance = new AppSettings(context.getApplicationContext());
  }

  public void setOpenTimes(int num) {
    prefs.edit().putInt("open_times", num).apply();
  }

  /**
   * Commits three separate edits, each applied asynchronously. Passing null for a path stores null
   * under that key.
   */
  public void setWallPaths(String path1, String path2, String path3) {
    prefs.edit().putString("wall_path1", path1).apply();
    prefs.edit().putString("wall_path2", path2).apply();
    prefs.edit().putString("wall_path3", path3).apply();
  }

  public void setNeverAskRate(boolean neverAsk) {
    prefs.edit().putBoolean("never_ask_rate", neverAsk).apply();
  }

  /**
   * Returns an empty string when no path has been saved yet.
   */
  public String getWallPath1() {
    return prefs.getString("wall_path1", "");
  }

  public void setRatePopTime(int num) {
    prefs.edit().putInt("rate_pop_time", num).apply();
  }

  /**
   * Updates the cached field as well as storage, so later reads of the field match without
   * reloading.
   */
  public void setPremiumUser(boolean premium) {
    this.premiumUser = premium;
    prefs.edit().putBoolean("puser", premium).apply();
  }

  public String getWallPath2() {
    return prefs.getString("wall_path2", "");
  }

  public void setNewRatePopTime(int num) {
    prefs.edit().putInt("new_rate_pop_time", num).apply();
  }

  public void setWallSet(boolean wallSet) {
    this.wallSetSucc = wallSet;
    prefs.edit().putBoolean("set_wall_succ", wallSetSucc).apply();
  }

  public String getWallPath3() {
    return prefs.getString("wall_path3", "");
  }

  public void setSensitive(int sensitive) {
    this.sensitivity = sensitive;
    prefs.edit().putInt("ef_strength_4d", sensitivity).apply();
  }

  public void setFirstTimePreview(boolean firstTime) {
    prefs.edit().putBoolean("first_time_preview", firstTime).apply();
  }

  public int getOpenTimes() {
    return prefs.getInt("open_times", 0);
  }

  public int getRatePopTime() {
    return prefs.getInt("rate_pop_time", 0);
  }

  public int getNewRatePopTime() {
    return prefs.getInt("new_rate_pop_time", 0);
  }

  /**
   * Returns the cached field, not the stored value. It reflects the constructor load or the last
   * setSensitive call.
   */
  public int getSensitive() {
    return sensitivity;
  }

  /**
   * Returns true unconditionally, whatever the device.
   */
  public boolean isSupported() {
    return true;
  }

  public boolean isWallSet() {
    return wallSetSucc;
  }

  /**
   * Reads the same cached field as getSensitive, so both always agree.
   */
  public int getSensitivityLevel() {
    return sensitivity;
  }

  /**
   * Defaults to true, so the first preview counts as first until setFirstTimePreview(false) is
   * stored.
   */
  public boolean isFirstTimePreview() {
    return prefs.getBoolean("first_time_preview", true);
  }
}
