/*
 * Hosts an OpenGL ES 2.0 WallpaperRenderer and draws frames only when a timer asks for one, about
 * 62 times a second. At construction it picks an orientation provider, gyroscope first and
 * accelerometer second, starts it and hands it to the renderer as its tilt source. The timer
 * starts only when the renderer calls back through onReset, since the view registers itself as the
 * renderer's listener. Pausing, hiding, a surface change, detaching and surface destruction all
 * stop the timer. Detaching also stops the sensor, and surface destruction also releases the
 * renderer.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video.gl;

import android.content.Context;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.AccelerometerOrientationProvider;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.GyroscopeOrientationProvider;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.OrientationProvider;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.SensorCapability;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.SensorCapabilityChecker;

import java.util.Timer;
import java.util.TimerTask;

public class WallpaperPreviewView extends GLSurfaceView implements WallpaperRenderer.ResetListener {

  /**
   * 0 equals GLSurfaceView.RENDERMODE_WHEN_DIRTY, so frames are drawn only on requestRender.
   */
  final int modeIdle = 0;
  final int modeActive = 1;
  private WallpaperRenderer renderer;
  private OrientationProvider sensorEffect = null;
  /**
   * A java.util.Timer runs its tasks on its own background thread. requestRender may be called
   * from any thread.
   */
  Timer renderTimer;

  public WallpaperPreviewView(Context context) {
    super(context);
    // Must come before setRenderer. GLSurfaceView does not allow this call once a renderer is set.
    this.setEGLContextClientVersion(2);
    renderer = new WallpaperRenderer(context);
    // Registers this view for onReset, the only path in this class that starts the render timer.
    renderer.listener = this;
    this.setRenderer(renderer);
    this.setRenderMode(modeIdle);

    // Runs after the renderer exists, so the chosen sensor can be attached as its tilt source
    // straight away.
    initSensorEffect();
  }

  private void initSensorEffect() {
    // Stops any earlier provider and detaches it from the renderer, so a repeat call does not
    // leave two sensors running.
    if (sensorEffect != null) {
      try {
        sensorEffect.stop();
        sensorEffect = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    try {
      if (renderer != null) renderer.setTiltSource(null);
    } catch (Exception e) {
      e.printStackTrace();
    }

    SensorCapability sensorCapabilityChecker =
        new SensorCapabilityChecker(
            (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE));
    if (sensorCapabilityChecker.hasGyroscope()) {
      sensorEffect = new GyroscopeOrientationProvider(
          (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE), getContext());
    } else if (sensorCapabilityChecker.hasAccelerometer()) {
      sensorEffect = new AccelerometerOrientationProvider(
          (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE), getContext());
    } else {
      // With neither sensor present the renderer keeps a null tilt source.
      return; //can't choose a sensor effect.
    }

    // The provider is started before the renderer is given it. If either step throws, the
    // exception is printed and the view goes on without tilt.
    if (sensorEffect != null && renderer != null) {
      try {
        sensorEffect.start();
        renderer.setTiltSource(sensorEffect);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void setRenderTimer(boolean enable) {
    // Cancels any existing timer first, so at most one timer drives rendering at a time.
    if (renderTimer != null) {
      renderTimer.cancel();
      renderTimer = null;
    }
    if (enable) {
      renderTimer = new Timer();
      renderTimer.scheduleAtFixedRate(new TimerTask() {
        @Override public void run() {
          requestRender();
        }
      }, 0, 1000 / 60);
    }
  }

  @Override public void onReset() {
    setRenderTimer(true);
  }

  public void setWallPaths(String path1, String path2, String path3) {
    renderer.setImagePaths(path1, path2, path3);
  }

  @Override protected void onDetachedFromWindow() {
    setRenderTimer(false);
    // Also stops the sensor, which onPause does not do.
    if (sensorEffect != null) sensorEffect.stop();
    super.onDetachedFromWindow();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
  }

  /**
   * Stops frame requests before GLSurfaceView pauses its GL thread. onResume does not restart
   * them, so rendering resumes only on the next onReset.
   */
  @Override public void onPause() {
    setRenderTimer(false);
    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    // Becoming VISIBLE again does not restart the timer here.
    if (visibility == View.INVISIBLE || visibility == View.GONE) {
      setRenderTimer(false);
    }
    super.onWindowVisibilityChanged(visibility);
  }

  @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    // Stops requests while the surface is resized. Only onReset starts them again.
    setRenderTimer(false);
    super.surfaceChanged(holder, format, w, h);
    Log.e("GLVIEW", "surfaceChanged w: " + w + " h " + h);
  }

  @Override public void surfaceCreated(SurfaceHolder holder) {
    super.surfaceCreated(holder);
    Log.e("GLVIEW", "onSurfaceCreated");
  }

  @Override public void surfaceDestroyed(SurfaceHolder holder) {
    setRenderTimer(false);
    // Releases renderer resources before super tears down the surface.
    if (renderer != null) renderer.release();
    super.surfaceDestroyed(holder);
  }
}
