/*
 * A LinearLayout that paints a scrim drawable over the system-window insets it receives, tinting
 * the bands under the status and navigation bars. It reads the same styleable as the frame
 * variant, takes the drawable at index 0, and turns drawing on in fitSystemWindows once insets
 * arrive. draw then paints the four edge bands on top of the children.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect bounds = new Rect();
    private LinearInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 of this styleable is the scrim drawable; the TypedArray is recycled straight
        // after the read.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableAttrs.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(0);
            a.recycle();
            // Own drawing is switched off until fitSystemWindows has insets and a non-null scrim.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first and the bands over them. Example: width 720, height 1280,
        // insets top 48 and bottom 96 give a top band 0–48 and a bottom band 1184–1280; with zero
        // side insets the left and right strips have no width.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int restoreCount = canvas.save();
            // Undoes the scroll offset so the bands stay pinned to the visible edges instead of
            // moving with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            //DRAW IN FRONT OF THE TOP KEY LINE
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            //DRAW IN FRONT OF THE BOTTOM KEY LINE
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            //DRAW IN FRONT OF THE LEFT KEY LINE
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            //DRAW IN FRONT OF THE RIGHT KEY LINE
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy of the insets is kept for draw; returning true marks them as consumed so children
        // do not receive them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The view becomes the drawable's callback so an animating scrim can request redraws;
            // detaching removes it.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(LinearInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface LinearInsetsCallback {
    }
}
