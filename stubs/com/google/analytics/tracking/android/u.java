package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics v3's entry point (obfuscated "u"), which no registry serves. It keeps
 * the app's opt-out and hands out trackers that record their hits and send nothing.
 */
public class u {

	private static u instance;
	private boolean appOptOut;

	private u() {
	}

	public static synchronized u a(Context context) {
		if (instance == null)
			instance = new u();
		return instance;
	}

	public void a(boolean optOut) {
		appOptOut = optOut;
	}

	public boolean c() {
		return appOptOut;
	}

	public ak a(String name, String trackingId) {
		return new ak(this);
	}
}
