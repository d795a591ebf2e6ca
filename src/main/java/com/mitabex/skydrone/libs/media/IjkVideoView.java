package com.mitabex.skydrone.libs.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.mitabex.skydrone.utils.Dbug;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * H.264 / RTSP 实时流播放器：ijkplayer 画到一个 TextureView 上
 */
public class IjkVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private static final String tag = IjkVideoView.class.getSimpleName();
    // setAspectRatio: fit the picture inside keeping its shape, or fill the view.
    private static final int ASPECT_FIT = 2;

    private final TextureView mTextureView;
    private Surface mSurface;
    private IMediaPlayer mMediaPlayer;
    private boolean isRealtime = false;
    private int mAspectRatio;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * 2 fits the picture inside the view keeping its shape; 3 (or any other) fills the view.
     */
    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
        requestLayout();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * A live stream: the player plays frames as they come instead of buffering after a stall.
     */
    public void setRealtime(boolean isRealtime) {
        this.isRealtime = isRealtime;
    }

    /**
     * Opens the stream in a new player, which reports to the listeners set before.
     */
    public void setVideoURI(Uri uri) {
        release(false);
        IjkMediaPlayer player = new IjkMediaPlayer();
        if (isRealtime) {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        }
        player.setOnPreparedListener(mOnPreparedListener);
        player.setOnErrorListener(mOnErrorListener);
        player.setOnCompletionListener(mOnCompletionListener);
        try {
            player.setDataSource(getContext(), uri);
        } catch (IOException e) {
            Dbug.e(tag, "setDataSource failed: " + e.getMessage());
            player.release();
            return;
        }
        if (mSurface != null) {
            player.setSurface(mSurface);
        }
        player.prepareAsync();
        mMediaPlayer = player;
    }

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * ijkplayer's sample view hands its player to a background service; this one keeps none, so
     * there is nothing to stop.
     */
    public void stopBackgroundPlay() {
    }

    /**
     * Turns the picture; the stream's own rotation (getVideoRotationDegree) is left as it is.
     */
    public void setVideoRotation(int degrees) {
        mTextureView.setRotation(degrees);
    }

    /**
     * The rotation the stream itself carries: none for the device's live streams.
     */
    public int getVideoRotationDegree() {
        return 0;
    }

    /**
     * The picture shown now, at that size; null while there is none.
     */
    public Bitmap getBitmap(int width, int height) {
        return mTextureView.getBitmap(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int w = width;
        int h = height;
        if (mAspectRatio == ASPECT_FIT && mMediaPlayer != null
                && mMediaPlayer.getVideoWidth() > 0 && mMediaPlayer.getVideoHeight() > 0) {
            int videoWidth = mMediaPlayer.getVideoWidth();
            int videoHeight = mMediaPlayer.getVideoHeight();
            if (videoWidth * height > width * videoHeight) {
                h = width * videoHeight / videoWidth;
            } else {
                w = height * videoWidth / videoHeight;
            }
        }
        mTextureView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
