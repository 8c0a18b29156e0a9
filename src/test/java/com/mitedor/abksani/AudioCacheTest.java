/*
 * Robolectric tests of the audio download cache. Each test builds an AppHost, serves tracks from a
 * local HTTP server, and drives the cache in one of three ways: the screen's row context menus,
 * intents to AudioCacheService or FileDownloader, or direct calls. Each test then checks the cache
 * map, the files on disk, the saved cache files and the recorded broadcasts. The server answers
 * every path with 20000 zero bytes sent in two halves. A path starting with /missing gets a 404,
 * /page gets an HTML content type, and /slow holds back its second half until the test releases
 * it. startHost must run before launch, download, menu or deliverToDownloader, because they all
 * use host. The last two tests use AudioCacheMap alone.
 */
package com.mitedor.abksani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private HttpServer server;
    /**
     * Ends with a slash, so a track name appended to it gives the full URL that the cache uses as
     * its key.
     */
    private String base;
    /** The paths the server was asked for. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** "/slow.mp3" sends its first part, counts down started, then waits for release. */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * stopServer also counts this down, so a /slow handler never outlives its test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** The cache service's broadcasts, as "ACTION key". */
    private final List<String> events = new ArrayList<>();
    private AppHost host;
    private ActivityController<Audio439389> screen;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                exchange.getResponseHeaders().set("Content-Type",
                        path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The declared length, 20000, matches the two 10000-byte writes below, so a
                // completed download is expected to be 20000 bytes long. A 404 still sends the
                // same body.
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 20000);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[10000]);
                if (path.startsWith("/slow")) {
                    // The first half is flushed before started is counted down, so once the test
                    // passes await(started) the downloader has begun receiving /slow.
                    out.flush();
                    started.countDown();
                    await(release);
                }
                out.write(new byte[10000]);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Lets a /slow handler that is still waiting finish, so stopping the server does not leave
        // it blocked.
        release.countDown();
        server.stop(0);
    }

    private static void await(CountDownLatch latch) {
        try {
            // Fails the test after 10 seconds instead of hanging when the latch is never reached.
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A new process: the host, and a recorder of the cache service's broadcasts. */
    private void startHost() {
        // A new AppHost clears the static cache registry and the current playlist, so calling
        // startHost again acts as a fresh process.
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction("com.mitedor.abksani.AudioCache.broadcast." + action);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts carrying the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String key = intent.getStringExtra("com.mitedor.abksani.extra.FROM_URI");
                events.add(intent.getAction().substring(41) + " " + (key != null ? key
                        : intent.getStringExtra("com.mitedor.abksani.extra.FILENAME")));
            }
        }, filter);
    }

    /** Saves a playlist of the remote tracks as the screen's own, then launches the screen. */
    private AudioCacheService launch(String... names) throws IOException {
        String[] uris = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            uris[i] = base + names[i];
            // Names ending in .mp3 become downloadable "url" tracks and all others become live
            // "stream" tracks, so launch("song.mp3", "live") gives row 0 a file and row 1 a
            // stream.
            types[i] = names[i].endsWith(".mp3") ? "url" : "stream";
        }
        Playlist playlist = new Playlist.Builder("Audio439389/playlist_864466_367906_439389", "Remote")
                .addTracks(uris, names, names, types).build();
        try (OutputStream out = host.app.openFileOutput("Audio439389_playlist.json", 0)) {
            new Playlist.Persister(playlist).write(new DataOutputStream(out));
        }
        screen = host.launch(new Intent(host.app, Audio439389.class));
        // The host's single instance, which is also the one the screen binds to.
        return host.service(AudioCacheService.class);
    }

    /** The titles of the row's context menu, opened by a long press. */
    private List<String> menu(int row) {
        // The recycler's first child holds the row views, one per track in playlist order.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.get().findViewById(R.id.recycler)).getChildAt(0);
        // performLongClick reports true only when the long press was handled, here by opening the
        // row's context menu.
        assertTrue(rows.getChildAt(row).performLongClick());
        // The context menu appears as the latest AlertDialog, and its list adapter yields the item
        // titles in order.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    private void tap(int row, String title) {
        // Opens a fresh menu for each tap, so the index matches the items currently offered for
        // that row.
        int index = menu(row).indexOf(title);
        assertTrue(title, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    /** Hands the started intents to the downloader, as the platform does, while its worker runs. */
    private void deliverToDownloader() {
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            // Each started service must be the downloader, and each intent is handed over directly
            // with a start id of 0.
            assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
            host.service(FileDownloader.class).onStartCommand(intent, 0, 0);
        }
    }

    private AudioCacheMap saved(String file) throws IOException {
        try (InputStream in = host.app.openFileInput(file)) {
            return AudioCacheMap.read(in);
        }
    }

    /** The cache service's DOWNLOAD action. */
    private void download(String url) {
        Intent intent = new Intent("com.mitedor.abksani.AudioCache.action.DOWNLOAD", null, host.app,
                AudioCacheService.class);
        intent.putExtra("com.mitedor.abksani.extra.FROM_URI", url);
        host.app.startService(intent);
        // settle runs the cache service, the downloader and the broadcasts until the app is idle,
        // so the result is final when this returns.
        host.settle();
    }

    @Test
    public void downloadFromMenuCachesTrackAndSavesCache() throws IOException {
        startHost();
        AudioCacheService cache = launch("song.mp3", "live");
        String url = base + "song.mp3";
        // Before any download, the file row offers no delete and the stream row offers no Download
        // at all.
        assertFalse(menu(0).contains("Delete download"));
        assertFalse(menu(1).contains("Download"));

        tap(0, "Download");
        host.settle();

        assertTrue(events.contains("DOWNLOADED " + url));
        assertTrue(cache.isCached(url));
        // 20000 bytes is both halves the server sent, so the whole body was stored.
        assertEquals(20000, new File(cache.getFilePath(url)).length());
        // The file is named after the URL's last segment, inside the cache map's directory.
        assertEquals(new File(cache.cacheMap.getDirectory(), "song.mp3").getPath(), cache.getFilePath(url));
        // The cache map is also written to audio_cache.dat, the file that the launched screen
        // uses.
        assertTrue(saved("audio_cache.dat").isCached(url));
        List<String> menu = menu(0);
        assertTrue(menu.contains("Delete download"));
        assertFalse(menu.contains("Download"));
        assertFalse(menu.contains("Download and play"));
        assertFalse(menu.contains("Cancel download"));
    }

    @Test
    public void downloadAndPlayPlaysDownloadedFile() throws IOException {
        startHost();
        AudioCacheService cache = launch("song.mp3");
        String url = base + "song.mp3";

        tap(0, "Download and play");
        host.settle();

        AudioService player = host.service(AudioService.class);
        assertTrue(cache.isCached(url));
        assertTrue(player.isPlaying());
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        // The player is given the downloaded file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(url)), shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws IOException {
        startHost();
        // slow.mp3 downloads first and queued.mp3 waits behind it, so cancelling covers one
        // running download and one queued download.
        AudioCacheService cache = launch("slow.mp3", "queued.mp3");
        tap(0, "Download");
        tap(1, "Download");
        deliverToDownloader();
        // From here slow.mp3 is mid-transfer: half received and held by the server.
        await(started);

        tap(0, "Cancel download");
        tap(1, "Cancel download");
        deliverToDownloader();
        // Only now can the held transfer finish, after both cancels have reached the downloader.
        release.countDown();
        host.settle();

        for (String name : new String[]{"slow.mp3", "queued.mp3"}) {
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(base + name).state);
            assertFalse(cache.isCached(base + name));
            // Neither a finished file nor a .part file may remain for a cancelled track.
            assertFalse(new File(cache.cacheMap.getDirectory(), name).exists());
            assertFalse(new File(cache.cacheMap.getDirectory(), name + ".part").exists());
        }
        // queued.mp3 was cancelled before it ever reached the network.
        assertEquals(Collections.singletonList("/slow.mp3"), requests);
    }

    @Test
    public void deleteDownloadRemovesFileAndCachedItem() throws IOException {
        startHost();
        AudioCacheService cache = launch("song.mp3");
        String url = base + "song.mp3";
        tap(0, "Download");
        host.settle();
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        tap(0, "Delete download");
        host.settle();

        assertTrue(events.contains("DELETED " + url));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertTrue(menu(0).contains("Download"));
    }

    @Test
    public void reconnectingScreenUncachesTrackWhoseFileIsGone() throws IOException {
        startHost();
        AudioCacheService cache = launch("kept.mp3", "gone.mp3");
        download(base + "kept.mp3");
        download(base + "gone.mp3");
        // Removes the file behind the cache's back, while the map still marks the track cached.
        assertTrue(new File(cache.getFilePath(base + "gone.mp3")).delete());

        // Stopping and restarting the screen makes it reconnect to the cache service, and the test
        // expects that reconnect to notice the missing file.
        screen.pause().stop().restart().resume();
        host.settle();

        assertTrue(cache.isCached(base + "kept.mp3"));
        assertFalse(cache.isCached(base + "gone.mp3"));
        assertTrue(menu(1).contains("Download"));
    }

    @Test
    public void failedDownloadReportsErrorAndLeavesTrackUncached() {
        startHost();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A 404 response and an HTML content type must both count as failed downloads.
        for (String name : new String[]{"missing.mp3", "page.mp3"}) {
            download(base + name);

            assertEquals(name, CacheItem.CacheState.ERROR, cache.getItem(base + name).state);
            assertFalse(cache.isCached(base + name));
            assertFalse(new File(cache.cacheMap.getDirectory(), name).exists());
        }
        // The ERROR broadcasts carry neither extra, so each failure is recorded as "ERROR null",
        // exactly once per track.
        assertEquals(2, Collections.frequency(events, "ERROR null"));
    }

    @Test
    public void downloadThatStartsNoJobLeavesNoForegroundNotification() {
        startHost();
        AudioCacheService cache = host.service(AudioCacheService.class);
        download(base + "song.mp3");
        // After song.mp3 is cached, downloading it again, or downloading an empty URL, starts no
        // job, and the service must still leave the foreground.
        for (String url : new String[]{base + "song.mp3", ""}) {
            download(url);
            assertTrue(url, shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void failedDownloadOfPreviousCacheFileEndsItsJob() {
        startHost();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("first.dat", false);
        host.settle();
        // Queues the 404 job while first.dat is current, then switches the current file before
        // settle runs the job.
        assertTrue(cache.download(base + "missing.mp3", false, false, null));
        cache.setCurrentFile("second.dat", false);
        host.settle();

        assertFalse(cache.isPending(base + "missing.mp3"));
        assertFalse(cache.isRegistered(base + "missing.mp3"));
        // The failed job belonged to first.dat, yet it still has to leave no pending entry in
        // second.dat and end the foreground state.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheSurvivesServiceAndOldScreenCacheIsMergedOnce() throws IOException {
        startHost();
        // Writes an old-style screen cache, Audio439389_cache.dat, that marks old.mp3 completed,
        // and creates its file so that old.mp3 counts as cached.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(base + "old.mp3", "old.mp3");
        old.setCompleted(base + "old.mp3", true);
        try (OutputStream out = host.app.openFileOutput("Audio439389_cache.dat", 0)) {
            old.write(out);
        }
        new File(old.getDirectory()).mkdirs();
        assertTrue(new File(old.getDirectory(), "old.mp3").createNewFile());
        AudioCacheService cache = launch("song.mp3", "old.mp3");
        // Launching merges the old screen cache into the service's cache and deletes the old file.
        assertFalse(host.app.getFileStreamPath("Audio439389_cache.dat").exists());
        download(base + "song.mp3");
        assertTrue(events.contains("DOWNLOADED " + base + "song.mp3"));
        screen.pause().stop().destroy();
        // Destroying the screen and the service, then settling, ends this simulated process before
        // the next startHost.
        cache.onDestroy();
        host.settle();

        // A new process: the old screen file, written again, is not merged again.
        try (OutputStream out = host.app.openFileOutput("Audio439389_cache.dat", 0)) {
            AudioCacheMap again = new AudioCacheMap(null);
            again.setPath(base + "again.mp3", "song.mp3");
            again.setCompleted(base + "again.mp3", true);
            again.write(out);
        }
        startHost();
        cache = launch("song.mp3", "old.mp3");

        assertTrue(cache.isCached(base + "song.mp3"));
        assertTrue(cache.isCached(base + "old.mp3"));
        assertFalse(cache.isRegistered(base + "again.mp3"));
    }

    @Test
    public void connectingScreenSavesAndClosesPreviousCacheFile() throws IOException {
        startHost();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("other.dat", false);
        // other.dat is current and holds a queued item when the screen connects.
        cache.setStatus(base + "a.mp3", CacheItem.CacheState.QUEUED);
        launch("song.mp3");

        assertEquals("audio_cache.dat", cache.currentFile);
        assertFalse(cache.isRegistered(base + "a.mp3"));
        assertNull(AudioCacheService.getCache("other.dat"));
        // Switching to audio_cache.dat saves other.dat with its item, drops other.dat from the
        // registry, and leaves the item out of the new current map.
        assertTrue(saved("other.dat").isRegistered(base + "a.mp3"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        startHost();
        // The service's cache directory, created here because no download has created it yet.
        File file = new File(host.service(AudioCacheService.class).cacheMap.getDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra("com.mitedor.abksani.extra.FROM_URI", base + "song.mp3");
        intent.putExtra("com.mitedor.abksani.extra.TO_PATH", file.getPath());
        // Names other.dat as the cache file to record into, not the service's current file.
        intent.putExtra("com.mitedor.abksani.extra.AUDIO_CACHE_FILENAME", "other.dat");
        host.app.startService(intent);
        host.settle();

        assertTrue(events.contains("DOWNLOADED " + base + "song.mp3"));
        assertEquals(20000, file.length());
        assertTrue(saved("other.dat").isCached(base + "song.mp3"));
    }

    @Test
    public void mergeTakesInOtherItemsOverSameKeys() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", "a1.mp3");
        map.setCompleted("a", true);
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("a", "a2.mp3");
        other.setStatus("c", CacheItem.CacheState.ERROR);

        // For a key in both maps, the item from other replaces this map's item whole, and keys
        // found only in other are added.
        map.merge(other);

        assertEquals("a2.mp3", map.getItem("a").fileName);
        // The replacing item for "a" was never marked completed, so "a" is no longer cached.
        assertFalse(map.isCached("a"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("b"));
        assertEquals(CacheItem.CacheState.ERROR, map.getState("c"));
    }

    @Test
    public void savedCacheLoadsWithSameItems() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("http://h/a.mp3", "a.mp3");
        map.setCompleted("http://h/a.mp3", true);
        map.setStatus("http://h/a.mp3", CacheItem.CacheState.DOWNLOADED);
        // A progress-only item has no file name. The round trip must keep both its progress and
        // the null name.
        map.setProgress("http://h/b", 1234);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        map.write(bytes);

        AudioCacheMap loaded = AudioCacheMap.read(new java.io.ByteArrayInputStream(bytes.toByteArray()));

        assertTrue(loaded.isCached("http://h/a.mp3"));
        assertEquals(map.getFilePath("http://h/a.mp3"), loaded.getFilePath("http://h/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState("http://h/a.mp3"));
        assertEquals(1234, loaded.getItem("http://h/b").progress);
        assertEquals(null, loaded.getItem("http://h/b").fileName);
        // A key that was never set stays unregistered after loading.
        assertFalse(loaded.isRegistered("http://h/c"));
    }
}
