/*
 * Specializes AudioService for a soundboard. Soundboard-scoped intent actions are mapped to the
 * base class's playback operations. A sound played while one is already playing is rewound to 0
 * first, and once the player is prepared the notification shows the current title marked as
 * playing. The playback event hooks are left empty, and binding returns a ServiceBinder wrapping
 * this instance.
 */
package com.mivorio.dev628627.app685498;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	final void play(Intent playIntent) {
		// A sound that is already playing restarts from the beginning
		if (playbackState == PlaybackState.Playing) {
			if (player != null) {
				// The seek happens only when the player reports SEEK_TO support; otherwise the
				// base play runs without rewinding.
				if (player.supports(PlaybackCommand.CommandType.SEEK_TO)) {
					player.seekTo(0);
				}
			}
		}

		super.play(playIntent);
	}

	@Override
	final int getStartMode() {
		return Service.START_STICKY;
	}

	@Override
	final int getStopMode() {
		return 2;
	}

	/**
	 * The playback event hooks from here down to onPlaybackCompleted do nothing for this service.
	 */
	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onTrackChanged(String trackId, long position) {
	}

	@Override
	protected final void onTrackLoaded(String trackId) {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	public final String getPlayAction() {
		// These action strings must match the ones compared in onStartCommand, or the commands
		// they name are ignored.
		return "com.mivorio.dev628627.app685498.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev628627.app685498.soundboard.action.PAUSE";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev628627.app685498.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev628627.app685498.soundboard.action.REWIND";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev628627.app685498.soundboard.action.STOP";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(SoundboardService.this);
	}

	/**
	 * Runs when the MediaPlayer finishes preparing. The notification text is the current title
	 * followed by the localized playing string in parentheses.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		setPlaybackState(PlaybackState.Playing);

		String title = getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
		setNotificationText(title);

		startPlayer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unrecognized action does nothing. URL, PAUSE_IF_PLAYING and
		// PLAY_IF_PAUSED are handled here but have no getter above.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app685498.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev628627.app685498.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev628627.app685498.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev628627.app685498.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev628627.app685498.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev628627.app685498.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.mivorio.dev628627.app685498.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev628627.app685498.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// Every call returns START_NOT_STICKY, whatever the action, so the system does not
		// recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	final void resetPlayerState() {
		// Short-circuit order means tryAcquire(3) is called only when the service is not already
		// Active and a stateHelper exists; serviceState changes only if that call succeeds.
		if (serviceState != ServiceState.Active && stateHelper != null && stateHelper.tryAcquire(3)) {
			serviceState = ServiceState.Active;
		}
	}
}
