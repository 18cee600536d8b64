// Stand-in for androidx.media3 (not served by any registry we reach): a view that holds the player it is given.
// It draws no video, subtitles or controls.
package androidx.media3.ui;

import android.content.Context;
import android.view.View;

import androidx.media3.common.Player;

public class PlayerView extends View {
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;
    private Player player;
    private int showBuffering;
    public PlayerView(Context context) { super(context); }
    public void setPlayer(Player player) { this.player = player; }
    public void setShowBuffering(int showBuffering) { this.showBuffering = showBuffering; }
}
