/*
 * Tests the playlist manager service by sending it request intents and checking the broadcasts it
 * answers with, the current playlist it keeps in a static slot, and the JSON file it saves; it
 * also checks playlist navigation and track identity directly. Each request goes through run or
 * runCancelled, which clear the received list, deliver the intent, let the host settle and return
 * what the receiver registered in listen collected. The saved file named FILE links the steps of a
 * test: SAVE or EXPAND writes it, LOAD reads it, and some tests edit it in between to make it
 * stale or malformed.
 */
package com.mitedor.abksani;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the playlist file; file() resolves it inside the app's private files directory,
     * where the save and load tests read and rewrite it.
     */
    private static final String FILE = "Audio439389_playlist.json";
    private static final String ID = "Audio439389/playlist_864466_367906_439389";
    /**
     * Requests use this prefix plus "action." and a name, and replies use it plus "broadcast." and
     * a name, which listen strips off again.
     */
    private static final String PREFIX = "com.mitedor.abksani.Audio439389.PlaylistManager.";
    /**
     * Prefix of every extra key the requests carry and of the STATUS extra the replies carry.
     */
    private static final String EXTRA = "com.mitedor.abksani.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; used as the maximum age for loads and to move
     * saved timestamps into the past or future.
     */
    private static final long DAY = 86400000L;

    private AppHost host;
    /**
     * Filled by the receiver in the order broadcasts arrive; run returns its toString, such as
     * "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]".
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void listen() {
        // JUnit runs this before each test, so every test gets its own host and a receiver that
        // feeds the same received list.
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches a filter only if every category it carries is listed there, so
        // broadcasts sent with the default category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The added 10 is the length of "broadcast.", so a PREFIX +
                // "broadcast.PLAYLIST_NOT_LOADED" reply with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND", and a reply without a status as its bare name.
                received.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void expandBuildsPlaylistFromResourcesAndSavesItForLaterLoad() {
        // expand() asks for a save after expanding, hence the second broadcast.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand()));
        Playlist expanded = current();
        assertEquals(ID, expanded.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(new AudioItem("tone_mid.wav", "Middle Tone", "A two-second sine tone at 440 Hz.",
                AudioItem.Type.ASSET), expanded.getItem(1));
        // The sorted set shows which indices occur and the size shows that none repeats, so
        // together they prove the sequence is some order of 0, 1 and 2 without fixing which, since
        // expand() asks for shuffling.
        assertEquals("[0, 1, 2]", new TreeSet<>(expanded.sequence).toString());
        assertEquals(3, expanded.sequence.size());

        // Loading the file the expand just saved must give back the same items and the same
        // shuffled order.
        assertEquals("[PLAYLIST_LOADED]", run(Audio439389_PlaylistManager.newLoadIntent(host.app, FILE)));
        assertEquals(expanded.items, current().items);
        assertEquals(expanded.sequence, current().sequence);
    }

    @Test
    public void saveThenLoadOfFreshFileGivesEqualPlaylist() {
        Playlist saved = playlist();
        saved.name = "Tones";
        saved.description = "Three tones";
        saved.folder = "music";
        saved.playerState = AudioService.PlaybackState.Paused;
        saved.trackIndex = 2;
        saved.trackPosition = 1500;
        saved.items.get(0).album = "Album";
        saved.items.get(0).artist = "Artist";
        saved.items.get(0).year = "2001";
        // SAVE writes whatever playlist is current, so every field set above has to survive the
        // trip through the file.
        Audio439389_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("[PLAYLIST_SAVED]", run(intent("SAVE")));

        // Clearing the current playlist first means the equal values below can only have come from
        // the file.
        Audio439389_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED]", run(load(DAY)));
        // Equal scalar fields and equal items together show that the file kept everything the
        // first half set.
        assertEquals(fields(saved), fields(current()));
        assertEquals(saved.items, current().items);
    }

    @Test
    public void saveWithoutFileNameBroadcastsErrorSaving() {
        Audio439389_PlaylistManager.setCurrentPlaylist(playlist());
        Intent save = intent("SAVE");
        // intent() always adds the file name, so it is removed here to reach the case without one.
        save.removeExtra(EXTRA + "FILENAME");
        assertEquals("[ERROR ERROR_SAVING]", run(save));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio439389_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadOfMissingOrStaleFileBroadcastsNotLoaded() throws Exception {
        // Nothing has been saved in this test yet, so the load finds no file.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(load(DAY)));

        JSONObject json = savedJson();
        // savedJson writes a valid file first; moving its timestamp two days back makes it older
        // than the one-day max age.
        write(json.put("timestamp", System.currentTimeMillis() - 2 * DAY));
        // Cleared so that the check below shows a stale load sets no playlist.
        Audio439389_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(load(DAY)));
        assertEquals(null, current());
        // A max age of 0 accepts any age.
        assertEquals("[PLAYLIST_LOADED]", run(Audio439389_PlaylistManager.newLoadIntent(host.app, FILE)));

        // A time of saving in the future counts as stale.
        write(json.put("timestamp", System.currentTimeMillis() + DAY));
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(load(DAY)));
    }

    @Test
    public void loadOfMalformedFileBroadcastsNotLoadedWithErrorLoading() throws Exception {
        JSONObject json = savedJson();
        // A repeat mode outside the known values is expected to fail the load as ERROR_LOADING
        // rather than NOT_FOUND or STALE.
        write(json.put("repeatMode", "SOMETIMES"));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(load(DAY)));

        // Cutting the JSON text to its first 40 characters leaves it unterminated, which must also
        // give ERROR_LOADING.
        Files.write(file(), json.toString().substring(0, 40).getBytes(UTF_8));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(load(DAY)));
    }

    @Test
    public void cancelEndsRunningLoadOrExpandAsCancelled() {
        Audio439389_PlaylistManager.setCurrentPlaylist(playlist());
        // Saving first gives the cancelled load a real file to read.
        run(intent("SAVE"));
        assertEquals("[ERROR CANCELLED_LOADING]", runCancelled(load(DAY)));
        assertEquals("[ERROR CANCELLED_EXPANDING]", runCancelled(expand()));
        // expand() had made an empty playlist current, so size 0 shows the cancelled expand added
        // no tracks.
        assertEquals(0, current().size());

        // The cancelled manager was destroyed: the next one starts uncancelled.
        assertEquals("[PLAYLIST_LOADED]", run(load(DAY)));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand()));
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAtListEnd() {
        // Three tracks from the resources with the builder's default repeat mode; index 2 is the
        // last.
        Playlist p = playlist();
        p.trackIndex = 2;
        // Under this repeat mode a track that simply ended does not advance past the end, while a
        // manual next wraps to the first track and previous from the first wraps back to the last.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.trackIndex);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.trackIndex);
        assertTrue(p.previous());
        assertEquals(2, p.trackIndex);

        // ONE_TRACK replays the same track when it ends; ALL_TRACKS wraps from the last track to
        // the first.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.trackIndex);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.trackIndex);
    }

    @Test
    public void nextAndPreviousFollowShuffledOrder() {
        Playlist p = playlist();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle mode trackIndex still names an item but steps follow the sequence: item 2
        // goes to 0, then 0 to 1; item 1 is the last entry, so a plain track end stops there,
        // while with ALL_TRACKS it wraps to the first entry, item 2, and previous from that first
        // entry goes to the last, item 1.
        p.sequence = Arrays.asList(2, 0, 1);
        p.trackIndex = 2;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.trackIndex);
        p.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, p.trackIndex);
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(2, p.trackIndex);
        p.previous();
        assertEquals(1, p.trackIndex);
    }

    @Test
    public void itemsAreTheSameTrackByNormalisedUri() {
        // The checks show that case in the scheme and host, a trailing slash and surrounding
        // spaces are ignored while case in the path is not, that two empty items never match, and
        // that a URL item is downloadable where a stream is not.
        AudioItem a = new AudioItem("HTTP://Example.COM/a/", "A", null, AudioItem.Type.URL);
        AudioItem b = new AudioItem("http://example.com/a", "B", null, AudioItem.Type.STREAM);
        assertTrue(AudioItem.areSame(a, b));
        assertTrue(AudioItem.areSame(b, new AudioItem(" http://example.com/a ", "C", null, AudioItem.Type.URL)));
        assertFalse(AudioItem.areSame(a, new AudioItem("http://example.com/A", "A", null, AudioItem.Type.URL)));
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
        assertTrue(a.isDownloadable());
        assertFalse(b.isDownloadable());
    }

    /** The playlist the audio screen builds from its resources. */
    private Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.activityClassName = Audio439389.class.getName();
        Resources resources = host.app.getResources();
        // setTracks takes the file, title, description and type arrays in that order, the same
        // four resources expand() passes by id.
        builder.setTracks(resources.getStringArray(R.array.Audio439389_track_files),
                resources.getStringArray(R.array.Audio439389_track_titles),
                resources.getStringArray(R.array.Audio439389_track_descriptions),
                resources.getStringArray(R.array.Audio439389_track_types));
        return builder.build();
    }

    /**
     * Puts the scalar fields into one list string so that a single assertion compares them all and
     * a mismatch shows them side by side; items are compared on their own.
     */
    private static String fields(Playlist p) {
        return Arrays.asList(p.name, p.id, p.description, p.folder, p.ownerClassName, p.shuffleMode, p.source,
                p.repeatMode, p.sequence, p.playerState, p.trackIndex, p.trackPosition).toString();
    }

    private static Playlist current() {
        return Audio439389_PlaylistManager.getCurrentPlaylist();
    }

    private Intent intent(String action) {
        // The explicit component sends the request to the manager service whatever its action; the
        // action is PREFIX + "action." + the request name.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio439389_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private Intent load(long maxAge) {
        Intent intent = intent("LOAD");
        // Stored as a long extra; the staleness tests pass one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** As Audio439389.expandPlaylist: an empty playlist with the ids and modes, and the resource arrays. */
    private Intent expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.activityClassName = Audio439389.class.getName();
        // The EXPAND request carries only resource ids, so the playlist it fills has to be made
        // current first, and its id and its shuffle and repeat modes come from this builder.
        Audio439389_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = intent("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio439389_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio439389_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio439389_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio439389_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private String run(Intent intent) {
        received.clear();
        // This only queues the start; settle lets the service run it and deliver its broadcasts
        // before the list is read.
        host.app.startService(intent);
        host.settle();
        return received.toString();
    }

    /** Delivers the intent, then a CANCEL before its worker has finished with it. */
    private String runCancelled(Intent intent) {
        received.clear();
        Audio439389_PlaylistManager manager = host.service(Audio439389_PlaylistManager.class);
        // The service keeps the looper of its worker thread in this field, read by reflection
        // because nothing exposes it.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // Pausing the worker looper leaves the request queued but not run, so the CANCEL delivered
        // next reaches the manager before the work starts; unPause then lets the worker go on.
        shadowOf(worker).pause();
        // Calling onStartCommand directly, with start ids 1 and 2, hands both intents to this one
        // instance without going through startService.
        manager.onStartCommand(intent, 0, 1);
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        shadowOf(worker).unPause();
        host.settle();
        return received.toString();
    }

    private JSONObject savedJson() throws Exception {
        Audio439389_PlaylistManager.setCurrentPlaylist(playlist());
        run(intent("SAVE"));
        // Returns the parsed saved file so that a test can change one key and write it back with
        // write.
        return new JSONObject(new String(Files.readAllBytes(file()), UTF_8));
    }

    private void write(JSONObject json) throws Exception {
        Files.write(file(), json.toString().getBytes(UTF_8));
    }

    private Path file() {
        // getFileStreamPath names the same file that openFileOutput writes under this name in the
        // app's private directory.
        return host.app.getFileStreamPath(FILE).toPath();
    }
}
