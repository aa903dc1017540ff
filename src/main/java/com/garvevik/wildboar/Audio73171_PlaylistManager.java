package com.garvevik.wildboar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garvevik.wildboar.Playlist.PlaylistBuilder;
import com.garvevik.wildboar.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73171_PlaylistManager extends IntentService {

	private final static String PACKAGE_PREFIX = "com.garvevik.wildboar.Audio73171.PlaylistManager"; 
	public static String getPackagePrefix() { return PACKAGE_PREFIX + "."; }
	
	// intent extras use a prefix without the "Audio73171" part
	private final static String EXTRA_PREFIX = "com.garvevik.wildboar.PlaylistManager";
	
	/**
	 * Static, so the last loaded or expanded playlist is kept after this service is destroyed and
	 * can be read by other components in the same process.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile fields are written from the main thread in onStartCommand and onDestroy and read by
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 day.
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	private final static String PREFS_NAME = PACKAGE_PREFIX;
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	public Audio73171_PlaylistManager() {
		super("Audio73171_PlaylistManager");
	}

	/**
	 * Reads the status last written by setStatus, so other components can query progress without
	 * binding to the service. Returns UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains( PREFS_KEY_STATUS ))
				result = PlaylistStatus.valueOf( settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()) );
		}
		return result;
	}
		
	/**
	 * EXPANDING also counts as loading, and isSaving counts it as saving, because an expand may
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit(); 
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes at once, so a status read in another component straight after this
				// sees the new value.
				editor.commit();
			}
		}
	}
		
	/**
	 * Keeps the in-memory copy for broadcasts and onDestroy, and the stored copy for the static
	 * getters.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREFS_KEY_STATUS, newStatus);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		Audio73171_PlaylistManager.currentPlaylist = value;
	}
	
	/**
	 * Creates an intent for this service to perform action Load with the given
	 * parameters.
	 * 
	 * @see IntentService
	 */
	
	static Intent createLoadIntent(Context context, String filename) {
		
		// Create an explicit intent for this IntentService, ensuring that 
		// created Intent is only delivered within the app (uses byte code
		// rather than Android's intent filters).
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio73171_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, so the file is used however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // i.e. 0 = don't check age
			// long value ensures Android properly de-serializes as a long

		return intent;

	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get local broadcast manager ready to send intents back to main activity
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {

		// Cancel the loader if running and not saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.state == PlaylistLoader.LoaderState.STARTED || loader.state == PlaylistLoader.LoaderState.RUNNING)
					loader.state = PlaylistLoader.LoaderState.CANCEL_REQUESTED;
			}
		}
		if (expander != null) { 
			if (expander.builderMode == PlaylistBuilder.BuilderMode.BUILDING || expander.builderMode == PlaylistBuilder.BuilderMode.WAITING) // if expander is building or waiting
				expander.requestStop(); // request stop
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel intent is handled here on the main thread because onHandleIntent runs
			// requests one at a time, so a queued cancel would only arrive after the running load
			// or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCEL_REQUESTED;
				if (expander != null)
					expander.requestStop();
				
				// stopSelf stops the service and leads to onDestroy, which again requests the
				// loader and expander to stop.
				stopSelf(); // stop service after cancelling load or expand
			}
		}

		// Every intent, cancel included, is still passed on to the worker queue; onHandleIntent
		// ignores the cancel action.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day, but intents from createLoadIntent always
				// carry 0, which turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// The status is set before broadcasting because broadcastError sends the current
				// status.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// The cancel checks come before the null check, so a cancelled load is reported as
				// an error even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Play list sucessfully loaded
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// Play list missing, stale or unreadable
					broadcastPlaylistNotLoaded(filename);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String basePlaylistId = basePlaylist.playlistId;

				Playlist expandedPlaylist = null;

				// A missing resource id stays 0 and the getStringArray calls below fail on it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs a non-empty filename and the flag; a missing filename passes this
				// test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.playlistId);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {					
						// The expanded list keeps the base playlist id and locale, so the id in
						// the error broadcasts below still names the same list.
						expander = new PlaylistBuilder(basePlaylist.playlistId, basePlaylist.locale);
							// when extending, set the playlist_id and locale as per the current playlist
						if (expander != null) {
							final String[] fileList = resources.getStringArray(filesResId);
							final String[] titleList = resources.getStringArray(titlesResId);
							final String[] descriptionList = resources.getStringArray(descriptionsResId);
							final String[] typeList = resources.getStringArray(typesResId);
							// initialize the builder with the base playlist parameters
							expander.server = basePlaylist.server;
							expander.disposition = basePlaylist.disposition;
							expander.serverDisposition = basePlaylist.serverDisposition;
							expander.language = basePlaylist.language;
							// append the tracks from the resource arrays
							expandedPlaylist = expander.addTracks(fileList, titleList, descriptionList, typeList).build();
						}
					}
				}

				// A stop request during build is reported as a cancel, not as an expand error.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					// Saving runs after the expand broadcast, so receivers see EXPANDED before the
					// SAVING and SAVED states.
					if (saveAfterExpanding && expandedPlaylist != null) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}

	}
	
	/**
	 * Handle action Load_Playlist in the provided background thread with the provided
	 * parameters.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist newPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled or stopped loader yields null here, and the caller then reports
				// CANCELLED_LOADING or NOT_LOADED according to the cancel flags.
				if (loader.isCancelled() || loader.state == PlaylistLoader.LoaderState.STOPPED) {
					newPlaylist = null;
				} else {		
					long playlistAge = now - loader.timestamp;
					// Age is the time read before load minus the file's timestamp; a timestamp in
					// the future gives a negative age and counts as stale. Example: max age
					// 86400000 and a file saved 90000000 ms ago is STALE.
					if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
						newPlaylist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Handle action Save_Playlist in the provided background thread with the provided
	 * parameters.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// if unable to save file, broadcast error message
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by a saving loader; onDestroy then skips cancelling it
			// while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// if file successfully saved, broadcast its filename
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// if unable to save file, broadcast error message
					broadcastError(filename, null);
				}
			}
		}
	}

	
	// ===========================  Broadcasts ===========================
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// Makes an intent to indicate play list loaded.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before the broadcast so receivers reading getCurrentPlaylist
		// see the new list.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlist != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		}
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		// Makes an intent to indicate play list expanded.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the base one as current.
		currentPlaylist = playlist;
		if (playlist != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		}
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Makes an intent to indicate play list saved.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		// Makes an intent to indicate play list not loaded (could be file not found, list too stale or a loading error).
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries FRESH, STALE, NOT_FOUND or ERROR_LOADING so the receiver can tell why no list
		// was loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		// Makes an intent to indicate error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must be called before each error
		// broadcast.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
}
