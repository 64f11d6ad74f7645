/*
 * Robolectric tests for two tilt providers and a 3×3 transpose index table. Each provider test
 * registers a shadow sensor, feeds built SensorEvents to onSensorChanged and reads TiltState
 * through getOrientation. Both expect pitch to stop at 45 degrees, with any overshoot moving the
 * zero reference.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TiltStateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    /**
     * Registers a shadow sensor of this type with the SensorManager so the provider built next can
     * find it.
     */
    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    private static SensorEvent event(Sensor sensor, long nanos, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(nanos).setValues(values).build();
    }

    @Test
    public void gyroscopeTiltStopsAt45AndMovesItsReference() {
        Sensor gyro = add(Sensor.TYPE_GYROSCOPE);
        GyroscopeOrientationProvider provider = new GyroscopeOrientationProvider(sensors, context);
        // 10° in radians, the gyroscope's unit; with events one second apart this is a 10° turn
        // about the first axis.
        float step = (float) Math.toRadians(10);
        provider.onSensorChanged(event(gyro, 1_000_000_000L, 0, 0, 0));
        provider.onSensorChanged(event(gyro, 2_000_000_000L, step, 0, 0));
        float[] pitch = new float[6];
        for (int i = 0; i < pitch.length; i++) {
            // Only the first read passes true; the readings climb 10° per read and hold at 45.
            pitch[i] = provider.getOrientation(i == 0).getTiltY();
        }
        assertArrayEquals(new float[]{0, 10, 20, 30, 40, 45}, pitch, 0.01f);
        // Turning back 10° from 50° reads 35: the reference followed the limit.
        provider.onSensorChanged(event(gyro, 3_000_000_000L, -step, 0, 0));
        assertEquals(35f, provider.getOrientation(false).getTiltY(), 0.01f);
    }

    /**
     * Sleeps 11 ms before each read so wall-clock time passes between reads; returns the last
     * state, or null for zero frames.
     */
    private static TiltState read(OrientationProvider provider, int frames) throws InterruptedException {
        TiltState state = null;
        for (int i = 0; i < frames; i++) {
            Thread.sleep(11);
            state = provider.getOrientation(false);
        }
        return state;
    }

    @Test
    public void accelerometerTiltStopsAt45AndMovesItsReference() throws InterruptedException {
        Sensor accel = add(Sensor.TYPE_ACCELEROMETER);
        AccelerometerOrientationProvider provider = new AccelerometerOrientationProvider(sensors, context);
        provider.onSensorChanged(event(accel, 0L, 0, 0, 9.81f));
        assertEquals(0f, read(provider, 5).getTiltY(), 0.01f);
        // 6 m/s² of pitch is past the 45 limit (4.71 m/s²).
        provider.onSensorChanged(event(accel, 1L, 0, 6, 7.8f));
        assertEquals(45f, read(provider, 40).getTiltY(), 0.01f);
        // Back flat, the reference stays where the limit moved it.
        provider.onSensorChanged(event(accel, 2L, 0, 0, 9.81f));
        // The scale is 180/(6π) ≈ 9.55° per m/s², so 45° is 4.71 m/s²; flat now reads 45 − 6 ×
        // 9.55 ≈ −12.3°.
        assertEquals(45f - 6f / (6f * (float) Math.PI / 180f), read(provider, 40).getTiltY(), 0.05f);
    }

    @Test
    public void transposeIndexTableTransposesA3x3Matrix() {
        float[] m = {1, 2, 3, 4, 5, 6, 7, 8, 9}, t = new float[9];
        for (int i = 0; i < 9; i++) {
            // The table gives each output slot its source index in a row-major matrix, so t[1] =
            // m[3] = 4.
            t[i] = m[RotationMatrix.INDEX_3X3_TRANSPOSE[i]];
        }
        assertArrayEquals(new float[]{1, 4, 7, 2, 5, 8, 3, 6, 9}, t, 0f);
    }
}
