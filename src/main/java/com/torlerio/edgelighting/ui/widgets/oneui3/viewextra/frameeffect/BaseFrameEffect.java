/*
 * A FrameLayout that holds one full-size ImageView and plays a frame-by-frame animation on it
 * through a FasterAnimationsContainer. A subclass first calls one of the initializeDrawable
 * overloads, which create a new container bound to mImageFrame and load its frames with the
 * current mFrameDuration. show then starts playback, and hide fades the whole view's alpha to zero
 * over 500 ms before it stops the container. Both show and hide use mHideAnimator, so show cancels
 * a fade in progress to keep it from stopping the new playback.
 */
package com.torlerio.edgelighting.ui.widgets.oneui3.viewextra.frameeffect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BaseFrameEffect extends FrameLayout {
    /**
     * Default for mFrameDuration, which is passed to addAllFrames as the duration of each frame.
     */
    protected static final int ANIMATION_INTERVAL = 40;
    protected FasterAnimationsContainer mFasterAnimationsContainer;
    protected ObjectAnimator mHideAnimator;
    protected ImageView mImageFrame;
    private final String TAG = BaseFrameEffect.class.getSimpleName();
    /**
     * Read only inside initializeDrawable, so setFrameDuration has no effect on frames that are
     * already loaded.
     */
    protected int mFrameDuration = ANIMATION_INTERVAL;
    protected boolean mIsAnimating = false;
    private int mPreOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Attached to the container on every show call; when playback stops, it only writes a log
     * line.
     */
    FasterAnimationsContainer.OnAnimationStoppedListener mStopListener = () -> {
        Log.i(TAG, " onAnimationStopped");
    };
    FasterAnimationsContainer.OnAnimationFrameChangedListener mChangeListener = frameNumber -> {
        mFasterAnimationsContainer.getFrameCnt();
    };
    boolean mNeedRotation = false;
    private int mHeight;
    private int mWidth;

    public BaseFrameEffect(Context context) {
        super(context);
        init();
    }

    /**
     * Also stores the new view in mImageFrame, so the child added by init is the view that every
     * later call draws on.
     */
    private ImageView getNewImageView() {
        this.mImageFrame = new ImageView(getContext());
        this.mImageFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        // The image fills this frame, and FIT_XY stretches each frame to the view size without
        // keeping its aspect ratio.
        this.mImageFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this.mImageFrame;
    }

    public void hide(String callView) {
        // A second hide during a fade is ignored, which leaves the first fade and its end listener
        // in place.
        if (this.mHideAnimator != null && this.mHideAnimator.isRunning()) {
            Log.i(this.TAG, " Already Hide animation running");
            return;
        }
        this.mHideAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.0f);
        this.mHideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The container is stopped only after the fade finishes, so the frames keep
                // playing while the view fades out.
                BaseFrameEffect.this.stopFasterAnimation(callView);
            }
        });
        this.mHideAnimator.setDuration(500);
        this.mHideAnimator.start();
    }

    protected void init() {
        // Runs from the constructor before layout, so both sizes logged here are normally 0.
        Log.i(this.TAG, "init  : W " + getWidth() + " H : " + getHeight());
        addView(getNewImageView());
        this.mNeedRotation = false;
    }

    /**
     * Loads the frames from start to stop. The other two overloads take an explicit frame array
     * instead, and they differ in which init signature receives the string.
     */
    protected void initializeDrawable(int start, int stop, String anim) {
        this.mFasterAnimationsContainer = new FasterAnimationsContainer(getContext());
        if (this.mFasterAnimationsContainer != null) {
            this.mFasterAnimationsContainer.init(this.mImageFrame, anim);
            this.mFasterAnimationsContainer.addAllFrames(start, stop, this.mFrameDuration);
        }
    }

    protected void initializeDrawable(String animTag, int[] frames) {
        this.mFasterAnimationsContainer = new FasterAnimationsContainer(getContext());
        if (this.mFasterAnimationsContainer != null) {
            this.mFasterAnimationsContainer.init(animTag, this.mImageFrame);
            this.mFasterAnimationsContainer.addAllFrames(frames, this.mFrameDuration);
        }
    }

    protected void initializeDrawable(int[] frames, String anim) {
        this.mFasterAnimationsContainer = new FasterAnimationsContainer(getContext());
        if (this.mFasterAnimationsContainer != null) {
            this.mFasterAnimationsContainer.init(this.mImageFrame, anim);
            this.mFasterAnimationsContainer.addAllFrames(frames, this.mFrameDuration);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // mPreOrientation starts at portrait, so only a change away from the last seen
        // orientation sets mNeedRotation.
        if (config.orientation != this.mPreOrientation) {
            this.mPreOrientation = config.orientation;
            Log.i(this.TAG, " onConfigurationChanged  : " + this.mPreOrientation);
            this.mNeedRotation = true;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        Log.i(this.TAG, "onSizeChanged W : " + width + "  h : " + height);
        this.mWidth = width;
        this.mHeight = height;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.mImageFrame.getLayoutParams();
        }
    }

    public void setColorFilter(int color) {
        this.mImageFrame.setColorFilter(color);
    }

    public void setFrameDuration(int frameDuration) {
        this.mFrameDuration = frameDuration;
    }

    /**
     * isInfinite is passed to setInfinite before start. If no initializeDrawable overload has run
     * yet, show does nothing.
     */
    public void show(boolean isInfinite) {
        if (this.mHideAnimator != null && this.mHideAnimator.isRunning()) {
            Log.i(this.TAG, " Already Hide animation running.So cancel");
            // Listeners are removed before cancel because cancel also triggers onAnimationEnd,
            // which would otherwise stop the playback this call is starting.
            this.mHideAnimator.removeAllListeners();
            this.mHideAnimator.cancel();
        }
        // Clearing the field makes the next hide build a new fade animator.
        this.mHideAnimator = null;
        if (this.mFasterAnimationsContainer != null) {
            this.mFasterAnimationsContainer.setInfinite(isInfinite);
            this.mFasterAnimationsContainer.setOnAnimationStoppedListener(this.mStopListener);
            this.mFasterAnimationsContainer.setOnAnimationFrameChangedListener(this.mChangeListener);
            this.mFasterAnimationsContainer.start();
        }
    }

    /**
     * Does nothing until a container exists. callView is passed through to the container's stop
     * call.
     */
    public void stopFasterAnimation(String callView) {
        if (this.mFasterAnimationsContainer != null) {
            this.mFasterAnimationsContainer.stop(callView);
        }
    }
}
