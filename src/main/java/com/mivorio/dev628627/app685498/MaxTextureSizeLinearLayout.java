/*
 * Records the canvas's largest allowed bitmap width and height into TextureLimits on the first
 * draw, when that canvas is hardware accelerated. Each constructor clears the will-not-draw flag
 * so that onDraw runs at least once.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (canvas.isHardwareAccelerated())) {

            final int maxTextureWidth  = canvas.getMaximumBitmapWidth();
            final int maxTextureHeight = canvas.getMaximumBitmapHeight();

            TextureLimits.maxTextureWidth = maxTextureWidth;
            TextureLimits.maxTextureHeight = maxTextureHeight;

        }
        // The flag is set back after the first pass whether or not the canvas was accelerated, so
        // a software first draw leaves TextureLimits unchanged.
        setWillNotDraw(true);
    }
}
