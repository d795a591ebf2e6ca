package com.mitabex.skydrone.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 摇杆：a round region and a knob; positions are offsets from the centre in px, x right, y up.
 */
public class RockerView extends View {

    public enum Direction {
        DIRECTION_LEFT, DIRECTION_RIGHT, DIRECTION_UP, DIRECTION_DOWN, DIRECTION_CENTER
    }

    public enum DirectionMode {
        DIRECTION_4_ROTATE_45
    }

    public enum CallBackMode {
        CALL_BACK_MODE_MOVE, CALL_BACK_MODE_STATE_DISTANCE_CHANGE
    }

    public interface OnShakeListener {
        void direction(RockerView rocker, Direction direction, double angle, int x, int y);

        void onMove(RockerView rocker, float x, float y, int reach);

        void onFinish(RockerView rocker);
    }

    private final Paint mRegionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnShakeListener mOnShakeListener;
    private CallBackMode mCallBackMode = CallBackMode.CALL_BACK_MODE_MOVE;

    // false: the vertical axis stays where it is left (throttle without height hold)
    private boolean mFixHeight = true;
    // No behaviour can be told from the callers' code: only stored.
    private boolean mIsJohnCustomMode = false;
    // true: touch is ignored and setPosition drives the knob
    private boolean mIsGravityMode = false;

    private int mRegionRadius;
    // the knob's largest offset
    private int mReach;
    private float mKnobX;
    private float mKnobY;
    private float mLastX;
    private float mLastY;

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRegionPaint.setColor(Color.argb(80, 255, 255, 255));
        mKnobPaint.setColor(Color.argb(200, 255, 255, 255));
    }

    public void setOnShakeListener(DirectionMode directionMode, OnShakeListener listener) {
        // DIRECTION_4_ROTATE_45 is the only mode
        mOnShakeListener = listener;
    }

    public void setCallBackMode(CallBackMode mode) {
        mCallBackMode = mode;
    }

    public void setFixHeight(boolean isFixHeight) {
        mFixHeight = isFixHeight;
        // a free throttle starts at the bottom
        mKnobY = isFixHeight ? 0 : -mReach;
        invalidate();
    }

    public void setIsJohnCustomMode(boolean isJohnCustomMode) {
        mIsJohnCustomMode = isJohnCustomMode;
    }

    public void setIsGravityMode(boolean isGravityMode) {
        mIsGravityMode = isGravityMode;
        if (!isGravityMode) {
            // the tilt no longer holds the knob: it returns to the centre, reported by onMove
            moveKnob(0, 0);
        }
    }

    /**
     * x, y: -100..100 for full reach each way (the gravity sensor's values).
     */
    public void setPosition(int x, int y) {
        moveKnob(x * mReach / 100f, y * mReach / 100f);
    }

    public int getRegionRadius() {
        return mRegionRadius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRegionRadius = Math.min(w, h) / 2;
        // the knob's radius is a quarter of the region's and it stays inside it
        mReach = mRegionRadius * 3 / 4;
        mKnobX = 0;
        mKnobY = mFixHeight ? 0 : -mReach;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, mRegionRadius, mRegionPaint);
        canvas.drawCircle(cx + mKnobX, cy - mKnobY, mRegionRadius - mReach, mKnobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsGravityMode) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float x = event.getX() - getWidth() / 2f;
                float y = getHeight() / 2f - event.getY();
                float distance = (float) Math.hypot(x, y);
                if (distance > mReach) {
                    x = x * mReach / distance;
                    y = y * mReach / distance;
                }
                moveKnob(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // back to the centre, except a free throttle's height
                moveKnob(0, mFixHeight ? 0 : mKnobY);
                if (mOnShakeListener != null) {
                    mOnShakeListener.onFinish(this);
                }
                break;
        }
        return true;
    }

    private void moveKnob(float x, float y) {
        mKnobX = x;
        mKnobY = y;
        invalidate();
        if (mOnShakeListener == null) {
            return;
        }
        if (mCallBackMode == CallBackMode.CALL_BACK_MODE_STATE_DISTANCE_CHANGE && x == mLastX && y == mLastY) {
            return;
        }
        mLastX = x;
        mLastY = y;
        double angle = Math.toDegrees(Math.atan2(y, x));
        if (angle < 0) {
            angle += 360;
        }
        // the last two arguments carry the knob offset; both fragments ignore direction()
        mOnShakeListener.direction(this, getDirection(x, y, angle), angle, (int) x, (int) y);
        mOnShakeListener.onMove(this, x, y, mReach);
    }

    // 4 ways, each 90° wide and centred on an axis
    private static Direction getDirection(float x, float y, double angle) {
        if (x == 0 && y == 0) {
            return Direction.DIRECTION_CENTER;
        } else if (angle >= 45 && angle < 135) {
            return Direction.DIRECTION_UP;
        } else if (angle >= 135 && angle < 225) {
            return Direction.DIRECTION_LEFT;
        } else if (angle >= 225 && angle < 315) {
            return Direction.DIRECTION_DOWN;
        }
        return Direction.DIRECTION_RIGHT;
    }
}
