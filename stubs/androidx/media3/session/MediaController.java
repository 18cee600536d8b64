// Stand-in for androidx.media3 (not served by any registry we reach): a controller that binds to the token's
// session service in the same process, is accepted by the session's callback, and then plays through the
// session's player. Binding to other processes, browsing and the controller's own command checks on player
// calls are left out.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * No thread check is made on any call, while Media3 requires a controller to be used on its
 * application thread and throws IllegalStateException otherwise.
 */
public final class MediaController implements Player {
    private final Context context;
    private final ServiceConnection connection;
    private final MediaSession session;
    private final MediaSession.ControllerInfo info;
    private final SessionCommands commands;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean connected = true;

    private MediaController(Context context, ServiceConnection connection, MediaSession session,
            MediaSession.ControllerInfo info, SessionCommands commands) {
        this.context = context; this.connection = connection; this.session = session; this.info = info; this.commands = commands;
        session.controllers.add(this);
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;
        public Builder(Context context, SessionToken token) { this.context = context; this.token = token; }

        public ListenableFuture<MediaController> buildAsync() {
            SettableFuture<MediaController> future = SettableFuture.create();
            MediaSession.ControllerInfo info = new MediaSession.ControllerInfo(context.getPackageName());
            ServiceConnection connection = new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                    MediaSession session = binder instanceof MediaSessionService.SessionBinder
                            ? ((MediaSessionService.SessionBinder) binder).session(info) : null;
                    if (future.isCancelled() || session == null) {
                        context.unbindService(this);
                        future.setException(new IllegalStateException("No session in " + name));
                        return;
                    }
                    MediaSession.ConnectionResult result = session.callback.onConnect(session, info);
                    future.set(new MediaController(context, this, session, info, result.availableSessionCommands));
                }
                @Override public void onServiceDisconnected(ComponentName name) {}
            };
            Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.service);
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
                future.setException(new IllegalStateException("Cannot bind " + token.service));
            return future;
        }
    }

    /** Releases a connected controller, or cancels one that is still connecting. */
    public static void releaseFuture(Future<? extends MediaController> future) {
        if (!future.cancel(false)) {
            try { future.get().release(); } catch (Exception failed) { /* never connected: nothing to release */ }
        }
    }

    /** Sends a custom command to the session, which hears only commands that its connection granted. */
    public ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command, Bundle args) {
        if (!connected || !commands.contains(command))
            return Futures.immediateFuture(new SessionResult(SessionError.ERROR_PERMISSION_DENIED));
        return session.callback.onCustomCommand(session, info, command, args);
    }

    /** Drops the listeners from the session's player; the session calls it when it is released. */
    void disconnect() {
        if (!connected) return;
        connected = false;
        for (Listener listener : listeners) session.player.removeListener(listener);
        listeners.clear();
        session.controllers.remove(this);
    }

    @Override public void release() { if (connected) { disconnect(); context.unbindService(connection); } }

    /**
     * Listeners are added straight to the session's player, so onEvents receives that player as
     * its first argument, whereas a Media3 controller passes itself.
     */
    @Override public void addListener(Listener listener) { listeners.add(listener); session.player.addListener(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); session.player.removeListener(listener); }
    /**
     * These calls still reach the session's player after release or disconnect, and the getters
     * still read it live; a released Media3 controller ignores player calls and its getters return
     * defaults instead.
     */
    @Override public void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs) { session.player.setMediaItems(items, startIndex, startPositionMs); }
    @Override public void addMediaItem(MediaItem item) { session.player.addMediaItem(item); }
    @Override public void moveMediaItem(int from, int to) { session.player.moveMediaItem(from, to); }
    @Override public void removeMediaItem(int index) { session.player.removeMediaItem(index); }
    @Override public void replaceMediaItem(int index, MediaItem item) { session.player.replaceMediaItem(index, item); }
    @Override public int getMediaItemCount() { return session.player.getMediaItemCount(); }
    @Override public MediaItem getMediaItemAt(int index) { return session.player.getMediaItemAt(index); }
    @Override public MediaItem getCurrentMediaItem() { return session.player.getCurrentMediaItem(); }
    @Override public int getCurrentMediaItemIndex() { return session.player.getCurrentMediaItemIndex(); }
    @Override public void prepare() { session.player.prepare(); }
    @Override public void play() { session.player.play(); }
    @Override public void pause() { session.player.pause(); }
    @Override public void setPlayWhenReady(boolean playWhenReady) { session.player.setPlayWhenReady(playWhenReady); }
    @Override public boolean getPlayWhenReady() { return session.player.getPlayWhenReady(); }
    @Override public boolean isPlaying() { return session.player.isPlaying(); }
    @Override public int getPlaybackState() { return session.player.getPlaybackState(); }
    @Override public void seekTo(long positionMs) { session.player.seekTo(positionMs); }
    @Override public void seekTo(int index, long positionMs) { session.player.seekTo(index, positionMs); }
    @Override public void seekToDefaultPosition(int index) { session.player.seekToDefaultPosition(index); }
    @Override public void seekToNextMediaItem() { session.player.seekToNextMediaItem(); }
    @Override public void seekToPreviousMediaItem() { session.player.seekToPreviousMediaItem(); }
    @Override public long getCurrentPosition() { return session.player.getCurrentPosition(); }
    @Override public long getDuration() { return session.player.getDuration(); }
    @Override public void setShuffleModeEnabled(boolean enabled) { session.player.setShuffleModeEnabled(enabled); }
    @Override public boolean getShuffleModeEnabled() { return session.player.getShuffleModeEnabled(); }
    @Override public void setRepeatMode(int repeatMode) { session.player.setRepeatMode(repeatMode); }
    @Override public int getRepeatMode() { return session.player.getRepeatMode(); }
    @Override public void setPlaybackSpeed(float speed) { session.player.setPlaybackSpeed(speed); }
    @Override public PlaybackParameters getPlaybackParameters() { return session.player.getPlaybackParameters(); }
}
