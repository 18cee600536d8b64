// Stand-in for androidx.media3 (not served by any registry we reach): the custom commands that a connection
// grants, known by their action.
package androidx.media3.session;

import java.util.HashSet;
import java.util.Set;

public final class SessionCommands {
    private final Set<String> actions;
    private SessionCommands(Set<String> actions) { this.actions = actions; }
    public Builder buildUpon() { Builder builder = new Builder(); builder.actions.addAll(actions); return builder; }
    boolean contains(SessionCommand command) { return actions.contains(command.customAction); }

    public static final class Builder {
        private final Set<String> actions = new HashSet<>();
        public Builder add(SessionCommand command) { actions.add(command.customAction); return this; }
        public SessionCommands build() { return new SessionCommands(new HashSet<>(actions)); }
    }
}
