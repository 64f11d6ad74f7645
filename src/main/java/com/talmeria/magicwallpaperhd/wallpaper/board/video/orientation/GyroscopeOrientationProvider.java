/*
 * Turns gyroscope angular speed into a 4x4 rotation matrix for OrientationProvider's GYRO mode.
 * Each event builds a quaternion for the rotation since the previous event and replaces
 * rotationMatrix under the shared lock. getOrientation then remaps that matrix to the display axes
 * and adds the result onto its running angle sums.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class GyroscopeOrientationProvider extends OrientationProvider {
    /**
     * Stays zero until the first event, which therefore only records its timestamp.
     */
    private long lastTimestamp;

    double accumulatedAngle = 0.0D;

    private final LowPassFilter tiltFilter = new LowPassFilter();

    private final LowPassFilter rollFilter = new LowPassFilter();

    public GyroscopeOrientationProvider(SensorManager sensorManager, Context context) {
        super(sensorManager, context, Mode.GYRO);
        this.sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Turn the angular speed over the elapsed time into a rotation quaternion
        if (this.lastTimestamp != 0L) {
            // Event timestamps are in nanoseconds, so dT is scaled by 1e-9 below; the quaternion
            // covers only this interval and is overwritten on each event.
            final float dT = (event.timestamp - this.lastTimestamp);
            float axisX = event.values[0];
            float axisY = event.values[1];
            float axisZ = event.values[2];
            float omegaMagnitude = (float) Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
            // The axis is normalised whenever there is any rotation, so the quaternion has unit
            // length.
            if (omegaMagnitude > 0.0F) {
                axisX /= omegaMagnitude;
                axisY /= omegaMagnitude;
                axisZ /= omegaMagnitude;
            }
            // Half the rotation angle: 2 rad/s over 10 ms (dT = 1e7 ns) gives 1e7 * 1e-9 * 2 / 2 =
            // 0.01 rad.
            double thetaOverTwo = dT * 1.E-009F * omegaMagnitude / 2.0F;
            float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
            float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
            this.quaternion[0] = axisX * sinThetaOverTwo;
            this.quaternion[1] = axisY * sinThetaOverTwo;
            this.quaternion[2] = axisZ * sinThetaOverTwo;
            this.quaternion[3] = cosThetaOverTwo;
        }

        this.lastTimestamp = event.timestamp;
        synchronized (this.lock) {
            rotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(this.rotationMatrix, this.quaternion);
        }
    }
}
