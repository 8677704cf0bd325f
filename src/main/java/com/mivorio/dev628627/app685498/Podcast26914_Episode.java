/*
 * Shows one episode of a podcast playlist, with its title, date, description, position in the list
 * and status line, and lets the user play, pause, stop, rewind, stream, download or delete it.
 * Playback goes to AudioService and downloads go to AudioCacheService. Each service is reached
 * through a direct call once its binding has connected, or through an intent carrying the file uri
 * when it has not. The shared fields playlist, trackIndex, audioService and audioCacheService may
 * each be null or unset at any moment, so every method checks them before use. onStart binds both
 * services and registers three broadcast receivers, and onStop saves the cache and undoes all of
 * that. The receivers then keep the seek bar, play/pause buttons, status text, download progress
 * bar and menu items in step with whatever the services report for the displayed track.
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

import java.util.Date;

/**
 * Fills in the hooks inherited from MivorioActivity (analytics names, toolbar flags, parent
 * navigation, layout), then adds the episode display, playback control and download handling.
 */
public class Podcast26914_Episode extends MivorioActivity {

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids for the entries added by onCreateContextMenu and handled in onContextItemSelected. They
	 * only need to be distinct from one another inside that menu.
	 */
	private static final int MENU_DOWNLOAD_ONLY = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Static, so every instance of this screen shares it. When false, the context menu offers no
	 * download entries and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadOptionsEnabled = true;

	/**
	 * Static helper used only by isParentReachable, which passes it the key "material".
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate looks the id up. showTrack uses it to build the analytics category
	 * name.
	 */
	int podcastId = -1;

	/**
	 * These four references are captured in onCreateOptionsMenu and stay null until the options
	 * menu has been created, so every method that changes their visibility checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private View buttonsView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	/**
	 * Read only in onCreateOptionsMenu. When true the share action is pinned to the toolbar, and
	 * when false it is removed from the menu.
	 */
	private boolean showShareOption = true;
	/**
	 * Set only when onToolbarSwatchReady receives a real background color, and then painted on the
	 * controls and header.
	 */
	private int toolbarColor;
	/**
	 * Default tint for the play/pause icons and the time, status, track and date text.
	 * applyToolbarColor replaces it with either the theme color or the swatch color.
	 */
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Attached to the play button, and also to the buttons area whenever updatePlayPauseButtons
	 * shows the track as not playing.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			// Uses the play mode read from preferences in onStart, so a tap can stream, play, or
			// download-then-play depending on that setting and on the cache state.
			playTrack(playMode);

			String event = "Podcast Episode";
			String action = "Play";
			String label = "Podcast26914";
			String title = getActivityTitleForAnalytics();
			Analytics.sendEvent(event, action, label);
		}
	}
	/**
	 * Attached to the pause button, and also to the buttons area while the shown track is playing.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// pausePlayback does nothing unless the service is on this playlist and on this exact
			// track, so a tap here cannot pause another episode.
			pausePlayback();
		}
	}
	/**
	 * The *Binding flag is set when bindService is requested and the *Bound flag when the
	 * connection arrives. onStart checks both so it does not request a second binding while one is
	 * pending, and onStop clears both.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * When the cache service connects, it is pointed at this screen's cache file and the status
	 * line is refreshed for the shown track. The saved position is restored only when the player
	 * is not on that track, so a live position is not overwritten by a stored one.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// The binder carries a reference to the service that may yield null, which is why the
			// result is checked before any use.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCacheFile("Podcast26914_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// updateStatusForFile needs the cache service, so the status line for a
						// track shown before the connection existed is filled in only here.
						updateStatusForFile(item.uri);

						// If not playing, restore any saved position
						boolean isPlaying = false;
						if (audioService != null) {
							Playlist currentPlaylist = audioService.getPlaylist();
							// Counts as playing only when the service holds the same playlist and
							// is on the displayed index; the same playlist on another track does
							// not count.
							isPlaying = playlist.isSameAs(currentPlaylist) && audioService.currentTrackIndex == trackIndex;
						}
						if (!isPlaying) {
							restoreDownloadProgress(item.uri);
						}
					}
					// Menu visibility depends on cache state, which could not be queried until
					// now.
					updateDownloadMenuItems();
				}
			}
		}

		// Leaves cacheServiceBinding as it is. Only onStop resets both flags, so onStart will not
		// rebind after an unexpected disconnect until the screen has stopped and started again.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26914_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private SeekBar getSeekBar() {

		// Looked up lazily because onStop clears the field. The next access after a restart finds
		// the view again.
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the key "material".
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish() runs before the default back handling, so this screen closes even if the base
		// class would otherwise navigate elsewhere.
		finish();
		super.onBackPressed();
	}

	/**
	 * Shows exactly one of the play and pause buttons and points a click on the whole buttons area
	 * at the matching action. For example, isPlaying true hides play, shows pause, and makes a tap
	 * on the area pause. Each view is looked up once and then cached in its field.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Adds the entry only when no item with that id exists yet, so repeated calls for the same id
	 * leave a single entry. Every entry goes into group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int menuLabelId) {
		MenuItem item = menu.findItem(menuId);
		if (item == null) {
			menu.add(0, menuId, 0, menuLabelId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download and then play: with the cache service bound, it is called directly with
            // autoplay true. Otherwise a DOWNLOAD intent with the same uri and AUTOPLAY true is
            // sent, so the request still reaches the service before the binding completes. The
            // DOWNLOADED broadcast with AUTOPLAY later starts playback.
            case MENU_DOWNLOAD_AND_PLAY: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                    this.startService(intent);
                }

                String event = "Podcast Episode";
                String action = "Play";
                String label = "Podcast26914";
                String title = getActivityTitleForAnalytics();
                Analytics.sendEvent(event, action, label);
                return true;
            }
            // Same two paths as download-and-play, but with autoplay false, so the download only
            // changes the cache state and status text.
            case MENU_DOWNLOAD_ONLY: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            }
            // Cancel has no intent fallback. It acts only while the cache service is bound.
            case MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case MENU_STREAM: {
                // Streams no matter what the play mode preference says.
                playTrack(PlaybackMode.STREAM);

                String event = "Podcast Episode";
                String action = "Play";
                String label = "Podcast26914";
                String title = getActivityTitleForAnalytics();
                Analytics.sendEvent(event, action, label);

                return true;
            }
            case MENU_PLAY: {
                playTrack(playMode);

                String event = "Podcast Episode";
                String action = "Play";
                String label = "Podcast26914";
                String title = getActivityTitleForAnalytics();
                Analytics.sendEvent(event, action, label);
                return true;
            }
            case MENU_PAUSE: {
                // Pause is sent only when the service is on this playlist and this track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case MENU_STOP: {
                // STOP is sent only when the service holds this playlist, so playback started from
                // another playlist is left running.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case MENU_REWIND: {
                if (isPlaylistActive()) {
                    // Seeks the player back to 0 and stores 0 as the saved position of the
                    // playlist's current item, which is the item the service is playing and not
                    // necessarily the one on screen.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }

                    // If we're actually on this screen and playing this track, update the seekbar and track location
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        // Progress and time text are reset only when the displayed track is the
                        // one playing. Otherwise the bar keeps showing that track's own saved
                        // position.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                }
                return true;
            }
            case MENU_DELETE_DOWNLOAD: {
                if (audioCacheService != null) {
                    // Deletes the downloaded copy directly when bound, or with a DELETE intent
                    // otherwise. The DELETED broadcast then updates this screen.
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUri());
                    this.startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast26914_activity_title);
        // The play and pause buttons and the buttons area each get a click listener and are
        // registered for a context menu, so a long press on any of them opens onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)

        {
            registerForContextMenu(buttonsView);
        }

        // The id is resolved from this screen's fully qualified class name string, and only once
        // per instance.
        if (podcastId == -1)

        {
            podcastId = AppInfo.getAppId(this, "com.mivorio.dev628627.app685498.Podcast26914");
        }

        // Check for track number
        if (savedInstanceState != null)

        {
            // Restores the index written by onSaveInstanceState under "Track". onStart renders it,
            // because onStart shows trackIndex whenever a playlist is available.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // A fresh start has no index yet, so the track to show comes from the TRACK_INDEX extra of
        // the launching intent, with -1 when absent.
        if (playlist != null && trackIndex == -1)

        {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26914_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // Then load the ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout after the track views have been set up.
        AdLoader.loadBanner(this, layout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Apply default icon color unless we get one from the swatch
        applyToolbarColor(-1);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Beyond the header title, entries are added only when the cache service is bound and a
		// playlist is loaded. Without both, the menu shows just the header.
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// This branch covers a remote episode that is not yet downloaded: it may offer
					// download, cancel, stream, pause and stop. The else branch covers local or
					// already downloaded episodes and offers play, pause and stop.
					if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
						// Download entries require the global switch and a cache state outside
						// QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
						if (downloadOptionsEnabled && isDownloadable(getCurrentFileUri())) {
							addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
						}

						if (isQueuedOrDownloading(getCurrentFileUri())) {
							addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
						}

						String fileName = getCurrentFileUri();
						// Stream is offered unless the file is already streaming, downloading,
						// downloaded, playing or paused. A QUEUED file can therefore still be
						// streamed while it waits for download.
						boolean streamable = false;
						if (audioCacheService != null) {
							CacheItem.CacheState cacheType = audioCacheService.getType(fileName);
							if (cacheType != CacheItem.CacheState.STREAMING && cacheType != CacheItem.CacheState.DOWNLOADING
									&& cacheType != CacheItem.CacheState.DOWNLOADED && cacheType != CacheItem.CacheState.PLAYING
									&& cacheType != CacheItem.CacheState.PAUSED) {
								streamable = true;
							}
						}

						if (streamable) {
							addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
						}

						// isPlayingCurrentTrack returns true only with a non-null audioService, so
						// the short-circuit dereferences the service only after that check.
						if (isPlayingCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
						}

						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						// No download
						if (audioService != null) {
							// Play is offered when this track is not the one loaded, or is loaded
							// but not playing, such as when it is paused or stopped.
							if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
								addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
							}

							if (isPlayingCurrentTrack() && audioService.isPlaying()) {
								addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
							}

							if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
								addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
							}
						} else {
							// Here audioService is null, so isPlayingCurrentTrack returns false
							// and the negation short-circuits before audioService.isPlaying is
							// reached. Play is always added in this case.
							if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
								addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
							}
						}
					}

					// Uses the seekBar field directly without a lookup, so rewind is offered only
					// when the bar has been found and sits past 0.
					if (seekBar != null && seekBar.getProgress() > 0) {
						addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
					}

					// Delete is offered for a downloaded copy whichever branch above was taken.
					if (audioCacheService.isDownloaded(getCurrentFileUri())) {
						addMenuItem(menu, MENU_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Keeps references so that later cache and playback events can toggle visibility without
		// waiting for the menu to be rebuilt.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With sharing enabled the share entry is forced into the toolbar with its own icon. With
		// it disabled the entry is taken out of the menu entirely.
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Finishes through the base class overload that also takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			// Replacing the stored intent means later getIntent calls, such as the TRACK_INDEX
			// lookup in onStart, see this request instead of the original one.
			setIntent(newIntent);
			// A null playlist from the manager keeps the one already loaded.
			Playlist newPlaylist = Podcast26914_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			// Without a TRACK_INDEX extra the displayed track stays as it is.
			int newIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1) {
				showTrack(newIndex);
			}
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			case R.id.share: {
				String shareText = "";
				// Used only when no playlist is loaded, so the share text is then just the screen
				// title.
				String nameText = this.getTitle().toString();
				if (playlist != null) {
					// The share text is the title, then any of artist, album and formatted date in
					// parentheses separated by commas, then a space and the episode uri. For
					// example, title "Ep 5" with artist "A" and album "B" gives "Ep 5 (A, B) "
					// followed by the uri.
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						// The parentheses are added only when at least one of artist, album or
						// date is non-empty. A title with none of them is shared without them.
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";

							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date pubDate = DateParser.parse(date);
									if (pubDate != null) {
										// The date is shown as an abbreviated calendar date, not
										// as a relative time, and is appended only when DateParser
										// can read it.
										title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date pubDate = DateParser.parse(date);
									if (pubDate != null) {
										title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									title += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title += ")";
						}

						// When a playlist exists but has no item at trackIndex, shareText stays
						// empty and only the listening_to wording is sent.
						shareText = title + " ";
						shareText += currentItem.uri;
					}
				} else {
					shareText = nameText;
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The assembled text fills the listening_to string template, and the chooser is
				// left to the system's ACTION_SEND handling.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(sharingIntent);
				return true;
			}
			case R.id.stop: {
				// Same rule as the context menu: STOP is sent only when the service holds this
				// playlist.
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null,
							this.getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}
			case R.id.download: {
				// Options-menu download never autoplays, in either the direct call or the intent
				// fallback.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUri(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					// Jumps the screen to the track the playlist marks as current without changing
					// playback. A toast explains the case when there is no current track or no
					// playlist.
					int current = playlist.getCurrentIndex();
					// The playlist itself makes sure to set the position to -1 if there's no position
					if (current != -1) {
						showTrack(current);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;
			}
			case R.id.rewind: {
				if (isPlaylistActive()) {
					// Same steps as the context menu rewind, including saving 0 for the playlist's
					// current item rather than the displayed one.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.putInt(currentItem.uri, 0);
						}
					}

					// If we're actually on this screen and playing this track, update the seekbar and track location
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFileUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUri());
					this.startService(intent);
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Recomputed each time the menu is prepared. Calls to supportInvalidateOptionsMenu
		// elsewhere bring the code back here.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				// Show the menu item if we're not showing the current track
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Visible only when the service holds this playlist and its current track differs
				// from the one shown. For example, shown index 2 with current index 4 makes it
				// visible, and current index 2 or -1 hides it.
				gotoCurrentTrackItem.setVisible(isPlayingPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// All three download-related items are hidden unless downloads are enabled, the cache
		// service is bound and a playlist is loaded.
		if (downloadOptionsEnabled && audioCacheService != null &&  playlist != null) {
			String fileName = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// True only for a remote item with no downloaded copy. Download and cancel can appear
			// only when this holds.
			boolean streamingEnabled = item != null && item.isRemote() && !audioCacheService.isDownloaded(fileName);

			if (downloadItem != null) {
				downloadItem.setVisible(streamingEnabled && isDownloadable(fileName));
			}

			if (cancelDownloadItem != null) {
				// Cancel counts both QUEUED and DOWNLOADING as in progress here.
				cancelDownloadItem.setVisible(streamingEnabled && isQueuedOrDownloading(fileName));
			}

			if (deleteItem != null) {
				// Delete needs a remote item with a downloaded copy, which is the opposite of
				// streamingEnabled for the same item.
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
			}

		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same "Track" key, so the shown episode survives
		// recreation. -1 is saved when nothing is shown.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// Note - we always need to check and see if the UI is still in
		// sync with the audio service, so bind to it on start instead
		// of resume.

		if (playlist == null) {
			// A playlist set earlier, for example adopted from the service, is kept. Only a
			// missing one is taken from the manager.
			playlist = Podcast26914_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast26914_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A remembered index wins over the launching intent, so returning to this screen keeps
			// the episode the user last viewed.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}

		// Read the play mode from preferences
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// If not bound, bind to the audio service
		if (!audioServiceBound && !audioServiceBinding)

		{
			// The flag marks the bind as pending, so a second onStart before the connection
			// arrives does not bind again.
			audioServiceBinding = true;
			// The PLAYER_TYPE extra 2 is the same value this screen puts on play intents and
			// assigns to audioService.playerType.
			Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			// Make sure to start the correct type of player!
			intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding)

		{
			cacheServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, this.getApplicationContext(),
					AudioCacheService.class);
			// The cache service is bound with its START action. The connection callback then sets
			// the cache file and refreshes the status and menus.
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and clears the field, which keeps registrations paired across start/stop cycles.
		if (audioServiceReceiver == null)

		{
			// Listen for broadcasts
			IntentFilter filter = new IntentFilter();
			// Available actions
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
			// These are the five actions AudioServiceReceiver tests for; an action it does not
			// test for would simply be ignored.
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null)

		{
			// Listen for broadcasts
			IntentFilter filter = new IntentFilter();
			// Available actions
			filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Handles byte progress, cancellation and errors reported while a file is fetched.
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerAppReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null)

		{
			// Listen for broadcasts
			IntentFilter filter = new IntentFilter();
			// Available actions
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Handles cache load, download start and finish, delete, cancel, error and
			// status-change events.
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerAppReceiver(audioCacheServiceReceiver, filter);
			}
		}


		// Sync up the UI in any case
		syncPlaybackUi();
	}

	private boolean isPlaylistActive() {

		// If this playlist is the one in progress, return TRUE
		if (audioService != null && playlist != null) {
			// Compares playlists only. The service may be on a different track of this playlist,
			// which isPlayingCurrentTrack checks separately.
			Playlist currentPlaylist = audioService.getPlaylist();
			return playlist.isSameAs(currentPlaylist);
		}
		return false;
	}

	private boolean isPlayingCurrentTrack() {
		if (audioService != null) {
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// Both the playlist and the index must match. With no service or no playlist the
				// answer is false.
				return playlist.isSameAs(currentPlaylist) && audioService.currentTrackIndex == trackIndex;
			}
		}
		return false;
	}

	/**
	 * Returns false while the cache service is unbound. Otherwise a file is downloadable in any
	 * cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so a PAUSED or STREAMING
	 * file can still be downloaded.
	 */
	private boolean isDownloadable(String filename) {
		boolean downloadable = false;

		if (audioCacheService != null) {
			CacheItem.CacheState cacheType = audioCacheService.getType(filename);
			if (cacheType != CacheItem.CacheState.QUEUED && cacheType != CacheItem.CacheState.DOWNLOADING
					&& cacheType != CacheItem.CacheState.DOWNLOADED && cacheType != CacheItem.CacheState.PLAYING) {
				downloadable = true;
			}
		}

		return downloadable;
	}

	private boolean isQueuedOrDownloading(String filename) {
		boolean downloading = false;

		if (audioCacheService != null) {
			CacheItem.CacheState cacheType = audioCacheService.getType(filename);
			// Returns false while the cache service is unbound.
			if (cacheType == CacheItem.CacheState.QUEUED || cacheType == CacheItem.CacheState.DOWNLOADING) {
				downloading = true;
			}
		}

		return downloading;
	}

	@Override
	protected void onStop() {
		// The base class stops first. The cache is then written under the same file name set when
		// the cache service connected.
		super.onStop();

		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast26914_cache.dat");
		} else {
			// Without a binding, the save is requested through SAVE_CACHE with the file name as an
			// extra, so the cache is still written.
			Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(),
					AudioCacheService.class);
			intent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", "Podcast26914_cache.dat");
			this.startService(intent);
		}

		// Unbinding leaves a started service running. Playback that began through startService
		// continues after this screen stops.
		if (audioServiceBound) {
			// don't stop playback, just pull out of the UI
			unbindService(audioServiceConnection);
			// All three fields are reset together so the next onStart sees an unbound, non-pending
			// state and binds again.
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		// Each receiver registered in onStart is released here and its field cleared, so onStart
		// will register a new one.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clearing these forces a fresh view lookup after restart. The progress runnable checks
		// seekBar, so a pending poll stops at its next tick.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means the swatch gave no background color. The controls and header then keep their
		// layout background and only the foreground colors are updated.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// textColor may also be -1, in which case applyToolbarColor falls back to the theme's icon
		// color.
		applyToolbarColor(textColor);
	}

	private void applyToolbarColor(int colorValue) {

		// Without a color from the toolbar, use the icon color of the toolbar theme
		if (colorValue == -1) {
			// -1 selects the theme path. If the theme attribute resolves to 0, iconColor keeps its
			// current value, which is the initial default on first use.
			int themeId;
			themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.getColor(ThemeUtils.resolveAttribute(this, themeId));
			}

		} else {
			// Apply custom color
			iconColor = colorValue;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN replaces the icon's own colors with iconColor while keeping the icon's alpha
			// shape.
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	@Override
	protected void setContentView() {
		// Called by the base class to inflate this screen's layout.
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * -1 means no episode is shown yet. showTrack sets it only after the playlist returns an item
	 * for the index.
	 */
	private int trackIndex = -1;
	/**
	 * May be replaced by the manager's current playlist, by onNewIntent, or by the service's own
	 * instance when the audio service connects.
	 */
	private Playlist playlist;

	/**
	 * STREAM until onStart reads the preference, so a play tap before the first onStart streams.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;

	private String getCurrentFileUri() {
		// Returns "" when there is no playlist or no item at trackIndex. isCurrentFile rejects
		// empty uris, so broadcasts never match in that state.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	private int getSeekPosition() {
		// Returns 0 when the bar cannot be found, so a play request then starts from the
		// beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	private void showCacheStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line. Every other state shows its label from
			// CacheItem.
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Returns the cache service's own state for the file when it knows one, and otherwise the
	 * caller's default. For example, with the service unbound the state is NONE, so
	 * resolveCacheStatus(uri, PLAYING) returns PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String filename, CacheItem.CacheState origStatus) {
		CacheItem.CacheState status = audioCacheService != null ?
				audioCacheService.getType(filename)
				: CacheItem.CacheState.NONE;
		if (status == CacheItem.CacheState.NONE) {
			status = origStatus;
		}
		return status;
	}

	private boolean isCurrentFile(String fromUri) {
		// Requires a non-empty uri equal to the displayed track's uri, so broadcasts about other
		// episodes are ignored.
		return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
	}

	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			// An index with no item leaves the screen and trackIndex unchanged.
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateText;
				if (item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser.parse(item.date);
					Date now = new Date();
					if (pubDate != null) {
						// A parseable date is shown relative to now, rounded to minutes and
						// abbreviated. An unparseable date is shown as its raw text, and a missing
						// or empty one hides the date view.
						dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.date;
					}
				} else {
					dateText = "";
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown as one-based: trackIndex 2 in a playlist of 10 fills x_of_y with 3 and
					// 10.
					String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackString);
						trackView.setVisibility(View.VISIBLE);
					}
				} else if (trackView != null) {
					trackView.setVisibility(View.GONE);
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				} else if (dateView != null) {
					dateView.setVisibility(View.GONE);
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// A null description shows the no_description string. An empty one is shown as
					// it is.
					if (description != null) {
						descriptionView.setText(description);
					} else {
						descriptionView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				// The heading, line and text views of the artist section are shown or hidden
				// together.
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				updateStatusForFile(item.uri);
				// The total time and seek bar range are set only for a positive duration. The seek
				// bar maximum is the duration times 1000, so a duration of 90 gives a maximum of
				// 90000.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Puts the saved position for this uri on the seek bar, which may raise the
				// maximum set just above.
				restoreDownloadProgress(item.uri);
				updateGotoTrackItem();
				updateDownloadMenuItems();

				// Mirrors the service's current playback state in the buttons, blinking time and
				// status line, using the same mapping as the STATE_CHANGED broadcast handler.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						stopTimeBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startTimeBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							// Buffering is shown only for a remote item with no downloaded copy. A
							// missing cache service counts as not downloaded.
							if (trackItem != null && trackItem.isRemote()
									&& (audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				// The analytics category embeds the app name looked up with podcastId, and the
				// label is the episode title.
				Analytics.sendEvent("Podcast (" + AppInfo.getAppName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Decides on each connection whether this screen adopts the service's playlist, hands its own
	 * playlist to the service, or, with no playlist of its own, takes over the service's.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService != null) {
				audioServiceBound = true;

				// Runs before any playlist swap, so it compares against the playlist this screen
				// already had.
				syncPlaybackUi();

				Playlist currentPlaylist = null;
				if (playlist != null) {
					currentPlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, simply receives this screen's
					// playlist.
					if (currentPlaylist != null && currentPlaylist.size() != 0) {
						if (playlist.isSameAs(currentPlaylist)) {
							// Using the service's instance makes current-index checks such as
							// getCurrentIndex reflect what the service is actually playing.
							playlist = currentPlaylist;
						} else {
							// The service is idle, so hand it this playlist
							if (currentPlaylist.state != AudioService.PlaybackState.Preparing
									&& currentPlaylist.state != AudioService.PlaybackState.Playing
									&& currentPlaylist.state != AudioService.PlaybackState.Paused) {
								// The service's playlist is replaced only when it is not
								// preparing, playing or paused, so active playback of another
								// playlist is never interrupted by opening this screen.
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu now that goto-current-track and other visibility
					// checks can use the service.
					supportInvalidateOptionsMenu();

					// If the service is paused on this track, show the paused state
					if (audioService != null && playlist.getCurrentIndex() == trackIndex
							&& audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						// Blinking starts only if the playlist's current item matches the
						// service's item, not merely the same index.
						if (item != null && item.matches(audioService.getCurrentItem())) {
							startTimeBlink();
						}
					}
				} else {

					currentPlaylist = audioService.getPlaylist();
					// With no playlist of its own, the screen adopts the service's playlist only
					// when it is non-empty, uses player type 2, and either names this class or has
					// a class-name hint contained in this class's name.
					if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						String className1 = getClass().getName();
						if (className1.equals(currentPlaylist.className) || className1.contains(currentPlaylist.classNameHint))
						{
							// The adopted playlist's current index becomes the shown track.
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Only the bound state is cleared here. audioServiceBinding stays set until onStop.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
			audioService = null;
		}


	};

	/**
	 * Used only to post the delayed status refresh after a delete broadcast.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the visibility that the next blink tick will apply, and is flipped after every tick.
	 */
	private boolean statusBlinkVisible;

	/**
	 * Always looks up the view again if the field is null, then also resets the time text even
	 * when no bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Started when the shown track is paused, so the current time flashes.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up, since that view is needed to leave
	 * the label showing.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			// make sure we end with the label on!
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the current time label on and off
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the stored visibility and then inverts it, so the label alternates
			// visible and invisible on successive ticks.
			if (currentTimeText != null) {
				if (statusBlinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while playing and moves the seek bar and time text for the
	 * shown track.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops the loop when the bar or service has been cleared, which onStop does.
			if (seekBar != null && audioService != null) {
				// Paused playback gets one final update but no further ticks, because rescheduling
				// below requires isPlaying.
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean sameFilePlaying = false;
					if (playlist != null) {
						sameFilePlaying = playlist.isSameAs(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;
					}
					// When the service is on another track or playlist, the bar is left alone but
					// polling still continues while playing.
					if (sameFilePlaying) {
						int seekPos = audioService.getPosition();
						// A zero or negative position shows 0:00 and an empty bar.
						if (seekPos > 0) {
							seekBar.setProgress(seekPos);
							setCurrentTimeText(TimeFormatter.formatTime(seekPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					// Keep polling while playing
					if (audioService.isPlaying()) {
						// Posts on the seek bar so the tick runs on its UI thread 1000 ms later.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reacts only to events whose FROM_URI equals the shown track's uri, updating the status text,
	 * the download progress bar and the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                // Same test as isCurrentFile: a null or empty uri, or another episode's uri, is
                // ignored.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long bytes = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.TOTAL_BYTES", 0);
                    // A known size shows "x of y" text and a progress bar. An unknown size of 0
                    // shows only the bytes received so far and leaves the bar as it was.
                    if (totalBytes > 0) {
                        String message = TimeFormatter.formatProgress(context,
                                bytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);

                        // Both counts go through scaleBytes so the progress bar works in the same
                        // scaled units. For example, values scaling to 3 and 10 give max 10 and
                        // progress 3.
                        int megabytes = TimeFormatter.scaleBytes(bytes);
                        int total = TimeFormatter.scaleBytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(megabytes);
                            // The bar hides itself once the scaled progress reaches the scaled
                            // total, so 10 of 10 removes it.
                            downloadProgress.setVisibility(megabytes < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String message = TimeFormatter.formatBytes(context, bytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }

                    // A download in progress changes which of download and cancel should show.
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download hides the progress bar and shows the CANCELLED label.
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    // A non-empty message from the broadcast fills the error_message template.
                    // Otherwise the generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                }
            }
		}
	}

	private void updateStatusForFile(String fromUri) {

		if (audioCacheService != null) {
			// Does nothing while the cache service is unbound. The status line is then filled in
			// later by the connection callback.
			CacheItem.CacheState cacheStatus = audioCacheService.getType(fromUri);
			showCacheStatus(cacheStatus);
		}
	}

	private void restoreDownloadProgress(String fromUri) {

		if (audioCacheService != null) {
			// The value stored for the uri is used as a playback position. The bar maximum is
			// raised when the position exceeds it, so the value is not clamped. Only a positive
			// value changes the bar.
			int bytesRead = audioCacheService.getCount(fromUri);
			if (bytesRead > 0 && getSeekBar() != null) {
				if (seekBar.getMax() < bytesRead)
					seekBar.setMax(bytesRead);
				seekBar.setProgress(bytesRead);
				setCurrentTimeText(TimeFormatter.formatTime(bytesRead));
			}
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the stored items, but only
	 * touches an item whose visibility actually changes. The menu is invalidated once at the end,
	 * and only if something changed.
	 */
	private void updateDownloadMenuItems() {
		boolean menuUpdated = false;
		if (audioCacheService != null  && playlist != null) {
			String fileName = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// True only for a remote item that has no downloaded copy. Download and cancel can
			// show only when this holds.
			boolean streamingEnabled = item != null && item.isRemote() && !audioCacheService.isDownloaded(fileName);

			if (downloadItem != null) {
				boolean currentVisibility = downloadItem.isVisible();
				boolean newVisibility = streamingEnabled && isDownloadable(fileName);
				if (currentVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					menuUpdated = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean currentVisibility = cancelDownloadItem.isVisible();
				// Here cancel shows only while the cache reports DOWNLOADING.
				boolean newVisibility = streamingEnabled && audioCacheService != null
						&& audioCacheService.getType(fileName) == CacheItem.CacheState.DOWNLOADING;
				if (currentVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					menuUpdated = true;
				}
			}

			if (deleteItem != null) {
				boolean currentVisibility = deleteItem.isVisible();
				boolean newVisibility = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri());
				if (currentVisibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					menuUpdated = true;
				}
			}

		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuUpdated = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuUpdated = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuUpdated = true;
			}
		}

		// A single invalidation covers every change made above and brings the code back through
		// onPrepareOptionsMenu.
		if (menuUpdated) {
			supportInvalidateOptionsMenu();
		}
	}

	private void startPlaybackService(Intent playIntent) {

		// Starting the service before binding keeps it running after this screen unbinds in
		// onStop.
		startService(playIntent);
		// When not yet bound, the bind delivers the intent's work to the connection callback,
		// which syncs the UI. When already bound, no callback will come, so the UI is synced here.
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	private void pausePlayback() {
		boolean pausing = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// Pausing is allowed only for the track the service is playing from this playlist.
			if (playlist.isSameAs(servicePlaylist) && audioService.currentTrackIndex == trackIndex) {
				pausing = true;
			}
		}
		if (pausing) {
			// Mark this file as paused
			if (audioCacheService != null) {
				// The PAUSED state is written to the cache first, so the cache status already
				// reads paused when the PAUSE intent is handled.
				audioCacheService.putType(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PAUSE", null, this.getApplicationContext(),
					AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Chooses how to start the shown episode. Local files and assets play at once. A remote,
	 * non-live item plays its downloaded copy if there is one, streams in STREAM mode, or is
	 * otherwise queued for download with autoplay, and playback then starts from the DOWNLOADED
	 * broadcast.
	 */
	private void playTrack(PlaybackMode playmode) {

		// An invalid index or missing playlist does nothing, not even a message.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// A bound service gets this playlist, player type 2 and caching switched on before
				// any play intent is sent, so it is ready when the intent arrives.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files and assets skip every cache check and go straight to the else
				// branch.
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.type.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							// A downloaded copy is played even in STREAM mode.
							if (audioCacheService.isDownloaded(item.uri)) {
								// Already downloaded, play the cached file
								Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
										this.getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
								// The seek bar position is both sent as SEEK_TO and saved for the
								// uri. For example, a bar at 45000 starts playback at 45000 and
								// remembers that value.
								int seekPos = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPos);
								audioCacheService.putInt(item.uri, seekPos);
								// The status reads STREAMING when the service is already streaming
								// this same file, and PLAYING otherwise.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming()) {
									showCacheStatus(CacheItem.CacheState.STREAMING);
								} else {
									showCacheStatus(CacheItem.CacheState.PLAYING);
								}
								startPlaybackService(playIntent);
							} else if (playmode == PlaybackMode.STREAM) {
								// The streaming play intent has the same extras as the downloaded
								// case. Only the status label differs.
								Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
										this.getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
								int seekPos = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPos);
								audioCacheService.putInt(item.uri, seekPos);
								// The status reads PLAYING when the service already plays this
								// file from the cache, and STREAMING otherwise.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingFromCache()) {
									showCacheStatus(CacheItem.CacheState.PLAYING);
								} else {
									showCacheStatus(CacheItem.CacheState.STREAMING);
								}
								startPlaybackService(playIntent);
							} else if (isDownloadable(item.uri)) {
								// Download first, then play
								String fromUri = item.uri;
								// An empty uri does nothing, and a toast is shown when external
								// storage is unavailable.
								if (fromUri != null && fromUri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										// The current seek position is saved before the download
										// starts, so autoplay after download can resume there.
										audioCacheService.putInt(item.uri, getSeekPosition());
										// A download that cannot be started is reported with a
										// toast.
										if (!audioCacheService.startDownload(fromUri, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							// Remote episodes cannot be played from here while the cache service
							// is unbound; the user sees a toast instead.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local files and assets also save their seek position when the cache service
					// is bound, so position memory works for them too.
					Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
							this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPos);
					if (audioCacheService != null) {
						audioCacheService.putInt(item.uri, seekPos);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startPlaybackService(playIntent);
				}
			}
		}
	}

	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
            boolean currentVisibility = gotoCurrentTrackItem.isVisible();
            // Visible only when the service holds this playlist, a track is shown, and the
            // playlist's current index differs from the shown one. Otherwise it is hidden.
            boolean correctVisibility = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && playlist != null && playlist.getCurrentIndex() != trackIndex;
            // The menu is invalidated only on an actual change.
            if (currentVisibility != correctVisibility) {
                gotoCurrentTrackItem.setVisible(correctVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void syncPlaybackUi() {
		// Always looks the bar up again rather than reusing the field, so it works after onStop
		// cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean sameFilePlaying = false;
				if (playlist != null) {
					sameFilePlaying = playlist.isSameAs(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex;
				}
				// With the service prepared and on this exact track, the bar shows the live
				// position and the service's duration. In every other case the bar shows the
				// position saved in the cache.
				if (audioService.isPrepared() && sameFilePlaying) {
					// The service's duration replaces any maximum set earlier from the item's
					// metadata.
					seekBar.setMax(audioService.getDuration());
					int seekPos = audioService.getPosition();
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatTime(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime > 0) {
						setTotalTimeText(TimeFormatter.formatTime(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second polling loop only while playing. A paused track shows
					// its position once.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
					// Reset the seek bar to the start of the file or the last saved position
					if (audioCacheService != null && item != null) {
						// The value saved for the uri serves as the last position. The maximum
						// grows to fit it, so max 0 with a saved 30000 becomes max 30000 and
						// progress 30000.
						int lastPos = audioCacheService.getCount(item.uri);
						if (lastPos > 0) {
							if (seekBar.getMax() < lastPos)
								seekBar.setMax(lastPos);
							seekBar.setProgress(lastPos);
							setCurrentTimeText(TimeFormatter.formatTime(lastPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					} else {
						// Without a cache service or item, only the bar is reset and the time text
						// is left as it was.
						seekBar.setProgress(0);
					}
				}

				// The listener is installed only when a service is bound, because all seeking goes
				// through it.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Programmatic progress updates, such as those from polling, are ignored.
						// Only user drags seek.
						if (fromUser && audioService != null) {
							boolean sameFilePlaying = false;
							if (playlist != null) {
								sameFilePlaying = playlist.isSameAs(audioService.getPlaylist())
										&& audioService.currentTrackIndex == trackIndex;
							}
							// The player is moved only when it is on this track. Dragging on
							// another episode just records a new start position.
							if (sameFilePlaying) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));

							// Save the current position in cache in any case
							if (audioCacheService != null) {
								// Saving the dragged position means the next play request sends it
								// as SEEK_TO.
								audioCacheService.putInt(getCurrentFileUri(), progress);
							}
						}
					}
				});

				boolean isPlaying = audioService.isPlaying();
				// Pause shows only when the service is playing and on this track. Playback of any
				// other track leaves the play button showing.
				updatePlayPauseButtons(isPlaying && sameFilePlaying);
			}
		}
	}

	/**
	 * Translates AudioService broadcasts into UI updates for the shown track and ignores anything
	 * that concerns other tracks or player types.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
				// Player type 0 is assumed when the extra is missing, which fails the type 2 check
				// below.
				int type = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
				AudioItem changedItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev628627.app685498.extra.CURRENT_ITEM");

				// Only update state for the current track of this playlist
				if (type == 2 && playlist != null
						&& changedItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& changedItem.matches(playlist.getCurrentItem())) {

					// stateStr must be the name of a PlaybackState constant. Enum.valueOf throws
					// for any other name and for null.
					boolean isPlaying = AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing;
					updatePlayPauseButtons(isPlaying);

					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						stopTimeBlink();
						CacheItem.CacheState state = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
						showCacheStatus(state);
					} else if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Paused) {
						startTimeBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						CacheItem.CacheState state = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
						showCacheStatus(state);
					} else if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Once playback is running, the goto-current-track item may need to change
					// visibility.
					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// A state change for another track or player means this track is not playing,
					// so the bar, buttons and blinking are reset.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			} else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
				String changedFile = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
				// The position is applied and saved only for the shown file. A missing
				// SEEK_POSITION extra counts as 0.
				if (isCurrentFile(changedFile)) {
					int seekPos = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatTime(seekPos));
					}

					// Update the current position
					if (audioCacheService != null) {
						audioCacheService.putInt(changedFile, seekPos);
					}
				}
			} else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// don't care for podcasts
			} else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 is used when the extra is missing. It still differs from any shown index, so
				// showTrack is called and finds no item.
				int track = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", -1);
				// Re-renders only when the service moved to a different track of this playlist than
				// the one shown.
				if (track != trackIndex && isPlaylistActive()) {
					showTrack(track);
				}
			} else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {
				// The ERROR label is shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Translates AudioCacheService broadcasts into status text, progress bar and menu updates, and
	 * starts playback after an autoplay download.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
				// Only the load of this screen's own cache file updates the menus. Loads of other
				// cache files are ignored.
				if (fileName != null && fileName.equals("Podcast26914_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// An already cached file is treated like a finished download, including the
				// autoplay path.
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();

					// If AUTOPLAY is active, start playing immediately
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
					// AUTOPLAY echoes the flag given when the download was requested. A missing
					// extra means no autoplay.
					if (autoplay) {

						Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);

						showCacheStatus(CacheItem.CacheState.PLAYING);
						if (audioCacheService != null) {
							if (fromUri != null && playlist != null) {
								// Save the current position if the player holds this track
								int playPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
								// -1 stands for no player on this track. A real position is stored
								// together with the new state; otherwise only the state changes.
								if (playPosition != -1) {
									// With the player on this track its live position is kept
									// together with the new state. Otherwise only the state is
									// updated.
									audioCacheService.putItemWithType(fromUri, playPosition, CacheItem.CacheState.PLAYING);
								} else {
									// Otherwise just indicate that this file is playing
									audioCacheService.putType(fromUri, CacheItem.CacheState.PLAYING);
								}
							}
						}
						// The play intent uses the shown track's index, which matches the
						// downloaded file because fromUri was checked against the shown uri above.
						playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
						// Playback resumes at the seek bar position, which includes any value
						// restored from the cache.
						playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", getSeekPosition());

						// A bound service gets this playlist and caching switched on before the
						// intent is delivered.
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
						}
						startPlaybackService(playIntent);
					} else {
						// Without autoplay the status simply reads DOWNLOADED, and the state saved
						// in the cache follows the same position rules as above.
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						if (audioCacheService != null) {
							if (fromUri != null && playlist != null) {
								// Save the current position if the player holds this track
								int playPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
								if (playPosition != -1) {
									audioCacheService.putItemWithType(fromUri, playPosition, CacheItem.CacheState.DOWNLOADED);
								} else {
									// Otherwise just indicate that this file is downloaded
									audioCacheService.putType(fromUri, CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The deleted notice stays for 4500 ms. It is then replaced by the real
					// status: PLAYING or PAUSED from the audio service, or the cache state for the
					// shown file.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Once the deleted notice has been shown, remove it and show
								// a new status
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											CacheItem.CacheState status = audioCacheService.getType(getCurrentFileUri());
											showCacheStatus(status);
										}
									}
								} else {
									if (audioCacheService != null) {
										CacheItem.CacheState status = audioCacheService.getType(getCurrentFileUri());
										showCacheStatus(status);
									}
								}

								// Delete may have to become hidden and download visible again once
								// the copy is gone.
								updateDownloadMenuItems();
							}
						}, 4500);
					}

					// The toast uses the activity as context, and it is shown whether or not the
					// handler is available.
					Toast.makeText(Podcast26914_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors name the file in the FILE extra rather than FROM_URI, and a
				// non-empty message fills the error_message template.
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes also use the FILE extra. A missing STATUS extra is ignored.
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String status = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATUS");
					if (status != null) {
						// status must name a CacheItem.CacheState constant. Enum.valueOf throws
						// for any other name.
						CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(status);
						showCacheStatus(newStatus);

						updateDownloadMenuItems();
					}
				}
			}
		}
	}

}
