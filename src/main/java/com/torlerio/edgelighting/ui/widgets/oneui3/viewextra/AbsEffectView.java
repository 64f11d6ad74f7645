/*
 * Holds the state shared by the edge stroke views: screen size, stroke width, corner weight,
 * alpha, and point fields for subclasses. Subclasses build their stroke paths in initStrokePath
 * and run or stop the animation in startEffect and stopEffect. show, hide and onPauseEffect route
 * to those methods. Any change of size, width or radius recomputes mRadiusWeight, calls
 * initStrokePath and redraws.
 */
package com.torlerio.edgelighting.ui.widgets.oneui3.viewextra;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.torlerio.edgelighting.ext.DimenExtKt;

/**
 * Base of the edge stroke effects. Widths and radii come in dp; the stroke paths are rebuilt
 * whenever the screen size, width or radius changes.
 */
public abstract class AbsEffectView extends View {
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected float mStrokeWidth;
    protected float mRadius;
    protected float mRadiusWeight;
    protected float mDeltaX;
    protected float mDeltaY;
    protected float mPercent;
    protected float mAlpha = 1f;
    protected float mX1, mX2, mX3, mY1, mY2, mY3;
    protected float mSecX1, mSecX2, mSecX3, mSecY1, mSecY2, mSecY3;
    private float mScreenRadius;

    public AbsEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs from the constructor before any subclass field initialisers, so an override
        // must not rely on subclass fields.
        init();
    }

    protected void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        mStrokeWidth = DimenExtKt.getDp(10);
    }

    public abstract void initStrokePath();

    public abstract void startEffect();

    public abstract void stopEffect();

    public void onPauseEffect() {
        stopEffect();
    }

    public void setStrokeColor(int[] colors) {
        // The base keeps no colours and only redraws; setMainColor passes a one-element array
        // here.
        invalidate();
    }

    public void setScreenSize(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
        updatePath();
    }

    public void setMainColor(int color) {
        setStrokeColor(new int[]{color});
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = DimenExtKt.getDp(width);
        updatePath();
    }

    public void setScreenRadius(float radius) {
        mScreenRadius = DimenExtKt.getDp(radius);
        updatePath();
    }

    public void changeAlpha(float alpha) {
        mAlpha = alpha;
        setAlpha(alpha);
    }

    public void show() {
        startEffect();
    }

    public void hide() {
        stopEffect();
    }

    // The paths scale their corners by mRadiusWeight times half the shorter screen side.
    private void updatePath() {
        // For a 1080x2340 screen and a 54 px radius, the weight is 54 / 540 = 0.1; a radius of 0
        // gives 0.
        mRadiusWeight = mScreenRadius / (Math.min(mScreenWidth, mScreenHeight) / 2f);
        initStrokePath();
        invalidate();
    }
}
