// Stand-in for androidx.media3 (not served by any registry we reach): the speed alone; pitch is left out.
package androidx.media3.common;

public final class PlaybackParameters {
    public final float speed;
    public PlaybackParameters(float speed) { this.speed = speed; }
}
