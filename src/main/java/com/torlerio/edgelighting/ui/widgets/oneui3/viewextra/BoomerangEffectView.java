/*
 * Draws an edge-lighting stroke around the screen border as two dashed paths that start near
 * mid-height on opposite side edges and run in opposite directions. A size change builds both
 * paths, with square or rounded corners, and setPaint then measures the path length. startEffect
 * resets the section state and starts a ValueAnimator whose updates store mPercent and invalidate
 * the view. Each onDraw turns mPercent, through a four-section state machine, into a lit length
 * and start offset that become one DashPathEffect shared by both paints. When the run ends the
 * view is hidden.
 */
package com.torlerio.edgelighting.ui.widgets.oneui3.viewextra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.PathInterpolator;

import com.torlerio.edgelighting.ui.widgets.oneui3.utils.Utils;

public class BoomerangEffectView extends AbsEffectView {

    private final String TAG = BoomerangEffectView.class.getSimpleName();

    /**
     * Distance along the path where the lit segment starts, and its length, at the beginning of a
     * run; TIME is the run's duration in milliseconds.
     */
    static final float START_TAIL_POS = 400f;
    static final float START_LENGTH = 650f;
    static final int TIME = 4100;

    /**
     * Current phase of the run, 1 to 4; within a run sections only move forward, and startEffect
     * resets it to 1.
     */
    int mSection = SECTION_1;
    static final int SECTION_1 = 1;
    static final int SECTION_2 = 2;
    static final int SECTION_3 = 3;
    static final int SECTION_4 = 4;

    private ValueAnimator mEffectAnimator;

    /**
     * Added once to the section 1 tail speed and twice to the section 4 one, and subtracted twice
     * in section 2 and three times in section 3.
     */
    float mCornerVector = 150f;
    private Path mRightStrokePath, mLeftStrokePath;
    private Paint mRightStrokePaint,mLeftStrokePaint;

    private float mStartY;

    /**
     * Lit length and start offset at the moment the current section began; onDraw adds a change
     * that depends only on mPercent - mPrePercent, so the result follows progress, not the number
     * of frames drawn.
     */
    float mPreStrokeVectorHead = START_LENGTH;
    float mPreStrokeVectorTail = START_TAIL_POS;
    private int mStrokeColor;
    private float mFullLength;
    float mPrePercent = 0f;

    public BoomerangEffectView(Context context) {
        this(context, null);
    }

    public BoomerangEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init () {
        super.init();

        mRightStrokePath = new Path();
        mLeftStrokePath = new Path();
        mRightStrokePaint = new Paint();
        mLeftStrokePaint = new Paint();

        mRightStrokePaint.setAntiAlias(true);
        mLeftStrokePaint.setAntiAlias(true);

        mRightStrokePath.reset();
        mLeftStrokePath.reset();
        mStartY = 0f;
    }

    /**
     * With W=1080, H=2400 and stroke 20, the right path goes from (10, 1210) up to (10, 10),
     * across to (1070, 10) and down to (1070, 2390); the left path starts at (1070, 1180) and runs
     * down, along the bottom and up the left edge.
     */
    private void initRectangleStrokePath () {
        float center_height = mScreenHeight * 0.5f;

        mRightStrokePath.reset();
        mLeftStrokePath.reset();
        // innerWidth and innerHeight are the horizontal and vertical spans. Both are inset by the
        // stroke width so half-width strokes stay on screen.
        float innerWidth = mScreenWidth - mStrokeWidth;
        float innerHeight = mScreenHeight - mStrokeWidth;

        mDeltaY = 0f;
        mStartY = 0f + mStrokeWidth / 2f + mDeltaY + center_height;
        mRightStrokePath.moveTo(mStrokeWidth / 2f, mStartY);
        mRightStrokePath.rLineTo(0, -mStartY + mStrokeWidth / 2f);
        mRightStrokePath.rLineTo(innerWidth, 0);
        mRightStrokePath.rLineTo(0, innerHeight);

        mLeftStrokePath.moveTo(innerWidth + mStrokeWidth / 2f, innerHeight + mStrokeWidth / 2f - mStartY);
        mLeftStrokePath.rLineTo(0, mStartY);
        mLeftStrokePath.rLineTo(-innerWidth, 0);
        mLeftStrokePath.rLineTo(0, -innerHeight);
    }

    /**
     * The radius is half the shorter screen side times mRadiusWeight, capped to half the inset
     * width and height, and each corner is two cubic segments whose offsets are fixed fractions of
     * that radius.
     */
    public void initRoundStrokePath() {
        float center_height = mScreenHeight * 0.5f;

        mRightStrokePath.reset();
        mLeftStrokePath.reset();

        mRadius = (mScreenWidth > mScreenHeight ? mScreenHeight : mScreenWidth) / 2f;
        mRightStrokePath.setFillType(Path.FillType.EVEN_ODD);
        float radius = mRadius * mRadiusWeight;

        // mDeltaY is taken from the radius before the caps below are applied.
        mDeltaY = 0.085f * radius;

        float innerWidth = mScreenWidth - mStrokeWidth;
        float innerHeight = mScreenHeight - mStrokeWidth;

        if (radius > innerWidth * 0.5f) {
            radius = innerWidth * 0.5f;
        }

        if (radius > innerHeight * 0.5f) {
            radius = innerHeight * 0.5f;
        }

        // Each corner moves radius + mDeltaX sideways (mX3 + mSecX3), so this straight run makes
        // both corners and the top together span innerWidth, and the falling corner ends at x = W
        // - stroke/2.
        float remainWidth = innerWidth - radius * 2 - mDeltaX * 2;

        mStartY = mDeltaY + radius + center_height;

        mX1 = 0.025f * radius;
        mX2 = 0.209876f * radius;
        mX3 = 0.4444f * radius;
        mY1 = 0.469f * radius;
        mY2 = 0.74f * radius;
        mY3 = 0.8765f * radius;

        mSecX1 = 0.2716f * radius;
        mSecX2 = 0.2963f * radius;
        mSecX3 = radius + mDeltaX - mX3;
        mSecY1 = 0.1604f * radius;
        mSecY2 = mSecY1;
        mSecY3 = 0.1975f * radius;

        // The rising corner climbs mY3 + mSecY3, about 1.074 radius, from a height of mDeltaY +
        // radius + stroke/2 (about 1.085 radius), so it ends about 0.011 radius below y =
        // stroke/2.
        mStartY = mDeltaY + radius + center_height + mStrokeWidth / 2f;
        mRightStrokePath.moveTo(mStrokeWidth / 2f, mStartY);
        mRightStrokePath.rLineTo(0, -center_height);
        mRightStrokePath.rCubicTo(mX1, -mY1,
                mX2, -mY2,
                mX3, -mY3);
        mRightStrokePath.rCubicTo(mSecX1, -mSecY1,
                mSecX2, -mSecY2,
                mSecX3, -mSecY3);
        mRightStrokePath.rLineTo(remainWidth, 0);
        // The falling corner replays the two rising segments in reverse order, dropping mSecY3 and
        // then mY3.
        mRightStrokePath.rCubicTo(mSecX3 - mSecX2, mSecY3 - mSecY2,
                mSecX3 - mSecX2, mSecY3 - mSecY2,
                mSecX3, mSecY3);
        mRightStrokePath.rCubicTo(mX3 - mX2, (mX3 - mX2) * 0.5f,
                mX3 - mX1, mY3 - mY1,
                mX3, mY3);
        // This leg is a full screen height long, so the path runs past the bottom edge, and that
        // extra length counts in mFullLength.
        mRightStrokePath.rLineTo(0, mScreenHeight);

        // The left path is the right path turned half a turn about the screen centre: it starts at
        // (W - x, H - y) of the right start, and every offset is negated.
        mLeftStrokePath.moveTo(mScreenWidth - mStrokeWidth / 2f, mScreenHeight - mStartY);
        mLeftStrokePath.rLineTo(0, center_height);
        mLeftStrokePath.rCubicTo(-mX1, mY1,
                -mX2, mY2,
                -mX3, mY3);
        mLeftStrokePath.rCubicTo(-mSecX1, mSecY1,
                -mSecX2, mSecY2,
                -mSecX3, mSecY3);
        mLeftStrokePath.rLineTo(-remainWidth, 0);
        mLeftStrokePath.rCubicTo(-(mSecX3 - mSecX2), -(mSecY3 - mSecY2),
                -(mSecX3 - mSecX2), -(mSecY3 - mSecY2),
                -mSecX3, -mSecY3);
        mLeftStrokePath.rCubicTo(-(mX3 - mX2), -(mX3 - mX2) * 0.5f,
                -(mX3 - mX1), -(mY3 - mY1),
                -mX3, -mY3);
        mLeftStrokePath.rLineTo(0, -mScreenHeight);
    }

    /**
     * Needs the screen size and stroke width set; setPaint comes last because it measures the path
     * just built.
     */
    public void initStrokePath() {
        if (Utils.isRectangleEdgeEffect()) {
            initRectangleStrokePath();
        } else {
            initRoundStrokePath();
        }

        setPaint();
    }

    /**
     * vectorHead is the lit length and vectorTail the distance along the path where it starts;
     * when a section's limit is crossed, that frame's values are saved as the next section's base.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float vectorHead = 0, vectorTail;
        float percentOffset = (mPercent - mPrePercent);

        if (mSection == SECTION_1) {
            // head shrinks to zero while the tail moves forward
            float speed = -2241.3794f;
            // 650 / 2241.3794 = 0.29, so the head reaches zero after 0.29 of progress, and
            // dividing by 0.29 makes the tail gain W + H/2 - 250 over that span, e.g. 400 to 2430
            // for a 1080x2400 screen.
            float tailSpeed = (mScreenWidth + mScreenHeight / 2 - START_TAIL_POS + mCornerVector) / 0.29f;

            vectorHead = mPreStrokeVectorHead + speed * percentOffset;
            vectorTail = mPreStrokeVectorTail + tailSpeed * percentOffset;
            // Clamping to zero and saving this frame's values makes section 2 start exactly where
            // section 1 stopped.
            if (vectorHead <= 0f) {
                mSection = SECTION_2;
                mPrePercent = mPercent;
                vectorHead = 0f;
                mPreStrokeVectorHead = vectorHead;
                mPreStrokeVectorTail = vectorTail;
            }
        } else if (mSection == SECTION_2) {
            // head and tail advance along a sine curve
            float tailSpeed = (mScreenHeight - 552.5f - mCornerVector * 2f) / 0.2f;

            // The sine peaks at an offset of 0.21 × π/2 ≈ 0.33 with a head of 2762.5 × 0.21 ≈ 580;
            // if section 1 ended near 0.29, section 2 ends near 0.51 at offset 0.22 with a head of
            // about 502.
            vectorHead = mPreStrokeVectorHead + 2762.5f * (float) Math.sin(percentOffset / 0.21f) * 0.21f;
            vectorTail = mPreStrokeVectorTail + tailSpeed * (float) Math.sin(percentOffset / 0.21f) * 0.21f;
            // This switch is by progress, whereas sections 1 and 3 switch by head length.
            if (mPercent > 0.51f) {
                mSection = SECTION_3;
                mPrePercent = mPercent;
                mPreStrokeVectorHead = vectorHead;
                mPreStrokeVectorTail = vectorTail;
            }
        } else if (mSection == SECTION_3) {
            // head shrinks back to zero while the tail returns
            float speed = -(mPreStrokeVectorHead / 0.25f);
            // Dividing the saved head by 0.25 empties it after 0.25 of progress, near 0.76 if the
            // section began at 0.51, while the tail loses H - 1002.5 over that span.
            float tailSpeed = -(mScreenHeight - 552.5f - mCornerVector * 3f) / 0.25f;

            vectorHead = mPreStrokeVectorHead + speed * percentOffset;
            vectorTail = mPreStrokeVectorTail + tailSpeed * percentOffset;
            if (vectorHead <= 0f) {
                mSection = SECTION_4;
                mPrePercent = mPercent;
                vectorHead = 0f;
                mPreStrokeVectorHead = vectorHead;
                mPreStrokeVectorTail = vectorTail;
            }
        } else {
            // head grows while the tail returns to the start
            float tailSpeed = (mScreenWidth + mScreenHeight / 2 - START_TAIL_POS + mCornerVector * 2f) / 0.24f;

            // 2708.3335 × 0.24 = 650, so over a last 0.24 of progress the head regains
            // START_LENGTH; this section has no exit and lasts until the animator ends.
            vectorHead = mPreStrokeVectorHead + 2708.3335f * percentOffset;
            vectorTail = mPreStrokeVectorTail - tailSpeed * percentOffset;
            // Keeps the dash from starting before the beginning of the path.
            if (vectorTail < 0f) {
                vectorTail = 0f;
            }
        }

        // With period vectorTail + mFullLength and phase mFullLength, the one dash on the path
        // covers distances vectorTail to vectorTail + vectorHead, 400 to 1050 at the start; the
        // next dash would begin past mFullLength.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{vectorHead, vectorTail + mFullLength - vectorHead}, mFullLength);
        mRightStrokePaint.setPathEffect(dashPathEffect);
        canvas.drawPath(mRightStrokePath, mRightStrokePaint);

        mLeftStrokePaint.setPathEffect(dashPathEffect);
        canvas.drawPath(mLeftStrokePath, mLeftStrokePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The first layout counts, since oldh is 0 then, but a change of width alone keeps the old
        // paths.
        if (oldh != h) {
            initStrokePath();
        }
    }

    /**
     * mFullLength comes from the right path only, and onDraw uses it for the dash pattern of both
     * paths.
     */
    private void setPaint() {
        PathMeasure pathMeasure = new PathMeasure(mRightStrokePath, false);

        mRightStrokePaint.setStyle(Paint.Style.STROKE);
        mRightStrokePaint.setStrokeWidth(mStrokeWidth);
        mRightStrokePaint.setDither(true);
        mRightStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        mLeftStrokePaint.setStyle(Paint.Style.STROKE);
        mLeftStrokePaint.setStrokeWidth(mStrokeWidth);
        mLeftStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        mFullLength = pathMeasure.getLength();
    }

    @Override
    public void setStrokeColor(int[] colors){
        super.setStrokeColor(colors);
        // Only the first colour is used, and OR-ing in 0xff000000 makes it fully opaque; an empty
        // array throws.
        mStrokeColor = 0xff000000 | colors[0];
        mRightStrokePaint.setColor(mStrokeColor);
        mLeftStrokePaint.setColor(mStrokeColor);
    }

    @Override
    public void startEffect() {
        setVisibility(VISIBLE);
        setAlpha(mAlpha);

        // cancel ends the animator, so without removing listeners first the end listener would
        // call stopEffect and hide the view just made visible.
        if (mEffectAnimator != null && mEffectAnimator.isRunning()) {
            Log.i(TAG, " start Effect already running.");
            mEffectAnimator.removeAllListeners();
            mEffectAnimator.cancel();
            mEffectAnimator = null;
        }
        // The new run starts from section 1 with the initial head and tail, not the old run's
        // progress, also after a run that has ended.
        mPercent = 0f;
        mSection = SECTION_1;
        mPreStrokeVectorHead = START_LENGTH;
        mPreStrokeVectorTail = START_TAIL_POS;
        mPrePercent = 0f;

        mEffectAnimator = ValueAnimator.ofFloat(0f, 1f);
        mEffectAnimator.addUpdateListener((ValueAnimator animation) -> {
            mPercent = (float) animation.getAnimatedValue();
            invalidate();
        });
        mEffectAnimator.setDuration(TIME);
        mEffectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                stopEffect();
            }
        });

        // mPercent holds the interpolated value, so thresholds such as 0.29 and 0.51 refer to the
        // curved fraction, not to elapsed time.
        mEffectAnimator.setInterpolator(new PathInterpolator(0.55f, 0.8f, 0.45f, 0.15f));
        mEffectAnimator.start();
    }

    /**
     * Only hides the view; a running animator keeps updating mPercent.
     */
    @Override
    public void stopEffect() {
        setVisibility(GONE);
    }
}
