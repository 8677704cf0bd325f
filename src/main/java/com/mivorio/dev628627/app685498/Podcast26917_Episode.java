/*
 * Shows one episode of a podcast playlist, with play and pause buttons, a seek bar, time and
 * status text, and options and context menus to stream, download, cancel, rewind, stop or delete
 * the cached audio. onStart fetches the shared playlist, loads the track at trackIndex, binds an
 * audio playback service and an audio cache service, and registers three broadcast receivers.
 * onStop saves the cache, unbinds both services and unregisters the receivers. Either service
 * reference can be null at any moment, and the code checks it, directly or through helpers such as
 * isCurrentPlaying, before use. Broadcasts change the views only when their file or track matches
 * the episode shown, as defined by getCurrentFile and trackIndex.
 */
package com.mivorio.dev628627.app685498;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Extends MivorioActivity and overrides its hooks further down, such as setContentView,
 * isToolbarEnabled and onToolbarSwatchReady, to choose the layout, the toolbar and the colours.
 */
public class Podcast26917_Episode extends MivorioActivity
{
	/**
	 * Starts playback in playerMode, which onStart reads from the preferences, then logs a Play
	 * analytics event. It is attached to the play button, and to the whole buttons area while
	 * nothing is playing.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			playWithMode(playerMode);
			getActivityTitleForAnalytics();
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast26917");
		}
	}

	/**
	 * View references looked up lazily by setPlayPauseVisible and onCreate; at most one of play
	 * and pause is visible at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the two buttons. Its click listener is swapped between play and pause, so a
	 * tap anywhere on it does the action of the visible button.
	 */
	private View buttonsView;

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Shared by the buttons and buttonsView; setPlayPauseVisible switches which of the two
	 * buttonsView uses.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Handles broadcasts from the audio service: state changes, position ticks, track changes and
	 * errors. It is registered in onStart and unregistered in onStop, so it only runs while the
	 * activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
				int player = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
				AudioItem ai = (AudioItem)intent.getParcelableExtra("com.mivorio.dev628627.app685498.extra.CURRENT_ITEM");
				// The state applies to this screen only if it comes from player type 2, the
				// playlist's current index is the track shown and the broadcast item matches that
				// item. Any other case goes to the else branch, which gives the screen a stopped
				// look.
				if (player == 2 && playlist != null && ai != null && playlist.getCurrentIndex() == trackIndex && ai.matches(playlist.getCurrentItem()))
				{
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant, and NullPointerException if the state extra is
					// missing.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
					// The pause button shows only while Playing; every other state shows play.
					setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing)
					{
						// Playing: re-read duration and position from the service, restart the
						// one-second progress ticker, stop the pause blink, and show the cache
						// state, falling back to PLAYING when the cache reports NONE.
						syncSeekBar();
						stopBlink();
						showStatus(getCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						// Paused: the current-time text blinks to mark the pause.
						startBlink();
						showStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						// Stopped: the seek bar goes back to 0:00 and the status shows the cached
						// state; with no entry the fallback STOPPED shows as empty text in
						// showStatus.
						resetSeekBar();
						stopBlink();
						showStatus(getCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						// Preparing: the buffering message appears only for a remote item that the
						// cache has not downloaded; a downloaded or local item keeps the previous
						// status text.
						stopBlink();
						boolean showBufferingStatus = false;
						if (playlist != null)
						{
							AudioItem i = playlist.getItem(trackIndex);
							if (i != null)
							{
								if (i.isRemote() == true)
								{
									if (cacheService == null || cacheService.isDownloaded(i.uri) == false)
									{
										showBufferingStatus = true;
									}
								}
							}
						}
						if (showBufferingStatus == true)
							setStatusMessage(getString(R.string.buffering));
					}

					// The state string is parsed again; when it is Playing the goto-current-track
					// menu item is refreshed.
					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				}
				else
				{
					// The broadcast concerns another player, track or item, so this screen is not
					// the one playing: it resets the seek bar, shows play and stops the blink.
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position ticks carry the file URI, and only ticks for the shown file move the
				// seek bar.
				String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
				if (isCurrentFile(file) == true)
				{
					int position = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
					SeekBar sb = getSeekBar();
					if (sb != null)
					{
						sb.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (cacheService != null)
					{
						// The position is also stored in the cache under the file, so reopening
						// the episode restores it through updateProgressFromCache.
						cacheService.putInt(file, position);
					}
				}
			}
			else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				//	nothing to update for the now playing text
			}
			else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action))
			{
				// A missing index reads as -1. A different track is loaded only while the service
				// holds this same playlist, so the screen follows the player's track changes.
				int track = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", -1);
				if (track != trackIndex && isPlaylistPlaying())
					loadTrack(track);
			}
			else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action))
			{
				// The ERROR status is shown only while bound to the audio service.
				if (audioService != null)
				{
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to download progress, error and cancel broadcasts for the shown file, updating the
	 * status text, the download progress bar and the download menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				// A null or empty URI never matches. getCurrentFile returns an empty string when
				// no track is loaded, and the length check keeps that case from matching.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					long bytesSoFar = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.TOTAL_BYTES", 0);
					// With a known total, the text reads as x of y and the bar is determinate. It
					// stays visible while the scaled value is below the scaled max (for example
					// value 3, max 10) and is hidden once they are equal. Without a total only the
					// byte count is shown.
					if (bytesTotal > 0)
					{
						String progress = TimeFormatter.formatProgress(context, bytesSoFar, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progress);
						// Byte counts are longs; scaleBytes gives the int values ProgressBar
						// takes.
						int value = TimeFormatter.scaleBytes(bytesSoFar);
						int max = TimeFormatter.scaleBytes(bytesTotal);
						// The bar is found on first use and kept in downloadProgress.
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(value);
							downloadProgress.setVisibility((value < max) ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String progress = TimeFormatter.formatBytes(context, bytesSoFar, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progress);
					}
					// Refreshes the download, cancel and delete menu items from the current cache
					// state.
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					// A non-empty error message is shown in full; otherwise the generic ERROR
					// label is shown.
					String errorMsg = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					}
					else
					{
						showStatus(CacheItem.CacheState.ERROR);
					}
					// An error hides the progress bar, as a cancel does below.
					if (downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					showStatus(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateDownloadMenu();
				}
			}
		}
	}

	/**
	 * Download progress bar, found lazily by the receivers; null until first needed.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Reacts to cache service broadcasts: cache file loaded, download started, finished or already
	 * cached, deleted, cancelled, error and status change. All of them are matched against the
	 * shown file, except LOADED, which is matched on the cache file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
				// LOADED names a cache file; only this podcast's cache file refreshes the menus.
				if (filename != null && filename.equals("Podcast26917_cache.dat"))
					updateDownloadMenu();
			}
			else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String downloadURI = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				if (downloadURI != null && downloadURI.length() > 0 && downloadURI.equals(getCurrentFile()))
				{
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled the same way.
				String downloadURI = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				if (downloadURI != null && downloadURI.length() > 0 && downloadURI.equals(getCurrentFile()))
				{
					if (downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateDownloadMenu();
					// With AUTOPLAY the finished download starts this track at once. The cache
					// entry is marked PLAYING, together with the player's position when it is on
					// this track. A position of -1 leaves the stored one untouched.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
					if (autoPlay == true)
					{
						final Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						showStatus(CacheItem.CacheState.PLAYING);
						if (downloadURI != null && cacheService != null && playlist != null)
						{
							int pos = -1;
							if (isCurrentPlaying())
								pos = audioService.getPosition();
							if (pos != -1)
								cacheService.putItemWithType(downloadURI, pos, CacheItem.CacheState.PLAYING);
							else
								cacheService.putType(downloadURI, CacheItem.CacheState.PLAYING);
						}

						// The play intent carries the track, player type 2 and the seek bar
						// position, so playback starts where the seek bar stands.
						playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
						playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", getSeekPosition());
						// A bound service gets this playlist directly before the intent arrives,
						// so TRACK_INDEX refers to it.
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
						}
						// startAndBind starts the service with the intent and binds to it if not
						// yet bound.
						startAndBind(playIntent);
					}
					else
					{
						// Without autoplay the entry is marked DOWNLOADED, keeping the player's
						// position when it is on this track, as in the autoplay branch.
						showStatus(CacheItem.CacheState.DOWNLOADED);
						if (downloadURI != null && cacheService != null && playlist != null)
						{
							int pos = -1;
							if (isCurrentPlaying())
								pos = audioService.getPosition();
							if (pos != -1)
								cacheService.putItemWithType(downloadURI, pos, CacheItem.CacheState.DOWNLOADED);
							else
								cacheService.putType(downloadURI, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action))
			{
				String downloadURI = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				if ((downloadURI != null) && (downloadURI.length() > 0) && downloadURI.equals(getCurrentFile()))
				{
					// The deleted message stays for 4500 ms, after which the runnable below puts
					// back the playing, paused or cached status.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (uiHandler != null)
					{
						//	restore the regular status after the "deleted" message has been shown for a while
						uiHandler.postDelayed(new Runnable()
						{
							@Override
							public final void run()
							{
								// Priority: playing, then paused, then the cache's own state for
								// the file; with no audio service only the cache state is used.
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showStatus(CacheItem.CacheState.PAUSED);
									}
									else if (cacheService != null)
									{
										showStatus(cacheService.getType(getCurrentFile()));
									}
								}
								else
								{
									if (cacheService != null)
									{
										showStatus(cacheService.getType(getCurrentFile()));
									}
								}
								updateDownloadMenu();
							}
						}, 4500);
					}

					Toast toast = Toast.makeText(Podcast26917_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					showStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action))
			{
				// This action carries the URI in the FILE extra rather than FROM_URI.
				String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					String errorMsg = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					}
					else
					{
						showStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					String statusString = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATUS");
					if (statusString != null)
					{
						// valueOf throws if the string is not a CacheState name; a null string is
						// skipped before it.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						showStatus(status);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * serviceBindRequested marks a bindService call that is still pending, so onStart does not
	 * bind twice; onStop resets both flags.
	 */
	private boolean serviceBound, serviceBindRequested;
	/**
	 * On connect this syncs the seek bar and decides whose playlist is used: the one this screen
	 * holds or the one the service already plays.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// The binder holds a reference to the service; if it yields null nothing else runs.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			if (audioService != null)
			{
				serviceBound = true;

				syncSeekBar();

				if (playlist != null)
				{
					// The service keeps its own playlist when it is the same as this one (its
					// instance is then used here too), or when it is a different playlist still
					// Preparing, Playing or Paused. Otherwise, including a missing or empty
					// service playlist, this screen's playlist is handed to the service.
					boolean newPlaylist = false;
					Playlist musicServicePlaylist = audioService.getPlaylist();
					if (musicServicePlaylist == null || musicServicePlaylist.size() == 0)
					{
						newPlaylist = true;
					}
					else
					{
						if (playlist.isSameAs(musicServicePlaylist) == true)
						{
							playlist = musicServicePlaylist;
							newPlaylist = false;
						}
						else
						{
							AudioService.PlaybackState state = musicServicePlaylist.state;
							if (state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)
							{
								newPlaylist = false;
							}
							else
								newPlaylist = true;
						}
					}
					if (newPlaylist == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the menus so onPrepareOptionsMenu re-evaluates visibility with the
					// service now bound.
					supportInvalidateOptionsMenu();

					//	..	update the ui.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
					{
						// When the service is paused on the track shown and its item matches, the
						// blink starts to mark the pause.
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.matches(audioService.getCurrentItem()))
							startBlink();
					}
				}
				else
				{
					// With no playlist of its own, the screen takes the service's playlist if it
					// belongs to this activity class, matched by exact class name or by the hint
					// substring, and loads the service's current track.
					Playlist musicServicePlaylist = audioService.getPlaylist();
					if (musicServicePlaylist != null && musicServicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
					{
						String className = Podcast26917_Episode.this.getClass().getName();
						if (className.equals(musicServicePlaylist.className) || className.contains(musicServicePlaylist.classNameHint))
						{
							playlist = musicServicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
	};

	/**
	 * Same roles as serviceBound and serviceBindRequested, for the cache service.
	 */
	private boolean cacheBound, cacheBindRequested;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// cacheBound is set even when the reference is null; the rest runs only with a
			// service.
			cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;

			if (cacheService != null)
			{
				// Points the cache service at this podcast's cache file before any entry is read.
				cacheService.setCacheFile("Podcast26917_cache.dat");
				//	..	update the ui.
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null)
					{
						updateStatus(ai.uri);

						//	..	consider the cache status.
						boolean playingScheduled = false;
						// The stored position is restored only if the player is not set on this
						// very track; in that case syncSeekBar supplies the live position.
						if (audioService != null)
						{
							boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
							if (samePlaylist == true && audioService.currentTrackIndex == trackIndex)
								playingScheduled = true;
						}
						if (playingScheduled == false)
							updateProgressFromCache(ai.uri);
					}

					updateDownloadMenu();
				}
			}
		}
	};

	private static boolean canDownload = true;
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

	private boolean timeVisible;
	/**
	 * Each time the blinker runs this, timeCurrent flips between visible and invisible;
	 * timeVisible holds the state the next run applies.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrent != null)
			{
				if (timeVisible)
					timeCurrent.setVisibility(View.VISIBLE);
				else
					timeCurrent.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Starts the blinker that flips timeCurrent, used while playback is paused.
	 */
	private void startBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Stopping also forces the time visible, so a blink stopped mid-cycle never leaves it hidden.
	 * Both steps are skipped while timeCurrent is null.
	 */
	private void stopBlink()
	{
		if (blinker != null && timeCurrent != null)
		{
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the service holds the same playlist, whichever track it is on; isCurrentPlaying
	 * below also requires the service's track to be the one shown. Neither checks whether audio is
	 * actually playing.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean playing = false;
		if (audioService != null && playlist != null)
		{
			boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (sameServicePlaylist == true)
			{
				playing = true;
			}
		}
		return playing;
	}
	private boolean isCurrentPlaying()
	{
		if (audioService != null && playlist != null)
		{
			boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (sameServicePlaylist == true)
			{
				if (audioService.currentTrackIndex == trackIndex)
					return true;
			}
		}
		return false;
	}
	private boolean isCurrentFile(String file)
	{
		if (file != null && file.length() > 0)
		{
			String currentFile = getCurrentFile();
			if (file.equals(currentFile))
				return true;
		}
		return false;
	}
	/**
	 * Pauses only when the service is on this playlist and track. It records PAUSED in the cache
	 * first, then sends a PAUSE intent instead of calling the service directly.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (sameServicePlaylist == true && audioService.currentTrackIndex == trackIndex)
			{
				if (cacheService != null)
					cacheService.putType(getCurrentFile(), CacheItem.CacheState.PAUSED);
				final Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(playIntent);
			}
		}
	}
	/**
	 * Lazy lookup; onStop clears seekBar, so the next call finds it again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	/**
	 * Queued means QUEUED or DOWNLOADING in the cache; with no cache service nothing counts as
	 * queued.
	 */
	private boolean isQueued(String file)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState cs = cacheService.getType(file);
			if ((cs == CacheItem.CacheState.QUEUED) || (cs == CacheItem.CacheState.DOWNLOADING))
				return true;
		}
		return false;
	}
	/**
	 * A file can be downloaded unless it is queued, downloading, downloaded or playing; any other
	 * state, NONE included, allows it. With no cache service the answer is false.
	 */
	private boolean isDownloadable(String file)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState cs = cacheService.getType(file);
			if (cs == CacheItem.CacheState.QUEUED || cs == CacheItem.CacheState.DOWNLOADING || cs == CacheItem.CacheState.DOWNLOADED || cs == CacheItem.CacheState.PLAYING)
				return false;
			return true;
		}
		return false;
	}
	/**
	 * Keeps the download, cancel and delete options in line with the cache and invalidates the
	 * menu only when a visibility changed. Download needs a remote, not yet downloaded item in a
	 * downloadable state; cancel needs DOWNLOADING; delete needs a downloaded remote item. Without
	 * a cache service or playlist all three are hidden.
	 */
	private void updateDownloadMenu()
	{
		if (cacheService != null && playlist != null)
		{
			boolean changed = false;
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			boolean downloadable = (item != null && item.isRemote() && cacheService.isDownloaded(file) == false);
			if (downloadItem != null)
			{
				boolean show = downloadItem.isVisible();
				boolean visible = (downloadable == true && isDownloadable(file));
				if (show != visible)
				{
					downloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean show = cancelDownloadItem.isVisible();
				boolean visible = (downloadable == true && cacheService.getType(file) == CacheItem.CacheState.DOWNLOADING);
				if (show != visible)
				{
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				boolean show = deleteItem.isVisible();
				boolean visible = (item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile()));
				if (show != visible)
				{
					deleteItem.setVisible(visible);
					changed = true;
				}
			}

			if (changed == true)
				supportInvalidateOptionsMenu();
		}
		else
		{
			boolean changed = false;
			if (downloadItem != null && downloadItem.isVisible() == true)
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible() == true)
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible() == true)
			{
				deleteItem.setVisible(false);
				changed = true;
			}
			if (changed == true)
				supportInvalidateOptionsMenu();
		}
	}
	/**
	 * Options menu items, set in onCreateOptionsMenu and null until the menu is first created, so
	 * each user checks them.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareOption = true;
	/**
	 * Returns the cache's state for the file, or defaultStatus when there is no cache service or
	 * the cache reports NONE. For example, a file with no entry and default PLAYING shows PLAYING.
	 */
	private CacheItem.CacheState getCacheStatus(String file, CacheItem.CacheState defaultStatus)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;

		if (cacheService != null)
		{
			status = cacheService.getType(file);
		}
		if (status == CacheItem.CacheState.NONE)
			status = defaultStatus;

		return status;
	}
	/**
	 * Default mode until onStart replaces it with the preference value; it decides what a plain
	 * Play does for a remote episode that has not been downloaded.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * Plays the shown track according to mode. Assets and local files play at once, and live
	 * streams and other non-remote items do nothing. A remote item plays from the cache when
	 * downloaded, streams in STREAM mode, and otherwise starts a download through the cache
	 * service if it is downloadable and external storage exists. Each play path stores the seek
	 * bar position in the cache and sends it as SEEK_TO.
	 */
	private void playWithMode(PlaybackMode mode)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex) == true)
			{
				if (audioService != null)
				{
					// Hands the playlist to a bound service before the PLAY intent arrives, so
					// TRACK_INDEX refers to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}

				AudioItem ai = playlist.getItem(trackIndex);
				if (ai != null)
				{
					if (ai.isAsset() == true || ai.isLocalFile() == true)
					{
						final Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekTo);
						if (cacheService != null)
							cacheService.putInt(ai.uri, seekTo);
						showStatus(CacheItem.CacheState.PLAYING);
						startAndBind(playIntent);
					}
					else if (ai.type.isLiveStream() == true || ai.isRemote() == false)
					{
						;
					}
					else
					{
						if (cacheService != null)
						{
							if (cacheService.isDownloaded(ai.uri) == true)
							{
								final Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekTo);
								cacheService.putInt(ai.uri, seekTo);

								// When the service is already on this file and streaming, the
								// status reads STREAMING even though a downloaded copy exists.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) == true && audioService.isStreaming() == true)
									showStatus(CacheItem.CacheState.STREAMING);
								else
									showStatus(CacheItem.CacheState.PLAYING);
								startAndBind(playIntent);
							}
							else if (mode == PlaybackMode.STREAM)
							{
								final Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekTo);
								cacheService.putInt(ai.uri, seekTo);

								// The opposite case: in stream mode the status reads PLAYING if
								// the service already plays this file from the cache.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) == true && audioService.isPlayingFromCache() == true)
									showStatus(CacheItem.CacheState.PLAYING);
								else
									showStatus(CacheItem.CacheState.STREAMING);
								startAndBind(playIntent);
							}
							else if (isDownloadable(ai.uri))
							{
								String uri = ai.uri;
								if (uri != null && uri.length() > 0)
								{
									// A download needs external storage; without it only a toast
									// is shown.
									boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
									if (storageAvailable == true)
									{
										// The current seek position is stored before the download
										// starts.
										cacheService.putInt(ai.uri, getSeekPosition());
										boolean success = cacheService.startDownload(uri, false, true);
										// A failed start gets a toast; on success the cache
										// broadcasts update the status.
										if (success == false)
										{
											Toast toast = Toast.makeText(Podcast26917_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
											toast.show();
										}
									}
									else
									{
										Toast toast = Toast.makeText(Podcast26917_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}
						}
						else
						{
							// Remote items can be neither played nor downloaded before the cache
							// service is bound.
							Toast toast = Toast.makeText(Podcast26917_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			}
		}
	}
	/**
	 * Resets progress and the label to the start; the max is left unchanged.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Progress of the seek bar, used as the SEEK_TO value in play intents; 0 when the bar cannot
	 * be found.
	 */
	private int getSeekPosition()
	{
		SeekBar sb = getSeekBar();
		if (sb != null)
			return sb.getProgress();
		return 0;
	}
	/**
	 * Restores the position stored with putInt, read back through getCount. The max is raised
	 * first so setProgress does not clamp it: pos 90000 against max 60000 raises max to 90000. A
	 * zero or negative position leaves the bar unchanged.
	 */
	private void updateProgressFromCache(String file)
	{
		if (cacheService != null)
		{
			int pos = cacheService.getCount(file);
			if (pos > 0)
			{
				SeekBar sb = getSeekBar();
				if (sb != null)
				{
					if (sb.getMax() < pos)
						sb.setMax(pos);
					sb.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				}
			}
		}
	}
	/**
	 * Shows the raw cache state with no fallback; with no cache service the status text is left
	 * unchanged.
	 */
	private void updateStatus(String file)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState status = cacheService.getType(file);
			showStatus(status);
		}
	}
	private String getCurrentFile()
	{
		// Empty string when there is no playlist or no item at trackIndex. Callers comparing files
		// treat an empty name as no match.
		String file = "";
		if (playlist != null && playlist.getItem(trackIndex) != null)
			file = playlist.getItem(trackIndex).uri;
		return file;
	}

	/**
	 * The goto item is visible only when the service plays this playlist on a track other than the
	 * one shown; trackIndex -1 or no service hides it. The menu is invalidated only on a change.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean show = gotoCurrentItem.isVisible();
			boolean visible = false;
			if (audioService != null && trackIndex != -1 && isPlaylistPlaying() == true)
			{
				boolean sameTrack = (playlist != null && playlist.getCurrentIndex() == trackIndex);
				if (sameTrack == false)
					visible = true;
			}
			if (show != visible)
			{
				gotoCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private TextView statusText;
	/**
	 * STOPPED and READY show empty text; every other state shows its label.
	 */
	private void showStatus(CacheItem.CacheState status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}

	/**
	 * Sets free text, used for buffering, progress, deleted and error messages.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Makes index the shown track and fills the views from its item, then brings status, seek bar,
	 * menus and the play/pause state in line with the cache and the service, and logs a Show Track
	 * event. An index with no item changes nothing, trackIndex included.
	 */
	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateText;
				// A parseable date is shown relative to now; an unparseable one is shown as its
				// raw string; a missing one hides the date view.
				if (item.date != null && item.date.length() > 0)
				{
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null)
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
					else
						dateText = item.date;
				}
				else
					dateText = "";

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(title);

				TextView trackView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// Shown one-based: trackIndex 0 in a 12-item playlist gives 1 and 12 to the
					// x_of_y string.
					String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(trackString);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackView != null)
					trackView.setVisibility(View.GONE);

				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (dateView != null)
					{
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateView != null)
					dateView.setVisibility(View.GONE);

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					// A null description shows the no_description placeholder.
					if (description != null)
						descriptionView.setText(description);
					else
						descriptionView.setText(getString(R.string.no_description));
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				updateStatus(item.uri);
				// A known duration sets the total time and a seek bar max of duration times 1000;
				// a zero duration leaves both as they were.
				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				// Restores the saved position, then refreshes the menus that depend on trackIndex.
				updateProgressFromCache(item.uri);
				updateGotoItem();
				updateDownloadMenu();

				// Mirrors the STATE_CHANGED handling, reading the state straight from the service.
				if (audioService != null)
				{
					setPlayPauseVisible(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing)
					{
						syncSeekBar();
						stopBlink();
						showStatus(getCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlink();
						showStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlink();
						showStatus(getCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem current = playlist.getItem(trackIndex);
							if (current != null && current.isRemote() && (cacheService == null || !cacheService.isDownloaded(current.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}
				}

				getActivityTitleForAnalytics();
				// The event category includes the app name looked up from sourceId.
				Analytics.sendEvent("Podcast (" + AppInfo.getAppName(this, sourceId) + ")", "Show Track", title);
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the activities that count as parents, from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the shared checker, with the "material" key, whether a parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Toolbar palette colour, stored when it is not white and painted onto the controls and
	 * header.
	 */
	private int swatchColor;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast26917_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Lazily finds the current-time label, which the blinker also toggles.
	 */
	private void setCurrentTime(String time)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(time);
	}
	private TextView timeCurrent;
	private void setTotalTime(String time)
	{
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(time);
	}
	private TextView timeTotal;
	/**
	 * Puts the seek bar in line with the player when the service is prepared on this playlist and
	 * track; otherwise shows the position saved in the cache. It then installs the user seek
	 * listener and sets the play/pause buttons. With no bound service it only looks up the seek
	 * bar.
	 */
	private void syncSeekBar()
	{
		// Looked up on each call rather than reusing the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
			boolean sameTrack = (audioService.currentTrackIndex == trackIndex);
			boolean syncWithPlayer = (samePlaylist == true && sameTrack == true);

			if (audioService.isPrepared() == true && syncWithPlayer == true)
			{
				// The max becomes the player's duration, in the same units as getPosition.
				int max = audioService.getDuration();
				seekBar.setMax(max);

				int pos = audioService.getPosition();
				if (pos > 0)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(TimeFormatter.formatTime(duration));
				else
					setTotalTime("0:00");

				// The ticker starts only while playing; progressRunnable re-posts itself every
				// second until playback stops.
				if (audioService.isPlaying() == true)
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
				// Not in step with the player: show the cached position for the shown item, or 0
				// when there is no cache service or item.
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				if (cacheService != null && item != null)
				{
					int pos = cacheService.getCount(item.uri);
					if (pos > 0)
					{
						if (seekBar.getMax() < pos)
							seekBar.setMax(pos);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act; setProgress calls from code pass fromUser false and are
					// ignored. A drag seeks the player only when it plays this track, but it
					// always updates the label and saves the position in the cache.
					if (fromUser && audioService != null)
					{
						boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
						boolean sameTrack = (audioService.currentTrackIndex == trackIndex);
						boolean syncWithPlayer = (samePlaylist == true && sameTrack == true);

						if (syncWithPlayer == true)
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null)
							cacheService.putInt(getCurrentFile(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Pause shows only when the player is playing this very track.
			setPlayPauseVisible(audioService.isPlaying() == true && syncWithPlayer == true);
		}
	}
	/**
	 * Shared by the seek helpers; cleared in onStop and found again on demand.
	 */
	private SeekBar seekBar;

	/**
	 * One-second ticker: while the service plays or is paused, it copies the player's position
	 * onto the seek bar when the player is on this track, and re-posts itself only while playing.
	 * Once paused or stopped the chain ends until syncSeekBar posts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
				boolean sameTrack = (audioService.currentTrackIndex == trackIndex);
				boolean syncWithPlayer = (samePlaylist == true && sameTrack == true);

				if (syncWithPlayer)
				{
					int pos = audioService.getPosition();
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying() == true)
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Colour for the play/pause icons and the text labels; replaced in setToolbarTint.
	 */
	private int tintColor = -536870913;
	/**
	 * flag true means playing: the pause button shows, play hides, and a tap on the buttons area
	 * pauses. false does the opposite.
	 */
	private void setPlayPauseVisible(boolean flag)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener((flag == true) ? pauseListener : playListener);
		if (playButton != null)	playButton.setVisibility((flag == true) ? View.GONE : View.VISIBLE);
		if (pauseButton != null)	pauseButton.setVisibility((flag == true) ? View.VISIBLE : View.GONE);
	}

	/**
	 * A non-white palette colour paints the controls and the header; the text colour always goes
	 * to setToolbarTint.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != Color.WHITE)
		{
			swatchColor = color;
			// custom window color
			LinearLayout sw = (LinearLayout)findViewById(R.id.music_controls);
			if (sw != null)
				sw.setBackgroundColor(swatchColor);
			sw = (LinearLayout)findViewById(R.id.episode_header);
			if (sw != null)
				sw.setBackgroundColor(swatchColor);
		}

		setToolbarTint(textColor);
	}

	/**
	 * White means no swatch text colour: the tint comes from the theme's toolbar_theme attribute
	 * when it is set, else tintColor keeps its last value. The tint goes onto both icons with
	 * SRC_IN, so they take the colour and keep their shape, and onto the labels as text colour.
	 */
	private void setToolbarTint(int color)
	{
		if (color == Color.WHITE)
		{
			int theme = com.mivorio.dev628627.app685498.ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				tintColor = com.mivorio.dev628627.app685498.ThemeUtils.getColor(com.mivorio.dev628627.app685498.ThemeUtils.resolveAttribute(this, theme));
			}
		}
		else
			tintColor = color;

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null)
			tv.setTextColor(tintColor);
	}

	/**
	 * Wires the buttons and their context menus, resolves sourceId and restores trackIndex;
	 * onStart fetches the playlist and loads the track.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast26917_activity_title);

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			// A long press on play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// -1 means not yet resolved; the id is looked up by this podcast's class name string.
		if (sourceId == -1)
		{
			sourceId = AppInfo.getAppId(this, "com.mivorio.dev628627.app685498.Podcast26917");
		}

		if (savedInstanceState != null)
		{
			// The restored trackIndex lets onStart reload the same track once it has fetched the
			// playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		int index = -1;
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26917_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// Loads a banner into the content ad layout.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Starts from the theme tint until a toolbar swatch supplies a colour.
		setToolbarTint(Color.WHITE);
	}

	/**
	 * Adds an item only when its id is not already in the menu, so the same entry is never added
	 * twice.
	 */
	private static void addContextItem(ContextMenu menu, int itemId, int titleRes)
	{
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
	}

	/**
	 * Builds the long-press menu from the cache and player state; with no cache service or
	 * playlist only the header is set. Ids 11 to 19 match the cases in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				// A remote episode not yet downloaded offers download, cancel, stream, pause and
				// stop as they apply.
				if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFile()))
				{
					if (canDownload && isDownloadable(getCurrentFile()))
					{
						addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addContextItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentFile()))
						addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);

					String file = getCurrentFile();
					// Stream is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					boolean canStream = false;
					if (cacheService != null)
					{
						CacheItem.CacheState status = cacheService.getType(file);
						canStream = (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
								&& status != CacheItem.CacheState.PAUSED);
					}
					if (canStream)
						addContextItem(menu, 14, R.string.audio_context_menu_stream);
					if (isCurrentPlaying() && audioService.isPlaying())
						addContextItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addContextItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else if (audioService != null)
				{
					// A downloaded or non-remote episode with a bound service offers play unless
					// this track is already playing, plus pause and stop as they apply.
					if (!isCurrentPlaying() || !audioService.isPlaying())
						addContextItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentPlaying() && audioService.isPlaying())
						addContextItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addContextItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else if (!isCurrentPlaying() || !audioService.isPlaying())
				{
					// Here audioService is null, so isCurrentPlaying is false and Play is always
					// added.
					addContextItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind is offered once the seek bar has moved; delete whenever the file is
				// downloaded.
				if (seekBar != null && seekBar.getProgress() > 0)
					addContextItem(menu, 18, R.string.audio_context_menu_rewind);
				if (cacheService.isDownloaded(getCurrentFile()))
					addContextItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Download and delete actions go straight to the bound cache service, or else are sent to it
	 * as intents carrying the URI and, for downloads, an AUTOPLAY flag.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11:	//	download and play
			{
				if (cacheService != null)
				{
					// The third argument is true here and false for the plain download, as
					// AUTOPLAY is in the intent fallbacks.
					cacheService.startDownload(getCurrentFile(), false, true);
				}
				else
				{
					final Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Podcast Episode", "Play", "Podcast26917");
				return true;
			}
			case 12:	//	download
			{
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFile(), false, false);
					return true;
				}
				final Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}
			case 13:	//	cancel download
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;

			case 14:	//	stream
				// Stream forces STREAM mode whatever the preference says.
				playWithMode(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Podcast Episode", "Play", "Podcast26917");
				return true;

			case 15:	//	play
				playWithMode(playerMode);
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Podcast Episode", "Play", "Podcast26917");
				return true;

			case 16:	//	pause
				if (isCurrentPlaying())
					pausePlayback();
				return true;

			case 17:	//	stop
				// Stop is sent only while the service holds this playlist.
				if (isPlaylistPlaying())
				{
					final Intent stopIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			// Seeks the player to 0 and clears the saved position of the playlist's current item,
			// the one playing; the seek bar resets only if that is also the track shown.
			case 18:	//	rewind
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem ai = playlist.getCurrentItem();
						if (ai != null)
							cacheService.putInt(ai.uri, 0);
					}
					if (getSeekBar() != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 19:	//	delete
			{
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentFile());
					return true;
				}
				final Intent deleteIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the menu and keeps the items whose visibility updateDownloadMenu and updateGotoItem
	 * change later.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes the toggled items each time the menu is shown. Goto is visible when the service
	 * plays this playlist on a track other than the one shown; cancel here uses isQueued, so a
	 * QUEUED file shows it too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(samePlaylist && current != -1 && current != trackIndex);
			}
			else
				gotoCurrentItem.setVisible(false);
		}

		if (canDownload && cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isRemote() && !cacheService.isDownloaded(file));
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && isDownloadable(file));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueued(file));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			// Builds "title (artist, album, date) uri" from whichever parts exist and shares it as
			// plain text through listening_to. Title T with only date D gives "T (D) uri"; with
			// artist A and date D, "T (A, D) uri". An unparseable date adds nothing; with no
			// playlist the activity title is shared.
			case R.id.share:
			{
				String shareText = "";
				String activityTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null)
					{
						String title = ai.title;
						String artist = ai.artist;
						String album = ai.album;
						String dateString = ai.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (dateString != null && dateString.length() > 0);
						if (hasArtist || hasAlbum || hasDate)
						{
							String details = title + " (";
							if (hasArtist)
							{
								details = details + artist;
								if (hasAlbum)
									details = details + ", " + album;
								if (hasDate)
								{
									Date date = DateParser.parse(dateString);
									if (date != null)
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
								}
							}
							else if (hasAlbum)
							{
								details = details + album;
								if (hasDate)
								{
									Date date = DateParser.parse(dateString);
									if (date != null)
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
								}
							}
							else if (hasDate)
							{
								Date date = DateParser.parse(dateString);
								if (date != null)
									details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
							}
							title = details + ")";
						}
						shareText = title + " " + ai.uri;
					}
				}
				else
				{
					shareText = activityTitle;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(shareIntent);
				return true;
			}

			// Shows the service's current track; -1 means there is none and gives a toast.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						loadTrack(index);
					}
					else
					{
						Toast toast = Toast.makeText(Podcast26917_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(Podcast26917_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				return true;

			case R.id.stop:
				if (isPlaylistPlaying() == true)
				{
					final Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(playIntent);
				}
				return true;

			case R.id.download:
			{
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFile(), false, false);
				}
				else
				{
					final Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			// Same as the context menu rewind: seek to 0, clear the saved position, and reset the
			// bar only for the shown track.
			case R.id.rewind:
			{
				if (isPlaylistPlaying() == true)
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem ai = playlist.getCurrentItem();
						if (ai != null)
							cacheService.putInt(ai.uri, 0);
					}

					if (getSeekBar() != null)
					{
						if (isCurrentPlaying() == true)
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}

			case R.id.delete:
			{
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentFile());
				}
				else
				{
					final Intent deleteIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fetches the playlist, loads the saved or intent track, reads the play mode preference,
	 * requests both service bindings and registers the three receivers, then syncs the seek bar.
	 * The bind flags keep a restart from binding again while a request is pending.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast26917_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast26917_PlaylistManager.getCurrentPlaylist();
		}

		// A saved trackIndex wins over the intent's TRACK_INDEX.
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						loadTrack(index);
					}
				}
			}
		}

		//get preferences for play mode
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (serviceBound == false && serviceBindRequested == false)
		{
			serviceBindRequested = true;
			final Intent startIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if needed; the result arrives in
			// audioConnection.
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false && cacheBindRequested == false)
		{
			cacheBindRequested = true;
			final Intent startIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// create receiver if not already registered
		if (audioReceiver == null)
		{
			// onStop nulls each receiver after unregistering it, so each start registers one of
			// each.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerAppReceiver(audioReceiver, filter);
		}

		// create receiver if not already registered
		if (fileDownloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerAppReceiver(fileDownloaderReceiver, filter);
		}

		// create receiver if not already registered
		if (cacheReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				registerAppReceiver(cacheReceiver, filter);
		}

		// With no bound service this only finds the seek bar; audioConnection calls it again on
		// connect.
		syncSeekBar();
	}

	/**
	 * Saves the cache file, through the bound service or a SAVE_CACHE intent, then releases what
	 * onStart acquired. Clearing statusText and seekBar forces fresh lookups next time.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving runs first, while cacheService is still set.
		if (cacheService != null)
			cacheService.saveCache("Podcast26917_cache.dat");
		else
		{
			final Intent saveIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", "Podcast26917_cache.dat");
			startService(saveIntent);
		}

		if (serviceBound == true)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound == true)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Set by the service connections and nulled on disconnect or in onStop; any method may find
	 * them null.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Episode list from the playlist manager, or the service's instance when audioConnection
	 * adopts it.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track shown yet; set by loadTrack and by the saved state.
	 */
	private int trackIndex = -1;

	/**
	 * Handler on the thread that created the activity, used for the delayed status restore after a
	 * delete.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * -1 until onCreate resolves it.
	 */
	int sourceId = -1;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A relaunch with new extras switches to the manager's current playlist, keeping the old one
	 * if the manager has none, and loads TRACK_INDEX when present.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist pl = Podcast26917_PlaylistManager.getCurrentPlaylist();
			if (pl != null)
			{
				playlist = pl;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				loadTrack(index);
			}
		}
	}

	/**
	 * Only trackIndex is saved; onStart fetches the playlist again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Always starts the service with the intent so it runs the action; binds only when not bound,
	 * else re-syncs the seek bar at once. When binding, syncing happens later in
	 * onServiceConnected.
	 */
	private void startAndBind(final Intent serviceIntent)
	{
		startService(serviceIntent);
		if (serviceBound == false)
		{
			serviceBindRequested = true;

			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			syncSeekBar();
	}
}
