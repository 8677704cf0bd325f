/*
 * Routes activity lifecycle, preference and ad events to up to three tracking back ends, each
 * gated by its own static flag: analyticsEnabled drives the tracker from l.a, trackerEnabled
 * drives TrackerManager, and secondaryTrackerEnabled only touches SecondaryTracker. Activities
 * must call trackActivityStart and trackActivityStop in pairs so the counter b stays balanced.
 * initTrackers must run first, because sendScreenView and sendEvent do nothing while appContext is
 * null. The user's choice lives under the preference key enable_analytics, written by
 * setAnalyticsEnabled and read by isAnalyticsEnabled.
 */
package com.mivorio.dev628627.app685498;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public final class Analytics {
	
	/**
	 * Set by initTrackers and used by the event and screen senders, which have no Activity to
	 * pass.
	 */
	private static Context appContext;
	
	/**
	 * As initialised only this flag is true, so events reach the l tracker while the
	 * TrackerManager branches are skipped.
	 */
	private static boolean analyticsEnabled = true;
	private static boolean trackerEnabled = false;
	private static boolean secondaryTrackerEnabled = false;
	
	static void trackActivityStop(Activity activity) {
		if (analyticsEnabled) {
			com.google.analytics.tracking.android.l tracker = com.google.analytics.tracking.android.l.a(activity);
			com.google.analytics.tracking.android.t.a()
					.a(com.google.analytics.tracking.android.t.a.EASY_TRACKER_ACTIVITY_STOP);
			//decrease the count of running activities and remember the stop time
			tracker.b--;
			// Clamps b at zero so a stop with no matching start cannot leave it negative and throw
			// off the b == 0 checks.
			tracker.b = Math.max(0, tracker.b);
			tracker.d = tracker.g.a();
			//no activity left: schedule the "waitForActivityStart" timer
			if (tracker.b == 0) {
				// When the last activity stops, a new task and Timer are stored in i and h, and
				// the task is scheduled to run 1000 ms later.
				tracker.a();
				tracker.i = tracker.new a((byte) 0);
				tracker.h = new Timer("waitForActivityStart");
				tracker.h.schedule(tracker.i, 1000L);
			}
		}
		if (trackerEnabled) {
			TrackerManager manager = TrackerManager.getInstance();
			if (!TrackerManager.isDisabled())
				manager.sendEvent("", "", "", Long.valueOf(0L));
		}
		if (secondaryTrackerEnabled) {
			SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.instance;
		}
	}
	
	static void trackActivityStart(Activity activity, String name) {
		if (analyticsEnabled) {
			com.google.analytics.tracking.android.l tracker = com.google.analytics.tracking.android.l.a(activity);
			com.google.analytics.tracking.android.t.a()
					.a(com.google.analytics.tracking.android.t.a.EASY_TRACKER_ACTIVITY_START);
			tracker.a();
			//first start after no activity was running and the session timeout has passed
			if (!tracker.j && tracker.b == 0
					&& !(tracker.c != 0L && (tracker.c <= 0L || tracker.g.a() <= tracker.d + tracker.c))) {
				// k is set only while j is still false and b is 0; example: with c = 30000 and
				// last stop d = 1000, a start at g.a() = 40000 passes because 40000 > 31000, c = 0
				// always passes, and a negative c never does.
				tracker.k = true;
			}
			tracker.j = true;
			tracker.b++;
			if (tracker.a) {
				Map<String, String> params = new HashMap<>();
				params.put("&t", "appview");
				// The true and false calls on t.a() bracket the screen hit; keep them paired if
				// this block changes.
				com.google.analytics.tracking.android.t.a().a(true);
				//screen name is looked up once per activity class and cached
				String canonicalName = activity.getClass().getCanonicalName();
				String screenName;
				// Example: the first start of an activity class with no mapping from f.a stores
				// its canonical name as its own screen name, so later starts skip the lookup.
				if (tracker.e.containsKey(canonicalName)) {
					screenName = tracker.e.get(canonicalName);
				} else {
					screenName = tracker.f.a(canonicalName);
					if (screenName == null) {
						screenName = canonicalName;
					}
					tracker.e.put(canonicalName, screenName);
				}
				tracker.a("&cd", screenName);
				tracker.a(params);
				com.google.analytics.tracking.android.t.a().a(false);
			}
		}
		if (trackerEnabled) {
			TrackerManager manager = TrackerManager.getInstance();
			if (!TrackerManager.isDisabled())
				manager.sendScreenName(name);
		}
		if (secondaryTrackerEnabled) {
			SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.instance;
		}
	}
	
	static void applyAnalyticsPreference(Context context) {
		if (isAnyTrackingEnabled()) {
			boolean appMode = isAnalyticsEnabled(context);
			// The stored preference is inverted before it is passed on: the default true gives
			// false, and a null context reads as false and so gives true.
			com.google.analytics.tracking.android.u.a(context).a(!appMode);
		}
	}
	
	static void handlePreferenceChange(Context context, boolean disabledMode) {
		//debug
		new StringBuilder("handlePreferenceChange - calling GoogleAnalytics.setAppOptOut(")
				.append(disabledMode)
				.append(")");
		//end debug
		
		com.google.analytics.tracking.android.u.a(context).a(disabledMode);
		
		// When trackerEnabled is set the secondary branch never runs; on disabling, the Disabled
		// event is sent before gaInstance gets the new mode, and on enabling, the Enabled event is
		// sent after it.
		if (trackerEnabled) {
			if (disabledMode) {
				//write event
				trackEvent("Analytics", "Disabled in Prefs");
				
				com.google.analytics.tracking.android.q.a().c();
			}
			
			TrackerManager manager = TrackerManager.getInstance();
			if (manager.gaInstance != null) {
				manager.gaInstance.a(disabledMode);
			}
			
			if (!disabledMode) {
				//write event
				trackEvent("Analytics", "Enabled in Prefs");
			}
		} else if (secondaryTrackerEnabled) {
			if (disabledMode) {
				//write event
				trackEvent("Analytics", "Disabled in Prefs");
				
				com.google.analytics.tracking.android.q.a().c();
			}
			
			SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.instance;
			
			if (!disabledMode) {
				//write event
				trackEvent("Analytics", "Enabled in Prefs");
			}
		}
	}
	
	static void sendScreenView(String screen) {
		if (analyticsEnabled
				&& appContext != null) {
			com.google.analytics.tracking.android.ak tracker = com.google.analytics.tracking.android.l.a(appContext);
			tracker.a("&cd", screen);
			tracker.a(com.google.analytics.tracking.android.z.b().a());
		}
	}
	
	/**
	 * Sends one event down every route (the l tracker, then TrackerManager), then calls
	 * refreshInstance; the null label is replaced by the package name inside
	 * TrackerManager.sendEvent.
	 */
	private static void trackEvent(String category, String action) {
		sendEvent(category, action, null);
		sendGoogleEvent(category, action, null);
		refreshInstance();
	}
	
	static void sendEvent(String category, String action, String label) {
		if (analyticsEnabled
				&& appContext != null) {
			com.google.analytics.tracking.android.l tracker = com.google.analytics.tracking.android.l.a(appContext);
			tracker.a(com.google.analytics.tracking.android.z.a(category, action, label, null).a());
		}
	}
	
	/**
	 * Unlike sendGoogleEvent this skips the isDisabled check, but TrackerManager.sendScreenName
	 * tests disabled itself.
	 */
	static void sendScreenName(String screen) {
		if (trackerEnabled) {
			TrackerManager.getInstance().sendScreenName(screen);
		}
	}
	
	static void sendGoogleEvent(String category, String action, String label) {
		if (trackerEnabled) {
			TrackerManager.getInstance();
			if (!TrackerManager.isDisabled())
				TrackerManager.getInstance().sendEvent(category, action, label, null);
		}
	}
	
	static boolean isAnyTrackingEnabled() {
		return analyticsEnabled
				|| trackerEnabled
				|| secondaryTrackerEnabled;
	}
	
	static void initInstance() {
		if (secondaryTrackerEnabled) {
			SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.instance;
		}
	}
	
	static void initTrackers(Context context) {
		appContext = context;
		
		if (trackerEnabled) {
			TrackerManager.getInstance().initialize(context);
		}
		if (secondaryTrackerEnabled) {
			SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.instance;
		}
	}
	
	/**
	 * commit writes synchronously, so the value is stored before this returns; a null context or
	 * null preferences leaves the stored value unchanged.
	 */
	static void setAnalyticsEnabled(Context context, boolean enable) {
		if (context != null) {
			SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("enable_analytics", enable);
				editor.commit();
			}
		}
	}
	
	static void refreshInstance() {
		if (secondaryTrackerEnabled) {
			SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.instance;
		}
	}
	
	/**
	 * A missing key reads as true; a null context gives false.
	 */
	static boolean isAnalyticsEnabled(Context context) {
		if (context != null) {
			SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
			if (sp != null)
				return sp.getBoolean("enable_analytics", true);
		}
		return false;
	}
	
	/**
	 * Each ad callback logs one event through trackEvent with a fixed action string.
	 */
	static void onAdClicked() {
		trackEvent("AdMob", "Clicked");
	}
	
	static void onAdReceived() {
		trackEvent("AdMob", "Received");
	}
	
	static void onAdFailed() {
		trackEvent("AdMob", "Failed (Nothing Received)");
	}
}
