/*
 * Tests PlaybackService through a media3 MediaController bound to the service that
 * AvaRun.startService registers, with no activity involved. Connections and custom command results
 * are futures completed on the main looper, so connect() and send() idle it before calling get().
 * The AUDIO, TIMER and SOUND commands take their arguments in a Bundle. restart() destroys the
 * service and starts a new one with a new controller, to check what it keeps in the "sound" and
 * "session" preferences.
 */
package ir.quarofen.ava;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEqualizer.class)
public class PlaybackServiceTest {
    final Context app = RuntimeEnvironment.getApplication();
    ServiceController<PlaybackService> service;
    MediaController controller;

    @Before public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        service = AvaRun.startService();
        controller = connect(app);
    }

    static MediaController connect(Context context) throws Exception {
        // The session token names PlaybackService by component, which the registered bind answers.
        ListenableFuture<MediaController> future = new MediaController.Builder(context,
                new SessionToken(context, new ComponentName(context, PlaybackService.class))).buildAsync();
        // Completes the pending connection on the main looper before get() waits on it.
        idle();
        return future.get();
    }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static void pass(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }
    static SessionResult send(MediaController to, String action, Bundle args) throws Exception {
        // The command carries no extras of its own; its arguments travel in args.
        ListenableFuture<SessionResult> result = to.sendCustomCommand(new SessionCommand(action, Bundle.EMPTY), args);
        idle();
        return result.get();
    }
    /**
     * A MediaItem for provider audio row id, built through Library.Track.item().
     */
    static MediaItem item(int id) { return new Library.Track(MediaStoreProvider.AUDIO + id, "Song " + id, "", "", 0, 0, false).item(); }
    /** Stops the service as Android does, lets the test change what it saved, and starts it again. */
    void restart(Runnable whileStopped) throws Exception {
        // Destroying the service runs its shutdown, where saved state has to come from;
        // whileStopped can then edit prefs before the next start reads them.
        service.destroy();
        whileStopped.run();
        service = AvaRun.startService();
        controller = connect(app);
    }

    @Test public void customCommandsServeThisPackageOnly() throws Exception {
        assertEquals(SessionResult.RESULT_SUCCESS, send(controller, PlaybackService.AUDIO, Bundle.EMPTY).resultCode);
        // A context reporting another package name connects, but its custom command is refused
        // with a permission error.
        MediaController other = connect(new ContextWrapper(app) { @Override public String getPackageName() { return "com.example.other"; } });
        assertEquals(SessionError.ERROR_PERMISSION_DENIED, send(other, PlaybackService.AUDIO, Bundle.EMPTY).resultCode);
    }

    @Test public void sleepTimerIsClampedTo180Minutes() throws Exception {
        controller.setMediaItems(List.of(item(1)), 0, 0);
        controller.prepare();
        controller.play();
        Bundle args = new Bundle();
        // 999 minutes is clamped to 180: still playing after 179 minutes, paused after 181.
        args.putLong("minutes", 999);
        send(controller, PlaybackService.TIMER, args);
        pass(Duration.ofMinutes(179));
        assertTrue(controller.isPlaying());
        pass(Duration.ofMinutes(2));
        assertFalse(controller.isPlaying());
    }

    @Test public void badBandAnswersBadValueButKeepsTheEnabledChange() throws Exception {
        Bundle args = new Bundle();
        args.putBoolean("enabled", true);
        // Band 99 is out of range and answered as a bad value, yet the enabled flag in the same
        // bundle is still saved and reported by AUDIO.
        args.putInt("band", 99);
        assertEquals(SessionError.ERROR_BAD_VALUE, send(controller, PlaybackService.SOUND, args).resultCode);
        assertTrue(app.getSharedPreferences("sound", 0).getBoolean("enabled", false));
        assertTrue(send(controller, PlaybackService.AUDIO, Bundle.EMPTY).extras.getBoolean("enabled"));
    }

    @Test public void bandLevelsAreClampedSavedAndReappliedOnRestart() throws Exception {
        Bundle args = new Bundle();
        args.putInt("band", 1);
        // Level 99_999 is clamped to 1500, the top of the shadow's range; it is saved as band1 and
        // applied again after a restart, with -1500 reported as min.
        args.putInt("level", 99_999);
        assertEquals(SessionResult.RESULT_SUCCESS, send(controller, PlaybackService.SOUND, args).resultCode);
        assertEquals(1500, app.getSharedPreferences("sound", 0).getInt("band1", 0));
        restart(() -> {});
        Bundle reply = send(controller, PlaybackService.AUDIO, Bundle.EMPTY).extras;
        assertEquals(1500, reply.getIntArray("levels")[1]);
        assertEquals(-1500, reply.getInt("min"));
    }

    @Test public void queueAndStateAreSavedAndRestored() throws Exception {
        controller.setMediaItems(List.of(item(1), item(2), item(3)), 1, 3000);
        controller.setShuffleModeEnabled(true);
        controller.setRepeatMode(Player.REPEAT_MODE_ONE);
        // Idling delivers the controller's changes to the service before it is stopped.
        idle();
        restart(() -> {});
        assertEquals(3, controller.getMediaItemCount());
        assertEquals(MediaStoreProvider.AUDIO + 2, controller.getCurrentMediaItem().mediaId);
        assertEquals(3000, controller.getCurrentPosition());
        assertTrue(controller.getShuffleModeEnabled());
        assertEquals(Player.REPEAT_MODE_ONE, controller.getRepeatMode());
    }

    @Test public void restoreCapsTheIndexAndMapsTheRawRepeatMode() throws Exception {
        List<Integer> modes = new ArrayList<>();
        for (int raw : new int[]{2, 7}) {
            // Index 5 is beyond a two-item queue, so playback starts at the last index, 1. Raw
            // repeat 2 becomes REPEAT_MODE_ALL, and 7, not a valid mode, becomes off.
            restart(() -> app.getSharedPreferences("session", 0).edit().putInt("index", 5).putInt("repeat", raw)
                    .putString("queue", "[{\"uri\":\"" + MediaStoreProvider.AUDIO + "1\"},{\"uri\":\"" + MediaStoreProvider.AUDIO + "2\"}]").commit());
            assertEquals(1, controller.getCurrentMediaItemIndex());
            modes.add(controller.getRepeatMode());
        }
        assertEquals(List.of(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_OFF), modes);
    }
}
