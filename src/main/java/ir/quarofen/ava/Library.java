/*
 * Builds and stores the app's media catalogue. scan queries the device media store for audio and
 * then video, keys each row by its content uri, and merges in imported items that are kept as JSON
 * in the "library" preferences. Track is the shared record: it becomes a media3 MediaItem for
 * playback and round-trips through JSON for storage. Favorites are a string set and playlists a
 * JSON object mapping names to uri arrays; each method reads them fresh from preferences, changes
 * them and writes them back. time formats millisecond durations for display.
 */
package ir.quarofen.ava;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Library {
    /**
     * Immutable record whose uri acts as its identity in scan results, imports, favorites and
     * playlists.
     */
    static final class Track {
        final String uri, title, artist, album;
        final long duration, albumId;
        final boolean video;
        Track(String uri, String title, String artist, String album, long duration, long albumId, boolean video) {
            this.uri = uri; this.title = title; this.artist = artist; this.album = album;
            this.duration = duration; this.albumId = albumId; this.video = video;
        }
        MediaItem item() {
            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                    .setTitle(title).setArtist(artist).setAlbumTitle(album);
            if (albumId > 0 && !video) {
                meta.setArtworkUri(ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"), albumId));
            }
            // Media id and playback uri are both the track uri, so a player item can be matched
            // back to its library entry by id.
            return new MediaItem.Builder().setMediaId(uri).setUri(uri)
                    .setMediaMetadata(meta.build()).build();
        }
        JSONObject json() throws JSONException {
            return new JSONObject().put("uri", uri).put("title", title).put("artist", artist)
                    .put("album", album).put("duration", duration).put("albumId", albumId)
                    .put("video", video);
        }
        /**
         * The opt getters yield "", 0 or false for missing keys, so an incomplete stored entry
         * still becomes a Track instead of throwing.
         */
        static Track parse(JSONObject o) {
            return new Track(o.optString("uri"), o.optString("title"), o.optString("artist"),
                    o.optString("album"), o.optLong("duration"), o.optLong("albumId"),
                    o.optBoolean("video"));
        }
    }

    final Context context;
    final SharedPreferences prefs;
    Library(Context context) {
        // Holding the application context keeps the library from retaining an Activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("library", Context.MODE_PRIVATE);
    }

    /**
     * Audio rows come first, then video rows, each sorted by title ignoring case. Because the
     * LinkedHashMap is keyed by uri and keeps insertion order, imported tracks whose uri is new
     * are appended at the end, and those already present keep their place.
     */
    List<Track> scan() {
        LinkedHashMap<String, Track> tracks = new LinkedHashMap<>();
        for (boolean video : new boolean[]{false,true}) {
            Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The video projection has only indexes 0 to 2, which is why artist, album and album
            // id (indexes 3 to 5) are read only for audio.
            String[] projection = video ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DURATION}
                    : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DURATION, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID};
            // Any exception while querying one collection is swallowed, so the other pass and the
            // imports still contribute.
            try (Cursor c = context.getContentResolver().query(collection, projection, null, null, MediaStore.MediaColumns.TITLE + " COLLATE NOCASE ASC")) {
                if (c == null) continue;
                while (c.moveToNext()) {
                    String uri = ContentUris.withAppendedId(collection, c.getLong(0)).toString();
                    String title = safe(c.getString(1));
                    // Video rows get the fixed artist "Video" and an empty album.
                    String artist = video ? "Video" : safe(c.getString(3));
                    String album = video ? "" : safe(c.getString(4));
                    long duration = c.getLong(2), albumId = video ? 0 : c.getLong(5);
                    tracks.put(uri, new Track(uri, title, artist, album, duration, albumId, video));
                }
            } catch (Exception ignored) {}
        }
        // Imported entries replace scanned ones with the same uri
        for (Track imported : imported()) tracks.put(imported.uri, imported);
        return new ArrayList<>(tracks.values());
    }

    /**
     * Maps null and the literal "<unknown>" to an empty string.
     */
    private static String safe(String value) { return value == null || value.equals("<unknown>") ? "" : value; }
    /**
     * Unparseable stored JSON gives an empty list. A bad element partway through returns only the
     * entries parsed before it.
     */
    List<Track> imported() {
        ArrayList<Track> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("imports", "[]"));
            for (int i = 0; i < array.length(); i++) list.add(Track.parse(array.getJSONObject(i)));
        } catch (JSONException ignored) {}
        return list;
    }

    /**
     * The title falls back from the embedded title to the provider's display name, then to
     * "Media". The track counts as video if the mime type starts with "video/" or the metadata
     * reports it has video. Exceptions from the query, the retriever or the duration parse leave
     * the stored imports unchanged.
     */
    Track importUri(Uri uri) throws Exception {
        String displayName = "Media";
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) displayName = c.getString(0);
        }
        String mime = context.getContentResolver().getType(uri);
        boolean video = mime != null && mime.startsWith("video/");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A non-numeric duration string makes parseLong throw here, before anything is saved.
            long length = duration != null ? Long.parseLong(duration) : 0;
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            Track track = new Track(uri.toString(), title == null || title.isEmpty() ? displayName : title,
                    safe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                    safe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)), length, 0,
                    video || "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)));
            List<Track> list = imported();
            // Re-importing the same uri replaces the old entry and moves it to the end of the
            // list.
            list.removeIf(item -> item.uri.equals(track.uri));
            list.add(track);
            JSONArray array = new JSONArray(); for (Track item : list) array.put(item.json());
            prefs.edit().putString("imports", array.toString()).apply();
            return track;
        } finally { retriever.release(); }
    }

    /**
     * Copied because the set returned by getStringSet must not be modified in place.
     */
    Set<String> favorites() { return new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet())); }
    /**
     * Toggles membership: add returns false when the uri is already present, so it is removed
     * instead.
     */
    void favorite(String uri) { Set<String> set = favorites(); if (!set.add(uri)) set.remove(uri); prefs.edit().putStringSet("favorites", set).apply(); }

    /**
     * Corrupt stored JSON yields an empty object, and the next save then overwrites the stored
     * playlists with it.
     */
    JSONObject playlists() { try { return new JSONObject(prefs.getString("playlists", "{}")); } catch (JSONException e) { return new JSONObject(); } }
    void createPlaylist(String name) throws JSONException { JSONObject data = playlists(); if (data.has(name)) throw new IllegalArgumentException("duplicate"); data.put(name, new JSONArray()); saveLists(data); }
    void deletePlaylist(String name) { JSONObject data = playlists(); data.remove(name); saveLists(data); }
    /**
     * A missing oldName makes getJSONArray throw before anything changes. Renaming a list to its
     * own name is rejected as a duplicate.
     */
    void renamePlaylist(String oldName, String newName) throws JSONException { JSONObject data = playlists(); if (data.has(newName)) throw new IllegalArgumentException("duplicate"); JSONArray items = data.getJSONArray(oldName); data.remove(oldName); data.put(newName, items); saveLists(data); }
    /**
     * Every existing copy of the uri is dropped before it is optionally appended. Adding therefore
     * moves the uri to the end and never duplicates it, and removing clears all copies. An unknown
     * playlist is ignored.
     */
    void playlistTrack(String playlist, String uri, boolean add) throws JSONException {
        JSONObject data = playlists(); JSONArray source = data.optJSONArray(playlist); if (source == null) return;
        JSONArray next = new JSONArray(); for (int i = 0; i < source.length(); i++) { String value = source.getString(i); if (!value.equals(uri)) next.put(value); }
        if (add) next.put(uri); data.put(playlist, next); saveLists(data);
    }
    private void saveLists(JSONObject data) { prefs.edit().putString("playlists", data.toString()).apply(); }
    List<String> playlistIds(String name) { ArrayList<String> result = new ArrayList<>(); JSONArray array = playlists().optJSONArray(name); if (array != null) for (int i = 0; i < array.length(); i++) result.add(array.optString(i)); return result; }

    static String time(long ms) {
        // Negative input shows "0:00". For example, 65,000 ms gives "1:05" and 3,725,000 ms gives
        // 3725 s, so "1:02:05". Locale.US keeps the digits ASCII.
        if (ms < 0) return "0:00"; long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
