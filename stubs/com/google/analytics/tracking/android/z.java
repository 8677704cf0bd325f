package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's hit builder (obfuscated "z"), which no registry serves: it
 * builds the parameter map of a screen view or an event.
 */
public class z {

	private final Map<String, String> params = new HashMap<>();

	private z(String hitType) {
		params.put("&t", hitType);
	}

	public static z b() {
		return new z("appview");
	}

	public static z a(String category, String action, String label, Long value) {
		z builder = new z("event");
		builder.params.put("&ec", category);
		builder.params.put("&ea", action);
		builder.params.put("&el", label);
		builder.params.put("&ev", value == null ? null : value.toString());
		return builder;
	}

	public Map<String, String> a() {
		return new HashMap<>(params);
	}
}
