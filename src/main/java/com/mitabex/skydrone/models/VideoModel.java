package com.mitabex.skydrone.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.mitabex.skydrone.base.BaseFragment;
import com.mitabex.skydrone.tools.ScanFilesHelper;
import com.mitabex.skydrone.utils.AppUtils;
import com.mitabex.skydrone.utils.Dbug;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 手机本地录像：MJPEG 画面转成 YUV 后编码为 H.264，写入 REC_*.mp4
 */
public class VideoModel {
    private static final String TAG = VideoModel.class.getSimpleName();
    private static final String MIME_AVC = "video/avc";
    // The fragments budget 30 MiB for each minute of recording; the encoder gets that rate.
    private static final int BIT_RATE = 30 * 1024 * 1024 * 8 / 60;
    private static final long TIMEOUT_US = 10000;

    private final Context mContext;
    private final ScanFilesHelper mScanFilesHelper;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private int mWidth;
    private int mHeight;
    private int mFps;
    private int mIFrameInterval;
    private int mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private int mTrackIndex = -1;
    private boolean isMuxerStarted = false;
    private long mStartNanos;
    private String mFilePath;
    private volatile boolean isRecording = false;

    public VideoModel(BaseFragment fragment) {
        mContext = fragment.getActivity().getApplicationContext();
        mScanFilesHelper = new ScanFilesHelper(mContext);
    }

    /**
     * iFrameInterval is MediaFormat's KEY_I_FRAME_INTERVAL, in seconds: 0 makes every frame a
     * key frame, like the MJPEG frames it is made from.
     */
    public void init(int width, int height, int fps, int iFrameInterval) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
        mIFrameInterval = iFrameInterval;
    }

    public synchronized void startRecorder() {
        String filePath = AppUtils.getAppStoragePath(mContext, "record", false) + File.separator
                + AppUtils.getLocalVideoName();
        mColorFormat = pickColorFormat();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);
        try {
            mMuxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mEncoder = MediaCodec.createEncoderByType(MIME_AVC);
        } catch (IOException e) {
            Dbug.e(TAG, "startRecorder failed: " + e.getMessage());
            return;
        }
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
        mFilePath = filePath;
        mTrackIndex = -1;
        isMuxerStarted = false;
        mStartNanos = System.nanoTime();
        isRecording = true;
        Dbug.i(TAG, "startRecorder " + mWidth + "x" + mHeight + "@" + mFps + " -> " + mFilePath);
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * The file of the last recording started.
     */
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * One YUV frame, stamped with the time since startRecorder.
     */
    public synchronized void offerEncoder(byte[] yuv) {
        if (!isRecording) {
            return;
        }
        int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer buffer = mEncoder.getInputBuffer(index);
            buffer.clear();
            // A device's buffer holds a whole frame; Robolectric's stand-in codec has 512 bytes.
            int size = Math.min(yuv.length, buffer.remaining());
            buffer.put(yuv, 0, size);
            mEncoder.queueInputBuffer(index, 0, size, (System.nanoTime() - mStartNanos) / 1000, 0);
        }
        drainEncoder(false);
    }

    /**
     * Ends the stream, finishes the file and hands it to the media scanner.
     */
    public synchronized void stopRecorder() {
        if (!isRecording) {
            return;
        }
        isRecording = false;
        int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            mEncoder.queueInputBuffer(index, 0, 0, (System.nanoTime() - mStartNanos) / 1000,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        drainEncoder(true);
        mEncoder.stop();
        mEncoder.release();
        mEncoder = null;
        // A muxer that never started has no track, and stop() would throw.
        if (isMuxerStarted) {
            mMuxer.stop();
        }
        mMuxer.release();
        mMuxer = null;
        mScanFilesHelper.scanFiles(mFilePath);
        Dbug.i(TAG, "stopRecorder " + mFilePath);
    }

    /**
     * Moves what the encoder has given out into the muxer. The first output format starts it.
     */
    private void drainEncoder(boolean endOfStream) {
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? TIMEOUT_US * 10 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                isMuxerStarted = true;
            } else if (index >= 0) {
                // The codec config (SPS/PPS) is already in the track's format.
                if (isMuxerStarted && mBufferInfo.size > 0
                        && (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    mMuxer.writeSampleData(mTrackIndex, mEncoder.getOutputBuffer(index), mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * The layout the first H.264 encoder takes: NV12 where it lists it, else I420 where it lists
     * that, else NV12.
     */
    private static int pickColorFormat() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MIME_AVC)) {
                    continue;
                }
                boolean hasPlanar = false;
                for (int colorFormat : info.getCapabilitiesForType(type).colorFormats) {
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        return colorFormat;
                    }
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        hasPlanar = true;
                    }
                }
                return hasPlanar ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                        : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    public int[] bitmap2argb(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        return argb;
    }

    /**
     * BT.601 studio range. yuv420sp gets NV12 (Y plane, then U and V interleaved), yuv420p gets
     * I420 (Y plane, U plane, V plane); each chroma sample is the top-left pixel of its 2x2 block.
     */
    public void encodeYUV420SP(byte[] yuv420sp, byte[] yuv420p, int[] argb, int width, int height) {
        int frameSize = width * height;
        int uvIndex = frameSize;
        int uIndex = frameSize;
        int vIndex = frameSize + frameSize / 4;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int r = (argb[index] >> 16) & 0xFF;
                int g = (argb[index] >> 8) & 0xFF;
                int b = argb[index] & 0xFF;

                byte y = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                yuv420sp[index] = y;
                yuv420p[index] = y;
                if (j % 2 == 0 && i % 2 == 0) {
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv420sp[uvIndex++] = u;
                    yuv420sp[uvIndex++] = v;
                    yuv420p[uIndex++] = u;
                    yuv420p[vIndex++] = v;
                }
                index++;
            }
        }
    }

    /**
     * Whether the encoder takes the planar (I420) buffer rather than the semi-planar one.
     */
    public boolean isYUV420P() {
        return mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }
}
