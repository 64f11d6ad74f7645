/*
 * Draws a red edge glow for 8.6 seconds. One gradient drawable is drawn along the left edge and
 * again, mirrored, along the right. Its height and width follow one envelope and its alpha follows
 * another. Progress comes from the vsync time passed to onAnimationDraw, measured from the first
 * frame seen. Both envelopes shape their rise and fall with the quartic ease-out curve.
 */
package com.torlerio.edgelighting.ui.widgets.miui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

import com.torlerio.edgelighting.R;

public class RedWaveDrawer implements NotificationAnimationView.AnimationDrawer {
    /**
     * Animation length in milliseconds.
     */
    public static final long DURATION = 8600;

    private Drawable mShaderDrawable;
    private NotificationAnimationView.AnimationDrawer.AnimationStateListener mAnimationStateListener;
    private boolean mRepeat = false;
    private QuartEaseOutInterpolator mQuartEaseOutInterpolator = new QuartEaseOutInterpolator();

    /**
     * -1 until the first frame, whose timestamp becomes time zero.
     */
    private long mStartFrameTime = -1;

	private int mDrawableWidth;

    //x(轴) 是时间 0-1；y(轴) 是 右侧边缘红光（高度）的长短
    private Interpolator mInterpolator = new CustomInterpolator();
    /**
     * Example: input 0.035 scales to 0.5 and eases to 0.9375. Input 0.56 gives (0.56 - 0.12) /
     * 0.88 = 0.5, so 1 - 0.9375 = 0.0625, and input 1 gives 0.
     */
    public class CustomInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            float finalVal = 1;

            if (Float.compare(input, 0.07f) < 0) {
                finalVal = input / 0.07f;
                finalVal = Math.max(0, Math.min(1, RedWaveDrawer.this.mQuartEaseOutInterpolator.getInterpolation(finalVal)));
            } else if (input >= 0.12f) {
                finalVal = (input - 0.12f) / 0.88f;
                finalVal = Math.max(0, Math.min(1, 1 - RedWaveDrawer.this.mQuartEaseOutInterpolator.getInterpolation(finalVal)));
            } else {
                finalVal = 1;
                finalVal = Math.max(0, Math.min(1, finalVal));
            }

            return finalVal;
        }
    }

    //x(轴) 是时间 0-1；y(轴) 是 右侧边缘红光（透明度）的深浅
    private Interpolator mAlphaInterpolator = new AlphaInterpolator();
    /**
     * Same shape with a longer hold: input 0.66 gives (0.66 - 0.32) / 0.68 = 0.5, so alpha drops
     * to 0.0625.
     */
    public class AlphaInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            float finalVal = 1;

            if (Float.compare(input, 0.07f) < 0) {
                finalVal = input / 0.07f;
                finalVal = Math.max(0, Math.min(1, RedWaveDrawer.this.mQuartEaseOutInterpolator.getInterpolation(finalVal)));
            } else if (input >= 0.32f) {
                finalVal = (input - 0.32f) / 0.68f;
                finalVal = Math.max(0, Math.min(1, 1 - RedWaveDrawer.this.mQuartEaseOutInterpolator.getInterpolation(finalVal)));
            } else {
                finalVal = 1;
                finalVal = Math.max(0, Math.min(1, finalVal));
            }

            return finalVal;
        }
    }

    public RedWaveDrawer(Context context) {
        mShaderDrawable = context.getResources().getDrawable(R.drawable.slide_red_shader);
        // The intrinsic width is read once, and the strip's width is scaled from it each frame.
        mDrawableWidth = mShaderDrawable.getIntrinsicWidth();
    }

	//更新 转场动画 左右两侧边缘渐变细红线的内容 => 按帧动画的效果
    protected void drawWaveLine(Canvas canvas, float perInterpolatorTime, float perAlphaTime) {
        //手机屏幕高度
        final int canvasHeight = canvas.getHeight();
		//手机屏幕宽度
        final int canvasWidth = canvas.getWidth();

        //保存目前的画资料
        canvas.save();
		//canvasHeight * (0.2f - perInterpolatorTime) / 2 则是上方或者下方空白的大小
		//底边则是屏幕高度减去下方空白的大小
        final float topSpace = canvasHeight * (0.2f - perInterpolatorTime) / 2;
        // Example with a 2400-pixel canvas: at factor 0 the strip spans 240 to 2160. At factor 1
        // topSpace is -960, so the strip spans -960 to 3360 and runs past both edges.
        final int yStart = (int) topSpace;
        // Width runs from 20% of the intrinsic width at factor 0 to 120% at factor 1.
        final int d_width = (int) (mDrawableWidth * (perInterpolatorTime + 0.2f));
        final int yEnd = (int) (canvasHeight - topSpace);
        mShaderDrawable.setBounds(
			//Drawable 数据的左边
			0,
			//Drawable 数据的顶边
			yStart,
			//Drawable 数据的右边
			d_width,
			//Drawable 数据的底边（手机屏幕减去下方空白的高度）
			yEnd
		);
		//更新 Drawable 数据的透明度
        mShaderDrawable.setAlpha((int) (255 * perAlphaTime));
		//绘制红线 Drawable
        mShaderDrawable.draw(canvas);
		//在 x 轴上把此 Canvas 平移到屏幕最右侧
        canvas.translate(canvasWidth, 0.0f);
		//以 x 轴 -1 倍来缩放此 Canvas
        canvas.scale(-1.0f, 1.0f);
		//在水平镜像后的 Canvas 上再次绘制此 Drawable
        mShaderDrawable.draw(canvas);
		//还原画笔数据
        canvas.restore();
    }

	//按帧执行该方法
    @Override
    public boolean onAnimationDraw(Canvas canvas, long frameTimeNanos) {
        float runPercent;
        // The first frame seen becomes time zero and is drawn at progress 0.
        if(mStartFrameTime == -1){
            mStartFrameTime = frameTimeNanos;
            runPercent = 0;
        } else {
			//计算当前运行比例 => DURATION = 8600
            runPercent = (frameTimeNanos - mStartFrameTime)/1000000f/DURATION;
        }
        // Example: 4.3 s after the first frame, (4.3e9 ns / 1e6) / 8600 = 0.5. Clamping holds all
        // later frames at 1.
        runPercent = Math.max(0, Math.min(1,runPercent));

		//绘制转场动画 两侧边缘渐变细红线
		//该动画有 8600ms 的执行时间
		//最底下 x(轴) 是时间 0-1；左侧 y(轴) 是 边缘红光（透明度）的深浅；右侧 y(轴) 是 边缘红光（高度）的长短；
		//名称 Interpolator：插补器，内插器，内插函数
		//mInterpolator: 前 7% 动画执行时间的高度由 0% 增至 100%，接下来 5% 动画执行时间高度保持 100%，最后 88% 动画执行时间的高度慢慢由 100% 减至 0%
		//mAlphaInterpolator：前 7% 动画执行时间的透明度由 0% 增至 100%，接下来 25% 动画执行时间透明度保持 100%，最后 68% 动画执行时间的透明度慢慢由 100% 减至 0%
		drawWaveLine(canvas, mInterpolator.getInterpolation(runPercent), mAlphaInterpolator.getInterpolation(runPercent));

        boolean result = false;
        // With repeat, clearing the start time makes the next frame begin again at 0. Otherwise
        // the listener is told on the frame that reaches 1.
        if(runPercent == 1){
            if(mRepeat){
                mStartFrameTime = -1;
                result = true;
            }else if (mAnimationStateListener != null) {
                mAnimationStateListener.onAnimationEnd();
            }
        }
        // A repeating run always continues. Otherwise drawing continues only while progress is
        // below 1, so the frame that reaches 1 returns false and the view stops.
        if(mRepeat){
            result = true;
        }else{
            result = result || runPercent < 1;
        }
        return result;
    }

    /**
     * There is no thread or bitmap queue here, so release has nothing to stop.
     */
    @Override
    public void release() {
    }

    public void setAnimationListener(NotificationAnimationView.AnimationDrawer.AnimationStateListener animationStateListener) {
        this.mAnimationStateListener = animationStateListener;
    }

    public void setRepeatMode(boolean repeat) {
        mRepeat = repeat;
    }

    @Override
    public long getDuration() {
        return DURATION;
    }
}
