/*
 * Draws bitmaps handed to it onto its own surface. The surface callbacks flip a ready flag that
 * drawBitmap checks. surfaceCreated resets the current turn to the initial one, so a turn set
 * before the surface existed is replaced when it appears. drawBitmap locks the canvas, fits and
 * centres the frame with one matrix, turns it if needed, and posts it. A frame that is drawn is
 * recycled, so callers must not use it afterwards.
 */
package com.mitabex.skydrone.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mitabex.skydrone.utils.Dbug;

/**
 * 分屏模式下 H.264 码流的第二个画面：绘制从播放器复制出来的帧
 */
public class H264View extends SurfaceView implements SurfaceHolder.Callback {
    private static final String tag = H264View.class.getSimpleName();

    private final Matrix mMatrix = new Matrix();
    private volatile boolean isSurfaceReady = false;
    private boolean isInitTurnBitmap = false;
    private volatile boolean isTurnBitmap = false;

    public H264View(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * The turn a new surface starts with; setTurnBitmap changes the current one.
     */
    public void setInitTurnBitmap(boolean isTurnBitmap) {
        this.isInitTurnBitmap = isTurnBitmap;
    }

    public void setTurnBitmap(boolean isTurnBitmap) {
        this.isTurnBitmap = isTurnBitmap;
    }

    /**
     * Draws the frame fitted and centred, turned 180 degrees if set, then recycles it. Frames
     * arriving without a surface are dropped.
     */
    public void drawBitmap(Bitmap bitmap) {
        if (bitmap == null || !isSurfaceReady) {
            return;
        }
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            // The smaller ratio keeps the whole frame visible: a 640x480 frame on a 1280x720
            // canvas gives min(2, 1.5) = 1.5, so it is drawn 960x720 with 160 px black bars left
            // and right.
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            // setScale replaces the whole matrix, so no transform from the previous frame carries
            // over.
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
            if (isTurnBitmap) {
                // Rotating about the canvas centre after centring keeps the frame in the same
                // place, upside down.
                mMatrix.postRotate(180, width / 2f, height / 2f);
            }
            // The canvas is filled black first so the bars do not show an earlier frame.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, mMatrix, null);
        } finally {
            // Posting in finally means the surface is never left locked, even if drawing throws.
            holder.unlockCanvasAndPost(canvas);
        }
        // Only drawn frames are recycled; frames dropped by the early returns are left to the
        // caller.
        bitmap.recycle();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Dbug.i(tag, "surfaceCreated");
        isTurnBitmap = isInitTurnBitmap;
        isSurfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Dbug.i(tag, "surfaceDestroyed");
        isSurfaceReady = false;
    }
}
