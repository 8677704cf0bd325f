/*
 * Gives the custom views one place to reach the generated attribute array.
 */
package com.mivorio.dev628627.app685498;

/**
 * Styleable attribute arrays that the custom views read by index.
 */
public class ResourceIds {
    public static class StyleableAttrs {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
