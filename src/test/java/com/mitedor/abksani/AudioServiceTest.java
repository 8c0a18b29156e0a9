/*
 * Checks AudioService through the same launched screen a user has, starting tracks either by
 * sending the service's play action or by tapping the screen's controls and then settling the
 * host. Every test begins with the screen launched and a local receiver that records the error,
 * position and now-playing broadcasts in order; last picks the latest one of a given action.
 * assertPlaying checks the state and title and lets the position run up to 99 ms past the expected
 * value. Some tests change the service's playlist items, read its private player or call its audio
 * focus listener to set up cases that the screen cannot reach.
 */
package com.mitedor.abksani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * This is the prefix of the extra names used here, joined with names such as TRACK_INDEX or
     * ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.mitedor.abksani.extra.";

    private AppHost host;
    private Audio439389 screen;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void launchScreen() {
        host = new AppHost();
        screen = host.launch(new Intent(host.app, Audio439389.class)).get();
        service = host.service(AudioService.class);
        // The default category is added so that broadcasts carrying it still match this filter.
        IntentFilter filter = new IntentFilter("com.mitedor.abksani.broadcast.ERROR");
        filter.addAction("com.mitedor.abksani.broadcast.POSITION_CHANGED");
        filter.addAction("com.mitedor.abksani.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The intent addresses the service explicitly, with the action taken from the service and the
     * track index as an extra.
     */
    private Intent intent(String action, int track) {
        return new Intent(action, null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", track);
    }

    private void send(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    private void play(int track) {
        send(intent(service.getPlayAction(), track));
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Time passes first, and settling then lets the service handle a track end or progress at that
     * time.
     */
    private void runFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private void assertPlaying(String title, int position) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(title, service.getNowPlayingText());
        // The position moves on a little while the app settles.
        int moved = service.getCurrentPosition() - position;
        assertTrue("moved " + moved, moved >= 0 && moved < 100);
    }

    /**
     * Matching by suffix keeps the full action prefix out of callers. The method returns null if
     * no such broadcast arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void tappedTrackPlaysInForegroundWithItsTitle() {
        // The row tap goes through the screen, so the broadcast and the foreground notification
        // below come from that path.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(1).performClick();
        host.settle();

        assertPlaying("Middle Tone", 0);
        assertEquals(AppHost.TRACK_DURATION_MS, service.getDuration());
        assertEquals("Middle Tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Middle Tone", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's content intent opens the screen and marks that it came from the
        // notification.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio439389.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseLeavesForegroundAndPlayResumes() {
        play(0);
        runFor(500);
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        runFor(500);
        tap(R.id.play);
        // The paused position is kept: after 500 ms of play and 500 ms paused, playback resumes at
        // 500.
        assertPlaying("Low Tone", 500);
    }

    @Test
    public void playWhilePausedResumesOnlyThePausedTrack() {
        play(0);
        runFor(500);
        tap(R.id.pause);
        // Choosing another track while paused starts that track from 0 instead of resuming the
        // paused one.
        screen.onItemClick(2);
        host.settle();
        assertPlaying("High Tone", 0);

        // An index that is not valid plays the first track.
        play(7);
        assertPlaying("Low Tone", 0);
    }

    @Test
    public void stopReleasesTheTrack() {
        play(1);
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.stop));
        host.settle();

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After stop, position and duration read -1 because no track is held.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void previousAndNextPlayTheNeighbouringTrack() {
        play(0);
        tap(R.id.next);
        assertPlaying("Middle Tone", 0);
        // Two prevs from Middle Tone go to Low Tone and then wrap to the last track.
        tap(R.id.prev);
        tap(R.id.prev);
        assertPlaying("High Tone", 0);
    }

    @Test
    public void seekMovesThePositionAndTellsIt() {
        play(0);
        service.seekTo(1500);
        host.settle();

        assertPlaying("Low Tone", 1500);
        // Seeking also broadcasts the new position in the SEEK_POSITION extra.
        assertEquals(1500, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
    }

    @Test
    public void trackEndMovesOnPerRepeatMode() {
        play(1);
        // Tracks last 2000 ms here, so track 1 ends and High Tone starts. When the last track ends
        // with repeat off, the service stops.
        runFor(2000);
        assertPlaying("High Tone", 0);
        runFor(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        play(2);
        // One tap sets repeat to the current track, which replays High Tone; a second tap sets
        // repeat all, which wraps to Low Tone.
        tap(R.id.indicator_repeat);
        runFor(2000);
        assertPlaying("High Tone", 0);
        tap(R.id.indicator_repeat);
        runFor(2000);
        assertPlaying("Low Tone", 0);
    }

    @Test
    public void unplayableTrackReportsErrorAndMovesOn() {
        List<AudioItem> items = service.getPlaylist().items;
        // An asset file that cannot be opened sends the track down the error path.
        items.set(1, new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET));
        play(1);
        assertEquals("Unable to play Missing", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertPlaying("High Tone", 0);
        // The error count goes back to 0 once a track plays.
        assertEquals(0, service.errorCount);

        // When no track plays, it stops after one error per track.
        items.set(0, items.get(1));
        items.set(2, items.get(1));
        broadcasts.clear();
        play(0);
        // Each of the three tracks fails once, giving three errors counted and three broadcast,
        // and then the service stops instead of cycling.
        assertEquals(3, service.errorCount);
        int errors = 0;
        for (Intent intent : broadcasts) {
            errors += intent.getAction().endsWith("ERROR") ? 1 : 0;
        }
        assertEquals(3, errors);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void remoteTrackPlaysFromItsCachedFileElseStreams() {
        String url = "http://127.0.0.1/talk.mp3";
        // A URL item without a completed cache entry is streamed from the URL itself.
        service.getPlaylist().items.set(0, new AudioItem(url, "Talk", null, AudioItem.Type.URL));
        play(0);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(url), playerSource());

        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Once the cache map holds a completed file for the URL, the same track plays from that
        // file.
        cache.setPath(url, "talk.mp3");
        cache.setCompleted(url, true);
        play(0);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getFilePath(url)), playerSource());
        assertPlaying("Talk", 0);
    }

    private DataSource playerSource() {
        // This reads the service's private player field to get the data source it was given.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player")).getDataSource();
    }

    @Test
    public void downloadAndPlayLoadsAPlaylistTheServiceDoesNotHold() {
        String id = service.getPlaylist().id;
        // The service now holds a different playlist, so the play intent must carry what is needed
        // to load the screen's playlist.
        service.setPlaylist(new Playlist.Builder("other", "Other").build());

        // The extras give the playlist id, the manager's action prefix, the title and a pending
        // intent that loads the playlist file.
        Intent play = intent(service.getPlayAction(), 2)
                .putExtra(EXTRA + "PLAYLIST_ID", id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio439389_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "High Tone")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio439389_PlaylistManager.newLoadIntent(host.app, "Audio439389_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE));
        send(play);

        // The service ends up with the same instance the manager loaded, and then plays track 2.
        assertSame(Audio439389_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(id, service.getPlaylist().id);
        assertPlaying("High Tone", 0);
    }

    @Test
    public void playlistLoadedTakesOverTheServiceTrackAndState() {
        play(2);
        runFor(700);
        // Loading the playlist while the service plays copies the service's track index, position
        // and state into it.
        send(Audio439389_PlaylistManager.newLoadIntent(host.app, "Audio439389_playlist.json"));

        Playlist loaded = Audio439389_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.trackIndex);
        assertTrue(loaded.trackPosition >= 700);
        assertEquals(AudioService.PlaybackState.Playing, loaded.playerState);
    }

    @Test
    public void focusLossPausesAndGainResumesOnlyWhenMarked() {
        play(0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)
                host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and a later gain resumes the same track.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying("Low Tone", 0);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Clearing auto-resume while paused keeps a later gain from restarting playback.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }
}
