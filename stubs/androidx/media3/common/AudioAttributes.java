// Stand-in for androidx.media3 (not served by any registry we reach): usage and content type alone.
package androidx.media3.common;

public final class AudioAttributes {
    private final int usage, contentType;
    private AudioAttributes(int usage, int contentType) { this.usage = usage; this.contentType = contentType; }

    public static final class Builder {
        private int usage = C.USAGE_MEDIA, contentType;
        public Builder setUsage(int usage) { this.usage = usage; return this; }
        public Builder setContentType(int contentType) { this.contentType = contentType; return this; }
        public AudioAttributes build() { return new AudioAttributes(usage, contentType); }
    }
}
