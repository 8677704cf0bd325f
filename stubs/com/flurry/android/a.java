package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry agent (obfuscated "a"), which no registry here serves. It records the
 * events and session properties it is given and sends nothing. Nothing in this app starts a Flurry
 * session, so a() stays false.
 */
public final class a {

	private static boolean sessionActive;
	public static final List<String> events = new ArrayList<>();
	public static final Map<String, String> properties = new HashMap<>();

	private a() {
	}

	public static boolean a() {
		return sessionActive;
	}

	public static void b() {
		sessionActive = false;
	}

	public static void a(String event, Map<String, String> params) {
		events.add(event + params);
	}

	public static void a(String key, String value) {
		properties.put(key, value);
	}
}
