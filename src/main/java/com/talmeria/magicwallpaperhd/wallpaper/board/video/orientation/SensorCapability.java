/*
 * Reports whether the device offers a gyroscope and an accelerometer.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation;

public interface SensorCapability {
    boolean hasGyroscope();

    boolean hasAccelerometer();
}
