/*
 * Runs animated puzzle pieces: an elephant, a hen and a car, each driven by its own inner
 * controller that shares the fragment's main image view, placeholder, handler, touch controller
 * and level config. A controller's constructor copies the placeholder's layout onto the main view
 * and installs a frame model, a SoundPool and listeners. The first onStart slides the piece into
 * place. Event 1 then starts frame playback, and frame changes play sounds at chosen sequence
 * indices. The first finish runs the success step; any later onStart replays the frames with touch
 * switched off until the next finish.
 */
package com.calnedor.puzzleforchildren;

import android.animation.AnimatorSet;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.ViewGroup;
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

public class MultiPieceFragment extends BaseFragment implements FocusStateTracker.FocusListener,
        ProductCallback, SelectionListener, PuzzleEventListener, GameListener {

    /**
     * Used by every controller to post playback starts, exit slides and overlay fades as Runnables
     * rather than running them inside the callback that triggered them.
     */
    private Handler uiHandler;

    /**
     * Receives the hen's cutout image when the hen's slide-in begins; the elephant and car
     * controllers never use it.
     */
    private JakeDragLayer dragLayer;

    /**
     * Each controller registers the main image view with it during setup.
     */
    private GameLoopThread spriteController;
    /**
     * Supplies the piece offsets and the scale factor that the elephant and car read in onStart;
     * the hen reads only the scale factor.
     */
    private PuzzleLevelConfig positionProvider;

    private ImageView backButton;
    /**
     * Shared by all three controllers, which each give it a model and listeners; onRelease and
     * onRemoved set this field to null, so nothing may use it after either has run.
     */
    private GameImageView mainImageView;
    /**
     * Its layout params size the animated view, and a first start fades it to alpha 0 once the
     * animated piece is brought forward.
     */
    private ImageView placeholderView;

    /**
     * Touch on the main view is switched off for a replay and switched back on when a finish or
     * event 2 arrives.
     */
    private GlobalTouchController.ViewListTouchController touchController;

    /**
     * Only x is read; toWidthPx turns it into the screen width that elephant and car targets are
     * pushed toward.
     */
    private Point screenSize;

    /**
     * active stays true until an animation event with id 2 arrives. While it is true, onStart runs
     * the slide-in and a finish launches the exit slide with applause. Once it is false, onStart
     * only replays the flapping frames.
     */
    private class ElephantAnimalController extends AnimationBase implements GameListener, ToggleListener {
        /**
         * Passed to createScaleAnimation for the slide-in, and the same value, 1, is the event id
         * that onAnimationEvent treats as the cue to start frame playback.
         */
        private final int STATE_IDLE = 1;
        /**
         * Passed to createSlideAnimation for the exit; 2 is also the event id that clears active.
         */
        private final int STATE_BUSY = 2;
        private boolean active;
        /**
         * Sequence index last checked for a sound; starting at -1 lets index 0 count as new on the
         * first frame change.
         */
        private int lastState;

        private AnimatorSet slideInAnimator;
        private AnimatorSet applauseAnimator;
        private float slideDuration;
        private float[] targetPosition;
        private float startX, startY;
        private int xOffset;
        /**
         * Holds the piece offsets in pixels after onStart; entry 0 also sets the exit slide's last
         * argument.
         */
        private int[] positionOffset;
        /**
         * Left and top of the view's global visible rect, taken at start before the slide moves
         * the view.
         */
        private float[] originPosition;
        private int animalWidth;

        private SoundPool soundPool;
        private SparseIntArray soundIds;

        /**
         * The layout comes from the placeholder so the animated view fills the same slot; setup
         * installs the model, sounds and listeners before the view is registered for touch.
         */
        public ElephantAnimalController() {
            super();

            lastState = -1;
            active = true;

            // This local shadows the fragment field of the same name and holds the same object.
            GameImageView mainImageView = MultiPieceFragment.this.mainImageView;
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());

            setupElephant();

            registerTouchView(MultiPieceFragment.this.mainImageView, false);
        }

        /**
         * Sizes the pool by distinct resource IDs and maps each resource ID to the sound ID
         * returned by load, so playback looks sounds up by R.raw value. A resource passed twice
         * loads once: three IDs with one repeated give a pool of 2. soundIds must exist first,
         * which is why setup creates it beforehand.
         */
        private void loadSounds(int... soundResources) {
            Set<Integer> uniqueIds = new HashSet<Integer>();
            for (int id : soundResources) {
                uniqueIds.add(id);
            }

            soundPool = GameUtils.createSoundPool(uniqueIds.size());
            for (int id : uniqueIds) {
                soundIds.put(id, soundPool.load(MultiPieceFragment.this.mainImageView.getContext(), id, 1));
            }
        }

        private void setupElephant() {
            xOffset = 0;
            PuzzleState model = new PuzzleState();
            model.setFrames(new int[]{
                    R.drawable.mp_puzzle5_elephant_1,
                    R.drawable.mp_puzzle5_elephant_2,});
            // Entries are frame indices: steps 0 and 2 show the second drawable, steps 1 and 3 the
            // first. Playing starts false and is switched on only by event 1.
            model.setFrameSequence(new int[] { 1, 0, 1, 0 });
            model.setPlaying(false);
            model.setFrameDelayFromCount(13);
            model.setStartFrame(0);

            mainImageView.setModels(model);
            mainImageView.setAnimationListener(this);

            soundIds = new SparseIntArray();
            loadSounds(R.raw.handsflap, R.raw.elephant, R.raw.success_applauds);

            spriteController.addCallback(MultiPieceFragment.this.mainImageView);
            mainImageView.setToggleListener(this);
        }

        @Override
        public void onAnimationEvent(int eventId) {
            // Events are dropped once isDestroyed() is true or active has been cleared.
            if (isDestroyed() || !active)
                return;

            if (eventId == 1) {
                // isDestroyed() is checked again inside because the Runnable runs after this callback has
                // returned.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            mainImageView.getCurrentModelInUse().setPlaying(true);
                        }
                    }
                });
            } else if (eventId == 2) {
                // Clearing active here rather than in onAnimationFinished keeps it true until the
                // exit slide reports event 2; after that a finish only restores touch.
                active = false;
                touchController.setViewEnabled(mainImageView, true);
            }
        }

        @Override
        public void onToggled(boolean enabled) {
        }

        @Override
        public void onPieceEvent(PlaybackCallback source) {

        }

        @Override
        public void onDestroy(PlaybackCallback source) {
            // Nulling the pool after release lets onRelease skip a second release.
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            // mainImageView here is the fragment's field, so this clears it for the whole
            // fragment.
            mainImageView = null;
        }

        @Override
        public void onAnimationEvent(PlaybackCallback source, int tapCount, GameImageView.AnimationEventType type) {
            // The first finish posts the exit and applause; after event 2 a finish only re-enables
            // the touch that the replay branch of onStart switched off.
            if (active) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed())
                            return;

                        // slide the finished piece away and applaud
                        float startPoint = originPosition[0] + ElephantAnimalController.this.xOffset;
                        // The exit starts at the captured left edge plus xOffset, which is 0 here,
                        // so an origin of 300 starts at 300; it spans animalWidth and uses the
                        // pixel x offset.
                        applauseAnimator = createSlideAnimation(STATE_BUSY, mainImageView, startPoint,
                                ElephantAnimalController.this.animalWidth, positionOffset[0]);

                        GameUtils.playSound(soundPool, soundIds.get(R.raw.success_applauds));
                        applauseAnimator.start();

                        fadeToOverlayDefault();
                    }
                });
            } else {
                touchController.setViewEnabled(mainImageView, true);
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback source) {
            PuzzleState model = MultiPieceFragment.this.mainImageView.getCurrentModelInUse();

            // play the sound of a step once when the animation reaches it
            int currentState = model.getCurrentFrame();
            // Comparing with lastState plays each index's sound once, even when several callbacks
            // report the same index, and nothing sounds while the model is stopped. With
            // {1,0,1,0}, indices 0 and 2 flap, index 3 gives the elephant call, and index 1 is
            // silent.
            if (lastState != currentState && model.isPlaying()) {
                if (currentState == 0 || currentState == 2) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
                } else if (currentState == 3) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.elephant));
                }
                lastState = currentState;
            }
        }

        @Override
        public void onPause(PlaybackCallback source) {
            // Needs a pool that has not been released; onRelease and onRemoved set it to null.
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            // Both animators are cancelled before the pool is released, so no slide is left
            // running after release.
            if (slideInAnimator != null) {
                slideInAnimator.cancel();
            }

            if (applauseAnimator != null) {
                applauseAnimator.cancel();
            }

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            mainImageView = null;
        }

        @Override
        public void onStart() {
            // Runs the slide-in only while active; after event 2 it takes the replay branch.
            if (active) {
                startX = mainImageView.getTranslationX();
                startY = mainImageView.getTranslationY();

                // positionOffset is the very array the provider returned, so the pixel conversion
                // with toWidthPx and toHeightPx writes into it.
                int[] offset = positionProvider.getPieceOffsets();
                positionOffset = offset;
                positionOffset[0] = GameUtils.toWidthPx(offset[0]);
                positionOffset[1] = GameUtils.toHeightPx(offset[1]);

                // The target begins as computeCenterOffset's result and then adds the pixel
                // offsets.
                targetPosition = computeCenterOffset(mainImageView, startX, startY);
                targetPosition[0] += positionOffset[0];
                targetPosition[1] += positionOffset[1];

                Rect rect = new Rect();
                mainImageView.getGlobalVisibleRect(rect);
                // Taken before the slide starts, so the exit later begins from where the piece sat
                // at that moment.
                originPosition = new float[] { rect.left, rect.top };

                final float scale = positionProvider.getScaleFactor();
                // The slide duration passed to createScaleAnimation is the provider's scale factor
                // as returned.
                slideDuration = scale;
                animalWidth = rect.width();

                // The x target moves right by the distance from the piece's left edge to the
                // screen's right edge: with a width of 1136 px and a left edge at 300, it adds
                // 836.
                int screenWidth = GameUtils.toWidthPx(screenSize.x);
                float distance = screenWidth - originPosition[0];
                targetPosition[0] += distance;

                slideInAnimator = createScaleAnimation(STATE_IDLE, mainImageView, targetPosition, startX, startY, slideDuration);
                mainImageView.setAlpha(1f);
                mainImageView.bringToFront();
                mainImageView.invalidate();

                placeholderView.setAlpha(0f);

                // Started only after the view is opaque, on top and redrawn, and the placeholder
                // is hidden.
                slideInAnimator.start();

            } else {
                // Replay: touch goes off, then playback stops, rewinds and plays again; the else
                // branch of onAnimationFinished turns touch back on.
                touchController.setViewEnabled(mainImageView, false);
                mainImageView.getCurrentModelInUse().setPlaying(false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);
            }
        }

        @Override
        public void onStopped(PlaybackCallback source) {

        }

        @Override
        public void onResume(PlaybackCallback source) {
            // Resumes the streams that autoPause paused, and likewise needs a pool that has not
            // been released.
            soundPool.autoResume();
        }
    }

    /**
     * The hen slides into a full-scene cutout picture and plays a twelve-frame sequence with five
     * sound cues. It has no exit slide, and its first finish clears active itself.
     */
    private class HenAnimalController extends AnimationBase implements GameListener, ToggleListener {
        private final int STATE_IDLE = 1;
        private boolean active;
        private int lastState;

        private AnimatorSet slideInAnimator;
        private float slideDuration;
        private float[] targetPosition;
        private float startX, startY;

        /**
         * Created in setupHen and added to dragLayer on the first start; its layout width also
         * anchors the slide target.
         */
        private ImageView cutoutView;

        private SoundPool soundPool;
        private SparseIntArray soundIds;

        public HenAnimalController() {
            super();

            lastState = -1;
            active = true;

            GameImageView mainImageView = MultiPieceFragment.this.mainImageView;
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());

            setupHen();

            registerTouchView(MultiPieceFragment.this.mainImageView, false);
        }

        private void setupHen() {
            Resources res = getResources();

            // 1136 by 640 converted to pixels, pinned at the top-start corner with zero margins.
            ViewGroup.MarginLayoutParams lap = new FrameLayout.LayoutParams(GameUtils.toWidthPx(1136.0F),
                    GameUtils.toHeightPx(640.0F), Gravity.TOP | Gravity.START);
            lap.setMargins(0, 0, 0, 0);

            cutoutView = new ImageView(G());
            cutoutView.setLayoutParams(lap);

            GameUtils.applyBackground(cutoutView, GameUtils.loadScaledDrawable(res, R.drawable.iphone5_2_puzzle4_cutout));

            PuzzleState model = new PuzzleState();
            model.setFrames(new int[]{
                    R.drawable.mp_puzzle4_hen_1,
                    R.drawable.mp_puzzle4_hen_2,
                    R.drawable.mp_puzzle4_hen_3,
                    R.drawable.mp_puzzle4_hen_4,
                    R.drawable.mp_puzzle4_hen_5,
                    R.drawable.mp_puzzle4_hen_6,
                    R.drawable.mp_puzzle4_hen_7,
                    R.drawable.mp_puzzle4_hen_8,
                    R.drawable.mp_puzzle4_hen_9,
                    R.drawable.mp_puzzle4_hen_10,
                    R.drawable.mp_puzzle4_hen_11,
                    R.drawable.mp_puzzle4_hen_12});
            // Sixteen steps over twelve frames: frame 8 is held for indices 8 and 9, and indices
            // 11 to 15 alternate frames 10 and 11.
            model.setFrameSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 9, 10, 11, 10, 11, 10 });
            model.setPlaying(false);
            model.setFrameDelayFromCount(12);
            model.setStartFrame(0);

            mainImageView.setModels(model);
            mainImageView.setAnimationListener(this);

            soundIds = new SparseIntArray();
            loadSounds(R.raw.deer_blink, R.raw.rooster_bounce, R.raw.rooster_swoosh, R.raw.rooster_hello, R.raw.handsflap, R.raw.success_heavy_short);

            spriteController.addCallback(MultiPieceFragment.this.mainImageView);
            mainImageView.setToggleListener(this);
        }

        private void loadSounds(int... soundResources) {
            Set<Integer> uniqueIds = new HashSet<Integer>();
            for (int id : soundResources) {
                uniqueIds.add(id);
            }

            soundPool = GameUtils.createSoundPool(uniqueIds.size());
            for (int id : uniqueIds) {
                soundIds.put(id, soundPool.load(MultiPieceFragment.this.mainImageView.getContext(), id, 1));
            }
        }

        @Override
        public void onAnimationEvent(int eventId) {
            if (isDestroyed() || !active)
                return;

            // There is no event 2 branch, because active is cleared in onAnimationFinished
            // instead.
            if (eventId == 1) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            mainImageView.getCurrentModelInUse().setPlaying(true);
                        }
                    }
                });
            }
        }

        @Override
        public void onToggled(boolean enabled) {
        }

        @Override
        public void onPieceEvent(PlaybackCallback source) {

        }

        @Override
        public void onDestroy(PlaybackCallback source) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            mainImageView = null;
        }

        @Override
        public void onAnimationEvent(PlaybackCallback source, int tapCount, GameImageView.AnimationEventType type) {
            // Posted on every finish. The first run plays the louder success sound, clears active,
            // restores touch and fades to the overlay with 400. Each later run follows a replay,
            // fading the overlay back in before restoring touch.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed())
                        return;

                    // the first finish is the solved puzzle, later ones are replays
                    if (active) {
                        GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.success_heavy_short),
                                GameUtils.getSoundVolume(R.raw.success_heavy_short));
                        active = false;

                        touchController.setViewEnabled(mainImageView, true);

                        fadeToOverlay(400);
                    } else {
                        fadeInOverlay();
                        touchController.setViewEnabled(mainImageView, true);
                    }
                }
            });
        }

        @Override
        public void onFrameChanged(PlaybackCallback source) {
            PuzzleState model = MultiPieceFragment.this.mainImageView.getCurrentModelInUse();

            // play the sound of a step once when the animation reaches it
            int currentState = model.getCurrentFrame();
            if (lastState != currentState && model.isPlaying()) {
                // Cues go by sequence index, not frame. Indices 12 and 14 both show frame 11 and
                // both flap; with lastState starting at -1, index 0 never sounds.
                if (currentState == 1) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.deer_blink));
                } else if (currentState == 3) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rooster_bounce));
                } else if (currentState == 5) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rooster_swoosh));
                } else if (currentState == 10) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rooster_hello));
                } else if (currentState == 12 || currentState == 14) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
                }
                lastState = currentState;
            }
        }

        @Override
        public void onPause(PlaybackCallback source) {
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            if (slideInAnimator != null) {
                slideInAnimator.cancel();
            }

            // The cutout's background is recycled through GameUtils before the reference is
            // dropped.
            if (cutoutView != null) {
                GameUtils.recycleBackground(cutoutView);
                cutoutView = null;
            }

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            mainImageView = null;
        }

        @Override
        public void onStart() {
            if (active) {
                startX = mainImageView.getTranslationX();
                startY = mainImageView.getTranslationY();

                // The target centre uses the cutout width minus half the piece width for x and 314
                // converted to pixels for y. Example: cutout width 1136 and piece width 200 give
                // cutoutCenterX 1036; with left 100, pieceX is 200, and with startX 0 the x target
                // is 836.
                float cutoutCenterX = cutoutView.getLayoutParams().width - (mainImageView.getWidth() / 2f);
                float cutoutCenterY = GameUtils.toHeightPx(314.0F);

                float pieceX = mainImageView.getLeft() + mainImageView.getWidth() / 2f;
                float pieceY = mainImageView.getTop() + mainImageView.getHeight() / 2f;

                // Subtracts the piece's layout centre from the target centre and adds back the
                // start translation.
                targetPosition = new float[] { cutoutCenterX - pieceX + startX, cutoutCenterY - pieceY + startY };

                final float scale = positionProvider.getScaleFactor();
                slideDuration = scale;

                slideInAnimator = createScaleAnimation(STATE_IDLE, mainImageView, targetPosition, startX, startY, slideDuration);
                mainImageView.setAlpha(1f);
                mainImageView.bringToFront();
                mainImageView.invalidate();

                placeholderView.setAlpha(0f);

                // Added only on this first-start branch, just before the slide begins.
                dragLayer.addView(cutoutView);

                slideInAnimator.start();

            } else {
                // The replay fades the overlay out, and the posted finish fades it back in.
                touchController.setViewEnabled(mainImageView, false);
                fadeOutOverlay();
                mainImageView.getCurrentModelInUse().setPlaying(false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);
            }
        }

        @Override
        public void onStopped(PlaybackCallback source) {

        }

        @Override
        public void onResume(PlaybackCallback source) {
            soundPool.autoResume();
        }
    }

    /**
     * Follows the elephant's flow, but with three frames, one sound cue, a negative xOffset and a
     * success tune in place of applause.
     */
    private class CarAnimalController extends AnimationBase implements GameListener, ToggleListener {
        private final int STATE_IDLE = 1;
        private final int STATE_BUSY = 2;
        private boolean active;
        private int lastState;

        private AnimatorSet slideInAnimator;
        private AnimatorSet applauseAnimator;
        private float slideDuration;
        private float[] targetPosition;
        private float startX, startY;
        private int xOffset;
        private int[] positionOffset;
        private float[] originPosition;
        private int animalWidth;

        private SoundPool soundPool;
        private SparseIntArray soundIds;

        public CarAnimalController() {
            super();

            lastState = -1;
            active = true;

            GameImageView mainImageView = MultiPieceFragment.this.mainImageView;
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());

            setupCar();

            registerTouchView(MultiPieceFragment.this.mainImageView, false);
        }

        private void loadSounds(int... soundResources) {
            Set<Integer> uniqueIds = new HashSet<Integer>();
            for (int id : soundResources) {
                uniqueIds.add(id);
            }

            soundPool = GameUtils.createSoundPool(uniqueIds.size());
            for (int id : uniqueIds) {
                soundIds.put(id, soundPool.load(MultiPieceFragment.this.mainImageView.getContext(), id, 1));
            }
        }

        private void setupCar() {
            // -50 through toScaledWidth moves the exit start left of the captured edge: at a scale
            // of 1, an origin of 300 starts at 250.
            xOffset = GameUtils.toScaledWidth(-50);
            PuzzleState model = new PuzzleState();
            model.setFrames(new int[]{
                    R.drawable.mp_puzzle8_car_1,
                    R.drawable.mp_puzzle8_car_2,
                    R.drawable.mp_puzzle8_car_3,});
            // Twelve steps over three frames at 7 frames per second; frame 2 appears only in the
            // last five steps, alternating with frame 0.
            model.setFrameSequence(new int[] { 1, 0, 0, 1, 1, 1, 0, 2, 0, 2, 0, 2 });
            model.setPlaying(false);
            model.setFrameDelayFromCount(7);
            model.setStartFrame(0);

            mainImageView.setModels(model);
            mainImageView.setAnimationListener(this);

            soundIds = new SparseIntArray();
            loadSounds(R.raw.bus, R.raw.music_success_tradala);

            spriteController.addCallback(MultiPieceFragment.this.mainImageView);
            mainImageView.setToggleListener(this);
        }

        @Override
        public void onAnimationEvent(int eventId) {
            // As with the elephant, event 1 starts playback and event 2 ends the active phase.
            if (isDestroyed() || !active)
                return;

            if (eventId == 1) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            mainImageView.getCurrentModelInUse().setPlaying(true);
                        }
                    }
                });
            } else if (eventId == 2) {
                active = false;
                touchController.setViewEnabled(mainImageView, true);
            }
        }

        @Override
        public void onToggled(boolean enabled) {
        }

        @Override
        public void onPieceEvent(PlaybackCallback source) {

        }

        @Override
        public void onDestroy(PlaybackCallback source) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            mainImageView = null;
        }

        @Override
        public void onAnimationEvent(PlaybackCallback source, int tapCount, GameImageView.AnimationEventType type) {
            // The first finish posts the drive-away; after event 2, a finish only restores touch.
            if (active) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed())
                            return;

                        // drive the finished piece away with the success tune
                        float startPoint = originPosition[0] + CarAnimalController.this.xOffset;
                        applauseAnimator = createSlideAnimation(STATE_BUSY, mainImageView, startPoint,
                                CarAnimalController.this.animalWidth, positionOffset[0]);

                        // Played through the volume-aware call with the level GameUtils gives for
                        // this resource.
                        GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.music_success_tradala),
                                GameUtils.getSoundVolume(R.raw.music_success_tradala));

                        applauseAnimator.start();

                        fadeToOverlayDefault();
                    }
                });
            } else {
                touchController.setViewEnabled(mainImageView, true);
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback source) {
            PuzzleState model = MultiPieceFragment.this.mainImageView.getCurrentModelInUse();

            // play the sound of a step once when the animation reaches it
            int currentState = model.getCurrentFrame();
            if (lastState != currentState && model.isPlaying()) {
                // Only index 0 sounds; the -1 start of lastState makes the first index 0 count as
                // new.
                if (currentState == 0) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.bus));
                }
                lastState = currentState;
            }
        }

        @Override
        public void onPause(PlaybackCallback source) {
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            // Animators are cancelled before the pool is released, and then the shared view field
            // is cleared.
            if (slideInAnimator != null) {
                slideInAnimator.cancel();
            }

            if (applauseAnimator != null) {
                applauseAnimator.cancel();
            }

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            mainImageView = null;
        }

        @Override
        public void onStart() {
            if (active) {
                startX = mainImageView.getTranslationX();
                startY = mainImageView.getTranslationY();

                // Same target steps as the elephant: offsets converted in place, then the centre
                // offset plus offsets, then the push to the screen's right edge.
                int[] offset = positionProvider.getPieceOffsets();
                positionOffset = offset;
                positionOffset[0] = GameUtils.toWidthPx(offset[0]);
                positionOffset[1] = GameUtils.toHeightPx(offset[1]);

                targetPosition = computeCenterOffset(mainImageView, startX, startY);
                targetPosition[0] += positionOffset[0];
                targetPosition[1] += positionOffset[1];

                Rect rect = new Rect();
                mainImageView.getGlobalVisibleRect(rect);
                originPosition = new float[] { rect.left, rect.top };

                final float scale = positionProvider.getScaleFactor();
                slideDuration = scale;
                animalWidth = rect.width();

                int screenWidth = GameUtils.toWidthPx(screenSize.x);
                float distance = screenWidth - originPosition[0];
                targetPosition[0] += distance;

                slideInAnimator = createScaleAnimation(STATE_IDLE, mainImageView, targetPosition, startX, startY, slideDuration);
                mainImageView.setAlpha(1f);
                mainImageView.bringToFront();
                mainImageView.invalidate();

                placeholderView.setAlpha(0f);

                slideInAnimator.start();

            } else {
                // The replay keeps touch off until onAnimationFinished takes its else branch.
                touchController.setViewEnabled(mainImageView, false);
                mainImageView.getCurrentModelInUse().setPlaying(false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);
            }
        }

        @Override
        public void onStopped(PlaybackCallback source) {

        }

        @Override
        public void onResume(PlaybackCallback source) {
            soundPool.autoResume();
        }
    }
}
