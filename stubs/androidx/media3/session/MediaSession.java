// Stand-in for androidx.media3 (not served by any registry we reach): a session that holds the player and asks
// its callback about connections and custom commands. Media buttons, the platform MediaSession, notifications
// and library browsing are left out.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class MediaSession {
    final Player player;
    final Callback callback;
    final PendingIntent sessionActivity;
    final List<MediaController> controllers = new ArrayList<>();
    private MediaSession(Player player, Callback callback, PendingIntent sessionActivity) {
        this.player = player; this.callback = callback; this.sessionActivity = sessionActivity;
    }

    /** Disconnects every controller; the player stays with its owner. */
    public void release() { for (MediaController controller : new ArrayList<>(controllers)) controller.disconnect(); }

    public interface Callback {
        default ConnectionResult onConnect(MediaSession session, ControllerInfo controller) {
            return new ConnectionResult.AcceptedResultBuilder(session).build();
        }
        default ListenableFuture<SessionResult> onCustomCommand(MediaSession session, ControllerInfo controller,
                SessionCommand command, Bundle args) {
            return Futures.immediateFuture(new SessionResult(SessionError.ERROR_NOT_SUPPORTED));
        }
    }

    public static final class ControllerInfo {
        private final String packageName;
        ControllerInfo(String packageName) { this.packageName = packageName; }
        public String getPackageName() { return packageName; }
    }

    /** An accepted connection and the custom commands it grants; rejection is left out. */
    public static final class ConnectionResult {
        public final SessionCommands availableSessionCommands;
        private ConnectionResult(SessionCommands availableSessionCommands) { this.availableSessionCommands = availableSessionCommands; }

        public static final class AcceptedResultBuilder {
            private SessionCommands commands = new SessionCommands.Builder().build();
            public AcceptedResultBuilder(MediaSession session) {}
            public AcceptedResultBuilder setAvailableSessionCommands(SessionCommands commands) { this.commands = commands; return this; }
            public ConnectionResult build() { return new ConnectionResult(commands); }
        }
    }

    public static final class Builder {
        private final Player player;
        private Callback callback = new Callback() {};
        private PendingIntent sessionActivity;
        /**
         * The context is ignored in this stub, while Media3 builds the session with it.
         */
        public Builder(Context context, Player player) { this.player = player; }
        public Builder setSessionActivity(PendingIntent activity) { sessionActivity = activity; return this; }
        public Builder setCallback(Callback callback) { this.callback = callback; return this; }
        /**
         * Media3's build throws IllegalStateException when another session with the same id, empty
         * by default, already exists in the process; this stub makes no such check, so any number
         * of sessions can be built.
         */
        public MediaSession build() { return new MediaSession(player, callback, sessionActivity); }
    }
}
