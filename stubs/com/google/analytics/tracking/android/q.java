package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v3's dispatcher (obfuscated "q"), which no registry serves. It
 * records the dispatch period and each dispatch asked for, and sends nothing.
 */
public class q {

	private static final q instance = new q();
	public int dispatchPeriod;
	public int dispatches;

	public static q a() {
		return instance;
	}

	public void c() {
		dispatches++;
	}

	public void a(int seconds) {
		dispatchPeriod = seconds;
	}
}
