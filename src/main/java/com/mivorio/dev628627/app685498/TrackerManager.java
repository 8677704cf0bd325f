/*
 * Lazily created singleton around a library tracker. initialize builds gaInstance and tracker only
 * when ctx is non-null and enabled is true; the senders do nothing while tracker is null or
 * enabled is false, and sendScreenName also needs disabled to be false. As initialised, enabled is
 * false and disabled is true.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;

public final class TrackerManager {

	private Context appContext;
	private com.google.analytics.tracking.android.ak tracker;
	private static boolean enabled = false;
	private static boolean disabled = true;
	com.google.analytics.tracking.android.u gaInstance;

	private TrackerManager() {
	}

	private static final class InstanceHolder {
		public static final TrackerManager instance = new TrackerManager();
	}

	public static TrackerManager getInstance() {
		return InstanceHolder.instance;
	}

	public static boolean isDisabled() {
		return disabled;
	}

	public final void initialize(Context ctx) {
		// Captured before appContext is assigned, so the one-time block below runs on the first
		// call that builds a tracker; later calls rebuild the tracker but skip that block.
		boolean initialize = appContext == null;

		//init tracker
		if (ctx != null && enabled) {
			appContext = ctx.getApplicationContext();

			gaInstance = com.google.analytics.tracking.android.u.a(ctx);
			tracker = gaInstance.a("", "");

			// In the Measurement Protocol, &aip set to 1 anonymises the sender's IP and &av
			// carries the app version.
			tracker.a("&aip", "1");
			tracker.a("&av", "5.0.11");
		}

		if (initialize
				&& tracker != null) {
			//store opt-out state in the preferences
			boolean optout = com.google.analytics.tracking.android.u.a(appContext).c();
			// Example: u reporting opt-out as true stores enable_analytics as false.
			Analytics.setAnalyticsEnabled(appContext, !optout);

			// The current default uncaught-exception handler is passed to n's constructor together
			// with the tracker before n is installed.
			com.google.analytics.tracking.android.q.a().a(300);

			//set custom exception handler
			Thread.setDefaultUncaughtExceptionHandler(
					new com.google.analytics.tracking.android.n(
							tracker,
							com.google.analytics.tracking.android.q.a(),
							Thread.getDefaultUncaughtExceptionHandler(),
							appContext));
		}
	}

	public final void sendScreenName(String screenName) {
		if (tracker != null
				&& enabled && !disabled) {
			tracker.a("&cd", screenName);
			tracker.a(com.google.analytics.tracking.android.z.b().a());
		}
	}

	public final void sendEvent(String category, String action,
								String label, Long value) {
		if (tracker != null
				&& enabled) {
			// Example: trackEvent passes a null label, so its events go out labelled with the
			// package name while value stays null.
			if (label == null)
				label = "com.mivorio.dev628627.app685498";

			tracker.a(com.google.analytics.tracking.android.z.a(category, action, label, value).a());
		}
	}
}
