package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's tracker (obfuscated "ak"), which no registry serves. It records
 * the fields it is given and the hits it is asked to send, and sends nothing.
 */
public class ak {

	private final u analytics;
	public final Map<String, String> fields = new HashMap<>();
	public final List<Map<String, String>> hits = new ArrayList<>();

	ak(u analytics) {
		this.analytics = analytics;
	}

	public void a(String key, String value) {
		fields.put(key, value);
	}

	/** Records the hit over the tracker's fields, unless the app has opted out. */
	public void a(Map<String, String> params) {
		if (analytics.c())
			return;
		Map<String, String> hit = new HashMap<>(fields);
		hit.putAll(params);
		hits.add(hit);
	}
}
