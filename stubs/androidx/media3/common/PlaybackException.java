// Stand-in for androidx.media3 (not served by any registry we reach): an item that cannot be played.
// Error codes and extras are left out.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) { super(message, cause); }
}
