// Stand-in for androidx.media3 (not served by any registry we reach): only the subtitle types that Ava uses.
package androidx.media3.common;

public final class MimeTypes {
    public static final String TEXT_VTT = "text/vtt";
    public static final String TEXT_SSA = "text/x-ssa";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    private MimeTypes() {}
}
