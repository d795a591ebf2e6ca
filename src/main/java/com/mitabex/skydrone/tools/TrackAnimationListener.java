package com.mitabex.skydrone.tools;

import android.animation.Animator;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mitabex.skydrone.libs.TrackView;
import com.mitabex.skydrone.utils.Dbug;

import java.util.List;

/**
 * 轨迹飞行动画：the fragment's first move brings the aircraft icon to points[0]; each end of a move
 * starts the next leg on the same ViewPropertyAnimator and flies its step. At the end, or when
 * cancelled, the drone is centred, the icon removed and the drawing cleared.
 */
public class TrackAnimationListener implements Animator.AnimatorListener {

    private static final String tag = TrackAnimationListener.class.getSimpleName();

    // leg duration per px of the drawing
    private static final int MS_PER_PX = 10;

    public interface AnimatorTrackListener {
        void trackFly(float x, float y);
    }

    private final List<Point> mPoints;
    private final List<Point> mSteps;
    private final ImageView mAir;
    private final TrackView mTrackView;
    private final int mAirWidth;
    private final int mAirHeight;
    private final AnimatorTrackListener mListener;

    // the point the icon is at or moving to
    private int mIndex = 0;
    private boolean mCancelled = false;

    public TrackAnimationListener(List<Point> points, List<Point> steps, ImageView air, TrackView trackView,
                                  int airWidth, int airHeight, AnimatorTrackListener listener) {
        mPoints = points;
        mSteps = steps;
        mAir = air;
        mTrackView = trackView;
        mAirWidth = airWidth;
        mAirHeight = airHeight;
        mListener = listener;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (mCancelled || mIndex >= mPoints.size() - 1) {
            finish();
            return;
        }
        Point from = mPoints.get(mIndex);
        Point to = mPoints.get(mIndex + 1);
        Point step = mSteps.get(mIndex);
        mIndex++;
        mListener.trackFly(step.x, step.y);
        long duration = (long) (Math.hypot(to.x - from.x, to.y - from.y) * MS_PER_PX);
        // start() now, so a cancel from the fragment always reaches this leg
        mAir.animate().translationX(to.x - mAirWidth / 2f).translationY(to.y - mAirHeight / 2f)
                .setDuration(duration).start();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // onAnimationEnd follows and ends the flight
        mCancelled = true;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    private void finish() {
        Dbug.i(tag, "track end at point " + mIndex + " of " + mPoints.size());
        mListener.trackFly(0, 0);
        ((ViewGroup) mAir.getParent()).removeView(mAir);
        mTrackView.clear();
    }
}
