// Stand-in for androidx.media3 (not served by any registry we reach). It decodes nothing and puts out no sound
// or picture: it keeps the state of a player (queue, current item, a position that runs with the clock at the
// set speed, play-when-ready, repeat, shuffle) and moves through the queue as items reach their length, which the
// platform's MediaMetadataRetriever reads. Audio focus, the becoming-noisy pause, wake locks, track selection,
// renderers and notifications are left out: their settings are only kept.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    public static final class Builder {
        private final Context context;
        public Builder(Context context) { this.context = context.getApplicationContext(); }
        public ExoPlayer build() { return new ExoPlayer(context); }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    /** The order that shuffle plays in: the current index first, then the others at random. */
    private final List<Integer> shuffled = new ArrayList<>();
    private final int audioSessionId;
    private int index, state = STATE_IDLE, repeatMode = REPEAT_MODE_OFF, wakeMode;
    private boolean playWhenReady, shuffle, handleAudioFocus, handleAudioBecomingNoisy, eventsPending;
    private float speed = 1f;
    /** The position at the time {@code since} of SystemClock.elapsedRealtime(). */
    private long positionMs, since, durationMs = C.TIME_UNSET;
    private MediaItem loaded, reported;
    private PlaybackException error;
    private AudioAttributes audioAttributes;
    private final Runnable end = this::reachEnd;

    private ExoPlayer(Context context) {
        this.context = context;
        audioSessionId = context.getSystemService(AudioManager.class).generateAudioSessionId();
    }

    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        this.audioAttributes = audioAttributes; this.handleAudioFocus = handleAudioFocus;
    }
    public void setHandleAudioBecomingNoisy(boolean handle) { handleAudioBecomingNoisy = handle; }
    public void setWakeMode(int wakeMode) { this.wakeMode = wakeMode; }
    public int getAudioSessionId() { return audioSessionId; }

    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override public void setMediaItems(List<MediaItem> list, int startIndex, long startPositionMs) {
        items.clear(); items.addAll(list); index = items.isEmpty() ? 0 : startIndex; reshuffle(); loaded = null;
        moveTo(index, startPositionMs);
    }
    @Override public void addMediaItem(MediaItem item) {
        boolean first = items.isEmpty(); items.add(item); reshuffle();
        if (first) moveTo(0, 0); else changed();
    }
    @Override public void moveMediaItem(int from, int to) {
        MediaItem current = getCurrentMediaItem(); items.add(to, items.remove(from));
        index = items.indexOf(current); reshuffle(); changed();
    }
    @Override public void removeMediaItem(int i) {
        boolean current = i == index;
        items.remove(i);
        if (i < index || index >= items.size()) index = Math.max(0, index - 1);
        reshuffle();
        if (current) moveTo(index, 0); else changed();
    }
    @Override public void replaceMediaItem(int i, MediaItem item) {
        items.set(i, item);
        if (i == index) moveTo(index, 0); else changed();
    }
    @Override public int getMediaItemCount() { return items.size(); }
    @Override public MediaItem getMediaItemAt(int i) { return items.get(i); }
    @Override public MediaItem getCurrentMediaItem() { return index < items.size() ? items.get(index) : null; }
    @Override public int getCurrentMediaItemIndex() { return index; }

    @Override public void prepare() { if (state == STATE_IDLE) { load(); changed(); } }
    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }
    @Override public void setPlayWhenReady(boolean play) { sync(); playWhenReady = play; changed(); }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }
    @Override public int getPlaybackState() { return state; }

    @Override public void seekTo(long positionMs) { moveTo(index, positionMs); }
    @Override public void seekTo(int i, long positionMs) { moveTo(i, positionMs); }
    @Override public void seekToDefaultPosition(int i) { moveTo(i, 0); }
    @Override public void seekToNextMediaItem() { int next = step(1); if (next >= 0) moveTo(next, 0); }
    @Override public void seekToPreviousMediaItem() { int previous = step(-1); if (previous >= 0) moveTo(previous, 0); }
    @Override public long getCurrentPosition() {
        if (!isPlaying()) return positionMs;
        long now = positionMs + (long) ((SystemClock.elapsedRealtime() - since) * speed);
        return durationMs == C.TIME_UNSET ? now : Math.min(now, durationMs);
    }
    @Override public long getDuration() { return durationMs; }

    @Override public void setShuffleModeEnabled(boolean enabled) { shuffle = enabled; reshuffle(); changed(); }
    @Override public boolean getShuffleModeEnabled() { return shuffle; }
    @Override public void setRepeatMode(int repeatMode) { this.repeatMode = repeatMode; changed(); }
    @Override public int getRepeatMode() { return repeatMode; }
    @Override public void setPlaybackSpeed(float speed) { sync(); this.speed = speed; changed(); }
    @Override public PlaybackParameters getPlaybackParameters() { return new PlaybackParameters(speed); }

    /** Stops playback and lets go of the listeners; the player is not used after this. */
    @Override public void release() {
        sync(); playWhenReady = false; state = STATE_IDLE;
        handler.removeCallbacksAndMessages(null); listeners.clear();
    }

    private void sync() { positionMs = getCurrentPosition(); since = SystemClock.elapsedRealtime(); }

    /** Makes item i current at the position; a prepared player loads the item when it is another one or had ended. */
    private void moveTo(int i, long position) {
        index = i; positionMs = Math.max(0, position); since = SystemClock.elapsedRealtime();
        if (state != STATE_IDLE && (state == STATE_ENDED || getCurrentMediaItem() != loaded)) load();
        changed();
    }

    /** Opens the current item for reading and reads its length; an item that cannot be read is an error. */
    private void load() {
        MediaItem item = loaded = getCurrentMediaItem(); durationMs = C.TIME_UNSET;
        if (item == null) { state = STATE_ENDED; return; }
        Uri uri = item.localConfiguration == null ? null : item.localConfiguration.uri;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            in.read();
        } catch (Exception unreadable) {
            state = STATE_IDLE; error = new PlaybackException("Cannot read " + uri, unreadable); return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) durationMs = Long.parseLong(duration);
        } catch (Exception unknown) {
            durationMs = C.TIME_UNSET;
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
        state = STATE_READY;
    }

    /** The index delta steps away in the play order, wrapping with REPEAT_MODE_ALL; -1 when there is none. */
    private int step(int delta) {
        int n = items.size(), at = (shuffle ? shuffled.indexOf(index) : index) + delta;
        if (n == 0 || (repeatMode != REPEAT_MODE_ALL && (at < 0 || at >= n))) return -1;
        at = Math.floorMod(at, n);
        return shuffle ? shuffled.get(at) : at;
    }

    private void reshuffle() {
        shuffled.clear();
        for (int i = 0; i < items.size(); i++) if (i != index) shuffled.add(i);
        Collections.shuffle(shuffled);
        if (index < items.size()) shuffled.add(0, index);
    }

    private void reachEnd() {
        if (getCurrentPosition() < durationMs) { changed(); return; }
        int next = repeatMode == REPEAT_MODE_ONE ? index : step(1);
        if (next >= 0) { moveTo(next, 0); return; }
        sync(); state = STATE_ENDED; changed();
    }

    /** Schedules the end of the current item and, once for a batch of changes, the listeners' callbacks. */
    private void changed() {
        handler.removeCallbacks(end);
        if (isPlaying() && durationMs != C.TIME_UNSET)
            handler.postDelayed(end, (long) Math.ceil((durationMs - getCurrentPosition()) / speed));
        if (eventsPending) return;
        eventsPending = true;
        handler.post(() -> {
            eventsPending = false;
            MediaItem current = getCurrentMediaItem();
            if (current != reported) { reported = current; for (Listener l : listeners) l.onMediaItemTransition(current, 0); }
            if (error != null) { PlaybackException e = error; error = null; for (Listener l : listeners) l.onPlayerError(e); }
            for (Listener l : listeners) l.onEvents(this, new Events());
        });
    }
}
