/*
 * Opens the store page named by the Market63199_sublink resource in the store IntentUtils detects:
 * Amazon first, then Samsung, otherwise Google Play. Each branch passes an app link and a web
 * fallback to IntentUtils.openLink, and logs the link and store name to Analytics.
 */
package com.mivorio.dev476632.app493617;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market63199 {
	public void runIntent(Context ctx) {
		Context appCtx = ctx.getApplicationContext();
		Resources res = appCtx.getResources();
		final String market = res.getString(R.string.Market63199_sublink);
		if (IntentUtils.isAmazonMarket()) {
			String amazonAppId = IntentUtils.getAmazonAppId(market);
			// An empty Amazon id shows a toast and opens nothing.
			if (amazonAppId.length() > 0) {				
				final String marketIntentLink = "amzn://apps/";
				final String marketLink = "http://www.amazon.com/gp/mas/dl/";	
				final String marketName = "Amazon";				
				
				final String url = marketIntentLink + amazonAppId;
				final String webUrl = marketLink + amazonAppId;
			
				IntentUtils.openLink(ctx, url, webUrl);				
				Analytics.trackLink("Market", url, null);
				Analytics.trackLabel("Market", marketName, null);
				Analytics.commitEvent();
			}
			else
			{
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (IntentUtils.isSamsungMarket()) {
			String samsungAppId = IntentUtils.getSamsungMarketLink(ctx, market);
			// A null or empty Samsung link opens nothing and shows no toast.
			if (samsungAppId != null && !samsungAppId.equals(""))
			{				
				final String marketName = "Samsung Apps";
				
				IntentUtils.openLink(ctx, samsungAppId, samsungAppId);				
				Analytics.trackLink("Market", samsungAppId, null);
				Analytics.trackLabel("Market", marketName, null);
				Analytics.commitEvent();
			}
		}
		else {
			final String marketIntentLink = "market://";
			String marketPageLink = "http://play.google.com/store/";
			final String marketName = "Google Play";
			
			// Only the web prefix varies: 'dev?' uses the https apps/ path, 'details?' or
			// 'developer?' add apps/, and other sublinks stay at the store root.
			if (market.startsWith("dev?")) {
				marketPageLink = "https://play.google.com/store/apps/";
			} else if (market.startsWith("details?") || market.startsWith("developer?")) {
				marketPageLink += "apps/";
			}			
			
			final String url = marketIntentLink + market;
			final String webUrl = marketPageLink + market;
			
			IntentUtils.openLink(ctx, url, webUrl);			
			Analytics.trackLink("Market", url, null);
			Analytics.trackLabel("Market", marketName, null);
			Analytics.commitEvent();
		}
		// Runs after every branch, even when no link was opened.
		Analytics.trackCategory("Market");
		Analytics.finishTracking();
	}
}
