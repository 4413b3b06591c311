/*
 * Lays out the second child just outside the row's right edge (direction 1) or left edge (-1). It
 * moves both children together with translationX = -offset * direction, and setOffset clamps
 * offset to 0..menu width. Both touch paths record the down point and start a drag once horizontal
 * travel passes the touch slop and exceeds vertical travel; the offset then follows the finger. On
 * release, settle animates to open or closed, and open changes only when that animation ends
 * without being cancelled. When the parent is a SwipeMenuRecyclerView, swipe starts and ends are
 * reported to it.
 */
package com.valvodex.generic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * A swipeable row: its first child is the content, its second the menu. The menu waits beside the
 * content, off the row, and a horizontal swipe slides both so that the menu shows.
 * Direction 1 swipes to the left and shows the menu on the right; -1 the opposite.
 */
public class SwipeMenuLayout extends FrameLayout {
    /**
     * Length in milliseconds of each settle animation.
     */
    private static final int ANIMATION_DURATION = 200;

    private boolean swipeEnable = true;
    /**
     * Holds only 1 or -1, as normalised by setSwipeDirection.
     */
    private int swipeDirection = 1;
    private Interpolator openInterpolator;
    private Interpolator closeInterpolator;

    /**
     * Changes only at the uncancelled end of a settle, so during a drag or animation it keeps the
     * last settled state.
     */
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downY;
    /**
     * Offset when the drag began. Moves apply relative to it, so dragging an open row continues
     * from the menu width.
     */
    private float startOffset;
    private float offset;
    private ValueAnimator animator;
    /**
     * Platform distance a finger must travel before a move can count as a swipe.
     */
    private final int touchSlop;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public View getContentView() {
        return getChildAt(0);
    }

    private View getMenuView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    public boolean isOpen() {
        return open;
    }

    public void setSwipeEnable(boolean enable) {
        swipeEnable = enable;
    }

    public void setSwipeDirection(int direction) {
        swipeDirection = direction < 0 ? -1 : 1;
        // The relayout puts the menu on the other side.
        requestLayout();
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        openInterpolator = interpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View menu = getMenuView();
        if (menu != null) {
            int width = right - left;
            int menuWidth = menu.getMeasuredWidth();
            // Example: width 400, menu 120. Direction 1 places the menu at 400..520; direction -1
            // places it at -120..0.
            int menuLeft = swipeDirection > 0 ? width : -menuWidth;
            menu.layout(menuLeft, menu.getTop(), menuLeft + menuWidth, menu.getBottom());
        }
        // Reapplies the offset so it is clamped again to a possibly new menu width and the
        // translation matches the new side.
        setOffset(offset);
    }

    private int getMenuWidth() {
        View menu = getMenuView();
        return menu == null ? 0 : menu.getMeasuredWidth();
    }

    private void setOffset(float value) {
        if (getChildCount() == 0) {
            return;
        }
        // Example: menu 120, direction 1. A value of 150 gives offset 120 and translation -120,
        // moving the menu from 400 to 280. A value of -10 gives offset 0.
        offset = Math.max(0, Math.min(value, getMenuWidth()));
        float translation = -offset * swipeDirection;
        getContentView().setTranslationX(translation);
        View menu = getMenuView();
        if (menu != null) {
            menu.setTranslationX(translation);
        }
    }

    private boolean shouldStartDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // With slop 8, dx 12 and dy 5 starts a drag, while dx 12 and dy 15 does not, which leaves
        // vertical scrolling to the parent.
        return swipeEnable && getMenuView() != null && dx > touchSlop && dx > dy;
    }

    private void startDrag() {
        dragging = true;
        if (animator != null) {
            // Stops a running settle so the finger takes over from the current offset; a cancelled
            // settle leaves open as it was.
            animator.cancel();
        }
        startOffset = offset;
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops the parent from taking the rest of the gesture as a scroll.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        if (parent instanceof SwipeMenuRecyclerView) {
            ((SwipeMenuRecyclerView) parent).onRowSwipeStart(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down is recorded here too, because a child that takes the press means
                // onTouchEvent never sees the down.
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && shouldStartDrag(ev)) {
                    // The child that took the press gets a cancel; this move already counts.
                    startDrag();
                    // Example: direction 1, startOffset 0, finger moving from x 200 to 170. The
                    // offset becomes 0 - (-30) * 1 = 30.
                    setOffset(startOffset - (ev.getX() - downX) * swipeDirection);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on an open menu's button acts, then the row closes.
                if (!dragging && open) {
                    // Posting delays the close until this up has been dispatched to the child.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            smoothClose();
                        }
                    });
                }
                break;
        }
        // Once dragging, returning true takes the following events away from the child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Lets FrameLayout track the press for the row's own click. Returning true keeps
                // the later moves coming here.
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && shouldStartDrag(ev)) {
                    // The press turns into a swipe, so no click follows.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    startDrag();
                }
                if (dragging) {
                    setOffset(startOffset - (ev.getX() - downX) * swipeDirection);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Example: menu 120. Release at offset 70 opens the row (70 > 60), release at
                    // 50 closes it. A cancel settles the same way.
                    settle(offset > getMenuWidth() / 2f);
                    return true;
                }
                // A tap on an open row closes it instead of opening the volume.
                if (open && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    // The row's own click is cancelled above, so this up only closes the row.
                    smoothClose();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    void smoothClose() {
        // Already closed and at rest: no animation runs and nothing is reported to the parent.
        if (!open && offset == 0) {
            return;
        }
        ViewParent parent = getParent();
        // Reported as a swipe start; the matching end comes when settle's animation finishes.
        if (parent instanceof SwipeMenuRecyclerView) {
            ((SwipeMenuRecyclerView) parent).onRowSwipeStart(this);
        }
        settle(false);
    }

    private void settle(final boolean toOpen) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current offset, so a partly dragged or interrupted row moves on without
        // a jump.
        animator = ValueAnimator.ofFloat(offset, toOpen ? getMenuWidth() : 0);
        animator.setDuration(ANIMATION_DURATION);
        // Without an interpolator, ValueAnimator keeps its default.
        Interpolator interpolator = toOpen ? openInterpolator : closeInterpolator;
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // A cancelled ValueAnimator also calls onAnimationEnd. This per-animation flag stops a
            // cancelled settle from setting open or reporting an end.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                open = toOpen;
                ViewParent parent = getParent();
                if (parent instanceof SwipeMenuRecyclerView) {
                    ((SwipeMenuRecyclerView) parent).onRowSwipeEnd(SwipeMenuLayout.this);
                }
            }
        });
        animator.start();
    }
}
