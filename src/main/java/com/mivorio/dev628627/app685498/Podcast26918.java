/*
 * Runs a podcast episode list: it builds or loads a Playlist, shows it in a RecyclerView through
 * EpisodeAdapter, and controls playback through a bound AudioService and downloads through a bound
 * AudioCacheService. A non-expandable list is built directly from resource arrays. An expandable
 * list is loaded or expanded by the Podcast26918_PlaylistManager service, which answers with
 * broadcasts that PlaylistManagerReceiver turns into a new playlist and adapter refresh. onStart
 * binds both services and registers four receivers, and onStop saves, cancels the running
 * CacheSyncTask, unbinds and unregisters them in turn. Context menu actions use group ids to pick
 * the action and item ids to carry the row position, and ringtone requests pass through a
 * permission flow held in pendingRequestCode and pendingPosition. Track info uses managed dialog 3
 * to start a lookup and dialog 2 to show its result, and the dialog fields survive in the saved
 * instance state.
 */
package com.mivorio.dev628627.app685498;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio List
 */

public class Podcast26918 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener,
        EpisodeAdapter.ContextMenuListener {
	/**
	 * Context menu group ids: onCreateEpisodeContextMenu adds each entry with one of these as its
	 * group and the row position as its item id, and onContextItemSelected switches on the group.
	 * The values must stay distinct from one another.
	 */
	static final int CONTEXT_MENU_DELETE = 19;
	static final int CONTEXT_MENU_DOWNLOAD = 12;
	static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXT_MENU_PAUSE = 16;
	static final int CONTEXT_MENU_PLAY = 15;
	static final int CONTEXT_MENU_REWIND = 18;
	static final int CONTEXT_MENU_SET_ALARM = 3;
	static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	static final int CONTEXT_MENU_SET_RINGTONE = 1;
	static final int CONTEXT_MENU_SHARE = 4;
	static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
	static final int CONTEXT_MENU_STOP = 17;
	static final int CONTEXT_MENU_STREAM = 14;
	static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
	
	/**
	 * Gates the Download and Download-and-play entries in the context menu; it is static, so it is
	 * shared by every instance of this screen.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Preferences key for the first visible list row, written by savePlaylistState and read back
	 * by refreshAdapter to restore the scroll position.
	 */
	public static final String SP_KEY_LIST_INDEX = "listIndex";

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it to continue the ringtone flow.
	 */
	static final int REQ_WRITE_SETTINGS = 50;

	/**
	 * Shared static helper; isParentReachable asks it whether the parent screen can be reached.
	 */
	static private ParentChecker helper = new ParentChecker();
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; each key must match between
	 * the two places or the value comes back as null, false or 0.
	 */
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_BUTTON = "NeedRefreshAction";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * Managed dialog ids for showDialog: opening 3 makes onPrepareDialog start a metadata lookup,
	 * and 2 shows the fields that showTrackInfo collected.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
    
    /**
     * The cache file is handed to AudioCacheService and compared against the LOADED broadcast; the
     * playlist file is sent with every load, save and expand request to the playlist manager.
     */
    private static final String CACHE_FILENAME = "Podcast26918_cache.dat";
    private static final String PLAYLIST_FILENAME = "Podcast26918_playlist.json";
    
    /**
     * Permission request codes; handleStoragePermission receives one as reqType, passes it to the
     * system as the request code, and onRequestPermissionsResult switches on it to pick the
     * ringtone type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and share actions use it
     * to get the app name for the fallback text.
     */
    int stationIndex = -1;

    /**
     * The list this screen shows; it is replaced when the playlist manager broadcasts a load or
     * expansion, and swapped for the service's own instance when the service already plays the
     * same list.
     */
    private Playlist playlist;
    
    private CacheStore trackSource;

    /**
     * Remember which ringtone type and which row a permission request is for, so that the dialog,
     * settings screen and permission callbacks can finish it later; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    
    /**
     * Text shown in track info dialog 2. showTrackInfo fills these, onPrepareDialog writes them
     * into the view, and they are saved and restored with the instance state so a recreated dialog
     * shows the same content.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being looked up while dialog 3 is up; it is saved in the instance
     * state, so a recreated wait dialog starts the lookup again.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because lookup listeners may read it off the main thread through isNewBadHtml; it
     * is restored from saved state.
     */
    volatile String lastBadHtml;

    /**
     * One Toast reused across repeat and shuffle changes, so quick taps replace the message
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    @SuppressWarnings("unused")
	private int lastTrackIndex = -536870913;
    
    @SuppressWarnings("unused")
	private int lastSeekPosition = -536870913;
    
    /**
     * audioBinding is set before bindService so startAudioService and playTrack do not bind twice
     * while a bind is in flight; audioBound becomes true in onServiceConnected, and onStop clears
     * both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    private CacheSyncTask cacheSyncTask;

    /**
     * Same bound/binding pair for the cache service, set in onStart and cleared in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The three ringtone flags start false, which makes the matching context menu cases do
     * nothing; canShare gates the Share entry in the context menu and its handler.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean playlistExpandable;
    
    /**
     * refreshItem is the menu item whose action view is expanded to show refresh progress, and it
     * is null when the menu has no refresh item; startProgressWhenReady remembers a progress
     * request made before the menu exists, and needRefreshAction decides whether the refresh item
     * stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    
    /**
     * Visibility to apply on the next blink; statusBlinker flips it after each run.
     */
    private boolean statusVisible = false;

    private TextView trackTitleView;

    private String statusText;
    
	private View trackInfoView;
	
	/**
	 * Created on the main thread with the activity, so runnables posted by lookup listeners
	 * through showTrackInfo run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	protected RecyclerView recyclerView;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	
	private int toolbarColor;
	
	/**
	 * When true, the first track is played once the service connects or the adapter refreshes;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	
	/**
	 * Set when a configuration change keeps a non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * onCreate sets this to the display rotation value.
	 */
	private int toolbarColorIndex = -1;
	
	protected LinearLayoutManager layoutManager;
	
    /**
     * Builds "Podcast_event" and lowercases it, giving "podcast_event".
     */
    private static String getEventName() {
        String eventName = "Podcast" + "_event";
        return eventName.toLowerCase();
    }
	
    /**
     * Builds the share text for one item. A null item gives an empty string; an item with no title
     * gives its uri, or an empty string when the uri is empty too; a titled item gives "title
     * (album, artist, date) uri" and omits missing parts. For example, title "Ep 1", no album,
     * artist "Ann" and a year that parses give "Ep 1 (Ann, <formatted date>) <uri>". The result is
     * then wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
    	String nowPlayingText;
    	
    	if (item != null) {
			String title = item.title;
			
			if (title == null || title.length() <= 0) {
				String filename = item.uri;
	
				if (filename == null || filename.length() <= 0) {
					nowPlayingText = "";
				} else {
					nowPlayingText = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				// A year counts only when DateParser can parse it, so the parse(year).getTime()
				// calls below are reached only for values that parsed here.
				boolean hasYear = year != null && year.length() > 0 && DateParser.parse(year) != null;
				
				// The branches below place ", " only between parts that exist, so the parentheses
				// never start or end with a comma.
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";
				
					if (hasAlbum) {
						nowPlayingText += album;
							
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
							
						if (hasYear) {
							long dt = DateParser.parse(year).getTime();
							String date = DateUtils.formatDateTime(this, dt, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							nowPlayingText += ", " + date;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						
						if (hasYear) {
							long dt = DateParser.parse(year).getTime();
							String date = DateUtils.formatDateTime(this, dt, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							nowPlayingText += ", " + date;
						}
					} else if (hasYear) {
						long dt = DateParser.parse(year).getTime();
						String date = DateUtils.formatDateTime(this, dt, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						nowPlayingText += date;
					} 
						
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				
				// The title is non-empty in this branch, so a single space is added before the uri
				// is appended.
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				
				nowPlayingText += item.uri;
			}
    	} else {
    		nowPlayingText = "";
    	}

		String listeningTo = getString(R.string.listening_to, nowPlayingText);
		
		return listeningTo;
    }
    
	/**
	 * Stores the request as pending and then takes one of three paths. Without storage permission,
	 * it either shows a rationale dialog that leads to the system request, or it makes the system
	 * request directly; the system answers in onRequestPermissionsResult under reqType. With
	 * permission already granted, it applies the ringtone type now and clears the pending values.
	 * An unknown reqType does nothing apart from clearing them.
	 */
	private void handleStoragePermission(final int reqType, int position) {
		pendingRequestCode = reqType;
		pendingPosition = position;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String explanation = getString(R.string.file_save_permission_request);
	
				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode equals the reqType stored above, so
							// onRequestPermissionsResult can still tell which ringtone type was
							// asked for.
							ActivityCompat.requestPermissions(
									Podcast26918.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
							
						// showConfirmDialog passes this listener for both buttons, so Cancel and
						// any other button land here and drop the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				};
				
				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				
				showConfirmDialog(explanation, handler, onCancelListener);
				
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						reqType);
			}
		} else {
			// Permission is already granted, so the request type maps straight to a
			// RingtoneManager type.
			switch (reqType) {
			case PERMISSION_REQUEST_SET_RINGTONE:
			    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
			    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM:
			    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			    break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	
    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxage milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second answer makes the receiver expand the
     * list from resources. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0.
     */
    private void loadPlaylist(long maxage) {
		Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.action.LOAD", null,
				this, Podcast26918_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		startService(serviceIntent);
	}
    
    /**
     * Called by lookup listeners when metadata is ready. It clears the task and pending item at
     * once, then posts the UI work to the main-thread handler: it closes wait dialog 3, builds the
     * title and stream statistics text, clears artist, album and year, takes the description from
     * the item, and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata tm) {
    	trackInfoTask = null;
    	pendingItem = null;
    	
    	if (handler != null) {
    		handler.post(new Runnable() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					String crlf = System.getProperty("line.separator");
					
					// TrackMetadata.empty() is compared by reference as the marker for no data, so
					// an empty result shows only the item title without a statistics block.
					if (tm != null && tm != TrackMetadata.empty()) {
						// Any non-zero streamStatus counts as online.
						String status = tm.streamStatus != 0 ?	getString(R.string.metadata_status_online) 
								: getString(R.string.metadata_status_offline);
						int currentListeners = tm.currentListeners;
						int peakListeners = tm.peakListeners;
						int maxListeners = tm.maxListeners;
						int bitrate = tm.bitrate;
						// The unique listener count is passed as the second argument of the
						// current-listeners string.
						int activeTime = tm.uniqueListeners;
				
						String tmd = tm.getSongTitle();
						if (tmd.length() > 0) {
							// The song title reported by the stream goes under the item title,
							// separated by a blank line made of two platform line separators.
							trackInfoTitle = item.title + crlf + crlf + tmd;
						} else {
							trackInfoTitle = item.title;
						}
						
						trackInfoShoutcast = status + crlf
								+ getString(R.string.metadata_current_listeners, currentListeners, activeTime) + crlf 
								+ getString(R.string.metadata_peak_listeners, peakListeners) + crlf 
								+ getString(R.string.metadata_max_listeners, maxListeners) + crlf 
								+ getString(R.string.metadata_bitrate, bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
				
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result opens scrolled to the top; onSaveInstanceState overwrites this
					// value only while the dialog is showing.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					Podcast26918.this.showDialog(DIALOG_SHOW_TRACK_INFO);
					
					// The analytics label is chosen by isNewBadHtml on the item's uri.
					if (isNewBadHtml(item.uri)) {
						Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Invalid 7.html");
					}
				}
			});
    	}
	}
    
    /**
     * Marks the lookup as finished, as showTrackInfo does first: no task and no pending item.
     */
    void clearPendingTrack() {
    	trackInfoTask = null;
    	pendingItem = null;
    }
    
    /**
     * A new result opens scrolled to the top, as in showTrackInfo.
     */
    void prepareTrackInfo() {
    	trackInfoScrollY = 0;
    }
    
    /**
     * Pushes the track info fields to dialog 2 when it is open; onPrepareDialog writes them.
     */
    @SuppressWarnings("deprecation")
    void refreshTrackInfoFields() {
    	if (showingTrackInfo && trackInfoView != null) {
    		showDialog(DIALOG_SHOW_TRACK_INFO);
    	}
    }
    
	/**
	 * Applies the repeat mode to the service, when bound, and to the local playlist, then stores
	 * its enum name under REPEAT_MODE in a private preferences file; commit writes it
	 * synchronously. A non-empty msg is shown in the shared toast, and callers from the options
	 * menu pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev628627.app685498.SoundBoardActivity",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Changes the service's playlist only when it is this same list, so another playing list keeps
	 * its own order. The mode is not written to preferences here, unlike setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (isPlayingThisPlaylist())
			audioService.getPlaylist().shuffleMode = shuffleMode;
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * Shows an OK/Cancel dialog in which both buttons call the same listener, which tells them
	 * apart by the which argument; onCancelListener covers back-press and touches outside the
	 * dialog, which do not count as a button.
	 */
	private void showConfirmDialog(String explanation, android.content.DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(explanation)
		.setPositiveButton(android.R.string.ok, onOkClickListener)
		.setNegativeButton(android.R.string.cancel, onOkClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; a null uri gives false. For
	 * example, with lastBadHtml null and uri "x", the result is true.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNew = html != null && !html.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * Keeps the text so it can be saved and restored, and looks the title view up lazily;
	 * playTrack and onStop clear the cached view, so the next call finds it again.
	 */
	private void setStatusText(String status) {
    	statusText = status;
    	
		if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
		
    	if (trackTitleView != null) {
        	trackTitleView.setText(status);
    	}
    }
    
    /**
     * On API 23 and later, WRITE_SETTINGS can only be granted from a system settings screen. OK
     * opens that screen for this package through startActivityForResult with REQ_WRITE_SETTINGS.
     * onActivityResult then checks canWriteSettings again and continues into
     * handleStoragePermission with the pending type and position stored here.
     */
    private void requestWriteSettingsPermission(int reqType, int position) {
    	pendingRequestCode = reqType;
    	pendingPosition = position;
    	
    	String explanation = getString(R.string.write_settings_permission_request);
		
		final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};
		
		final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev628627.app685498"));
					startActivityForResult(intent, REQ_WRITE_SETTINGS);
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				}
			}
		};
		
		showConfirmDialog(explanation, handler, onCancelListener);
    }
    
    /**
     * Hands plist to the service while keeping the track the service is playing. When the service
     * holds a different instance of the same list, its current index is mapped onto plist. When
     * the service holds an unrelated list, the method returns and the service keeps that list.
     * Example: the service is at index 4 playing item X, and a reload moved X to index 5;
     * plist.getItem(4) is not X, so the index drops to -1, indexOf finds 5, and plist's current
     * index becomes 5.
     */
    private void setPlaylistFromService(Playlist plist) {
    	if (audioService != null && plist != null) {
    		Playlist p = audioService.getPlaylist();
    		
    		if (p != null) {
    			if (!p.equals((Object) playlist)) {
    				if (!p.isSameAs(plist)) {
    					// Leaving now skips setPlaylist below, so a list from another screen keeps
    					// playing in the service.
    					return;
    				}
    				
    				// The service's index is trusted only if plist's item at that index is the
    				// item being played, because a reloaded list can shift positions.
    				int playlistPosition = p.getCurrentIndex();
    					
    				if (playlistPosition != -1) {
    					AudioItem item = plist.getItem(playlistPosition); 
    					boolean itemIsSame = AudioItem.areSame(item, audioService.getCurrentItem());
    					if (!itemIsSame) {
    						playlistPosition = -1;
    					}
    				}
    					
    				if (playlistPosition == -1) {
    					AudioItem item = audioService.getCurrentItem();
    					if (item != null) {
    						playlistPosition = plist.indexOf(item);
    							
    						if (playlistPosition == -1) {
    							// Falls back to matching by uri when no equal item is found, for
    							// example when the reload rebuilt the item objects.
    							playlistPosition = plist.indexOfUri(item.uri);
    						}
    					} else {
    						playlistPosition = -1;
    					}
    				}
					
    				// -1 or an index outside the list leaves plist's current index as it was.
    				if (plist.isValidIndex(playlistPosition)) {
    					plist.setCurrentIndex(playlistPosition);
    				}
    			}
    			
        		// The playback state is copied even when the service already holds this exact
        		// instance, so the context menu can read playlist.state.
        		plist.state = audioService.getState();
    		}
    		
			audioService.setPlaylist(plist);
			audioService.playerType = 2;
    	}
	}
    
    /**
     * Starts playback of one row. It sets the playlist's current index, reads the item from the
     * adapter, hands the list to the service and sends its play action with TRACK_INDEX. When the
     * cache service knows a stored position for the uri, that position is added as SEEK_TO.
     * Nothing is sent when the adapter has no item there or the service is not bound yet; the bind
     * is made only after a play intent, when the service is not bound.
     */
    private void playTrack(int position) {
    	if (playlist != null) {
			playlist.setCurrentIndex(position);
    	}
    	
    	EpisodeAdapter a = (EpisodeAdapter) recyclerView.getAdapter();
    	
    	AudioItem item = null;
    	
    	if (a != null) {
    		item = (AudioItem) a.getItem(position);
    	}
    	
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
	
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
	
			intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", position);
	
			if (audioCacheService != null) {
				String uri = item.uri;
				
				// getCount gives the stored position for this uri; a negative value means none, so
				// SEEK_TO is left out. After a Rewind the value is 0, which seeks to the start.
				int seekPos = audioCacheService.getCount(uri);
				
				if (seekPos >= 0) {
					intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPos);
				}
			}
	
			startService(intent);
			// Drops the cached title view so the next setStatusText looks it up again.
			trackTitleView = null;
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
    }
    
	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * position is valid and that the item is not a live stream. It then refuses the ringtone type
	 * on devices whose phone type is NONE. Any failed check shows a long toast; otherwise
	 * SetRingtoneService receives the item, its folder and the type, and its result broadcasts
	 * reach SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						
						// When no TelephonyManager is returned, haveTelephony stays true and the
						// request goes ahead.
						int phoneType = TelephonyManager.PHONE_TYPE_NONE;
						boolean haveTelephony = true;
						
						if (tm != null) {
							phoneType = tm.getPhoneType();
							
							if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
								haveTelephony = false;
							}
						}
						
						if (!haveTelephony && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_TYPE", type);
					    	startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three handled types.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		
		switch (type) {
		
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
			
		default:
			throw(new IllegalArgumentException("Invalid type: " + type));
		}
		
		return name;
	}
    
    /**
     * Handles the playlist manager's answers: NOT_LOADED starts an expansion, LOADED and EXPANDED
     * install the manager's current playlist, and ERROR with status ERROR_EXPANDING stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();

			} else if ("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// load was successful
				boolean playlistMatches = false;
				
				if (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist))) {
					playlistMatches = true;
				}
				
				// Each load resets repeat to OFF but keeps the shuffle mode, which getShuffleMode
				// reads from the old playlist before it is replaced.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Podcast26918_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					setPlaylistFromService(playlist);

					// The adapter is refreshed before the save so the rows show at once;
					// savePlaylist publishes the same list to the manager and writes it to the
					// playlist file.
					refreshAdapter();

					savePlaylist();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// nothing to do

			} else if ("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playlistMatches = false;
				
				if (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist))) {
					playlistMatches = true;
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Podcast26918_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					setPlaylistFromService(playlist);
					
					refreshAdapter();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				// The expansion has finished, so the refresh progress is collapsed even when no
				// playlist came back.
				hideRefreshAction();

			} else if ("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name; valueOf throws for a name PlaylistStatus
				// does not define, and only ERROR_EXPANDING changes anything here.
				String statusName = intent
						.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(statusName);

					switch (playlistStatus) {

					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}
    
    /**
     * Listens for SetRingtoneService results; both actions are received and neither changes
     * anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// nothing to do

			} else if ("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR".equals(action)) {

				// nothing to do

			}
		}
	}
	
    /**
     * Follows the cache service: STATUS_CHANGE and LOADED redraw the rows, LOADED for this
     * screen's cache file also starts a sync, a finished or already-cached download with AUTOPLAY
     * starts playback, DELETED shows a toast for items in this list, and ERROR shows the service's
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter a = recyclerView.getAdapter();
				
				if (a != null) {
					a.notifyDataSetChanged();
				}
				
			} else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
				String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				
				if (uri != null && uri.length() > 0) {
					int position = -1;
					
					if (playlist != null) {
						position = playlist.indexOfUri(uri);
					}
					
					// AUTOPLAY is set by Download-and-play. A uri outside this playlist gives -1
					// and nothing plays, even when AUTOPLAY is set.
					if (position != -1 && intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
						}
						
						Intent serviceIntent = new Intent(
								"com.mivorio.dev628627.app685498.audio.action.PLAY", null,
								Podcast26918.this, AudioService.class);
	
						serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
		
						startService(serviceIntent);
		
						// Binds the service if this screen is not yet bound or binding, so later
						// broadcasts and controls can reach it.
						startAudioService();
					}
				}
				
			} else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {

				String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
				
				if (uri != null && uri.length() > 0) {
					int trackIndex = -1;
					
					if (playlist != null) {
						trackIndex = playlist.indexOfUri(uri);
					}
					
					if (trackIndex != -1) {
						String msg = getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast26918.this, msg, Toast.LENGTH_LONG).show();
					}
				}

			} else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
				
				// Reacts only to this screen's cache file, so a LOADED broadcast for another file
				// name leaves this list alone.
				if (filename != null && filename.equals(CACHE_FILENAME)) {
					cacheSyncTask = new CacheSyncTask();
					
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					
					RecyclerView.Adapter a = recyclerView.getAdapter();
					
					if (a != null) {
						a.notifyDataSetChanged();
					}
					
				}
			} else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
				
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast26918.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
    }

    /**
     * Every action is ignored unless the service is playing this playlist, so events for another
     * list do not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {

				if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {

					@SuppressWarnings("unused")
					String state = intent
							.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");

					@SuppressWarnings("unused")
					int playerType = intent.getIntExtra(
							"com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
						
					RecyclerView.Adapter a = recyclerView.getAdapter();
						
					if (a != null) {
						a.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int seekTo = intent
								.getIntExtra(
										"com.mivorio.dev628627.app685498.extra.SEEK_POSITION",
										0);
	
						// The seek position is shown both on the bar and, formatted by
						// TimeFormatter, in the current-time view.
						seekBar.setProgress(seekTo);
						
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						
						if (currentTimeView != null) {
							String seekToString = TimeFormatter.formatTime(seekTo);
							currentTimeView.setText(seekToString);
						}
					}
				} else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {

					// nothing to do

				} else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// nothing to do
				} else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {

					String msg = intent
							.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");

					// An error message replaces the track title text and is kept in statusText for
					// the saved state.
					if (msg != null) {
						setStatusText(msg);
					}

				}
			}
		}
	}

    /**
     * defines a connection to the cache service and gets its instance
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		// Takes the service from the binder, tells it which cache file to use, enables caching on
		// the audio service when it plays this list, gives the adapter the cache store for row
		// states, and starts a sync pass.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.setCacheFile(CACHE_FILENAME);

			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
    			audioService.setCacheEnabled(true);
    		}
			
			EpisodeAdapter a = (EpisodeAdapter) recyclerView.getAdapter();
			
			if (a != null) {
				a.setCacheStore(audioCacheService);
			}
			
    		cacheSyncTask = new CacheSyncTask();
    		
    		if (cacheSyncTask != null) {
    			cacheSyncTask.execute();
    		}
		}

		// Takes the cache store away from the adapter; the audioCacheService field keeps its last
		// value.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackSource = null;
			
			EpisodeAdapter a = (EpisodeAdapter) recyclerView.getAdapter();
			
			if (a != null) {
				a.setCacheStore((CacheStore) null);
			}
		}
	};

    /**
     * Background pass that makes each item's cache record match the files on storage and the
     * current playback. Items marked downloaded whose file is missing are unmarked, queued
     * downloads are restarted, stale PLAYING or STREAMING marks become STOPPED, and the current
     * track gets its live state. The pass reads the activity's fields from a worker thread and
     * checks isCancelled between items so that onStop can stop it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean modified = false;
			
			if (playlist != null && audioCacheService != null) {
				boolean mounted = StorageUtils.isExternalStorageAvailable();
				boolean downloadsAllowed = StorageUtils.isWritable();

				if (audioService != null) {
					boolean isSame = playlist.isSameAs(audioService.getPlaylist());
					
					AudioItem currentAudioItem;
					
					if (isSame) {
						currentAudioItem = audioService.getCurrentItem();
					} else {
						// An empty item takes the place of the current item when another list is
						// playing, so no row counts as the current track.
						currentAudioItem = AudioItem.empty();
					}
					
					int size = playlist.size();

					for (int i = 0; i < size && !isCancelled(); i += 1) {
						AudioItem item = (AudioItem) playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							boolean currentTrack = item.matches(currentAudioItem);

							// Example: an item flagged downloaded whose file is gone, or any
							// downloaded item while storage is unmounted, gets its flag cleared
							// and sets modified.
							if (audioCacheService.hasKey(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean fileExists = false;

									if (mounted) {
										if (audioCacheService != null && uri != null && uri.length() > 0) {
											String filePath = audioCacheService
													.getPath(uri);

											File file = new File(filePath);

											if (file.exists()) {
												fileExists = true;
											}
										}
									}

									if (!fileExists) {
										audioCacheService.putBoolean(uri, false);
										modified = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items restart their download only when storage is
								// writable and the item is remote and not a live stream.
								if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											audioCacheService.startDownload(item.uri, false, false);
										}
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isSame || !currentTrack)) {
									audioCacheService.putType(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The current track gets STREAMING or PLAYING while it plays and
							// PAUSED while it is paused; a stopped track keeps whatever state it
							// has.
							if (isSame && currentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.putType(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.putType(uri,
												CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (audioService.isPaused()) {
									audioCacheService.putType(uri,
											CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the downloaded flags are checked against
					// the files on storage.
					int size = playlist.size();

					for (int i = 0; i < size && !isCancelled(); i += 1) {
						AudioItem item = (AudioItem) playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (audioCacheService.hasKey(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean fileExists = false;

									if (mounted) {
										if (audioCacheService != null && uri != null && uri.length() > 0) {
											String filePath = audioCacheService.getPath(uri);
											File file = new File(filePath);

											if (file.exists()) {
												fileExists = true;
											}
										}
									}

									if (!fileExists) {
										audioCacheService.putBoolean(uri, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(modified);
		}

		@Override
		protected void onCancelled() {
			// no-op
		}

		/**
		 * Rows are redrawn only when the pass changed something and was not cancelled, since after
		 * onStop the activity may no longer show them.
		 */
		@Override
		protected void onPostExecute(Boolean modified) {
			if (!isCancelled()) {
				if (modified && recyclerView != null) {
					RecyclerView.Adapter a = recyclerView.getAdapter();
					
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
		}
	}

    /**
     * Each run flips the current-time view between visible and invisible; statusVisible holds the
     * state the next run will apply.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {

				if (statusVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Reads the service's position into the seek bar and time label, and re-posts itself every
	 * 1000 ms while the service is playing, so it stops on its own once playback stops. A position
	 * of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						
						if (currentTimeView == null) {
			    			currentTimeView = (TextView) findViewById(R.id.time_current);
			    		}
						
						if (currentTimeView != null) {
							String time = TimeFormatter.formatTime(pos);
							currentTimeView.setText(time);
						}
					} else {
						seekBar.setProgress(pos);
						
						if (currentTimeView == null) {
			    			currentTimeView = (TextView) findViewById(R.id.time_current);
			    		}
						
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * When the service's list isSameAs ours, this screen adopts the service's instance so both
     * share the index and state. When the service has no list or an empty one, it receives ours.
     * When it has a different non-empty list, neither side changes. A sync pass follows, then any
     * pending first-track play, and the menu is rebuilt so Go-to-current-track can appear.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			audioBound = true;

			if (playlist != null && audioService != null) {
    			Playlist p = audioService.getPlaylist();
    			if (p != null && p.size() != 0) {
    				if (playlist.isSameAs(p)) {
        				// From here on the adapter and the service share one Playlist object.
        				playlist = p;
        				audioService.playerType = 2;
            			audioService.setCacheEnabled(true);

            			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            			if (adapter != null) {
            				adapter.setPlaylist(p);
            			}
    				}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
    			
    			cacheSyncTask = new CacheSyncTask();
    			
    			if (cacheSyncTask != null) {
    				cacheSyncTask.execute();
    			}
    		
    			// A first-track play requested before the service was bound happens now, and the
    			// flag is cleared so it happens once.
    			if (pendingRefresh) {
    				playTrack(0);
    				pendingRefresh = false;
    			}
    		
			}
			
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Builds a row's context menu from its cache and playback state; each entry uses its action
	 * constant as the group and the row position as the item id. A remote item that is not
	 * downloaded gets download, cancel, stream and transport entries. A local or downloaded item
	 * gets play, transport and delete entries. Nothing is added when the position is invalid.
	 */
	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCacheService != null) {
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheState state;
						// Download is offered unless the item is already queued, downloading,
						// downloaded or playing; a STREAMING item can be downloaded but is not
						// offered Download-and-play.
						boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getType(item.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						
						if (canDownload) {
							if (audioCacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					
					if (audioCacheService != null && audioCacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_STOP_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					
					CacheItem.CacheState state;
					// Stream is offered only when the item is not already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
							&& (state = audioCacheService.getType(item.uri)) != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
					
					if (canStream) {
						menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					
					// A row is current only when the service plays this same list and the row is
					// that list's current index.
					boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrent(position);
					
					if (isCurrent && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getCount(item.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrent(position);
					
					// This branch reads the state copied onto the playlist instead of asking the
					// service directly.
					AudioService.PlaybackState state = playlist.state;
					
					// Play is offered for any row except the current one while it is Playing.
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					
					if (isCurrent) {
						// Pause is also offered while the current track is Preparing.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getCount(item.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					
					// Only items with a downloaded file get Delete; the DELETED broadcast later
					// reports it with a toast.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (canShare) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26918_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Category used for this screen's analytics events, matching the "Podcast" category sent
		// with Play and Refresh.
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	/**
	 * Handles the transport bar and the shuffle and repeat indicators. Play hands this list to the
	 * service and sends its current index, or 0 with no playlist. Previous and next go to the
	 * service when it plays this list; otherwise they only move the local index and redraw, with
	 * no playback started.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A playlist with no current item sends -1 as the index here.
					intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.sendEvent("Podcast", "Play", "Podcast26918");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// is switched to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// current mode counts as OFF, so a tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id carries the row position, and -1 marks an entry that did not come from the
	 * episode menu, so it goes to super. The group picks the action. Every handled group returns
	 * true, even when its checks fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		// Ringtone types need WRITE_SETTINGS first; with it, the request moves on to the storage
		// permission, and without it the settings screen is offered and onActivityResult continues
		// from there.
		case CONTEXT_MENU_SET_RINGTONE:
			if (canSetRingtone) {
				if (canWriteSettings()) {
					handleStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					break;
				}
				requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
			}
			break;
			
		case CONTEXT_MENU_SET_NOTIFICATION:
			if (canSetNotification) {
				if (canWriteSettings()) {
					handleStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
					break;
				}
				requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
			}
			break;
			
		case CONTEXT_MENU_SET_ALARM:
			if (canSetAlarm) {
				if (canWriteSettings()) {
					handleStoragePermission(PERMISSION_REQUEST_SET_ALARM, position);
					break;
				}
				requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
			}
			break;
			
		case CONTEXT_MENU_SHARE:
			if (canShare) {
				Intent shareIntent = null;
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null) {
						// An empty now-playing text falls back to "listening to" plus the app name
						// for stationIndex.
						String nowPlaying = getNowPlayingText(audioItem);
						String shareText = nowPlaying.length() == 0
								? getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex))
								: nowPlaying;
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
			
		case CONTEXT_MENU_SHOW_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The lookup starts in onPrepareDialog when dialog 3 is shown, and it reads
					// the item from pendingItem.
					pendingItem = audioItem;
					showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
				}
			}
			break;
			
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// With the cache service bound, startDownload's third argument asks for
					// autoplay; otherwise an intent with AUTOPLAY starts the service, and the
					// DOWNLOADED broadcast later plays the item.
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri, false, true);
					} else {
						Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
						startService(serviceIntent);
					}
					
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.sendEvent("Podcast", "Play", "Podcast26918");
				}
			}
			break;
			
		case CONTEXT_MENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri, false, false);
						// The break skips the intent fallback below once the bound service has
						// taken the download.
						break;
					}
					
					Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
					serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
			}
			break;
			
		case CONTEXT_MENU_STOP_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			
		// Stream and Play both use playTrack; playTrack enables caching, so a streamed item's
		// position is stored the same way as a downloaded one.
		case CONTEXT_MENU_STREAM:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.sendEvent("Podcast", "Play", "Podcast26918");
			break;
			
		case CONTEXT_MENU_PLAY:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.sendEvent("Podcast", "Play", "Podcast26918");
			break;
			
		case CONTEXT_MENU_PAUSE:
			// Pause and Stop reach the service only for the current row of this same list, so
			// another screen's playback is not affected.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
			
		case CONTEXT_MENU_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
			
		// For the current track this seeks the player to 0 and sets the stored position to 0. For
		// any other row only the stored position is reset, so the next playTrack sends SEEK_TO 0.
		// Rows are redrawn when either happened.
		case CONTEXT_MENU_REWIND:
			if (audioService != null && playlist != null) {
				boolean rewound;
				
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(position), 0);
					}
					rewound = true;
				} else if (audioCacheService != null) {
					audioCacheService.putInt(playlist.getUri(position), 0);
					rewound = true;
				} else {
					rewound = false;
				}
				
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		case CONTEXT_MENU_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null) {
					// With the bound service the delete is direct and the break skips the intent;
					// otherwise a DELETE intent starts the cache service.
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
						break;
					}
					
					Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
					startService(serviceIntent);
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Inflates the options menu, then keeps Share as an always-visible icon or removes it, and
	 * keeps Refresh only when needRefreshAction is set. A progress request that came before the
	 * menu existed is carried out now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (showShareAction) {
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
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Each case sets handled; unhandled ids, including shuffle and repeat entries with no
	 * playlist, fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
			
		// Share text comes from the active service as the now-playing text plus the current item's
		// uri. Without an active service it comes from this playlist's current item. When both
		// give nothing, the fallback is the app name. A now-playing text equal to no_track is
		// skipped.
		case R.id.share: {
			String text = "";
			
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				
				if (currentItem != null) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getNowPlayingText(playlist.getCurrentItem());
			}
			
			String shareText = text.length() == 0
					? getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex))
					: text;
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position and player state are saved before the expansion replaces the
			// list.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.sendEvent("Podcast", "Refresh", "Podcast26918");
			Analytics.sendGoogleEvent("Podcast", "Refresh", null);
			handled = true;
			break;
			
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				setShuffleMode(shuffleMode, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				setShuffleMode(shuffleMode, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
			
		// Opens the episode screen for the current track only when the service plays this list;
		// the playlist reaches that screen through the manager's static current playlist, not
		// through the intent.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				
				if (isSame && currentIndex != -1) {
					Intent episodeIntent = new Intent(this, Podcast26918_Episode.class);
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", currentIndex);
					Podcast26918_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(episodeIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
			
		default:
			handled = false;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Go-to-current-track is visible only while the service plays this list and a current index is
	 * set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(isSame && currentIndex != -1);
			} else {
				gotoItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Managed dialogs are created once per id and reused, so trackInfoView is inflated once and
	 * onPrepareDialog refills it each time. OK or cancel on dialog 2 clears showingTrackInfo so
	 * the dialog is not restored later. Cancelling dialog 3 cancels the running lookup and drops
	 * the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog;

		switch (id) {

		case DIALOG_SHOW_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			
			builder.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
			
			dialog = builder.create();
			break;

		case DIALOG_WAIT_FOR_TRACK_INFO:
			ProgressDialog dlg = new ProgressDialog(this);
			dialog = dlg;
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// With no task running, cancel only closes the dialog and pendingItem stays as
					// it was.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Reads the play mode, binds the audio and cache services unless a bind is already in flight,
	 * and registers the cache, audio, ringtone and playlist receivers. Each receiver field is null
	 * here only after onStop, so each one is registered once per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences
				.getDefaultPlayMode(this);

		startAudioService();

		if (!cacheBound && !cacheBinding) {
			Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null,
					this, AudioCacheService.class);
			cacheBinding = true;
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				registerAppReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				registerAppReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onPause() {
		// The scroll position, player state and current index are saved on every pause, before any
		// stop or recreation.
		super.onPause();

		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 copies the saved fields into trackInfoView. Artist, album, year, statistics and
	 * description each hide their heading, rule line and text with GONE when empty, so empty
	 * sections take no space.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

		case DIALOG_SHOW_TRACK_INFO:

			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);

				View artistLine = trackInfoView.findViewById(R.id.artist_line);

				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);

				View albumLine = trackInfoView.findViewById(R.id.album_line);

				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);

				View yearLine = trackInfoView.findViewById(R.id.year_line);

				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);

				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);

				View descriptionLine = trackInfoView.findViewById(R.id.description_line);

				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// The scroll runs in a posted runnable because the ScrollView has not laid
						// out the new description text yet at this point.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}

			break;

		case DIALOG_WAIT_FOR_TRACK_INFO:

			// Each time the wait dialog is prepared, a lookup starts for pendingItem. Live streams
			// use StreamInfoTask, assets use MetadataLoader, and anything else uses
			// StreamTrackInfoTask. pendingItem is kept in saved state, so a restored wait dialog
			// starts the lookup again.
			final AudioItem audioItem = pendingItem;
			
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// When isNewBadHtml is false, meaning a null uri or the last recorded one, no
					// request is made and the dialog opens with empty statistics.
					if (isNewBadHtml(audioItem.uri)) {
						pendingItem = audioItem;
						
						StreamInfoTask stationInfoTask = new StreamInfoTask(new TrackLoadListener(this, audioItem));
						trackInfoTask = stationInfoTask;
						stationInfoTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingItem = audioItem;
					
					if (audioItem.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(new TrackInfoMetadataListener(this, audioItem));
						trackInfoTask = metadataLoader;
						
						try {
							String audioFile = audioItem.uri;
							
							String filename = audioFile;
							// Asset paths are the playlist folder plus "/" plus the item uri; for
							// example, folder "audio" and uri "a.mp3" open "audio/a.mp3". With no
							// folder, the uri alone is opened.
							String folder = playlist != null ? playlist.folder : null;
							
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(filename);
							
							metadataLoader.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							
				        	if (handler != null) {
				        		handler.post(new TrackInfoFallbackTask(this, audioItem));
				        	}
			
						}
					} else {
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new TrackInfoMetadataListener(this, audioItem));
						trackInfoTask = streamTask;
						streamTask.execute(audioItem.uri);
					}
				}
			} else {
	        	// With no pending item there is nothing to look up, so dialog 3 closes with a toast.
	        	if (handler != null) {
	        		handler.post(new TrackInfoErrorTask(this));
	        	}
	        	Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
			
			break;

		default:
		}
	}

	/**
	 * A granted permission applies the ringtone type for pendingPosition; a denial or an empty
	 * result array does nothing. Both pending values are cleared in every case, including unknown
	 * codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSION_REQUEST_SET_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSION_REQUEST_SET_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * After the system settings screen, write access is checked again. If it was granted and a
	 * request is pending, the flow continues to the storage permission; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQ_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					handleStoragePermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
			break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Binds with a START intent that carries player type 2; the binding flag stops a second bind
	 * until onServiceConnected or onStop resets the pair.
	 */
	private void startAudioService() {
		if (!audioBound && !audioBinding) {
			Intent serviceIntent = new Intent(
					"com.mivorio.dev628627.app685498.audio.action.START", null, this,
					AudioService.class);

			serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

			audioBinding = true;
			bindService(serviceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. The sync
	 * task is cancelled before the services are unbound, and the adapter's cache store is taken
	 * away before the cache unbind. The four receivers are then unregistered and nulled so that
	 * onStart registers them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast26918_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		EpisodeAdapter a = (EpisodeAdapter) recyclerView.getAdapter();
		
		if (a != null) {
			a.setCacheStore((CacheStore) null);
		}
		
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		
		seekBar = null;
		
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running metadata lookup so it does not post into the finished activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the pending lookup item and the track info dialog contents. While dialog 2 is showing,
	 * the scroll offset is read live from its ScrollView, so it comes back to the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_BUTTON, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Marks that a configuration change is keeping a non-configuration instance; onPause clears
	 * the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable lists the manager's saved status decides what happens: EXPANDED expands again
	 * from resources, and SAVED reloads the file when it is under 86,400,000 ms (one day) old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus playlistStatus = Podcast26918_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxage = 24 * 60 * 60 * 1000;
				loadPlaylist(maxage);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Creates the adapter on first use, with this activity as both listeners, or else gives the
	 * existing adapter the new playlist and cache store. The saved first visible row is restored.
	 * A pending first-track play runs when the service is stopped, or paused on a different list,
	 * and the flag is then cleared.
	 */
	private void refreshAdapter() {
    	if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
    			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast26918));
    		} else {
    			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    				if (audioCacheService != null) {
    					adapter.setCacheStore(audioCacheService);
    				}
    			}
    		}
    		
        	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        	if (prefs != null) {
        		int firstvisible = prefs.getInt(SP_KEY_LIST_INDEX, 0);
        		
        		if (layoutManager != null) {
        			layoutManager.scrollToPosition(firstvisible);
        		}
        	}
        	
        	if (pendingRefresh && playlist != null && audioService != null) {
        		boolean isSame = playlist.isSameAs(audioService.getPlaylist());
        		
        		// Example: with the service paused on this same list, nothing is played and only
        		// the flag is cleared, so the paused track is kept.
        		if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
        		}
				pendingRefresh = false;
    		}

    	}
	}
	
	/**
	 * Sets up the list, restores the dialog and refresh state from the bundle, and then chooses
	 * the playlist source. When the manager is idle, an expandable list is loaded from file and a
	 * fixed list is built from resource arrays. When the manager is busy, its broadcast will
	 * deliver the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26918_activity_title);
		
		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = AppInfo.getAppId(this);
		}
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			
			pendingItem = savedInstanceState.getParcelable(
					STATE_GETTING_TRACK_INFO);
			
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			
			// Restoring the status text calls setStatusText so the title view shows it again.
			if (statusText != null) {
				setStatusText(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_BUTTON);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		
		pendingRefresh = false;

		if (!Podcast26918_PlaylistManager.isLoadingOrExpanding(this)) {
			// load from assets
			
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Podcast26918_track_types,
					R.array.Podcast26918_track_files);
			
			// Expandable lists always get the refresh action and load from file; while a track
			// info dialog or lookup is being restored, the load uses a max age of 0 instead of one
			// day.
			if (playlistExpandable) {
				needRefreshAction = true;
				
				if (!showingTrackInfo && pendingItem == null) {
					long maxage = 24 * 60 * 60 * 1000;
					loadPlaylist(maxage);
				} else {
					long maxage = 0;
					loadPlaylist(maxage);
				}
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast26918/podcast_playlist_685498_628627_26918";
				builder = builder.fromResources(this, R.array.Podcast26918_track_files, 
						R.array.Podcast26918_track_titles, 
						R.array.Podcast26918_track_descriptions, 
						R.array.Podcast26918_track_types);
	    		
				builder.source = Playlist.PlaylistSource.MANUAL;
	    		builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26918_Episode";
	    		playlist = builder.build();
			    
			    refreshAdapter();
			}
		} else {
			// expanded previously
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26918_track_types, 
					R.array.Podcast26918_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// The refresh progress is shown at once when the manager is already expanding, or
			// deferred until the menu exists.
			if (Podcast26918_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
        
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	int rotation = display.getRotation();
        	toolbarColorIndex = rotation;
        }
	}

	/**
	 * Takes the shuffle mode from this playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, with -1 becoming 0 for an empty or unmeasured list, and,
	 * when a playlist exists, its playback state name and current index, in this activity's
	 * private preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
	    	int position = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (position == -1) {
	    		position = 0;
	    	}
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
		    	SharedPreferences.Editor e = prefs.edit();
		    	if (e != null) {
		    		e.putInt(SP_KEY_LIST_INDEX, position);
		    		if (playlist != null) {
		    			e.putString("playerState", playlist.state.name());
		    			int trackIndex = playlist.getCurrentIndex();
		    			e.putInt("currentTrack", trackIndex);
		    		}
			    	e.commit();
		    	}
	        }
		}
	}
	
	/**
	 * True when the service holds the same list as this screen, whether or not anything is
	 * playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = audioService != null && playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist());
		
		return playing;
	}
	
    /**
     * Before API 23 write access needs no separate grant, so the check is only made on API 23 and
     * later.
     */
    private boolean canWriteSettings() {
    	boolean canWriteSettings;
    	
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWriteSettings = Settings.System.canWrite(this);
    	} else {
    		canWriteSettings = true;
    	}
    	
    	return canWriteSettings;
    }

	@Override
	protected void onToolbarSwatchReady(int color, int position) {
		// -1 means no colour was found, so the previous toolbar colour is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
    	return false;
	}

	/**
	 * Expands the refresh item's action view as a progress indicator. With no refresh item yet,
	 * the request is stored in startProgressWhenReady and carried out in onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the progress view if there is one and clears any deferred request, so a later menu
	 * build does not show it again.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager takes the playlist from its static current playlist, so that is set before the
	 * SAVE intent starts the service.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.action.SAVE", null,
				this, Podcast26918_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast26918_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Gives the manager an empty list that carries the id, shuffle and repeat modes and the detail
	 * screen name, plus the resource array ids to expand from. The result arrives as
	 * PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING makes the manager write it to the playlist file
	 * too. Refresh progress starts here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast26918_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast26918/podcast_playlist_685498_628627_26918";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26918_Episode";
		Podcast26918_PlaylistManager.setCurrentPlaylist(builder.build());
		
		serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26918_track_files);
		serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26918_track_titles);
		serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26918_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26918_track_types);

		serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * Negative positions are ignored. The episode screen reads the list from the manager's static
	 * current playlist and is opened through the interstitial launcher, which starts the intent.
	 */
	@Override
	public void onEpisodeClick(int position) {
		if (position >= 0) {
			Intent osIntent = new Intent(Podcast26918.this, Podcast26918_Episode.class);
		    osIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    osIntent.putExtra("TRACK_INDEX", position);
		    Podcast26918_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(Podcast26918.this, new ActivityLauncher(Podcast26918.this, osIntent));
		}
	}
}
