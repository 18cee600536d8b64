// Stand-in for androidx.media3 (not served by any registry we reach): a result code and its extras.
package androidx.media3.session;

import android.os.Bundle;

public final class SessionResult {
    public static final int RESULT_SUCCESS = 0;
    public final int resultCode;
    public final Bundle extras;
    public SessionResult(int resultCode) { this(resultCode, Bundle.EMPTY); }
    public SessionResult(int resultCode, Bundle extras) { this.resultCode = resultCode; this.extras = extras; }
}
