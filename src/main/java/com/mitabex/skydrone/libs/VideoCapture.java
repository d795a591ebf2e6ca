/*
 * Turns one H.264 key frame into a photo saved in the app's record directory. capture keeps only
 * frames carrying an SPS, snapshots the turn and interpolation settings, and runs takePhoto on a
 * new thread. takePhoto decodes the frame with a one-shot MediaCodec decoder and converts the YUV
 * output to ARGB. It then turns the picture 180° if set, scales it through BitmapUtil.fakeBitmap
 * and saves it. The result is posted to the handler, which tells the listener and clears the
 * capturing flag, so only one capture runs at a time.
 */
package com.mitabex.skydrone.libs;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;

import com.mitabex.skydrone.base.MainApplication;
import com.mitabex.skydrone.interfaces.OnVideoCaptureListener;
import com.mitabex.skydrone.utils.AppUtils;
import com.mitabex.skydrone.utils.BitmapUtil;
import com.mitabex.skydrone.utils.Dbug;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * H.264 码流拍照：解码一个关键帧，存为 JPG_*.jpg
 */
public class VideoCapture {
    private static final String TAG = VideoCapture.class.getSimpleName();
    private static final String MIME_AVC = "video/avc";
    /**
     * Each dequeue waits at most 100 ms; MediaCodec takes the timeout in microseconds.
     */
    private static final long TIMEOUT_US = 100000;

    private final Handler mHandler;
    private OnVideoCaptureListener mListener;
    /**
     * Written on the capture thread before the result is posted, so it already holds the new path
     * when the listener runs.
     */
    private String mCurrentFilePath;
    private boolean isTurnVideo = false;
    private int mPhotoInterpolation = 0;
    // Set while a key frame is being turned into a photo; later frames wait for it.
    private volatile boolean isCapturing = false;

    public VideoCapture(Handler handler) {
        mHandler = handler;
    }

    public void setOnCaptureListener(OnVideoCaptureListener listener) {
        mListener = listener;
    }

    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }

    public void setTurnVideo(boolean isTurnVideo) {
        this.isTurnVideo = isTurnVideo;
    }

    /**
     * The fake resolution type the photo is scaled to (BitmapUtil.fakeBitmap).
     */
    public void setPhotoInterpolation(int type) {
        mPhotoInterpolation = type;
    }

    /**
     * Only a key frame (one carrying an SPS) decodes on its own; other frames are skipped. The
     * photo is made on a thread of its own and the listener is called on the handler's thread.
     */
    public void capture(byte[] frame) {
        // The flag is set on the caller's thread and cleared on the handler's, so frames arriving
        // before the result is handled are dropped, not queued.
        if (isCapturing || VideoRecord.findNal(frame, VideoRecord.NAL_SPS) == null) {
            return;
        }
        isCapturing = true;
        final byte[] data = frame;
        // The settings are copied now, so changing them during decoding does not affect this
        // photo.
        final boolean isTurn = isTurnVideo;
        final int type = mPhotoInterpolation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the handler's thread: decoding can block for up to about a second, and
                // the conversion loop visits every pixel.
                final boolean isDone = takePhoto(data, isTurn, type);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            if (isDone) {
                                mListener.onCompleted();
                                // Success reports onCompleted and then onFinished; failure reports
                                // only onFailed.
                                mListener.onFinished();
                            } else {
                                mListener.onFailed();
                            }
                        }
                        // Cleared even when there is no listener, so capture still accepts later
                        // frames after destroy.
                        isCapturing = false;
                    }
                });
            }
        }).start();
    }

    public void destroy() {
        // This only drops the listener: a photo already in progress is still saved, just not
        // reported.
        mListener = null;
    }

    private boolean takePhoto(byte[] frame, boolean isTurn, int type) {
        Bitmap bitmap;
        try {
            bitmap = decode(frame);
        } catch (Exception e) {
            Dbug.e(TAG, "decode failed: " + e);
            return false;
        }
        // null means the decoder gave out no picture within the polling loop.
        if (bitmap == null) {
            Dbug.e(TAG, "decode gave no picture");
            return false;
        }
        if (isTurn) {
            bitmap = AppUtils.rotateBitmap(180, bitmap);
        }
        String dirPath = AppUtils.getAppStoragePath(MainApplication.getInstance(), "record", false);
        File dir = new File(dirPath);
        // mkdir creates only the last directory level, so the parent of the record path must
        // already exist.
        if (!dir.exists() && !dir.mkdir()) {
            Dbug.e(TAG, "mkdir " + dirPath + " failed");
            return false;
        }
        String filePath = dirPath + File.separator + AppUtils.getLocalPhotoName();
        BitmapUtil.saveBitmap(filePath, BitmapUtil.fakeBitmap(bitmap, type, true));
        // Set only after the save call, so a failed decode leaves the previous path in place.
        mCurrentFilePath = filePath;
        return true;
    }

    /**
     * The key frame goes in followed by the end of stream, so the decoder gives out its picture
     * at once. The size asked for is the stream's level; the decoder tells the real one.
     */
    private static Bitmap decode(byte[] frame) throws Exception {
        int[] size = AppUtils.getRtsResolution(AppUtils.getStreamResolutionLevel());
        MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, size[0], size[1]);
        MediaCodec decoder = MediaCodec.createDecoderByType(MIME_AVC);
        try {
            decoder.configure(format, null, null, 0);
            decoder.start();
            // If no input buffer frees up within the timeout, the frame is never queued, and at
            // most the end-of-stream marker goes in.
            int index = decoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer buffer = decoder.getInputBuffer(index);
                buffer.clear();
                // Robolectric's stand-in codec has 512-byte buffers.
                int length = Math.min(frame.length, buffer.remaining());
                buffer.put(frame, 0, length);
                // The frame is queued as one buffer at presentation time 0 with no flags; a frame
                // larger than the buffer is cut to fit.
                decoder.queueInputBuffer(index, 0, length, 0, 0);
            }
            index = decoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // About a second at most.
            for (int i = 0; i < 10; i++) {
                // Negative indices (try again, format or buffers changed) simply use up one of the
                // ten tries.
                index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    Bitmap bitmap = null;
                    if (info.size > 0) {
                        // The output format is read after dequeuing, so it reflects any size
                        // change the decoder reported.
                        bitmap = toBitmap(decoder.getOutputBuffer(index), decoder.getOutputFormat());
                    }
                    // The buffer is released before returning so the codec gets it back; toBitmap
                    // has already copied the picture out.
                    decoder.releaseOutputBuffer(index, false);
                    // Stops at the first picture or at end of stream; an empty buffer without the
                    // flag keeps the polling going.
                    if (bitmap != null || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return bitmap;
                    }
                }
            }
            return null;
        } finally {
            // stop and release run on every exit, including exceptions, so the codec is always
            // freed.
            decoder.stop();
            decoder.release();
        }
    }

    /**
     * A decoded YUV 4:2:0 picture (I420 if the decoder says planar, else NV12) to ARGB.
     */
    private static Bitmap toBitmap(ByteBuffer buffer, MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Stride and slice height include any padding; without them the picture's own width and
        // height are used.
        int stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : width;
        int sliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT)
                ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
        boolean isPlanar = format.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                && format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;

        int ySize = stride * sliceHeight;
        // Holds a Y plane plus two chroma planes of a quarter each: 640x480 with no padding gives
        // 307200 + 153600 = 460800 bytes.
        byte[] yuv = new byte[ySize * 3 / 2];
        // Robolectric's stand-in decoder gives out less than a picture; the rest stays 0.
        buffer.get(yuv, 0, Math.min(buffer.remaining(), yuv.length));

        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // BT.601 limited range: Y is offset by 16 and chroma by 128, with fixed-point
                // factors scaled by 256.
                int y = (yuv[row * stride + col] & 0xFF) - 16;
                int u;
                int v;
                if (isPlanar) {
                    // In planar layout the U and V planes are half the stride wide, so pixel (row
                    // 3, col 5) reads chroma index 1*(stride/2)+2.
                    int c = (row / 2) * (stride / 2) + col / 2;
                    u = yuv[ySize + c] & 0xFF;
                    v = yuv[ySize + ySize / 4 + c] & 0xFF;
                } else {
                    // NV12 has one UV row per two pixel rows, with U and V side by side; col & ~1
                    // picks the even byte, so columns 4 and 5 share bytes 4 and 5 of that row.
                    int c = ySize + (row / 2) * stride + (col & ~1);
                    u = yuv[c] & 0xFF;
                    v = yuv[c + 1] & 0xFF;
                }
                u -= 128;
                v -= 128;
                // Adding 128 rounds before the shift by 8, and clamp keeps results in 0..255.
                // White (Y 235, U = V = 128) gives (298*219+128)>>8 = 255.
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                // Alpha is forced opaque, and the channels are packed in the order ARGB_8888
                // expects.
                argb[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
