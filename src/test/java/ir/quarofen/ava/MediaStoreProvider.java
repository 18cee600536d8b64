/*
 * Stands in for the device's media store under the "media" authority, counting every query in a
 * static field that tests compare before and after. A projection that starts with DISPLAY_NAME
 * gets one row holding the uri's last path segment; otherwise paths containing "/video/" get
 * VIDEOS and all others get SONGS. openFile hands out a new 64-byte file, except for uris
 * containing "missing".
 */
package ir.quarofen.ava;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** What the device's media provider answers for the "media" authority: three songs, one video, readable files. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Row uris append the _id to these bases, as in AUDIO + 1.
     */
    static final String AUDIO = "content://media/external/audio/media/", VIDEO = "content://media/external/video/media/";
    /** _id, title, duration, artist, album, album_id, in the order of Library's projection, sorted by title. */
    static final Object[][] SONGS = {{1, "Alpha", 200_000, "Bee", "Gold", 7}, {2, "Beta", 400_000, "Cee", "Silver", 8}, {3, "Gamma", 100_000, "Bee", "Gold", 7}};
    static final Object[][] VIDEOS = {{4, "Delta", 300_000}};
    /**
     * Static, so the count survives across activities and is never cleared.
     */
    static int queries;

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        queries++;
        MatrixCursor cursor = new MatrixCursor(projection);
        if (projection[0].equals(OpenableColumns.DISPLAY_NAME)) cursor.addRow(new Object[]{uri.getLastPathSegment()});
        else for (Object[] row : uri.getPath().contains("/video/") ? VIDEOS : SONGS) cursor.addRow(Arrays.copyOf(row, projection.length));
        return cursor;
    }
    @Override public String getType(Uri uri) { return uri.getPath().contains("/video/") ? "video/mp4" : "audio/mpeg"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Lets a test make a uri that cannot be opened.
        if (uri.toString().contains("missing")) throw new FileNotFoundException(uri.toString());
        try {
            // Each open writes its own file, removed when the JVM exits.
            File file = File.createTempFile("media", ".bin");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[64]); }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
    }
    /**
     * Writes are accepted and ignored.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
