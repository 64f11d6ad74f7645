/*
 * Static hooks for event and session logging. Each log method builds a fresh one-entry map keyed
 * by "time", "name", "result", "netOk", "rea" or "times", and the session, clear and flush methods
 * have empty bodies. No map is stored or returned and the class has no fields, so calls share no
 * state and need no particular order.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import java.util.HashMap;

public class EventReporter {

    public static void logStartTime(long time) {
        // Numbers are stored as their decimal string, e.g. 1500 becomes "1500".
        new HashMap<String, String>().put("time", String.valueOf(time));
    }

    public static void logPageName(String name) {
        new HashMap<String, String>().put("name", name);
    }

    public static void logEndTime(long time) {
        new HashMap<String, String>().put("time", String.valueOf(time));

    }

    public static void logTaskName(String name) {
        new HashMap<String, String>().put("name", name);
    }

    public static void logElapsedTime(long time) {
        new HashMap<String, String>().put("time", String.valueOf(time));
    }

    public static void logSelectedName(String name) {
        new HashMap<String, String>().put("name", name);
    }

    public static void logDuration(long time) {
        new HashMap<String, String>().put("time", String.valueOf(time));
    }

    public static void logResult(String result) {
        new HashMap<String, String>().put("result", result);
    }

    public static void clearEvents() {
    }

    public static void logResultDetail(String result) {
        new HashMap<String, String>().put("result", result);
    }

    public static void pauseSession() {
    }

    public static void startSession() {
    }

    public static void logFailure(String result) {
        new HashMap<String, String>().put("result", result);
    }

    public static void logNetStatus(String netAvaliable) {
        new HashMap<String, String>().put("netOk", netAvaliable);
    }

    public static void logReason(String reason) {
        // A null reason returns before any map is built, while the other name and result methods
        // accept null as the map value.
        if (reason == null)
            return;
        new HashMap<String, String>().put("rea", reason);
    }

    public static void logTimes(int flag) {
        // The int flag is stored as text, e.g. 3 becomes "3".
        new HashMap<String, String>().put("times", String.valueOf(flag));
    }

    public static void endSession() {
    }

    public static void resetSession() {
    }

    public static void flushEvents() {
    }
}
