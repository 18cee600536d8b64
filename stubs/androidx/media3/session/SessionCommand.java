// Stand-in for androidx.media3 (not served by any registry we reach): custom commands alone, known by their
// action; the predefined session command codes and the command's extras are left out.
package androidx.media3.session;

import android.os.Bundle;

public final class SessionCommand {
    public final String customAction;
    public SessionCommand(String customAction, Bundle customExtras) { this.customAction = customAction; }
}
