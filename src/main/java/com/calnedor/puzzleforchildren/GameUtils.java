package com.calnedor.puzzleforchildren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.Surface;
import android.view.View;
import android.view.Window;

/**
 * Static helpers shared by every screen. Sizes and positions are given in design units of a
 * 1136 x 640 landscape screen and turned into pixels of the real screen.
 */
public class GameUtils {
    private static final float DESIGN_WIDTH = 1136f;
    private static final float DESIGN_HEIGHT = 640f;

    public static int screenShortSide;
    public static int screenLongSide;
    /**
     * Saved scroll position of the level selectors.
     */
    public static int selectorScrollX;
    /**
     * Last requested screen orientation.
     */
    public static int requestedOrientation;

    private static float widthFactor = 1f;
    private static float heightFactor = 1f;
    private static String resourceUriPrefix;
    private static Typeface typeface;

    public static void initScreenSize(Context context, int width, int height) {
        screenLongSide = Math.max(width, height);
        screenShortSide = Math.min(width, height);
        widthFactor = screenLongSide / DESIGN_WIDTH;
        heightFactor = screenShortSide / DESIGN_HEIGHT;
    }

    public static void initResourceUriPrefix(Context context) {
        resourceUriPrefix = "android.resource://" + context.getPackageName() + "/";
    }

    /**
     * The display rotated by 270 degrees shows the game in reversed landscape.
     */
    public static boolean isReverseLandscape(int rotation) {
        return rotation == Surface.ROTATION_270;
    }

    public static void hideSystemUi(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Starts the app again at its splash screen in a new task and ends the current one.
     */
    public static void restartApp(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void killAppProcess() {
        Process.killProcess(Process.myPid());
    }

    public static void setTypeface(Typeface font) {
        typeface = font;
    }

    public static Typeface getTypeface() {
        return typeface;
    }

    public static int toWidthPx(float x) {
        return Math.round(x * widthFactor);
    }

    public static int toHeightPx(float y) {
        return Math.round(y * heightFactor);
    }

    public static float scaleWidth(float x) {
        return x * widthFactor;
    }

    public static float scaleHeight(float y) {
        return y * heightFactor;
    }

    public static int toScaledWidth(int width) {
        return Math.round(width * widthFactor);
    }

    public static int toScaledHeight(int height) {
        return Math.round(height * heightFactor);
    }

    /**
     * Keeps an aspect ratio: value relates to the result as from relates to to.
     */
    public static int scaleValue(int value, float from, float to) {
        return Math.round(value * to / from);
    }

    private static BitmapFactory.Options bounds(Resources res, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, opts);
        return opts;
    }

    /**
     * The width that goes with the given height at the drawable's aspect ratio.
     */
    public static int scaledWidth(Resources res, int height, int resId) {
        BitmapFactory.Options opts = bounds(res, resId);
        return scaleValue(height, opts.outHeight, opts.outWidth);
    }

    /**
     * The height that goes with the given width at the drawable's aspect ratio.
     */
    public static int scaledHeight(Resources res, int width, int resId) {
        BitmapFactory.Options opts = bounds(res, resId);
        return scaleValue(width, opts.outWidth, opts.outHeight);
    }

    public static BitmapDrawable loadScaledDrawable(Resources res, int resId) {
        return new BitmapDrawable(res, BitmapFactory.decodeResource(res, resId));
    }

    public static void applyBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Detaches the view's background and frees its bitmap.
     */
    public static void recycleBackground(View view) {
        Drawable background = view.getBackground();
        view.setBackground(null);
        if (background instanceof BitmapDrawable && ((BitmapDrawable) background).getBitmap() != null) {
            ((BitmapDrawable) background).getBitmap().recycle();
        }
    }

    public static void setLayerType(int layerType, View view) {
        view.setLayerType(layerType, null);
    }

    public static void finishViewAnimation(View view) {
        view.clearAnimation();
    }

    public static SoundPool createSoundPool(int maxStreams) {
        return new SoundPool.Builder().setMaxStreams(maxStreams)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build();
    }

    public static void playSound(SoundPool soundPool, int sampleId) {
        playSoundWithVolume(soundPool, sampleId, 1f);
    }

    /**
     * A sample id of 0 means the sound was never loaded, and nothing plays.
     */
    public static void playSoundWithVolume(SoundPool soundPool, int sampleId, float volume) {
        if (soundPool != null && sampleId != 0) {
            soundPool.play(sampleId, volume, volume, 1, 0, 1f);
        }
    }

    /**
     * Every sound is mastered at the same level, so each plays at full volume.
     */
    public static float getSoundVolume(int rawResId) {
        return 1f;
    }

    /**
     * Plays a raw sound once on a new player, which releases itself when the sound has ended.
     */
    public static MediaPlayer playOnce(Context context, int rawResId) {
        MediaPlayer player = MediaPlayer.create(context, rawResId);
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
        return player;
    }

    public static void fadeOutAndRelease(int durationMs, MediaPlayer player, int volumePercent) {
        fadeOut(durationMs, player, volumePercent, true);
    }

    public static void fadeOutAndPause(int durationMs, MediaPlayer player, int volumePercent) {
        fadeOut(durationMs, player, volumePercent, false);
    }

    /**
     * Lowers the volume in ten steps over the duration, then releases or pauses the player.
     */
    private static void fadeOut(final int durationMs, final MediaPlayer player, final int volumePercent,
                                final boolean release) {
        if (player == null) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            int step = 10;

            @Override
            public void run() {
                try {
                    if (--step > 0) {
                        float volume = volumePercent / 100f * step / 10f;
                        player.setVolume(volume, volume);
                        handler.postDelayed(this, durationMs / 10);
                    } else if (release) {
                        player.release();
                    } else if (player.isPlaying()) {
                        player.pause();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
