/*
 * Plays a frame-by-frame animation from the drawable resource ids given to setFrameArray.
 * startAnimation launches a background HandlerThread whose DecodeTask decodes one frame per run
 * and reposts itself. It puts the bitmaps into a four-slot blocking queue that stalls the decoder
 * when full. On each vsync, onAnimationDraw peeks that queue, swaps in the next frame once 31 ms
 * have passed, and draws it fit-centered. Displaced bitmaps go into a two-slot queue that the
 * decoder reuses as decode targets. release stops the thread and recycles the queued and current
 * bitmaps.
 */
package com.torlerio.edgelighting.ui.widgets.miui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class NotificationFrameAnimationDrawer implements NotificationAnimationView.AnimationDrawer {
    /**
     * Decoded frames waiting for display. put blocks when four are pending, so the decoder runs at
     * most four frames ahead of the screen.
     */
    private final BlockingQueue<BitmapInfo> mBitmapQueue = new ArrayBlockingQueue<>(4);
    /**
     * Bitmaps displaced from the screen, kept for reuse as decode targets. Both threads use it,
     * and the queue does its own locking.
     */
    private final Queue<Bitmap> mRecycleBitmapQueue = new ArrayBlockingQueue<>(2, true);
    private final Context mContext;
    private DecodeTask mDecodeTask;
    private final Object mHandlerLock = new Object();
    private BitmapInfo mDrawingBitmapInfo;
    private Paint mPaint;
    private Matrix mMatrix;
    private Handler mDecodeHandler;
    private HandlerThread mDecodeThread;
    private int[] mResArray;
    /**
     * Time of the last frame swap in nanoseconds. -1 means no frame has been shown yet, so the
     * next decoded frame appears at once; once it is set, mDrawingBitmapInfo is non-null.
     */
    private long mLastFrameTime = -1;
    /**
     * Milliseconds each frame stays on screen.
     */
    private int mFrameInterval = 31;
    private boolean mRepeatMode;
    private NotificationAnimationView.AnimationDrawer.AnimationStateListener mListener;

    class DecodeTask implements Runnable {
        private final int[] mAnimRes;
        private volatile boolean mDecoding = false;
        private volatile int mCurrentPosition;

        private DecodeTask(int[] animRes, int startPosition) {
            this.mAnimRes = animRes;
            this.mCurrentPosition = startPosition % animRes.length;
        }

        private void setDecoding(boolean decoding) {
            this.mDecoding = decoding;
        }

        /**
         * True for an empty array, a cleared flag, or an index past the last frame. In repeat mode
         * the index wraps to 0 before the second check, so a repeating run ends only when the flag
         * is cleared.
         */
        private boolean shouldFinish() {
            return this.mAnimRes.length == 0 || !this.mDecoding || this.mCurrentPosition >= this.mAnimRes.length;
        }

        public void run() {
            if (shouldFinish()) {
                setDecoding(false);
                return;
            }

            Bitmap decodeBitmap = decodeBitmap(mAnimRes[mCurrentPosition]);
            decodeBitmap.prepareToDraw();
            // Marks the last frame so the UI thread can tell when a non-repeating run is over.
            boolean atEnd = mCurrentPosition >= mAnimRes.length - 1;
            try {
                // put blocks while the queue is full. If it throws, the index is not advanced, and
                // the same frame is decoded on the next run.
                mBitmapQueue.put(new BitmapInfo(decodeBitmap, mCurrentPosition, atEnd));
                mCurrentPosition++;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mRepeatMode && mCurrentPosition >= mAnimRes.length) {
                mCurrentPosition = 0;
            }
            if (shouldFinish()) {
                setDecoding(false);
                return;
            }

            // The task reposts itself under the lock, so once release has nulled the handler it
            // stops scheduling further runs.
            synchronized (mHandlerLock) {
                if (mDecodeHandler != null) {
                    mDecodeHandler.post(this);
                }
            }
        }
    }

    class BitmapInfo {
        private final boolean isEnd;
        private final Bitmap mBitmap;
        private final int mPosition;

        public BitmapInfo(Bitmap bitmap, int position, boolean atEnd) {
            this.mBitmap = bitmap;
            this.mPosition = position;
            this.isEnd = atEnd;
        }
    }

    public NotificationFrameAnimationDrawer(Context context) {
        this.mContext = context;
        this.mPaint = new Paint();
        this.mMatrix = new Matrix();
    }

    private Bitmap decodeBitmap(int res) {
        Bitmap bitmap = null;
        Bitmap recycle = null;
        try {
            // A bitmap is reused only when two are waiting, and the queue hands out the older one.
            if (this.mRecycleBitmapQueue.size() >= 2) {
                recycle = this.mRecycleBitmapQueue.poll();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inMutable is required for inBitmap reuse. inSampleSize 2 halves both dimensions, so
            // a 1080x2400 resource decodes to 540x1200.
            options.inMutable = true;
            options.inSampleSize = 2;
            options.inBitmap = recycle;
            bitmap = BitmapFactory.decodeResource(this.mContext.getResources(), res, options);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    private void dequeueBitmap(BitmapInfo nextBitmapInfo, long frameTimeNanos) {
        if (this.mDrawingBitmapInfo != null) {
            try {
                // The outgoing bitmap goes to the reuse queue, or is recycled when two are already
                // waiting there.
                if (!this.mRecycleBitmapQueue.offer(this.mDrawingBitmapInfo.mBitmap)) {
                    this.mDrawingBitmapInfo.mBitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.mDrawingBitmapInfo = nextBitmapInfo;
        // Removes the entry peeked in onAnimationDraw; the decoder only adds entries, so the head
        // is still that one.
        this.mBitmapQueue.poll();
        this.mLastFrameTime = frameTimeNanos;
    }

    private void drawBitmap(Canvas canvas, Bitmap bitmap, Paint paint, Matrix matrix) {
        if (canvas != null && bitmap != null && !bitmap.isRecycled()) {
            matrix.reset();

            int bw = bitmap.getWidth();
            int vw = canvas.getWidth();
            int bh = bitmap.getHeight();
            int vh = canvas.getHeight();

            // Translating by half the size difference centers the bitmap. Scaling about the canvas
            // center by the smaller ratio then fits it without cropping. Example: a 540x1200
            // bitmap on a 1080x2400 canvas shifts by (270, 600) and scales by 2.
            float dx = Math.round((vw - bw) * 0.5f);
            float dy = Math.round((vh - bh) * 0.5f);
            float scale = Math.min(vw * 1.0f / bw, vh * 1.0f / bh);

            matrix.postTranslate(dx, dy);
            matrix.postScale(scale, scale, vw / 2.0f, vh / 2.0f);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    public long getDuration() {
        // Frame count times the 31 ms interval, so 60 frames give 1860 ms; 0 before setFrameArray.
        return mResArray == null ? 0 : (long) mResArray.length * mFrameInterval;
    }

    public boolean onAnimationDraw(Canvas canvas, long frameTimeNanos) {
        BitmapInfo bitmapInfo = this.mBitmapQueue.peek();
        if (bitmapInfo != null) {
            // The first frame after a start is shown at once, and later ones wait at least 31 ms.
            // On a 60 Hz display (about 16.7 ms per vsync), frames therefore advance every second
            // vsync.
            if (mLastFrameTime == -1) {
                dequeueBitmap(bitmapInfo, frameTimeNanos);
            } else if (frameTimeNanos - mLastFrameTime >= ((long) mFrameInterval) * 1000000) {
                dequeueBitmap(bitmapInfo, frameTimeNanos);
            }

            // Not null here: either a frame was just dequeued, or mLastFrameTime was set by an
            // earlier dequeue.
            drawBitmap(canvas, mDrawingBitmapInfo.mBitmap, mPaint, mMatrix);

            // Without repeat, showing the last frame notifies the listener and returns false,
            // which makes the view stop and release this drawer.
            if (mDrawingBitmapInfo.isEnd && mListener != null && !this.mRepeatMode) {
                mListener.onAnimationEnd();
            }
            return this.mRepeatMode || !mDrawingBitmapInfo.isEnd;
        }

        // No new frame is decoded yet: redraw the current one, if any, and keep the view running.
        if (mDrawingBitmapInfo != null) {
            drawBitmap(canvas, mDrawingBitmapInfo.mBitmap, mPaint, mMatrix);
        }
        return true;
    }

    private void prepareDecodeThread() {
        // The thread and its handler are created once and reused across starts until release tears
        // them down.
        if (mDecodeThread == null) {
            mDecodeThread = new HandlerThread("aod_frame_animation");
            mDecodeThread.start();
        }

        synchronized (mHandlerLock) {
            if (mDecodeHandler == null) {
                mDecodeHandler = new Handler(mDecodeThread.getLooper());
            }
        }
    }

    public void release() {
        if (mDecodeTask != null) {
            // Decoding is flagged off and pending runs are removed before the queues are drained,
            // so the decoder schedules no further frames.
            mDecodeTask.setDecoding(false);
            this.mDecodeTask = null;
        }

        synchronized (mHandlerLock) {
            if (mDecodeHandler != null) {
                mDecodeHandler.removeCallbacksAndMessages(null);
                this.mDecodeHandler = null;
            }
        }

        if (mDecodeThread != null) {
            mDecodeThread.quit();
            mDecodeThread = null;
        }

        if (!mBitmapQueue.isEmpty()) {
            while (true) {
                BitmapInfo info = mBitmapQueue.poll();
                if (info == null) {
                    break;
                }
                if (info.mBitmap != null && !info.mBitmap.isRecycled()) {
                    info.mBitmap.recycle();
                }
            }
        }

        if (!mRecycleBitmapQueue.isEmpty()) {
            while (true) {
                Bitmap bitmap = mRecycleBitmapQueue.poll();
                if (bitmap == null) {
                    break;
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        // The bitmap on screen is recycled too; drawBitmap skips recycled bitmaps, so nothing more
        // is drawn after release.
        if (mDrawingBitmapInfo != null && mDrawingBitmapInfo.mBitmap != null && !mDrawingBitmapInfo.mBitmap.isRecycled()) {
            mDrawingBitmapInfo.mBitmap.recycle();
        }
        setAnimationListener(null);
    }

    public void setAnimationListener(NotificationAnimationView.AnimationDrawer.AnimationStateListener animationStateListener) {
        this.mListener = animationStateListener;
    }

    public void setFrameArray(int[] ids) {
        this.mResArray = ids;
    }

    public void setRepeatMode(boolean repeat) {
        this.mRepeatMode = repeat;
    }

    public void startAnimation() {
        // Nothing starts until a frame array has been set.
        if (this.mResArray != null) {
            mLastFrameTime = -1;
            // Dropping old frames and resetting mLastFrameTime makes the first newly decoded frame
            // appear immediately.
            mBitmapQueue.clear();
            prepareDecodeThread();
            mDecodeTask = new DecodeTask(mResArray, 0);
            mDecodeTask.setDecoding(true);
            mDecodeHandler.post(mDecodeTask);
        }
    }
}
