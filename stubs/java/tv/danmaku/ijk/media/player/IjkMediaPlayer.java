/*
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), the FFmpeg-based native
 * video player the H.264/RTSP view plays through. No package registry we can reach serves
 * ijkplayer, and its player is native code, so this plain stand-in takes its place: it loads
 * nothing, reports prepared (on the main thread) for the URL it is given and playing once started,
 * and draws nothing. Only the members the app calls, with ijkplayer's names.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener mOnPreparedListener;
    private Uri mUri;
    private boolean isPlaying = false;

    /**
     * ijkplayer takes an IjkLibLoader here; there is no native library to load.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public void setOption(int category, String name, long value) {
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mUri = uri;
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void prepareAsync() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnPreparedListener != null && mUri != null) {
                    mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void start() {
        isPlaying = mUri != null;
    }

    @Override
    public void stop() {
        isPlaying = false;
    }

    @Override
    public void release() {
        isPlaying = false;
        mOnPreparedListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Nothing is decoded, so there is no picture size.
     */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * The stand-in never fails.
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
    }

    /**
     * The stand-in's stream never ends.
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
    }
}
