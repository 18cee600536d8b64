// Stand-in for androidx.media3 (not served by any registry we reach): an id, metadata, a local uri and its
// side-loaded subtitles. Clipping, DRM, ads and live settings are left out.
package androidx.media3.common;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

/**
 * Unlike Media3's MediaItem, this stub overrides neither equals nor hashCode, so two items built
 * from the same values compare unequal and only the same instance matches.
 */
public final class MediaItem {
    public final String mediaId;
    public final MediaMetadata mediaMetadata;
    /** Null when the item was built without a uri. */
    public final LocalConfiguration localConfiguration;
    private MediaItem(String mediaId, MediaMetadata mediaMetadata, LocalConfiguration localConfiguration) {
        this.mediaId = mediaId; this.mediaMetadata = mediaMetadata; this.localConfiguration = localConfiguration;
    }
    public Builder buildUpon() {
        Builder builder = new Builder().setMediaId(mediaId).setMediaMetadata(mediaMetadata);
        if (localConfiguration != null) { builder.uri = localConfiguration.uri; builder.subtitles = localConfiguration.subtitleConfigurations; }
        return builder;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final List<SubtitleConfiguration> subtitleConfigurations;
        LocalConfiguration(Uri uri, List<SubtitleConfiguration> subtitleConfigurations) {
            this.uri = uri; this.subtitleConfigurations = subtitleConfigurations;
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final int selectionFlags;
        private SubtitleConfiguration(Uri uri, String mimeType, int selectionFlags) {
            this.uri = uri; this.mimeType = mimeType; this.selectionFlags = selectionFlags;
        }
        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private int selectionFlags;
            public Builder(Uri uri) { this.uri = uri; }
            public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
            public Builder setSelectionFlags(int selectionFlags) { this.selectionFlags = selectionFlags; return this; }
            public SubtitleConfiguration build() { return new SubtitleConfiguration(uri, mimeType, selectionFlags); }
        }
    }

    public static final class Builder {
        private String mediaId = "";
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder().build();
        private Uri uri;
        private List<SubtitleConfiguration> subtitles = Collections.emptyList();
        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }
        public Builder setUri(String uri) { this.uri = uri == null ? null : Uri.parse(uri); return this; }
        public Builder setMediaMetadata(MediaMetadata mediaMetadata) { this.mediaMetadata = mediaMetadata; return this; }
        /**
         * The list passed in is kept as it is, while Media3 stores an immutable copy, so later
         * changes to the caller's list show through in the built item.
         */
        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitles) { this.subtitles = subtitles; return this; }
        public MediaItem build() {
            return new MediaItem(mediaId, mediaMetadata, uri == null ? null : new LocalConfiguration(uri, subtitles));
        }
    }
}
