/*
 * Shows one audio playlist in a list with player controls, and drives a bound audio service that
 * plays it and a bound cache service that downloads tracks. The playlist arrives in one of two
 * ways: it is built directly from resource arrays, or it comes through the playlist manager
 * service, whose LOADED, NOT_LOADED and EXPANDED broadcasts replace the playlist field, hand it to
 * the audio service and refresh the adapter. Playback state comes back from the audio service
 * through local broadcasts and a once-a-second poller; these update the seek bar, the time labels,
 * the title and the play/pause buttons. The service bindings and the broadcast receivers are set
 * up in onStart and released in onStop. Context menu entries carry the track index as their item
 * id and an action code as their group id. Setting a system sound chains a write-settings request
 * and a storage permission request through the two pending fields.
 */
package com.mitedor.abksani;

import android.app.AlertDialog;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the adapter's item-click and context-menu callbacks itself, so the adapter is built
 * with this activity passed in as both listeners. Every button click is also routed through
 * onClick.
 */
public class Audio439389 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Looked up once in onCreate. The adapter refreshes in the service callbacks and broadcast
     * handlers rely on it being set before they run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private static boolean enabled = true;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once, and onPrepareDialog
     * refreshes it on every showDialog call. GETTING_INFO is taken down with removeDialog rather
     * than dismissed, so the next showDialog builds it again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;

    /**
     * Shared resolver queried by isParentReachable.
     */
    private static AndromoActivity.ActivityResolver helper = new ActivityResolver();

    /**
     * Set only when the toolbar swatch supplies a real color, and applied to the music controls'
     * background.
     */
    private int backgroundColor;

    /**
     * Mirrors the text last given to setTrackTitle. It survives recreation under the StatusText
     * key. It is compared against the no-track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * until found, and is used to fetch the activity title for fallback share text.
     */
    int activityIndex = -1;

    /**
     * Storage permission request codes, one per system sound type. The same value is kept in
     * pendingRequestCode, so the permission result and the settings result know which
     * RingtoneManager type to set.
     */
    private static final int WRITE_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int WRITE_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int WRITE_STORAGE_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; its result comes back through
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Hold the sound action and the track index while a permission dialog or the settings screen
     * is open. A value of -1 means nothing is pending. Each path that finishes or abandons the
     * request puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The refresh item from the options menu. It is null until the menu is built, and null when no
     * refresh action is wanted. The spinner is attached to it as an action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist shown in the list. It is replaced wholesale when the service already holds one
     * with the same identity, or when the manager broadcasts a loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * True when the playlist comes from the manager rather than the resource arrays. It decides
     * whether the playlist is saved in onStop and reloaded or expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh command; restored across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Asks the service callbacks to start the first track once both the service and the playlist
     * are ready. It is cleared once acted on.
     */
    private boolean playFirstOnConnect;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views cached on first lookup by the setter helpers. titleView and seekBar are dropped in
     * onStop and in playTrack, so the next use looks them up again.
     */
    private TextView titleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;

    /**
     * Set when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * starts the spinner then. The flag is saved across recreation.
     */
    private boolean progressPending;

    private Toast toast = null;

    /**
     * Tints for the control icons and text. activeColor is for enabled controls; inactiveColor is
     * for the shuffle and repeat indicators when they are off. Both start with the same value
     * until applyThemeColors derives them from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * The bound audio service. It is set in onServiceConnected and cleared only in onDestroy. Each
     * use checks it for null, because clicks and broadcasts can arrive before the bind connects.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceStarted marks a bind that has been requested; serviceBound marks one that has
     * connected. onStart binds only when neither is set, and onStop unbinds when either is.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is read through the binder's reference field and cast to
            // AudioService.
            final LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first, so the seek bar, title and buttons match whatever the
            // service is already doing before the playlists are reconciled.
            updatePlayerControls();

            // A paused track of this playlist is shown by blinking the elapsed time, the same cue
            // the Paused broadcast uses.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist with the
            // same identity, the activity adopts it. If the service has none or an empty one, it
            // gets the activity's playlist. A different non-empty playlist in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    final boolean equalIds = playlist.isSame(servicePlaylist);
                    if (equalIds) {
                        // Load service playlist, which includes current
                        // track and position.
                        playlist = servicePlaylist;

                        // Whenever the service takes on this playlist, its error count is reset
                        // and auto resume is switched off, as at every other hand-over.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // An AutoPlayTrack extra from the launching intent wins over playFirstOnConnect.
                // Both are consumed here, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Refresh the shuffle and repeat indicators.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Switch the cache service to the shared cache file.
            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // With a cache map already open, the file is switched only if another file is
                // current. A blank current file is replaced directly, with true as the second
                // argument. Otherwise the current file is saved and then closed before it is
                // replaced, with false. With no map yet, the file is set with false.
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.setCurrentFile(cacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.closeCache(cacheService.currentFile);
                            cacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }

            // Merge and delete this activity's own cache file.
            String activityCacheFilename = "Audio439389_cache.dat";
            // The per-activity cache file is merged into the shared one only when it exists and is
            // not already the current file. AudioCacheLoader does the merge, started from the
            // cache service's context, and is told to delete the file afterwards.
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.isNotFound(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.mitedor.abksani.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.mitedor.abksani.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Check the cache entries against the files and the player.
            cacheTask = new CacheSyncTask();
            // The task reads and updates the activity's fields from its background thread through
            // this reference; onStop cancels it.
            cacheTask.activity = Audio439389.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Marks the cache as unbound, so the next onStart binds again.
            cacheBound = false;
            cacheJob = null;
        }
    };

    /**
     * Gate the ringtone, notification, alarm and share entries, both in the track context menu and
     * in their handlers. The ringtone entry additionally needs telephony.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;

    /**
     * Whether the share command is pinned to the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility that the blink task applies next. It flips on each run, so successive runs
     * alternate between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Blinks the elapsed-time label while a track of this playlist is paused. startBlinking posts
     * it through the controller's handler and stopBlinking removes it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Handler bound to the thread that creates the activity. Fetch callbacks post dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service while it plays. It reposts itself after 1000 ms only while isPlaying is
     * true, so a pause or stop ends the loop. updatePlayerControls starts it again, including on a
     * Playing broadcast.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            // A missing service or seek bar, for example after onStop cleared the bar, ends the
            // loop without reposting.
            int seekPosition = audioService.getCurrentPosition();
            // A position of -1 means the service could not report one. The bar then receives -1
            // and the label shows 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                String timeString = TimeFormatter.format(seekPosition);
                setCurrentTimeText(timeString);
            } else { // could not get seek position
                seekBar.setProgress(seekPosition);
                String timeString = "0:00";
                setCurrentTimeText(timeString);
            }
            // If still playing, keep going...
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

    };

    private int displayRotation = -1;
    /**
     * True while the track-info dialog is up. It is saved so the dialog can be refilled after
     * recreation, and the dialog's OK and cancel handlers clear it.
     */
    private boolean showingTrackInfo;
    /**
     * Content of the track-info dialog, kept in fields so that onSaveInstanceState can carry it
     * across recreation and onPrepareDialog can refill the view from it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A saved non-null value makes onCreate treat track info as
     * showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile; compared by isDifferentBadHtml and saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Set when a non-configuration instance is retained, and cleared in onPause.
     */
    private boolean retainingInstance;

    // Intent extra values
    private int autoPlayTrack = -1;

    /**
     * cacheTask is the running cache sync, cancelled in onStop. cacheJob is cleared when the cache
     * service disconnects.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheTask cacheJob;

    /**
     * Local broadcast receivers. Each is created and registered in onStart only when null, and
     * unregistered and nulled in onStop, so none is registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Builds the share line for an item. It takes the title, then album, artist and year in
     * parentheses, joined by commas with blank parts left out, then the URI for remote items. With
     * no title, the URI alone is used. Example: title Song, no album, artist Band, year 1999, on a
     * local item, gives Song (Band, 1999) inside the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;

                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += item.album;
                        if (hasArtist) {
                            nowPlaying += ", " + item.artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + item.year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += item.artist;
                            if (hasYear) {
                                nowPlaying += ", " + item.year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += item.year;
                            }
                        }
                    }

                    nowPlaying += ")";
                }

                // Remote items get a space and their URI appended after the title and details.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        // The text always passes through the listening_to format string. A null item, or one with
        // neither title nor URI, gives an empty argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a system sound once WRITE_EXTERNAL_STORAGE is held. If the permission is already
     * granted, it acts at once and clears the pending fields. If not, it shows an explanation
     * first when the platform asks for a rationale, or requests directly otherwise.
     * onRequestPermissionsResult then finishes the job from the pending fields.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        boolean granted = true;

        // Saved before any dialog opens, so both the rationale dialog's callback and
        // onRequestPermissionsResult can read them later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            granted = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request uses pendingRequestCode, so the result lands
                                        // in the matching sound-type case of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio439389.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset flags
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialog) {
                                // Reset flags
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }

        if (granted) {
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing but
            // still clears the pending fields.
            switch (requestCode) {
                case WRITE_STORAGE_PERMISSION_RINGTONE:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_STORAGE_PERMISSION_NOTIFICATION:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_STORAGE_PERMISSION_ALARM:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset flags
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this activity's saved JSON file. maxAge is passed through
     * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to playlistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        // Load the saved playlist.
        Intent intent = new Intent("com.mitedor.abksani.Audio439389.PlaylistManager.action.LOAD",
                null, this, Audio439389_PlaylistManager.class);
        intent.putExtra("com.mitedor.abksani.PlaylistManager.extra.FILENAME", "Audio439389_playlist.json");
        intent.putExtra("com.mitedor.abksani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the fetch callbacks. The task and item are cleared first because the fetch is
     * over. The dialog work is posted to the handler, so the progress dialog is removed and the
     * info dialog shown from the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Assume we don't need callback
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    String shoutString;
                    // Stream metadata is used only when it is not the object that
                    // ShoutcastMetadata.empty() returns; callers pass that object for files,
                    // assets and skipped stream fetches. The title gets the current song after a
                    // blank line. The shoutcast text lists online status, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        trackInfoTitle = "";
                        String separator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle += item.title;
                        }

                        // Any non-zero streamStatus counts as online.
                        int onlineResId = metadata.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        String onlineStatus = getString(onlineResId);

                        shoutString = "";
                        shoutString += onlineStatus + separator;
                        shoutString += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + separator;
                        shoutString += getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                separator;
                        shoutString += getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                separator;
                        shoutString += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutString = "";
                    }

                    trackInfoShoutcast = shoutString;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentBadHtml(item.uri);
                }

            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint. Every other mode sets
     * the shuffle drawable with the inactive tint. Nothing happens if the indicator is not in the
     * layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, refreshes the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Save to current playlist and possibly recreate sequence
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE builds a new shuffled sequence. Switching to SEQUENTIAL only
            // changes the mode and leaves the stored sequence as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Sync service playlist object
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean recreatedSequence = false;

                // The service copies the activity's sequence when its item count matches that
                // sequence's size, or when it has no items, so both lists advance in the same
                // order. Otherwise the service reshuffles on its own. Example: 10 entries in our
                // sequence and 10 service items copies the order; 12 service items makes the
                // service shuffle.
                if (playlist != null && playlist.sequence != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.sequence.size() == servicePlaylist.items.size()) {
                        // Copy the sequence from our playlist
                        servicePlaylist.sequence = new ArrayList<>(playlist.sequence);
                        recreatedSequence = true;
                    }
                }
                if (!recreatedSequence) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit stores the value before returning, so the next getShuffleMode call reads
                // the new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK get the active tint;
     * OFF and any other value get the plain repeat drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setter rather than by editing the
     * service's playlist. The mode is also stored in the activity's playlist and under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument. A back press
     * or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play is shown and pause hidden unless the service is playing this activity's playlist, so
     * while another playlist plays this screen still offers play. The button views are looked up
     * on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = isThisPlaylist ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = isThisPlaylist ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }

    }

    // Returns true if a new html String has been passed in.
    private boolean isDifferentBadHtml(final String html) {
        // A null value returns false, and onPrepareDialog takes false as the signal to skip the
        // network fetch and show the info at once.
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps that name to. It is called from the sync task's background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Explains the need, then opens the system screen that grants this package WRITE_SETTINGS. The
     * pending fields carry the action to onActivityResult, which continues into the storage
     * permission step if access was granted.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI scopes the settings screen to this app.
                                intent.setData(Uri.parse("package:com.mitedor.abksani"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset flags
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {
                        // Reset flags
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is simply handed over with a reset error count.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.onCompare();
                // unchanged stays true only when the activity's playlist is the service's own
                // object, or matches it field by field, including items and sequence. A null
                // activity playlist counts as changed because instanceof is false for null.
                boolean unchanged = true;
                if (playlist != servicePlaylist) {
                    if (playlist instanceof Playlist) {
                        Playlist current = playlist;
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.description, current.description)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.sequence, current.sequence)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                // Only a changed playlist needs its current index carried over; an unchanged one
                // is handed over as it is.
                if (!unchanged) {
                    // A playlist with a different identity is not forced on the service. The
                    // method returns before setPlaylist, so the service keeps playing its own
                    // list.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it is set and still points at
                    // the item the service is playing. Otherwise that item is searched for in the
                    // new list.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentTrack = -1;
                        if (currentItem != null) {
                            // Find the service's item, first by equality, then by URI.
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        currentTrack = i;
                                        break;
                                    }
                                }
                            }
                            // The fallback compares URIs ignoring case, which finds an item whose
                            // other fields changed but whose URI did not.
                            if (currentTrack == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            currentTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Example: the service is playing old index 2, and the new list gains one
                    // entry in front. The item is found at 3, so 3 becomes current. When nothing
                    // matches, currentTrack stays -1 and is applied only if isValidIndex accepts
                    // it.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Carries the service's playback state into the new playlist before it replaces
                // the old one in the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the previous
     * toast instead of queuing another.
     */
    private void showToast(String message) {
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
     * A color of -1 means derive the active color from the toolbar theme's foreground; when no
     * toolbar theme is set, the previous active color stays. Any other value is used directly. The
     * inactive color is then derived from the theme and the active color, or equals the active
     * color without a theme. Play, pause, prev, next and the text get the active color; shuffle
     * and repeat start with the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainTheme(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, themeResId), activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Hands the item, the playlist folder and the sound type to SetRingtoneService. The checks run
     * in order: external storage mounted, a playlist, a valid index with an item, not a live
     * stream, and telephony for ringtones. Each failure ends with its own toast and no service
     * call.
     */
    private void setAsSystemSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSystemSoundName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused on devices without telephony; notification and alarm
                    // sounds are still allowed.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mitedor.abksani.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mitedor.abksani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mitedor.abksani.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSystemSoundName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use and caches it. setCurrentTimeText and setTrackTitle follow
     * the same pattern, and clearing a cached field makes the next call look it up again.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex current, hands the playlist to the service and starts the service with its
     * play action and the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read from the adapter's playlist, so playback starts only if the list shows
        // an item at that index and the service is bound.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mitedor.abksani.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlayerControls treat the title as
            // missing, so it fetches the new now-playing text.
            titleView = null;
            // If the bind has not connected yet, bind now; onServiceConnected refreshes the
            // controls once it does.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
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
     * Maps a RingtoneManager type to its display name for the toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSystemSoundName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays (files, titles,
     * descriptions and types) and to save it afterwards. A bare playlist with this activity's id,
     * modes and class name is first registered as the manager's current one, and then the spinner
     * starts. A PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mitedor.abksani.Audio439389.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio439389_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio439389/playlist_864466_367906_439389";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio439389_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mitedor.abksani.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio439389_track_files);
        intent.putExtra("com.mitedor.abksani.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio439389_track_titles);
        intent.putExtra("com.mitedor.abksani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio439389_track_descriptions);
        intent.putExtra("com.mitedor.abksani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio439389_track_types);
        intent.putExtra("com.mitedor.abksani.PlaylistManager.extra.FILENAME", "Audio439389_playlist.json");
        intent.putExtra("com.mitedor.abksani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, scrolls to the saved position and then starts any
     * pending automatic playback.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row stored by savePlaybackPosition, and 0 when
        // nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto play needs both a playlist and a service; otherwise the request stays for
        // onServiceConnected. Operator precedence groups the test as stopped, or paused and on
        // another playlist. Example: a service paused on this same playlist is left paused.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The extra is consumed whether or not playback was started.
                autoPlayTrack = -1;
            } else {
                // There is nothing to start unless playFirstOnConnect is set.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the activity's own
     * preferences that hold the list position and play state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mitedor.abksani.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when no value is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist and service
     * fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL. The playlist and service
     * fallbacks likewise run only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, together with the
     * playlist's player state name and current index when there is a playlist.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully shown, and that is
     * stored as 0.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This activity drives playback only when the service's playlist has the same identity as its
     * own. Most control updates and every audio broadcast are gated on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A ProgressBar set as the action view replaces the refresh icon with a spinner.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            progressPending = false;
        } else {
            // Start once the menu item exists.
            progressPending = true;
        }
    }

    /**
     * Removing the action view brings the refresh icon back. The pending flag is cleared whether
     * or not the item exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Brings the controls into line with the service. While this playlist is playing, the bar is
     * enabled and scaled to the track duration, the time labels are set, polling restarts if the
     * track is playing, and user drags seek. Otherwise everything resets to 0:00 with the no-track
     * title, blinking stops and the list redraws.
     */
    private void updatePlayerControls() {
        // Looked up again each time, so the field is current even after onStop cleared it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it was never set, was cleared, or shows the
                    // no-track text, so text set by broadcasts stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the earlier one on each call. Only user changes seek,
                // and only while this playlist is the one playing, but the label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mitedor.abksani.Audio439389.PlaylistManager.action.SAVE", null, this,
                Audio439389_PlaylistManager.class);
        intent.putExtra("com.mitedor.abksani.PlaylistManager.extra.FILENAME", "Audio439389_playlist.json");
        Audio439389_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Posts the blink task once after the controller's interval, and marks it running so repeated
     * calls do not post it twice.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it cancels pending blinks and
     * leaves the label visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored. Any other index goes to playTrack, which checks it against the
     * adapter's playlist.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
    }

    /**
     * Builds the menu for one track. Each entry uses its group id as the action code that
     * onContextItemSelected reads back, and the track index as its item id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item. A row without one still
                // gets the other entries under the generic header.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only for the current row of the playlist the service is
            // playing: pause only while playing, and stop only while not stopped.
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex)) {
                if (audioService.isPlaying()) {
                    menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                }
                if (!audioService.isStopped()) {
                    menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                }
            }
            // Restart is offered for the current row being played, or for any row whenever both
            // services are bound; for other rows it resets only the stored progress.
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex)
                    || audioService != null && audioCacheService != null) {
                menu.add(18, itemIndex, 0, R.string.audio_context_menu_restart);
            }
            // The download actions, each where its handler acts.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()
                    && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
            }
            // Cancel is offered while the cache reports the URI as queued or downloading, and
            // delete once it reports the URI as cached.
            if (item != null && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getItem(item.uri).state;
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                if (audioCacheService.isCached(item.uri)) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Supplies the activity title and the Audio type to the base class's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio439389_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent classes come from the same array that onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared resolver with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Setting a system sound requires the WRITE_SETTINGS permission.
                // On return from settings, continue if it was granted.
                if (canWriteSettings()) {
                    // Continues only if a sound action is still pending. The storage permission
                    // step then runs, and it sets the sound at once if that permission is already
                    // held.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Reset flags
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Handle clicks for views
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                // Start playback
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts at its current
                    // index, or 0 without a playlist. Pressing play while another playlist is
                    // active therefore switches the service to this one.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    // Start the audio service
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mitedor.abksani.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mitedor.abksani.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }

            } else if (viewId == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // Play previous track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // When the service is not on this playlist, previous and next only move the
                    // selection locally and redraw the list; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                // Play next track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a confirming toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;

            } else if (viewId == R.id.indicator_repeat) {
                // Toggle repeat
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index set by
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        // An item id of -1 goes straight to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each system sound action checks WRITE_SETTINGS first. With it, the storage
            // permission step follows. Without it, the settings request runs and resumes the chain
            // from onActivityResult.
            case 1: // ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(WRITE_STORAGE_PERMISSION_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(WRITE_STORAGE_PERMISSION_RINGTONE, trackIndex);
                    }
                }
                return true;
            case 2: // notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(WRITE_STORAGE_PERMISSION_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(WRITE_STORAGE_PERMISSION_NOTIFICATION, trackIndex);
                    }
                }
                return true;
            case 3: // alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(WRITE_STORAGE_PERMISSION_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(WRITE_STORAGE_PERMISSION_ALARM, trackIndex);
                    }
                }
                return true;
            case 4: // share track
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The text follows buildNowPlayingText. ACTION_SEND with text/plain
                            // lets the user pick any app that accepts plain text.
                            String sharedText = buildNowPlayingText(audioItem);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to,
                                        ActivityNames.getTitle(this, this.activityIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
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
                return true;
            case 6: // get track info
                // Both kinds of item only record the item and show the progress dialog;
                // onPrepareDialog for DIALOG_GETTING_INFO then picks the fetch task by item type.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            // Download Html or get dialog from last time we got Html.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        } else {
                            // Show file or asset info
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                }
                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Builds a PendingIntent that later plays this track through AudioService. It
                    // carries the track index, player type 0, the playlist id, the manager's
                    // action prefix, an optional title, and a second PendingIntent that reloads
                    // the saved playlist file. The cache service receives it directly when bound,
                    // or otherwise through a DOWNLOAD intent with the AUTOPLAY extras.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct. With the same flags, an
                        // identical request code and intent would return the existing
                        // PendingIntent.
                        int requestCode = RequestIds.next();

                        String title = audioItem.title;

                        // Intent that the cache service sends to the audio service once downloaded
                        Intent playIntent = new Intent("com.mitedor.abksani.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mitedor.abksani.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mitedor.abksani.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mitedor.abksani.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mitedor.abksani.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio439389_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mitedor.abksani.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio439389_PlaylistManager.
                                newLoadIntent(this, "Audio439389_playlist.json");
                        // The reload intent also gets its own fresh request code.
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                                RequestIds.next(),
                                loadIntent,
                                PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.mitedor.abksani.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistIntent);
                        // FLAG_IMMUTABLE stops whoever sends the PendingIntent from filling in or
                        // changing its extras.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode,
                                playIntent,
                                PendingIntent.FLAG_IMMUTABLE);

                        // A null PendingIntent is reported with a toast, and nothing is
                        // downloaded.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false,
                                        true, // autoPlay
                                        autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mitedor.abksani.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mitedor.abksani.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mitedor.abksani.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mitedor.abksani.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A bound cache service queues the download directly. Otherwise a DOWNLOAD
                        // intent starts the service with AUTOPLAY false and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadQueued(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mitedor.abksani.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mitedor.abksani.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mitedor.abksani.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13: // cancel a queued or running download
                // Cancelling needs the bound cache service to read the URI's state. Only queued or
                // downloading entries send CANCEL to FileDownloader, together with the request
                // time and the current cache file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent intent = new Intent("com.mitedor.abksani.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.mitedor.abksani.extra.FROM_URI", uri);
                                intent.putExtra("com.mitedor.abksani.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.mitedor.abksani.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                return true;
            case 14:
            case 15: // play track
                playTrack(trackIndex);
                return true;
            case 16: // pause current item
                // Pause and stop act only when the row is the current one of the playlist the
                // service is playing, the same condition under which the menu offers them.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17: // stop current item
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18: // restart item from the beginning
                // For the current row of the playing playlist, the service seeks to 0 and the
                // stored progress is reset. For any other row, only the stored progress is reset,
                // and that needs the cache service. The list redraws only if one of these
                // happened.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getKey(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getKey(trackIndex), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent to it when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mitedor.abksani.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mitedor.abksani.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and the list, restores the dialog and title state, and starts getting a
     * playlist. It waits on a busy manager, loads a saved playlist when expandable, or builds one
     * from the resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Set toolbar (app bar) title
        setToolbarTitle(R.string.Audio439389_activity_title);

        // Inflate music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId with NO_ID leaves the inflated layout's own id in place. A failed
            // inflate hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire controller buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Use a linear layout manager
        this.playlistView = findViewById(R.id.recycler);
        // Tells the RecyclerView that its size does not depend on the adapter contents, so item
        // changes do not trigger a relayout of the view itself.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Figure out activity index
        if (activityIndex == -1) {
            // Finds this class in activity_000_classes by comparing package-qualified names. For
            // example, an entry Audio439389 matches com.mitedor.abksani.Audio439389. The index
            // stays -1 if no entry matches.
            String names[] = getResources().getStringArray(R.array.activity_000_classes);
            String name, className;
            String packagePrefix = this.getPackageName();
            packagePrefix += ".";
            className = this.getClass().getName();
            int count = names.length;
            for (int i = 0; i < count; i++) {
                name = names[i];
                if (className.equals(packagePrefix + name)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restore state if we are about to be redisplayed
        long maxTrackAge = 0;

        // Whether track info was showing, or being fetched, when the previous instance saved its
        // state.
        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved in-progress fetch also counts as showing track info.
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh-related flags are restored, so the menu built later matches the state
            // before recreation.
            this.progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the service and the playlist are both
            // ready; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // While the manager is loading or expanding, no new request is sent. Its broadcast,
        // received once onStart registers the receiver, delivers the playlist.
        final boolean isPlaylistManagerBusy = Audio439389_PlaylistManager.isLoadingOrExpanding(this);

        if (!isPlaylistManagerBusy) {
            playlistExpandable = Playlist.isExpandable(this);
            // needRefreshAction keeps the refresh command in the menu for manager-backed
            // playlists.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Unless track info was showing, only accept a saved playlist up to a day old.
                if (!wasShowingTrackInfo) {
                    // Older saved playlists are rejected, and the PLAYLIST_NOT_LOADED broadcast then
                    // triggers an expansion.
                    maxTrackAge = Audio439389_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_MILLISECS;
                }
                loadPlaylist(maxTrackAge);
            } else {

                // A non-expandable playlist is built straight from the resource arrays with the
                // stored modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio439389/playlist_864466_367906_439389";
                builder.buildMode = Playlist.PlaylistBuilder.BuildMode.FROM_RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio439389_track_files),
                        resources.getStringArray(R.array.Audio439389_track_titles),
                        resources.getStringArray(R.array.Audio439389_track_descriptions),
                        resources.getStringArray(R.array.Audio439389_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else { // isPlaylistManagerBusy
            // After recreation the restored flags are kept; on a first start they are read from
            // Playlist.isExpandable.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }
            // spin the progress bar
            if (Audio439389_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make volume controls control music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show a banner ad
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Pick text and icon colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once. Its content is filled in onPrepareDialog, which runs on
     * every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // recorded as shown in saved state.
                                showingTrackInfo = false;
                            }

                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
            case DIALOG_GETTING_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancels the fetch, clears the item and removes the dialog, so the next
                    // request builds it again. Nothing happens when no task is running.
                    public void onCancel(DialogInterface dialog) {
                        // The user cancelled the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }

                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share command as an action, or remove it.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If playlist is not expandable, remove the refresh command.
        if (needRefreshAction) {
            // The refresh item is captured for the spinner, and a spinner requested before the
            // menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ad
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; the service connection itself
     * was already released in onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Clear reference to audio service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles share, stop, refresh, go-to-current and the shuffle and repeat submenu entries.
     * Anything not handled here, and the shuffle entries, goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) { // Share Button
            String sharedText = "";
            // Share prefers the service's now-playing text, skipping the no-track text, and adds
            // the URI of a remote item. This source is used whenever the service has a track, even
            // from another playlist. Without one, it uses the playlist's current item; as a last
            // resort, the activity title.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    sharedText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += audioItem.uri;
                    }
                }
            } else if (playlist != null) {
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    sharedText = buildNowPlayingText(currentItem);
                }
            }
            if (sharedText.length() == 0) {
                sharedText = getString(R.string.listening_to,
                        ActivityNames.getTitle(this, activityIndex));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.stop) { // Stop the audio
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // Refresh saves the list position first, so refreshPlaylistAdapter scrolls back to it
            // once the expanded playlist arrives.
            savePlaybackPosition();
            expandPlaylist();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle entries do not set handled, so the base class also sees them and decides
            // the return value.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        // Unhandled items go to the base class, whose result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and play state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        // When paused, set to false.
        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO, fills each section from the trackInfo fields, hiding the heading,
     * divider and text of any empty section. For DIALOG_GETTING_INFO, starts the fetch that
     * matches the item type; its callback ends in showTrackInfo, which swaps this dialog for the
     * info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set and the view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String message = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(message);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position after the view is displayed.
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll happens after the new text is laid out in the
                        // dialog.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }

            }

        } else if (id == DIALOG_GETTING_INFO) {
            // The item is captured in a final local, so the callbacks below keep it even after
            // trackInfoItem is cleared.
            final AudioItem info = trackInfoItem;
            if (info != null) {
                if (info.type.isLiveStream()) {
                    // A stream whose URI passes isDifferentBadHtml is queried for Shoutcast
                    // metadata in a StreamInfoTask. Otherwise the info dialog opens at once with
                    // empty metadata.
                    if (isDifferentBadHtml(info.uri)) {
                        trackInfoItem = info;
                        StreamInfoTask.Listener infoCallback = new StreamInfoTask.Listener() {
                            public final void onStreamInfoLoaded(ShoutcastMetadata metadata) {
                                showTrackInfo(info, metadata);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{info.uri});
                    } else {
                        showTrackInfo(info, ShoutcastMetadata.empty());
                    }
                } else { // either file or asset info
                    trackInfoItem = info;
                    TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                        public final void onTrackInfoLoaded() {
                            showTrackInfo(info, ShoutcastMetadata.empty());
                        }
                    };

                    // Assets are opened here on the calling thread and the descriptor is handed to
                    // AssetInfoTask. Other items pass their URI to FileInfoTask.
                    if (info.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = info.uri;
                            // An asset path is prefixed with the playlist folder when the folder
                            // is non-empty, so "a.mp3" in folder "music" becomes "music/a.mp3". A
                            // dialog restored before the playlist has loaded takes no folder.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            assetInfoTask.
                                    execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // An asset that cannot be opened drops the fetch and removes the
                            // progress dialog. The removal is posted, so it runs after this
                            // prepare call returns.
                            e.printStackTrace();

                            // Assume we don't need callback
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }

                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(infoCallback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{info.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed, again through a post.
                if (handler != null) {
                    handler.post(new Runnable() {

                        public final void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }

                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle and repeat modes
        MenuItem menuItem;
        SubMenu submenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(menuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = submenu.findItem(menuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step. On a grant it sets the sound type for the track saved
     * in pendingTrackIndex. A denial, or an empty result from an interrupted request, sets
     * nothing. Unknown codes go to the base class. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case WRITE_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset flags
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart; playlists built from resources
        // do not change between starts.
        if (playlistExpandable) {
            AdManager.reset();

            // Expand again if the last expansion was not saved; otherwise
            // reload the saved playlist if it is still recent.
            final PlaylistStatus playlistStatus = Audio439389_PlaylistManager.
                    getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(Audio439389_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog contents, flags and title under the keys onCreate reads back. The info
     * dialog's scroll offset is read from the view now, so it can be restored later.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save track info items.
        if (trackInfoItem != null) {
            // The in-progress fetch item is saved only when present; its absence on restore means
            // no fetch was running.
            savedInstanceState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three receivers with the local broadcast manager, and
     * then refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted is set before the bind connects, so a second onStart does not request
        // another bind in the meantime.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // Bind to the audio service
            Intent intent = new Intent("com.mitedor.abksani.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mitedor.abksani.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound) {
            // bindService returns whether binding was accepted, so cacheBound can be true before
            // onServiceConnected runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Dynamically register audio service broadcasts
            IntentFilter intentFilter = new IntentFilter(
                    "com.mitedor.abksani.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mitedor.abksani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mitedor.abksani.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mitedor.abksani.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mitedor.abksani.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter. A broadcast then matches only if it
            // carries no category or only that one.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            // Register ringtone broadcasts
            IntentFilter intentFilter = new IntentFilter(
                    "com.mitedor.abksani.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mitedor.abksani.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register playlist manager broadcasts
            IntentFilter intentFilter = new IntentFilter(
                    "com.mitedor.abksani.Audio439389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mitedor.abksani.Audio439389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mitedor.abksani.Audio439389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mitedor.abksani.Audio439389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mitedor.abksani.Audio439389.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update controls
        updatePlayerControls();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding it. Then
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops the
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio439389_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling asks the sync task to stop its loop and skips its redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service connection is released on stop, so the service is rebound on each onStart;
        // a bind that has not connected yet is released too.
        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister activity call back for audio service
        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references
        titleView = null;
        // The cached views are dropped, so the next lookups go back to findViewById.
        seekBar = null;

        // Also clears progressPending, so no spinner is waiting for the menu.
        stopRefreshAnimation();
    }

    /**
     * Receives colors from the toolbar swatch. A background of -1 leaves the controls' background
     * alone, and a window color of -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int window) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(window);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the layout through the base class's hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService results. Both actions are recognized, and neither leads to any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mitedor.abksani.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mitedor.abksani.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED take the manager's current playlist, apply the
     * stored modes, sync it to the service, show it and refresh the icons. LOADED also saves it
     * back and refreshes the controls; EXPANDED stops the spinner. NOT_LOADED falls back to an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mitedor.abksani.Audio439389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it has none or the same one.
                boolean syncPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's playlist replaces the activity's only after syncPlaylist was
                // computed, so that flag compares the service with the previous playlist. A null
                // result leaves everything unchanged.
                Playlist tempPlaylist = Audio439389_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs first and may already hand the list over; the later
                    // setPlaylist repeats that only when syncPlaylist is true.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the stored modes, is written back to its
                    // file.
                    savePlaylist();

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerControls();

                    // If audio is paused on this playlist, blink the time.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.mitedor.abksani.Audio439389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist is rebuilt from resources; the expansion
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mitedor.abksani.Audio439389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Only hand the playlist to the service if it has none or the same one.
                boolean syncPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // As with LOADED, the replacement happens after syncPlaylist was computed against
                // the previous playlist.
                Playlist tempPlaylist = Audio439389_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.mitedor.abksani.Audio439389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mitedor.abksani.Audio439389.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.mitedor.abksani.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Keep the previous playlist, just stop the refresh animation.
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from audio service broadcasts, ignoring all of them while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update player controls if the service is running
            // this playlist.
            if (!isPlayingThisPlaylist()) {
                // Returning here also covers the case where the service is not bound yet.
                return;
            }

            if ("com.mitedor.abksani.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mitedor.abksani.extra.STATE");
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Preparing shows the new track's text, shows pause, stops blinking and resets
                    // the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset seek bar
                        if (seekBar == null) {
                            // The seek bar is looked up if it is not cached yet.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear a displayed track title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // A real title is blanked on stop, while the no-track text stays.
                            setTrackTitle("");
                        }

                        break;

                    // Playing refreshes all the controls, which also restarts the one-second
                    // polling.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list, so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mitedor.abksani.broadcast.POSITION_CHANGED".equals(action)) {
                // if seek bar is not initialized, just ignore the update
                if (seekBar != null) {
                    // Position broadcasts are dropped until the seek bar has been looked up. A
                    // missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.mitedor.abksani.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }

            } else if ("com.mitedor.abksani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mitedor.abksani.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked instead when
                // the service is stopped and a title other than no-track is showing, in line with
                // the Stopped handling above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);

            } else if ("com.mitedor.abksani.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.

            } else if ("com.mitedor.abksani.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a null one is ignored.
                String errorMessage = intent.getStringExtra("com.mitedor.abksani.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URI records with the files on
     * storage and with the player. It reads and updates the activity's playlist and services
     * through the activity field. It returns true when any record changed, so onPostExecute
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio439389 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean returnValue = false;

            if (playlist != null && activity.audioCacheService != null) {
                String mediaState = Environment.getExternalStorageState();
                // Read-only media counts as mounted for the file checks below.
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(mediaState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);

                boolean networkIsAvailable = NetworkChecker.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison item and isThisPlaylist stays false, so no row is treated as
                    // playing.
                    if (isThisPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem activityItem = activity.playlist.getItem(i);
                        if (activityItem == null) {
                            continue;
                        }
                        String key = activityItem.uri;

                        // Compare normalized URIs.
                        boolean itemIsPlaying = false;
                        // URIs are normalized and compared ignoring case, so two spellings that
                        // normalizeUri maps together count as the same track.
                        if (audioItem != null && activityItem.uri != null && audioItem.uri != null) {
                            String audioItemKey = AudioItem.normalizeUri(activityItem.uri);
                            String playerAudioItemKey = AudioItem.normalizeUri(audioItem.uri);

                            itemIsPlaying = audioItemKey.equalsIgnoreCase(playerAudioItemKey);
                        }

                        if (activity.audioCacheService.isRegistered(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // A record flagged as downloaded whose file is gone, or whose storage
                            // is not mounted, is marked incomplete. A record in DOWNLOADED state
                            // without the flag is flagged complete if its file exists, and reset
                            // to NONE otherwise.
                            if (cacheItem.downloaded) {
                                if (!(mediaMounted && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setCompleted(key, false);
                                    returnValue = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (mediaMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCompleted(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                returnValue = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued downloads are restarted when the network is up. A record left
                            // PLAYING or STREAMING for a row that is not the one playing is set to
                            // STOPPED.
                            if (networkIsAvailable && state == CacheItem.CacheState.QUEUED) {
                                // Restart queued downloads.
                                if (activityItem.isDownloadable() && !activityItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadQueued(activityItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!isThisPlaylist || !itemIsPlaying)) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                returnValue = true;
                            }
                        }
                        // The playing row's record takes the service's state: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the record is
                        // left as it is.
                        if (isThisPlaylist && itemIsPlaying) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(key, newState);
                            returnValue = true;
                        }
                    }
                } else {
                    // Without a service, only the downloaded-file checks run; play states are not
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String key = audioItem.uri;
                        if (activity.audioCacheService.isRegistered(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // continue skips setting returnValue when nothing changed, as for a
                            // downloaded record whose file is present.
                            if (cacheItem.downloaded) {
                                if (mediaMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCompleted(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (mediaMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCompleted(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            returnValue = true;
                        }
                    }
                }
            }
            return returnValue;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boolean from doInBackground; a cancelled task skips the redraw.
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (needsUpdate && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
