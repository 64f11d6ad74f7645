package com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation;

/**
 * Tilt in degrees per axis (x azimuth, y pitch, z roll), each held within ±45.
 */
public class TiltState {
    private static final float LIMIT = 45.0f;

    // Accelerometer units per degree; OrientationProvider shifts its reference by this much per unit.
    private static final float ACCEL_PER_DEGREE = 0.01745329251994329576923690768489f * 6.0f;

    private float x;
    private float y;
    private float z;

    private static float clamp(float value) {
        return Math.max(-LIMIT, Math.min(LIMIT, value));
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    // Roll moves the picture sideways and pitch moves it up and down.
    public float getTiltX() {
        return z;
    }

    public float getTiltY() {
        return y;
    }

    // Angles in radians.
    public void setFromOrientation(float azimuth, float pitch, float roll) {
        x = clamp((float) Math.toDegrees(azimuth));
        y = clamp((float) Math.toDegrees(pitch));
        z = clamp((float) Math.toDegrees(roll));
    }

    public void setFromAcceleration(float ax, float ay, float az) {
        x = clamp(ax / ACCEL_PER_DEGREE);
        y = clamp(ay / ACCEL_PER_DEGREE);
        z = clamp(az / ACCEL_PER_DEGREE);
    }
}
