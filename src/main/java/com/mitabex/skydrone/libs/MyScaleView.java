/*
 * Draws a 25-tick scale with a marker at the current value, choosing its orientation on each draw
 * from the view's shape. Callers read and set the value. setCurrentValue stores whatever it is
 * given and redraws, so a value outside 0..24 puts the marker beyond the end ticks.
 */
package com.mitabex.skydrone.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 微调刻度条：values 0..24, centre 12; lies along its longer side (0 at the left or the bottom).
 */
public class MyScaleView extends View {

    private static final int MAX_VALUE = 24;

    private final Paint mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCurrentValue = MAX_VALUE / 2;

    public MyScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScalePaint.setColor(Color.WHITE);
        mScalePaint.setStrokeWidth(2);
        mMarkPaint.setColor(Color.YELLOW);
        mMarkPaint.setStrokeWidth(6);
    }

    public int getCurrentValue() {
        return mCurrentValue;
    }

    public int getMaxValue() {
        return MAX_VALUE;
    }

    public void setCurrentValue(int value) {
        mCurrentValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A square view counts as horizontal.
        boolean vertical = getHeight() > getWidth();
        float length = vertical ? getHeight() : getWidth();
        float thick = vertical ? getWidth() : getHeight();
        // one step of margin at each end
        float step = length / (MAX_VALUE + 2);
        for (int i = 0; i <= MAX_VALUE; i++) {
            // long ticks at the ends and the centre
            float tick = (i % (MAX_VALUE / 2) == 0) ? thick / 2 : thick / 4;
            drawTick(canvas, vertical, step * (i + 1), thick, tick, mScalePaint);
        }
        // The marker spans 80% of the thickness and is drawn last, so it covers the tick at its
        // value.
        drawTick(canvas, vertical, step * (mCurrentValue + 1), thick, thick * 0.8f, mMarkPaint);
    }

    private void drawTick(Canvas canvas, boolean vertical, float pos, float thick, float tick, Paint paint) {
        // from centres the tick across the thickness: a thickness of 40 and a tick of 20 run from
        // 10 to 30.
        float from = (thick - tick) / 2;
        if (vertical) {
            // Measured up from the bottom, so value 0 is the lowest tick on a vertical scale.
            float y = getHeight() - pos;
            canvas.drawLine(from, y, from + tick, y, paint);
        } else {
            canvas.drawLine(pos, from, pos, from + tick, paint);
        }
    }
}
