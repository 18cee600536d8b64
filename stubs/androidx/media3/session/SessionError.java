// Stand-in for androidx.media3 (not served by any registry we reach): the error codes that Ava answers with.
package androidx.media3.session;

public final class SessionError {
    public static final int ERROR_BAD_VALUE = -3;
    public static final int ERROR_PERMISSION_DENIED = -4;
    public static final int ERROR_NOT_SUPPORTED = -6;
    private SessionError() {}
}
