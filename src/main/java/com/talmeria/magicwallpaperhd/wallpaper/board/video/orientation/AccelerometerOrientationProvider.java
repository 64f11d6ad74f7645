/*
 * Feeds raw accelerometer readings into the shared base-class state. The constructor registers
 * only the default accelerometer, and each event copies its x, y, z values into orientationAngles,
 * which OrientationProvider.getOrientation later filters and turns into tilt.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class AccelerometerOrientationProvider extends OrientationProvider {

    final float[] matrix = new float[16];

    private final float[] accelCache = new float[3];

    private final float[] magnetCache = new float[3];

    public AccelerometerOrientationProvider(SensorManager sensorManager,
                                            Context context) {
        super(sensorManager, context, OrientationProvider.Mode.ACCELEROMETER);
        // This is the only sensor start() registers for this provider; getDefaultSensor returns
        // null on a device without an accelerometer.
        this.sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        this.maxRange = event.sensor.getMaximumRange();
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copies the raw x, y, z readings into orientationAngles under lock; getOrientation
            // reads them as its input.
            synchronized (this.lock) {
                System.arraycopy(event.values, 0, this.orientationAngles, 0, this.orientationAngles.length);
            }
        }
    }
}
