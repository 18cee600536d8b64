// Stand-in for androidx.media3 (not served by any registry we reach): the player calls that Ava makes, with
// the listener callbacks it overrides. Tracks, timelines, volume, video size and commands are left out.
package androidx.media3.common;

import java.util.List;

public interface Player {
    int STATE_IDLE = 1, STATE_READY = 3, STATE_ENDED = 4;
    int REPEAT_MODE_OFF = 0, REPEAT_MODE_ONE = 1, REPEAT_MODE_ALL = 2;

    /** A batch of changes, handed to {@link Listener#onEvents} after them. Which events it holds is left out. */
    final class Events {}

    interface Listener {
        default void onEvents(Player player, Events events) {}
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        default void onPlayerError(PlaybackException error) {}
        default void onAudioSessionIdChanged(int audioSessionId) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs);
    void addMediaItem(MediaItem item);
    void moveMediaItem(int from, int to);
    void removeMediaItem(int index);
    void replaceMediaItem(int index, MediaItem item);
    int getMediaItemCount();
    MediaItem getMediaItemAt(int index);
    MediaItem getCurrentMediaItem();
    int getCurrentMediaItemIndex();
    void prepare();
    void play();
    void pause();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    boolean isPlaying();
    int getPlaybackState();
    void seekTo(long positionMs);
    void seekTo(int index, long positionMs);
    void seekToDefaultPosition(int index);
    void seekToNextMediaItem();
    void seekToPreviousMediaItem();
    long getCurrentPosition();
    long getDuration();
    void setShuffleModeEnabled(boolean enabled);
    boolean getShuffleModeEnabled();
    void setRepeatMode(int repeatMode);
    int getRepeatMode();
    void setPlaybackSpeed(float speed);
    PlaybackParameters getPlaybackParameters();
    void release();
}
