/*
 * Maps screens to podcast ids, and ids to names, by position in two parallel string arrays, so the
 * two arrays must stay in the same order.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;

import java.util.Arrays;

/**
 * The podcasts' ids and names. A podcast's id is the index of its screen in
 * R.array.activity_000_classes, -1 for a class not named there; its name is the entry at that
 * index in R.array.activity_000_titles.
 */
public final class AppInfo {

    /** The id of the podcast whose screen context is. */
    public static int getAppId(Context context) {
        // Uses the runtime class name, so a subclass that is not listed in the array gets -1.
        return getAppId(context, context.getClass().getName());
    }

    /** The id of the podcast whose list screen is the class className. */
    public static int getAppId(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(className);
    }

    public static String getAppName(Context context, int id) {
        // id must be a valid index; the -1 given for an unlisted class throws
        // ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.activity_000_titles)[id];
    }
}
