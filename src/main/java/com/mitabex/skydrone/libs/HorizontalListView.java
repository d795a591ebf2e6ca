/*
 * An AdapterView that places every adapter item in a single row and turns single taps into item
 * clicks; it neither scrolls nor recycles views that are off screen. A new adapter, or its
 * observer firing, sets mDataChanged and requests layout. The next onMeasure rebinds the children
 * from the adapter and measures them at unbounded width. onLayout then places them left to right
 * from the left padding. Touches reach the children first, then a gesture detector whose tap
 * handler hit-tests them.
 */
package com.mitabex.skydrone.libs;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 顶部横向列表：lays out all of its adapter's views left to right, again on each data change;
 * a tap on one is an item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    // children must be bound again from the adapter
    private boolean mDataChanged = false;
    /**
     * It sees every event through dispatchTouchEvent, so a tap registers even when a child
     * consumes the touch.
     */
    private final GestureDetector mGestureDetector;

    /**
     * Both callbacks only mark the data dirty; rebinding waits for the next measure, so several
     * changes in a row cause one rebind.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes dispatchTouchEvent claim the gesture, so the
                // following events, including the tap up, reach this view.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                clickChildAt((int) e.getX(), (int) e.getY());
                return true;
            }
        });
        // every tap is a click, also a quick second one
        mGestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is detached first so its later changes no longer trigger layouts here.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataObserver);
        }
        // All children are dropped, so the new adapter builds every view fresh and never receives
        // the old adapter's views as convertView.
        removeAllViewsInLayout();
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // No selection is kept: getSelectedView always returns null and setSelection does nothing.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rebinding happens before the children are measured, so new views get their sizes in this
        // same pass.
        if (mDataChanged) {
            bindChildren();
        }
        int height = 0;
        // Children choose their own width because the row is not limited to the parent's width;
        // their height is measured against the parent's spec.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, childWidthSpec, heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        // Width follows the parent's spec, not the children. Height is the tallest child plus the
        // vertical padding, limited by the spec: children 40 and 56 tall with padding 4 and 4 give
        // 64.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int childLeft = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // centred vertically
            int childTop = (getHeight() - height) / 2;
            child.layout(childLeft, childTop, childLeft + width, childTop + height);
            // Items touch with no gap, and the right padding is never used; items past the width
            // are simply cut off, since nothing scrolls.
            childLeft += width;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // Both the children and the detector see each event, and the view reports it handled if
        // either one did.
        return mGestureDetector.onTouchEvent(ev) || handled;
    }

    // one child per adapter position; the child at the same index is given back as convertView
    private void bindChildren() {
        mDataChanged = false;
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // The view at the same index is passed as convertView, so an adapter that returns it
            // unchanged keeps the child without re-adding it.
            View old = i < getChildCount() ? getChildAt(i) : null;
            View child = mAdapter.getView(i, old, this);
            if (child != old) {
                if (old != null) {
                    // A different view takes the old one's slot: with 3 children and count 3, a
                    // new view for position 1 removes old child 1 and is inserted at index 1.
                    removeViewInLayout(old);
                }
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = generateDefaultLayoutParams();
                }
                // The last argument prevents a layout request, since this runs during measuring
                // and layout follows anyway.
                addViewInLayout(child, i, params, true);
            }
        }
        // Children left over from a longer list are removed: 5 children with a count of 3 drop
        // indices 3 and 4.
        if (getChildCount() > count) {
            removeViewsInLayout(count, getChildCount() - count);
        }
    }

    private void clickChildAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                // The hit index is used as the adapter position, which holds because bindChildren
                // keeps exactly one child per position, in order.
                performItemClick(child, i, mAdapter.getItemId(i));
                return;
            }
        }
    }
}
