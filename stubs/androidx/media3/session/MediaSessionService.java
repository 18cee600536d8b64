// Stand-in for androidx.media3 (not served by any registry we reach): a service whose binder hands its session
// to controllers in the same process. The media notification, foreground handling and binding from other
// processes are left out.
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class MediaSessionService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService";

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Override public IBinder onBind(Intent intent) { return new SessionBinder(); }

    final class SessionBinder extends Binder {
        MediaSession session(MediaSession.ControllerInfo controllerInfo) { return onGetSession(controllerInfo); }
    }
}
