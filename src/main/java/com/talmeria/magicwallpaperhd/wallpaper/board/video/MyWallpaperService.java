/*
 * Runs the live wallpaper. Each engine owns a WallpaperRenderer, drawn by a GLSurfaceView onto the
 * engine's own surface, and a gyroscope- or accelerometer-based orientation provider that feeds
 * tilt to the renderer. Frames are drawn on demand: once the renderer reports a frame ready, a
 * timer requests a render every 16 ms until the engine is hidden. Visibility drives the rest:
 * showing resumes GL and starts the sensors, with a one-second retry on the main thread when setup
 * cannot finish, while hiding stops the timer, pauses GL and stops the sensors.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.content.Context;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.talmeria.magicwallpaperhd.wallpaper.board.video.event.EffectStrengthEvent;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.event.WallpaperSetSuccessEvent;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.AccelerometerOrientationProvider;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.GyroscopeOrientationProvider;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.OrientationProvider;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.SensorCapability;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.SensorCapabilityChecker;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Live wallpaper service. It stays registered on EventBus for its whole lifetime so that settings
 * events reach each engine's renderer.
 */
public final class MyWallpaperService extends WallpaperService {

    /**
     * Engines are added here and removed in their onDestroy. The subscriber methods iterate this
     * set on the main thread.
     */
    private final Set<VideoEngine> engines = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public Engine onCreateEngine() {
        // Every engine is kept until its onDestroy, so the event handlers below reach the running
        // wallpaper and any open preview alike.
        VideoEngine engine = new VideoEngine();
        engines.add(engine);
        return engine;
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy means no settings event is delivered to a service
        // that is going away.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private final class VideoEngine extends Engine implements WallpaperRenderer.FrameReadyListener {


        /**
         * 渲染模式 run
         */
        final int modeRun = 0;
        /**
         * 渲染模式 stop
         */
        final int modeStop = 1;
        Handler handler;
        Timer renderTimer;
        private WallpaperRenderer renderer;
        private GLView glView;
        private OrientationProvider motionSource;
        /**
         * Does nothing while the engine is hidden, so a retry chain ends by itself once the
         * wallpaper is not visible. While the renderer is null it reposts itself every 1000 ms.
         * Once the renderer exists it reruns initSensors, and any exception also reposts it.
         */
        final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isVisible()) {
                        return;
                    }
                    if (renderer == null) {
                        handler.postDelayed(retryRunnable, 1000);
                    } else {
                        initSensors();
                    }
                } catch (Exception e) {
                    handler.postDelayed(retryRunnable, 1000);
                    EventReporter.logPageName("MyWallpaperService71");
                }
            }
        };

        private VideoEngine() {
        }

        /**
         * Always cancels the current timer first, so at most one timer per engine runs. modeRun
         * starts a new java.util.Timer with no initial delay and a 16 ms fixed rate, about 62
         * frames a second, whose background thread calls requestRender.
         */
        private void setRenderLoop(int mode) {
            if (renderTimer != null) {
                renderTimer.cancel();
                renderTimer = null;
            }
            if (mode != modeStop) {
                try {
                    renderTimer = new Timer();
                    renderTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            if (glView != null)
                                glView.requestRender();
                        }
                    }, 0, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                    EventReporter.logPageName("timer_err");
                }
            }
        }
        /**
         * Stops and detaches any previous provider before creating a new one, so the renderer
         * never keeps a stopped source. The gyroscope wins over the accelerometer. With neither
         * sensor it returns without tilt and schedules no retry. If the renderer is missing or
         * start throws, it retries in 1 s.
         */
        private void initSensors() {
            if (motionSource != null) {
                try {
                    motionSource.stop();
                    motionSource = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (renderer != null) {
                    renderer.setTiltSource(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SensorCapability sensorAvailability = new SensorCapabilityChecker((SensorManager) getSystemService(Context.SENSOR_SERVICE));

            if (sensorAvailability.hasGyroscope()) {
                motionSource = new GyroscopeOrientationProvider(
                        (SensorManager) getSystemService(Context.SENSOR_SERVICE), getApplicationContext());
            } else if (sensorAvailability.hasAccelerometer()) {
                motionSource = new AccelerometerOrientationProvider(
                        (SensorManager) getSystemService(Context.SENSOR_SERVICE), getApplicationContext());
            } else {
                return;
            }
            if (motionSource != null && renderer != null) {
                try {
                    motionSource.start();
                    renderer.setTiltSource(motionSource);
                } catch (Exception e) {
                    handler.postDelayed(retryRunnable, 1000);
                    e.printStackTrace();
                }
            } else {
                handler.postDelayed(retryRunnable, 1000);
            }
        }
        /**
         * Each ready callback cancels and recreates the render timer through setRenderLoop.
         */
        @Override
        public void onFrameReady() {
            setRenderLoop(modeRun);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            handler = new Handler(Looper.getMainLooper());
            renderer = new WallpaperRenderer(MyWallpaperService.this);
            renderer.readyListener = this;
            glView = new GLView(MyWallpaperService.this);
            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(true);
            glView.setRenderer(renderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glView.onPause();
        }

        /**
         * Removing the engine from the set stops event handlers from reaching it. Clearing
         * readyListener drops the renderer's reference back to this engine. releaseView shuts down
         * the GL view before both references are nulled, and then pending retries and sensors are
         * cleared.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            engines.remove(this);
            setTouchEventsEnabled(false);
            renderer.readyListener = null;
            glView.releaseView();
            glView = null;
            renderer = null;
            try {
                handler.removeCallbacks(retryRunnable);
            } catch (Exception e) {
                EventReporter.logPageName("MyWallpaperService164");
            }
            if (motionSource != null) {
                try {
                    motionSource.stop();
                    motionSource = null;
                } catch (Exception e) {
                    EventReporter.logPageName("MyWallpaperService171");
                }
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        /**
         * On show, any pending retry is removed before initSensors, so only one retry chain can
         * exist. On hide, the timer stops before GL pauses, so no render is requested while
         * paused. The sensor teardown sits in one try block, so if one step throws, the later
         * steps are skipped and the failure is logged.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                glView.onResume();
                try {
                    handler.removeCallbacks(retryRunnable);
                } catch (Exception e) {
                    EventReporter.logPageName("MyWallpaperService188");
                }
                initSensors();
            } else {
                setRenderLoop(modeStop);
                if (glView != null)
                    glView.onPause();
                try {
                    motionSource.stop();
                    renderer.setTiltSource(null);
                    motionSource = null;
                } catch (Exception e) {
                    EventReporter.logPageName("MyWallpaperService202");
                }
            }
        }
        /**
         * getHolder returns the engine's surface holder, so GLSurfaceView renders onto the
         * wallpaper surface instead of a window of its own. The view is not added to any window
         * here, so releaseView calls onDetachedFromWindow directly to shut down its render thread.
         */
        private final class GLView extends GLSurfaceView {
            public GLView(Context context) {
                super(context);
            }

            public void releaseView() {
                super.onDetachedFromWindow();
            }

            @Override
            public SurfaceHolder getHolder() {
                return VideoEngine.this.getSurfaceHolder();
            }
        }
    }

    /**
     * Engines whose renderer is not yet created or already cleared are skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEffectStrengthChange(EffectStrengthEvent event) {
        for (VideoEngine engine : engines) {
            if (engine.renderer != null) {
                engine.renderer.updateGyroScale();
            }
        }
    }

    /**
     * Asks every live renderer to reinitialise, which covers the running wallpaper and any open
     * preview alike.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThemeChange(WallpaperSetSuccessEvent event) {
        for (VideoEngine engine : engines) {
            if (engine.renderer != null) {
                engine.renderer.requestInit();
            }
        }
    }
}
