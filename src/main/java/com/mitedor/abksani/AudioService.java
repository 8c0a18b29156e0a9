package com.mitedor.abksani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * This service plays the tracks of a playlist through a MediaPlayer. It is started with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, bound by the audio screen, and reports every change
 * through local broadcasts. While a track plays it runs in the foreground with a notification.
 */
public class AudioService extends Service {
	/**
	 * The names go out in STATE_CHANGED broadcasts, so renaming one changes what receivers see.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.mitedor.abksani.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mitedor.abksani.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mitedor.abksani.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.mitedor.abksani.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.mitedor.abksani.audio.action.NEXT";
	private static final String CHANNEL_ID = "audio_playback";

	/**
	 * The running instance, set in onCreate and cleared in onDestroy; the static playlist callbacks
	 * reach the service through it from the playlist manager's worker thread.
	 */
	private static volatile AudioService instance;

	/**
	 * Errors in a row; a track that starts resets it.
	 */
	public int errorCount;

	private LocalBroadcastManager broadcaster;
	private AudioManager audioManager;
	private AudioFocusRequest focusRequest;
	private final AudioAttributes audioAttributes = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build();

	private MediaPlayer player;
	private Playlist playlist;
	/**
	 * The item loaded in the player. The screen moves the playlist's current index before it sends
	 * PLAY, so the index alone can't tell whether the paused track is the one asked for.
	 */
	private AudioItem playerItem;
	/**
	 * volatile because other threads read it through getPlaybackState and takeOverState.
	 */
	private volatile PlaybackState state = PlaybackState.Stopped;
	private boolean streaming;
	private boolean autoResume;

	/**
	 * The one-shot receiver waiting for the playlist manager to load a playlist, or null.
	 */
	private BroadcastReceiver playlistLoadedReceiver;

	/**
	 * A prepared track starts at once; starting resets the error count.
	 */
	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			errorCount = 0;
			// Playback begins as soon as preparation ends; there is no separate prepared state.
			start();
		}
	};

	/**
	 * A track that ends advances the playlist by the track-ended reason; with no next track
	 * playback stops.
	 */
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
				prepareCurrent();
			} else {
				// With no next track, stop also releases everything and ends the service.
				stop();
			}
		}
	};

	/**
	 * Returning true keeps the player from calling onCompletion after the error.
	 */
	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			onPlaybackError();
			return true;
		}
	};

	/**
	 * A transient loss pauses and marks the service to resume; the gain resumes only while the
	 * mark is still set. A permanent loss pauses.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Any other change, such as a request to duck, is ignored.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if (isPlaying()) {
					pause();
					// Set only for a pause caused by focus, so a pause by the user is not undone
					// when focus returns.
					autoResume = true;
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (autoResume) {
					autoResume = false;
					resume();
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// The mark is cleared, so a later gain does not resume.
				autoResume = false;
				pause();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The focus request and the notification channel exist only from O.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Kept in a field because abandoning needs the same request object.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(audioAttributes)
					.setOnAudioFocusChangeListener(focusListener)
					.build();

			NotificationChannel notificationChannel = new NotificationChannel(
					CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.createNotificationChannel(notificationChannel);
		}
		// Set last, so the static callbacks never reach a service whose fields are not yet set.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so the callbacks stop reaching a service being torn down.
		instance = null;
		if (playlistLoadedReceiver != null) {
			// A pending load receiver would otherwise stay registered after the service is gone.
			broadcaster.unregisterReceiver(playlistLoadedReceiver);
			playlistLoadedReceiver = null;
		}
		releasePlayer();
		abandonFocus();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as having no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				prepareCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				prepareCurrent();
			}
		}
		// "…audio.action.START" only starts the service.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * Stopped counts as no track even while the playlist has a current item.
	 */
	public boolean hasTrack() {
		return state != PlaybackState.Stopped && getCurrentItem() != null;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/**
	 * The position in ms, -1 when no track is playing or paused.
	 */
	public int getCurrentPosition() {
		// MediaPlayer answers position calls only once prepared, so Preparing and Stopped give -1.
		return hasPosition() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The duration in ms, -1 when no track is playing or paused.
	 */
	public int getDuration() {
		return hasPosition() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (hasPosition()) {
			// The broadcast carries the position asked for, not the one the player reaches.
			player.seekTo(ms);
			Intent intent = newBroadcast("com.mitedor.abksani.broadcast.POSITION_CHANGED");
			intent.putExtra("com.mitedor.abksani.extra.SEEK_POSITION", ms);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * The current item's title, else its uri; "" with no track.
	 */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if (item == null) {
			return "";
		}
		return !TextUtils.isEmpty(item.title) ? item.title : (item.uri != null ? item.uri : "");
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist p) {
		// The player keeps its track; getCurrentItem and later prepares use the new playlist.
		playlist = p;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode m) {
		// Ignored without a playlist; getRepeatMode then reports OFF.
		if (playlist != null) {
			playlist.repeatMode = m;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoResume(boolean b) {
		autoResume = b;
	}

	static void onPlaylistLoaded(Playlist p) {
		takeOverState(p);
	}

	static void onPlaylistExpanded(Playlist p) {
		takeOverState(p);
	}

	/**
	 * When the running service holds the same playlist, p takes over its current track index,
	 * position and playback state.
	 */
	private static void takeOverState(Playlist p) {
		AudioService service = instance;
		// isSame decides whether p is the playlist being played; otherwise p keeps its own state.
		if (service != null && service.playlist != null && service.playlist.isSame(p)) {
			p.trackIndex = service.playlist.trackIndex;
			// The max turns the -1 of a service with no position into 0.
			p.trackPosition = Math.max(0, service.getCurrentPosition());
			p.playerState = service.state;
		}
	}

	/**
	 * PLAY plays TRACK_INDEX of the service's playlist. From the download-and-play path, a
	 * playlist the service does not hold is loaded first through PLAYLIST_LOAD_INTENT, and the
	 * track plays once the manager's PLAYLIST_LOADED broadcast arrives.
	 */
	private void play(Intent intent) {
		// -1 when TRACK_INDEX is missing; playTrack checks it with isValidIndex.
		final int trackIndex = intent.getIntExtra("com.mitedor.abksani.extra.TRACK_INDEX", -1);
		PendingIntent loadIntent = intent.getParcelableExtra("com.mitedor.abksani.extra.PLAYLIST_LOAD_INTENT");
		String playlistId = intent.getStringExtra("com.mitedor.abksani.extra.PLAYLIST_ID");
		// Only a missing or different playlist goes through the load path; the same id plays at
		// once.
		if (loadIntent != null && (playlist == null || !TextUtils.equals(playlistId, playlist.id))) {
			// A newer PLAY replaces a load still waiting, so only the last request plays.
			if (playlistLoadedReceiver != null) {
				broadcaster.unregisterReceiver(playlistLoadedReceiver);
			}
			playlistLoadedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent loaded) {
					// One-shot: it unregisters itself on the first PLAYLIST_LOADED.
					broadcaster.unregisterReceiver(this);
					playlistLoadedReceiver = null;
					// The playlist is taken from the manager, not from the broadcast.
					Playlist p = Audio439389_PlaylistManager.getCurrentPlaylist();
					if (p != null) {
						playlist = p;
						// A new playlist starts with no errors counted.
						errorCount = 0;
						playTrack(trackIndex);
					}
				}
			};
			// The action is PLAYLIST_MANAGER_PREFIX followed by "broadcast.PLAYLIST_LOADED" and
			// has to match what the manager sends.
			IntentFilter filter = new IntentFilter(
					intent.getStringExtra("com.mitedor.abksani.extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Registered before the load is sent, so an early broadcast is not missed.
			broadcaster.registerReceiver(playlistLoadedReceiver, filter);
			try {
				// If the intent was cancelled, the receiver stays registered until the next PLAY
				// or onDestroy.
				loadIntent.send();
			} catch (PendingIntent.CanceledException cex) {
				// The playlist will not be loaded
			}
			return;
		}
		playTrack(trackIndex);
	}

	/**
	 * The track already paused in the player resumes; any other plays from the start, and an index
	 * that is not valid plays the first track.
	 */
	private void playTrack(int trackIndex) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			trackIndex = 0;
		}
		// The index is moved even when resuming, so the playlist and the player agree.
		playlist.setCurrentIndex(trackIndex);
		// The items are compared with areSame, not by index, because the index has already been
		// moved.
		if (state == PlaybackState.Paused && AudioItem.areSame(playerItem, playlist.getCurrentItem())) {
			resume();
			return;
		}
		prepareCurrent();
	}

	/**
	 * Prepares the playlist's current item in a new player: an asset from the app's assets (under
	 * the playlist's folder), a remote item from its cached file or else streamed from its URL, any
	 * other item from its path. A source that can't be set is a playback error.
	 */
	private void prepareCurrent() {
		// Only one player exists at a time; the old one is released before the new one is made.
		releasePlayer();
		streaming = false;
		AudioItem item = playlist.getCurrentItem();
		// Recorded before preparing, so playTrack can recognise this track once it is paused.
		playerItem = item;

		// Preparing and TRACK_CHANGED go out before the source is set, so an error below always
		// follows them.
		setState(PlaybackState.Preparing);
		broadcaster.sendBroadcast(newBroadcast("com.mitedor.abksani.broadcast.TRACK_CHANGED"));
		Intent textIntent = newBroadcast("com.mitedor.abksani.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.mitedor.abksani.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcaster.sendBroadcast(textIntent);

		player = new MediaPlayer();
		player.setAudioAttributes(audioAttributes);
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3"
				// open "music/a.mp3". An empty or null folder means the assets root.
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(
						folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer does not need the descriptor once setDataSource returns, and
					// closing it is up to the caller.
					fd.close();
				}
			} else if (item.isRemote()) {
				// Downloaded files are looked up only in the "audio_cache.dat" cache.
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
				if (cache != null && cache.isCached(item.uri)) {
					player.setDataSource(cache.getFilePath(item.uri));
				} else {
					player.setDataSource(item.uri);
					// streaming is true only for a remote item played from its URL.
					streaming = true;
				}
			} else {
				player.setDataSource(item.uri);
			}
			// prepareAsync returns at once; preparedListener starts the track and errorListener
			// reports a failure.
			player.prepareAsync();
		} catch (Exception e) {
			// Any exception while opening or setting the source counts as one playback error.
			onPlaybackError();
		}
	}

	/**
	 * Broadcasts ERROR for the current track and moves on to the next one while errorCount is below
	 * the playlist's size; then playback stops.
	 */
	private void onPlaybackError() {
		errorCount++;
		Intent intent = newBroadcast("com.mitedor.abksani.broadcast.ERROR");
		intent.putExtra("com.mitedor.abksani.extra.ERROR_MESSAGE",
				getString(R.string.error_playing_track, getNowPlayingText()));
		broadcaster.sendBroadcast(intent);

		// The cap at the playlist's size ends a list where every track fails instead of cycling
		// through it. MANUAL is used because the track did not end.
		if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.MANUAL)) {
			prepareCurrent();
		} else {
			stop();
		}
	}

	private void start() {
		// Focus is asked for on every start, a resume included.
		requestFocus();
		player.start();
		setState(PlaybackState.Playing);
		// The service is in the foreground only while playing; pause and stop leave it.
		startForeground(R.id.audio_playback_notification, buildNotification());
	}

	private void resume() {
		// Only a paused track resumes; in any other state this does nothing.
		if (state == PlaybackState.Paused) {
			start();
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// true removes the notification while paused.
			stopForeground(true);
		}
	}

	private void stop() {
		// Everything is released before the Stopped broadcast and stopSelf. A bound screen keeps
		// the service alive after stopSelf.
		releasePlayer();
		streaming = false;
		autoResume = false;
		abandonFocus();
		stopForeground(true);
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private boolean hasPosition() {
		// A player that is Preparing has no position yet.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The same request object that abandonFocus passes back.
			audioManager.requestAudioFocus(focusRequest);
		} else {
			audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	private void abandonFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			audioManager.abandonAudioFocusRequest(focusRequest);
		} else {
			audioManager.abandonAudioFocus(focusListener);
		}
	}

	/**
	 * Broadcasts the new state with its name and the player type 0.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		Intent intent = newBroadcast("com.mitedor.abksani.broadcast.STATE_CHANGED");
		intent.putExtra("com.mitedor.abksani.extra.STATE", newState.name());
		// This service always sends player type 0.
		intent.putExtra("com.mitedor.abksani.extra.PLAYER_TYPE", 0);
		broadcaster.sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * The notification shows the now-playing text; tapping it opens the audio screen.
	 */
	private Notification buildNotification() {
		Intent intent = new Intent(this, Audio439389.class);
		intent.putExtra("fromNotification", true);
		// UPDATE_CURRENT replaces the extras of an earlier pending intent with request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(getNowPlayingText())
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.setContentIntent(contentIntent)
				.build();
	}
}
