/*
 * Plays a fixed list of three frame drawables through the inherited frame machinery, tinted by a
 * colour filter. Whichever frame is showing is restyled with the current stroke width and corner
 * radius. The setters convert dp values to pixels and restyle at once. show reapplies the stored
 * alpha, starts playback and hooks the frame listener, so later frames are restyled too.
 */
package com.torlerio.edgelighting.ui.widgets.oneui3.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.torlerio.edgelighting.R;
import com.torlerio.edgelighting.ext.DimenExtKt;
import com.torlerio.edgelighting.ui.widgets.oneui3.viewextra.frameeffect.BaseFrameEffect;

/**
 * Glow style: looping edge frames tinted with the main colour; every frame gets the current stroke
 * width and corner radius.
 */
public class GlowGradientEffect extends BaseFrameEffect {
    private static final int[] FRAMES = {R.drawable.glow_frame_0, R.drawable.glow_frame_1, R.drawable.glow_frame_2};
    private float mStrokeWidth = DimenExtKt.getDp(10);
    private float mScreenRadius;
    private float mAlpha = 1f;

    public GlowGradientEffect(Context context) {
        super(context);
        initializeDrawable(FRAMES, "glow");
    }

    public void setMainColor(int color) {
        setColorFilter(color);
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = DimenExtKt.getDp(width);
        styleFrame();
    }

    public void setScreenRadius(float radius) {
        mScreenRadius = DimenExtKt.getDp(radius);
        styleFrame();
    }

    public void changeAlpha(float alpha) {
        mAlpha = alpha;
        setAlpha(alpha);
    }

    public void show() {
        // Reapplies the alpha last given to changeAlpha, which is 1 until then.
        setAlpha(mAlpha);
        show(true);
        // Each frame is a fresh drawable, so each one takes the current width and radius.
        mFasterAnimationsContainer.setOnAnimationFrameChangedListener(frameNumber -> styleFrame());
        styleFrame();
    }

    public void hide() {
        hide(GlowGradientEffect.class.getSimpleName());
    }

    private void styleFrame() {
        Drawable frame = mImageFrame.getDrawable();
        // Frames that are not gradient shapes are left unstyled.
        if (frame instanceof GradientDrawable) {
            // mutate gives this drawable its own state, so changing its stroke and radius does not
            // change other drawables loaded from the same resource.
            GradientDrawable shape = (GradientDrawable) frame.mutate();
            shape.setStroke((int) mStrokeWidth, Color.WHITE);
            shape.setCornerRadius(mScreenRadius);
        }
    }
}
