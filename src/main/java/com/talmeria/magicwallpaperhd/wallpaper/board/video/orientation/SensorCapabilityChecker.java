/*
 * Answers each sensor question by asking the system sensor manager for its default sensor of that
 * type.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation;

import android.hardware.Sensor;
import android.hardware.SensorManager;

public class SensorCapabilityChecker implements SensorCapability {
    private final SensorManager sensorManager;

    public SensorCapabilityChecker(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    @Override
    public boolean hasGyroscope() {
        // A device with no sensor of this type gets null back, which reads as false.
        return sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    @Override
    public boolean hasAccelerometer() {
        return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }
}
