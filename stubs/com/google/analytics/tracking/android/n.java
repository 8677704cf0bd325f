package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's crash reporter (obfuscated "n"), which no registry serves. It
 * records an uncaught exception as a hit on the tracker, asks for a dispatch (which sends nothing)
 * and hands the exception on to the previous handler.
 */
public class n implements Thread.UncaughtExceptionHandler {

	private final ak tracker;
	private final q dispatcher;
	private final Thread.UncaughtExceptionHandler previous;

	public n(ak tracker, q dispatcher, Thread.UncaughtExceptionHandler previous, Context context) {
		this.tracker = tracker;
		this.dispatcher = dispatcher;
		this.previous = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Map<String, String> hit = new HashMap<>();
		hit.put("&t", "exception");
		hit.put("&exd", e.toString());
		hit.put("&exf", "1");
		tracker.a(hit);
		dispatcher.c();
		if (previous != null)
			previous.uncaughtException(thread, e);
	}
}
