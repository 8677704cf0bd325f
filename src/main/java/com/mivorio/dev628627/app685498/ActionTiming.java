/*
 * Int codes from 0 to 3 for the moment a pending action runs around an interstitial; nothing here
 * checks them, so callers pass one of these values.
 */
package com.mivorio.dev628627.app685498;

/**
 * When an interstitial helper runs its pending action: before the ad shows, right after it shows,
 * when it is closed, or when it is closed or has finished, whichever comes first.
 */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSE = 2;
    public static final int ON_CLOSE_OR_FINISH = 3;
}
