/*
 * Draws the wave animation into an offscreen layer the size of the screen. The layer's paint tints
 * everything drawn in it with one colour through an SRC_IN filter. initialize must run before
 * setPaintColor, since it creates the layer paint and reads the display size. setScreenSize can
 * later replace that size.
 */
package com.torlerio.edgelighting.ui.widgets.oneui3.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import com.torlerio.edgelighting.ui.widgets.miui.NotificationAnimationView;
import com.torlerio.edgelighting.ui.widgets.miui.RedWaveDrawer;

/**
 * Echo style: the repeating side waves of RedWaveDrawer, drawn through a layer that paints them in
 * the paint colour.
 */
public class EchoEffectView extends NotificationAnimationView {
    private Paint mLayerPaint;
    private int mScreenWidth;
    private int mScreenHeight;

    public EchoEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize() {
        mLayerPaint = new Paint();
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    public void setScreenSize(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
        invalidate();
    }

    public void setPaintColor(int color) {
        // SRC_IN keeps the alpha of each drawn pixel and replaces its colour with this one, so the
        // waves keep their fading but all turn one colour.
        mLayerPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        invalidate();
    }

    public void changeAlpha(float alpha) {
        setAlpha(alpha);
    }

    // stopAnimation releases the drawer, so every start gets a new one.
    @Override
    public void startAnimation() {
        RedWaveDrawer drawer = new RedWaveDrawer(getContext());
        drawer.setRepeatMode(true);
        setAnimationDrawer(drawer);
        super.startAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing outside the saved bounds is clipped, so the waves only show within the stored
        // screen size; restoring composites the layer through mLayerPaint and its filter.
        int count = canvas.saveLayer(0, 0, mScreenWidth, mScreenHeight, mLayerPaint);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }
}
