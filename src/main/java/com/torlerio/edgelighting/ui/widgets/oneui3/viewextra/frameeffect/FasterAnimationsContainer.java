/*
 * Keeps a list of frames, each a drawable id with its own delay, and steps through them with one
 * runnable reposted on a main-looper handler. init sets the target view and name prefix and clears
 * the list, and addAllFrames fills it. start resets to frame 0 and shows that frame at once. Each
 * step sets the image, tells the frame listener its index, then waits that frame's duration. Past
 * the end it wraps when infinite, or otherwise calls stop, which also fires the stopped listener.
 */
package com.torlerio.edgelighting.ui.widgets.oneui3.viewextra.frameeffect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays drawable frames on an ImageView from the main looper, each for its own duration; when
 * infinite it wraps to the first frame, otherwise it stops after the last one.
 */
public class FasterAnimationsContainer {
    public interface OnAnimationStoppedListener {
        void onAnimationStopped();
    }

    public interface OnAnimationFrameChangedListener {
        void onAnimationFrameChanged(int frameNumber);
    }

    private final String TAG = FasterAnimationsContainer.class.getSimpleName();
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Each entry is {drawable id, duration in ms}.
    private final List<int[]> mFrames = new ArrayList<>();
    private ImageView mImageView;
    private String mAnimName;
    private int mIndex;
    private boolean mInfinite;
    private boolean mRunning;
    private OnAnimationStoppedListener mStoppedListener;
    private OnAnimationFrameChangedListener mFrameChangedListener;

    private final Runnable mFrameRunnable = new Runnable() {
        @Override
        public void run() {
            // A step that runs after stop cleared the flag returns without drawing or reposting.
            if (!mRunning) return;
            // The index passes the end only after the last frame's delay, so the last frame shows
            // for its full duration before wrapping or stopping.
            if (mIndex >= mFrames.size()) {
                if (!mInfinite) {
                    stop(mAnimName);
                    return;
                }
                mIndex = 0;
            }
            int[] frame = mFrames.get(mIndex);
            mImageView.setImageResource(frame[0]);
            if (mFrameChangedListener != null) mFrameChangedListener.onAnimationFrameChanged(mIndex);
            mIndex++;
            mHandler.postDelayed(this, frame[1]);
        }
    };

    public FasterAnimationsContainer(Context context) {
        mContext = context;
    }

    /**
     * anim is the name prefix of the drawables that addAllFrames(start, stop, duration) looks up.
     */
    public void init(ImageView imageView, String anim) {
        mImageView = imageView;
        mAnimName = anim;
        mFrames.clear();
    }

    public void init(String animTag, ImageView imageView) {
        init(imageView, animTag);
    }

    public void addAllFrames(int start, int stop, int duration) {
        for (int i = start; i <= stop; i++) {
            // getIdentifier returns 0 for a missing name, so gaps in the numbering are skipped;
            // prefix glow with 1 to 3 looks up glow1, glow2 and glow3.
            int id = mContext.getResources().getIdentifier(mAnimName + i, "drawable", mContext.getPackageName());
            if (id != 0) mFrames.add(new int[]{id, duration});
        }
    }

    public void addAllFrames(int[] frames, int duration) {
        for (int frame : frames) {
            mFrames.add(new int[]{frame, duration});
        }
    }

    public int getFrameCnt() {
        return mFrames.size();
    }

    public void setInfinite(boolean infinite) {
        mInfinite = infinite;
    }

    public void setOnAnimationStoppedListener(OnAnimationStoppedListener listener) {
        mStoppedListener = listener;
    }

    public void setOnAnimationFrameChangedListener(OnAnimationFrameChangedListener listener) {
        mFrameChangedListener = listener;
    }

    public void start() {
        // Removing queued steps first keeps a restart from running two chains of steps at once.
        mHandler.removeCallbacks(mFrameRunnable);
        mIndex = 0;
        // With no frames the flag stays false, so the first step returns at once and no listener
        // is called.
        mRunning = !mFrames.isEmpty();
        mFrameRunnable.run();
    }

    public void stop(String callView) {
        Log.i(TAG, "stop from " + callView);
        mHandler.removeCallbacks(mFrameRunnable);
        mRunning = false;
        // The stopped listener runs on every stop, including one reached when a finite run passes
        // its last frame.
        if (mStoppedListener != null) mStoppedListener.onAnimationStopped();
    }
}
