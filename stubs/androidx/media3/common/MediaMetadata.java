// Stand-in for androidx.media3 (not served by any registry we reach): title, artist, album and artwork uri;
// every other field is left out.
package androidx.media3.common;

import android.net.Uri;

public final class MediaMetadata {
    public final CharSequence title, artist, albumTitle;
    public final Uri artworkUri;
    private MediaMetadata(Builder b) { title = b.title; artist = b.artist; albumTitle = b.albumTitle; artworkUri = b.artworkUri; }

    public static final class Builder {
        private CharSequence title, artist, albumTitle;
        private Uri artworkUri;
        public Builder setTitle(CharSequence title) { this.title = title; return this; }
        public Builder setArtist(CharSequence artist) { this.artist = artist; return this; }
        public Builder setAlbumTitle(CharSequence albumTitle) { this.albumTitle = albumTitle; return this; }
        public Builder setArtworkUri(Uri artworkUri) { this.artworkUri = artworkUri; return this; }
        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
