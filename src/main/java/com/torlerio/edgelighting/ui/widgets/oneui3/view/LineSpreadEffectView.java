/*
 * Traces a rounded-rect outline and animates a stroke that grows from the top centre down both
 * sides over 800 ms. The stroke is drawn as two equal pieces cut from the two ends of the path.
 * setCurrentRect and setScreenRadius rebuild the path and its measured length. The animator only
 * moves mProgress from 0 to 1, and onDraw cuts the pieces. stopLineAnimation cancels the animator
 * and resets progress to 0, so nothing is drawn until the next start.
 */
package com.torlerio.edgelighting.ui.widgets.oneui3.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torlerio.edgelighting.ext.DimenExtKt;

/**
 * Wave style: a line spreads from the top centre along both sides of the rounded rect until the two
 * ends meet at the bottom centre, and then stays lit until stopped.
 */
public class LineSpreadEffectView extends View {
    private static final long SPREAD_DURATION = 800L;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final Path mSegment = new Path();
    private final PathMeasure mPathMeasure = new PathMeasure();
    private final RectF mRect = new RectF();
    private float mScreenRadius;
    private float mLength;
    private float mProgress;
    private ValueAnimator mAnimator;

    public LineSpreadEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void changeAlpha(float alpha) {
        setAlpha(alpha);
    }

    public void setStrokeWidth(float width) {
        mPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setCurrentRect(Rect rect) {
        mRect.set(rect);
        buildPath();
    }

    public void setScreenRadius(float radius) {
        mScreenRadius = DimenExtKt.getDp(radius);
        buildPath();
    }

    public void startLineAnimation() {
        // Cancels any running spread first, so two animators never drive mProgress at once.
        stopLineAnimation();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(SPREAD_DURATION);
        mAnimator.addUpdateListener(animation -> {
            mProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    public void stopLineAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mProgress = 0f;
        invalidate();
    }

    // Clockwise from the top centre, so equal lengths from both path ends meet at the bottom.
    private void buildPath() {
        float l = mRect.left, t = mRect.top, r = mRect.right, b = mRect.bottom;
        // The corner diameter is twice the radius, with the radius capped at half the shorter
        // side; for a 100x60 rect and radius 40 the cap is 30, so d is 60.
        float d = 2 * Math.min(mScreenRadius, Math.min(mRect.width(), mRect.height()) / 2f);
        mPath.reset();
        mPath.moveTo(mRect.centerX(), t);
        // Each arcTo joins the current point to the arc's start with a straight line, so the four
        // corner arcs and the edges between them make the whole outline.
        mPath.arcTo(r - d, t, r, t + d, 270f, 90f, false);
        mPath.arcTo(r - d, b - d, r, b, 0f, 90f, false);
        mPath.arcTo(l, b - d, l + d, b, 90f, 90f, false);
        mPath.arcTo(l, t, l + d, t + d, 180f, 90f, false);
        // Closing adds the line from the end of the top-left arc back to the top centre.
        mPath.close();
        mPathMeasure.setPath(mPath, false);
        mLength = mPathMeasure.getLength();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At progress 0.5 on a 400 px outline each end gives 100 px, so half the outline shows; at
        // 1 each piece is 200 px and they meet.
        float half = mLength / 2f * mProgress;
        mSegment.reset();
        // startWithMoveTo true begins each piece with its own move, so the two appended pieces
        // stay separate strokes in mSegment.
        mPathMeasure.getSegment(0f, half, mSegment, true);
        mPathMeasure.getSegment(mLength - half, mLength, mSegment, true);
        canvas.drawPath(mSegment, mPaint);
    }
}
