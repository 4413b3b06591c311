/*
 * Keeps in openLayout the row whose last settle ended open. Rows call onRowSwipeStart and
 * onRowSwipeEnd on it: a start closes a different open row, and an end records or clears the open
 * row. A down outside the open row also closes it. Both calls pass the row's adapter position to
 * the optional listener.
 */
package com.valvodex.generic;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose rows are SwipeMenuLayouts. It hands its interpolators to the rows, reports
 * their swipes by adapter position and keeps at most one row open.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    public interface OnSwipeListener {
        void onSwipeStart(int adapterPosition);
        void onSwipeEnd(int adapterPosition);
    }

    private Interpolator openInterpolator;
    private Interpolator closeInterpolator;
    private OnSwipeListener onSwipeListener;
    /**
     * Set when a row settles open, cleared when that same row settles closed.
     */
    private SwipeMenuLayout openLayout;

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Interpolator getOpenInterpolator() {
        return openInterpolator;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        openInterpolator = interpolator;
    }

    public Interpolator getCloseInterpolator() {
        return closeInterpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        onSwipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // A touch outside the open row closes it.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && openLayout != null) {
            Rect bounds = new Rect();
            openLayout.getHitRect(bounds);
            // The hit rect and the event are both in this view's coordinates. The event still goes
            // on to super, so the touch also scrolls or clicks as usual.
            if (!bounds.contains((int) e.getX(), (int) e.getY())) {
                openLayout.smoothClose();
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    void onRowSwipeStart(SwipeMenuLayout layout) {
        // A row that starts moving closes the one left open before it.
        if (openLayout != null && openLayout != layout && openLayout.isOpen()) {
            openLayout.smoothClose();
        }
        if (onSwipeListener != null) {
            // getChildAdapterPosition gives NO_POSITION (-1) for a row with no current adapter
            // position.
            onSwipeListener.onSwipeStart(getChildAdapterPosition(layout));
        }
    }

    void onRowSwipeEnd(SwipeMenuLayout layout) {
        // Another row settling closed leaves openLayout unchanged.
        if (layout.isOpen()) {
            openLayout = layout;
        } else if (openLayout == layout) {
            openLayout = null;
        }
        if (onSwipeListener != null) {
            onSwipeListener.onSwipeEnd(getChildAdapterPosition(layout));
        }
    }
}
