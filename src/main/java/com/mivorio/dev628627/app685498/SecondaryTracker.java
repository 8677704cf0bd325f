/*
 * Holds a single instance, created on first access to InstanceHolder.
 */
package com.mivorio.dev628627.app685498;

public final class SecondaryTracker {

	private SecondaryTracker() {
	}

	static final class InstanceHolder {
		public static final SecondaryTracker instance = new SecondaryTracker();
	}

}
