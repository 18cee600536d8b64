/*
 * Runs an ExoPlayer behind a MediaSession so playback continues outside the activity. onCreate
 * builds the player and session, restores the last queue from the "session" preferences, and then
 * attaches a listener. That listener saves the queue after each batch of player events and
 * rebuilds the equalizer when the audio session id changes. Controllers from this app's own
 * package get three custom commands: a sleep timer that pauses later, a query that returns the
 * equalizer bands, and a setter that changes the equalizer and stores it in the "sound"
 * preferences. ensureEqualizer creates the equalizer lazily and reapplies saved levels; onDestroy
 * saves and releases everything.
 */
package ir.quarofen.ava;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackService extends MediaSessionService {
    /**
     * Custom action names for the session commands handled in onCustomCommand.
     */
    static final String TIMER = "ir.quarofen.ava.SLEEP";
    static final String AUDIO = "ir.quarofen.ava.AUDIO";
    static final String SOUND = "ir.quarofen.ava.SOUND";
    private ExoPlayer player;
    private MediaSession session;
    private Equalizer equalizer;
    /**
     * A main-looper handler runs the sleep timer on the same thread that builds and uses the
     * player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pausing rather than stopping keeps the queue and position for resuming.
     */
    private final Runnable sleep = () -> { if (player != null) player.pause(); };

    @Override public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this).build();
        // Passing true makes the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
        // Playback pauses when audio becomes noisy, and the local wake mode keeps the CPU awake
        // during playback.
        player.setHandleAudioBecomingNoisy(true); player.setWakeMode(C.WAKE_MODE_LOCAL);
        // Opens MainActivity from the session, for example when its notification is tapped.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaSession.Builder(this, player).setSessionActivity(open).setCallback(new MediaSession.Callback() {
            @Override public MediaSession.ConnectionResult onConnect(MediaSession s, MediaSession.ControllerInfo c) {
                MediaSession.ConnectionResult result = MediaSession.Callback.super.onConnect(s, c);
                // Controllers from other packages get only the default commands.
                if (!getPackageName().equals(c.getPackageName())) return result;
                return new MediaSession.ConnectionResult.AcceptedResultBuilder(s)
                        .setAvailableSessionCommands(result.availableSessionCommands.buildUpon()
                                .add(new SessionCommand(TIMER, Bundle.EMPTY))
                                .add(new SessionCommand(AUDIO, Bundle.EMPTY))
                                .add(new SessionCommand(SOUND, Bundle.EMPTY)).build()).build();
            }
            @Override public ListenableFuture<SessionResult> onCustomCommand(MediaSession s, MediaSession.ControllerInfo c, SessionCommand cmd, Bundle args) {
                // Custom commands from other packages are refused here as well as at connect time.
                if (!getPackageName().equals(c.getPackageName())) return Futures.immediateFuture(new SessionResult(SessionError.ERROR_PERMISSION_DENIED));
                if (TIMER.equals(cmd.customAction)) {
                    // A new timer request replaces any pending one, and minutes are clamped to 0
                    // to 180. For example, 30 schedules a pause after 1,800,000 ms, while 0 or a
                    // missing key only cancels.
                    handler.removeCallbacks(sleep); long minutes = Math.max(0, Math.min(180, args.getLong("minutes")));
                    if (minutes > 0) handler.postDelayed(sleep, minutes * 60_000L); return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                }
                if (AUDIO.equals(cmd.customAction)) {
                    ensureEqualizer(); Bundle data = new Bundle();
                    if (equalizer != null) {
                        short bands = equalizer.getNumberOfBands(); short[] range = equalizer.getBandLevelRange();
                        int[] frequencies = new int[bands]; int[] levels = new int[bands];
                        // Center frequencies come in millihertz and are divided down to hertz;
                        // levels stay in millibels, matching the min and max range.
                        for (short i = 0; i < bands; i++) { frequencies[i] = equalizer.getCenterFreq(i) / 1000; levels[i] = equalizer.getBandLevel(i); }
                        data.putInt("min", range[0]); data.putInt("max", range[1]); data.putIntArray("frequencies", frequencies);
                        data.putIntArray("levels", levels); data.putBoolean("enabled", equalizer.getEnabled());
                    }
                    // Without an equalizer the reply is NOT_SUPPORTED with an empty bundle.
                    return Futures.immediateFuture(new SessionResult(equalizer == null ? SessionError.ERROR_NOT_SUPPORTED : SessionResult.RESULT_SUCCESS, data));
                }
                if (!SOUND.equals(cmd.customAction)) return Futures.immediateFuture(new SessionResult(SessionError.ERROR_NOT_SUPPORTED));
                ensureEqualizer(); if (equalizer == null) return Futures.immediateFuture(new SessionResult(SessionError.ERROR_NOT_SUPPORTED));
                // Both keys are optional, so one call may toggle the effect, set one band, or do
                // both. Any exception from the effect is reported as NOT_SUPPORTED.
                try {
                    SharedPreferences prefs = getSharedPreferences("sound", MODE_PRIVATE);
                    if (args.containsKey("enabled")) { boolean enabled = args.getBoolean("enabled"); equalizer.setEnabled(enabled); prefs.edit().putBoolean("enabled", enabled).apply(); }
                    if (args.containsKey("band")) {
                        short band = (short) args.getInt("band"); short[] range = equalizer.getBandLevelRange();
                        // An out-of-range band returns BAD_VALUE, but an enabled change in the
                        // same call has already been applied and saved.
                        if (band < 0 || band >= equalizer.getNumberOfBands()) return Futures.immediateFuture(new SessionResult(SessionError.ERROR_BAD_VALUE));
                        // The level is clamped into the device range; with a range of -1500 to
                        // 1500, a request for 2000 is stored as 1500.
                        short level = (short) Math.max(range[0], Math.min(range[1], args.getInt("level")));
                        equalizer.setBandLevel(band, level); prefs.edit().putInt("band" + band, level).apply();
                    }
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                } catch (Exception unsupported) { return Futures.immediateFuture(new SessionResult(SessionError.ERROR_NOT_SUPPORTED)); }
            }
        }).build();
        restore();
        player.addListener(new Player.Listener() {
            @Override public void onEvents(Player p, Player.Events e) { save(); }
            // The equalizer is bound to one audio session id, so a new id requires releasing it
            // and building a fresh one.
            @Override public void onAudioSessionIdChanged(int id) { if (equalizer != null) equalizer.release(); equalizer = null; ensureEqualizer(); }
        });
    }

    private void ensureEqualizer() {
        // Until the player has an audio session id, no equalizer exists and the AUDIO and SOUND
        // commands report NOT_SUPPORTED.
        if (equalizer != null || player.getAudioSessionId() <= 0) return;
        try {
            equalizer = new Equalizer(0, player.getAudioSessionId());
            SharedPreferences prefs = getSharedPreferences("sound", MODE_PRIVATE); short[] range = equalizer.getBandLevelRange();
            // Saved levels, 0 when absent, are clamped to this device's range before being
            // applied.
            for (short i = 0; i < equalizer.getNumberOfBands(); i++) equalizer.setBandLevel(i, (short) Math.max(range[0], Math.min(range[1], prefs.getInt("band" + i, 0))));
            // If creating or configuring the effect fails, it is released and left null so the
            // commands report it as unsupported.
            equalizer.setEnabled(prefs.getBoolean("enabled", false));
        } catch (Exception unavailable) { if (equalizer != null) equalizer.release(); equalizer = null; }
    }
    private void save() {
        try {
            JSONArray queue = new JSONArray(); int index = 0;
            for (int i = 0; i < player.getMediaItemCount(); i++) {
                // Items without a local uri cannot be replayed, so they are left out of the saved
                // queue, and the saved index counts only the saved items before the current one.
                MediaItem item = player.getMediaItemAt(i); if (item.localConfiguration == null) continue;
                if (i < player.getCurrentMediaItemIndex()) index++;
                // putOpt omits a null title or artist, and missing artwork is stored as an empty
                // string.
                queue.put(new JSONObject().put("uri", item.localConfiguration.uri.toString())
                        .putOpt("title", item.mediaMetadata.title).putOpt("artist", item.mediaMetadata.artist)
                        .put("art", item.mediaMetadata.artworkUri == null ? "" : item.mediaMetadata.artworkUri.toString()));
            }
            // The position is floored at 0 before being stored.
            getSharedPreferences("session", MODE_PRIVATE).edit().putString("queue", queue.toString())
                    .putInt("index", index).putLong("position", Math.max(0, player.getCurrentPosition()))
                    .putBoolean("shuffle", player.getShuffleModeEnabled())
                    .putInt("repeat", player.getRepeatMode()).apply();
        } catch (JSONException ignored) {}
    }
    private void restore() {
        // Any malformed entry or failing call aborts the whole restore, leaving whatever the
        // player had at that point.
        try {
            SharedPreferences prefs = getSharedPreferences("session", MODE_PRIVATE); JSONArray queue = new JSONArray(prefs.getString("queue", "[]"));
            ArrayList<MediaItem> items = new ArrayList<>();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject value = queue.getJSONObject(i); MediaMetadata.Builder builder = new MediaMetadata.Builder()
                        .setTitle(value.optString("title")).setArtist(value.optString("artist"));
                // An empty art string means the item has no artwork.
                if (!value.optString("art").isEmpty()) builder.setArtworkUri(Uri.parse(value.getString("art")));
                items.add(new MediaItem.Builder().setMediaId(value.getString("uri")).setUri(value.getString("uri")).setMediaMetadata(builder.build()).build());
            }
            if (!items.isEmpty()) {
                // The saved index is capped at the last item; for example, index 5 with 3 restored
                // items starts at item 2.
                player.setMediaItems(items, Math.min(prefs.getInt("index", 0), items.size() - 1), prefs.getLong("position", 0));
                player.setShuffleModeEnabled(prefs.getBoolean("shuffle", false));
                int mode = prefs.getInt("repeat", Player.REPEAT_MODE_OFF);
                // Stored values other than ONE or ALL fall back to REPEAT_MODE_OFF.
                player.setRepeatMode(mode == Player.REPEAT_MODE_ONE || mode == Player.REPEAT_MODE_ALL ? mode : Player.REPEAT_MODE_OFF);
                // The queue is prepared but not started, since playWhenReady is not set.
                player.prepare();
            }
        } catch (Exception ignored) {}
    }
    @Override public MediaSession onGetSession(MediaSession.ControllerInfo info) { return session; }
    /**
     * Saving comes first so the final position is captured. Clearing the handler stops the sleep
     * runnable from reaching the player after release.
     */
    @Override public void onDestroy() { save(); handler.removeCallbacksAndMessages(null); if (equalizer != null) equalizer.release(); session.release(); player.release(); super.onDestroy(); }
}
