/*
 * Loads an array resource of drawable ids and plays them once as a frame animation. The
 * constructor reads the ids and derives the per-frame delay, and createProgressDialogAnim binds a
 * player to an ImageView. The player's runnable steps through the ids on the main looper and calls
 * the stop listener after the last frame.
 */
package com.mitabex.skydrone.tools;

import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.mitabex.skydrone.base.MainApplication;

/**
 * 帧动画：shows the drawables of an array resource one after another on an ImageView.
 */
public class AnimationsContainer {

    private final int[] mFrames;
    private final int mDelayMillis;

    private AnimationsContainer(int arrayRes, int fps) {
        TypedArray array = MainApplication.getInstance().getResources().obtainTypedArray(arrayRes);
        mFrames = new int[array.length()];
        for (int i = 0; i < mFrames.length; i++) {
            mFrames[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        // Integer division: fps 12 gives 83 ms, and fps 0 throws ArithmeticException.
        mDelayMillis = 1000 / fps;
    }

    public static AnimationsContainer getInstance(int arrayRes, int fps) {
        return new AnimationsContainer(arrayRes, fps);
    }

    public FramesSequenceAnimation createProgressDialogAnim(ImageView imageView) {
        return new FramesSequenceAnimation(imageView);
    }

    public interface OnAnimationStoppedListener {
        void AnimationStopped();
    }

    /**
     * Plays each frame once, then calls the stop listener.
     */
    public class FramesSequenceAnimation {
        private final ImageView mImageView;
        /**
         * Bound to the main looper, so frames are set on the UI thread whichever thread calls
         * start.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private OnAnimationStoppedListener mOnAnimationStoppedListener;
        private int mIndex;

        FramesSequenceAnimation(ImageView imageView) {
            mImageView = imageView;
        }

        public void setOnAnimStopListener(OnAnimationStoppedListener listener) {
            mOnAnimationStoppedListener = listener;
        }

        private final Runnable mNextFrame = new Runnable() {
            @Override
            public void run() {
                if (mIndex < mFrames.length) {
                    mImageView.setImageResource(mFrames[mIndex++]);
                    // After the last frame is shown, one more delay passes before the listener
                    // runs; an empty array calls the listener at once from start.
                    mHandler.postDelayed(this, mDelayMillis);
                } else if (mOnAnimationStoppedListener != null) {
                    mOnAnimationStoppedListener.AnimationStopped();
                }
            }
        };

        public void start() {
            // Drops a pending frame, so a restart does not leave two chains running at double
            // speed.
            mHandler.removeCallbacks(mNextFrame);
            mIndex = 0;
            mNextFrame.run();
        }

        public void stop() {
            mHandler.removeCallbacks(mNextFrame);
        }
    }
}
