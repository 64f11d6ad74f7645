/*
 * Runs MyWallpaperService and its engine under Robolectric, with GL uploads recorded by
 * GlUploadShadow and private engine and renderer fields read by reflection. Each test gets a fresh
 * settings singleton and an engine created on its own surface holder; teardown hides and destroys
 * the engine and the service. Tests cover sensor choice on visibility, texture loading for the
 * default theme and for stored layer paths after a WallpaperSetSuccessEvent, effect strength
 * events, event delivery after a second engine is destroyed, and the preview view releasing its
 * sensor.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.ViewGroup;

import com.talmeria.magicwallpaperhd.wallpaper.board.video.event.EffectStrengthEvent;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.event.WallpaperSetSuccessEvent;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.gl.WallpaperPreviewView;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.AccelerometerOrientationProvider;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.GyroscopeOrientationProvider;

import java.io.File;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlUploadShadow.class)
public class MyWallpaperServiceTest {
    private MyWallpaperService service;
    private WallpaperService.Engine engine;

    @Before
    public void setUp() {
        AppSettings.instance = null;
        // Uses the application context, since the service runs without an activity.
        AppSettings.init(RuntimeEnvironment.getApplication());
        GlUploadShadow.uploads.clear();
        service = Robolectric.setupService(MyWallpaperService.class);
        engine = service.onCreateEngine();
        // Engine.onCreate is called directly with the engine's own surface holder, after which the
        // glView and renderer fields are set.
        engine.onCreate(engine.getSurfaceHolder());
    }

    @After
    public void tearDown() {
        // Hiding the engine first stops its render timer and sensor listener before it is
        // destroyed.
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        service.onDestroy();
    }

    @Test
    public void visibleEngineTakesGyroscopeElseAccelerometerElseNoneAndHiddenStops() {
        assertNotNull(getField(engine, "glView"));
        SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // With both sensors present, the gyroscope provider is chosen.
        shadowOf(sensors).addSensor(gyro);
        shadowOf(sensors).addSensor(accel);

        engine.onVisibilityChanged(true);
        SensorEventListener motion = getField(engine, "motionSource");
        assertTrue(motion instanceof GyroscopeOrientationProvider);
        assertTrue(shadowOf(sensors).hasListener(motion, gyro));
        ((WallpaperRenderer) getField(engine, "renderer")).onSurfaceChanged(null, 1080, 1920);
        assertNotNull(getField(engine, "renderTimer"));

        // Hiding clears the timer and motion source fields and unregisters the listener from every
        // sensor.
        engine.onVisibilityChanged(false);
        assertNull(getField(engine, "renderTimer"));
        assertNull(getField(engine, "motionSource"));
        assertFalse(shadowOf(sensors).hasListener(motion));

        // Without a gyroscope the accelerometer provider is used; with neither sensor,
        // motionSource stays null.
        shadowOf(sensors).removeSensor(gyro);
        engine.onVisibilityChanged(true);
        assertTrue(getField(engine, "motionSource") instanceof AccelerometerOrientationProvider);
        engine.onVisibilityChanged(false);
        shadowOf(sensors).removeSensor(accel);
        engine.onVisibilityChanged(true);
        assertNull(getField(engine, "motionSource"));
    }

    @Test
    public void rendererLoadsDefaultThemeThenStoredLayersAndFollowsEvents() throws Exception {
        WallpaperRenderer renderer = getField(engine, "renderer");
        // Before any paths are stored, surface creation uploads the four bundled theme images in
        // order.
        renderer.onSurfaceCreated(null, null);
        assertEquals(GlUploadShadow.assetColours(service), GlUploadShadow.uploads);

        File wide = new File(service.getCacheDir(), "wide.png");
        File plain = new File(service.getCacheDir(), "plain.png");
        // The 4096-wide image yields a picture half and a mask half, while the 2048-wide one is a
        // single plain colour.
        Files.write(wide.toPath(), GlUploadShadow.png(4096, 0xFF112233, 0xFF00FF00));
        Files.write(plain.toPath(), GlUploadShadow.png(2048, 0xFF778899, 0xFF778899));
        AppSettings.getInstance().setWallPaths(wide.getPath(), plain.getPath(), null);
        GlUploadShadow.uploads.clear();
        // The event only sets needsInit on the renderer; the stored layers are uploaded in the
        // next onDrawFrame, which also leaves a render timer running.
        EventBus.getDefault().post(new WallpaperSetSuccessEvent());
        renderer.onDrawFrame(null);
        // Layer 0 and its mask half, then layer 1.
        assertEquals(asList(0xFF112233, 0xFF00FF00, 0xFF778899), GlUploadShadow.uploads);
        assertNotNull(getField(engine, "renderTimer"));

        // A sensitivity of 300, applied through the strength event, gives a gyroScale of 0.03.
        AppSettings.getInstance().setSensitive(300);
        EventBus.getDefault().post(new EffectStrengthEvent());
        assertEquals(0.03f, (float) getStaticField(WallpaperRenderer.class, "gyroScale"), 1e-6f);
    }

    @Test
    public void eventsReachTheLiveEngineAfterAPreviewEngineIsDestroyed() {
        // A second engine, of the kind a preview creates, is created and destroyed; the first
        // engine's renderer must still receive the event, so destroying one engine must not
        // unsubscribe another.
        WallpaperService.Engine preview = service.onCreateEngine();
        preview.onCreate(preview.getSurfaceHolder());
        preview.onDestroy();
        EventBus.getDefault().post(new WallpaperSetSuccessEvent());
        assertTrue((Boolean) getField(getField(engine, "renderer"), "needsInit"));
    }

    @Test
    public void newSurfaceAllocatesTextureStorageAgain() {
        WallpaperRenderer renderer = getField(engine, "renderer");
        // A second onSurfaceCreated must upload through texImage2D again and never through
        // texSubImage2D, because the new surface has no texture storage to update.
        renderer.onSurfaceCreated(null, null);
        GlUploadShadow.subUploads = 0;
        renderer.onSurfaceCreated(null, null);
        assertEquals(0, GlUploadShadow.subUploads);
    }

    @Test
    public void previewViewStopsItsSensorWhenRemoved() {
        // Only a gyroscope is added to this activity's sensor manager.
        Activity activity = Robolectric.setupActivity(Activity.class);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        WallpaperPreviewView view = new WallpaperPreviewView(activity);
        // Attaching the view to the window registers its sensor listener; removing it from its
        // parent must unregister it.
        activity.setContentView(view);
        SensorEventListener motion = getField(view, "sensorEffect");
        assertTrue(shadowOf(sensors).hasListener(motion));
        ((ViewGroup) view.getParent()).removeView(view);
        assertFalse(shadowOf(sensors).hasListener(motion));
    }
}
