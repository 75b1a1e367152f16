/*
 * Plays a reward sequence over the fragment's layout: RewardSequence2 builds a dimming background,
 * a monster animation and a fireworks animation inside a container, then start() attaches that
 * container to rootLayout and hands the views to overlay. When timer runs, the success sound
 * starts and the monster and fireworks become visible. Each finished fireworks pass is replayed
 * from the opposite side until maxBursts passes have been counted. The monster's ANIMATION event
 * fades the background and monster out, calls showCompleteImage() and makes pieces draggable
 * again. Callback view changes go through the shared handler and are guarded by isDestroyed().
 */
package com.calnedor.puzzleforchildren;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.ToggleListener;

public class WholePieceFragment extends BaseFragment implements FocusStateTracker.FocusListener, ProductCallback, SelectionListener, PuzzleEventListener {

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * every Runnable posted below runs on that thread, not on the thread that delivered the
     * callback.
     */
    private Handler handler = new Handler();
    /**
     * Parent that RewardSequence2.start() adds its whole container to.
     */
    private FrameLayout rootLayout;

    private int[] balloonColors;
    /**
     * Receives each reward view through addAnimated() in RewardSequence2.start().
     */
    private GameLoopThread overlay;

    /** Adds a fixed rotation step while the model is in phase 104 or 105. */
    private class RotationStep {
        /**
         * Grows by step on every qualifying update(). For example, with step 5 and a view rotated
         * 10, the first update sets both fields to 10 and target to 15, and the second update
         * makes it 20.
         */
        protected float targetRotation;
        protected float startRotation;
        private int step;
        private boolean enabled;
        /**
         * Makes startRotation record the view rotation only once, on the first update that falls
         * in phase 104 or 105.
         */
        private boolean firstUpdate;

        public RotationStep(int step) {
            this.step = step;
            enabled = true;
            firstUpdate = true;
        }

        /**
         * Does nothing unless enabled is set and the model reports isRunning(). Other phases leave
         * both rotation fields and the model angle untouched.
         */
        public void update(View view, PuzzleState model) {
            if (enabled && model.isRunning()) {
                int phase = model.state.get();
                if (phase == 104 || phase == 105) {
                    // remember the view's rotation the first time
                    if (firstUpdate) {
                        targetRotation = startRotation = view.getRotation();
                        firstUpdate = false;
                    }
                    targetRotation += (float) step;
                    // The phase chooses the angle: 104 sets 220 and 105 sets 320.
                    model.setAngle(phase == 104 ? 220.0 : 320.0);
                }
            }
        }
    }

    /**
     * Lifecycle contract for a reward stage: start() shows it and release() drops what it holds.
     */
    private abstract class RewardStage {
        public abstract void release();

        public abstract void start();
    }

    /** Non-static, private inner class for displaying the monster and fireworks images. */
    private class RewardSequence2 extends RewardStage implements GameListener, ToggleListener {
        /**
         * Built and given animationDelay in the constructor, started in start(), and cancelled
         * from onAnimationState() whenever the fireworks report state.
         */
        private final FrameCounter timer;
        private GameImageView monsterView;
        private GameImageView backgroundView;
        private GameImageView fireworksView;
        private ImageView flashView;
        private FrameLayout container;
        private final int animationDelay = 1000;
        private SoundPool soundPool;
        private SparseIntArray soundIds;
        private MediaPlayer successPlayer;
        /**
         * True from timer.run() until the completion listener clears it; pauseMedia() and
         * resumeMedia() act on successPlayer only while it is set.
         */
        private AtomicBoolean successPlaying;
        private MediaPlayer fanfarePlayer;
        private AtomicBoolean fanfarePlaying;
        private final int maxBursts = 4;
        private final int repeatCount = 2;
        /**
         * Counts fireworks ANIMATION events. The first maxBursts - 1 of them post a replay, and
         * any later one hides the fireworks.
         */
        private int fireworkCount;
        /**
         * Starts at -1 so the first reported fireworks frame, including 0, counts as a change in
         * onAnimationState().
         */
        private int lastFrame;
        /**
         * Cleared the first time the monster reports frame 1, so the fanfare starts at most once
         * even though frame 1 comes up again.
         */
        private boolean waitingForLanding = true;

        public RewardSequence2(FrameLayout container) {
            // Runs first so that successPlayer, fanfarePlayer and their flags exist before timer
            // is created to use them.
            setupSounds();
            fireworkCount = 0;
            lastFrame = -1;
            this.container = container;
            // addView order sets drawing order: background at the bottom, fireworks above it and
            // the monster on top. The flash view added later in start() lies above all three.
            setupBackground();
            setupFireworks();
            setupMonster();

            loadSounds(R.raw.bubble_pop_3);
            timer = new FrameCounter() {

                @Override
                public void onThreshold() {
                    // release() nulls monsterView, so if the timer runs after release it returns
                    // here before touching any view or player.
                    if (isDestroyed() || null == monsterView) {
                        return;
                    }

                    // Starting playback and setting the flag together keeps pauseMedia() and
                    // resumeMedia() aware that this player is active.
                    successPlayer.start();
                    successPlaying.set(true);
                    monsterView.getCurrentModelInUse().setPlaying(true);
                    PuzzleState model = fireworksView.getCurrentModelInUse();
                    model.setPlaying(true);
                    model.setMoving(true);

                    // The alpha changes are posted to the handler's thread and run later, so
                    // isDestroyed() is checked again inside the Runnable.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                monsterView.setAlpha(1);
                                fireworksView.setAlpha(1);
                            }
                        }
                    });
                    
                }
            };
            // Only passes the delay here. Nothing runs until start() calls timer.start(), so
            // construction and start() may happen at different times.
            timer.setThreshold(animationDelay);
        }

        /**
         * Adds a full-size ImageView on top of the other reward views. The monster's end handler
         * removes it again. setBackgroundResource(0) leaves it with no background drawable.
         */
        private void addFlashView() {
            ViewGroup.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP
                    | Gravity.START);

            flashView = new ImageView(getContext());
            flashView.setLayoutParams(layout);
            flashView.setBackgroundResource(0);
            container.addView(flashView);
        }

        /**
         * Sizes the monster from a scaled height of 639 and derives its width from that height
         * through scaleValue with 639 and 764. It starts invisible (alpha 0) and not looping until
         * timer runs.
         */
        private void setupMonster() {
            monsterView = new GameImageView(getContext());
            int height = GameUtils.toScaledHeight(639);
            int width = GameUtils.scaleValue(height, 639, 764);
            int marginStart = GameUtils.toWidthPx(186);
            int marginTop = GameUtils.toHeightPx(1);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
            lp.setMargins(marginStart, marginTop, 0, 0);
            monsterView.setLayoutParams(lp);

            PuzzleState model = new PuzzleState();
            int[] ids = new int[] { R.drawable.reward_monster1_00, R.drawable.reward_monster1_01, R.drawable.reward_monster1_03, R.drawable.reward_monster1_04,
                    R.drawable.reward_monster1_05 }; // unique
            // The 15 entries replay the 5 unique drawables in this order. Every value must stay
            // below ids.length, which is 5.
            int[] framesIndex = new int[] { 0, 1, 0, 2, 3, 1, 4, 1, 0, 1, 0, 2, 3, 1, 0 }; // ids index
            model.setFrames(ids);
            model.setFrameSequence(framesIndex);
            model.setPlaying(false);
            // The monster steps with delay 13, much slower than the fireworks' 2.
            model.setFrameDelayFromCount(13);
            model.setStartFrame(0);
            monsterView.setModels(model);
            monsterView.setAnimationListener(this);
            monsterView.setToggleListener(this);
            monsterView.setAlpha(0);
            container.addView(monsterView);
        }

        /**
         * The fireworks start in phase 0, rotated 10 and paused, at a negative start margin. This
         * matches what the phase-0 replay in onAnimationEvent sets up again.
         */
        private void setupFireworks() {

            fireworksView = new GameImageView(getContext());

            int height = GameUtils.toScaledHeight(832);
            int width = GameUtils.scaleValue(height, 832, 706);
            // Starts at the far left margin (-415). onFrameUpdate stops a phase-0 pass once x
            // reaches toWidthPx(420).
            int marginStart = GameUtils.toWidthPx(-415);
            int marginTop = GameUtils.toHeightPx(287);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
            lp.setMargins(marginStart, marginTop, 0, 0);
            fireworksView.setLayoutParams(lp);

            PuzzleState model = new PuzzleState();
            int[] ids = new int[] { R.drawable.reward_fireworks3_0, R.drawable.reward_fireworks3_1, R.drawable.reward_fireworks3_2, R.drawable.reward_fireworks3_3,
                    R.drawable.reward_fireworks3_4, R.drawable.reward_fireworks3_7, R.drawable.reward_fireworks3_8, R.drawable.reward_fireworks3_9,
                    R.drawable.reward_fireworks3_10, R.drawable.reward_fireworks3_11 }; // unique
            int[] framesIndex = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }; // ids index

            model.setFrames(ids);
            model.setFrameSequence(framesIndex);
            model.setPlaying(false);
            model.setFrameDelayFromCount(2);
            model.setStartFrame(0);
            // Called with the same 67.4/26 pair as the phase-0 replay, which uses 26 as its angle.
            model.setVelocity(67.4f, 26);
            // Stays paused until timer.run() sets it playing and looping.
            model.setMoving(false);
            fireworksView.setRotation(10);
            model.setLooping(true);
            model.state.set(0);
            fireworksView.setModels(model);
            fireworksView.setAnimationListener(this);
            fireworksView.setToggleListener(this);
            fireworksView.setAlpha(0);
            container.addView(fireworksView);
        }

        /**
         * The background fade runs from alpha 0 to 0.7 over 1000 after a 400 start delay. begin()
         * is called before the view is attached. The monster's end handler later reverses the
         * range to fade it out.
         */
        private void setupBackground() {
            PuzzleState model = new PuzzleState();
            model.setAlphaRange(0, 0.7f);
            model.setAlphaDuration(1000);
            model.setAlphaDelay(400);
            model.setAlphaAnimating(true);
            model.setFrames(new int[] { R.drawable.reward_background_black });
            model.setFrameSequence(new int[] { 0 });
            model.setPlaying(true);
            model.setStartFrame(0);

            backgroundView = new GameImageView(getContext());

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP
                    | Gravity.START);
            backgroundView.setLayoutParams(lp);
            backgroundView.setModels(model);
            backgroundView.setAnimationListener(this);
            backgroundView.start();
            backgroundView.setAlpha(0);
            container.addView(backgroundView);
        }

        /**
         * Each MediaPlayer gets the per-resource volume from GameUtils on both channels. Its
         * completion listener clears its flag so a finished sound is not restarted on resume. The
         * flags are created after the listeners, but the listeners read them only on completion.
         */
        private void setupSounds() {

            float volume = GameUtils.getSoundVolume(R.raw.success_heavy_short);
            successPlayer = MediaPlayer.create(getContext(), R.raw.success_heavy_short);
            successPlayer.setVolume(volume, volume);
            successPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!isDestroyed()) {
                        successPlaying.set(false);
                    }
                }
            });
            successPlaying = new AtomicBoolean(false);

            volume = GameUtils.getSoundVolume(R.raw.success_fanfar_fireworks_real1);
            fanfarePlayer = MediaPlayer.create(getContext(), R.raw.success_fanfar_fireworks_real1);
            fanfarePlayer.setVolume(volume, volume);
            fanfarePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!isDestroyed()) {
                        fanfarePlaying.set(false);
                    }
                }
            });
            fanfarePlaying = new AtomicBoolean(false);
        }

        /**
         * Removes duplicate ids through a HashSet so the pool is sized to the distinct count. For
         * example, loadSounds(a, a, b) creates a pool for 2 sounds. soundIds maps each raw
         * resource id to the id returned by load().
         */
        private void loadSounds(int... ids) {
            Set<Integer> newIds = new HashSet<Integer>();
            for (int sound : ids) {
                newIds.add(sound);
            }

            soundIds = new SparseIntArray();
            soundPool = GameUtils.createSoundPool(newIds.size());

            for (int sound : newIds) {
                soundIds.put(sound, soundPool.load(getContext(), sound, 1));
            }
        }

        /**
         * Resets the layer type to none and drops the view and container references. It does not
         * free audio; that is left to releasePlayers(). Once this has run, the timer's monsterView
         * check makes it return early.
         */
        @Override
        public void release() {
            GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, backgroundView);
            GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, monsterView);
            GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, fireworksView);

            backgroundView = null;
            monsterView = null;
            fireworksView = null;

            if (soundIds != null) {
                soundIds.clear();
                soundIds = null;
            }

            container = null;
        }

        /**
         * Must follow construction, because timer and all views are built in the constructor. It
         * adds the flash view, shows the container, switches the three views to hardware layers
         * and registers them with overlay before starting the timer.
         */
        @Override
        public void start() {
            addFlashView();
            rootLayout.addView(container);

            GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, backgroundView);
            GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, monsterView);
            GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, fireworksView);

            // add the animations
            overlay.addCallback(backgroundView);
            overlay.addCallback(monsterView);
            overlay.addCallback(fireworksView);
            // start timer
            timer.start();
        }

        @Override
        public void onToggled(boolean pieceInImage) {

        }

        @Override
        public void onPieceEvent(PlaybackCallback callback) {
            if (callback == fireworksView) {
                PuzzleState current = fireworksView.getCurrentModelInUse();
                int phase = current.state.get();
                float x = fireworksView.getX();

                // Ends each pass at a horizontal bound. Phase 0 starts near toWidthPx(-470) and
                // stops at x >= toWidthPx(420). Phase 1 starts at toWidthPx(665) and stops at x <=
                // 0.
                if (((phase == 0) && current.isRunning() && (x >= GameUtils.toWidthPx(420)))
                        || ((phase == 1) && current.isRunning() && (x <= GameUtils.toWidthPx(0)))) {
                    current.setMoving(false);
                }
            }
        }

        /**
         * Frees the sound pool and both players. Each field is nulled after release, so a second
         * call skips what was already freed.
         */
        @Override
        public void onDestroy(PlaybackCallback callback) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            if (successPlayer != null) {
                successPlayer.reset();
                successPlayer.release();
                successPlayer = null;
            }

            if (fanfarePlayer != null) {
                fanfarePlayer.reset();
                fanfarePlayer.release();
                fanfarePlayer = null;
            }
        }

        /**
         * With maxBursts 4, events 1, 2 and 3 post a replay and event 4 hides the fireworks. The
         * phases alternate 0→1→0→1 because each replay flips phase.
         */
        @Override
        public void onAnimationEvent(PlaybackCallback callback, int id, AnimationEventType event) {
            if (callback == fireworksView && event == AnimationEventType.ANIMATION) {
                ++fireworkCount;
                if (fireworkCount < maxBursts) {
                    final GameImageView child = fireworksView;
                    final PuzzleState model = child.getCurrentModelInUse();

                    Runnable repeat;

                    // Reads the phase before posting, so the branch follows the pass that just
                    // ended, and the Runnable then writes the opposite phase.
                    if (model.state.get() == 0) {
                        // change model other direction
                        repeat = new Runnable() {

                            @Override
                            public void run() {
                                if (!isDestroyed()) {
                                    fireworksView.setAlpha(0);
                                    int marginStart = GameUtils.toWidthPx(665);
                                    int marginTop = GameUtils.toHeightPx(220);
                                    fireworksView.setX(marginStart);
                                    fireworksView.setY(marginTop);
                                    // A negative scaleX mirrors the burst, which together with
                                    // angle 154 and rotation -10 runs it from the right side.
                                    fireworksView.setScaleX(-1);

                                    model.setAngle(154);
                                    // Restores delay 2, undoing the 14 that onAnimationState sets
                                    // when frame 7 is reached.
                                    model.setFrameDelayFromCount(2);
                                    model.setStartFrame(0);
                                    model.setStartFrame(0);

                                    model.state.set(1);
                                    fireworksView.setRotation(-10);
                                    fireworksView.resetAnimation();
                                    fireworksView.playAnimation();
                                    fireworksView.setAlpha(1f);
                                    model.setMoving(true);
                                    model.setPlaying(true);
                                }
                            }
                        };

                    } else {
                        repeat = new Runnable() {

                            @Override
                            public void run() {
                                if (!isDestroyed()) {
                                    // change model original direction
                                    fireworksView.setAlpha(0);
                                    int marginStart = GameUtils.toWidthPx(-470);
                                    int marginTop = GameUtils.toHeightPx(220);
                                    fireworksView.setX(marginStart);
                                    fireworksView.setY(marginTop);
                                    fireworksView.setScaleX(1);

                                    model.setAngle(26);
                                    model.setFrameDelayFromCount(2);

                                    model.state.set(0);
                                    fireworksView.setRotation(10);
                                    fireworksView.resetAnimation();
                                    fireworksView.playAnimation();
                                    fireworksView.setAlpha(1f);
                                    model.setMoving(true);
                                    model.setPlaying(true);
                                }
                            }
                        };
                    }
                    handler.post(repeat);

                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                fireworksView.setAlpha(0); //remove fireworks
                            }

                        }
                    });
                }
            }

            // The background fade runs from its current 0.7 down to 0 and the monster from 1 to 0.
            // Fade is switched off before reset() and the new range, then switched on again.
            if (!isDestroyed() && callback == monsterView && event == AnimationEventType.ANIMATION) {
                PuzzleState model = backgroundView.getCurrentModelInUse();
                model.setAlphaAnimating(false);
                model.reset();
                model.setAlphaRange(0.7f, 0);
                model.setAlphaDuration(1000);
                model.setAlphaAnimating(true);

                model = monsterView.getCurrentModelInUse();
                model.setAlphaAnimating(false);
                model.reset();
                model.setAlphaRange(1f, 0);
                model.setAlphaDuration(1000);
                model.setAlphaAnimating(true);

                showCompleteImage();

                // Removing the flash view and re-enabling dragging are posted, so they run on the
                // handler's thread after this callback returns.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            container.removeView(flashView);
                            setPiecesDraggable(true);
                        }

                    }
                });

            }
        }

        /**
         * Fireworks state callbacks cancel the timer and, once per frame change, slow the delay to
         * 14 when frame 7 is reached. Any other callback is checked only for the monster reaching
         * frame 1, which starts the fanfare.
         */
        @Override
        public void onFrameChanged(PlaybackCallback callback) {
            if (callback == fireworksView) {
                timer.tick();
                PuzzleState current = fireworksView.getCurrentModelInUse();
                int currentFrame = current.getCurrentFrame();

                // Because lastFrame is compared first, setFrameDelay(14) is called once on
                // entering frame 7, not on every callback while frame 7 is shown.
                if (lastFrame != currentFrame) {
                    if (current.getCurrentFrame() == 7) {
                        current.setFrameDelayFromCount(14);
                    }
                    lastFrame = currentFrame;
                }
            } else {    // if waiting for monster
                if (waitingForLanding && (callback == monsterView) && (monsterView.getCurrentModelInUse().getCurrentFrame() == 1)) {
                    waitingForLanding = false;
                    fanfarePlayer.start();
                    fanfarePlaying.set(true);
                }
            }
        }

        /**
         * autoPause() pauses every active pool stream. Each MediaPlayer is paused only while its
         * flag shows it is playing.
         */
        @Override
        public void onPause(PlaybackCallback callback) {
            soundPool.autoPause();

            if (successPlaying.get()) {
                successPlayer.pause();
            }

            if (fanfarePlaying.get()) {
                fanfarePlayer.pause();
            }
        }

        @Override
        public void onStopped(PlaybackCallback callback) {
            
        }

        /**
         * Resumes the pool streams. It restarts only players whose flag is still set, so a sound
         * that already completed is not played again.
         */
        @Override
        public void onResume(PlaybackCallback callback) {
            soundPool.autoResume();

            if (successPlaying.get()) {
                successPlayer.start();
            }

            if (fanfarePlaying.get()) {
                fanfarePlayer.start();
            }

        }
    }

}
