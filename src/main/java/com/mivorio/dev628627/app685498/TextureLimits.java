/*
 * Two mutable static ints shared across the app; both stay 0 until something assigns them.
 */
package com.mivorio.dev628627.app685498;

/**
 * The largest bitmap size the device draws with hardware acceleration, as MaxTextureSizeLinearLayout records it on its first draw.
 */
public class TextureLimits {
    public static int maxTextureWidth;
    public static int maxTextureHeight;
}
