package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for Google Analytics v3's activity tracker (obfuscated "l"), which no registry serves.
 * It holds the state that Analytics.trackActivityStart/Stop keep in it and records hits like any
 * tracker ("ak"); it sends nothing.
 */
public class l extends ak {

	private static l instance;

	/** Activity starts send a screen view. */
	public boolean a = true;
	/** Activities running. */
	public int b;
	/** Session timeout, ms. */
	public long c = 30000L;
	/** Time of the last activity stop. */
	public long d;
	/** Screen name of each activity class. */
	public final Map<String, String> e = new HashMap<>();
	public final ScreenNames f;
	public final Clock g = new Clock();
	public Timer h;
	public TimerTask i;
	/** In the foreground. */
	public boolean j;
	/** The next hit starts a new session. */
	public boolean k;

	private l(Context context) {
		super(u.a(context));
		f = new ScreenNames(context);
	}

	public static synchronized l a(Context context) {
		if (instance == null)
			instance = new l(context.getApplicationContext());
		return instance;
	}

	/** Cancels the pending "waitForActivityStart" timer. */
	public void a() {
		if (h != null) {
			h.cancel();
			h = null;
		}
	}

	/** Runs when no activity started in time: the app has left the foreground. */
	public class a extends TimerTask {
		public a(byte unused) {
		}

		@Override
		public void run() {
			j = false;
		}
	}

	/** Screen names given as string resources named after the activity class. */
	public static final class ScreenNames {
		private final Context context;

		ScreenNames(Context context) {
			this.context = context;
		}

		public String a(String className) {
			int id = context.getResources().getIdentifier(className, "string", context.getPackageName());
			return id == 0 ? null : context.getString(id);
		}
	}

	public static final class Clock {
		public long a() {
			return System.currentTimeMillis();
		}
	}
}
