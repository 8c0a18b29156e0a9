/*
 * Tests the audio screen's track context menu: the track info dialog, including live-stream status
 * fetched from a local HTTP server, and setting a track as the ringtone, notification or alarm
 * sound together with the permission steps that come first. Each test launches the screen,
 * sometimes after writing a one-track playlist file for it to load, then long-presses the first
 * row and clicks the menu item whose group id matches. It lets the host settle and then reads the
 * latest dialog or toast, the system default sound, or the media store row. The server field is
 * shared with stopServer, which shuts down any server a test started.
 */
package com.mitedor.abksani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own host.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A SHOUTcast-style server: /7.html answers a browser only. */
    private String serveStatus() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the stream
        // address; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Going by the assertions below, the fields are 3 listeners, stream status 1, peak
                // 9, max 100, 2 unique listeners and bitrate 128, followed by the song title,
                // which keeps its comma.
                byte[] body = "<html><body>3,1,9,100,2,128,Song, Live</body></html>".getBytes("UTF-8");
                // A client whose User-Agent does not start with "Mozilla/" gets a 404, so the
                // status only shows if the app asks like a browser.
                boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/");
                exchange.sendResponseHeaders(browser ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // No context serves /stream; the info test expects the status to come from /7.html on the
        // same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Saves a one-track playlist where the screen finds it; it loads one younger than a day. */
    private Audio439389 launchWith(String uri, String type) throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio439389/playlist_864466_367906_439389";
        builder.setTracks(new String[]{uri}, new String[]{"Radio"}, new String[]{"On air"}, new String[]{type});
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file of this name; this is the file
        // the screen loads for this playlist id.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio439389_playlist.json", 0))) {
            new Playlist.Persister(builder.build()).write(out);
        }
        return launch();
    }

    private Audio439389 launch() {
        return host.launch(new Intent(host.app, Audio439389.class)).get();
    }

    /** Long-presses the first row and picks the context menu item of the group. */
    private void select(Audio439389 activity, int group) {
        pick(activity, group);
        host.settle();
    }

    /**
     * Long-presses the first child of the first row, whose context menu appears as an alert dialog
     * listing the menu items; unlike select it does not settle, so work the pick starts can still
     * be pending.
     */
    private void pick(Audio439389 activity, int group) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0)
                .performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; ; i++) {
            // Items are found by group id rather than by position.
            if (((android.view.MenuItem) menu.getListView().getAdapter().getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                break;
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Null stands for a hidden section, as distinct from an empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAssetShowsTitleAndDescription() {
        // Group 6 is track info; the first row of the screen's own playlist is the low tone asset.
        select(launch(), 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Low Tone", text(info, R.id.title_text));
        assertEquals("A two-second sine tone at 330 Hz.", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoLoadingWhileScreenRotatesIsShownAfterwards() {
        ActivityController<Audio439389> screen = host.launch(new Intent(host.app, Audio439389.class));
        final CountDownLatch hold = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocked task holds back any
        // AsyncTask the screen queues until the latch opens, which keeps the info load unfinished
        // across the recreation.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        try {
            // pick rather than select, so the info load is started but not settled before the
            // screen is recreated.
            pick(screen.get(), 6);
            screen.recreate();
            // The platform restores the dialog on its own, before the playlist has loaded.
            screen.get().showDialog(Audio439389.DIALOG_GETTING_INFO);
        } finally {
            // Kept in finally so that the executor is freed even if a step above throws.
            hold.countDown();
        }
        host.settle();
        // The dialog of the recreated screen must receive the track info once the held task is
        // released.
        assertEquals("Low Tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfLiveStreamShowsSongAndStatus() throws IOException {
        select(launchWith(serveStatus(), "stream"), 6);
        Dialog info = ShadowDialog.getLatestDialog();
        // The title joins the track title and the song from the status page with a blank line, and
        // the status section lists the parsed numbers.
        assertEquals("Radio\n\nSong, Live", text(info, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("On air", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfLiveStreamWithServerDownShowsTitleOnly() throws IOException {
        String uri = serveStatus();
        // With the server already stopped the status fetch fails, so the dialog is expected to
        // keep the plain title and hide the status section.
        server.stop(0);
        select(launchWith(uri, "stream"), 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    /** Sets the first asset track as the sound of the type and checks the file and the default. */
    private void setsSound(int group, int type, String folder, String kind) throws IOException {
        // Setting a sound copies the track to external storage, so this permission is granted
        // first.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(launch(), group);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Reads the flag column of the kind and the stored file path from the media store row that
        // the new default points at.
        try (Cursor row = host.app.getContentResolver().query(uri, new String[]{kind, "_data"}, null, null, null);
                AssetFileDescriptor asset = host.app.getAssets().openFd("tone_low.wav")) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            File file = new File(row.getString(1));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            // A length equal to the asset's shows the whole tone was copied into the folder for
            // the type.
            assertEquals(asset.getLength(), file.length());
        }
    }

    @Test
    public void setAsRingtone() throws IOException {
        // Menu groups 1, 2 and 3 set the ringtone, the notification sound and the alarm sound.
        setsSound(1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void setAsNotificationSound() throws IOException {
        setsSound(2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void setAsAlarmSound() throws IOException {
        setsSound(3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op mode that the shadow AppOpsManager reports for this app's
        // uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Asks for WRITE_SETTINGS, opens the settings screen and returns from it. */
    private void askForWriteSettings(Audio439389 activity, int mode) {
        select(activity, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // While the op is not allowed, the ringtone item first shows this request.
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The mode is changed while the settings screen is open and the screen returns
        // RESULT_CANCELED in both rounds, so the second round passing shows the app checks the
        // mode again rather than the result code.
        allowWriteSettings(mode);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.settle();
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsFirst() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Denied before launch so that the first menu pick has to ask.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio439389 activity = launch();
        askForWriteSettings(activity, AppOpsManager.MODE_ERRORED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        askForWriteSettings(activity, AppOpsManager.MODE_ALLOWED);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefusedAsSystemSound() throws IOException {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 is the notification sound; a stream track is expected to be refused with a
        // toast, leaving no default set.
        select(launchWith("http://127.0.0.1:9/stream", "stream"), 2);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void trackThatCannotBeCopiedBroadcastsError() throws IOException {
        final List<String> actions = new ArrayList<>();
        // Listens for the ringtone service's two outcome broadcasts with the same default-category
        // filter the playlist tests use.
        IntentFilter filter = new IntentFilter("com.mitedor.abksani.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mitedor.abksani.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // gone.wav is never written, so copying this file track for the alarm, group 3, fails.
        select(launchWith(new File(host.app.getFilesDir(), "gone.wav").getPath(), "file"), 3);
        // Only the error broadcast arrives, and no alarm default is set.
        assertEquals(Arrays.asList("com.mitedor.abksani.SetRingtoneService.ERROR"), actions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void statusPageParsing() {
        // Spaces around numbers, the body tags and the trailing newline are tolerated, and an
        // empty seventh field gives an empty title; the second field 0 and the sixth field 64
        // become the status and the bitrate.
        ShoutcastMetadata metadata = ShoutcastMetadata.parse("<body>3, 0,9,100,2,64,</body>\n");
        assertEquals(0, metadata.streamStatus);
        assertEquals(64, metadata.bitrate);
        assertEquals("", metadata.getSongTitle());
        // Six fields, a non-numeric field or an empty string all give the one shared empty
        // instance, hence assertSame.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("3,1,9,100,2,128"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("3,1,9,x,2,128,Song"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse(""));
    }
}
