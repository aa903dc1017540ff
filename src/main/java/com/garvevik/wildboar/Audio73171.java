package com.garvevik.wildboar;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.SubMenu;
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
 * refreshList passes this activity to the PlaylistAdapter constructor, which is how row clicks
 * reach onItemClick and context menus reach onCreateItemMenu.
 */
public class Audio73171 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Registered in onStart through LocalBroadcastManager for five playback actions and
     * unregistered in onStop, so it only hears broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist are dropped here; without this guard a track
            // playing from another screen would move this screen's seek bar and overwrite its
            // status text.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Redraws every row rather than a single one, since no row index is read from the
            // broadcast.
            if ("com.garvevik.wildboar.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garvevik.wildboar.extra.STATE");
                int playerType = intent.getIntExtra("com.garvevik.wildboar.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvevik.wildboar.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is set to null in onStop, so position updates that arrive afterwards are
                // ignored instead of throwing.
                if (seekBar == null) {
                    return;
                }
                // A missing extra reads as 0, and the same value drives both the seek bar progress
                // and the formatted time text so the two stay in step.
                int position = intent.getIntExtra("com.garvevik.wildboar.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else if ("com.garvevik.wildboar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvevik.wildboar.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.garvevik.wildboar.broadcast.ERROR".equals(action)) {
                // setStatusText also stores the message in statusText, which onSaveInstanceState
                // saves and onCreate shows again after recreation.
                String message = intent.getStringExtra("com.garvevik.wildboar.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }
    /**
     * Registered in onStart for the two SetRingtoneService actions; setAsSound is what starts that
     * service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garvevik.wildboar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.garvevik.wildboar.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
    /**
     * Handles results from Audio73171_PlaylistManager, which loadPlaylistIfStale, expandPlaylist
     * and savePlaylist start with explicit intents.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.wildboar.Audio73171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because afterwards matches
                // would compare against the new list; it is also true when the service holds no
                // playlist at all.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap so the loaded list keeps the repeat mode from
                // preferences and the sequential shuffle mode, not whatever the file stored.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // A null result means the manager published no list, and then the screen keeps its
                // current playlist unchanged.
                Playlist updated = Audio73171_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistPosition moves the service's current index and seek position
                    // onto the new list and hands it to the service whenever audioService is set.
                    syncPlaylistPosition(playlist);
                    refreshList();
                    // Writes the loaded list back to the same JSON file and publishes it as the
                    // manager's current playlist.
                    savePlaylist();
                    // The service gets the list and source mode 1 again only when it was playing
                    // this list or had none, leaving another screen's playback alone.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceMode = 1;
                    }
                }
            } else if ("com.garvevik.wildboar.Audio73171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays;
                // expandPlaylist answers later with PLAYLIST_EXPANDED and starts the refresh
                // spinner.
                expandPlaylist();
            } else if ("com.garvevik.wildboar.Audio73171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but without calling savePlaylist, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist updated = Audio73171_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistPosition(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceMode = 1;
                    }
                }
                // Runs even when no list came back, so the spinner started by expandPlaylist
                // always ends once expansion reports in.
                stopRefreshProgress();
            } else if ("com.garvevik.wildboar.Audio73171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.garvevik.wildboar.Audio73171.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum valueOf throws IllegalArgumentException if the extra holds a name that is
                // not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.garvevik.wildboar.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion needs handling here, because only expansion
                        // starts the refresh spinner.
                        case ERROR_EXPANDING : {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on storage and
     * with the current playback state, off the main thread. The Boolean result tells onPostExecute
     * whether any record changed and the list must be redrawn. cacheConnection creates and starts
     * one per connection and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; every read of playlist, cacheService,
         * audioService and recyclerView goes through it, and a null here would throw on the first
         * access.
         */
        Audio73171 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean wasUpdated = false;
            // Returns Boolean false, so onPostExecute skips the redraw when there is nothing to
            // reconcile.
            if (activity.playlist == null || activity.cacheService == null) {
                return wasUpdated;
            }
            String storageState = Environment.getExternalStorageState();
            // A read-only mount also counts, because the checks below only ask whether a file
            // exists.
            boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
            // Wi-Fi state gates re-queuing of QUEUED downloads further down.
            boolean hasWifi = NetworkUtil.isWifiConnected();
            AudioItem current;
            boolean hasCurrentTrack = false;
            // Two loops follow: with the audio service present, play states are also updated;
            // without it, only file records are reconciled.
            if (activity.audioService != null) {
                // hasCurrentTrack is true only when the service is playing this same list;
                // otherwise current is the empty item and no row is treated as playing.
                hasCurrentTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                current = hasCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.itemAt(i);
                    if (item == null) {
                        continue;
                    }
                    // The item URL is the key for every cache service lookup and update in this
                    // pass.
                    String url = item.url;
                    // The current track is matched on the file names returned by
                    // AudioItem.fileNameOf, ignoring case, rather than on the full URL.
                    boolean isCurrentTrack = current != null &&
                        item.url != null &&
                            current.url != null &&
                            AudioItem.fileNameOf(item.url).equalsIgnoreCase(
                                    AudioItem.fileNameOf(current.url));
                    // Items without a cache record skip the reconciliation and only reach the
                    // play-state update below.
                    if (activity.cacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        // A record flagged as not found stays as it is if its file has come back;
                        // if the file is still missing, setItemFlag(url, false) is called and the
                        // pass counts as updated.
                        if (cacheItem.notFound) {
                            boolean found = false;
                            // An empty or null filePath, or storage that is not mounted, counts as
                            // the file being absent.
                            if (mounted && activity.cacheService != null &&
                                    cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0) {
                                String fullPath =
                                    activity.cacheService.getFilePath(cacheItem.filePath);
                                File file = new File(fullPath);
                                found = file.exists();
                            }
                            if (!found) {
                                activity.cacheService.setItemFlag(url, false);
                                wasUpdated = true;
                            }
                        } else {
                            // For a DOWNLOADED record a present file sets the flag true and a
                            // vanished file resets the status to NONE; both count as a change.
                            if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean found = false;
                                if (mounted && activity.cacheService != null &&
                                        cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0) {
                                    String fullPath =
                                        activity.cacheService.getFilePath(cacheItem.filePath);
                                    File file = new File(fullPath);
                                    found = file.exists();
                                }
                                if (found) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                wasUpdated = true;
                            }
                        }
                        // This status comes from the record fetched before the updates above, so a
                        // record just reset to NONE is still seen here as DOWNLOADED.
                        CacheItem.CacheStatus status = cacheItem.status;
                        // A QUEUED item is queued for download again only on Wi-Fi, and only when
                        // it is downloadable and not a live stream.
                        if (hasWifi && status == CacheItem.CacheStatus.QUEUED) {
                            if (item.isDownloadable() && !item.streamType.isLive()) {
                                activity.cacheService.queueDownload(item.url);
                            }
                        } else if (status == CacheItem.CacheStatus.PLAYING ||
                                status == CacheItem.CacheStatus.STREAMING) {
                            if (!hasCurrentTrack || !isCurrentTrack) {
                                activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheStatus.STOPPED);
                                wasUpdated = true;
                            }
                        }
                    }
                    // Applies to the current track whether or not it has a cache record; a stopped
                    // service leaves its status unchanged.
                    if (hasCurrentTrack && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheStatus.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheStatus.PLAYING);
                            }
                            wasUpdated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                            wasUpdated = true;
                        }
                    }
                }
            } else {
                // Without an audio service, only the file records are reconciled; the continue
                // statements skip the update flag when a file is still present or the status is
                // not DOWNLOADED.
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.itemAt(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.url;
                    if (activity.cacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.notFound) {
                            boolean found = false;
                            if (mounted && activity.cacheService != null &&
                                    cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0) {
                                String fullPath =
                                    activity.cacheService.getFilePath(cacheItem.filePath);
                                File file = new File(fullPath);
                                found = file.exists();
                            }
                            if (!found) {
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                continue;
                            }
                        } else {
                            if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean found = false;
                                if (mounted && activity.cacheService != null &&
                                        cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0) {
                                    String fullPath =
                                        activity.cacheService.getFilePath(cacheItem.filePath);
                                    File file = new File(fullPath);
                                    found = file.exists();
                                }
                                if (found) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            } else {
                                continue;
                            }
                        }
                        // Reached only after a setItemFlag or setItemStatus call above.
                        wasUpdated = true;
                    }
                }
            }
            return wasUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path, so the cast never yields null.
            Boolean wasUpdated = (Boolean) result;
            // A cancelled task or a missing list view leaves the rows as they are.
            if (!isCancelled() && wasUpdated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean isMusic = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.LinkChecker linkChecker = new AndromoActivity.LinkChecker();

    /**
     * Index of this class in the activity_000_classes array, found in onCreate; -1 when it has no
     * entry. DefaultNames.defaultName uses it to build fallback share text.
     */
    int activityIndex = -1;
    /**
     * Together with pendingItemId, holds a ringtone, notification or alarm request while a
     * permission step is open; both are -1 when nothing is pending and are always cleared
     * together.
     */
    private int permissionRequestCode = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Toast toast = null;
    /**
     * Read from the AutoPlayTrack intent extra in onCreate; -1 means none. refreshList or the
     * audio connection consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private int flagMaskA = -536870913;
    private int flagMaskB = -536870913;
    /**
     * The trackInfo fields hold the text of the track-info dialog (id 2); showTrackInfo fills them
     * and they are saved and restored with the instance state.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    AudioItem trackInfoItem;
    /**
     * The running metadata task, if any; it is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * isNewHtml treats a URL equal to this value as not new, and onPrepareDialog then skips the
     * remote metadata fetch for a live stream.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private String statusText;

    /**
     * serviceBound becomes true in onServiceConnected; serviceStarting is true from a bindService
     * call until onStop. Together they stop onStart and playTrack from binding twice and tell
     * onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Holds the return value of bindService in onStart, so onStop only unbinds a binding the
     * system accepted.
     */
    private boolean cacheBound;
    /**
     * Adopts the running service's playlist when it matches this screen's list, or gives the
     * service this list when it has none, and then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; the null check below covers the
            // case where get yields nothing.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist serviceList = audioService.getPlaylist();
            // An empty service receives this list; otherwise the service's list is adopted only if
            // it matches, so a list playing from another screen is not replaced.
            if (serviceList == null || serviceList.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.sourceMode = 1;
                audioService.prepareStart(false);
            } else {
                if (playlist.matches(serviceList)) {
                    // Taking the service's own instance keeps the current index and position of
                    // the running playback, and the adapter is pointed at that same object.
                    playlist = serviceList;
                    audioService.sourceMode = 1;
                    audioService.prepareStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            }
            // A specific auto-play track beats the play-from-start flag; both are cleared so
            // auto-play happens only once per request.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                playTrack(0);
                pendingAutoPlay = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };
    /**
     * Switches the cache service to the shared cache file, asks for a second file to be merged
     * into it, and then starts a CacheSyncTask against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // If the service holds a map under a different non-empty name, that map is registered
            // and saved before switching, so its entries are written out first; with no filename
            // it switches with true, and with no map at all it switches with false.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.currentMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerMap(cacheService.currentFilename, cacheService.currentMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.switchCache("audio_cache.dat", false);
                }
            }
            // Unless isNotFoundMarked reports this file, AudioCacheLoader is started for it with
            // MERGE_AND_DELETE set to true, and only when it is not already the current cache
            // file.
            if ("Audio73171_cache.dat".length() > 0 && !AudioCacheService.isNotFoundMarked(cacheService, "Audio73171_cache.dat")
                    && !"Audio73171_cache.dat".equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.wildboar.extra.FILENAME", "Audio73171_cache.dat");
                intent.putExtra("com.garvevik.wildboar.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A new task is created on each connection; an earlier one is only cancelled in
            // onStop.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio73171.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };
    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers it when
     * null and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags decide which long-press entries onCreateItemMenu adds; with shareAllowed false
     * as initialised, the share entry is never added.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;

    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Polls the service position and reschedules itself once a second through seekBar.postDelayed,
     * but only while the service is playing, so the loop ends by itself when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 is passed straight to the seek bar, and the time text shows "0:00"
            // instead of a formatted -1.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio73171.this.progressRunnable, 1000L);
            }
        }
    };
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu starts the spinner then and clears it through startRefreshProgress.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean shareVisible = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared at
     * the end of onPause; onDestroy and onUserLeaveHint skip stopping playback while it is true.
     */
    private boolean configurationChanging;
    private AudioCacheApi playlistLoadTask;
    /**
     * True when a saved playlist file exists; it decides whether onStop saves the list and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private boolean titleVisible = false;
    /**
     * Blinks the time label by switching between VISIBLE and INVISIBLE. INVISIBLE keeps
     * the layout space, so the row does not jump.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips titleVisible after applying it, so the time label alternates between
            // shown and hidden on successive runs.
            if (currentTimeView == null) {
                return;
            }
            TextView textView;
            int visibility;
            if (titleVisible) {
                textView = currentTimeView;
                visibility = View.VISIBLE;
            } else {
                textView = currentTimeView;
                visibility = View.INVISIBLE;
            }
            textView.setVisibility(visibility);
            titleVisible = !titleVisible;
        }
    });
    /**
     * Non-null only when the options menu was built with the refresh item kept; the spinner
     * methods expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean pendingAutoPlay;
    private int toolbarSwatch;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread; metadata results and dialog updates go through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation captured in onCreate, before any later pause; onPause compares against it to tell a
     * rotation from the user leaving.
     */
    private int displayRotation = -1;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // The analytics helpers only build names here; their results are not used.
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry appears only on devices with telephony.
            if (ringtoneAllowed && hasPhoneHardware()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "Bark", artist "Ann", no album, year
     * "1999" gives "Bark (Ann, 1999)", and a remote item then gets a space and its URL appended.
     * With no title the URL alone is used, and with neither the result is empty. The text is then
     * passed through the listening_to format string.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle = itemTitle + " (";
                    if (hasArtist) {
                        itemTitle = itemTitle + artist;
                        if (hasAlbum) {
                            itemTitle = itemTitle + ", " + album;
                        }
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle = itemTitle + album;
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle = itemTitle + year;
                    }
                    itemTitle = itemTitle + ")";
                }
                // Only remote items get their URL appended, since a local path means nothing to
                // the receiver of a share.
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle = itemTitle + audioItem.url;
                }
                result = itemTitle;
            } else {
                String itemUrl = audioItem.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    result = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Menu types 1, 2 and 3 become the ringtone, notification and alarm types. The type is also the
     * permission request code, so onRequestPermissionsResult can map the same numbers. The pending
     * state is kept until the request resolves.
     */
    private void saveWithPermission(int type, int position) {
        // The type is kept so the rationale dialog can pass it on as the request code; the granted
        // path clears the pending state right after use.
        permissionRequestCode = type;
        pendingItemId = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemId = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // When Android asks for a rationale, the explanation dialog comes first and only its
            // positive button issues the request.
            showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Any answer other than positive drops the pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio73171.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingItemId = -1;
                            return;
                        default:
                            permissionRequestCode = -1;
                            pendingItemId = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingItemId = -1;
                }
            });
        }
        else {
            // Without a rationale the request goes out directly; onRequestPermissionsResult
            // receives the type as its request code and uses pendingItemId stored above.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is younger than
     * maxAgeMillis; the outcome arrives through the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts that PlaylistManagerReceiver handles.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.garvevik.wildboar.Audio73171.PlaylistManager.action.LOAD",
                null, this, Audio73171_PlaylistManager.class);
        loadIntent.putExtra("com.garvevik.wildboar.PlaylistManager.extra.FILENAME",
                "Audio73171_playlist.json");
        loadIntent.putExtra("com.garvevik.wildboar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * True only when both the service and this screen have a list and they match; the playback
     * receiver and the prev and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
            playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Called with the fetched metadata and does its work on the main thread through uiHandler.
     * Task and item are cleared at once, so a later cancel of the progress dialog does not act on
     * a finished fetch. It closes the progress dialog (3), fills the dialog fields and shows the
     * info dialog (2).
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The check against TrackMetadata.empty() is by reference, so only that exact
                    // instance or null counts as having no metadata.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String delimiter = System.getProperty("line.separator");
                        // Example: title "Radio" and description "News" give "Radio", two line
                        // separators, then "News"; an empty description leaves only the title.
                        trackInfoTitle = trackMetadata.description().length() > 0 ?
                                audioItem.title + delimiter + delimiter + trackMetadata.description() :
                                audioItem.title;
                        trackInfoShoutcast =
                            getString(trackMetadata.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + delimiter +
                                    getString(R.string.metadata_current_listeners,
                                            trackMetadata.currentListeners,
                                            trackMetadata.totalListeners) + delimiter +
                                    getString(R.string.metadata_peak_listeners,
                                            trackMetadata.peakListeners) + delimiter +
                                    getString(R.string.metadata_max_listeners,
                                            trackMetadata.maxListeners) + delimiter +
                                    getString(R.string.metadata_bitrate,
                                            trackMetadata.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a read-write mount counts, because setting a sound needs to write the file out.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null URL is never new; otherwise any URL that differs from lastBadHtml is.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system screen for modifying settings for this package, using request
     * code 50; onActivityResult picks the pending values back up when the user returns.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode = type;
        pendingItemId = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garvevik.wildboar"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                        return;
                    default:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    // Brings the new playlist in line with the one the service is playing.
    private void syncPlaylistPosition(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; when the service holds no list, the new
        // one is handed over without any index or position transfer.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean same;
                // Two different list objects are compared field by field, including items, modes
                // and owner; the same object counts as unchanged.
                if (current != serviceList) {
                    same = current != null
                            && EqualityUtil.areEqual(serviceList.source, current.source)
                            && EqualityUtil.areEqual(serviceList.playlistId, current.playlistId)
                            && EqualityUtil.areEqual(serviceList.cacheKey, current.cacheKey)
                            && EqualityUtil.areEqual(serviceList.folder, current.folder)
                            && EqualityUtil.areEqual(serviceList.shuffleMode, current.shuffleMode)
                            && EqualityUtil.areEqual(serviceList.owner, current.owner)
                            && EqualityUtil.areEqual(serviceList.repeatMode, current.repeatMode)
                            && EqualityUtil.areEqual(serviceList.expandable, current.expandable)
                            && EqualityUtil.areEqual(serviceList.items, current.items)
                            && EqualityUtil.areEqual(serviceList.name, current.name);
                } else {
                    same = true;
                }
                if (!same) {
                    // A changed list that does not match the service's list is not handed to the
                    // service at all.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is looked up in the new list, first by
                    // equals and then by URL ignoring case. Example: the service plays "bark.mp3",
                    // now at position 2 in the new list, so index becomes 2.
                    int index = serviceList.currentIndex();
                    if (index == -1 || !AudioItem.isSameItem(serviceList.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (url != null) {
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the seek position lets playback resume at the same point on the new list
                // object.
                newPlaylist.seekPosition = audioService.getSeekPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.sourceMode = 1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; with the
        // right granted, the storage permission step follows through saveWithPermission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, since a dialog answer or cancel may have
                // cleared them in the meantime.
                if (permissionRequestCode != -1 && pendingItemId != -1) {
                    saveWithPermission(permissionRequestCode, pendingItemId);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Before API 23 there is no runtime check for this right, so it counts as granted.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Applies the mode to the service, the current list and the shared preferences, so
     * currentRepeatMode returns it later. A single Toast is reused, so fast taps replace its text
     * instead of queuing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.garvevik.wildboar.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so an immediate currentRepeatMode call already sees
                // the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The saved preference wins; because loadSavedRepeatMode falls back to OFF when the key is
     * missing, the other branches are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode displayMode;
        Playlist.RepeatMode pref = loadSavedRepeatMode();
        if (pref == null) {
            if (playlist != null) {
                displayMode = playlist.repeatMode;
            } else if (audioService != null) {
                displayMode = audioService.getRepeatMode();
            } else {
                displayMode = Playlist.RepeatMode.OFF;
            }
        } else {
            displayMode = pref;
        }
        return displayMode;
    }

    /**
     * pref is the non-null constant SEQUENTIAL, so this returns SEQUENTIAL in every case.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode displayMode;
        Playlist.ShuffleMode pref = Playlist.ShuffleMode.SEQUENTIAL;
        if (pref == null) {
            if (playlist != null) {
                displayMode = playlist.shuffleMode;
            } else if (audioService != null) {
                displayMode = audioService.getShuffleMode();
            } else {
                displayMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            displayMode = pref;
        }
        return displayMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.garvevik.wildboar.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Enum valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The title view is looked up lazily because onStop and playTrack clear titleView, and the
     * next call finds it again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the list's current index even when no service is bound, then starts the service with
     * the play action and the track index. The adapter, not the list, decides whether the index
     * exists; recyclerView must be non-null here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.itemAt(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.sourceMode = 1;
        audioService.prepareStart(false);
        // The play action and target class come from the bound service, so the intent reaches
        // whichever service instance is bound.
        Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
        intent.putExtra("com.garvevik.wildboar.extra.TRACK_INDEX", index);
        startService(intent);
        titleView = null;
        // Binds when not yet bound, so the service started here is also connected to this screen.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * ringtoneType is a RingtoneManager type. Live streams, a missing item or playlist, unmounted
     * storage, and ringtones on a device without a phone each end in a toast.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                if (item != null) {
                    if (!item.streamType.isLive()) {
                        // A ringtone needs telephony; the other two types do not.
                        if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, its playlist folder and the RingtoneManager type are
                            // passed to SetRingtoneService, whose results the receivers registered
                            // in onStart get.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvevik.wildboar.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.garvevik.wildboar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garvevik.wildboar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                            return;
                        }
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                        .show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG)
            .show();
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static link checker with the "material" key.
        return linkChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Always yields "soundboard_event".
     */
    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73171_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Publishes a fresh, itemless playlist with this screen's cache key, modes and owner, then
     * starts the manager's EXPAND action with the resource array IDs for files, titles,
     * descriptions and types. SAVE_AFTER_EXPANDING makes the manager save the result to the same
     * JSON file. The spinner is started here and stopped when PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.wildboar.Audio73171.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio73171_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.cacheKey = "Audio73171/playlist_0";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = currentRepeatMode();
        playlistBuilder.owner = getClass().getName();
        Audio73171_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.garvevik.wildboar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73171_track_files);
        intent.putExtra("com.garvevik.wildboar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73171_track_titles);
        intent.putExtra("com.garvevik.wildboar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73171_track_descriptions);
        intent.putExtra("com.garvevik.wildboar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73171_track_types);
        intent.putExtra("com.garvevik.wildboar.PlaylistManager.extra.FILENAME",
                "Audio73171_playlist.json");
        intent.putExtra("com.garvevik.wildboar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its list, then restores the
     * saved scroll position and handles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (!(playlist == null || audioService == null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistMatch = playlist.matches(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or paused on a different
                // list, so it never interrupts this list's playback; autoPlayTrack is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isPlaylistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
                    playTrack(0);
                }
            } else {
                // Without a pending auto-play request the flags are left alone.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity, so the saved row is not shared with other
        // screens; a missing value scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // No fully visible row returns -1, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and the layout manager are set up first, because refreshList below needs
        // recyclerView and layoutManager.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio73171_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class in activity_000_classes, whose entries have no package prefix. For
        // example, "Audio73171" matches "com.garvevik.wildboar.Audio73171". The index stays -1
        // when there is no entry.
        if (activityIndex == -1) {
            int index;
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageNamePrefix = getPackageName() + '.';
            int length = classNames.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    index = -1;
                    break;
                } else if (className.equals(packageNamePrefix + classNames[i])) {
                    index = i;
                    break;
                } else {
                    i++;
                }
            }
            activityIndex = index;
        }
        boolean showDialog;
        // Restores the dialog and menu state saved in onSaveInstanceState; the keys must match the
        // ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the info dialog was open or a metadata fetch was still pending at save
            // time.
            showDialog = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showDialog = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, so no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is not busy, a saved file is loaded, or else the list is built from
        // the resource arrays and shown at once; while it is busy, this screen waits for its
        // broadcasts.
        if (!Audio73171_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A file up to a day old is reused. When a dialog is being restored, 0 forces a
                // fresh load.
                loadPlaylistIfStale(!showingTrackInfo && !showDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.cacheKey = "Audio73171/playlist_0";
                builder.builderMode = Playlist.PlaylistBuilder.BuilderMode.ARRAYS;
                Resources res = getResources();
                builder.addTracks(res.getStringArray(R.array.Audio73171_track_files),
                        res.getStringArray(R.array.Audio73171_track_titles),
                        res.getStringArray(R.array.Audio73171_track_descriptions),
                        res.getStringArray(R.array.Audio73171_track_types));
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.owner = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start asks whether a
            // saved file exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner if an expansion was already running before this instance was
            // created.
            if (Audio73171_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys control playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, findViewById(R.id.contentAdLayout));
        // Captured for onPause, which compares it to tell a rotation from the user leaving.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending fetch item is saved so onCreate can tell that a dialog was in progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it only updates while the info
        // dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind while the first connection is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // Binds SoundboardService with the START action and player type 1; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.garvevik.wildboar.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.garvevik.wildboar.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and each new connection runs a CacheSyncTask.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.wildboar.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvevik.wildboar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvevik.wildboar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvevik.wildboar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvevik.wildboar.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garvevik.wildboar.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garvevik.wildboar.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.wildboar.Audio73171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.wildboar.Audio73171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.wildboar.Audio73171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.wildboar.Audio73171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.wildboar.Audio73171.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback only when the rotation matches the one captured in onCreate, so a pause
        // caused by turning the device keeps playing.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        // The scroll row is saved on every pause, and configurationChanging is cleared so a later
        // plain destroy stops playback again.
        saveScrollPosition();
        configurationChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager already reports SAVED, so any in-memory changes
        // reach the JSON file before the screen goes away.
        if (playlistExpandable && Audio73171_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED) {
            savePlaylist();
        }
        // Cancelling the sync task keeps it from touching the views or services after they are
        // released below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind was started even if it never connected, which also clears the
        // pending bind.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so stale references are not used, and the next use looks them
        // up again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Stops playback on a real destroy while the service is playing; a configuration change
        // keeps it running for the next instance.
        if (!(audioService == null || configurationChanging || !audioService.isPlaying())) {
            Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves the screen, for example with the Home button; playback stops
        // unless a configuration change is under way.
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share action is shown only while shareVisible is true, which it is as initialised
        // false.
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a saved playlist exists, and a spinner asked for
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands off to the three-argument onCreateOptionsMenu of AndromoActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                int id;
                // The repeat submenu checks the item for the mode currentRepeatMode reports, so it
                // follows the saved preference.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int handled;
        // 0 passes the item on to super, including both shuffle items, which change nothing here.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = 1;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                handled = 1;
                // Repeat items need a playlist; without one the item is passed on to super
                // instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = 0;
                    break;
                }
            case R.id.repeat_mode_off:
                handled = 1;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    handled = 0;
                    break;
                }
            case R.id.repeat_mode_single:
                handled = 1;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    handled = 0;
                    break;
                }
            case R.id.refresh:
                handled = 1;
                // The scroll row is saved before the list is rebuilt, so refreshList can restore
                // it afterwards.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = 1;
                String text = "";
                String url;
                // Share text comes from the service's track title, unless it is empty or the
                // no_track text, plus the URL of a remote current item; without a service track it
                // falls back to the list's current item.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        text = describeItem(playlist.currentItem());
                    }
                } else {
                    String title = audioService.getTrackTitle();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.url;
                    }
                }
                // With nothing found, the text names the screen by activityIndex through
                // DefaultNames.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, DefaultNames.defaultName(this, activityIndex));
                    url = text;
                } else {
                    url = text;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", url);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = 0;
                break;
            }
            case R.id.stop:
                handled = 1;
                if (audioService != null) {
                    // The stop intent goes to the bound service class; with no service bound the
                    // item is still reported as handled.
                    Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    break;
                }
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only screens backed by a saved file react: an EXPANDED status re-expands from the
        // resource arrays, and a SAVED one reloads the file if it is older than a day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio73171_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears the flag, so it is not shown again
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops it and drops the managed dialog, so
                        // it is not restored after recreation.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream, description) is shown, or hidden (GONE)
            // when its text is empty.
            if (showingTrackInfo && trackInfoView != null) {
                View sectionHeading;
                View sectionLine;
                // An empty title is replaced by the track_has_no_title text, so the title line is
                // never blank.
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                sectionLine = trackInfoView.findViewById(R.id.artist_line);
                TextView sectionText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                sectionLine = trackInfoView.findViewById(R.id.album_line);
                sectionText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                sectionLine = trackInfoView.findViewById(R.id.year_line);
                sectionText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                sectionLine = trackInfoView.findViewById(R.id.description_line);
                sectionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                        // An empty description ends the method here, so the scroll restore below
                        // runs only when the description section is shown.
                        return;
                    }
                    return;
                }
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.VISIBLE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.VISIBLE);
                }
                if (sectionText != null) {
                    sectionText.setText(trackInfoDescription);
                    sectionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out; done
                    // directly it could be clamped to the old, shorter content.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch: no item posts NoItemRunnable, a live stream fetches
            // remote metadata when its URL is new, local assets are read through AssetMetadataTask
            // and other items through LocalMetadataTask.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem == null) {
                if (uiHandler != null) {
                    uiHandler.post(new NoItemRunnable(this));
                }
            } else if (trackItem.streamType.isLive()) {
                if (isNewHtml(trackItem.url)) {
                    trackInfoItem = trackItem;
                    RemoteInfoCallback callback = new RemoteInfoCallback(this, trackItem);
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(trackItem.url);
                    return;
                }
                // A live stream whose URL is not new gets the dialog at once with empty metadata,
                // without a fetch.
                showTrackInfo(trackItem, TrackMetadata.empty());
            } else {
                trackInfoItem = trackItem;
                AssetInfoCallback callback = new AssetInfoCallback(this, trackItem);
                if (trackItem.isLocal()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String url = trackItem.url;
                        // Assumes playlist is set. Example: folder "sounds" and URL "bark.mp3"
                        // open the asset "sounds/bark.mp3"; an empty or null folder uses the URL
                        // alone.
                        String folder = playlist.folder;
                        if (!(folder == null || "".equals(folder))) {
                            url = folder + '/' + url;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(url);
                        assetTask.execute(descriptor);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new ReadFailureRunnable(this, trackItem));
                        }
                    }
                } else {
                    LocalMetadataTask localTask = new LocalMetadataTask(callback);
                    trackInfoTask = localTask;
                    localTask.execute(trackItem.url);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the transport and indicator buttons by view id; each action needs the service
        // to be bound and otherwise does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this list and the list's current index, or 0 without
                    // a list, with player type 1.
                    audioService.setPlaylist(playlist);
                    audioService.sourceMode = 1;
                    Intent playIntent = new Intent(audioService.playAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.garvevik.wildboar.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    playIntent.putExtra("com.garvevik.wildboar.extra.PLAYER_TYPE",
                            1);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.pauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.stopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves the track; otherwise only the list's
                // own position changes and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.prevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Without this list playing, next calls expand with the MANUAL reason on the list
                // instead of moving the service.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.nextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.expand(Playlist.ExpandReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, and each step
                // shows its own toast through setRepeatMode.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshProgress() {
        // If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
        // starts the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears a deferred request, so a menu built later does not start a spinner that was
        // already stopped.
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The list is published to the manager before the SAVE service is started, which writes it
        // to the same JSON file that loading reads.
        Intent intent = new Intent("com.garvevik.wildboar.Audio73171.PlaylistManager.action.SAVE", null, this, Audio73171_PlaylistManager.class);
        intent.putExtra("com.garvevik.wildboar.PlaylistManager.extra.FILENAME", "Audio73171_playlist.json");
        Audio73171_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position stored by onCreateItemMenu; -1 means an item from
        // another menu, which super handles.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the track-info progress dialog for the row; all other groups are handled
        // by the switch.
        if (groupId != 6) {
            Intent intent;
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        // The write-settings right is checked first; saveWithPermission then
                        // handles the storage permission, so a sound is only set after both steps.
                        if (canWriteSettings()) {
                            saveWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            // Builds a plain-text share intent from describeItem, with toasts for
                            // a missing list or item.
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, DefaultNames.defaultName(this, activityIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                    !audioItem.streamType.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because an equal intent with the same code would reuse an existing
                            // PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist thisPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.garvevik.wildboar.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.garvevik.wildboar.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra("com.garvevik.wildboar.extra.PLAYER_TYPE",
                                    1);
                            if (thisPlaylist != null) {
                                playIntent.putExtra("com.garvevik.wildboar.extra.PLAYLIST_ID",
                                        thisPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.garvevik.wildboar.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio73171_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.garvevik.wildboar.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                Audio73171_PlaylistManager.createLoadIntent(this,
                                        "Audio73171_playlist.json");
                            // The load intent is wrapped as a PendingIntent so it can be started
                            // later to reload the saved playlist.
                            playIntent.putExtra("com.garvevik.wildboar.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent starts AudioCacheService
                                // with the same URL and auto-play intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.garvevik.wildboar.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.garvevik.wildboar.extra.FROM_URI",
                                            audioItem.url);
                                    intent.putExtra("com.garvevik.wildboar.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.garvevik.wildboar.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                    !audioItem.streamType.isLive()) {
                            // Same direct-or-intent split as above, but for a queued download
                            // without auto-play.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.url);
                            } else {
                                intent = new Intent("com.garvevik.wildboar.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                            AudioCacheService.class);
                                intent.putExtra("com.garvevik.wildboar.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.garvevik.wildboar.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            AudioCacheService service = cacheService;
                            String url = audioItem.url;
                            // Only QUEUED or DOWNLOADING items get a cancel request, sent to
                            // FileDownloader with the URL, the current time and the current cache
                            // filename.
                            if (service.currentMap != null && url != null && url.length() > 0) {
                                CacheItem.CacheStatus status = service.currentMap.statusOf(url);
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.garvevik.wildboar.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.garvevik.wildboar.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.garvevik.wildboar.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.garvevik.wildboar.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (!(audioService == null || playlist == null)) {
                        boolean isMatch = playlist.matches(audioService.getPlaylist());
                        // Pause and stop only act when the service plays this list and the list
                        // reports the row as playable.
                        boolean canPlayThis = isMatch && playlist.canPlay(position);
                        if (canPlayThis) {
                            audioService.sourceMode = 1;
                            audioService.prepareStart(false);
                            Intent pauseIntent = new Intent(audioService.pauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (!(audioService == null || playlist == null)) {
                        boolean isMatch = playlist.matches(audioService.getPlaylist());
                        boolean canPlayThis = isMatch && playlist.canPlay(position);
                        if (canPlayThis) {
                            audioService.sourceMode = 1;
                            audioService.prepareStart(false);
                            Intent stopIntent = new Intent(audioService.stopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    boolean cleared = false;
                    if (!(audioService == null || playlist == null)) {
                        boolean isMatch = playlist.matches(audioService.getPlaylist());
                        boolean canPlayThis = isMatch && playlist.canPlay(position);
                        // If the row is playing, playback stops before the cached size is set to
                        // 0; otherwise only the size is reset, when the cache service is bound.
                        if (canPlayThis) {
                            audioService.sourceMode = 1;
                            audioService.prepareStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.urlAt(position), 0);
                            }
                            cleared = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.urlAt(position), 0);
                            cleared = true;
                        }
                        // Rows are redrawn only after a size was actually reset.
                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            // Deletes the cached file directly when bound, or through a DELETE
                            // intent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.delete(audioItem.url);
                            } else {
                                intent = new Intent("com.garvevik.wildboar.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvevik.wildboar.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to super, which decides whether the item was handled.
                    return super.onContextItemSelected(item);
            }
        } else if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(position);
            if (audioItem != null) {
                trackInfoItem = audioItem;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
            .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int mutedSwatch) {
        // -1 means no vibrant swatch, and the previous colour is kept.
        if (vibrantSwatch != -1) {
            toolbarSwatch = vibrantSwatch;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the ad again in the same layout used in onCreate once the delayed load finishes.
        AdManager.show(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or cancelled request, which yields an empty result array, sets nothing.
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, as in
                // saveWithPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, including codes handled by super.
        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is recreated for a configuration change, so setting the
        // flag here stops onDestroy from halting playback.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
