/*
 * Plays the reward animations on the main image view once its placeholder is swapped out, using
 * one of two inner controllers, each with its own sounds and state. Each controller builds an
 * PuzzleState, loads its sounds into a private SoundPool and attaches itself to mainImageView
 * as animation and event listener. Frame callbacks then play sounds or change layout when the
 * model reaches given frames. End and event callbacks post UI work through uiHandler and skip it
 * once the fragment is detached. Frame-based sound delays are counted by FrameCounter, which each
 * controller ticks once per model frame.
 */
package com.calnedor.puzzleforchildren;

import android.animation.AnimatorSet;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.PuzzleLevelConfig;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.ToggleListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiPieceFragment extends BaseFragment implements FocusStateTracker.FocusListener, ProductCallback, SelectionListener, PuzzleEventListener, GameListener {
    /**
     * Animation callbacks post their UI work here, so it runs on this handler's thread instead of
     * inside the callback.
     */
    private Handler uiHandler;
    /**
     * Supplies the piece offsets and scale factor that the deer controller reads when its entry
     * animation is built.
     */
    private PuzzleLevelConfig positionProvider;

    private ImageView placeholderView;
    private GameImageView mainImageView;
    private GameLoopThread spriteController;

    /**
     * Controllers turn touch on mainImageView off while an animation replays and back on when it
     * ends.
     */
    private GlobalTouchController.ViewListTouchController touchController;

    private ImageView backButton;
    private ImageView helpButton;
    private ImageView helpTouchOverlay;

    /**
     * Drives the house animation and its sounds. The first play swaps the placeholder for the
     * animated view and ends with applause. Later plays hide the view and replay the frames, with
     * touch turned off until the end callback turns it back on.
     */
    private class TreemanAnimationController extends AnimationBase implements GameListener, ToggleListener {
        private SoundPool soundPool;
        private SparseIntArray soundIds;
        private FrameCounter splashTimer;
        private FrameCounter happyTimer;
        /**
         * True until the first animation end has been handled; onStart and onAnimationEnd branch
         * on it.
         */
        private boolean initialShow = true;
        /**
         * Last frame handled by onModelFrame, so each frame's sound plays once even if the
         * callback fires several times for that frame.
         */
        private int lastModel = -1;

        /**
         * The animated view takes the placeholder's layout params so it appears where the
         * placeholder was. setupModels must run before registerTouchView because it installs the
         * model and listeners.
         */
        public TreemanAnimationController() {
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());
            setupModels();
            registerTouchView(mainImageView, false);
        }

        /**
         * Duplicate resource ids are merged, so the pool is sized to the number of distinct
         * sounds. soundIds maps each resource id to the id the pool returned. The map must exist
         * before this runs.
         */
        private void loadSounds(int... resIds) {
            Set<Integer> uniqueIds = new HashSet<>();
            for (int id : resIds) uniqueIds.add(id);
            soundPool = GameUtils.createSoundPool(uniqueIds.size());
            for (int resId : uniqueIds) {
                int soundId = soundPool.load(mainImageView.getContext(), resId, 1);
                soundIds.put(resId, soundId);
            }
        }

        private void setupModels() {
            PuzzleState model = new PuzzleState();
            model.setFrames(new int[]{
                    R.drawable.mp_puzzle3_house_1,
                    R.drawable.mp_puzzle3_house_2,
                    R.drawable.mp_puzzle3_house_3,
                    R.drawable.mp_puzzle3_house_4,
                    R.drawable.mp_puzzle3_house_5,
                    R.drawable.mp_puzzle3_house_6,
                    R.drawable.mp_puzzle3_house_7,
                    R.drawable.mp_puzzle3_house_8,
                    R.drawable.mp_puzzle3_house_9,
                    R.drawable.mp_puzzle3_house_10,
                    R.drawable.mp_puzzle3_house_11,
                    R.drawable.mp_puzzle3_house_12,
                    R.drawable.mp_puzzle3_house_13
            });
            // Plays frames 0 to 12 and then steps back to 11; onModelFrame changes the end frame
            // while it runs.
            model.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 11});
            model.setPlaying(false);
            model.setFrameDelayFromCount(13);
            model.setStartFrame(0);
            mainImageView.setAnimationListener(this);
            mainImageView.setModels(model);
            mainImageView.setToggleListener(this);
            // Created before loadSounds, which writes into it.
            soundIds = new SparseIntArray();
            loadSounds(R.raw.treeman_out, R.raw.treeman_bounce, R.raw.gum_bubble_splash, R.raw.treeman_happy, R.raw.handsflap, R.raw.success_applauds);
            spriteController.addCallback(mainImageView);
            splashTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.gum_bubble_splash));
                }
            };
            // With 33 per tick, 100 is reached on the fourth tick (3 × 33 = 99, 4 × 33 = 132), so
            // the splash follows frame 5 by four frames.
            splashTimer.setThreshold(100);
            happyTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.treeman_happy));
                }
            };
            // Reached on the tenth tick (9 × 33 = 297, 10 × 33 = 330).
            happyTimer.setThreshold(300);
        }

        @Override
        public void onStopped(PlaybackCallback callback) {
        }

        @Override
        public void onStart() {
            // First show: the animated view is moved to the front and made visible, and the
            // placeholder is faded out before playback starts.
            if (initialShow) {
                mainImageView.setAlpha(1f);
                mainImageView.bringToFront();
                mainImageView.invalidate();
                placeholderView.setAlpha(0f);
                mainImageView.getCurrentModelInUse().setPlaying(true);
            } else {
                // Replay: touch is disabled until onAnimationEnd turns it back on.
                touchController.setViewEnabled(mainImageView, false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);
                mainImageView.setAlpha(1f);
            }
        }

        @Override
        public void onDestroy(PlaybackCallback callback) {
            // After release the pool is nulled, so the guard makes a second release call, here or
            // in onRelease, do nothing.
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            mainImageView = null;
        }

        @Override
        public void onPause(PlaybackCallback callback) {
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            mainImageView = null;
        }

        @Override
        public void onPieceEvent(PlaybackCallback callback) {
        }

        @Override
        public void onToggled(boolean value) {
        }

        @Override
        public void onFrameChanged(PlaybackCallback callback) {
            splashTimer.tick();
            happyTimer.tick();
            PuzzleState model = mainImageView.getCurrentModelInUse();
            int frame = model.getCurrentFrame();
            // Acts only when the frame changed and its image is ready. Timers are ticked first on
            // every call so their delays keep counting between frame changes.
            if (lastModel != frame && model.isFrameReady()) {
                if (frame == 1) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.treeman_out));
                } else if (frame == 4) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.treeman_bounce));
                } else if (frame == 5) {
                    splashTimer.start();
                } else if (frame == 6) {
                    happyTimer.start();
                } else if (frame == 8) {
                    // Frame 8 lowers the end frame to 10, and frame 12 puts it back to 13, the
                    // value set in setupModels.
                    model.setFrameDelayFromCount(10);
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
                } else if (frame == 10) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
                } else if (frame == 12) {
                    model.setFrameDelayFromCount(13);
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
                }
                lastModel = frame;
            }
        }

        @Override
        public void onAnimationEvent(int animationId) {
        }

        @Override
        public void onAnimationEvent(PlaybackCallback callback, int animationId, GameImageView.AnimationEventType eventType) {
            // Ends reported by other callbacks are ignored.
            if (callback == mainImageView) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!MultiPieceFragment.this.isDestroyed()) {
                            // Only the first end fades in the default overlay and plays the
                            // applause. Every end, first or not, enables touch again.
                            if (initialShow) {
                                initialShow = false;
                                fadeToOverlayDefault();
                                GameUtils.playSound(soundPool, soundIds.get(R.raw.success_applauds));
                            }
                            touchController.setViewEnabled(mainImageView, true);
                        }
                    }
                });
            }
        }

        @Override
        public void onResume(PlaybackCallback callback) {
            soundPool.autoResume();
        }
    }

    /**
     * Drives the deer animation. On entry the view is scaled from the piece position using offsets
     * from positionProvider. When the frames end it slides out by moveDistance and the overlay
     * fades in. Later starts slide the view back and hide it.
     */
    private class DeerAnimationController extends AnimationBase implements GameListener, ToggleListener {
        /**
         * Passed to the animation factories. They equal the event ids 1 and 2 that
         * onAnimationEvent handles.
         */
        private final int enterState = 1;
        private final int exitState = 2;
        private AnimatorSet enterAnimator;
        private AnimatorSet exitAnimator;
        private float[] startPosition;
        private float startX;
        private float startY;
        private float scaleValue;
        private float[] originalPosition;
        private int viewWidth;
        private int[] offset;
        private SoundPool soundPool;
        private SparseIntArray soundIds;
        /**
         * Used by onModelFrame. onViewUpdate keeps lastModel, so the two callbacks track frames
         * apart and one can't mark a frame as handled for the other.
         */
        private int lastFrameJ = -1;
        private int lastModel = -1;

        /**
         * Extra horizontal distance added to the view's left edge when the exit slide is built.
         */
        private int moveDistance;
        /**
         * True until event 2 arrives. It selects the entry branch in onStart and allows the
         * success music at animation end.
         */
        private boolean entering = true;
        private FrameCounter soundTimer;
        private FrameLayout.LayoutParams savedLayoutParams;

        public DeerAnimationController() {
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());
            setupModels();
            registerTouchView(mainImageView, false);
        }

        private void loadSounds(int... resIds) {
            Set<Integer> uniqueIds = new HashSet<>();
            for (int id : resIds) uniqueIds.add(id);
            soundPool = GameUtils.createSoundPool(uniqueIds.size());
            for (int resId : uniqueIds) {
                int soundId = soundPool.load(mainImageView.getContext(), resId, 1);
                soundIds.put(resId, soundId);
            }
        }

        private void setupModels() {
            // 60 is added directly to getLeft() in onAnimationEnd.
            moveDistance = 60;
            PuzzleState model = new PuzzleState();
            model.setFrames(new int[]{
                    R.drawable.mp_puzzle1_deer_1,
                    R.drawable.mp_puzzle1_deer_2,
                    R.drawable.mp_puzzle1_deer_3,
                    R.drawable.mp_puzzle1_deer_4,
                    R.drawable.mp_puzzle1_deer_5,
                    R.drawable.mp_puzzle1_deer_7,
                    R.drawable.mp_puzzle1_deer_8,
                    R.drawable.mp_puzzle1_deer_9
            });
            model.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 5, 5, 6, 7, 6, 7, 6});
            model.setPlaying(false);
            model.setFrameDelayFromCount(16);
            model.setStartFrame(0);
            mainImageView.setModels(model);
            mainImageView.setAnimationListener(this);
            soundIds = new SparseIntArray();
            loadSounds(R.raw.gum_blow_rip, R.raw.gum_bubble_pop, R.raw.oh_no_rip2, R.raw.deer_blink, R.raw.music_success_tradala);
            spriteController.addCallback(mainImageView);
            mainImageView.setToggleListener(this);
            soundTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.gum_blow_rip));
                }
            };
            // Fires on the seventh tick (6 × 33 = 198, 7 × 33 = 231), so the rip sound follows
            // frame 0 by seven frames.
            soundTimer.setThreshold(200);
        }

        @Override
        public void onPieceEvent(PlaybackCallback callback) {
            PuzzleState model = mainImageView.getCurrentModelInUse();
            int frame = model.getCurrentFrame();
            if (lastModel != frame && model.isFrameReady()) {
                // The view fills its parent from frame 5 until frame 8 restores the saved layout.
                if (frame == 5) {
                    // Kept so frame 8 can restore the exact params the view had before it was
                    // stretched.
                    savedLayoutParams = (FrameLayout.LayoutParams) mainImageView.getLayoutParams();
                    FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.TOP | Gravity.START
                    );
                    mainImageView.setLayoutParams(fillParams);
                } else if (frame == 8) {
                    mainImageView.setLayoutParams(savedLayoutParams);
                }
                lastModel = frame;
            }
        }

        @Override
        public void onAnimationEvent(PlaybackCallback callback, int animationId, GameImageView.AnimationEventType eventType) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!MultiPieceFragment.this.isDestroyed()) {
                        if (entering) {
                            GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.music_success_tradala), GameUtils.getSoundVolume(R.raw.music_success_tradala));
                        }
                        // The exit target is the left edge recorded in onStart plus moveDistance.
                        // For example, left 100 gives a target of 160, with viewWidth and
                        // offset[0] also passed to the slide.
                        float currentX = originalPosition[0];
                        float targetX = currentX + moveDistance;
                        exitAnimator = createSlideAnimation(exitState, mainImageView, targetX, viewWidth, offset[0]);
                        exitAnimator.start();
                        fadeInOverlay();
                    }
                }
            });
        }

        @Override
        public void onToggled(boolean enabled) {
        }

        @Override
        public void onFrameChanged(PlaybackCallback callback) {
            soundTimer.tick();
            PuzzleState model = mainImageView.getCurrentModelInUse();
            int frame = model.getCurrentFrame();
            // Same guard as onViewUpdate, but tracked by lastFrameJ. Frame 0 only starts the
            // delayed rip sound, while the other listed frames play at once.
            if (lastFrameJ != frame && model.isFrameReady()) {
                if (frame == 0) {
                    soundTimer.start();
                } else if (frame == 4) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.gum_bubble_pop));
                } else if (frame == 7) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.oh_no_rip2));
                } else if ((frame == 9) || (frame == 11)) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.deer_blink));
                }
                lastFrameJ = frame;
            }
        }

        @Override
        public void onAnimationEvent(int eventType) {
            if (!MultiPieceFragment.this.isDestroyed()) {
                // Event 1 starts frame playback through uiHandler. The detached check runs again
                // inside the Runnable because the fragment may detach before it runs.
                if (eventType == 1) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!MultiPieceFragment.this.isDestroyed()) {
                                mainImageView.getCurrentModelInUse().setPlaying(true);
                            }
                        }
                    });
                } else if (eventType == 2) {
                    // Event 2 ends the entry phase for good and re-enables touch.
                    if (entering) {
                        entering = false;
                    }
                    touchController.setViewEnabled(mainImageView, true);
                }
            }
        }

        @Override
        public void onStopped(PlaybackCallback callback) {
        }

        @Override
        public void onStart() {
            if (entering) {
                startX = mainImageView.getTranslationX();
                startY = mainImageView.getTranslationY();
                // The offsets come back in the provider's units and are converted to pixels in
                // place. startPosition is the view's centre offset from computeCenterOffset, moved
                // by those pixels.
                offset = positionProvider.getPieceOffsets();
                offset[0] = GameUtils.toWidthPx(offset[0]);
                offset[1] = GameUtils.toHeightPx(offset[1]);
                startPosition = computeCenterOffset(mainImageView, startX, startY);
                startPosition[0] += offset[0];
                startPosition[1] += offset[1];
                // Captured only on the entry pass. Later exits and replays reuse these values, so
                // onStart must run with entering true before any exit is built.
                originalPosition = new float[]{mainImageView.getLeft(), mainImageView.getTop()};
                scaleValue = positionProvider.getScaleFactor();
                viewWidth = mainImageView.getWidth();
                // Back, help and its touch overlay are hidden during the entry, and help touch is
                // turned off.
                backButton.setAlpha(0f);
                helpButton.setAlpha(0f);
                helpTouchOverlay.setAlpha(0f);
                updateHelpTouch(false);
                enterAnimator = createScaleAnimation(enterState, mainImageView, startPosition, startX, startY, scaleValue);
                mainImageView.setAlpha(1f);
                mainImageView.bringToFront();
                mainImageView.invalidate();
                placeholderView.setAlpha(0f);
            } else {
                // Replay: any running exit and entry are cancelled before a delayed slide back to
                // startPosition[0] replaces enterAnimator. The view is hidden with its model
                // stopped.
                touchController.setViewEnabled(mainImageView, false);
                exitAnimator.cancel();
                enterAnimator.cancel();
                enterAnimator = createDelayedSlide(enterState, mainImageView, startPosition[0], startX);
                fadeOutOverlay();
                mainImageView.getCurrentModelInUse().setPlaying(false);
                mainImageView.resetAnimation();
            }
            // Both branches leave a fresh enterAnimator, so starting it here covers entry and
            // replay.
            enterAnimator.start();
        }

        @Override
        public void onDestroy(PlaybackCallback callback) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            mainImageView = null;
        }

        @Override
        public void onPause(PlaybackCallback callback) {
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            // Animators are cancelled before the pool is released and the view dropped, so a
            // running animation does not go on after release.
            if (enterAnimator != null) {
                enterAnimator.cancel();
            }
            if (exitAnimator != null) {
                exitAnimator.cancel();
            }
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            mainImageView = null;
        }

        @Override
        public void onResume(PlaybackCallback callback) {
            soundPool.autoResume();
        }
    }

    /**
     * Counts frame ticks after enable() and calls fire() once when the delay is reached, then
     * disables itself. The owning controller must call tick() from its frame callback, or nothing
     * fires.
     */
    private static abstract class FrameCounter {
        private boolean enabled = false;
        /**
         * This count only grows; enable() and disable() leave it as it is.
         */
        private AtomicInteger counter = new AtomicInteger(0);
        private int delay;

        public void setDelay(int value) {
            this.delay = value;
        }

        public void enable() {
            this.enabled = true;
        }

        public void disable() {
            this.enabled = false;
        }

        // Each tick counts as a 33 ms frame towards the delay.
        public void tick() {
            if (enabled) {
                int t = counter.incrementAndGet();
                // Example: delay 200 gives t = 6 → 198, which is not enough, and t = 7 → 231,
                // which fires.
                if (t * 33 >= delay) {
                    disable();
                    fire();
                }
            }
        }

        public abstract void fire();
    }
}
