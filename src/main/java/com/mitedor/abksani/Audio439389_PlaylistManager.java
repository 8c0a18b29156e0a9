/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through in-process local broadcasts. A load reads a
 * persisted playlist and rejects it when it is older than a maximum age. An expand rebuilds the
 * current playlist from four string-array resources while keeping its playback state, and a save
 * writes a playlist to a private app file. The latest result is kept in a static current playlist
 * that other classes reach through the static accessors. Each step records a PlaylistStatus both
 * in a volatile field and in shared preferences, so other components can poll progress through the
 * static status checks.
 */
package com.mitedor.abksani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio439389_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mitedor.abksani.Audio439389.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mitedor.abksani.PlaylistManager.";
	/**
	 * Name of the shared-preferences file that holds the persisted status, read by getStatus and
	 * written by setStatus.
	 */
	private static final String PLM_PREFS_SET = "com.mitedor.abksani.Audio439389.PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";
	private static final String EMPTY = "";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Default age limit when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 =
	 * 86400000 ms, one day.
	 */
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives each short-lived service instance and is shared with
	 * callers of the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the main thread in onStartCommand and onDestroy, and read
	 * on the worker thread running onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.Persister loader;
	private volatile Playlist.Builder expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio439389_PlaylistManager() {
		super("Audio439389_PlaylistManager");
	}
	
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio439389_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so a playlist loaded through this
		// intent is never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the status from preferences rather than the instance field, so it works without a
	 * running service; with no stored value it answers UNKNOWN. A stored string that matches no
	 * enum name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLM_PREFS_SET, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_NAME_STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus called from another component
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLM_PREFS_SET, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor prefsEdit = prefs.edit();
        	if (prefsEdit != null) {
        		prefsEdit.putString(PREF_NAME_STATUS, status.name());
        		prefsEdit.commit();
        	}
        }
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While a save is running, the persister is the writer, so its state is left as it is;
    	// only a load still pending or running is marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
	        if (loader != null) {
	        	if (loader.state == Playlist.Persister.State.PENDING || loader.state == Playlist.Persister.State.RUNNING) {
	        		loader.state = Playlist.Persister.State.CANCELLED;
	        	}
	        }
    	}
        if (expander !=  null) {
        	if (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING) {
        		expander.cancel();
        	}
        }
    	super.onDestroy();
    }

    /**
     * IntentService runs this on the main thread before the intent is queued. Cancel is therefore
     * handled here, because queued behind the running job it would only arrive after that job had
     * finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
		        if (loader != null) {
		        	loader.state = Playlist.Persister.State.CANCELLED;
		        }
		        if (expander !=  null) {
		        	expander.cancel();
		        }
	    		stopSelf();
    		}
    	}
		// The superclass queues every intent, including cancel, so onHandleIntent still receives
		// ACTION_CANCEL and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without the extra gets the one-day default; newLoadIntent passes 0 to
				// turn the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				Playlist newPlaylist = null;
				if (filename != null && !EMPTY.equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (newPlaylist != null) {
						handleActionLoadPlaylist(newPlaylist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Reached when loadPlaylist returned null without cancelling. The broadcast
				// carries the status it left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
				// persister ended in FAILED.
				if (newPlaylist == null) {
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(EXTRA_STATUS, status.name());
					bi.putExtra(EXTRA_FILENAME, filename); 
					broadcastManager.sendBroadcast(bi);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
		    		final String currentPlaylistId = currentPlaylist.id;
					// Each id defaults to 0 when its extra is missing. The callers must supply all
					// four, because each one is passed straight to getStringArray below.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this test, so save can become true; savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					if (!EMPTY.equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id); 
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the current id and name. Shuffle, repeat,
							// track index and position are copied over so that playback continues
							// in the expanded playlist.
							this.expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								this.expander.shuffleMode = currentPlaylist.shuffleMode;
								this.expander.trackPosition = currentPlaylist.trackPosition;
								this.expander.trackIndex = currentPlaylist.trackIndex;
								this.expander.repeatMode = currentPlaylist.repeatMode;
								newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder can be cancelled from onStartCommand while addTracks or build
					// runs, so cancellation is checked after building and before the result is
					// used.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId); 
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the previous playlist before
						// setCurrentPlaylist swaps in the expanded one.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (newPlaylist != null) {
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							bi.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(bi);
						}
						// Saving replaces EXPANDED with SAVED or ERROR_SAVING, and sends its own
						// broadcast after the expanded one.
						if (save) {
							savePlaylist(newPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId); 
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); 
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist is passed through as it is; savePlaylist turns it into
				// ERROR_SAVING.
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
        }
    }

	private void handleActionLoadPlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
            Intent bi = new Intent();
            bi.setAction(BROADCAST_PLAYLIST_LOADED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published before the broadcast is sent, so receivers that call
			// getCurrentPlaylist already see it.
			setCurrentPlaylist(playlist);
            bi.putExtra(EXTRA_FILENAME, filename); 
            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
            broadcastManager.sendBroadcast(bi);
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.Persister();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or FAILED persister returns null here without changing the status,
				// which stays LOADING.
				if (!loader.isCancelled() && (loader.state != Playlist.Persister.State.FAILED)) {
					// Example: a timestamp 90000000 ms old against the 86400000 default gives age
					// > maxAge, so the result is STALE and null. A timestamp in the future gives a
					// negative age and is also STALE.
					long age = timeNow - loader.timestamp;
					if (maxAge > 0) {
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
							return playlist;
						}
					}
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist p, String file) {
		if (p != null && file != null && !EMPTY.equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			// A new persister is built around the playlist and assigned to the field, so
			// onStartCommand and onDestroy can reach the writer that is running.
			this.loader = new Playlist.Persister(p);
			if (this.loader == null) {
    			return;
			}
			try {
				loader.state = Playlist.Persister.State.RUNNING;
				DataOutputStream dos = null;
				try {
					// openFileOutput with MODE_PRIVATE writes in the app's private files directory
					// and replaces any existing file of that name.
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, Context.MODE_PRIVATE)));
					loader.write(dos);
					loader.state = Playlist.Persister.State.DONE;
				} catch (IOException ioe) {
					loader.state = Playlist.Persister.State.FAILED;
					throw ioe;
				} finally {
					if (dos != null) {
						try {
							// The nested finally makes close run even when flush throws. Any
							// IOException from writing, flushing or closing reaches the outer
							// catch and ends as ERROR_SAVING.
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						} catch (IOException ioe) {
							throw ioe;
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent bi = new Intent();
				bi.setAction(BROADCAST_PLAYLIST_SAVED);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(EXTRA_FILENAME, file); 
				broadcastManager.sendBroadcast(bi);
				// Returning here skips the shared error path below, which every failed or rejected
				// save falls through to.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null); 
	}
	
	/**
	 * EXTRA_STATUS is taken from the status field at call time, so each caller sets the status
	 * first. The filename and playlist-id extras are added only when not null.
	 */
	private void broadcastError(String file, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			bi.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bi);
	}
	
}
