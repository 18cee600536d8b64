package ir.quarofen.ava;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does on Robolectric what Android does when Ava is opened on a phone, and writes a screenshot of what
 * is on top to target/ava.png. Run it with {@code mvn -B test -Dtest=AvaRun}, adding -Dava.open=PATH to open a file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class AvaRun {
    /** Creates PlaybackService and hands its binder to bindService for the manifest's service. */
    static ServiceController<PlaybackService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.get().onBind(bind));
        return service;
    }

    /** Launches MainActivity with the intent (a plain launcher intent when null) and lets it settle. */
    static ActivityController<MainActivity> launch(Intent intent) {
        Intent start = intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        start.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, start).setup();
        settle(activity.get());
        return activity;
    }

    /** Runs the main looper, a frame at a time, until it and the activity's worker threads have nothing left to do now. */
    static void settle(Activity activity) {
        ThreadPoolExecutor worker = ReflectionHelpers.getField(activity, "worker");
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            if (worker.getCompletedTaskCount() == worker.getTaskCount() && shadowOf(Looper.getMainLooper()).isIdle()) quiet++;
            else { quiet = 0; try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); } }
        }
    }

    @Test public void run() throws Exception {
        startService();
        String open = System.getProperty("ava.open", "");
        Intent intent = null;
        if (!open.isEmpty()) {
            File file = new File(open).getAbsoluteFile();
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
        }
        MainActivity activity = launch(intent).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/ava.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Ava is running; screenshot: target/ava.png");
    }
}
