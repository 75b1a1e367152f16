/*
 * Plays a scripted golf-ball scene on the fragment's main image: the ball blinks, is swung off the
 * right edge, re-enters from the left while spinning, and drops into a hole between grass and
 * cutout overlays. GolfSwingAnimator stores a stage number in the current PuzzleState's state
 * (0 idle, 1 swing, 2 flight, 3 drop) and reacts to GameImageView callbacks. onAnimationEvent
 * leaves stage 0, advanceFrame pushes progress forward and ticks three FrameCounter sound timers,
 * and updateAnimation moves to the next stage when position thresholds are crossed. The animator
 * shares the outer fragment's views, so those must be set before it is built, and onRelease must
 * come last.
 */
package com.calnedor.puzzleforchildren;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import com.draglogic.JakeDragLayer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiPieceFragment extends BaseFragment implements PieceTray.Callback,
        PuzzleStateListener, PuzzleEventListener, SelectionListener, GameListener {

    private ImageView placeholderView;
    private GameImageView mainImageView;
    private ImageView instructionView;
    /**
     * Host layer that receives the grass and cutout overlays in GolfSwingAnimator.onStart.
     */
    private JakeDragLayer dragLayer;
    private Handler uiHandler;
    /**
     * Supplies the piece offsets in design units; onStart converts them to pixels in place.
     */
    private PuzzleLevelConfig positionProvider;
    private GameLoopThread spriteController;

    private static abstract class FrameCounter {

        /**
         * Target delay in milliseconds, compared against ticks times 33.
         */
        private int delay;
        /**
         * Never reset, so re-enabling a timer that already fired makes it fire again on the next
         * tick.
         */
        private AtomicInteger counter = new AtomicInteger(0);
        private boolean enabled = false;

        public FrameCounter() {

        }

        public abstract void fire();

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        // Each tick counts as 33 ms; fires once the delay has passed.
        public void tick() {
            if (enabled) {
                int current = counter.incrementAndGet();
                // Worked example: with a delay of 500, 15 ticks give 495 and 16 ticks give 528, so
                // the sound fires on the 16th tick. Delays of 1500 and 600 fire on ticks 46 and
                // 19. Disabling before fire() keeps it from repeating on later ticks.
                if ((current * 33) >= delay) {
                    disable();
                    fire();
                }
            }
        }
    }

    private class GolfSwingAnimator extends AnimationBase implements ToggleListener, GameListener {

        private int lastFrame;
        private final int idleState = 0;
        private final int swingState = 1;
        private final int flightState = 2;
        /**
         * Subtracted in updateAnimation, so each update turns the ball by +7 degrees.
         */
        private final int rotationStep = -7;
        private SoundPool soundPool;
        private SparseIntArray soundIds;
        private ImageView grassView;
        private ImageView cutoutView;
        /**
         * Pixel Y at which the falling ball counts as in the hole (514 design units).
         */
        private int holeThreshold;
        /**
         * Pixel Y at or above which the flying ball switches to the drop stage (36 design units).
         */
        private int raiseThreshold;
        private FrameCounter surpriseTimer;
        private FrameCounter spinTimer;
        private FrameCounter clapTimer;
        private float[] modelOffsets;
        private float startX;
        private float startY;
        private int[] screenOffset;

        public GolfSwingAnimator() {
            // Uses the outer placeholderView and mainImageView, so both must already be set when
            // the animator is built.
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());
            buildViews();
            // Set to -1 so the first ready frame in stage 0 always counts as a change.
            lastFrame = -1;
        }

        private void buildViews() {
            Resources res = getResources();
            // The cutout covers the full 1136 by 640 design screen from the top-left corner.
            FrameLayout.LayoutParams cutoutParams = new FrameLayout.LayoutParams(GameUtils.toWidthPx(1136.f),
                    GameUtils.toHeightPx(640.f), Gravity.TOP | Gravity.START);

            cutoutParams.setMargins(0, 0, 0, 0);
            cutoutView = new ImageView(G());
            cutoutView.setLayoutParams(cutoutParams);
            Drawable cutoutDrawable = GameUtils.loadScaledDrawable(res, R.drawable.iphone5_2_puzzle12_cutout);
            GameUtils.applyBackground(cutoutView, cutoutDrawable);

            FrameLayout.LayoutParams grassParams = new FrameLayout.LayoutParams(GameUtils.toScaledWidth(458),
                    GameUtils.toScaledHeight(198), Gravity.TOP | Gravity.START);
            // Places the grass at (132, 506) in design units, scaled to the screen.
            grassParams.setMargins(GameUtils.toWidthPx(132.f), GameUtils.toHeightPx(506.f), 0, 0);
            grassView = new ImageView(G());
            grassView.setLayoutParams(grassParams);
            Drawable grassDrawable = GameUtils.loadScaledDrawable(res, R.drawable.mp_puzzle12_grass);
            GameUtils.applyBackground(grassView, grassDrawable);
            raiseThreshold = GameUtils.toHeightPx(36.f);
            holeThreshold = GameUtils.toHeightPx(514.f);

            PuzzleState model1 = new PuzzleState();
            model1.setFrames(new int[]{R.drawable.mp_puzzle12_golfball_1, R.drawable.mp_puzzle12_golfball_2});
            // Frame 1 appears once per cycle, so the blink sound in advanceFrame plays once per
            // pass.
            model1.setFrameSequence(new int[]{0, 1, 0, 0});
            model1.setPlaying(false);
            model1.setFrameDelayFromCount(13);
            model1.setStartFrame(0);
            // Stage 0 is the idle blink. The model is added first, so it is index 0 in setModels.
            model1.state.set(idleState);

            PuzzleState model4 = new PuzzleState();
            model4.setVelocity(10.f, 33.0);
            model4.setFrames(new int[]{R.drawable.mp_puzzle12_golfball_4, R.drawable.mp_puzzle12_golfball_6,
                    R.drawable.mp_puzzle12_golfball_7});

            model4.setFrameSequence(new int[]{0, 1, 2});
            model4.setPlaying(false);
            model4.setFrameDelayFromCount(13);
            model4.setStartFrame(0);
            // Stage 1 is the swing. The model is index 1, which onAnimationEvent switches to.
            model4.state.set(swingState);

            mainImageView.setModels(model1, model4);
            mainImageView.setAnimationListener(this);
            soundIds = new SparseIntArray();
            // All seven ids are distinct, so the pool is sized for 7 streams.
            loadSounds(R.raw.monster_blink, R.raw.golf_swing, R.raw.golf_bounce, R.raw.golf_clapping, R.raw.golf_in_hole, R.raw.golf_surprised1, R.raw.bubble_spin_1);

            spriteController.addCallback(mainImageView);
            // The animator's own stage logic runs through these listener callbacks.
            mainImageView.setToggleListener(this);

            (surpriseTimer = new FrameCounter() {

                @Override
                public void onThreshold() {
                    int soundId = soundIds.get(R.raw.golf_surprised1);
                    GameUtils.playSound(soundPool, soundId);
                }
            }).setThreshold(500);
            (spinTimer = new FrameCounter() {

                @Override
                public void onThreshold() {
                    int soundId = soundIds.get(R.raw.bubble_spin_1);
                    GameUtils.playSound(soundPool, soundId);
                }
            }).setThreshold(1500);
            (clapTimer = new FrameCounter() {

                @Override
                public void onThreshold() {
                    int soundId = soundIds.get(R.raw.golf_clapping);
                    GameUtils.playSound(soundPool, soundId);
                }
            }).setThreshold(600);
        }

        private void loadSounds(int... soundIds) {
            // The HashSet drops duplicate ids, so the pool is sized to distinct sounds and each
            // raw resource is loaded once.
            Set<Integer> ids = new HashSet<Integer>();
            for (int i : soundIds) {
                ids.add(i);
            }
            soundPool = GameUtils.createSoundPool(ids.size());
            for (int id : ids) {
                // The parameter shadows the field, so this. is needed to store into the map. Each
                // entry maps a raw resource id to the pool's sound id.
                this.soundIds.put(id, soundPool.load(mainImageView.getContext(), id, 1));
            }
        }

        @Override
        public void onToggled(boolean toggled) {

        }

        @Override
        public void onPieceEvent(PlaybackCallback callback) {
            PuzzleState model = mainImageView.getCurrentModelInUse();

            // Stage 1 ends once the ball's X reaches the screen's long side, that is, once it has
            // left on the right.
            if (model.state.get() == 1) {
                if (mainImageView.getX() >= GameUtils.screenLongSide) {
                    // The model is deactivated while its timing and frame duration are changed,
                    // then reactivated, so playback never runs on half-updated settings.
                    model.setMoving(false);
                    model.setPlaying(false);
                    // Restarts the ball off-screen on the left at (-326, 349) design units for the
                    // flight stage.
                    mainImageView.setNextX(GameUtils.toWidthPx(-326.f));
                    mainImageView.setNextY(GameUtils.toHeightPx(349.f));
                    model.state.set(flightState);
                    model.setFrameDelayFromCount(25);
                    model.setVelocity(5.4f, 32.5f);
                    model.setPlaying(true);
                    model.setMoving(true);
                    // The surprise sound follows about 0.5 s later and the spin sound about 1.5 s
                    // later, counted in advanceFrame ticks.
                    surpriseTimer.start();
                    spinTimer.start();
                }
            } else if (model.state.get() == flightState) {
                mainImageView.setRotation(mainImageView.getRotation() - rotationStep);
                // Y at or below the raise threshold ends the flight. The grass is revealed and the
                // angle is set to 270 for the drop.
                if (mainImageView.getY() <= raiseThreshold) {
                    grassView.setAlpha(1.f);
                    model.setAngle(270.0);
                    // Stage 3 is the drop toward the hole. advanceFrame also advances progress
                    // here.
                    model.state.set(3);
                    int soundId = soundIds.get(R.raw.golf_bounce);
                    GameUtils.playSound(soundPool, soundId);
                }
            } else if (model.state.get() == 3) {
                // On reaching the hole, the in-hole sound plays, clapping is scheduled about 0.6 s
                // later, and the model stops.
                if (mainImageView.getY() >= holeThreshold) {
                    int soundId = soundIds.get(R.raw.golf_in_hole);
                    GameUtils.playSound(soundPool, soundId);
                    clapTimer.start();
                    model.setPlaying(false);
                    model.setMoving(false);
                    fadeToOverlayDefault();
                } else {
                    mainImageView.setRotation(mainImageView.getRotation() - rotationStep);
                }
            }
        }

        @Override
        public void onStopped(PlaybackCallback callback) {

        }

        @Override
        public void onAnimationEvent(PlaybackCallback callback, int frameIndex, GameImageView.AnimationEventType type) {
            // Only reacts while the current model is still the idle one, so later events never
            // restart the swing.
            if ((callback == mainImageView) && (mainImageView.getCurrentModelInUse().state.get() == 0)) {
                if (frameIndex == 0 && type == GameImageView.AnimationEventType.ANIMATION) {
                    // Switches to the swing model (index 1, stage 1). Until the restart runs, the
                    // frames come from that model.
                    mainImageView.setCurrentModelInUse(1);
                    mainImageView.getCurrentModelInUse().setPlaying(false);
                    // The restart is posted to the UI thread and skipped if interaction is locked
                    // by then.
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                mainImageView.resetAnimation();
                            }
                        }
                    });
                    mainImageView.getCurrentModelInUse().setMoving(true);
                    int soundId = soundIds.get(R.raw.golf_swing);
                    GameUtils.playSound(soundPool, soundId);
                }
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback callback) {
            // Each call here is one 33 ms tick for the sound timers, whatever the current stage.
            spinTimer.tick();
            surpriseTimer.tick();
            clapTimer.tick();

            PuzzleState model = mainImageView.getCurrentModelInUse();
            int currentFrame = model.getCurrentFrame();

            if (model.state.get() == 0) {
                // lastFrame is updated only once the frame is ready, so a frame that is not yet
                // ready is checked again on the next call.
                if (lastFrame != currentFrame) {
                    if (model.isFrameReady()) {
                        if (currentFrame == 1) {
                            int soundId = soundIds.get(R.raw.monster_blink);
                            GameUtils.playSound(soundPool, soundId);
                        }
                        lastFrame = currentFrame;
                    }
                }
            } else if (model.state.get() == 1) {
                // The swing advances 0.06 progress per frame. Flight and drop below advance
                // faster, at 0.08.
                model.setSpeed(model.getSpeed() + 0.06f);
            } else if (model.state.get() == 2 || model.state.get() == 3) {
                model.setSpeed(model.getSpeed() + 0.08f);
            }
        }

        @Override
        public void onDestroy(PlaybackCallback callback) {

        }

        @Override
        public void onAnimationEvent(int frameIndex) {

        }

        @Override
        public void onRelease() {
            // Each resource is nulled after release so a second call does nothing. After this,
            // mainImageView is null in the fragment too, so no other method here may run.
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            if (cutoutView != null) {
                GameUtils.recycleBackground(cutoutView);
                cutoutView = null;
            }
            if (grassView != null) {
                GameUtils.recycleBackground(grassView);
                grassView = null;
            }
            spinTimer = null;
            clapTimer = null;
            surpriseTimer = null;
            mainImageView = null;
        }

        @Override
        public void onStart() {
            startX = mainImageView.getTranslationX();
            startY = mainImageView.getTranslationY();
            // The offsets array is converted to pixels in place.
            screenOffset = positionProvider.getPieceOffsets();
            screenOffset[0] = GameUtils.toWidthPx(screenOffset[0]);
            screenOffset[1] = GameUtils.toHeightPx(screenOffset[1]);
            // Centre offsets from the starting translation, shifted by the piece offsets in
            // pixels.
            modelOffsets = computeCenterOffset(mainImageView, startX, startY);
            modelOffsets[0] += screenOffset[0];
            modelOffsets[1] += screenOffset[1];
            Rect rect = new Rect();
            mainImageView.getGlobalVisibleRect(rect);
            mainImageView.setAlpha(1.f);
            mainImageView.bringToFront();
            mainImageView.invalidate();
            // The cutout is added after the grass, so in ViewGroup's default child order it draws
            // above it.
            dragLayer.addView(grassView);
            dragLayer.addView(cutoutView);
            // Grass stays hidden until the ball rises past the raise threshold in updateAnimation.
            grassView.setAlpha(0.f);
            placeholderView.setAlpha(0.f);
            mainImageView.getCurrentModelInUse().setPlaying(true);
        }

        @Override
        public void onPause(PlaybackCallback callback) {

        }

        @Override
        public void onResume(PlaybackCallback callback) {

        }

    }
}
