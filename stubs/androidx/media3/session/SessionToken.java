// Stand-in for androidx.media3 (not served by any registry we reach): a token for a session service's
// component; tokens of a running session, and their bundles, are left out.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    final ComponentName service;
    public SessionToken(Context context, ComponentName service) { this.service = service; }
}
