/*
 * Opens the store page named by the Market143427_sublink string resource and logs the visit
 * through Analytics. StoreLinks checks pick Amazon, Samsung or Google Play, and each branch passes
 * a primary URI and a fallback URI to StoreLinks.openMarketLink.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market143427 {

    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();

        String subLink = resources.getString(R.string.Market143427_sublink);
        if (StoreLinks.isAmazon()) {
            // Amazon
            String asin_code = StoreLinks.getAsin(subLink);
            // An empty ASIN means extraction failed, so a toast is shown and nothing is opened or
            // logged as a market event.
            if (asin_code.length() > 0) {
                String title = "amzn://apps/" + asin_code;
                String description = "http://www.amazon.com/gp/mas/dl/" + asin_code;
                StoreLinks.openMarketLink(context, title, description);
                Analytics.sendEvent("Market", title, null);
                Analytics.sendGoogleEvent("Market", "Amazon", null);
                Analytics.refreshInstance();

            } else {
                // failed to extract asin_code
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLinks.isSamsung()) {
            // Samsung Apps
            String uri = StoreLinks.getSamsungUri(context, subLink);
            // A null or empty Samsung URI does nothing, with no message. Otherwise the same URI
            // serves as both primary and fallback.
            if (uri != null && !uri.equals("")) {
                StoreLinks.openMarketLink(context, uri, uri);
                Analytics.sendEvent("Market", uri, null);
                Analytics.sendGoogleEvent("Market", "Samsung Apps", null);
                Analytics.refreshInstance();

            }
        } else {
            // Google Play
            String uri = "market://" + subLink;
            String fallback = null;
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                fallback = "http://play.google.com/store/apps/" + subLink;
            } else if (subLink.startsWith("dev?")) {
                fallback = "https://play.google.com/store/apps/" + subLink;
            } else {
                fallback = "http://play.google.com/store/" + subLink;
            }
            StoreLinks.openMarketLink(context, uri, fallback);
            Analytics.sendEvent("Market", uri, null);
            Analytics.sendGoogleEvent("Market", "Google Play", null);
            Analytics.refreshInstance();

        }
        // Runs on every branch, including a failed Amazon lookup and an empty Samsung URI.
        Analytics.sendScreenName("Market");
        Analytics.initInstance();

    }
}
