/*
 * Drives per-frame drawing for a pluggable AnimationDrawer. Once started, a Choreographer callback
 * stores each vsync timestamp and invalidates the view, and onDraw passes that timestamp to the
 * drawer. The drawer ends the animation by returning false. That stops the callbacks and releases
 * the drawer, so a new drawer must be set before each restart.
 */
package com.torlerio.edgelighting.ui.widgets.miui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

public class NotificationAnimationView extends View {

    private AnimationDrawer mDrawer;
    private volatile boolean mAnimationRunning;
    /**
     * Last vsync time in nanoseconds. It stays 0 until the first frame callback, and onDraw calls
     * caused by ordinary invalidations reuse the last stored value.
     */
    private volatile long mFrameTime;

    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            NotificationAnimationView.this.dispatchDraw(frameTimeNanos);
            // Reposts itself once per frame only while running; stopAnimation clears the flag and
            // also removes any pending callback.
            if (NotificationAnimationView.this.mAnimationRunning) {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    public NotificationAnimationView(Context context) {
        this(context, null);
    }

    public NotificationAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotificationAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void dispatchDraw(long frameTimeNanos) {
        this.mFrameTime = frameTimeNanos;
        invalidate();
    }

    private void init() {
        mAnimationRunning = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A null drawer draws nothing; a false return ends the animation.
        if(mDrawer != null && !mDrawer.onAnimationDraw(canvas, mFrameTime)){
            stopAnimation();
        }
    }

    public void releaseDrawer() {
        if(mDrawer != null){
            mDrawer.release();
            mDrawer = null;
        }
    }

    public void setAnimationDrawer(AnimationDrawer animationDrawer) {
        this.mDrawer = animationDrawer;
    }

    public void startAnimation() {
        // Without this guard a second self-reposting callback chain would be started.
        if(mAnimationRunning){
            return;
        }
        mAnimationRunning = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public void stopAnimation() {
        // Because the drawer is released, it cannot be restarted; the invalidate redraws the view
        // without it.
        releaseDrawer();
        invalidate();
        mAnimationRunning = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    public interface AnimationDrawer {
        long getDuration();
        default void setRepeatMode(boolean repeatMode){
        }
        default void setAnimationListener(AnimationStateListener animationStateListener) {
        }
        /**
         * Receives the latest vsync time in nanoseconds. Return true to keep getting frames, or
         * false to stop, after which the view calls release.
         */
        boolean onAnimationDraw(Canvas canvas, long frameTimeNanos);
        default void release(){
        }

        interface AnimationStateListener {
            default void onAnimationEnd(){
            }
        }
    }
}
