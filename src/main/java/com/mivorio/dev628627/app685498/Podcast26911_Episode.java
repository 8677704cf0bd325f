/*
 * Shows one episode of a playlist and lets the user play, pause, stream, download or delete it.
 * The episode on screen is picked by trackIndex, and the audio and cache services are compared
 * against it, so each control reacts only to events for this episode. onStart loads the playlist
 * from Podcast26911_PlaylistManager, shows the track, binds AudioService and AudioCacheService,
 * and registers three broadcast receivers. The two connection callbacks match this screen's
 * playlist to the one the service holds and fill in cached status and saved positions. onStop
 * saves the cache file, then undoes every binding and registration so the next onStart can repeat
 * them.
 */
package com.mivorio.dev628627.app685498;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.mivorio.dev628627.app685498.CacheItem.CacheState;

import java.util.Date;

public class Podcast26911_Episode extends MivorioActivity
{
	/**
	 * Starts at -1, meaning not yet looked up. onCreate fills it once from AppInfo.getAppId, and
	 * loadTrack passes it to AppInfo.getAppName to build the analytics event category.
	 */
	int analyticsId = -1;
	/**
	 * Primary swatch colour. It is stored only when onToolbarSwatchReady receives a value other
	 * than -1, and it is then painted on the control and header layouts.
	 */
	private int toolbarColor;

	/**
	 * Static, so every instance of this screen shares it. It gates the download items in the
	 * context menu and the download, cancel and delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Index into playlist of the episode on screen. It stays -1 until loadTrack accepts an index
	 * that has an item. It is saved under "Track", and it is compared with the service's
	 * currentTrackIndex and with playlist.getCurrentIndex() to decide whether this screen shows
	 * the track being played.
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu keeps the share item as an always-shown action. When false,
	 * the item is removed from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Replaced on every onStart from PodcastPreferences.getDefaultPlayMode. playTrack uses it only
	 * for remote items that are not cached: STREAM starts playback at once, and any other mode
	 * queues a download instead.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	/**
	 * Bound to the thread that constructs the activity. It is used only to post the delayed status
	 * restore after a cache DELETED broadcast.
	 */
	private final Handler uiHandler = new Handler();
	private TextView statusTextView;
	private SeekBar seekBar;
	/**
	 * Colour given to the play and pause icons and to the header texts. applyToolbarColor replaces
	 * it with the secondary swatch or with the theme colour.
	 */
	private int tintColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * These four menu items stay null until onCreateOptionsMenu inflates the menu. Until then,
	 * updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu skip them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * A single instance of each listener exists. updatePlayPauseButtons can therefore swap the
	 * buttons container between them without allocating new ones.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Stays null until onStart, onNewIntent or the service connection supplies it. When the
	 * service's playlist isSameAs this one, the field is switched to the service's instance, so
	 * index reads follow the live playback.
	 */
	private Playlist playlist;
	/**
	 * A non-null receiver means it is registered. onStart registers a receiver only while it is
	 * null, and onStop unregisters it and nulls it, so each receiver is registered at most once
	 * per start.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private ProgressBar downloadProgressBar;
	/**
	 * Static helper shared by all instances. It answers isParentReachable.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();
	/**
	 * serviceBound becomes true only once onServiceConnected obtains a service instance.
	 * serviceStartRequested marks a bindService call still in flight, so onStart and
	 * startAndBindService do not bind twice. onStop clears both flags.
	 */
	private boolean serviceBound;
	private boolean serviceStartRequested;
	private AudioService audioService;
	/**
	 * Runs after bindService succeeds. It matches this screen's playlist to the service's
	 * playlist, either adopting the service's or handing this one over, and then syncs the seek
	 * bar, the menu and the blinking time.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Bound to AudioService, get the service instance from the binder
			ServiceBinder aBinder = (ServiceBinder)binder;
			// When the binder's reference yields null, nothing is marked as bound and the callback
			// does nothing more.
			audioService = (AudioService)aBinder.serviceRef.get();
			
			if (audioService != null)
			{
				serviceBound = true;
				
				// Puts the seek bar, time texts and play/pause buttons in line with the service
				// before any playlist handling.
				refreshPlaybackUi();
				
				// First case: this screen already has a playlist, loaded in onStart or
				// onNewIntent.
				if (playlist != null)
				{
					Playlist cachedPlaylist = audioService.getPlaylist();
					
					if ((cachedPlaylist != null) && (cachedPlaylist.size() != 0))
					{
						// Adopting the service's instance makes later getCurrentIndex and isSameAs
						// checks read the service's live state rather than a separate copy.
						if (playlist.isSameAs(cachedPlaylist))
						{
							// Switch to service's cached playlist
							playlist = cachedPlaylist;
						}
						else
						{
							// A different playlist that the service is preparing, playing or
							// paused on is left in place. This screen's playlist is handed over
							// only when the service is in some other state.
							if (
								(cachedPlaylist.state != AudioService.PlaybackState.Preparing)
								&& (cachedPlaylist.state != AudioService.PlaybackState.Playing)
								&& (cachedPlaylist.state != AudioService.PlaybackState.Paused)
								)
							{
								audioService.setPlaylist(playlist);
								// Player type 2 is the same value sent as PLAYER_TYPE in every
								// play intent. AudioServiceReceiver requires it before it handles
								// STATE_CHANGED.
								audioService.playerType = 2;
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					// Re-runs onPrepareOptionsMenu now that audioService is set, so the
					// go-to-current-track item can appear.
					supportInvalidateOptionsMenu();
					
					// When the screen shows the service's current index and that item is paused,
					// the current time starts blinking. loadTrack and STATE_CHANGED do the same
					// for the paused state.
					if (
						(audioService != null)
						&& (playlist.getCurrentIndex() == trackIndex)
						&& (audioService.playbackState == AudioService.PlaybackState.Paused)
						)
					{
						AudioItem item = playlist.getCurrentItem();
						
						if (item != null)
						{				
							if (item.matches(audioService.getCurrentItem()))
							{
								startBlinking();
							}
						}
					}							
				}
				else
				{
					// Second case: no playlist yet. The service's playlist is adopted only when
					// its player type is 2 and its className equals this class's name or contains
					// classNameHint. The service's current track is then shown.
					Playlist cachedPlaylist = audioService.getPlaylist();

					if ((cachedPlaylist != null) && (cachedPlaylist.size() > 0))
					{
						if (audioService.getPlayerType() == 2)
						{
							String parentActivity = getClass().getName();

							if (parentActivity.equals(cachedPlaylist.className) || parentActivity.contains(cachedPlaylist.classNameHint))
							{
								// Switch to service's cached playlist
								playlist = cachedPlaylist;

								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// serviceStartRequested is left set here. Only onStop clears it, so onStart does not
			// bind again until after an onStop.
			serviceBound = false;
			audioService = null;
		}
	};
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Runs after the cache service binds. It names this screen's cache file, then shows the stored
	 * status, the saved position and the menu state for the episode on screen.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// We've bound to AudioCacheService, cast the IBinder and get
			// AudioCacheService instance
			ServiceBinder aBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)aBinder.serviceRef.get();
			// The flag is set before the null check. onStop therefore unbinds even when the
			// reference yields null.
			audioCacheBound = true;
			
			if (audioCacheService != null)
			{
				// The AudioCacheServiceReceiver's LOADED branch reacts only to broadcasts naming
				// this same file.
				audioCacheService.setCacheFile(CACHE_FILENAME);

				if (playlist != null)
				{			
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null)
					{
						updateCacheStatus(item.uri);
						
						if (audioService != null)
						{
							// The saved position is shown only when the service is not on this
							// exact track. When it is, refreshPlaybackUi has already shown the
							// live position.
							boolean playlistActive = playlist.isSameAs(audioService.getPlaylist())
								&& (audioService.currentTrackIndex == trackIndex);
							
							if (!playlistActive) {restoreDownloadProgress(item.uri);}
						}
						else
						{
							restoreDownloadProgress(item.uri);
						}
					}
					
					// Only runs when a playlist exists. Without one, the menu keeps its current
					// visibility until a later update.
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioCacheBound = false;
			// audioCacheBindRequested stays set, so onStart does not bind again until onStop
			// clears it.
			audioCacheService = null;
		}
	};
	/**
	 * The visibility the next blinker tick applies. Each tick applies it and then inverts it.
	 */
	private boolean blinkVisible;
	/**
	 * The runnable flips timeCurrentView between visible and invisible each time Blinker runs it.
	 * startBlinking and stopBlinking control it.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// timeCurrentView is only found through setCurrentTimeText, so ticks before the first
			// time text was written do nothing.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position while playback runs. It reschedules itself every 1000 ms on the
	 * seek bar's queue and stops once the service is no longer playing, or once onStop has nulled
	 * seekBar. refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if ((audioService != null)
					&& (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean playlistActive = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
					// The bar and text move only for this screen's track. The reschedule below
					// does not depend on trackActive, so polling continues while the service plays
					// another track.
					boolean trackActive = playlistActive && (audioService.currentTrackIndex == trackIndex);
					
					if (trackActive)
					{
						int seekProgress = audioService.getPosition();
						
						// A position of 0 or less shows 0:00. The bar's scale matches loadTrack's
						// max of item.duration * 1000, so an item with duration 90 has a max of
						// 90000.
						if (seekProgress > 0)
						{
							seekBar.setProgress(seekProgress);
							setCurrentTimeText(TimeFormatter.formatTime(seekProgress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					
					if (audioService.isPlaying())
					{
						// Update progress every second
						seekBar.postDelayed(progressUpdater, 1 * 1000);
					}
				}
			}
		}
	};
	/**
	 * Passed to setCacheFile, saveCache and the SAVE_CACHE intent. LOADED broadcasts for any other
	 * file name are ignored.
	 */
	private static final String CACHE_FILENAME = "Podcast26911_cache.dat";
	
	/**
	 * Looks the view up lazily and returns null when the layout has no seek bar. onStop nulls the
	 * field, so the view is found again after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Uses the cache service's status for the URL, and uses fallbackStatus when that status is
	 * NONE or there is no service. For example, the Playing branches pass PLAYING, so a track with
	 * status DOWNLOADED shows DOWNLOADED, while a track with no cache entry shows PLAYING.
	 */
	private CacheState resolveCacheStatus(String itemUrl, CacheState fallbackStatus)
	{
		CacheState status = CacheState.NONE;
		
		if (audioCacheService != null)
		{
			String url = itemUrl;
			
			status = audioCacheService.getType(url);
		}
		
		if (status == CacheState.NONE) status = fallbackStatus;
		
		return status;
	}
	
	/**
	 * Adds the item only when its id is not already in the menu. onCreateContextMenu can then call
	 * it for the same id from more than one branch without creating duplicates.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int labelId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, labelId);
		}
	}

	/**
	 * -1 means no colour for either argument. The secondary colour is applied in every case, so -1
	 * falls back to the theme colour in applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(final int aPrimary, final int aSecondary)
	{
		if (aPrimary != -1)
		{
			toolbarColor = aPrimary;

			// Check valid color is returned
			final LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
			final LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);

			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		// Set appropriate title colour
		applyToolbarColor(aSecondary);
	}

	/**
	 * Picks a tint and applies it to the play and pause icons and to five header text views. With
	 * aDarkBg at -1, the colour comes from the theme referenced by R.attr.toolbar_theme. If that
	 * attribute resolves to 0, tintColor keeps its previous value.
	 */
	private void applyToolbarColor(int aDarkBg)
	{
		// Check color is valid
		if (aDarkBg != -1)
		{
			// Set title uiColor
			tintColor = aDarkBg;
		}
		else
		{
			final Context context = this;
			// Set color from theme
			int themeResId = ThemeUtils.getThemeAttr(context, R.attr.toolbar_theme);
			
			if (themeResId != 0)
			{
				int colorPrimaryDarkId = ThemeUtils.resolveAttribute(context, themeResId);
				
				tintColor = ThemeUtils.getColor(colorPrimaryDarkId);
			}
		}
		
		// Get play button
		ImageView view = (ImageView)findViewById(R.id.play);
	
		if (view != null)
		{
			// SRC_IN keeps the icon's shape and replaces its colour with the tint.
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	
		view = (ImageView)findViewById(R.id.pause);
	
		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	
		// Get "current" time text view
		TextView text = (TextView)findViewById(R.id.time_current);
	
		if (text != null)
		{
			text.setTextColor(tintColor);
		}


		// Get status text view
		text = (TextView)findViewById(R.id.status_text);

		if (text != null)
		{
			text.setTextColor(tintColor);
		}

		// Get "total" time text view
		text = (TextView)findViewById(R.id.time_total);

		if (text != null)
		{
			text.setTextColor(tintColor);
		}

		// Get track count text view
		text = (TextView)findViewById(R.id.track_text);

		if (text != null)
		{
			text.setTextColor(tintColor);
		}
		
		// Get date text view
		text = (TextView)findViewById(R.id.date_text);

		if (text != null)
		{
			text.setTextColor(tintColor);
		}
	}
	
	/**
	 * STOPPED and READY clear the status text. Every other state shows CacheState.getLabel. The
	 * view is found lazily because onStop drops the cached reference.
	 */
	private void setStatusText(CacheState state)
	{
		if (statusTextView == null)
		{
			statusTextView = (TextView)this.findViewById(R.id.status_text);
		}
		
		if (statusTextView != null)
		{
			if ((state == CacheState.STOPPED) || (state == CacheState.READY))
			{
				statusTextView.setText("");
			}
			else
			{
				statusTextView.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Reacts to broadcasts from the cache service. Every branch except LOADED acts only when the
	 * broadcast's URL equals getCurrentFileUrl(), so events for other episodes leave the screen
	 * unchanged. ERROR and STATUS_CHANGE carry the URL in FILE, and the other branches carry it in
	 * FROM_URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// The cache file was loaded, so download, cancel and delete visibility may have
			// changed.
			if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
				
				if ((filename != null) && (filename.equals(CACHE_FILENAME)))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUrl = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				
				if ((fromUrl != null) && (fromUrl.length() > 0))
				{
					if (fromUrl.equals(getCurrentFileUrl()))
					{
						updateMenuItems();
					}
				}
			}
			else if (
				"com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
				)
			{
				// A finished download and an item already in the cache are handled the same way:
				// the progress bar is hidden, the menu is refreshed, and playback may start.
				final String fromUrl = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");

				if ((fromUrl != null) && (fromUrl.length() > 0))
				{
					if (fromUrl.equals(getCurrentFileUrl()))
					{
						if (downloadProgressBar == null)
						{
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgressBar != null)
						{
							downloadProgressBar.setVisibility(View.GONE);
						}						

						updateMenuItems();
						// Of this screen's own DOWNLOAD intents, only the download-and-play
						// context item puts AUTOPLAY true.
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);

						if (autoPlay)
						{
							// Play file
							Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							setStatusText(CacheState.PLAYING);
							
							if (audioCacheService != null)
							{
								if ((fromUrl != null) && (playlist != null))
								{
									int progress = -1;
									
									// The status is written with a position only when the service
									// is on this track, so the stored position follows the live
									// one.
									if (isCurrentTrackPlaying())
									{
										progress = audioService.getPosition();
									}
									
									// progress stays -1 unless the audio service is on this track. In
									// that case only the state is stored and no position is written.
									if (progress != -1)
									{
										audioCacheService.putItemWithType(fromUrl, progress, CacheState.PLAYING);
									}
									else
									{
										audioCacheService.putType(fromUrl, CacheState.PLAYING);
									}
								}
							}
							
							// The play intent carries the shown track, player type 2 and the seek
							// bar position, so playback starts where the bar is drawn.
							playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
							playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", getSeekPosition());
							// When the service is already bound, it gets this playlist before the
							// intent arrives. When it is not, the connection callback reconciles
							// the playlists after startAndBindService binds.
							if (audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
							}
							startAndBindService(playIntent);
						}
						else
						{
							// Without autoplay, the item is marked DOWNLOADED. The same position
							// rule as the autoplay branch applies.
							setStatusText(CacheState.DOWNLOADED);
							
							if (audioCacheService != null)
							{
								if ((fromUrl != null) && (playlist != null))
								{
									int progress = -1;
									
									if (isCurrentTrackPlaying())
									{
										progress = audioService.getPosition();
									}
									
									if (progress != -1)
									{
										audioCacheService.putItemWithType(fromUrl, progress, CacheState.DOWNLOADED);
									}
									else
									{
										audioCacheService.putType(fromUrl, CacheState.DOWNLOADED);
									}
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUrl = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");

				if ((fromUrl != null) && (fromUrl.length() > 0))
				{
					if (fromUrl.equals(getCurrentFileUrl()))
					{
						// A "deleted" message shows first. After 4500 ms the status reverts to the
						// playback state or the cache status, and the menu is refreshed.
						setStatusMessage(context.getString(R.string.status_deleted));

						if (uiHandler != null)
						{
							uiHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// audioService and audioCacheService are read when the
									// runnable runs. If the services were unbound in the meantime,
									// the matching checks simply fail.
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setStatusText(CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											setStatusText(CacheState.PAUSED);
										}
										else if (audioCacheService != null)
										{
											setStatusText(audioCacheService.getType(getCurrentFileUrl()));
										}
									}
									else if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getType(getCurrentFileUrl()));
									}

									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast26911_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromUrl = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				
				if ((fromUrl != null) && (fromUrl.length() > 0))
				{
					if (fromUrl.equals(getCurrentFileUrl()))
					{
						setStatusText(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action))
			{
				// Unlike the other branches, the URL is read from the FILE extra.
				final String fromUrl = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
				
				if ((fromUrl != null) && (fromUrl.length() > 0))
				{
					if (fromUrl.equals(getCurrentFileUrl()))
					{
						// A non-empty ERROR_MESSAGE is shown inside the error_message format.
						// Otherwise the generic ERROR label is shown.
						String message = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
						
						if ((message != null) && (message.length() > 0))
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							setStatusText(CacheState.ERROR);
						}
						
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// The FILE extra is compared first. The same variable then holds the STATUS extra.
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
				
				if ((fileName != null) && (fileName.length() > 0))
				{
					String status = fileName;
				
					if (status.equals(getCurrentFileUrl()))
					{
						status = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATUS");
						
						if (status != null)
						{
							// valueOf throws IllegalArgumentException when STATUS is not the name
							// of a CacheState constant.
							CacheState state = CacheState.valueOf(status);

							setStatusText(state);
							updateMenuItems();
						}						
					}
				}
			}
		}			
	}
	
	/**
	 * Reacts to progress, cancel and error broadcasts from the file downloader, but only when
	 * FROM_URI matches the episode on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUrl = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				
				if ((fromUrl != null) && (fromUrl.length() > 0))
				{
					if (fromUrl.equals(getCurrentFileUrl()))
					{
						long processedBytes = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.TOTAL_BYTES", 0);
						
						// With a known total, both the "x of y" text and the progress bar are
						// shown. With an unknown total of 0 or less, only the processed size is
						// shown and the bar is untouched.
						if (totalBytes > 0)
						{
							setStatusMessage(TimeFormatter.formatProgress(context, processedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							// Both sizes go through scaleBytes, so the bar's int max and progress
							// share one scale.
							final int seekScale = TimeFormatter.scaleBytes(processedBytes);
							final int seekMax = TimeFormatter.scaleBytes(totalBytes);
							
							if (downloadProgressBar == null)
							{
								downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
							}
							
							if (downloadProgressBar != null)
							{
								downloadProgressBar.setMax(seekMax);
								downloadProgressBar.setProgress(seekScale);
								// The bar disappears once the scaled progress reaches the scaled
								// total. For example, when both scale to the same value, the bar
								// is hidden.
								downloadProgressBar.setVisibility(seekScale < seekMax ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusMessage(TimeFormatter.formatBytes(context, processedBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUrl = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				
				if ((fromUrl != null) && (fromUrl.length() > 0))
				{
					if (fromUrl.equals(getCurrentFileUrl()))
					{					
						setStatusText(CacheState.CANCELLED);
						
						if (downloadProgressBar == null)
						{
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}
						
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setVisibility(View.GONE);
						}
						
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUrl = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				
				if ((fromUrl != null) && (fromUrl.length() > 0))
				{
					if (fromUrl.equals(getCurrentFileUrl()))
					{
						String message = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
						
						if ((message != null) && (message.length() > 0))
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							setStatusText(CacheState.ERROR);
						}
						
						if (downloadProgressBar == null)
						{
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}
						
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setVisibility(View.GONE);
						}
						
						updateMenuItems();
					}
				}
			}
		}			
	}
	
	/**
	 * A null or empty URL never matches, even though getCurrentFileUrl() itself returns "" when no
	 * track is loaded.
	 */
	private boolean isCurrentFile(String url)
	{
		return ((url != null) && (url.length() > 0) && url.equals(getCurrentFileUrl()));
	}
	
	private void setStatusMessage(String message)
	{
		if (statusTextView == null)
		{
			statusTextView = (TextView)this.findViewById(R.id.status_text);
		}
		
		if (statusTextView != null)
		{
			statusTextView.setText(message);
		}
	}
	
	/**
	 * Returns 0 when the layout has no seek bar. The result is used as SEEK_TO and stored with
	 * putInt before playback.
	 */
	private int getSeekPosition()
	{
		if (this.getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		
		return 0;
	}
	
	/**
	 * Returns false without a cache service. Otherwise only QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING block a download, so NONE, CANCELLED or ERROR allow a new attempt.
	 */
	private boolean canStartDownload(String fromUrl)
	{
		if (audioCacheService != null)
		{
			CacheState state = audioCacheService.getType(fromUrl);

			return ((state != CacheState.QUEUED)
				&& (state != CacheState.DOWNLOADING)
				&& (state != CacheState.DOWNLOADED)
				&& (state != CacheState.PLAYING));
		}

		return false;
	}
	
	/**
	 * Does nothing without a cache service, so the status text keeps its old value.
	 */
	private void updateCacheStatus(String filename)
	{
		if (audioCacheService != null)
		{
			String url = filename;
			
			CacheState type = audioCacheService.getType(url);
			
			setStatusText(type);
		}
	}
	
	private String getCurrentFileUrl()
	{
		// With no playlist or no item at trackIndex this returns "". Every receiver first requires
		// a non-empty URL, so no broadcast ever matches before a track is loaded.
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.uri : "";
	}
	
	/**
	 * Reads the cache service's stored count for the URL. When that count is positive, the seek
	 * bar and current-time text move to it. The max is raised first because SeekBar clamps
	 * progress to its max: with max 0 and a count of 42000, the max becomes 42000.
	 */
	private void restoreDownloadProgress(String fromUrl)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getCount(fromUrl);

			if (progress > 0)
			{
				if (this.getSeekBar() != null)
				{
					if (seekBar.getMax() < progress) seekBar.setMax(progress);
					seekBar.setProgress(progress);

					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			}
		}
	}
	
	/**
	 * Shows the item only when the service runs this screen's playlist, a track is shown and the
	 * playlist's current index differs from it. The menu is invalidated only when the visibility
	 * actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean currentVisible = gotoTrackItem.isVisible();
			
			boolean visible = ((audioService != null) && (trackIndex != -1)
				&& (isPlaylistActive()) && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex)));
			
			if (currentVisible != visible)
			{
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * True for QUEUED or DOWNLOADING. onPrepareOptionsMenu and the context menu use it to offer
	 * cancel.
	 */
	private boolean isDownloadQueued(String fromUrl)
	{
		if (audioCacheService != null)
		{
			CacheState state = audioCacheService.getType(fromUrl);

			return ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING));
		}
		
		return false;
	}
	
	/**
	 * Recomputes visibility of the download, cancel and delete items and invalidates the menu only
	 * if at least one changed. These rules differ from onPrepareOptionsMenu: downloadEnabled is
	 * not consulted here, and cancel here needs the DOWNLOADING status only.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;
		
		if ((audioCacheService != null) && (playlist != null))
		{
			final String url = getCurrentFileUrl();
			
			final AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel are offered only for remote items that are not yet cached,
			// delete only for remote items that are cached.
			boolean downloadable = (item != null) && (item.isRemote()) && !audioCacheService.isDownloaded(url);

			if (downloadItem != null)
			{
				boolean currentVisible = downloadItem.isVisible();

				boolean visible = downloadable && canStartDownload(url);
				
				if (currentVisible != visible)
				{
					invalidate = true;
					downloadItem.setVisible(visible);
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean currentVisible = cancelDownloadItem.isVisible();

				boolean visible = downloadable && ((audioCacheService != null) && (audioCacheService.getType(url)
						== CacheState.DOWNLOADING));
				
				if (currentVisible != visible)
				{
					invalidate = true;
					cancelDownloadItem.setVisible(visible);
				}
			}

			if (deleteItem != null)
			{
				boolean currentVisible = deleteItem.isVisible();
				
				boolean visible = (item != null) && (item.isRemote()) && audioCacheService.isDownloaded(getCurrentFileUrl());
				
				if (currentVisible != visible)
				{
					invalidate = true;
					deleteItem.setVisible(visible);
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				boolean currentVisible = downloadItem.isVisible();
				boolean visible = false;

				if (currentVisible != visible)
				{
					invalidate = true;
					downloadItem.setVisible(visible);
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean visible = false;

				if (currentVisible != visible)
				{
					invalidate = true;
					cancelDownloadItem.setVisible(visible);
				}
			}

			if (deleteItem != null)
			{
				boolean currentVisible = deleteItem.isVisible();
				boolean visible = false;
				
				if (currentVisible != visible)
				{
					invalidate = true;
					deleteItem.setVisible(visible);
				}
			}
		}
		
		if (invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Despite its name, this is true whenever the service holds this playlist at the shown index,
	 * whether it is playing, paused or stopped. Callers check isPlaying() or isPaused()
	 * themselves.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Sends the intent on every call. It binds only when not yet bound. When already bound, the UI
	 * is refreshed at once because onServiceConnected will not run again.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);

		if (!serviceBound)
		{
			serviceStartRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}
	
	private void setCurrentTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)this.findViewById(R.id.time_total);
		}

		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}
	
	/**
	 * Looks the view up if needed and sets progress 0 and 0:00. The max is left as it was.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}
	
	/**
	 * Shows the item at index and makes it the current track. An index without an item, including
	 * -1, is ignored and trackIndex keeps its old value. The method then fills the texts, status,
	 * seek bar and menus, mirrors the service's playback state, and sends an analytics event.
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
				String dateSpan = "";
				
				if ((item.date != null)  && (item.date.length() > 0))
				{
					// A parsed date is shown relative to now with minute resolution and
					// abbreviated units. A date that cannot be parsed is shown as the raw string.
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					
					if (d != null)
					{
						dateSpan = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateSpan = item.date;
					}
				}
				
				TextView text = (TextView)findViewById(R.id.title_text);
				
				if (text != null)
				{
					text.setText(title);
				}
				TextView textView = (TextView)findViewById(R.id.track_text);

				if ((trackIndex != -1) && (playlist != null))
				{
					// The position is 1-based for display, so index 0 in a playlist of 12 shows
					// the values 1 and 12.
					final String formattedText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if (textView != null)
					{
						textView.setText(formattedText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
				
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				
				if ((dateSpan != null) && (dateSpan.length() > 0))
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateSpan);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateTextView != null)
				{
					dateTextView.setVisibility(View.GONE);
				}				
				
				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				
				if (descriptionView != null)
				{
					if (description != null)
					{
						descriptionView.setText(description);
					}
					else
					{
						descriptionView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				String artistName = "";

				if (artistName.length() > 0)
				{
					// Display artist to user
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistView != null)
					{
						artistView.setText(artistName);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// No artist details
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}
				
				// Update cache status
				updateCacheStatus(item.uri);

				// Only a positive duration updates the total text and sets the seek max to
				// duration * 1000. Otherwise the previous total and max remain.
				if (item.duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}
				
				// Runs after the max was set, so a stored position beyond the duration raises the
				// max instead of being clamped.
				restoreDownloadProgress(item.uri);
				
				updateGotoTrackItem();
				updateMenuItems();

				// Mirrors the service state the same way the STATE_CHANGED handler does, so the
				// controls are correct right after switching tracks.
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());

					AudioService.PlaybackState state = audioService.getState();

					if (state == AudioService.PlaybackState.Playing)
					{
						refreshPlaybackUi();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						setStatusText(CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						
						if (playlist != null)
						{
							AudioItem testitem = playlist.getItem(trackIndex);

							if (testitem != null)
							{
								// Buffering is shown only for a remote item that is not in the
								// cache. Local or cached items keep the current status text.
								if (testitem.isRemote() && !((audioCacheService != null) && audioCacheService.isDownloaded(testitem.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				// The event category includes the app name resolved from analyticsId, and the
				// label is the episode title.
				Analytics.sendEvent("Podcast (" + AppInfo.getAppName(this, analyticsId) + ")", "Show Track", title);
			}
		}
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names read from a string array resource, returned to MivorioActivity.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared ParentChecker with the key "material".
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Chooses how to play the shown item. Local files and live streams play at once. Cached remote
	 * items play from the cache. Uncached remote items stream in STREAM mode and otherwise queue a
	 * download. Every path that plays stores the seek position first, and nothing happens for an
	 * invalid trackIndex.
	 */
	private void playTrack(PlaybackMode playMode)
	{
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			// The bound service gets this playlist and player type 2 before the intent is sent, so
			// the index in the intent refers to this playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				// Live streams always take this first branch, so the !isLiveStream() test below
				// holds whenever it is reached.
				if (item.isLocalFile() || item.type.isLiveStream())
				{
					Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					
					playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
					int progress = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", progress);

					if (audioCacheService != null)
					{
						audioCacheService.putInt(item.uri, progress);
					}
					setStatusText(CacheState.PLAYING);
					startAndBindService(playIntent);
				}
				else if (!item.type.isLiveStream())
				{
					if (item.isRemote())
					{
						// Check local cache
						if (audioCacheService != null)
						{
							if (audioCacheService.isDownloaded(item.uri))
							{
								// Play from cache
								Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);

								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
								int progress = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", progress);

								audioCacheService.putInt(item.uri, progress);

								// STREAMING is shown when the service is already streaming this
								// same file, for example after it finished downloading mid-stream.
								// Otherwise PLAYING is shown.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming())
								{
									setStatusText(CacheState.STREAMING);
								}
								else
								{
									setStatusText(CacheState.PLAYING);
								}

								startAndBindService(playIntent);
							}
							else if (playMode == PlaybackMode.STREAM)
							{
								// Start stream
								Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);

								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
								int progress = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", progress);

								audioCacheService.putInt(item.uri, progress);

								// The reverse case: the service playing this file from the cache
								// keeps PLAYING, otherwise STREAMING.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingFromCache())
								{
									setStatusText(CacheState.PLAYING);
								}
								else
								{
									setStatusText(CacheState.STREAMING);
								}

								startAndBindService(playIntent);
							}
							else
							{
								String url = item.uri;

								// Start download
								if (canStartDownload(url))
								{
									if((url != null) && (url.length() > 0))
									{
										// Downloads need external storage. Without it, only a
										// toast is shown.
										if (StorageUtils.isExternalStorageAvailable())
										{
											int progress = getSeekPosition();

											audioCacheService.putInt(item.uri, progress);
											
											// Queue download
											boolean mayQueue = audioCacheService.startDownload(url, false, true);
											
											// The call returning false shows an error toast, and
											// the status is left as it was.
											if (!mayQueue)
											{
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else
										{
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shows only one of the play and pause buttons. The container's click listener is swapped to
	 * match, so a tap on the area pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		
		if (buttonsView == null)
		{
			buttonsView = (View)findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// finish() is called before super.onBackPressed(), so the activity closes even if the base
		// class would handle back in another way.
		finish();

		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Sets up the buttons, analytics id, ad banner and volume stream. Track loading that depends
	 * on the playlist mostly happens in onStart, which runs after this.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast26911_activity_title);
		
		// Get buttons
		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// The play and pause buttons and their container also open the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = (View)findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// Analytics
		if (analyticsId == -1)
		{
			analyticsId = AppInfo.getAppId(this, "com.mivorio.dev628627.app685498.Podcast26911");
		}
		
		// Restore state
		if (savedInstanceState != null)
		{
			// The restored index is kept even when no playlist is set yet. In that case onStart
			// loads it once the playlist is available.
			trackIndex = savedInstanceState.getInt("Track");
				
			if (playlist != null)
			{
				if (trackIndex != -1)
				{
					loadTrack(trackIndex);
				}
			}
		}

		// Display current episode
		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				Intent intent = getIntent();
				
				if (intent != null)
				{
					// This local variable shadows the field. loadTrack assigns the field only if
					// the index has an item.
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast26911_PlaylistManager.getCachedPlaylist();
					loadTrack(trackIndex);
				}
			}
		}

		// Load ad
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
		
		// Register control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Uses the theme colour until onToolbarSwatchReady supplies a swatch.
		applyToolbarColor(-1);
	}

	/**
	 * Items are added only when the cache service and playlist exist. Remote, uncached items get
	 * download, cancel and stream choices. Otherwise play is offered. Pause, stop, rewind and
	 * delete depend on the playback and cache state. Ids 11 to 19 are handled in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if ((audioCacheService != null) && (playlist != null))
			{
				AudioItem item = playlist.getItem(trackIndex);
				
				if ((item != null) && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl()))
				{
					if (downloadEnabled)
					{
						// Download choices appear only while canStartDownload allows them, so an
						// item already queued or downloading gets cancel instead.
						if (canStartDownload(getCurrentFileUrl()))
						{
							addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
							addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
						}
					}
					
					if (isDownloadQueued(getCurrentFileUrl()))
					{
						addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					CacheState state = resolveCacheStatus(getCurrentFileUrl(), CacheState.NONE);
				
					// Stream is offered unless the status is already STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED. The NONE fallback means an item with no
					// status offers stream.
					if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
						&& state != CacheState.PLAYING && state != CacheState.PAUSED)
					{
						addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackPlaying())
					{
						if (audioService.isPlaying())
						{
							addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
					}
					
					if (isCurrentTrackPlaying())
					{
						if (audioService.isPlaying() || audioService.isPaused())
						{
							addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
				else
				{
					if (audioService != null)
					{
						// Play is offered unless the service is actively playing this exact track.
						if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						{
							addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						
						if (isCurrentTrackPlaying())
						{
							if (audioService.isPlaying())
							{
								addContextMenuItem(menu, 16,
									R.string.audio_context_menu_pause);
							}
						}
						
						if (isCurrentTrackPlaying())
						{
							if (audioService.isPlaying() || audioService.isPaused())
							{
								addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
							}
						}
					}
					else
					{
						if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						{
							addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				
				// Rewind needs a seek bar past 0. The field is read directly, so it is skipped
				// after onStop has nulled it.
				if ((seekBar != null) && (seekBar.getProgress() > 0))
				{
					addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Check cache for item
				if (audioCacheService.isDownloaded(getCurrentFileUrl()))
				{
					addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}				
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast26911_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Inflates the menu and keeps references to the go-to, download, cancel and delete items for
	 * the later visibility updates.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				Intent intent = new Intent(Podcast26911_Episode.this, PodcastPreferences.class);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.stop:
			{
				// Stop is sent only when the service runs this screen's playlist, so another
				// screen's playback is left alone.
				if (isPlaylistActive())
				{
					Intent closeIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(closeIntent);
				}
				
				result = true;
				break;
			}
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// Shows the playlist's current index, which follows the service once its
					// playlist instance was adopted. An index of -1 shows a toast instead.
					int index = playlist.getCurrentIndex();
					
					if (index != -1)
					{
						loadTrack(index);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			
				result = true;
				break;
			}
			case R.id.rewind:
			{
				// Seeks the service to 0 and stores 0 for the playlist's current item. The bar is
				// reset only when the screen shows the track being played.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem playlistTrack = playlist.getCurrentItem();

							if (playlistTrack != null)
							{
								audioCacheService.putInt(playlistTrack.uri, 0);
							}
						}
					}					
					
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{							
							seekBar.setProgress(0);
							
							setCurrentTimeText("0:00");
						}
					}
				}
				
				result = true;
				break;
			}
			case R.id.download:
			{
				// A bound service starts the download without autoplay. Otherwise a DOWNLOAD
				// intent with AUTOPLAY false starts the service.
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFileUrl(), false, false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}

				result = true;
				break;
			}
			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				
				result = true;
				break;
			}
			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFileUrl());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
				}
				
				result = true;
				break;
			}
			// Builds "title (artist, album, date) uri" from whichever parts exist. For example,
			// title "Ep 5", artist "Host", no album and a parseable date give "Ep 5 (Host, <date>)
			// <uri>". A date that cannot be parsed adds nothing inside the parentheses. With a
			// playlist but no item at trackIndex the text stays empty, and with no playlist the
			// activity title is used.
			case R.id.share:
			{
				String shareText = "";
				String defaultText = getTitle().toString();

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);

					if (currentItem != null)
					{
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String dateText = currentItem.date;

						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasDate = ((dateText != null) && (dateText.length() > 0));

						if (hasArtist || hasAlbum || hasDate)
						{
							shareText = title + " (";

							if (hasArtist)
							{
								shareText += artist;

								if (hasAlbum)
								{
									shareText += ", " + album;
								}

								if (hasDate)
								{
									Date d = DateParser.parse(dateText);

									if (d != null)
									{
										shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), 
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								shareText += album;

								if (hasDate)
								{
									Date d = DateParser.parse(dateText);

									if (d != null)
									{
										shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), 
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date d = DateParser.parse(dateText);

								if (d != null)
								{
									shareText += DateUtils.formatDateTime(this, d.getTime(), 
										DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							shareText += ")";
						}
						else
						{
							shareText = title;
						}

						shareText += " ";

						shareText += currentItem.uri;
					}
				}
				else
				{
					shareText = defaultText;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The composed text is placed inside the listening_to string before sharing.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(shareIntent);

				result = true;
				break;
			}
			default:
			{
				result = super.onOptionsItemSelected(item);
				
				break;
			}
		}

		return result;
	}
	
	/**
	 * Runs on every menu preparation. It fully recomputes go-to, download, cancel and delete
	 * visibility. Here cancel also shows for QUEUED, and downloadEnabled off hides all download
	 * items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Enable or disable "go to current track" menu item
		if (gotoTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				
				// Visible only when the service runs this playlist on a known index other than the
				// one shown.
				gotoTrackItem.setVisible(playlistActive && (index != -1)
					&& (index != trackIndex));
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && (audioCacheService != null) && (playlist != null))
		{
			final String url = getCurrentFileUrl();
			
			final AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null) && (item.isRemote()) && !audioCacheService.isDownloaded(url);

			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && canStartDownload(url));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadable && isDownloadQueued(url));
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible((item != null) && (item.isRemote()) && audioCacheService.isDownloaded(getCurrentFileUrl()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles ids 11 to 19 added by onCreateContextMenu. Other ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean result;
		
		switch (menuItem.getItemId())
		{
			case 11:
			{
				// Download and autoplay
				if (audioCacheService != null)
				{
					// Download and play: the service call passes true as the third argument, and
					// the fallback intent sets AUTOPLAY true. The AudioCacheServiceReceiver's
					// DOWNLOADED branch reads AUTOPLAY.
					audioCacheService.startDownload(getCurrentFileUrl(), false, true);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Podcast Episode", "Play", "Podcast26911");
				result = true;
				break;
			}
			case 12:
			{
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFileUrl(), false, false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				
				result = true;
				break;
			}
			case 13:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				
				result = true;
				break;
			}
			case 18:
			{				
				// Same rewind steps as the options menu: seek the service to 0, store 0, and reset
				// the bar only for the playing track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem playlistTrack = playlist.getCurrentItem();

							if (playlistTrack != null)
							{
								audioCacheService.putInt(playlistTrack.uri, 0);
							}
						}
					}
					
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							
							setCurrentTimeText("0:00");							
						}
					}
				}
				
				result = true;
				break;
			}
			case 19:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFileUrl());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
				}				
		
				result = true;
				break;
			}
			case 16:
			{
				// Pause is sent only when the service is on this exact track, and pausePlayback
				// repeats that check.
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				
				result = true;
				break;
			}
			case 17:
			{
				if (isPlaylistActive())
				{
					Intent closeIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(closeIntent);
				}
				
				result = true;
				break;
			}
			case 14:
			{
				// Forces streaming regardless of the preferred playMode.
				playTrack(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Podcast Episode", "Play", "Podcast26911");
				result = true;
				break;
			}
			case 15:
			{
				// Plain play follows the user's preferred mode, which may queue a download instead
				// of streaming.
				playTrack(playMode);
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Podcast Episode", "Play", "Podcast26911");
				result = true;
				break;
			}
			default:
			{
				result = super.onContextItemSelected(menuItem);
				break;
			}
		}

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Save parameters
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as in onStart, see this intent.
			setIntent(intent);

			Playlist cachedPlaylist = Podcast26911_PlaylistManager.getCachedPlaylist();

			// The current playlist is replaced only when the manager returns one.
			if (cachedPlaylist != null)
			{
				playlist = cachedPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			// An intent without TRACK_INDEX keeps the episode already shown.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Order matters: the playlist and track are loaded before binding, so the connection callbacks
	 * compare against a known trackIndex. The receivers are registered before refreshPlaybackUi,
	 * so no broadcast for this episode is missed after the refresh.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast26911_PlaylistManager.getCachedPlaylist();
			playlist = Podcast26911_PlaylistManager.getCachedPlaylist();
		}

		if (playlist != null)
		{
			// A restored or previously shown index takes precedence over the intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				// Get intent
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
	
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds with the START action and player type 2. The requested flag stops a second bind
		// while the first is pending.
		if (!serviceBound && !serviceStartRequested)
		{
			// Bind to AudioService
			this.serviceStartRequested = true;

			Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Binding the cache service with BIND_AUTO_CREATE creates it if needed. onServiceConnected
		// then sets the cache file and status.
		if (!audioCacheBound && !audioCacheBindRequested)
		{
			// Bind to AudioCacheService
			this.audioCacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast26911_Episode.AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new Podcast26911_Episode.FileDownloaderReceiver();
			
			if (fileDownloaderReceiver != null)
			{
				registerAppReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new Podcast26911_Episode.AudioCacheServiceReceiver();
			
			if (audioCacheServiceReceiver != null)
			{
				registerAppReceiver(audioCacheServiceReceiver, filter);
			}
		}
		
		// Before either binding completes, audioService is null, so this only looks up the seek
		// bar.
		refreshPlaybackUi();
	}

	/**
	 * Saves the cache first, while audioCacheService is still set, or through a SAVE_CACHE intent
	 * when it is not bound. It then unbinds, unregisters and drops cached views so onStart can
	 * redo everything.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Persist the cache state
		if (audioCacheService != null)
		{
			audioCacheService.saveCache(CACHE_FILENAME);
		}
		else
		{
			Intent saveIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.SAVE_CACHE", null,
				getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", CACHE_FILENAME);
			startService(saveIntent);
		}

		if (serviceBound)
		{
			// The flags are cleared together with the unbind, so onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
			audioService = null;
		}

		if (audioCacheBound)
		{
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Nulling seekBar also ends the progressUpdater chain at its next run, and the views are
		// looked up again after restart.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			// Uses the preferred playMode, the same as context item 15.
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast26911");
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			// Pause only takes effect if the service is on this exact track.
			pausePlayback();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Acts only when the service plays this playlist at the shown index. It marks the item PAUSED
	 * in the cache, then asks the service to pause through a PAUSE intent rather than a direct
	 * call.
	 */
	private void pausePlayback()
	{
		if ((audioService != null) && (playlist != null)
			&& ((playlist.isSameAs(audioService.getPlaylist())
			&& (audioService.currentTrackIndex == trackIndex))))
		{
			// Mark current item as paused
			if (audioCacheService != null)
			{
				audioCacheService.putType(getCurrentFileUrl(), CacheState.PAUSED);
			}

			// Request pause
			Intent pauseIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}				
	}
	
	/**
	 * Reacts to broadcasts from the playback service: state, position, track change and error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev628627.app685498.extra.CURRENT_ITEM");

				// Handled only for player type 2 when the shown track is the playlist's current
				// one and it matches the broadcast item. Any other state change resets the seek
				// bar, shows play and stops blinking.
				if ((playerType == 2)
					&& (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex)
					&& currentItem.matches(playlist.getCurrentItem()))
				{
					// valueOf throws IllegalArgumentException for a null or unknown STATE extra.
					// The Playing check at the end of this branch parses the same string again.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						refreshPlaybackUi();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						setStatusText(CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);

							if (item != null)
							{
								if (item.isRemote() && !((audioCacheService != null) && audioCacheService.isDownloaded(item.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					
					// Once playback starts, the go-to item is re-evaluated.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action))
			{
				// Acts only for the shown file. It moves the bar, updates the time and stores the
				// position, so reopening the episode restores it.
				String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
				
				if (isCurrentFile(file))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
				
					if (audioCacheService != null)
					{
						audioCacheService.putInt(file, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Do nothing
			}
			else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action))
			{
				// -1 when the extra is missing. loadTrack then ignores it because index -1 has no
				// item.
				int index = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", -1);
				
				// Reloads only when the service, on this screen's playlist, moves to a different
				// index than the one shown.
				if ((index != trackIndex) && isPlaylistActive())
				{
					loadTrack(index);
				}
			}
			else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action))
			{
				// The error label appears only while the service is bound. It is not checked
				// against the shown track.
				if (audioService != null)
				{
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Does nothing if blinker is null. Blinker controls the tick timing.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
	
	/**
	 * Stops only once timeCurrentView was found, then forces the view visible so it cannot stay
	 * hidden between blinks.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
		{
			if (this.timeCurrentView != null)
			{
				blinker.stop();
				
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Always looks the seek bar up again. When the service is prepared on this track, its duration
	 * and position are shown and polling starts. Otherwise the stored position for the shown item
	 * appears. A fresh seek listener is installed and the play/pause buttons are updated.
	 */
	private void refreshPlaybackUi()
	{
		boolean seekEnabled = false;
		
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean playlistActive = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
				boolean trackActive = playlistActive && (audioService.currentTrackIndex == trackIndex);
				
				seekEnabled = audioService.isPrepared() && trackActive;

				if (seekEnabled)
				{
					// The max comes from the service duration, replacing the duration * 1000 value
					// set in loadTrack.
					seekBar.setMax(audioService.getDuration());

					int seekProgress = audioService.getPosition();
					
					if (seekProgress > 0)
					{
						seekBar.setProgress(seekProgress);
						
						setCurrentTimeText(TimeFormatter.formatTime(seekProgress));
					}
					else
					{
						seekBar.setProgress(0);
						
						setCurrentTimeText("0:00");
					}
					
					int total = audioService.getDuration();
	
					if (total > 0)
					{
						setTotalTimeText(TimeFormatter.formatTime(total));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// Update progress every second
						seekBar.postDelayed(progressUpdater, 1 * 1000);
					}
				}
				else
				{
					AudioItem item = null;
					if (playlist != null) {item = playlist.getItem(trackIndex);}

					if ((audioCacheService != null) && (item != null))
					{
						// Uses the same stored count as restoreDownloadProgress, so a paused or
						// stopped episode reopens at its saved position.
						int progress = audioCacheService.getCount(item.uri);
						
						if (progress > 0)
						{
							if (seekBar.getMax() < progress) seekBar.setMax(progress);
							seekBar.setProgress(progress);

							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
						else
						{
							seekBar.setProgress(0);
							
							setCurrentTimeText("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}					
				}					
				
				// A new listener on every refresh replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags count. The service seeks only when it is on this track,
						// but the text and stored position always update, so the next play starts
						// from the dragged point.
						if (fromUser && (audioService != null))
						{
							boolean playlistActive = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
							boolean trackActive = playlistActive && (audioService.currentTrackIndex == trackIndex);

							if (trackActive)
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.formatTime(progress));
							
							if (audioCacheService != null)
							{
								audioCacheService.putInt(getCurrentFileUrl(), progress);
							}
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
			
				// Pause shows only when the service is playing this screen's track. Playback of
				// another track shows play here.
				boolean playing = false;
				
				if (audioService.isPlaying())
				{
					playing = trackActive;
				}				
				
				updatePlayPauseButtons(playing);
			}
		}
	}
}
