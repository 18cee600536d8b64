/*
 * Tests Library on its own against the Robolectric application, with no activity: time formatting,
 * how imports mix with the scanned media store, favorite toggling, and playlist naming and
 * ordering rules. A fresh Library is built for each test; only the import test registers
 * MediaStoreProvider, so only it sees scanned rows.
 */
package ir.quarofen.ava;

import static org.junit.Assert.*;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    final Library library = new Library(RuntimeEnvironment.getApplication());

    /**
     * Reduces tracks to titles, in order, so assertions compare readable lists.
     */
    static List<String> titles(List<Library.Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Library.Track t : tracks) titles.add(t.title);
        return titles;
    }

    @Test public void timeShowsMinutesOrHours() {
        // Worked: -5 ms shows 0:00, 65_999 ms shows 1:05 because the partial second is dropped,
        // and 3_725_000 ms is 1 h 2 min 5 s, so hours appear.
        assertEquals(Arrays.asList("0:00", "1:05", "1:02:05"), Arrays.asList(Library.time(-5), Library.time(65_999), Library.time(3_725_000)));
    }

    @Test public void importsReplaceScannedUrisInPlaceAndReimportMovesToTheEnd() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Uri beta = Uri.parse(MediaStoreProvider.AUDIO + 2), other = Uri.parse(MainActivityTest.DOCS + "other.mp3");
        ShadowMediaMetadataRetriever.addMetadata(beta.toString(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Mine");
        library.importUri(beta);
        library.importUri(other);
        // The imported provider uri keeps Beta's place but takes the retriever's title "Mine". The
        // downloads uri is not a scanned row, so it comes last, named by its file name.
        assertEquals(Arrays.asList("Alpha", "Mine", "Gamma", "Delta", "other.mp3"), titles(library.scan()));
        library.importUri(beta);
        // Importing beta again moves it behind other.mp3 instead of adding a second entry.
        assertEquals(Arrays.asList("other.mp3", "Mine"), titles(library.imported()));
    }

    @Test public void favoriteToggles() {
        library.favorite("a");
        assertTrue(library.favorites().contains("a"));
        library.favorite("a");
        assertTrue(library.favorites().isEmpty());
    }

    @Test public void playlistsRefuseDuplicatesAndKeepEachTrackOnceAtTheEnd() throws Exception {
        library.createPlaylist("Road");
        // Duplicate names fail on create and on rename with IllegalArgumentException, while
        // renaming an unknown playlist surfaces as a JSONException.
        assertThrows(IllegalArgumentException.class, () -> library.createPlaylist("Road"));
        assertThrows(IllegalArgumentException.class, () -> library.renamePlaylist("Road", "Road"));
        assertThrows(JSONException.class, () -> library.renamePlaylist("Missing", "Trip"));
        // Adding a, b, then a again leaves [b, a]: the repeat moves to the end and is not stored
        // twice.
        for (String uri : new String[]{"a", "b", "a"}) library.playlistTrack("Road", uri, true);
        assertEquals(Arrays.asList("b", "a"), library.playlistIds("Road"));
    }
}
