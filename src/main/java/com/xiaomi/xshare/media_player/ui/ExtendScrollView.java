/*
 * Routes touch gestures to two optional listeners by comparing horizontal and vertical travel, and
 * takes events away from children once a sideways drag passes the touch slop.
 * onInterceptTouchEvent relies on isBeingDraggedX to claim horizontal drags. onTouchEvent keeps a
 * copy of the DOWN event and passes it to the chosen listener on each MOVE and on UP or CANCEL.
 * Both paths share mIsBeingDragged and mLastMotionX, and both stop handling touches when the child
 * fits inside the view. When the chosen listener is unset or returns false, the event falls
 * through to normal ScrollView scrolling.
 */
package com.xiaomi.xshare.media_player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

// ScrollView that reports horizontal and vertical gestures to separate listeners.
public class ExtendScrollView extends ScrollView {
    public static interface OnExtendScrollListener {
        /**
         * Receives the current event first and the stored DOWN event second; returning true
         * consumes the event so ScrollView does not scroll for it.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent down);
    }

    /**
     * Copy of the latest DOWN seen by onTouchEvent; null before any DOWN and after UP or CANCEL,
     * and MOVE events are ignored while it is null.
     */
    private MotionEvent mDownMotionEvent;

    private OnExtendScrollListener mOnVerticalScrollListener;
    private OnExtendScrollListener mOnHorizontalScrollListener;
    /**
     * Set by isBeingDraggedX once horizontal travel exceeds the slop; while true, every MOVE is
     * intercepted without further checks.
     */
    private boolean mIsBeingDragged = false;
    /**
     * Minimum travel in pixels before a move counts as a drag, scaled by the display density.
     */
    private int mTouchSlop;

    private float mLastMotionY = 0;
    private float mLastMotionX = 0;

    public void setOnVerticalScrollListener(OnExtendScrollListener listener) {
        mOnVerticalScrollListener = listener;
    }

    public void setOnHorizontalScrollListener(OnExtendScrollListener listener) {
        mOnHorizontalScrollListener = listener;
    }

    public ExtendScrollView(Context context) {
        super(context);
        this.initScrollView(context);
    }

    public ExtendScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initScrollView(context);
    }

    public ExtendScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initScrollView(context);
    }

    /**
     * Scrollable only when the first child plus vertical padding is taller than this view, e.g.
     * view 800, child 700, padding 60 and 60 gives 800 < 820, so true; with no child it is false.
     */
    private boolean canScroll() {
        View child = getChildAt(0);
        boolean canScroll = false;
        if (child != null) {
            int childHeight = child.getHeight();
            canScroll = getHeight() < childHeight + getPaddingTop()
                    + getPaddingBottom();
        }
        return canScroll;
    }

    private void initScrollView(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if ((action == MotionEvent.ACTION_MOVE) && mIsBeingDragged) {
            return true;
        }
        // Clearing the flag here keeps a stale drag from intercepting later moves once the content
        // stops being scrollable.
        if (!canScroll()) {
            mIsBeingDragged = false;
            return false;
        }
        // isBeingDraggedX always runs first so its state is updated on every event, and once it
        // reports a sideways drag, the || skips ScrollView's own intercept check.
        return isBeingDraggedX(ev) || super.onInterceptTouchEvent(ev);
    }

    /**
     * A DOWN clears dragging and records the start position. A MOVE sets it true once the
     * horizontal travel passes the touch slop.
     */
    private boolean isBeingDraggedX(MotionEvent ev) {
        final float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Measured against mLastMotionX, which this method sets only on DOWN, e.g. slop
                // 16, down at x 100 and a move to 120 gives 20 > 16, so the drag starts.
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                if (xDiff > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mIsBeingDragged = false;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;

    }

    public boolean onTouchEvent(MotionEvent ev) {

        // A DOWN carrying edge flags is declined, so gestures that begin at a screen edge are
        // never tracked here.
        if ((ev.getAction() == MotionEvent.ACTION_DOWN)
                && (ev.getEdgeFlags() != 0)) {
            return false;
        }

        if (!canScroll()) {
            return false;
        }

        final int action = ev.getAction();
        final float y = ev.getY();
        final float x = ev.getX();

        boolean consumed = false;
        switch (action) {
            // keep a copy of the down event so that UP/CANCEL and MOVE can be reported against it
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = y;
                mLastMotionX = x;
                // The copy outlives the dispatched event and must be recycled. It is released on
                // UP or CANCEL, or when a new DOWN replaces it.
                if (mDownMotionEvent != null) {
                    mDownMotionEvent.recycle();
                }
                mDownMotionEvent = MotionEvent.obtain(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mDownMotionEvent == null)
                    break;
                // UP and CANCEL pick the listener by total travel from DOWN, e.g. down at
                // (100,100), up at (180,130) gives 80 > 30, so the horizontal listener; a tie goes
                // to the vertical one.
                double xDiff = Math.abs(ev.getX() - mDownMotionEvent.getX());
                double yDiff = Math.abs(ev.getY() - mDownMotionEvent.getY());

                if (xDiff > yDiff) {
                    consumed = (mOnHorizontalScrollListener != null && mOnHorizontalScrollListener
                            .onScroll(ev, mDownMotionEvent));
                } else {
                    consumed = (mOnVerticalScrollListener != null && mOnVerticalScrollListener
                            .onScroll(ev, mDownMotionEvent));
                }
                mDownMotionEvent.recycle();
                mDownMotionEvent = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownMotionEvent == null)
                    break;
                // MOVE picks by the step since the previous MOVE, not total travel; steps are cut
                // to int, so (3.6, 2.9) becomes (3, 2) and goes horizontal, and equal steps,
                // including both zero, go vertical.
                final int deltaY = (int) (mLastMotionY - y);
                mLastMotionY = y;
                final int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    consumed = (mOnHorizontalScrollListener != null && mOnHorizontalScrollListener
                            .onScroll(ev, mDownMotionEvent));
                } else {
                    consumed = (mOnVerticalScrollListener != null && mOnVerticalScrollListener
                            .onScroll(ev, mDownMotionEvent));
                }
                break;
        }

        if (consumed) {
            return true;
        }
        // An unconsumed event still reaches ScrollView, so vertical scrolling keeps working when
        // listeners decline.
        return super.onTouchEvent(ev);
    }
}
