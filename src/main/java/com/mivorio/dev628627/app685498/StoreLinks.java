/*
 * Everything is static. Both builders take the id query parameter of the sublink and differ only
 * in prefix: a developer sublink maps to a seller page and any other sublink to a product page.
 */
package com.mivorio.dev628627.app685498;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for the Market classes: which store this build is for, the Amazon and Samsung
 * addresses of a Google Play sublink ("details?id=..." or "developer?id=..."), and opening a link.
 */
final class StoreLinks {

    // This build is for Google Play.
    private static final boolean AMAZON = false;
    private static final boolean SAMSUNG = false;

    private StoreLinks() {
    }

    static boolean isAmazon() {
        return AMAZON;
    }

    static boolean isSamsung() {
        return SAMSUNG;
    }

    /** The Amazon app path of a sublink, "" when the sublink has no id. */
    static String getAsin(String subLink) {
        String id = idOf(subLink);
        if (id == null)
            return "";
        // For example, details?id=x.y gives android?p=x.y, and developer?id=Some Dev gives
        // android?s=Some%20Dev.
        return (subLink.startsWith("developer?") ? "android?s=" : "android?p=") + Uri.encode(id);
    }

    /** The Samsung Apps address of a sublink, null when the sublink has no id. */
    static String getSamsungUri(Context context, String subLink) {
        String id = idOf(subLink);
        if (id == null)
            return null;
        // Unlike getAsin, the id is appended as it is, without encoding.
        return (subLink.startsWith("developer?") ? "samsungapps://SellerDetail/" : "samsungapps://ProductDetail/") + id;
    }

    /** Opens the store's own link, or the web address when no app takes it. */
    static void openMarketLink(Context context, String uri, String webFallback) {
        try {
            context.startActivity(viewIntent(uri));
        } catch (ActivityNotFoundException e) {
            // If the fallback also has no handler, this second exception reaches the caller.
            context.startActivity(viewIntent(webFallback));
        }
    }

    private static String idOf(String subLink) {
        // Prefixing a scheme makes the sublink a hierarchical uri so getQueryParameter can read
        // it; the result is null without an id and the decoded value otherwise.
        return Uri.parse("market://" + subLink).getQueryParameter("id");
    }

    private static Intent viewIntent(String uri) {
        // NEW_TASK lets these links open from a context that is not an activity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
