/*
 * Shared base for the sensor listeners. Subclasses add their sensors to sensors and write raw data
 * into rotationMatrix or orientationAngles, and getOrientation turns the latest data into a
 * TiltState under the same lock. start() registers every listed sensor and clears the zero point,
 * and stop() unregisters them and clears it again. GYRO remaps the rotation matrix to the display
 * axes and accumulates angles. ACCELEROMETER passes raw readings through a dead band and
 * exponential smoothing. GAME and UNSUPPORTED have no branch, so for them the last TiltState comes
 * back unchanged.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public abstract class OrientationProvider implements SensorEventListener {
    enum Mode {GYRO, ACCELEROMETER, GAME, UNSUPPORTED};

    private final SensorManager sensorManager;

    private final Context context;

    /**
     * Guards rotationMatrix, orientationAngles, the reference arrays and axisMap between
     * onSensorChanged and getOrientation.
     */
    final Object lock = new Object();

    private final Mode mode;

    final List<Sensor> sensors = new ArrayList<>();

    /**
     * π / 180; multiplying degrees by it gives radians, so 45 becomes about 0.785.
     */
    private float degToRad = 0.01745329251994329576923690768489f;

    public float[] rotationMatrix = new float[16];

    final float[] quaternion = new float[4];

    /**
     * ACCELEROMETER mode keeps raw acceleration here, while GYRO mode overwrites it in
     * getOrientation with accumulated azimuth, pitch and roll in radians.
     */
    float[] orientationAngles = new float[3];

    /**
     * Accumulated GYRO angles from the previous getOrientation call, added to each new reading.
     */
    float[] previousAngles = new float[3];

    float maxRange = 0;

    long lastUpdateTime = System.currentTimeMillis();

    TiltState fusion = new TiltState();

    private float[] baseAngles = null;

    /**
     * Zero point subtracted from readings; while it is null, the next getOrientation takes it from
     * the current reading.
     */
    private float[] referenceAngles = null;

    private final float[] tempMatrix = new float[16];

    private long lastChangeTime = 0;

    /**
     * Dead-band output: a component changes only on a jump larger than threshold, and at most once
     * per changeInterval.
     */
    private final float[] stableValues = new float[]{0.0f, 0.0f, 0.0f};

    private final float[] smoothedValues = new float[]{0.0f, 0.0f, 0.0f};

    private int[] axisMap = null;

    /**
     * Fraction of the remaining gap that smoothedValues closes on each call.
     */
    private float smoothing = 0.2f;

    private float rollOffset = -180f;

    private float threshold = 0.15f;

    /**
     * Milliseconds, compared against differences of System.currentTimeMillis.
     */
    private long changeInterval = 10;

    final RotationMatrix rotation;

    final LowPassFilter filter;

    private boolean stopped;

    OrientationProvider(SensorManager sensorManager, Context context, Mode mode) {
        this.mode = mode;
        this.context = context;
        this.sensorManager = sensorManager;

        rotation = new RotationMatrix();
        filter = new LowPassFilter();
        stopped = true;
    }

    // Axis pair for SensorManager.remapCoordinateSystem matching the current display rotation
    private int[] computeAxisMap() {
        int[] axes;
        // The display rotation is read on every call; getOrientation caches the result in axisMap
        // until refreshAxisMap runs.
        int rotation = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                axes = new int[]{SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y};
                break;
            case Surface.ROTATION_90:
                axes = new int[]{SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X};
                break;
            case Surface.ROTATION_180:
                axes = new int[]{SensorManager.AXIS_X, SensorManager.AXIS_Y};
                break;
            default:
                axes = new int[]{SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X};
                break;
        }
        return axes;
    }

    public TiltState getOrientation(boolean reset) {
        synchronized (this.lock) {
            // Recreated here if another path has set it to null.
            if (this.fusion == null) {
                this.fusion = new TiltState();
            }
            if (reset) {
                // reset clears only baseAngles. referenceAngles, from which the offsets are
                // computed, stays, so only start() and stop() re-zero the output.
                this.baseAngles = null;
            }
            try {
                if (this.axisMap == null) {
                    this.axisMap = computeAxisMap();
                }
                switch (this.mode) {
                    case GYRO:
                        MatrixUtil.setIdentity(this.tempMatrix, 0);
                        // Maps the device axes onto the display's axes.
                        // SensorManager.getOrientation below then writes azimuth, pitch and roll
                        // in radians into orientationAngles.
                        SensorManager.remapCoordinateSystem(this.rotationMatrix, this.axisMap[0], this.axisMap[1], this.tempMatrix);
                        if ((this.axisMap[0] == SensorManager.AXIS_X && this.axisMap[1] == SensorManager.AXIS_MINUS_Y) || (this.axisMap[0] == SensorManager.AXIS_MINUS_X && this.axisMap[1] == SensorManager.AXIS_Y)) {
                            MatrixUtil.rotate(this.tempMatrix, 0, this.rollOffset, 1.0f, 0.0f, 0.0f);
                        }
                        SensorManager.getOrientation(this.tempMatrix, this.orientationAngles);
                        // Adding the previous sums accumulates the per-event rotations: a previous
                        // pitch of 0.10 plus a new 0.02 gives 0.12.
                        this.orientationAngles[0] = this.orientationAngles[0] + this.previousAngles[0];
                        this.orientationAngles[1] = this.orientationAngles[1] + this.previousAngles[1];
                        this.orientationAngles[2] = this.orientationAngles[2] + this.previousAngles[2];
                        if (this.baseAngles == null) {
                            if (this.orientationAngles[0] + this.orientationAngles[1] + this.orientationAngles[2] != 0.0f) {
                                this.baseAngles = this.orientationAngles.clone();
                            } else {
                                this.baseAngles = new float[]{0.0f, 0.0f, 0.0f};
                            }
                        }
                        if (this.referenceAngles == null) {
                            // The first reading whose components sum to something other than zero
                            // becomes the reference. A reading that sums to zero, such as (0.1,
                            // -0.1, 0), gives an all-zero reference instead.
                            if (this.orientationAngles[0] + this.orientationAngles[1] + this.orientationAngles[2] != 0.0f) {
                                this.referenceAngles = this.orientationAngles.clone();
                            } else {
                                this.referenceAngles = new float[]{0.0f, 0.0f, 0.0f};
                            }
                        }
                        this.fusion.setFromOrientation(this.orientationAngles[0] - this.referenceAngles[0], this.orientationAngles[1] - this.referenceAngles[1], this.orientationAngles[2] - this.referenceAngles[2]);
                        // When a component reads exactly ±45, the reference moves so that angle
                        // minus reference equals degToRad times that value; getX() = 45 sets
                        // referenceAngles[0] to orientationAngles[0] - 0.785.
                        if (Math.abs(this.fusion.getX()) == 45.0f) {
                            this.referenceAngles[0] = this.orientationAngles[0] - (this.degToRad * this.fusion.getX());
                        }
                        if (Math.abs(this.fusion.getY()) == 45.0f) {
                            this.referenceAngles[1] = this.orientationAngles[1] - (this.degToRad * this.fusion.getY());
                        }
                        if (Math.abs(this.fusion.getZ()) == 45.0f) {
                            this.referenceAngles[2] = this.orientationAngles[2] - (this.degToRad * this.fusion.getZ());
                        }
                        this.previousAngles = this.orientationAngles.clone();
                        break;
                    case ACCELEROMETER:
                        if (this.baseAngles == null) {
                            if (this.orientationAngles[0] + this.orientationAngles[1] + this.orientationAngles[2] != 0.0f) {
                                this.baseAngles = this.orientationAngles.clone();
                            } else {
                                this.baseAngles = new float[]{0.0f, 0.0f, 0.0f};
                            }
                        }
                        if (this.referenceAngles == null) {
                            if (this.orientationAngles[0] + this.orientationAngles[1] + this.orientationAngles[2] != 0.0f) {
                                this.referenceAngles = this.orientationAngles.clone();
                            } else {
                                this.referenceAngles = new float[]{0.0f, 0.0f, 0.0f};
                            }
                        }
                        for (int i = 0; i < 3; i++) {
                            // Dead band: a component is accepted only when it moves more than 0.15
                            // from its stable value and more than 10 ms have passed since the last
                            // accepted change. lastChangeTime is shared by all three components,
                            // so once one is accepted, the others in the same call normally see no
                            // elapsed time and have to wait. Example: with a stable value of 0, a
                            // reading of 0.1 is ignored and 0.2 is taken.
                            if (Math.abs(this.orientationAngles[i] - this.stableValues[i]) > this.threshold) {
                                long currentTimeMillis = System.currentTimeMillis();
                                this.lastUpdateTime = currentTimeMillis;
                                if (currentTimeMillis - this.lastChangeTime > this.changeInterval) {
                                    this.lastChangeTime = currentTimeMillis;
                                    this.stableValues[i] = this.orientationAngles[i];
                                }
                            }
                        }
                        for (int i = 0; i < 3; i++) {
                            float[] smoothed = this.smoothedValues;
                            // Exponential smoothing with factor 0.2: starting at 0 and moving
                            // toward a stable value of 1, successive calls give 0.2, 0.36 and
                            // 0.488.
                            smoothed[i] = smoothed[i] + (this.smoothing * (this.stableValues[i] - this.smoothedValues[i]));
                        }
                        // x is always passed as 0. The two in-plane accelerometer axes become y
                        // and z, swapped and sign-flipped to match the display rotation held in
                        // axisMap; for ROTATION_0, y comes from values[1] and z from values[0].
                        if (this.axisMap[0] == SensorManager.AXIS_MINUS_X && this.axisMap[1] == SensorManager.AXIS_MINUS_Y) {
                            this.fusion.setFromAcceleration(0.0f, this.smoothedValues[1] - this.referenceAngles[1], this.smoothedValues[0] - this.referenceAngles[0]);
                        } else if (this.axisMap[0] == SensorManager.AXIS_MINUS_Y && this.axisMap[1] == SensorManager.AXIS_X) {
                            this.fusion.setFromAcceleration(0.0f, this.smoothedValues[0] - this.referenceAngles[0], -(this.smoothedValues[1] - this.referenceAngles[1]));
                        } else if (this.axisMap[0] == SensorManager.AXIS_X && this.axisMap[1] == SensorManager.AXIS_Y) {
                            this.fusion.setFromAcceleration(0.0f, -(this.smoothedValues[1] - this.referenceAngles[1]), -(this.smoothedValues[0] - this.referenceAngles[0]));
                        } else if (this.axisMap[0] == SensorManager.AXIS_Y && this.axisMap[1] == SensorManager.AXIS_MINUS_X) {
                            this.fusion.setFromAcceleration(0.0f, -(this.smoothedValues[0] - this.referenceAngles[0]), this.smoothedValues[1] - this.referenceAngles[1]);
                        }
                        if (Math.abs(this.fusion.getX()) == 45.0f) {
                            // Same re-anchoring as GYRO, but scaled by 6 × degToRad: getX() = 45
                            // moves the reference to the smoothed value minus about 4.71.
                            this.referenceAngles[0] = this.smoothedValues[0] - ((this.degToRad * 6.0f) * this.fusion.getX());
                        }
                        if (Math.abs(this.fusion.getY()) == 45.0f) {
                            this.referenceAngles[1] = this.smoothedValues[1] - ((this.degToRad * 6.0f) * this.fusion.getY());
                        }
                        if (Math.abs(this.fusion.getZ()) == 45.0f) {
                            this.referenceAngles[2] = this.smoothedValues[2] - ((this.degToRad * 6.0f) * this.fusion.getZ());
                            break;
                        }
                        break;
                }
                return this.fusion;
            } catch (Exception e) {
                return this.fusion;
            }
        }
    }

    /**
     * Clearing both references makes the first reading after start the new zero point.
     */
    public void start() {
        synchronized (this.lock) {
            this.baseAngles = null;
            this.referenceAngles = null;
        }
        this.stopped = false;
        for (Sensor sensor : this.sensors) {
            // SENSOR_DELAY_GAME sets the event rate; this provider is the listener, so events
            // reach the subclass's onSensorChanged.
            this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
        Log.e("OrientationProvider", "START");
    }

    public void stop() {
        // Unregistering first stops new events from arriving before the references are cleared.
        for (Sensor sensor : this.sensors) {
            this.sensorManager.unregisterListener(this, sensor);
        }
        synchronized (this.lock) {
            this.baseAngles = null;
            this.referenceAngles = null;
        }
        this.stopped = true;
        Log.e("OrientationProvider", "STOP");
    }

    public void refreshAxisMap() {
        synchronized (this.lock) {
            // Call this after the display rotates; otherwise getOrientation keeps using the cached
            // axis pair.
            this.axisMap = computeAxisMap();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
