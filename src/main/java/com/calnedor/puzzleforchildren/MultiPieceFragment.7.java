/*
 * Runs two animated puzzle pieces, a cave monster and a car wash, each as a nested controller that
 * takes over the fragment's shared main image view, copies the placeholder's layout, and swaps
 * that placeholder for the animated view when it starts. The controllers are driven by callbacks:
 * onStart begins a run, and frame-index callbacks fire sounds and visual swaps once per frame
 * change. Touch callbacks finish the run and re-enable touch on the view. Work that must touch
 * views is posted to the UI handler and re-checks isDestroyed before acting. Both controllers own
 * a SoundPool that is released in onRelease or onDestroy, which also clear the fragment's
 * mainImageView.
 */
package com.calnedor.puzzleforchildren;

import android.animation.AnimatorSet;
import android.graphics.Point;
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

// Puzzle screen; the nested controllers drive the animated car wash and cave monster pieces.
public class MultiPieceFragment extends BaseFragment implements FocusStateTracker.FocusListener, ProductCallback, SelectionListener, PuzzleEventListener, GameListener {

    /**
     * Supplies the piece offsets and scale factor that the monster's entry animation reads in
     * onStart.
     */
    private PuzzleLevelConfig positionProvider;

    /**
     * Enables or disables touch on individual piece views; each controller disables its view while
     * a replay runs and re-enables it when the run ends.
     */
    private GlobalTouchController.ViewListTouchController touchController;
    private JakeDragLayer dragLayer;

    private ImageView backButton;
    private Handler uiHandler;

    /**
     * Its x value is converted with GameUtils.toWidthPx to give the screen width in pixels used for
     * positioning.
     */
    private Point screenSize;
    private ImageView placeholderView;
    /**
     * Shared by whichever controller is built and must be set before construction, as must
     * placeholderView and spriteController; the controllers set this fragment field to null on
     * release, so it is cleared for the whole fragment.
     */
    private GameImageView mainImageView;

    private GameLoopThread spriteController;

    private class MonsterController extends AnimationBase implements GameListener, ToggleListener {

        private AnimatorSet enterAnimator;
        private AnimatorSet exitAnimator;

        private SoundPool soundPool;
        private SparseIntArray soundIds;

        /**
         * Destination of the entry animation: the centre offset from computeCenterOffset plus the
         * pixel piece offsets plus the horizontal step to the screen width.
         */
        private float[] targetPosition;
        private float startX;
        private float startY;
        private int[] offsetPosition;
        private int viewWidth;
        /**
         * Left and top of the view's global visible rect, captured in onStart; onPieceTouched
         * needs it, so an active touch must follow onStart.
         */
        private float[] viewLocation;
        private int startOffset;
        private int frameDelay;
        private float startScale;

        /**
         * Passed as the event id of the entry animation; onAnimationEvent compares against it to
         * start the frame animation after the entry finishes.
         */
        private final int stateOne = 1;
        /**
         * Event id of the exit slide; receiving it ends the active phase.
         */
        private final int stateTwo = 2;

        /**
         * Frame index already handled in onPieceDragStart, so each sound plays once per index
         * change rather than on every callback for the same frame.
         */
        private int lastModelIndex = -1;
        /**
         * True until the exit slide reports stateTwo; afterwards onStart replays the frames in
         * place and touches only re-enable the view.
         */
        private boolean active = true;

        public MonsterController() {
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());
            initMonsterModels();
            registerTouchView(mainImageView, false);
        }

        /**
         * Duplicate ids are collapsed through the set, so the pool is sized to the distinct count
         * and each resource is loaded once; soundIds then maps the raw resource id to the pool's
         * sound id, and soundIds must already exist when this runs.
         */
        private void loadSounds(int... sounds) {
            Set<Integer> soundList = new HashSet<>();
            for (int snd : sounds)
                soundList.add(snd);

            soundPool = GameUtils.createSoundPool(soundList.size());
            for (int snd : soundList)
                soundIds.put(snd, soundPool.load(mainImageView.getContext(), snd, 1));
        }

        private void initMonsterModels() {

            // Negative scaled offset, added to the view's left edge in onPieceTouched to set where
            // the exit slide ends.
            startOffset = GameUtils.toScaledWidth(-60);
            frameDelay = 13;

            // Default model.
            PuzzleState defaultModel = new PuzzleState();
            int[] eyesDefaultFrameSet =
                    {
                            R.drawable.mp_puzzle10_cavemonster_1,
                            R.drawable.mp_puzzle10_cavemonster_2,
                            R.drawable.mp_puzzle10_cavemonster_3,
                            R.drawable.mp_puzzle10_cavemonster_4,
                            R.drawable.mp_puzzle10_cavemonster_5,
                            R.drawable.mp_puzzle10_cavemonster_7,
                            R.drawable.mp_puzzle10_cavemonster_8,
                            R.drawable.mp_puzzle10_cavemonster_9
                    };

            // Entries index into the eight drawables above, so values must stay in 0 to 7; frame 0
            // recurs as a return point between the blink and laugh sequences.
            int[] framesOrder = {1, 2, 3, 0, 4, 0, 5, 6, 7, 6, 5, 6, 7, 6, 6, 0, 4, 0};

            defaultModel.setFrames(eyesDefaultFrameSet);
            defaultModel.setFrameSequence(framesOrder);
            defaultModel.setPlaying(false);
            defaultModel.setFrameDelayFromCount(frameDelay);
            defaultModel.setStartFrame(0);

            mainImageView.setModels(defaultModel);
            mainImageView.setAnimationListener(this);

            // Must be created before loadSounds, which writes into it.
            soundIds = new SparseIntArray();
            loadSounds(R.raw.monster_blink, R.raw.monster_blink1, R.raw.monster_laughter2, R.raw.success_heavy_short);
            spriteController.addCallback(mainImageView);
            mainImageView.setToggleListener(this);
        }

        @Override
        public void onAnimationEvent(int eventId) {
            // Events are ignored once the fragment is destroyed or the piece has finished its
            // exit.
            if (!isDestroyed() && active) {
                if (eventId == stateOne) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again inside the runnable because the fragment can be
                            // destroyed between posting and running.
                            if (!isDestroyed())
                                mainImageView.getCurrentModelInUse().setPlaying(true);
                        }
                    });
                } else if (eventId == stateTwo) {
                    // Clearing active first means later touches take the else branch of
                    // onPieceTouched and later starts take the replay branch of onStart.
                    active = false;
                    touchController.setViewEnabled(mainImageView, true);
                }
            }
        }

        @Override
        public void onToggled(boolean enabled) {

        }

        @Override
        public void onPieceEvent(PlaybackCallback piece) {

        }

        @Override
        public void onDestroy(PlaybackCallback piece) {
            // Null-checked because onRelease may already have released the pool.
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            // Drop the assigned image view.
            mainImageView = null;
        }

        @Override
        public void onAnimationEvent(PlaybackCallback piece, int eventId, GameImageView.AnimationEventType eventType) {
            if (active) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {

                            // Example: a left edge of 200 px and a startOffset of -60 scaled px
                            // gives a target of 140 px before scaling.
                            float targetX = viewLocation[0] + startOffset;
                            // Tagged stateTwo, so the animation's completion reaches
                            // onAnimationEvent and ends the active phase there.
                            exitAnimator = createSlideAnimation(stateTwo, mainImageView, targetX, viewWidth, offsetPosition[0]);

                            // Delay of 600 ms before the slide starts; the success sound and the
                            // overlay fade begin immediately.
                            exitAnimator.setStartDelay(600);
                            exitAnimator.start();

                            GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.success_heavy_short), GameUtils.getSoundVolume(R.raw.success_heavy_short));
                            fadeToOverlayDefault();
                        }
                    }
                });
            } else {
                // When the piece is no longer active, a touch only makes the view touchable again.
                touchController.setViewEnabled(mainImageView, true);
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback piece) {

            PuzzleState model = mainImageView.getCurrentModelInUse();
            int index = model.getCurrentFrame();

            // Reacts only to a new index and only when the model reports ready, so repeated
            // callbacks for the same frame stay silent.
            if (lastModelIndex != index && model.isFrameReady()) {

                if (index == 0 || index == 1 || index == 2) {
                    // Frame 0 runs one tick shorter (frameDelay - 1); frame 5 below restores the
                    // normal duration, so the speed change lasts from index 0 until index 5 is
                    // reached.
                    if (index == 0)
                        model.setFrameDelayFromCount(frameDelay - 1);
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_blink));
                } else if (index == 4) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_blink1));
                } else if (index == 6) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_laughter2));
                } else if (index == 5) {
                    // set back to default duration
                    model.setFrameDelayFromCount(frameDelay);
                } else if (index == 16) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_blink));
                }

                lastModelIndex = index;
            }
        }

        @Override
        public void onPause(PlaybackCallback activity) {
            // Pauses every stream this pool is playing; onResume resumes them with autoResume.
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            // Both animators are cancelled before the view reference is dropped, so their updates
            // do not outlive it.
            if (enterAnimator != null)
                enterAnimator.cancel();
            if (exitAnimator != null)
                exitAnimator.cancel();

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            // Drop the assigned image view.
            mainImageView = null;
        }

        @Override
        public void onStart() {

            if (active) {
                startX = mainImageView.getTranslationX();
                startY = mainImageView.getTranslationY();

                // The returned array is converted to pixels in place: index 0 by width and index 1
                // by height.
                offsetPosition = positionProvider.getPieceOffsets();
                offsetPosition[0] = GameUtils.toWidthPx(offsetPosition[0]);
                offsetPosition[1] = GameUtils.toHeightPx(offsetPosition[1]);

                targetPosition = computeCenterOffset(mainImageView, startX, startY);
                targetPosition[0] += offsetPosition[0];
                targetPosition[1] += offsetPosition[1];

                Rect rc = new Rect();
                mainImageView.getGlobalVisibleRect(rc);

                viewLocation = new float[]{rc.left, rc.top};
                startScale = positionProvider.getScaleFactor();

                viewWidth = rc.width();
                // Despite its name this is the screen width in pixels; subtracting the view's left
                // edge gives the horizontal distance to the right screen edge, which is added to
                // the target x. Example: a width of 1080 and a left edge of 300 give a step of
                // 780.
                int margin = GameUtils.toWidthPx(screenSize.x);

                float stepOffset = (float) margin - viewLocation[0];
                targetPosition[0] += stepOffset;

                // Tagged stateOne, so the frame animation starts through onAnimationEvent only
                // after this entry finishes.
                enterAnimator = createScaleAnimation(stateOne, mainImageView, targetPosition, startX, startY, startScale);

                mainImageView.setAlpha(1);
                mainImageView.bringToFront();
                mainImageView.invalidate();

                // Hidden as the animated view is shown and brought to front, so only one image of
                // the piece is visible.
                placeholderView.setAlpha(0);
                enterAnimator.start();
            } else {
                // Replay path: touch stays off until the run ends. The model is stopped before
                // reset and restarted afterwards, so playback begins from the start frame.
                touchController.setViewEnabled(mainImageView, false);
                mainImageView.getCurrentModelInUse().setPlaying(false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);
            }
        }

        @Override
        public void onStopped(PlaybackCallback activity) {

        }

        @Override
        public void onResume(PlaybackCallback activity) {
            soundPool.autoResume();
        }
    }

    private class CarWashController extends AnimationBase implements GameListener, ToggleListener {

        private SoundPool soundPool;
        private SparseIntArray soundIds;

        // Secondary image view for drawing effect.
        private GameImageView secondaryView;
        /**
         * Static final car image, shown in place of the animated view when frame 11 is reached; it
         * shares the main view's layout params, so it covers the same spot.
         */
        private ImageView overlayView;

        /**
         * True until the first shine run is touched; it selects the setup branch of onStart, which
         * adds overlayView and secondaryView to the drag layer only once.
         */
        private boolean firstPlay = true;
        /**
         * Frame index already handled for sounds in onPieceDragStart, kept apart from
         * lastModelIndex so sound and visual triggers each fire once per index.
         */
        private int lastSoundModel = -1;
        /**
         * Frame index already handled for the shine and overlay swaps in onPieceEvent.
         */
        private int lastModelIndex = -1;

        public CarWashController() {
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());

            initCarWashModels();
            registerTouchView(mainImageView, false);
        }

        private void initCarWashModels() {

            // Default model.
            PuzzleState defaultModel = new PuzzleState();
            int[] defaultFrameOrder =
                    {
                            R.drawable.mp_puzzle6_car_1,
                            R.drawable.mp_puzzle6_car_2,
                            R.drawable.mp_puzzle6_car_3,
                            R.drawable.mp_puzzle6_car_4,
                            R.drawable.mp_puzzle6_car_5,
                            R.drawable.mp_puzzle6_car_6,
                            R.drawable.mp_puzzle6_car_7,
                            R.drawable.mp_puzzle6_car_8,
                            R.drawable.mp_puzzle6_car_9,
                            R.drawable.mp_puzzle6_car_10,
                            R.drawable.mp_puzzle6_car_11,
                            R.drawable.mp_puzzle6_car_12
                    };

            // Plays the twelve car frames once each in order; index 10 triggers the shine and
            // index 11 the overlay swap.
            int[] frames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

            defaultModel.setFrames(defaultFrameOrder);
            defaultModel.setFrameSequence(frames);
            defaultModel.setPlaying(false);
            defaultModel.setFrameDelayFromCount(14);
            defaultModel.setStartFrame(0);

            mainImageView.setAnimationListener(this);
            mainImageView.setModels(defaultModel);
            mainImageView.setToggleListener(this);

            soundIds = new SparseIntArray();
            loadSounds(R.raw.carwash_start, R.raw.carwash_backsound_short, R.raw.carwash_bubbles, R.raw.carwash_water, R.raw.carwash_bubbles_small1, R.raw.treeman_happy, R.raw.success_applauds);

            spriteController.addCallback(mainImageView);

            int screenWidth = GameUtils.toWidthPx(screenSize.x);

            // Left margin copied from the placeholder's params in the constructor.
            int margin = ((FrameLayout.LayoutParams) mainImageView.getLayoutParams()).leftMargin;

            int scaledY = GameUtils.toScaledHeight(321);
            // The shine's width, derived by GameUtils.scaleValue from its scaled height.
            int correctedX = GameUtils.scaleValue(scaledY, 321, 433);

            int modelWidth = GameUtils.toScaledWidth(433);
            int puzzleWidth = GameUtils.toWidthPx(512.0F);

            // Place the shine effect relative to the car inside the puzzle area.
            int gap = puzzleWidth - (screenWidth - margin);
            int modelGap = modelWidth - correctedX;

            int transW = gap - modelGap;
            int transY = GameUtils.toHeightPx(80.0F);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(correctedX, scaledY, Gravity.TOP | Gravity.START);
            params.setMargins(transW, transY, 0, 0);

            secondaryView = new GameImageView(getContext());
            secondaryView.setLayoutParams(params);

            PuzzleState animModel = new PuzzleState();

            int[] effectImages =
                    {
                            R.drawable.mp_puzzle6_shine_0,
                            R.drawable.mp_puzzle6_shine_1,
                            R.drawable.mp_puzzle6_shine_2,
                            R.drawable.mp_puzzle6_shine_3
                    };

            // Six steps that loop back through frames 0 and 1 after frame 3.
            int[] playOrder = {0, 1, 2, 3, 0, 1};

            animModel.setFrames(effectImages);
            animModel.setFrameSequence(playOrder);
            animModel.setPlaying(false);

            animModel.setFrameDelayFromCount(13);
            animModel.setStartFrame(0);

            secondaryView.setModels(animModel);
            secondaryView.setAnimationListener(this);
            // Stays invisible and idle until the car reaches frame 10.
            secondaryView.setAlpha(0);

            spriteController.addCallback(secondaryView);
            secondaryView.setToggleListener(this);

            overlayView = new ImageView(getContext());
            Drawable drawable = GameUtils.loadScaledDrawable(getResources(), R.drawable.mp_puzzle6_car_13);
            GameUtils.applyBackground(overlayView, drawable);

            overlayView.setLayoutParams(mainImageView.getLayoutParams());
            overlayView.setAlpha(0);
        }

        private void loadSounds(int... sounds) {
            Set<Integer> soundList = new HashSet<>();
            for (int snd : sounds)
                soundList.add(snd);

            soundPool = GameUtils.createSoundPool(soundList.size());
            for (int snd : soundList)
                soundIds.put(snd, soundPool.load(mainImageView.getContext(), snd, 1));
        }

        @Override
        public void onAnimationEvent(int eventId) {

        }

        @Override
        public void onToggled(boolean enabled) {

        }

        @Override
        public void onPieceEvent(PlaybackCallback piece) {
            // Only frame changes of the car view are handled; events from the shine view are
            // ignored here.
            if (piece == mainImageView) {
                int currIndex = mainImageView.getCurrentModelInUse().getCurrentFrame();
                if (lastModelIndex != currIndex) {
                    if (currIndex == 10) {
                        secondaryView.setAlpha(1);
                        secondaryView.getCurrentModelInUse().setPlaying(true);
                    } else if (currIndex == 11) {
                        // On the last frame the animated view is hidden and the overlay shown, so
                        // the car holds its final image.
                        mainImageView.setAlpha(0);
                        overlayView.setAlpha(1);
                    }
                    lastModelIndex = currIndex;
                }
            }
        }

        @Override
        public void onDestroy(PlaybackCallback piece) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            // Drop the assigned image view.
            mainImageView = null;
        }

        @Override
        public void onAnimationEvent(PlaybackCallback piece, int eventId, GameImageView.AnimationEventType eventType) {
            // A touch on the car only fades and applauds during the first run; after firstPlay is
            // cleared it does nothing.
            if (piece == mainImageView) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (!isDestroyed() && firstPlay) {
                            fadeToOverlayDefault();
                            GameUtils.playSound(soundPool, soundIds.get(R.raw.success_applauds));
                        }
                    }
                });
            } else if (piece == secondaryView) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            if (firstPlay) {
                                touchController.setViewEnabled(mainImageView, true);
                                firstPlay = false;
                            } else {
                                touchController.setViewEnabled(mainImageView, true);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback piece) {
            if (piece == mainImageView) {
                PuzzleState model = mainImageView.getCurrentModelInUse();
                int index = model.getCurrentFrame();

                if (lastSoundModel != index && model.isFrameReady()) {
                    // Index 1 starts two sounds together; each index sounds once because
                    // lastSoundModel blocks repeats.
                    if (index == 1) {
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.carwash_start));
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.carwash_water));
                    } else if (index == 3) {
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.carwash_bubbles));
                    } else if (index == 5) {
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.carwash_bubbles_small1));
                    } else if (index == 11) {
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.treeman_happy));
                    } else if (index == 2) {
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.carwash_backsound_short));
                    }

                    lastSoundModel = index;
                }
            }
        }

        @Override
        public void onPause(PlaybackCallback activity) {
            // Pauses the pool's active streams; onResume resumes them.
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            // Release the overlay image and drop the assigned image view.
            if (overlayView != null) {
                // The overlay's background drawable is recycled before the reference is dropped.
                GameUtils.recycleBackground(overlayView);
                overlayView = null;
            }

            mainImageView = null;
        }

        @Override
        public void onStart() {

            if (firstPlay) {
                mainImageView.setAlpha(1);
                mainImageView.bringToFront();
                mainImageView.invalidate();

                // Added only on the first run: a view that already has a parent cannot be added
                // again, which is why the replay branch only resets them.
                dragLayer.addView(overlayView);
                dragLayer.addView(secondaryView);

                placeholderView.setAlpha(0);
                mainImageView.getCurrentModelInUse().setPlaying(true);
            } else {
                // Replay: touch is off until the shine finishes. Both views restart from their
                // start frames, the overlay and shine are hidden again, and the car is visible.
                touchController.setViewEnabled(mainImageView, false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);

                secondaryView.resetAnimation();

                overlayView.setAlpha(0);
                secondaryView.setAlpha(0);
                mainImageView.setAlpha(1);
            }
        }

        @Override
        public void onStopped(PlaybackCallback activity) {

        }

        @Override
        public void onResume(PlaybackCallback activity) {
            soundPool.autoResume();
        }
    }
}
