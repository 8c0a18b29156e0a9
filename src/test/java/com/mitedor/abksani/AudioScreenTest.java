/*
 * Drives the audio screen through an AppHost that launches the activity and settles pending work,
 * then checks the views, menus, toasts, dialogs and AudioService state that the screen controls.
 * Helpers wrap the screen's views: row reads list rows, and tap and choose click a view or select
 * a menu item and then settle. longPress works a row's context dialog, and shared consumes the
 * next started send intent. Each test launches its own screen. Tests that need time to pass
 * advance the main looper clock with idle, while settle runs the work that a click or menu choice
 * starts.
 */
package com.mitedor.abksani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The audio screen as a user works it; the services run as the platform runs them (AppHost). */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    // The toolbar overlay over the app's light theme: white text at alpha 0.87, disabled alpha 0.26.
    private static final int ACTIVE = 0xdeffffff;
    /**
     * 0x3a is 0xde dimmed by the disabled alpha: 222 × 0.26 = 57.72, rounded to 58.
     */
    private static final int INACTIVE = 0x3affffff;
    private final AppHost host = new AppHost();
    /**
     * These hold the controller and activity of the latest launch, and launch replaces both. After
     * recreate, a must be read again from the controller because recreate builds a new activity.
     */
    private ActivityController<Audio439389> c;
    private Audio439389 a;

    private void launch(Intent intent) {
        c = host.launch(intent);
        a = c.get();
    }

    private void launch() {
        launch(new Intent(host.app, Audio439389.class));
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Rows are the children of the recycler's first child, so i is a zero-based position in
     * playlist order: row 0 is Low Tone and row 2 is High Tone.
     */
    private View row(int i) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i);
    }

    /**
     * Settling after the click lets the service react, so the next assertion sees the new playback
     * state.
     */
    private void tap(View view) {
        view.performClick();
        host.settle();
    }

    private void tap(int id) {
        tap(a.findViewById(id));
    }

    private MenuItem option(int id) {
        return shadowOf(a).getOptionsMenu().findItem(id);
    }

    /**
     * This calls the activity's menu handler directly instead of clicking the menu, then settles
     * like tap.
     */
    private void choose(int id) {
        a.onOptionsItemSelected(option(id));
        host.settle();
    }

    /** Long-presses a row: returns the titles its context menu offers, choosing pick among them. */
    private String longPress(int i, String pick) {
        row(i).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        String titles = "";
        // Every title is collected even after pick has been clicked. A null pick clicks nothing,
        // which lets a test read the menu without acting on it.
        for (int n = 0; n < list.getCount(); n++) {
            String title = list.getItemAtPosition(n).toString();
            titles += title + "|";
            if (title.equals(pick)) {
                // The click passes a null view, so only the position selects the action.
                list.performItemClick(null, n, 0);
            }
        }
        // The dialog is dismissed even when pick was clicked, and the settle after it runs the
        // chosen action.
        dialog.dismiss();
        host.settle();
        // Titles end with a trailing '|'; for example, two items give 'Play|Stop|'.
        return titles;
    }

    private String shared() {
        // getNextStartedActivity consumes the intent, so consecutive calls read successive shares
        // in order.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void idle(int ms) {
        // This only advances the main looper's clock; unlike tap, it does not call host.settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static PorterDuffColorFilter filter(int color) {
        // Equality of PorterDuffColorFilter compares both the colour and the mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void launchShowsTitleTracksAndNoTrack() {
        launch();
        ActionBar bar = a.getActionBar();
        assertEquals("Audio", bar.getTitle());
        assertTrue(bar.isShowing());
        // A result of zero means the home-as-up flag is not set on the bar.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("Low Tone", ((TextView) row(0)).getText().toString());
        assertEquals("High Tone", ((TextView) row(2)).getText().toString());
        // A fresh launch finds the playlist already saved.
        assertEquals(PlaylistStatus.SAVED, Audio439389_PlaylistManager.getStatus(a));
        assertEquals("No track 0:00 0:00", text(R.id.track_title) + " " + text(R.id.time_current)
                + " " + text(R.id.time_total));
        assertEquals(0xff37474f, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void tapTrackPlaysItAndSeekBarFollows() {
        launch();
        tap(row(1));
        assertTrue(player().isPlaying());
        assertTrue(row(1).isActivated());
        assertEquals("Middle Tone 0:02", text(R.id.track_title) + " " + text(R.id.time_total));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        // After 1000 ms on a 2000 ms track, the bar is at least halfway along and the time reads
        // 0:01.
        idle(1000);
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPauseWithBlinkingTimeThenStopFromMenu() {
        launch();
        tap(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals("Low Tone", text(R.id.track_title));
        tap(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        tap(R.id.play);
        assertTrue(player().isPlaying());
        choose(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, shown(R.id.play));
        // Stopping resets the shown time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevAndNextMoveTheCurrentMarkWhetherPlayingOrNot() {
        launch();
        // With no current track, next starts the first track rather than the second.
        tap(R.id.next);
        assertTrue(player().isPlaying());
        assertTrue(row(0).isActivated());
        tap(R.id.next);
        assertEquals("Middle Tone", player().getNowPlayingText());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        tap(R.id.prev);
        assertEquals("Low Tone", text(R.id.track_title));
        assertTrue(row(0).isActivated());
    }

    @Test
    public void prevAndNextWhileAnotherPlaylistPlaysOnlyMoveTheMarkAndWrap() {
        launch();
        // A playlist with a different id in the service makes prev and next act only on this
        // screen's mark.
        Playlist other = new Playlist.PlaylistBuilder(a).build();
        other.id = "other";
        player().setPlaylist(other);
        // Starting from no mark, prev wraps to the last row (2), and next from there wraps to row
        // 0, while the service stays stopped on the other playlist.
        tap(R.id.prev);
        assertTrue(row(2).isActivated());
        tap(R.id.next);
        assertTrue(row(0).isActivated());
        assertTrue(player().isStopped());
        assertEquals("other", player().getPlaylist().id);
    }

    @Test
    public void dragSeekBarSeeksAndTimeFollows() {
        launch();
        tap(row(0));
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        // The listener is called directly. With fromUser true it seeks the player, and 1500 ms
        // shows as 0:01 because seconds are truncated.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, player().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
        // A change with fromUser false leaves the player's position where it was.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, false);
        assertEquals(1500, player().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatCycleChangeIconAndToastAndPersist() {
        launch();
        ImageButton shuffle = (ImageButton) a.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) a.findViewById(R.id.indicator_repeat);
        // Each repeat tap steps from off to the current track, then to all tracks, then back to
        // off, each step with its own toast and icon.
        tap(shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(filter(ACTIVE), shuffle.getColorFilter());
        tap(repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(filter(ACTIVE), repeat.getColorFilter());
        tap(repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        tap(shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The menu sets the same modes. Destroying and relaunching then shows that they were saved
        // and restored on the indicators, the checked menu items and the service.
        choose(R.id.repeat_mode_single);
        choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(filter(ACTIVE), shuffle.getColorFilter());
        // The full teardown runs before the relaunch, so the restored state must come from what
        // was saved.
        c.pause().stop().destroy();
        host.settle();

        launch();
        repeat = (ImageButton) a.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(option(R.id.repeat_mode_single).isChecked());
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void shareFromMenuAndTrackContextMenuSendsListeningToText() {
        launch();
        // With no track, the share text names the screen title. A long-pressed row names its own
        // track, and once a track plays, the menu share names that track.
        choose(R.id.share);
        assertEquals("Listening to Audio", shared());
        longPress(2, "Share");
        assertEquals("Listening to High Tone", shared());
        tap(row(1));
        choose(R.id.share);
        assertEquals("Listening to Middle Tone", shared());
    }

    @Test
    public void refreshSpinsUntilPlaylistExpanded() {
        launch();
        MenuItem refresh = option(R.id.refresh);
        // The item is selected without settling so the spinner can be seen before the reload
        // finishes; settling then clears it.
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio439389_PlaylistManager.getStatus(a));
    }

    @Test
    public void goToCurrentTrackToasts() {
        launch();
        // With no track played yet, this menu item only shows a toast.
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuPlaysPausesRestartsAndStopsTrack() {
        launch();
        // The menu of an idle row offers no Pause, and choosing Play starts that row.
        assertFalse(longPress(1, "Play").contains("Pause"));
        assertTrue(player().isPlaying());
        assertEquals("Middle Tone", text(R.id.track_title));
        // Row 0 is not the playing track, so its menu has no Pause either; the null pick leaves it
        // untouched.
        assertFalse(longPress(0, null).contains("Pause"));
        idle(1000);
        longPress(1, "Pause");
        assertTrue(player().isPaused());
        assertTrue(player().getCurrentPosition() >= 1000);
        // Restarting from the beginning puts the position back to 0.
        longPress(1, "Play from the beginning");
        assertEquals(0, player().getCurrentPosition());
        // While row 1 is paused, its menu lists these eight items in order, with Play where Pause
        // would be.
        assertEquals("Track info|Set as ringtone|Set as notification sound|Set as alarm sound|Share|"
                + "Play|Stop|Play from the beginning|", longPress(1, "Stop"));
        assertTrue(player().isStopped());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The AutoPlayTrack extra is a zero-based row index, so 2 starts High Tone.
        launch(new Intent(host.app, Audio439389.class).putExtra("AutoPlayTrack", 2));
        assertTrue(player().isPlaying());
        assertEquals("High Tone", text(R.id.track_title));
        assertTrue(row(2).isActivated());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void rotateAndReturnKeepListPositionTrackInfoAndTitle() {
        launch();
        tap(row(1));
        longPress(1, "Track info");
        host.settle();
        ((RecyclerView) a.findViewById(R.id.recycler)).scrollTo(0, 48);
        c.recreate();
        host.settle();
        a = c.get();
        assertEquals("Middle Tone", text(R.id.track_title));
        // The track info dialog opened before the rotation is shown again for the same track, and
        // the list keeps its scroll offset.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Middle Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(48, a.findViewById(R.id.recycler).getScrollY());

        c.pause().stop();
        host.settle();
        // The restart starts a playlist load. Peeking leaves that intent queued, and its max-age
        // extra is read before resume.
        c.restart();
        Intent load = shadowOf(host.app).peekNextStartedService();
        assertEquals(86400000L, load.getLongExtra("com.mitedor.abksani.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        c.resume();
        host.settle();
        // After resume and settle, the reload has saved the playlist, and the mark, title and
        // scroll offset are unchanged.
        assertEquals(PlaylistStatus.SAVED, Audio439389_PlaylistManager.getStatus(a));
        assertTrue(row(1).isActivated());
        assertEquals("Middle Tone", text(R.id.track_title));
        assertEquals(48, a.findViewById(R.id.recycler).getScrollY());
    }

    @Test
    public void timeFormatterForms() {
        // Seconds are truncated, so 999 ms shows as 0:00. Minutes are unpadded below an hour; from
        // an hour on, the form becomes h:mm:ss, so 36123000 ms is 10 h 2 min 3 s.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }

    @Test
    public void inactiveColourIsActiveDimmedByThemeDisabledAlpha() {
        launch();
        assertEquals(filter(INACTIVE), ((ImageButton) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(filter(INACTIVE), ((ImageButton) a.findViewById(R.id.indicator_repeat)).getColorFilter());
        // Only the alpha is dimmed: 0x80 is 128, and 128 × 0.26 = 33.28, which gives 0x21, while
        // the colour bits stay 0x123456.
        assertEquals(0x21123456, ThemeAttrs.getInactiveColor(a.getTheme(), 0x80123456));
    }
}
