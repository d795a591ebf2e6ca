package com.mitabex.skydrone.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹飞行画板：the finger draws a path; lifting it hands the path's points and steps to the listener.
 */
public class TrackView extends View {

    public interface OnTrackListener {
        /**
         * points: the path in view coordinates; steps: one per point, the direction to the next
         * point as a vector of length 214 (x right, y up), (0, 0) for the last point.
         */
        void onTrackStart(List<Point> points, List<Point> steps);

        void onTrackStop();
    }

    // trackFly takes 214 as full reach
    private static final int STEP_LENGTH = 214;
    // px between two taken points
    private static final int POINT_SPACING = 20;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final List<Point> mPoints = new ArrayList<>();
    private OnTrackListener mOnTrackListener;

    public TrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.YELLOW);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
    }

    public void setOnTrackListener(OnTrackListener listener) {
        mOnTrackListener = listener;
    }

    /**
     * Wipes the drawing.
     */
    public void clear() {
        mPath.reset();
        mPoints.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // a new drawing ends the running flight (which clears the old drawing)
                if (mOnTrackListener != null) {
                    mOnTrackListener.onTrackStop();
                }
                clear();
                mPath.moveTo(x, y);
                mPoints.add(new Point(x, y));
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                Point last = mPoints.get(mPoints.size() - 1);
                if (Math.hypot(x - last.x, y - last.y) >= POINT_SPACING) {
                    mPoints.add(new Point(x, y));
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && mOnTrackListener != null) {
                    mOnTrackListener.onTrackStart(new ArrayList<>(mPoints), getSteps());
                }
                break;
        }
        invalidate();
        return true;
    }

    private List<Point> getSteps() {
        List<Point> steps = new ArrayList<>();
        for (int i = 0; i < mPoints.size() - 1; i++) {
            Point from = mPoints.get(i);
            Point to = mPoints.get(i + 1);
            double length = Math.hypot(to.x - from.x, to.y - from.y);
            steps.add(new Point((int) Math.round((to.x - from.x) / length * STEP_LENGTH),
                    (int) Math.round((from.y - to.y) / length * STEP_LENGTH)));
        }
        // the last point has no next one
        steps.add(new Point(0, 0));
        return steps;
    }
}
