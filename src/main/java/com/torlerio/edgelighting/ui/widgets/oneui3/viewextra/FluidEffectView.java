/*
 * Draws a glowing segment that travels around the view's border, over a dim outline of the same
 * shape. initStrokePath runs from onSizeChanged when the height changes. It builds three paths,
 * rectangular or with curved corners depending on Utils.isRectangleEdgeEffect(), and then setPaint
 * measures the right-hand path into mFullLength; both must run before onDraw. startEffect drives
 * mPercent from 0 to 1 in a repeating loop and invalidates each frame. onDraw turns mPercent into
 * a dash offset and into sweep-gradient stops, and stopEffect fades the view out and cancels the
 * loop.
 */
package com.torlerio.edgelighting.ui.widgets.oneui3.viewextra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.PathInterpolator;

import com.torlerio.edgelighting.ui.widgets.oneui3.utils.Utils;

/**
 * Screen size, stroke width, mPercent, mAlpha and the corner fields used throughout are not
 * declared here and come from AbsEffectView.
 */
public class FluidEffectView extends AbsEffectView {
    private Paint mRightStrokePaint;
    private Paint mLeftStrokePaint;
    private Paint mTestPaint;
    private Paint mBGPaint;
    private Path mRightStrokePath;
    private Path mLeftStrokePath;
    private Path mBgPath;
    private Path mTestPath;
    /**
     * Y coordinate on the left edge where the right path begins; onDraw compares dash offsets with
     * it to tell whether the segment is still on that first vertical run.
     */
    private float mStartY;
    private float mStartOffset;    //省略的直线部分长度
    private float mStrokeLength;    //绘制长度
    private float mFullLength;//路径长度
    /**
     * Corner radius actually used, after clamping to half the inner width and height; 0 in
     * rectangle mode.
     */
    private float finalRadius;
    private float mWidthMinusCorners; // mScreenWidth减两侧圆角

    private int mBgColor;
    /**
     * Eight colors matched one-to-one with the eight stops built in onDraw: four transparent, two
     * opaque, two transparent; setStrokeColor replaces them with the same layout in another hue.
     */
    private int mStrokeColors[] = new int[]{0x0082DAEC, 0x0082DAEC, 0x0082DAEC, 0x0082DAEC,
            0xFF82DAEC, 0xFF82DAEC, 0x0082DAEC, 0x0082DAEC};
    /**
     * Scales the dash offset in onDraw: at 1 the segment reaches the path end when mPercent hits
     * 1, while at 0.835 (rectangle mode) it stops at 83.5% of that travel.
     */
    private float mSpeedFactor = 1f;

    private ValueAnimator mEffectAnimator;
    /**
     * Last fade started by stopEffect; null until the first stop.
     */
    private ObjectAnimator mFadeAnimator;


    public FluidEffectView(Context context) {
        this(context, null);
    }

    public FluidEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mRightStrokePath = new Path();
        mLeftStrokePath = new Path();
        mBgPath = new Path();
        mTestPath = new Path();
        mRightStrokePaint = new Paint();
        mLeftStrokePaint = new Paint();
        mTestPaint = new Paint();
        mRightStrokePaint.setAntiAlias(true);
        mLeftStrokePaint.setAntiAlias(true);
        mBGPaint = new Paint();
        mBGPaint.setColor(mBgColor);
        mBGPaint.setStyle(Paint.Style.STROKE);
        mBGPaint.setAntiAlias(true);
        mBGPaint.setDither(true);
        mRightStrokePath.reset();
        mLeftStrokePath.reset();
        mBgPath.reset();
        mStartY = 0;
        // This assignment comes after the setColor call above, so mBGPaint gets a background color
        // only once setPaint or setStrokeColor sets it.
        mBgColor = 0x6982DAEC;
    }

    public void initRectangleStrokePath() {
        mRightStrokePath.reset();
        mLeftStrokePath.reset();
        mBgPath.reset();
        mSpeedFactor = 0.835f;
        // Inner width and height of the rectangle traced by the stroke's center line, half a
        // stroke in from each side, so the whole stroke stays inside the view.
        float straightLineLength = mScreenWidth - mStrokeWidth;
        float straightHeight = mScreenHeight - mStrokeWidth;
        finalRadius = 0f;
        mDeltaY = 0f;
        mStartOffset = mScreenHeight * 0.3f;
        mStrokeLength = mScreenWidth * 0.4f;
        // With a zero radius and zero mDeltaY this is a third of the stroke plus 30% of the
        // height; e.g. height 2000 and stroke 30 give 10 + 600 = 610.
        mStartY = mStrokeWidth / 3f + finalRadius + mDeltaY + mStartOffset;
        /**
         * 右侧路径
         * |----|
         * |    |
         * |____|
         *
         */
        {
            mRightStrokePath.moveTo(mStrokeWidth / 2, mStartY);
            // Climbs from mStartY to y = mStrokeWidth / 2, the top of the inner rectangle, before
            // turning along the top edge.
            mRightStrokePath.rLineTo(0, -mStartY + mStrokeWidth / 2f);
            mRightStrokePath.rLineTo(straightLineLength, 0);
            mRightStrokePath.rLineTo(0, straightHeight);
        }
        /**
         * 左侧路径
         *      |
         * |----|
         * |    |
         * |____|
         *
         */
        {
            // The left path is the right path rotated half a turn about the view center: it starts
            // on the right edge mStartY above the bottom, runs down, along the bottom and up the
            // left side.
            mLeftStrokePath.moveTo(mStrokeWidth / 2 + straightLineLength, mStrokeWidth / 2 + straightHeight - mStartY);
            mLeftStrokePath.rLineTo(0, mStartY);
            mLeftStrokePath.rLineTo(-straightLineLength, 0);
            mLeftStrokePath.rLineTo(0, -straightHeight);
        }

        /**
         * bg
         */
        {
            // Starts where the right path does but goes all the way round, so the dim frame shows
            // everywhere whatever the segment's position.
            mBgPath.moveTo(mStrokeWidth / 2, mStartY);
            mBgPath.rLineTo(0, -mStartY + mStrokeWidth / 2f);
            mBgPath.rLineTo(straightLineLength, 0);
            mBgPath.rLineTo(0, straightHeight);
            mBgPath.rLineTo(-straightLineLength, 0);
            mBgPath.rLineTo(0, -straightHeight);
        }

    }


    /**
     * 四段画曲线路径
     */
    private void initRoundStrokePath() {
        mRightStrokePath.reset();
        mLeftStrokePath.reset();
        mBgPath.reset();
        mSpeedFactor = 1f;
        //根据屏幕最小的一边，得到圆角的最大半径
        mRadius = (mScreenWidth > mScreenHeight ? mScreenHeight : mScreenWidth) / 2f;
        mRightStrokePath.setFillType(Path.FillType.EVEN_ODD);
        // E.g. a 1000-wide, 2000-high view gives mRadius 500, and a mRadiusWeight of 0.2 gives 100
        // before clamping.
        finalRadius = mRadiusWeight * mRadius;
        // Derived from the radius before the two checks below may shrink finalRadius.
        mDeltaY = 0.085f * finalRadius;
        //最小矩形的长、宽
        float straightLineLength = mScreenWidth - mStrokeWidth;
        float straightHeight = mScreenHeight - mStrokeWidth;
        if (finalRadius > straightLineLength / 2f) {
            finalRadius = straightLineLength / 2f;
        }
        if (finalRadius > straightHeight / 2f) {
            finalRadius = straightHeight / 2f;
        }

        //屏幕的宽减去两侧圆角,再减开始的项目
        mWidthMinusCorners = straightLineLength - (2 * finalRadius) - (2 * mDeltaX);

        float straightHeightMinusCorners = straightHeight - 2 * finalRadius - 2 * mDeltaY;
        // Control points of each corner's two cubic curves, all proportional to finalRadius so a
        // corner keeps its shape at any radius.
        mX1 = 0.025f * finalRadius;
        mX2 = 0.209876f * finalRadius;
        mX3 = 0.4444f * finalRadius;

        mY1 = 0.469f * finalRadius;
        mY2 = 0.74f * finalRadius;
        mY3 = 0.8765f * finalRadius;

        mSecX1 = 0.2716f * finalRadius;
        mSecX2 = 0.2963f * finalRadius;
        // Chosen so mX3 + mSecX3 = finalRadius + mDeltaX, so the two corner curves cover exactly
        // the horizontal span that mWidthMinusCorners leaves out on each side.
        mSecX3 = finalRadius + mDeltaX - mX3;

        mSecY1 = 0.1604f * finalRadius;
        mSecY2 = mSecY1;
        mSecY3 = 0.1975f * finalRadius;
        mStartOffset = (mScreenHeight * 0.3f);//省略上角直线部分的绘制
        mStrokeLength = mScreenWidth * 0.4f;
        mStartY = mStrokeWidth / 3f + finalRadius + mDeltaY + mStartOffset;
        /**
         * 右侧路径
         * |----| _|
         * |    |   \.
         * |____|    \_
         *
         */
        {
            /**
             * drawPath
             */
            mRightStrokePath.moveTo(mStrokeWidth / 2, mStartY);

            // Rises mStartOffset along the left edge to where the top-left corner begins.
            mRightStrokePath.rLineTo(0, -mStartOffset);

            mRightStrokePath.rCubicTo(mX1, -mY1, mX2, -mY2, mX3, -mY3);

            // With the previous curve, bends from the left edge onto the top edge.
            mRightStrokePath.rCubicTo(mSecX1, -mSecY1, mSecX2, -mSecY2, mSecX3, -mSecY3);

            mRightStrokePath.rLineTo(mWidthMinusCorners, 0);

            // The top-right corner replays the two curves in reverse order with rearranged control
            // points, mirroring the top-left corner so it turns down onto the right edge.
            mRightStrokePath.rCubicTo(mSecX3 - mSecX2, mSecY3 - mSecY2, mSecX3 - mSecX2, mSecY3 - mSecY2, mSecX3, mSecY3);

            mRightStrokePath.rCubicTo(mX3 - mX2, (mX3 - mX2) * 0.5f, mX3 - mX1, mY3 - mY1, mX3, mY3);

            // Runs down the right edge for the height left below the corner.
            mRightStrokePath.rLineTo(0, mScreenHeight - (mStartY - mStrokeWidth / 2));
        }

        {
            /**
             * drawPath
             *   _|
             *  \    .|
             *   \_    |
             */
            mLeftStrokePath.moveTo(mScreenWidth - mStrokeWidth / 2, mScreenHeight - mStartY);

            // Each step mirrors the right path with negated offsets, so the shape is the same
            // rotated half a turn.
            mLeftStrokePath.rLineTo(0, mStartOffset);

            mLeftStrokePath.rCubicTo(-mX1, mY1, -mX2, mY2, -mX3, mY3);

            mLeftStrokePath.rCubicTo(-mSecX1, mSecY1, -mSecX2, mSecY2, -mSecX3, mSecY3);

            mLeftStrokePath.rLineTo(-mWidthMinusCorners, 0);

            mLeftStrokePath.rCubicTo(-(mSecX3 - mSecX2), -(mSecY3 - mSecY2), -(mSecX3 - mSecX2), -(mSecY3 - mSecY2), -mSecX3, -mSecY3);

            mLeftStrokePath.rCubicTo(-(mX3 - mX2), -(mX3 - mX2) * 0.5f, -(mX3 - mX1), -(mY3 - mY1), -mX3, -mY3);

            mLeftStrokePath.rLineTo(0, mStartOffset + -straightHeightMinusCorners);
        }

        {
            /**
             * bg
             */
            mBgPath.moveTo(mStrokeWidth / 2, mStartY);

            mBgPath.rLineTo(0, -mStartOffset);

            mBgPath.rCubicTo(mX1, -mY1, mX2, -mY2, mX3, -mY3);
            mBgPath.rCubicTo(mSecX1, -mSecY1, mSecX2, -mSecY2, mSecX3, -mSecY3);

            mBgPath.rLineTo(mWidthMinusCorners, 0);

            mBgPath.rCubicTo(mSecX3 - mSecX2, mSecY3 - mSecY2, mSecX3 - mSecX2, mSecY3 - mSecY2, mSecX3, mSecY3);

            mBgPath.rCubicTo(mX3 - mX2, (mX3 - mX2) * 0.5f, mX3 - mX1, mY3 - mY1, mX3, mY3);

            // Descends the right edge; the curves and line after it trace the bottom corners and
            // bottom edge, and the last line climbs the left edge back toward the start.
            mBgPath.rLineTo(0, mStrokeWidth / 3f + straightHeightMinusCorners);

            mBgPath.rCubicTo(-mX1, mY1, -mX2, mY2, -mX3, mY3);
            mBgPath.rCubicTo(-mSecX1, mSecY1, -mSecX2, mSecY2, -mSecX3, mSecY3);

            mBgPath.rLineTo(-mWidthMinusCorners, 0);

            mBgPath.rCubicTo(-(mSecX3 - mSecX2), -(mSecY3 - mSecY2), -(mSecX3 - mSecX2), -(mSecY3 - mSecY2), -mSecX3, -mSecY3);

            mBgPath.rCubicTo(-(mX3 - mX2), -(mX3 - mX2) * 0.5f, -(mX3 - mX1), -(mY3 - mY1), -mX3, -mY3);

            mBgPath.rLineTo(0, -straightHeightMinusCorners + (finalRadius + mDeltaY));
        }


    }

    public void initStrokePath() {
        // Chosen afresh on each rebuild; setPaint must follow because it measures the newly built
        // right path.
        if (Utils.isRectangleEdgeEffect()) {
            initRectangleStrokePath();
        } else {
            initRoundStrokePath();
        }
        setPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Distance along each path at which the visible segment begins; e.g. mFullLength 3000,
        // mStrokeLength 400, mPercent 0.5 and mSpeedFactor 1 give 1300, so the segment spans 1300
        // to 1700.
        float offset = (mFullLength - mStrokeLength) * mPercent * mSpeedFactor;
        // One dash of mStrokeLength plus a gap, together mFullLength + offset; a phase of
        // mFullLength leaves exactly offset of gap at the path start, and the following gap runs
        // past the path's end.
        float intervals[] = new float[]{mStrokeLength, mFullLength + offset - mStrokeLength};
        DashPathEffect pathEffect = new DashPathEffect(intervals, mFullLength);

        float startPosition;
        float endPosition;

        // Branches on where the tail (offset) lies: past the top run onto the far side, along the
        // top, or still on the first run before mStartY. Each turns head and tail points into
        // angles about the view center with atan, divided by 2π (6.283185) into gradient
        // fractions; 3.141593 and 1.570796 are π and π/2.
        if (offset > mStartY + mScreenWidth) { //右上、右中、右下
            float halfWidth = mScreenWidth / 2f;
            // How far the tail has moved down the far side, after removing the first run, the top
            // width less the radius, and mDeltaY.
            float otherLength = offset;
            otherLength -= mScreenWidth - finalRadius;
            otherLength -= (mDeltaY);
            otherLength -= mStartY;
            if (otherLength > mScreenHeight / 2f) { //右中，右上
                otherLength -= mScreenHeight / 2;
                startPosition = (float) (((float) Math.atan((mStrokeLength - otherLength) / halfWidth) + 3.141593) / 6.283185);
                endPosition = (float) (((float) Math.atan((otherLength) / halfWidth) + 3.141593) / 6.283185);
            } else { //右中，右下 （以中心分两块）
                // How far above the view's horizontal center line the tail sits.
                float rh = (mScreenHeight / 2 - otherLength);
                double value;
                // Whether the head has crossed that center line, which flips the sign of its
                // vertical distance and so which side of π its angle falls on.
                if ((mStrokeLength + otherLength) > mScreenHeight / 2) {
                    value = (float) Math.atan((mStrokeLength - (rh)) / halfWidth) + 3.141593;
                } else {
                    value = 3.141593 - (float) Math.atan(((rh) - mStrokeLength) / halfWidth);
                }
                startPosition = (float) (value / 6.283185);

                value = 3.141593 - (float) Math.atan((rh) / halfWidth);
                endPosition = (float) (value / 6.283185);
            }
        } else if (offset > mStartY) { //右下、左下、左上
            float topLength = mScreenWidth - finalRadius;
            // The head (offset + mStrokeLength) past the top run means it has already turned onto
            // the far side.
            if (mStrokeLength + offset > mStartY + topLength) {
                startPosition = (float) ((3.141593 - (float) Math.atan((mScreenHeight / 2
                        - (mStrokeLength + offset - (mStartY + mScreenWidth))) / (mScreenWidth / 2)))
                        / 6.283185);
            } else {
                // Before the top's midpoint the head's angle is atan of the half height over the
                // remaining horizontal distance; past it, π/2 plus the angle of the overshoot.
                float headLength = mStrokeLength + offset - mStartY;
                float h = mScreenHeight / 2;
                if (headLength <= mScreenWidth / 2) {
                    startPosition = (float) Math.atan(h / (mScreenWidth / 2 - headLength)) / 6.283185f;
                } else {
                    startPosition = (float) (((float) Math.atan((headLength - mScreenWidth / 2) / h) + 1.570796) / 6.283185);
                }
            }

            float h = mScreenHeight / 2;
            float tailLength = offset - mStartY;
            float halfTopLength = topLength / 2f;
            // Same split for the tail, with half of the top length less the radius as the
            // midpoint.
            endPosition = (float) (tailLength <= halfTopLength
                    ? Math.atan(h / (halfTopLength - tailLength))
                    : (float) Math.atan((tailLength - halfTopLength) / h) + 1.570796) / 6.283185f;

        } else { //左下、左中、左上
            float h1, h2;
            float w1, w2;
            h1 = mScreenHeight / 2 - mStartY;
            // The whole segment is on the first run while offset + mStrokeLength <= mStartY;
            // otherwise the head has reached the top and w2 shrinks by how far it went along it.
            if (offset + mStrokeLength <= mStartY) {
                h2 = h1 + offset + mStrokeLength;
            } else {
                h2 = mScreenHeight / 2;
            }
            if ((offset + mStrokeLength <= mStartY)) {
                w2 = mScreenWidth / 2;
            } else {
                w2 = mScreenWidth / 2 - (mStrokeLength - (mStartY - offset));
            }

            w1 = mScreenWidth / 2;

            // E.g. width 1000, height 2000, mStartY 610, mStrokeLength 400 and offset 100 give h1
            // = 390, h2 = 890, w2 = 500, so end = atan(490/500)/2π ≈ 0.123 and start =
            // atan(890/500)/2π ≈ 0.169.
            endPosition = (float) (Math.atan((h1 + offset) / w1)) / 6.283185f;
            startPosition = (float) (Math.atan(h2 / w2)) / 6.283185f;
        }

        // Halfway between head and tail angles, where the fade toward the head begins.
        float secondLastStop = (startPosition + endPosition) / 2;

        // Transparent up to just before secondLastStop, ramping to fully opaque at startPosition +
        // 0.015 and dropping to transparent at that same stop, so the brightest point is the head
        // and the glow fades back toward the segment's middle.
        float posArray[] = new float[]{0, endPosition - 0.015f,
                endPosition - 0.015f, secondLastStop - 0.01275f, startPosition + 0.015f, startPosition + 0.015f, startPosition + 0.015f, 1};

        {
            // Rebuilt every frame because the stops move with mPercent; both are centered on the
            // view.
            SweepGradient sweepGradient1 = new SweepGradient(mScreenWidth / 2, mScreenHeight / 2, mStrokeColors, posArray);
            Matrix sweepMatrix1 = new Matrix();
            sweepGradient1.getLocalMatrix(sweepMatrix1);
            // Gives the two gradients a half-turn difference, matching the half-turn symmetry
            // between the right and left paths.
            sweepMatrix1.postRotate(-180f, mScreenWidth / 2, mScreenHeight / 2);
            sweepGradient1.setLocalMatrix(sweepMatrix1);
            mRightStrokePaint.setShader(sweepGradient1);
            mTestPaint.setShader(sweepGradient1);
        }
        {
            Matrix sweepMatrix2 = new Matrix();
            SweepGradient sweepGradient2 = new SweepGradient(mScreenWidth / 2, mScreenHeight / 2, mStrokeColors, posArray);
            sweepGradient2.getLocalMatrix(sweepMatrix2);
            sweepMatrix2.postRotate(0f, mScreenWidth / 2, mScreenHeight / 2);
            sweepGradient2.setLocalMatrix(sweepMatrix2);
            mLeftStrokePaint.setShader(sweepGradient2);
        }


        // One shared dash effect, so each path shows its segment at the same distance along
        // itself.
        mRightStrokePaint.setPathEffect(pathEffect);
        mLeftStrokePaint.setPathEffect(pathEffect);
        // Background first so both segments draw over it.
        canvas.drawPath(mBgPath, mBGPaint);
        canvas.drawPath(mRightStrokePath, mRightStrokePaint);
        canvas.drawPath(mLeftStrokePath, mLeftStrokePaint);
    }

    @Override
    public void onPauseEffect() {
        // Needs startEffect to have run, since mEffectAnimator is only created there.
        mEffectAnimator.pause();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Paths are rebuilt only on a height change; a width-only change keeps the current paths.
        if (oldh != h) {
            initStrokePath();
        }
    }

    private void setPaint() {
        PathMeasure pathMeasure = new PathMeasure(mRightStrokePath, false);
        mRightStrokePaint.setStyle(Paint.Style.STROKE);
        mRightStrokePaint.setStrokeWidth(mStrokeWidth);
        mRightStrokePaint.setDither(true);
        mRightStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        mLeftStrokePaint.setStyle(Paint.Style.STROKE);
        mLeftStrokePaint.setStrokeWidth(mStrokeWidth);
        mLeftStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        mBGPaint.setColor(mBgColor);
        mBGPaint.setStrokeWidth(mStrokeWidth);
        // Taken from the right path alone and used by onDraw as the dash length for both stroke
        // paths.
        mFullLength = pathMeasure.getLength();
        mTestPath.addRect(0, 0, mScreenWidth, mScreenHeight, Path.Direction.CCW);
    }


    @Override
    public void setStrokeColor(int[] strokeColor) {
        super.setStrokeColor(strokeColor);
        // Only the first color is used and its alpha is replaced; the array needs at least one
        // element.
        int baseColor = strokeColor[0];
        int red = Color.red(baseColor);
        int green = Color.green(baseColor);
        int blue = Color.blue(baseColor);
        // 0.3 × 255 = 76.5, truncated to alpha 76 for the background outline.
        mBgColor = Color.argb((int)(0.3f * 255), red, green, blue);
        int alphaColor = Color.argb(255, red, green, blue);
        int transColor = Color.argb(0, red, green, blue);
        mBGPaint.setColor(mBgColor);
        // Takes effect on the next frame, since onDraw builds its gradients from this array each
        // time.
        mStrokeColors = new int[]{transColor, transColor, transColor, transColor, alphaColor, alphaColor, transColor, transColor,};
    }

    @Override
    public void startEffect() {
        setVisibility(VISIBLE);
        // A fade still running from stopEffect would take the alpha set here back to 0.
        if (mFadeAnimator != null) {
            mFadeAnimator.cancel();
        }
        setAlpha(mAlpha);
        // Listeners go before cancel because cancelling fires onAnimationEnd, whose listener would
        // call stopEffect and fade out the effect being restarted.
        if (mEffectAnimator != null && mEffectAnimator.isRunning()) {
            mEffectAnimator.removeAllListeners();
            mEffectAnimator.cancel();
            mEffectAnimator = null;
            mPercent = 0;
        }

        mEffectAnimator = ValueAnimator.ofFloat(0f, 1f);
        mEffectAnimator.addUpdateListener(animation -> {
            mPercent = (float) animation.getAnimatedValue();
            invalidate();
        });
        // Never ends by itself, so the end listener below runs only when the animation is
        // cancelled or ended from outside.
        mEffectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // One full sweep every 3.5 seconds.
        mEffectAnimator.setDuration(3500L);
        // Both control points lie on the diagonal, so this curve maps elapsed time to progress
        // linearly.
        mEffectAnimator.setInterpolator(new PathInterpolator(0.17f, 0.17f, 0.83f, 0.83f));
        mEffectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                stopEffect();
            }
        });
        mEffectAnimator.start();
    }

    @Override
    public void stopEffect() {
        // Fades alpha and stops mEffectAnimator, whose end listener is removed first so that it
        // does not call this again; visibility is left as is.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 0f);
        // Half-second fade from the current alpha to 0.
        animator.setDuration(500L);
        animator.start();
        mFadeAnimator = animator;
        // Null when stopEffect runs before any startEffect.
        if (mEffectAnimator != null) {
            mEffectAnimator.removeAllListeners();
            mEffectAnimator.cancel();
        }
    }
}
