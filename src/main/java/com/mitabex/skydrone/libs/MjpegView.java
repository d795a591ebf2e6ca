/*
 * Shows a stream of JPEG frames on a SurfaceView and, while a VideoModel reports recording, also
 * turns each frame into YUV data for an encoder; it keeps a separate AudioTrack playback thread as
 * well. Frames enter through drawBitmap and go to a VideoThread that surfaceCreated builds and
 * starts. That thread decodes each frame and can turn it 180 degrees, play a shrink-and-spin
 * animation, crop or scale it to a target size, and save a snapshot. It then draws the frame into
 * the rect from resizeRect. YUV encoding runs on a thread pool, and a Timer pushes the latest YUV
 * buffer to the model at the set fps. Most setters forward to the current VideoThread and do
 * nothing while it is null, so they only take effect between surfaceCreated and surfaceDestroyed.
 */
package com.mitabex.skydrone.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mitabex.skydrone.models.VideoModel;
import com.mitabex.skydrone.tools.IConstants;
import com.mitabex.skydrone.tools.ScanFilesHelper;
import com.mitabex.skydrone.utils.AppUtils;
import com.mitabex.skydrone.utils.BitmapUtil;
import com.mitabex.skydrone.utils.Dbug;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String tag = MjpegView.class.getSimpleName();
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; drawBitmap drops every frame while it
     * is false.
     */
    private boolean surfaceDone = false;

    /**
     * Static, so every init() call replaces the options that all instances decode with.
     */
    private static BitmapFactory.Options bitmapOptions;

    /**
     * Starting frame size for a new VideoThread, and what the size getters report when there is no
     * thread; release() resets it.
     */
    private int mJpegWidth = 640;
    private int mJpegHeight = 480;
    /**
     * Read only when a VideoThread is constructed; setTurnBitmap changes the running thread
     * instead.
     */
    private boolean initIsTurnBitmap = false;

    /**
     * Kept here so that a VideoThread created later starts with the last chosen target size.
     */
    private int fakeResolutionType = 0;

    public void setSetResolution(boolean setResolution) {

        if (mVideoThread != null) {
            mVideoThread.setSetResolution(setResolution);
        }
    }

    /**
     * Entry point for the producer: frames are ignored before the surface exists, after it is
     * destroyed, and when null.
     */
    public void drawBitmap(byte jpegData[]) {
        if (surfaceDone == false) {
            return;
        }

        if (mVideoThread != null && jpegData != null) {
            mVideoThread.addData(jpegData);
        }

    }

    public void setFakeResolution(int fakeResolutionType) {
        this.fakeResolutionType = fakeResolutionType;
        if (mVideoThread != null) {
            mVideoThread.setFakeResolution(fakeResolutionType);
        }
    }


    /**
     * Before the first decoded frame this is the constructor width (640 after release). After that
     * it is the decoded width, or the target width such as 1280 once recording with a target size.
     */
    public int getContrastCompressWidth() {
        return mVideoThread != null ? mVideoThread.getjWidth() : mJpegWidth;
    }

    public int getContrastCompressHeight() {
        return mVideoThread != null ? mVideoThread.getjHeight() : mJpegHeight;
    }

    public void setInitTurnBitmap(boolean isTurnBitmap) {
        this.initIsTurnBitmap = isTurnBitmap;
    }


    public void setTurnBitmap(boolean isTurnBitmap) {
        if (mVideoThread != null) {
            mVideoThread.setTurnBitmap(isTurnBitmap);
        }
    }

    public void setModel(VideoModel videoModel) {
        if (mVideoThread != null) {
            mVideoThread.setModel(videoModel);
        }
    }

    public void setFps(int fps) {
        if (mVideoThread != null) {
            mVideoThread.setFps(fps);
        }
    }

    public boolean getTurnBitmap() {
        return mVideoThread != null && mVideoThread.isTurnBitmap;
    }

    /**
     * Only sets a flag: the file is written on the video thread when the next frame is processed,
     * so nothing is saved if no further frame arrives.
     */
    public void savePicture(String photoPath, ScanFilesHelper scanFilesHelper) {
        if (mVideoThread != null) {
            mVideoThread.savePicture(photoPath, scanFilesHelper);
        }
    }

    public void setRotate() {
        if (mVideoThread != null) {
            mVideoThread.setRotate();
        }
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MjpegView(Context context) {
        super(context);
        init();
    }

    private void init() {
        Dbug.i(tag, "init.........................");
        getHolder().addCallback(this);
        setFocusable(true);
        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapOptions.inPurgeable = true;
    }



    /**
     * Stops both threads and drops them so that the next surfaceCreated builds new ones, because a
     * finished Thread cannot be started again. The default size is restored so the new thread
     * starts from 640x480.
     */
    public void release() {
        mJpegWidth = 640;
        mJpegHeight = 480;

        if (mAudioThread != null) {
            mAudioThread.stopRunning();
            mAudioThread = null;
        }
        if (mVideoThread != null) {
            mVideoThread.stopRunning();
            mVideoThread = null;
        }
        if (getHolder() !=null && getHolder().getSurface() !=null){
            getHolder().getSurface().release();
        }
    }

    /**
     * A thread is created only when none exists and started only in state NEW, so a repeated
     * callback does not start a thread twice.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceDone = true;
        Dbug.e(tag, "surfaceCreated-----------------------" + "mJpegWidth=" + mJpegWidth + " ,mJpegHeight = " + mJpegHeight);

        if (mVideoThread == null) {
            mVideoThread = new VideoThread(holder, mJpegWidth, mJpegHeight, initIsTurnBitmap);
        }

        if (mVideoThread.getState() == Thread.State.NEW) {
            mVideoThread.start();
        }

        if (mAudioThread == null) {
            mAudioThread = new AudioThread();
        }

        if (mAudioThread.getState() == Thread.State.NEW) {
            mAudioThread.start();
        }
    }


    /**
     * The reported size feeds resizeRect; until this runs the display size is 0x0.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Dbug.i(tag, "surfaceChanged--------------"
                + "w=" + width + ", h=" + height
                + ", width=" + getWidth()
                + ", height=" + getHeight()
                + ", surfaceDone=" + surfaceDone);
        if (mVideoThread != null) {
            mVideoThread.setSurfaceSize(width, height);
        }


    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Dbug.w(tag, "surfaceDestroyed------------------------"
                + "surfaceDone=" + surfaceDone);
        surfaceDone = false;
        release();
    }

    /**
     * Consumer of the frame queue: it holds the queue's monitor for its whole loop and releases it
     * only inside wait().
     */
    private class VideoThread extends Thread {
        // true from the start, so a stopRunning before run() begins is not undone
        private boolean isVideoThreadRunning = true; // 此线程在不停的读数据

        /**
         * Capacity 5, but addData trims it to at most 4 frames so that put does not block the
         * producer.
         */
        private final LinkedBlockingQueue<byte[]> mBufList = new LinkedBlockingQueue<>(5);
        private WeakReference<SurfaceHolder> mWeakRefSurfaceHolder;
        /**
         * Size of recorded frames; the encode tasks read it to size their YUV buffers.
         */
        private int jWidth, jHeight;
        private int dispWidth, dispHeight;
        /**
         * Volatile so that the producer's thread sees when the consumer may be parked in wait().
         */
        private volatile boolean isWaiting = false;
        private boolean isOptimize = false;
        private boolean isTurnBitmap = false;
        /**
         * Latest encoded frame: written by pool tasks and read by the timer thread.
         */
        private byte[] yuvFrame;

        private int fps;
        private Timer timer;

        private VideoModel videoModel;
        private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
        /**
         * Start and finish tickets for encode tasks; they let a task detect that a task started
         * after it finished first.
         */
        private final AtomicInteger encodeTime = new AtomicInteger(1);
        private final AtomicInteger encodeEnd = new AtomicInteger(1);
        private int[] argb;
        private int fakeResolution = 0;
        /**
         * While false, the next decoded frame's size is adopted as jWidth and jHeight.
         */
        private boolean isSetResolution = false;
        private boolean isSavePicture = false;
        private boolean isSetRotate = false;
        private boolean isRotate = false;
        /**
         * Current scale of the rotate animation; 1 means no change.
         */
        private float scaleRotate = 1f;
        private String photoPath = "";
        private ScanFilesHelper scanFilesHelper;

        void setRotate() {
            isSetRotate = true;
        }

        void savePicture(String photoPath, ScanFilesHelper scanFilesHelper) {
            this.photoPath = photoPath;
            this.scanFilesHelper = scanFilesHelper;
            isSavePicture = true;
        }


        void setFakeResolution(int fakeResolutionType) {
            this.fakeResolution = fakeResolutionType;
        }

        void setSetResolution(boolean setResolution) {
            isSetResolution = setResolution;
        }

        int getjWidth() {
            return jWidth;
        }

        int getjHeight() {
            return jHeight;
        }

        void setTurnBitmap(boolean isTurnBitmap) {
            this.isTurnBitmap = isTurnBitmap;
        }

        /**
         * Example: with 4 frames queued, remainingCapacity is 1, so the oldest is polled and the
         * new frame makes 4 again; with 3 queued it is simply added. The notify waits for the
         * monitor, which run() gives up only inside wait(), so the wakeup reaches a waiting
         * consumer.
         */
        void addData(byte[] bytes) {
            isOptimize = true;
            if (mBufList.remainingCapacity() <= 1) {
                mBufList.poll();
            }
            try {
                mBufList.put(bytes);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (isWaiting) {
                synchronized (mBufList) {
                    mBufList.notify();
                }
            }
        }

        /**
         * Clears the queue and wakes a waiting run(); the continue after wait() then re-checks the
         * flag and leaves the loop.
         */
        void stopRunning() {
            isVideoThreadRunning = false;
            synchronized (mBufList) {
                mBufList.notify();
                mBufList.clear();
            }

        }

        VideoThread(SurfaceHolder sh, int width, int height, boolean isTurnBitmap) {
            Dbug.e(tag,
                    "==== VideoThread onCreate ====" + "jpegWidth : " + width + " ,jpegHeight = " + height);
            jWidth = width;
            jHeight = height;
            mWeakRefSurfaceHolder = new WeakReference<>(sh);
            setTurnBitmap(isTurnBitmap);
            fakeResolution = fakeResolutionType;
        }

        void setSurfaceSize(int width, int height) {
            dispWidth = width;
            dispHeight = height;
        }

        void setModel(VideoModel videoModel) {
            this.videoModel = videoModel;
        }

        void setFps(int fps) {
            this.fps = fps;
        }

        /**
         * Started once per recording, with the first push after 100 ms and then every 1000/fps ms
         * (for example 33 ms at 30 fps). It sends whatever yuvFrame holds, so frames repeat when
         * encoding lags. An fps of 0 means no timer.
         */
        void openTimer() {
            if (timer == null && this.fps != 0) {
                Dbug.e("fps=", this.fps + "");
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        if (yuvFrame != null && yuvFrame.length != 0) {
                            videoModel.offerEncoder(yuvFrame);
                        }
                    }
                }, 100l, 1000 / this.fps);

            }
        }

        /**
         * Called for every frame processed while not recording and when the thread ends.
         */
        void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }


        // 横屏铺满；竖屏按画面比例居中
        private Rect resizeRect(int width, int height) {

            if (dispWidth > dispHeight) {
                return new Rect(0, 0, dispWidth, dispHeight);
            }

            int disp_width = dispWidth;
            int disp_height = dispHeight;
            float scale = (float) width / height;
            int w = (int) (disp_width / scale);
            // The frame is relatively narrower than the display here, so the height is limited to
            // the display's height and the width is scaled down.
            if (w > disp_height) {
                w = disp_height;
                disp_width = (int) (disp_height * scale);
            } else {
                disp_height = w;
            }
            int left = dispWidth / 2 - disp_width / 2;
            int top = dispHeight / 2 - disp_height / 2;

            return new Rect(left, top, left + disp_width, top + disp_height);
        }

        @Override
        public void run() {
            super.run();
            synchronized (mBufList) {
                while (isVideoThreadRunning) {
                    // Raised before the check, so a frame queued after it is notified.
                    isWaiting = true;
                    // Setting isWaiting before this check means a frame added after the check
                    // still triggers a notify; continue re-tests the running flag after a wakeup.
                    if (mBufList.isEmpty()) {
                        try {
                            mBufList.wait();
                            continue;
                        } catch (InterruptedException e) {
                            // continue to run
                            e.printStackTrace();
                            continue;
                        }
                    }

                    isWaiting = false;

                    byte[] jpegData = mBufList.remove();
                    Bitmap bitmap;
                    Canvas canvas = null;
                    // Null once the holder has been collected; the frame is then still processed
                    // but not drawn.
                    SurfaceHolder sh = mWeakRefSurfaceHolder.get();

                    if (isOptimize) {
                        bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, bitmapOptions);
                    } else {
                        bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                    }

                    if (bitmap != null) {
                        Dbug.i(tag, "Bitmap size : width :" + bitmap.getWidth() + "height :" + bitmap.getHeight());
                    }
                    if (isTurnBitmap) {
                        bitmap = AppUtils.rotateBitmap(180, bitmap);
                    }

                    // A frame that does not decode is dropped with nothing drawn, recorded or
                    // saved.
                    if (bitmap == null) {
                        Dbug.e(tag, "bitmap is null. data size=" + jpegData.length);
                        continue;
                    }

                    if (isSetResolution == false) {
                        jWidth = bitmap.getWidth();
                        jHeight = bitmap.getHeight();
                        isSetResolution = true;
                    }

                    // Each frame changes the scale by 0.025. Going from 1 down to about 0.1 takes
                    // roughly 36 frames, and growing back to 0.9 takes roughly 32. The rotation is
                    // 360*(1-scale) degrees, for example 180 at scale 0.5, and it is skipped below
                    // 0.11.
                    if (isSetRotate) {
                        if (isRotate) {
                            scaleRotate = (float) (scaleRotate + 0.025);
                        } else {
                            scaleRotate = (float) (scaleRotate - 0.025);
                        }
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        Matrix matrix = new Matrix();

                        if (scaleRotate >= 0.11) {
                            matrix.postRotate(360 * (1 - scaleRotate));
                        }
                        matrix.postScale(scaleRotate, scaleRotate);

                        Bitmap b = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        // Drawing the scaled copy centred on a transparent canvas of the original
                        // size keeps the frame's dimensions unchanged for the later steps.
                        Bitmap newbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas cv = new Canvas(newbmp);
                        cv.drawBitmap(b, width / 2 - b.getWidth() / 2,
                                height / 2 - b.getHeight() / 2, null);
                        bitmap = newbmp;
                        // Shrinking turns into growing at the smallest size; reaching 0.9 ends the
                        // animation and restores scale 1.
                        if (isRotate == false && scaleRotate <= 0.1)
                            isRotate = true;
                        if (isRotate && scaleRotate >= 0.9) {
                            isRotate = false;
                            isSetRotate = false;
                            scaleRotate = 1f;
                        }

                    }

                    Bitmap fakeBitmap;

                    if (videoModel != null && videoModel.isRecording() == true) {
                        fakeBitmap = null;
                        // For a 480-high frame in the 720, 1080 and 4K modes, 60 rows are cut from
                        // the top and bottom first. For example, 640x480 becomes 640x360, and
                        // scales of 3.0 x 3.0 make it 1920x1080.
                        if (fakeResolution != IConstants.FAKE_RESOLUTION_ORIGIN) {
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            Matrix matrix = new Matrix();
                            float scaleWidth = 0, scaleHeight = 0;
                            switch (fakeResolution) {
                                case IConstants.FAKE_RESOLUTION_1080:
                                    if (height == 480) {
                                        fakeBitmap = Bitmap.createBitmap(bitmap, 0, 60, width, height - 120);
                                        scaleWidth = (float) 1920 / width;
                                        scaleHeight = (float) 1080 / (height - 120);
                                    } else {
                                        scaleWidth = (float) 1920 / width;
                                        scaleHeight = (float) 1080 / height;
                                    }
                                    jWidth = 1920;
                                    jHeight = 1080;

                                    break;

                                case IConstants.FAKE_RESOLUTION_4K:
                                    if (height == 480) {
                                        fakeBitmap = Bitmap.createBitmap(bitmap, 0, 60, width, height - 120);
                                        scaleWidth = (float) 2048 / width;
                                        scaleHeight = (float) 1080 / (height - 120);
                                    } else {
                                        scaleWidth = (float) 2048 / width;
                                        scaleHeight = (float) 1080 / height;
                                    }
                                    jWidth = 2048;
                                    jHeight = 1080;

                                    break;

                                case IConstants.FAKE_RESOLUTION_480:

                                    // Example: a 1280x720 frame loses 80 columns on each side to
                                    // become 1120x720, then scales of 640/1120 and 480/720 make it
                                    // 640x480; a frame already 480 high is left as is.
                                    if (height != 480) {
                                        scaleWidth = (float) 640 / (width - 160);
                                        jWidth = 640;
                                        jHeight = 480;
                                        fakeBitmap = Bitmap.createBitmap(bitmap, 80, 0, width - 160, height);
                                        scaleHeight = (float) 480 / height;
                                    }

                                    break;
                                case IConstants.FAKE_RESOLUTION_720:
                                case IConstants.FAKE_RESOLUTION_720_1080:
                                    // A frame already 1280 wide is left unscaled, and jWidth and
                                    // jHeight keep their current values.
                                    if (width != 1280) {//判断是否已经是1280了
                                        if (height == 480) {
                                            fakeBitmap = Bitmap.createBitmap(bitmap, 0, 60, width, height - 120);
                                            scaleWidth = (float) 1280 / width;
                                            scaleHeight = (float) 720 / (height - 120);
                                        } else {
                                            scaleWidth = (float) 1280 / width;
                                            scaleHeight = (float) 720 / height;
                                        }
                                        jWidth = 1280;
                                        jHeight = 720;
                                    }
                                    break;
                            }

                            // Scaling happens only when a case set both factors. A cropped copy is
                            // scaled for encoding only, while an uncropped frame is replaced, so
                            // the display also shows the scaled size.
                            if (scaleWidth != 0f && scaleHeight != 0f) {
                                matrix.postScale(scaleWidth, scaleHeight);
                                if (fakeResolution == IConstants.FAKE_RESOLUTION_480 && fakeBitmap != null) {
                                    fakeBitmap = Bitmap.createBitmap(fakeBitmap, 0, 0, fakeBitmap.getWidth(), height, matrix, true);
                                } else if (height == 480 && fakeBitmap != null) {
                                    fakeBitmap = Bitmap.createBitmap(fakeBitmap, 0, 0, fakeBitmap.getWidth(), fakeBitmap.getHeight(), matrix, true);
                                } else {
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                                }
                            }

                        }


                        Dbug.i(tag, "video record : width = " + jWidth + ", height = " + jHeight);
                        // The cropped copy serves only the encoder and is recycled here; the
                        // display and the snapshot keep the uncropped frame.
                        if (fakeResolution == IConstants.FAKE_RESOLUTION_480 && fakeBitmap != null) {
                            argb = videoModel.bitmap2argb(fakeBitmap);
                            fakeBitmap.recycle();
                        } else if (fakeBitmap != null) {
                            argb = videoModel.bitmap2argb(fakeBitmap);
                            fakeBitmap.recycle();
                        } else {
                            argb = videoModel.bitmap2argb(bitmap);
                        }
                        // this frame's pixels, whatever the next frame sets meanwhile
                        final int[] frameArgb = argb;
                        // A YUV 4:2:0 frame needs w*h*3/2 bytes, for example 1,382,400 for
                        // 1280x720. jWidth and jHeight are read when the task runs, not when it is
                        // queued.
                        cachedThreadPool.execute(new Runnable() {//在线程池中编码yuv
                            @Override
                            public void run() {
                                int start = encodeTime.incrementAndGet();
                                byte[] yuv420sp = new byte[jWidth * jHeight * 3 / 2];
                                byte[] yuv420p = new byte[jWidth * jHeight * 3 / 2];
                                videoModel.encodeYUV420SP(yuv420sp, yuv420p, frameArgb, jWidth, jHeight);
                                // A result is dropped when more tasks have finished than had
                                // started when this one began. That can happen only when a task
                                // started later finished first, and it keeps yuvFrame from going
                                // back to that older result.
                                if (encodeEnd.incrementAndGet() > start) {
                                    Dbug.e(tag + "Wrong", "start:" + encodeTime + "end:" + encodeEnd);
                                } else {
                                    if (videoModel.isYUV420P()) {
                                        yuvFrame = yuv420p;
                                    } else {
                                        yuvFrame = yuv420sp;
                                    }
                                }
                            }
                        });
                        openTimer();
                    } else {
                        cancelTimer();
                    }

                    // The snapshot is cropped to the target aspect the same way recording crops,
                    // and then passed through BitmapUtil.fakeBitmap. Modes not listed keep the
                    // frame as it is.
                    if (isSavePicture) {
                        isSavePicture = false;
                        if (fakeResolution == IConstants.FAKE_RESOLUTION_480) {
                            if (bitmap.getHeight() != 480) {
                                bitmap = Bitmap.createBitmap(bitmap, 80, 0, bitmap.getWidth() - 160, bitmap.getHeight());
                            }
                        } else if (fakeResolution == IConstants.FAKE_RESOLUTION_720
                                || fakeResolution == IConstants.FAKE_RESOLUTION_1080
                                || fakeResolution == IConstants.FAKE_RESOLUTION_4K) {

                            if (bitmap.getHeight() == 480) {
                                bitmap = Bitmap.createBitmap(bitmap, 0, 60, bitmap.getWidth(), bitmap.getHeight() - 120);
                            }

                        }

                        BitmapUtil.saveBitmap(photoPath, BitmapUtil.fakeBitmap(bitmap, fakeResolution, false));
                        // Optional; when present it is asked to scan the new file path.
                        if (scanFilesHelper != null) {
                            scanFilesHelper.scanFiles(photoPath);
                        }
                    }

                    // lockCanvas can return null when the surface is not valid. The bitmap is
                    // recycled only after a frame was posted, so a frame that was not drawn is
                    // left to the garbage collector.
                    if (sh != null) {
                        try {
                            canvas = sh.lockCanvas(null);
                            Rect rect = resizeRect(bitmap.getWidth(), bitmap.getHeight());
                            if (canvas != null) {
                                if (isSetRotate) {
                                    // During the animation the frame has transparent corners, so
                                    // the canvas is cleared to keep the previous frame from
                                    // showing through.
                                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                }
                                canvas.drawBitmap(bitmap, null, rect, null);
                            }

                        } finally {
                            if (canvas != null) {
                                sh.unlockCanvasAndPost(canvas);
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                        }
                    }
                }
                // a recording's frame feed ends with the thread
                cancelTimer();
                Dbug.e("stopRunning", "----->");
            }
        }
    }

    /**
     * Plays 16-bit mono PCM at the default sample rate from a queue of at most three buffers,
     * blocking in take() while the queue is empty.
     */
    private static class AudioThread extends Thread {
        private AudioTrack mAudioTrack;

        private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>(3);
        // true from the start, so a stopRunning before run() begins is not undone
        private boolean isRunning = true;

        /**
         * Stops and releases the track only if it was initialized, then nulls it so run() no
         * longer writes to it.
         */
        void stopRunning() {
            isRunning = false;

            if (mAudioTrack != null) {
                Dbug.i(tag, "stopRunning: getState=" + mAudioTrack.getState()
                        + ", getPlayState=" + mAudioTrack.getPlayState());
            }

            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.stop();
                mAudioTrack.release();
                Dbug.i(tag, "stopRunning: release----"
                        + "getState=" + mAudioTrack.getState()
                        + ", getPlayState=" + mAudioTrack.getPlayState());
                mAudioTrack = null;
            }
            // wakes run() from take() on the empty queue, so the thread ends
            interrupt();
        }

        /**
         * The track is built in streaming mode with the minimum buffer size and set playing before
         * the thread starts, so run() can write at once.
         */
        AudioThread() {
            if (mAudioTrack == null) {
                int minBufferSize = AudioTrack.getMinBufferSize(IConstants.AUDIO_SAMPLE_RATE_DEFAULT,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, IConstants.AUDIO_SAMPLE_RATE_DEFAULT,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                        AudioTrack.MODE_STREAM);
                if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    mAudioTrack.play();
                }
            }
        }

        @Override
        public void run() {
            super.run();
            // Raises this thread to audio priority so playback keeps pace with the stream.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            while (isRunning) {
                // After an interrupt, tmp stays this empty array, so the write is zero bytes and
                // the loop re-checks isRunning.
                byte[] tmp = new byte[0];
                try {
                    tmp = mQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Writes only while the track is initialized and playing; a stopped or released
                // track is skipped.
                if (mAudioTrack != null) {
                    if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED &&
                            mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        mAudioTrack.write(tmp, 0, tmp.length);
                    }
                }
            }
        }

    }

    /**
     * Both thread references are null between release() and the next surfaceCreated, which is when
     * the public setters do nothing.
     */
    private AudioThread mAudioThread;
    private VideoThread mVideoThread;
}
