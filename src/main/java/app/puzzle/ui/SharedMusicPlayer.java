package app.puzzle.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.calnedor.puzzleforchildren.GameUtils;
import com.calnedor.puzzleforchildren.R;

/**
 * Holds a single shared, looping background music player that is created on first use.
 */
public class SharedMusicPlayer {
    private static MediaPlayer player;
    /**
     * Configured volume from 0 to 100, kept so stop() can fade out from it.
     */
    private static int volumePercent;
    private static Object lock = new Object();

    /**
     * Lazy creation. Callers hold the lock, so two threads cannot both create a player.
     */
    private static void prepare(Context context) {
        if (player == null) {
            Log.d("sharedmediaplayer", "create");
            volumePercent = context.getResources().getInteger(R.integer.selection_bg_volume);
            // Converts the percent to the 0.0 to 1.0 scale that MediaPlayer.setVolume takes. For
            // example, 60 becomes 0.6f.
            float volume = volumePercent / 100.0f;
            player = MediaPlayer.create(context, R.raw.scrollworldbackgroundmusic1a);
            player.setLooping(true);
            player.setVolume(volume, volume);
        }
    }

    /**
     * Read without the lock.
     */
    public static boolean isCreated() {
        return player != null;
    }

    /**
     * Pauses music playback if playing.
     *
     * @param context application or activity context
     */
    public static void pause(Context context) {
        synchronized (lock) {
            // Pausing before any play still creates the player, which then stays idle.
            prepare(context);
            try {
                if (player.isPlaying()) {
                    Log.d("sharedmediaplayer", "pause");
                    player.pause();
                } else {
                    Log.d("sharedmediaplayer", "no pause since is not playing");
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts music playback if not already playing.
     *
     * @param context application or activity context
     */
    public static void play(Context context) {
        synchronized (lock) {
            prepare(context);
            try {
                if (!player.isPlaying()) {
                    Log.d("sharedmediaplayer", "start");
                    player.start();
                } else {
                    Log.d("sharedmediaplayer", "no start since isplaying");
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the music and drops the shared player.
     *
     * @param context application or activity context
     */
    public static void stop(Context context) {
        synchronized (lock) {
            // Does nothing if no player was created. The next play() builds a new one.
            if (player != null) {
                try {
                    Log.d("sharedmediaplayer", "stop");
                    // The player is handed to the fade-out helper and then dropped here, so a
                    // later play() starts a fresh player rather than resuming.
                    GameUtils.fadeOutAndRelease(1000, player, volumePercent);
                    player = null;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
