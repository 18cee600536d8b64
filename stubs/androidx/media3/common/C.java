// Stand-in for androidx.media3 (not served by any registry we reach): only the constants that Ava uses.
package androidx.media3.common;

public final class C {
    /** Returned where a time is not known, such as the duration of a file that cannot be read. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int USAGE_MEDIA = android.media.AudioAttributes.USAGE_MEDIA;
    public static final int AUDIO_CONTENT_TYPE_MUSIC = android.media.AudioAttributes.CONTENT_TYPE_MUSIC;
    public static final int WAKE_MODE_LOCAL = 1;
    public static final int SELECTION_FLAG_DEFAULT = 1;
    private C() {}
}
