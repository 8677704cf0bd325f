package com.google.analytics.tracking.android;

import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for Google Analytics v3's usage record (obfuscated "t"), which no registry serves. It
 * records which calls were used, unless recording is switched off; it sends nothing.
 */
public class t {

	public enum a { EASY_TRACKER_ACTIVITY_START, EASY_TRACKER_ACTIVITY_STOP }

	private static final t instance = new t();
	public final Set<a> used = EnumSet.noneOf(a.class);
	private boolean disabled;

	public static t a() {
		return instance;
	}

	public void a(a usage) {
		if (!disabled)
			used.add(usage);
	}

	public void a(boolean disable) {
		disabled = disable;
	}
}
