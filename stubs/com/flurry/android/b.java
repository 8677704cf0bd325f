package com.flurry.android;

/**
 * Stand-in for the Flurry session listener (obfuscated "b"), which no registry here serves: called
 * when a session starts.
 */
public interface b {
	void a();
}
