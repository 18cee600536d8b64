// Stand-in for androidx.media3 (not served by any registry we reach): custom commands alone; the predefined
// session command codes are left out.
package androidx.media3.session;

import android.os.Bundle;

public final class SessionCommand {
    public final String customAction;
    public final Bundle customExtras;
    public SessionCommand(String customAction, Bundle customExtras) { this.customAction = customAction; this.customExtras = customExtras; }
}
