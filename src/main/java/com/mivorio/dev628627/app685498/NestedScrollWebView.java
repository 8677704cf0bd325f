/*
 * A WebView that acts as a nested-scrolling child. Each vertical drag is first offered to the
 * nested-scrolling parent, then applied to the page, and any remainder is offered to the parent
 * again. Every NestedScrollingChild method delegates to one NestedScrollingChildHelper using the
 * touch input type. onTouchEvent calls them in start, pre-scroll, scroll, stop order across a
 * gesture. Because the parent may move this view, the touch position passed on to WebView is
 * shifted by the window offset built up during the gesture.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private NestedScrollingChildHelper nestedScrollHelper;
    /**
     * Finger y from the previous event, corrected by any window shift so that the next dy is
     * measured in the view's moved position.
     */
    private int lastY;
    /**
     * Scratch arrays that the helper fills on each dispatch; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total vertical shift of the view within its window during the current gesture; each
     * ACTION_DOWN resets it to 0.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedScrolling();
    }

    private void initNestedScrolling() {
        this.nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 is the touch input type, matching the calls in startNestedScroll and
        // stopNestedScroll below.
        return this.nestedScrollHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Moves are handed on as an offset copy, so the incoming event itself is not altered.
        final MotionEvent e = MotionEvent.obtain(event);
        final int action = event.getActionMasked();
        boolean isEventHandled = false;
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int y = (int) event.getY();
        e.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                isEventHandled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive dy means the finger moved up. For example, lastY 500 and y 480 give
                // dy 20; if the parent takes 15 in the pre-scroll, 5 is left for the page.
                int dy = lastY - y;

                // Start with nested pre scrolling
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    dy -= scrollConsumed[1];
                    e.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // Scroll WebView content
                final int oldY = getScrollY();
                lastY = y - scrollOffset[1];
                // Only the top edge is clamped here. From scrollY 3, a dy of -10 gives newScrollY
                // 0, so dyConsumed is -3 and dyUnconsumed is -7, and that -7 is offered to the
                // parent.
                final int newScrollY = Math.max(0, oldY + dy);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = dy - dyConsumed;

                // Finish with nested scrolling
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    e.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                // WebView still handles the move itself, but it gets the shifted copy so that
                // positions account for how far the parent moved the view.
                isEventHandled = super.onTouchEvent(e);
                e.recycle();

                break;
            case MotionEvent.ACTION_UP:
            // Lifting the finger, cancelling or a second pointer ends the nested scroll for this
            // gesture.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                isEventHandled = super.onTouchEvent(event);
                break;
        }
        return isEventHandled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.nestedScrollHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        this.nestedScrollHelper.stopNestedScroll(0);
    }
}
