package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.widget.Toast;

public class Market143428 {

	public void runIntent(Context intentStarter){
		String data = intentStarter.getApplicationContext().getResources().getString(R.string.Market143428_sublink);

		final String packID;
		
		// Stores are tried in a fixed order: Amazon, then Samsung, and Google Play for every other
		// build. The third argument to openMarketLink is the web address used as the fallback.
		if(StoreLinks.isAmazon()) {
			packID = StoreLinks.getAsin(data);
			// Only the Amazon branch tells the user about an empty path. An empty Samsung link
			// opens nothing and shows nothing.
			if (packID.length() > 0) {
				String marketUri = "amzn://apps/" + packID;
				StoreLinks.openMarketLink(intentStarter, marketUri, "http://www.amazon.com/gp/mas/dl/" + packID);
				Analytics.sendEvent("Market", marketUri, null);
				Analytics.sendGoogleEvent("Market", "Amazon", null);
				Analytics.refreshInstance();
			} else {
				Toast.makeText(intentStarter, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if(StoreLinks.isSamsung()) {
			packID = StoreLinks.getSamsungUri(intentStarter, data);
			if (packID != null && !packID.equals("")) {
				StoreLinks.openMarketLink(intentStarter, packID, packID);
				Analytics.sendEvent("Market", packID, null);
				Analytics.sendGoogleEvent("Market", "Samsung Apps", null);
				Analytics.refreshInstance();
			}
		} else {
			String marketUri = "market://" + data;
			// App and developer pages live under "store/apps/", the rest directly under "store/"
			String webPlayUrl = (!data.startsWith("details?") && !data.startsWith("developer?"))
					? (data.startsWith("dev?") ? "https://play.google.com/store/apps/" + data
					: "http://play.google.com/store/" + data)
					: "http://play.google.com/store/apps/" + data;
			StoreLinks.openMarketLink(intentStarter, marketUri, webPlayUrl);
			Analytics.sendEvent("Market", marketUri, null);
			Analytics.sendGoogleEvent("Market", "Google Play", null);
			Analytics.refreshInstance();
		}
		// These two calls run on every branch, even when no link was opened.
		Analytics.sendScreenName("Market");
		Analytics.initInstance();
	}
}
