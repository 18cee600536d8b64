/*
 * Drives MainActivity end to end as a user would. Before each test the fake media provider and
 * PlaybackService are registered; launch() then starts the activity. Views are found by visible
 * text, hint or content description and clicked, and settle() runs after every action so the main
 * looper and the activity's worker pool finish before anything is asserted. The provider supplies
 * three songs (Alpha, Beta, Gamma) and one video (Delta). Playback is checked through the
 * activity's private MediaController, and saved settings through the app's SharedPreferences.
 */
package ir.quarofen.ava;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The DeviceEqualizer shadow gives the equalizer its -1500 to 1500 band range, which the equalizer
 * test's level arithmetic depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp", shadows = DeviceEqualizer.class)
public class MainActivityTest {
    /**
     * ALPHA and DELTA are provider rows 1 and 4. DOCS uris share the "media" authority, so they
     * still reach MediaStoreProvider, which answers a display-name query with the last path
     * segment.
     */
    static final String ALPHA = MediaStoreProvider.AUDIO + 1, DELTA = MediaStoreProvider.VIDEO + 4, DOCS = "content://media/external/downloads/";
    ActivityController<MainActivity> launched;
    MainActivity activity;

    @Before public void device() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AvaRun.startService();
    }

    void launch(boolean english, Intent intent) {
        // English is chosen by storing "fa" = false in "library" before launch. commit() writes
        // synchronously, so onCreate already sees it. With english false nothing is written, and
        // the first test shows the default is Persian.
        if (english) prefs("library").edit().putBoolean("fa", false).commit();
        launched = AvaRun.launch(intent);
        activity = launched.get();
    }
    void launch() { launch(true, null); }
    /**
     * Tears down the current activity through pause, stop and destroy, then launches again without
     * touching prefs, so only what the app saved carries over.
     */
    void relaunch() { launched.pause().stop().destroy(); launch(false, null); }
    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0); }
    /**
     * The controller is a private field of the activity, read by reflection.
     */
    MediaController controller() { return ReflectionHelpers.getField(activity, "controller"); }
    void settle() { AvaRun.settle(activity); }
    /**
     * Advances the main looper clock, firing delayed callbacks such as the player clock and the
     * sleep timer, then settles.
     */
    void pass(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); settle(); }

    /** The window on top: the newest dialog still showing, else the activity's. */
    View top() {
        // Scans from newest to oldest and skips dismissed dialogs, so a closed dialog never hides
        // the one beneath it.
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }
    /** The first view in the tree, depth first, that passes the test. */
    static View first(View v, Predicate<View> test) {
        if (test.test(v)) return v;
        // Pre-order, children in index order, so the first match in layout order wins.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View hit = first(((ViewGroup) v).getChildAt(i), test); if (hit != null) return hit; }
        return null;
    }
    /**
     * Casts the match to the asked type; null passes through when nothing matches.
     */
    static <T extends View> T first(View v, Class<T> type) { return type.cast(first(v, type::isInstance)); }
    /** A view whose text or hint is the label, else one whose description is. */
    static View find(View v, String label) {
        // Text or hint matches over the whole tree are preferred; content description is tried
        // only if none exists. String.valueOf keeps a null hint or description from throwing.
        View text = first(v, t -> t instanceof TextView && (label.equals(((TextView) t).getText().toString()) || label.equals(String.valueOf(((TextView) t).getHint()))));
        return text != null ? text : first(v, t -> label.equals(String.valueOf(t.getContentDescription())));
    }
    /**
     * Fails with the label as message when nothing matches, whereas shows() just answers false.
     */
    View find(String label) { View v = find(top(), label); assertNotNull(label, v); return v; }
    boolean shows(String label) { return find(top(), label) != null; }
    /** Clicks what the user touches for the label: the view itself, or the row that holds it. */
    void click(String label) {
        View v = find(label);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle();
    }
    /**
     * Items of the newest AlertDialog's list, in display order.
     */
    List<CharSequence> items() { return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()); }
    void choose(String item) {
        int index = items().indexOf(item);
        // The message lists the offered items, so a wrong label shows what was available.
        assertTrue(item + " in " + items(), index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        settle();
    }
    /**
     * Setting the text fires the field's watchers; settling lets the filtered list rebuild.
     */
    void type(String label, String text) { ((EditText) find(label)).setText(text); settle(); }
    /** Types the name into the playlist dialog and presses Save. */
    EditText name(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The name field is the dialog's first EditText.
        EditText input = first(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        // Returns the field so callers can read the error set when the name is refused and the
        // dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return input;
    }
    List<String> titles() {
        // Reads the activity's list even while a dialog is on top, skips header rows, and expects
        // every item to be a Library.Track.
        ListView list = first(activity.getWindow().getDecorView(), ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) titles.add(((Library.Track) list.getItemAtPosition(i)).title);
        return titles;
    }
    /** Answers the document picker that the activity opened. */
    void answer(Intent data) {
        // Takes the recorded start, checks it was a document picker, and delivers the result as
        // RESULT_OK to the activity's result handler.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
        settle();
    }

    @Test public void startShowsPersianMusicTabFromTheLibraryAndConnects() {
        // A saved import is stored as JSON under "imports" before launch; the music tab lists it
        // after the scanned songs, and the video Delta stays out.
        prefs("library").edit().putString("imports", "[{\"uri\":\"" + DOCS + "x.mp3\",\"title\":\"Kept\"}]").commit();
        launch(false, null);
        // Persian labels show because "fa" was left unset.
        assertTrue(shows("آوا") && shows("آهنگ‌ها"));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "Kept"), titles());
        assertNotNull(controller());
    }
    @Test public void musicTabOpensAlbumsAndArtistsAndBackLeaves() {
        launch();
        // Gold is the album of Alpha and Gamma (album_id 7 in the provider).
        click("Albums"); click("Gold");
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles());
        // Back leaves the album's tracks for the album list, where Silver shows again.
        click("Back");
        assertTrue(shows("Silver"));
        click("Artists"); click("Cee");
        assertEquals(Arrays.asList("Beta"), titles());
        // A hardware back is sent as a down and up pair. It steps from Cee's tracks back to the
        // artist list, where Bee shows, instead of finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertTrue(shows("Bee") && !activity.isFinishing());
    }

    @Test public void videoTabListsTheVideos() {
        launch();
        click("Video");
        // Only the provider's video row appears here.
        assertEquals(Arrays.asList("Delta"), titles());
    }

    @Test public void searchFiltersByTitleArtistOrAlbum() {
        launch();
        // "bee" matches the artist Bee of Alpha and Gamma despite the case difference; "silver"
        // matches Beta's album; "zzz" leaves the empty-result text.
        type("Search tracks, albums, artists", "bee");
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles());
        type("Search tracks, albums, artists", "silver");
        assertEquals(Arrays.asList("Beta"), titles());
        type("Search tracks, albums, artists", "zzz");
        assertTrue(shows("No results"));
    }

    @Test public void sortIsRememberedAcrossRestarts() {
        launch();
        click("Sort"); choose("Duration");
        // Durations 400, 200 and 100 seconds give Beta, Alpha, Gamma, longest first. By artist,
        // Bee, Bee, Cee puts Beta last, and the relaunch shows the choice was saved.
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), titles());
        click("Sort"); choose("Artist");
        assertEquals("Beta", titles().get(2));
        relaunch();
        assertEquals("Beta", titles().get(2));
    }

    @Test public void importReadsPickedFilesAndReportsFailures() {
        launch();
        click("Open file");
        Uri good = Uri.parse(DOCS + "new.mp3"), bad = Uri.parse(DOCS + "bad.mp3");
        ShadowMediaMetadataRetriever.addMetadata(good.toString(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Fresh");
        // The retriever is set to throw for the bad uri, keyed the way Robolectric looks it up.
        // Both uris arrive in one ClipData, so one file imports and one failure is toasted.
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(activity, bad), new IllegalArgumentException());
        ClipData picked = ClipData.newRawUri("", good);
        picked.addItem(new ClipData.Item(bad));
        Intent result = new Intent();
        result.setClipData(picked);
        answer(result);
        assertEquals("Some files could not be read", ShadowToast.getTextOfLatestToast());
        // A new Library reads what the activity stored; only the good file was kept.
        assertEquals(1, new Library(activity).imported().size());
        assertTrue(titles().contains("Fresh"));
    }

    @Test public void openWithImportsAndPlaysTheFile() {
        Uri shared = Uri.parse(DOCS + "shared.mp3");
        // An ACTION_VIEW intent with a downloads uri, as another app's "open with" sends; the uri
        // becomes both the media id and the first import.
        launch(true, new Intent(Intent.ACTION_VIEW, shared));
        assertEquals(shared.toString(), controller().getCurrentMediaItem().mediaId);
        assertTrue(controller().isPlaying());
        assertEquals(shared.toString(), new Library(activity).imported().get(0).uri);
    }

    @Test public void playSetsTheQueueAndTheMiniBarControlsIt() {
        launch();
        // Beta is row 1 of three songs, so the queue holds all three and starts at index 1.
        click("Beta");
        MediaController player = controller();
        assertEquals(3, player.getMediaItemCount());
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertTrue(player.isPlaying());
        // Closing the full player leaves the mini bar, whose fields are private and read by
        // reflection.
        click("Close player");
        View mini = ReflectionHelpers.getField(activity, "mini");
        assertNotNull(find(mini, "Beta"));
        click("Play / pause");
        assertFalse(player.isPlaying());
        click("Next");
        assertEquals("Gamma", ((TextView) ReflectionHelpers.getField(activity, "miniTitle")).getText().toString());
        click("Shuffle play");
        assertTrue(player.getShuffleModeEnabled() && player.isPlaying());
        // Play all starts from index 0 even after shuffle was turned on.
        click("Close player"); click("Play all");
        assertEquals(0, player.getCurrentMediaItemIndex());
    }

    @Test public void fullPlayerShowsTheClockAndHandlesItsButtons() {
        // A 200000 ms duration shows as 3:20; after 65.6 s the elapsed clock shows 1:05, the
        // partial second dropped.
        ShadowMediaMetadataRetriever.addMetadata(ALPHA, MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
        launch();
        click("Alpha");
        pass(Duration.ofMillis(65_600));
        assertTrue(shows("1:05") && shows("3:20"));
        MediaController player = controller();
        click("Next");
        assertEquals(1, player.getCurrentMediaItemIndex());
        click("Previous");
        assertEquals(0, player.getCurrentMediaItemIndex());
        click("Play / pause");
        assertFalse(player.isPlaying());
        click("Shuffle");
        assertTrue(player.getShuffleModeEnabled());
        int[] modes = new int[3];
        // Three presses cycle the repeat mode from off through one and all back to off.
        for (int i = 0; i < 3; i++) { click("Repeat"); modes[i] = player.getRepeatMode(); }
        assertArrayEquals(new int[]{Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_OFF}, modes);
        click("Favorite");
        assertTrue(new Library(activity).favorites().contains(ALPHA));
        click("Options");
        // The options dialog is titled with the current track's title.
        assertEquals("Alpha", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void videoPlayerBindsTheControllerAndKeepsPositionWithSubtitles() {
        launch();
        click("Video"); click("Delta");
        // PlayerView's private "player" field must be the activity's controller, and must still be
        // after playing again from Options.
        assertSame(controller(), ReflectionHelpers.getField(first(top(), PlayerView.class), "player"));
        click("Options"); choose("Play");
        assertSame(controller(), ReflectionHelpers.getField(first(top(), PlayerView.class), "player"));
        click("Fullscreen");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Five seconds of playback give a position that changing subtitles must not lose.
        pass(Duration.ofSeconds(5));
        long position = controller().getCurrentPosition();
        click("Subtitles");
        answer(new Intent().setData(Uri.parse(DOCS + "film.vtt")));
        MediaItem item = controller().getCurrentMediaItem();
        assertEquals(DELTA, item.mediaId);
        // Picking a .vtt file rebuilds the same item with a WebVTT subtitle track, keeping its
        // media id and not going back in time.
        assertEquals(MimeTypes.TEXT_VTT, item.localConfiguration.subtitleConfigurations.get(0).mimeType);
        assertTrue(controller().getCurrentPosition() >= position);
    }

    @Test public void subtitleTypeFollowsTheUri() {
        launch();
        click("Video"); click("Delta");
        String[] types = new String[2];
        for (int i = 0; i < 2; i++) {
            click("Subtitles");
            // The subtitle type comes from the file extension: .ass gives SSA and .srt gives
            // SubRip.
            answer(new Intent().setData(Uri.parse(DOCS + (i == 0 ? "film.ass" : "film.srt"))));
            types[i] = controller().getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).mimeType;
        }
        assertArrayEquals(new String[]{MimeTypes.TEXT_SSA, MimeTypes.APPLICATION_SUBRIP}, types);
    }

    @Test public void queueJumpsMovesAndRemoves() {
        launch();
        click("Play all"); click("Queue");
        // The first row's Move down swaps Alpha and Beta, so Beta is first.
        click("Move down");
        MediaController player = controller();
        assertEquals("Beta", player.getMediaItemAt(0).mediaMetadata.title);
        click("Remove from queue");
        assertEquals(2, player.getMediaItemCount());
        // Row labels number tracks from 1, so "2 · Gamma" jumps to index 1.
        click("2 · Gamma");
        assertEquals(1, player.getCurrentMediaItemIndex());
    }

    @Test public void sleepTimerPausesWhenItRunsOutAndOffCancels() {
        launch();
        click("Alpha");
        click("Sleep timer"); choose("15 minutes");
        // After 15 simulated minutes the timer has paused playback.
        pass(Duration.ofMinutes(15));
        assertFalse(controller().isPlaying());
        click("Play / pause");
        click("Sleep timer"); choose("15 minutes");
        // Choosing Off after a new 15-minute timer cancels it, so 16 minutes later playback
        // continues.
        click("Sleep timer"); choose("Off");
        pass(Duration.ofMinutes(16));
        assertTrue(controller().isPlaying());
    }

    @Test public void playbackSpeedIsChosen() {
        launch();
        click("Alpha"); click("Playback speed"); choose("1.5×");
        // The chosen speed must reach the controller exactly.
        assertEquals(1.5f, controller().getPlaybackParameters().speed, 0f);
    }

    @Test public void equalizerSwitchAndBarsAreSavedAndReported() {
        launch();
        click("Alpha"); click("Equalizer");
        View panel = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        first(panel, Switch.class).performClick();
        SeekBar bar = first(panel, SeekBar.class);
        // The listener is called directly with fromUser true, as a drag would. Progress 100 on a
        // -1500 to 1500 range is level 100 - 1500 = -1400, saved as band0 in "sound".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        settle();
        assertTrue(prefs("sound").getBoolean("enabled", false));
        assertEquals(100 - 1500, prefs("sound").getInt("band0", 0));
        click("Equalizer");
        panel = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Reopening reads the saved state back: switch on, first bar at 100.
        assertTrue(first(panel, Switch.class).isChecked());
        assertEquals(100, first(panel, SeekBar.class).getProgress());
    }

    @Test public void favouritesTabListsTrackMenuFavourites() {
        launch();
        // The first "File options" belongs to Alpha, the first row.
        click("File options"); choose("Favorite");
        click("Favorites");
        assertEquals(Arrays.asList("Alpha"), titles());
    }

    @Test public void playlistsAreCreatedFilledOpenedRenamedFilteredAndDeleted() {
        launch();
        click("Playlists"); click("New playlist"); name("Road");
        click("New playlist");
        // A second "Road" is refused with an error on the name field, and the dialog stays open
        // until dismissed.
        assertEquals("Name already exists", String.valueOf(name("Road").getError()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click("New playlist"); name("Gym");
        click("Music"); click("File options"); choose("Add to playlist"); choose("Road");
        click("Playlists"); click("Road");
        assertEquals(Arrays.asList("Alpha"), titles());
        click("File options"); choose("Remove from playlist");
        // After removing Alpha, either the empty-state text shows or the stored playlist is empty.
        assertTrue(shows("Create a playlist") || new Library(activity).playlistIds("Road").isEmpty());
        click("Manage playlist"); choose("Rename"); name("Trip");
        assertTrue(shows("Trip"));
        click("Back");
        // "tr" filters the playlist list by name, so Trip shows and Gym does not.
        type("Search tracks, albums, artists", "tr");
        assertTrue(shows("Trip") && !shows("Gym"));
        click("Manage"); choose("Delete playlist");
        // Deleting asks for confirmation, accepted through the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new Library(activity).playlists().has("Trip"));
    }

    @Test public void playlistNameMustHaveOneToEightyCharacters() {
        launch();
        click("Playlists");
        // Blank spaces and 81 characters both break the 1–80 rule and get the same error; nothing
        // is stored.
        for (String bad : new String[]{"  ", "x".repeat(81)}) {
            click("New playlist");
            assertEquals("Use 1–80 characters", String.valueOf(name(bad).getError()));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertEquals(0, new Library(activity).playlists().length());
    }

    @Test public void trackMenuPlaysQueuesAndShowsInformation() {
        launch();
        click("File options");
        // Outside a playlist the track menu offers no removal.
        assertFalse(items().contains("Remove from playlist"));
        choose("Play");
        // Play from the menu queues just that track; Add to queue then appends one more.
        assertEquals(1, controller().getMediaItemCount());
        click("Close player");
        click("File options"); choose("Add to queue");
        assertEquals(2, controller().getMediaItemCount());
        click("File options"); choose("File information");
        // File information ends with the track's uri.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(ALPHA));
    }

    @Test public void removeFromPlaylistIsOfferedInsideAPlaylist() throws Exception {
        // The playlist is written through a Library before launch, so the activity reads it at
        // start.
        new Library(RuntimeEnvironment.getApplication()).createPlaylist("Road");
        new Library(RuntimeEnvironment.getApplication()).playlistTrack("Road", ALPHA, true);
        launch();
        click("Playlists"); click("Road"); click("File options");
        assertTrue(items().contains("Remove from playlist"));
    }

    @Test public void settingsSwitchLanguageAskPermissionsRescanAndShowAbout() {
        launch(false, null);
        // The language item switches to English, shown by the English title "AVA", and the choice
        // survives a relaunch.
        click("تنظیمات"); choose("زبان: فارسی / English");
        assertTrue(shows("AVA"));
        relaunch();
        assertTrue(shows("AVA"));
        // The provider's query counter is static and never reset, so only differences are
        // compared.
        int before = MediaStoreProvider.queries;
        click("Settings"); choose("Library permissions");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(android.Manifest.permission.READ_MEDIA_AUDIO));
        // Request code 10 with both permissions denied (-1) still triggers a rescan, counted as
        // two provider queries; Rescan media adds two more.
        activity.onRequestPermissionsResult(10, asked, new int[]{-1, -1});
        settle();
        assertEquals(before + 2, MediaStoreProvider.queries);
        click("Settings"); choose("Rescan media");
        assertEquals(before + 4, MediaStoreProvider.queries);
        click("Settings"); choose("About Ava");
        assertEquals("Ava 1.0.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void coversShowAVideoFrameElseThePlaceholder() {
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A frame is registered for Delta at 500_000 µs; Alpha has none, so its cover falls back
        // to the 360-pixel placeholder while Delta shows the 40-pixel frame.
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), Uri.parse(DELTA), 500_000, frame);
        launch();
        // Cover views are tagged with their track's uri.
        Bitmap placeholder = ((BitmapDrawable) ((ImageView) top().findViewWithTag(ALPHA)).getDrawable()).getBitmap();
        assertEquals(360, placeholder.getWidth());
        click("Video");
        assertEquals(40, ((BitmapDrawable) ((ImageView) top().findViewWithTag(DELTA)).getDrawable()).getBitmap().getWidth());
    }
}
