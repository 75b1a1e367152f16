/*
 * Runs a balloon reward sequence over the puzzle. A dark overlay fades in and eight balloons float
 * upward with a sway while a lullaby plays. Touching a balloon pops it with a sound and a burst
 * bubble, and later the overlay fades out, the complete image is shown and pieces can be dragged
 * again. BalloonRewardStage owns the sequence: its constructor builds views, sounds and timers
 * into a container, start() attaches everything to rootLayout, overlay and touchController, and
 * release() drops the references. SwayPattern sets each balloon's angle as it flies, and
 * SpinEffect turns a model while its state is 104 or 105. Callbacks check isDestroyed() because
 * timers, posts and sound completion can fire after the fragment is gone.
 */
package com.calnedor.puzzleforchildren;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.ToggleListener;
import app.puzzle.ui.ViewBoundsListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WholePieceFragment extends BaseFragment
        implements FocusStateTracker.FocusListener, ProductCallback, SelectionListener, PuzzleEventListener
{
    /**
     * Delay in milliseconds before startTimer shows the balloons and starts the lullaby.
     */
    private static final int ALPHA_DELAY = 1300;
    /**
     * Duration handed to the fade overlay's model for its alpha animation.
     */
    private static final int ALPHA_DURATION = 400;

    /**
     * Raw sound played at every pop and also used as the key into soundIds.
     */
    private static final int POP_SOUND = R.raw.bubble_pop_3;

    // Sprite layer that the reward views are registered with.
    private GameLoopThread overlay;

    // Root layout for this fragment.  The balloon reward stage adds its container here.
    private FrameLayout rootLayout;

    // Touch dispatcher; the balloon stage registers its full-screen touch view with it.
    private GlobalTouchController.ViewListTouchController touchController;

    private int[] colors;

    // Handler used during the balloon stage to post alpha changes to the UI thread.
    private Handler handler = new Handler();

    // Bubble shown where a balloon pops.
    private class BalloonAnchor extends BubbleBase
    {
        /**
         * The burst deltas are passed straight to BubbleBase and offset where the burst appears
         * relative to the popped balloon.
         */
        public BalloonAnchor(Context context, int type, int burstXDelta, int burstYDelta)
        {
            super(context, type, burstXDelta, burstYDelta);
        }

        /**
         * Short form used by most balloons, with an x delta of 0 and a y delta of -106.
         */
        public BalloonAnchor(Context context, int type)
        {
            this(context, type, 0, -106);
        }
    }

    /**
     * A reward sequence is started once and later released; subclasses own any views and media
     * they create.
     */
    private abstract class RewardStage
    {
        public abstract void start();

        public abstract void release();
    }


    /**
     * Listens to animation and toggle events from its own balloons and fade view, and to pause,
     * resume, destroy and finish callbacks for its sound and lullaby.
     */
    private class BalloonRewardStage extends RewardStage implements GameListener, ToggleListener
    {
        ///////////////
        // MEMBERS   //
        ///////////////
        // Touch target for floating balloons, added to the container with MATCH_PARENT so the whole screen responds.
        private ImageView touchView;

        // Sound effects for the reward stage, keyed by raw resource id.
        private SoundPool soundPool;
        /**
         * Maps a raw resource id to the id SoundPool returned on load, so sounds are played by
         * their resource id.
         */
        private SparseIntArray soundIds;

        // All balloon GameImageView's added to the overlay for rendering.
        private AnimatedImageView[] balloons;

        // Black background that fades in behind the balloons and out again at the end.
        private GameImageView fadeView;

        // Lullaby played while the balloons fly; lullabyPlaying tells whether it should resume after a pause.
        private MediaPlayer lullaby;
        /**
         * Set when startTimer starts the lullaby and cleared on completion, so pause and resume
         * never restart a lullaby that has already ended.
         */
        private AtomicBoolean lullabyPlaying;

        // startTimer shows the balloons and starts the lullaby.
        // popTimer fades the background out again.
        private final FrameCounter startTimer;
        /**
         * Not final because release() sets it to null.
         */
        private FrameCounter popTimer;

        // Forwards touches on touchView to the balloons.
        private final BalloonTouchListener touchHandler;

        // Container for the balloon stage.  Added to rootLayout on start(); dropped on release().
        private FrameLayout container;

        ////////////////
        // METHODS    //
        ////////////////
        @Override
        public void onPause(final PlaybackCallback playCallback)
        {
            // autoPause pauses every stream of this pool, so pops that are still sounding stop as
            // well.
            soundPool.autoPause();
            // The flag is not cleared here, so onViewResume knows to continue the lullaby.
            if (lullabyPlaying.get()) {
                lullaby.pause();
            }
        }

        /**
         * Resumes only what was playing before the pause, by the same rule as onViewPause.
         */
        @Override
        public void onResume(final PlaybackCallback playCallback)
        {
            soundPool.autoResume();
            if (lullabyPlaying.get()) {
                lullaby.start();
            }
        }

        /**
         * SoundPool and MediaPlayer are freed only here, not in release(); both are null-checked
         * so a second call does nothing.
         */
        @Override
        public void onDestroy(final PlaybackCallback playCallback)
        {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            // reset() before release() returns the player to its idle state before its resources
            // are freed.
            if (lullaby != null) {
                lullaby.reset();
                lullaby.release();
                lullaby = null;
            }
        }

        @Override
        public void onFrameChanged(final PlaybackCallback playCallback)
        {
            // Only the first balloon in the array, the light blue one from createBalloons, stops
            // the pending timers when it finishes.
            if (playCallback == balloons[0]) {
                popTimer.tick();
                startTimer.tick();
            }
        }

        @Override
        public void onPieceEvent(final PlaybackCallback playCallback)
        {

        }

        @Override
        public void onStopped(final PlaybackCallback playCallback)
        {

        }

        /**
         * Builds a balloon that plays launch frames after it pops, adds it and its bubble to the
         * container, and returns the balloon. The container must be set before this runs.
         */
        private AnimatedImageView createSwayBalloon(
                int width, int height, int xpos, int ypos, int[] resIds, int[] frameOrder, int firstIndex,
                int frameCount, float f, WholePieceFragment.SwayPattern swayPattern,
                BubbleBase bubble, final int[] frameIndexes, final int startFrame, final PopCallback popCallback
        )
        {
            // The first size argument becomes the on-screen height, and scaleValue derives the
            // width from that height and both given sizes.
            int scaledHeight = GameUtils.toScaledHeight(width);
            int scaledWidth = GameUtils.scaleValue(scaledHeight, width, height);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    scaledWidth, scaledHeight, Gravity.TOP | Gravity.START
            );
            final AnimatedImageView swayView =
                    new AnimatedImageView(G(), 1);
            swayView.setLayoutParams(layoutParams);
            final View sprite = swayView;
            // Positions are given in layout units and converted to pixels, so the same numbers
            // place the balloon on any screen size.
            sprite.setX(GameUtils.toWidthPx(xpos));
            sprite.setY(GameUtils.toHeightPx(ypos));
            final PuzzleState state = new PuzzleState();
            state.setLooping(true);
            state.setFrames(resIds);
            state.setFrameSequence(frameOrder);
            // Starts neither movable nor solid, so the balloon ignores touches until startTimer
            // enables both.
            state.setPlaying(false);
            state.setMoving(false);
            state.setFrameDelayFromCount(frameCount);
            state.setStartFrame(firstIndex);
            state.setVelocity(f, 90d);
            // State 100 is the neutral state that SwayPattern starts its first swing from, with
            // the angle also set to 90.
            state.state.set(100);
            swayView.setModels(state);
            swayView.setAnimationListener(this);

            // Fly off the top of the screen, then play the launch frames once popped.
            swayView.setMaxY(-layoutParams.height);
            swayView.setMinY(GameUtils.screenShortSide);
            swayView.setFrameIndexes(frameIndexes);
            swayView.setStartFrame(startFrame);
            swayView.setSwayPattern(swayPattern);
            swayView.setToggleListener(this);
            swayView.setBurst(bubble);
            // Runs when the balloon's bounds are reported, which this stage treats as the pop, and
            // makes the balloon stop taking part in touches.
            swayView.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View view, Rect coords)
                {
                    if (!isDestroyed()) {
                        swayView.setActive(false);
                        final PuzzleState state = swayView.getCurrentModelInUse();
                        state.setPlaying(false);
                        state.setMoving(false);
                        // Unlike fixed balloons, this one stays visible and plays the launch
                        // frames set above.
                        swayView.startReturn();
                        final BubbleBase bubble = swayView.getBurst();
                        if (bubble != null) {
                            bubble.positionAt(coords);
                            // The bubble is moved to the balloon's bounds before the pop sound so
                            // the burst appears where the balloon was.
                            GameUtils.playSound(soundPool, soundIds.get(POP_SOUND));
                        }
                        // The voice sound from the factory plays right after the pop sound. It is
                        // optional, and a null callback gives only the pop.
                        if (popCallback != null) {
                            popCallback.onPop();
                        }
                    }
                }
            });
            // The bubble reports toggles to this stage as well, and onToggled ignores them.
            bubble.setToggleListener(this);
            container.addView(sprite);
            // The bubble is added after the balloon, so it is drawn above it in the container.
            container.addView(bubble);
            return swayView;
        }

        private void loadSounds(int... ids)
        {
            // A set removes repeated ids, so the pool is sized for distinct sounds and each is
            // loaded once. The five ids passed by the constructor are all distinct, so the pool
            // gets five.
            Set<Integer> sounds = new HashSet<>();
            for (int id : ids) {
                sounds.add(id);
            }
            soundIds = new SparseIntArray();
            soundPool = GameUtils.createSoundPool(sounds.size());
            for (int id : sounds) {
                // SoundPool.load works asynchronously, so a sound played right after start() may
                // not be ready yet.
                int soundId = soundPool.load(G(), id, 1);
                soundIds.put(id, soundId);
            }
        }

        private void initLullaby()
        {
            // Created here but started only by startTimer.
            lullaby = MediaPlayer.create(G(), R.raw.lyllaby);
            lullaby.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mediaPlayer)
                {
                    // The flag is cleared only while the fragment is alive. After that,
                    // onViewDestroy frees the player.
                    if (!isDestroyed()) { lullabyPlaying.set(false); }
                }
            });
            // Created after the listener is set. This is safe because completion can only follow a
            // start, and start comes later from startTimer.
            lullabyPlaying = new AtomicBoolean(false);
        }

        private AnimatedImageView createBalloonSet5()
        {
            final int[] frameIds = {
                    R.drawable.reward_balloon5_00,
                    R.drawable.reward_balloon5_01,
                    R.drawable.reward_balloon5_02,
                    R.drawable.reward_balloon5_03,
                    R.drawable.reward_balloon5_04,
                    R.drawable.reward_balloon5_05,
                    R.drawable.reward_balloon5_06,
            };
            // Frame order while floating, and the frames played after the pop.
            final int[] order = { 0, 1, 0, 1, 2, 1 };
            // Frames 4 to 6 of the seven images play after the pop, while order cycles frames 0 to
            // 2 during flight.
            final int[] frameIndexes = { 4, 5, 4, 5, 6, 5 };
            // Frame index 3 is where the launch animation starts.
            final int launchFrameIndex = 3;
            final PopCallback popSound = new PopCallback() {
                @Override
                public void onPop()
                {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_fear_male_voices_1));
                }
            };
            // Arguments: size 630 by 367, position 167,835, first index 0, frame count 15, scale
            // 3.8, and a sway of 4 degrees each side every 12 steps, so rotations alternate
            // between 94 and 86.
            return createSwayBalloon(630, 367, 167, 835, frameIds, order, 0, 15, 3.8f, new WholePieceFragment.SwayPattern(4, 12), new WholePieceFragment.BalloonAnchor(G(), 1), frameIndexes, launchFrameIndex, popSound);
        }

        private AnimatedImageView createBalloonSet4()
        {
            final int[] frameIds = {
                    R.drawable.reward_balloon4_00,
                    R.drawable.reward_balloon4_01,
                    R.drawable.reward_balloon4_02,
                    R.drawable.reward_balloon4_03,
                    R.drawable.reward_balloon4_04,
                    R.drawable.reward_balloon4_05,
                    R.drawable.reward_balloon4_06,
            };
            final int[] order = { 0, 1, 0, 1, 2, 1 };
            // Same frame layout as set 5, with a different voice on pop.
            final int[] frameIndexes = { 4, 5, 4, 5, 6, 5 };
            final int launchFrameIndex = 3;
            final PopCallback popSound = new PopCallback() {
                @Override
                public void onPop()
                {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_falling_fear_moan_real));
                }
            };
            // This anchor uses zero deltas, so its burst sits at the balloon's reported bounds
            // without an offset. Sway is 9 degrees every 27 steps.
            return createSwayBalloon(668, 429, 395, 596, frameIds, order, 0, 13, 3.8f, new WholePieceFragment.SwayPattern(9, 27), new WholePieceFragment.BalloonAnchor(G(), 1, 0, 0), frameIndexes, launchFrameIndex, popSound);
        }

        private AnimatedImageView createBalloonSet6()
        {
            final int[] frameIds = {
                    R.drawable.reward_balloon6_00,
                    R.drawable.reward_balloon6_01,
                    R.drawable.reward_balloon6_02,
                    R.drawable.reward_balloon6_03,
                    R.drawable.reward_balloon6_04,
                    R.drawable.reward_balloon6_05,
            };
            final int[] order = { 0, 1, 0, 1, 2, 1 };
            // Set 6 has only six images, so the post-pop frames are 3 to 5.
            final int[] frameIndexes = { 3, 4, 3, 4, 5, 4 };
            final int launchFrameIndex = 3;
            final PopCallback popSound = new PopCallback() {
                @Override
                public void onPop()
                {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_happy_hero_0));
                }
            };
            // Rounds 561 divided by 5 to the nearest integer: 112.2 plus 0.5 gives 112.7,
            // truncated to 112, which becomes the anchor's y delta.
            int scaledHeight = (int) (561 / 5.0f + 0.5f);
            // The sway of 8 degrees every 4 steps swings faster than the other balloons.
            return createSwayBalloon(561, 240, 690, 879, frameIds, order, 0,
                    18, 3.8f, new WholePieceFragment.SwayPattern(8, 4),
                    new WholePieceFragment.BalloonAnchor(G(), 1, 0, scaledHeight),
                    frameIndexes, launchFrameIndex, popSound
            );
        }

        private AnimatedImageView createFixedBalloon(
                int assetHeightPx, int assetWidthPx, int x, int y, int[] frameIds,
                int[] frameOrder,
                int frameCount, float scale, WholePieceFragment.SwayPattern swayPattern,
                BubbleBase anchorView
        )
        {
            // Same sizing as createSwayBalloon, but the arguments are named height first, so
            // factories pass the asset height, then the width.
            int height = GameUtils.toScaledHeight(assetHeightPx);
            int width = GameUtils.scaleValue(height, assetHeightPx, assetWidthPx);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    width, height, Gravity.TOP | Gravity.START
            );
            // Built with type 0, while sway balloons use type 1.
            final AnimatedImageView balloonView =
                    new AnimatedImageView(G(), 0);
            final View balloonSprite = balloonView;
            balloonSprite.setLayoutParams(layoutParams);
            balloonSprite.setX(GameUtils.toWidthPx(x));
            balloonSprite.setY(GameUtils.toHeightPx(y));
            final PuzzleState balloonState = new PuzzleState();
            balloonState.setLooping(true);
            balloonState.setFrames(frameIds);
            balloonState.setFrameSequence(frameOrder);
            // As with sway balloons, startTimer later makes it solid and movable.
            balloonState.setPlaying(false);
            balloonState.setMoving(false);
            balloonState.setFrameDelayFromCount(frameCount);
            balloonState.setStartFrame(0);
            balloonState.setVelocity(scale, 90d);
            balloonState.state.set(100);
            balloonView.setModels(balloonState);
            balloonView.setAnimationListener(this);

            // Fly off the top of the screen.
            balloonView.setMaxY(-layoutParams.height);
            // No launch frames are set, so popping one of these makes it vanish rather than
            // animate.
            balloonView.setSwayPattern(swayPattern);

            // Pop the balloon when its bounds are reported.
            final AnimatedImageView launchView = balloonView;
            balloonView.setToggleListener(this);
            balloonView.setBurst(anchorView);
            // The pop marks the model state 101, hides the balloon at once with alpha 0, and plays
            // only the pop sound, with no voice.
            balloonView.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View view, Rect coords)
                {
                    if (!isDestroyed()) {
                        final PuzzleState state = launchView.getCurrentModelInUse();
                        state.setMoving(false);
                        launchView.setActive(false);
                        // State 101 takes the model out of the neutral state 100 that SwayPattern
                        // checks.
                        state.state.set(101);
                        final BubbleBase bubble = launchView.getBurst();
                        // Hidden before the bubble is placed, so the balloon and its burst are
                        // never shown together.
                        launchView.setAlpha(0.0f);
                        if (bubble != null) {
                            bubble.positionAt(coords);
                            GameUtils.playSound(soundPool, soundIds.get(POP_SOUND));
                        }
                    }
                }
            });
            anchorView.setToggleListener(this);
            container.addView(balloonSprite);
            container.addView(anchorView);
            return balloonView;
        }

        private AnimatedImageView createLightBlueBalloon()
        {
            // A single image with a one-entry order shows a static balloon that only sways and
            // rises.
            final int[] frameIds = { R.drawable.balloon_lightblue_02, };
            final int[] order = { 0 };
            // Arguments: asset height 234, width 219, position 61,703, frame count 12, scale 4.0,
            // sway 7 degrees every 25 steps.
            return createFixedBalloon(234, 219, 61, 703, frameIds, order, 12, 4.0f, new WholePieceFragment.SwayPattern(7, 25), new WholePieceFragment.BalloonAnchor(G(), 1));
        }

        private AnimatedImageView createLightBlueBalloonLarge()
        {
            final int[] frameIds = { R.drawable.balloon_lightblue_02, };
            final int[] order = { 0 };
            // Same image as the small light blue balloon, but larger, with a larger scale and
            // placed lower at y 1440.
            return createFixedBalloon(240, 225, 538, 1440, frameIds, order, 12, 4.7f, new WholePieceFragment.SwayPattern(14, 12), new WholePieceFragment.BalloonAnchor(G(), 1));
        }

        private AnimatedImageView createPurpleBalloon()
        {
            final int[] frameIds = { R.drawable.balloon_purple_02, };
            final int[] order = { 0 };
            return createFixedBalloon(213, 199, 66, 1014, frameIds, order, 12, 3.8f, new WholePieceFragment.SwayPattern(4, 12), new WholePieceFragment.BalloonAnchor(G(), 1));
        }

        private AnimatedImageView createPurpleBalloonLarge()
        {
            final int[] frameIds = { R.drawable.balloon_purple_02, };
            final int[] order = { 0 };
            return createFixedBalloon(240, 225, 906, 1444, frameIds, order, 12, 4.9f, new WholePieceFragment.SwayPattern(10, 19), new WholePieceFragment.BalloonAnchor(G(), 1));
        }

        private AnimatedImageView createYellowBalloon()
        {
            final int[] frameIds = { R.drawable.balloon_yellow_02 };
            final int[] order = { 0 };
            return createFixedBalloon(246, 231, 885, 681, frameIds, order, 12, 3.6f, new WholePieceFragment.SwayPattern(11, 17), new WholePieceFragment.BalloonAnchor(G(), 1));
        }

        private void addFadeOverlay()
        {
            // A GameImageView with a solid color fades the screen behind the balloons.
            final PuzzleState balloonState = new PuzzleState();
            // The alpha animates from 0 to 0.7, so the background darkens but does not turn fully
            // black.
            balloonState.setAlphaRange(0f, 0.7f);
            // The timeout and ALPHA_DURATION are handed to the model. popTimer reuses the same
            // timeout for the fade-out.
            balloonState.setAlphaDuration(1000);
            balloonState.setAlphaDelay(ALPHA_DURATION);
            balloonState.setAlphaAnimating(true);
            fadeView = new GameImageView(G());
            fadeView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.TOP | Gravity.START
                    )
            );
            fadeView.setModels(balloonState);
            fadeView.setAnimationListener(this);
            // Starts invisible so the screen darkens only when the model's alpha animation runs.
            fadeView.setAlpha(0.0f);
            GameUtils.applyBackground(fadeView, GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));

            // Keep the dark background behind the balloons.
            container.addView(fadeView, 0);
            // A hardware layer keeps the repeated alpha changes on the full-screen view cheap.
            // release() sets the layer type back to none.
            GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, fadeView);
        }

        private void createBalloons()
        {
            // The array order matters: index 0 is checked in onViewFinished, and
            // BalloonTouchListener receives this array. Each factory also adds its views to the
            // container in this order.
            balloons = new AnimatedImageView[] {
                    createLightBlueBalloon(), createBalloonSet4(),
                    createYellowBalloon(), createPurpleBalloon(),
                    createBalloonSet5(), createBalloonSet6(),

                    // Add large versions of the
                    // light blue and purple balloons.
                    createLightBlueBalloonLarge(),
                    createPurpleBalloonLarge(),
            };
        }

        ////////////////
        // METHODS   //
        ///////////////

        public BalloonRewardStage(FrameLayout rewardLayout)
        {
            // Done first so lullabyPlaying exists before any pause or resume callback can read it.
            initLullaby();
            // Must be assigned before createBalloons, because every balloon factory adds its views
            // to this container.
            this.container = rewardLayout;
            // The touchContainer needs to cover the whole screen.
            touchView = new ImageView(G());
            final FrameLayout.LayoutParams touchParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            touchView.setBackgroundResource(0);
            touchView.setLayoutParams(touchParams);
            // Balloons must exist before the touch handler is built from the array below.
            createBalloons();

            // Create a touch handler to respond to balloon touch events.
            touchHandler = new BalloonTouchListener(balloons);
            touchView.setOnTouchListener(touchHandler);
            // Sounds load after the balloons, which is fine because pop callbacks read soundPool
            // and soundIds only when a pop happens.
            loadSounds(
                    POP_SOUND,
                    R.raw.rewardfall_falling_fear_moan_real,
                    R.raw.rewardfall_happy_hero_0,
                    R.raw.rewardfall_fear_male_voices_1,
                    R.raw.reward_jippie
            );

            // Fade the dark background out again and show the finished picture.
            popTimer = new FrameCounter() {
                @Override
                public void onThreshold()
                {
                    // Does nothing if the fragment was destroyed or start() never created the fade
                    // view.
                    if (!isDestroyed()) {
                        if (fadeView != null) {
                            final PuzzleState balloonState = fadeView.getCurrentModelInUse();
                            balloonState.setAlphaAnimating(false);
                            balloonState.reset();
                            // Reverses the fade-in, from 0.7 back to 0. Reaching 0 is what
                            // onAnimationEvent waits for to re-enable dragging.
                            balloonState.setAlphaRange(0.7f, 0.0f);
                            balloonState.setAlphaDuration(1000);
                            balloonState.setAlphaAnimating(true);
                            // The finished picture is shown while the overlay fades away.
                            showCompleteImage();
                        }
                    }
                }
            };
            // The fade-out begins 8500 ms after start(), whether or not the balloons have been
            // popped.
            popTimer.setThreshold(8500);

            // Show the balloons and start the lullaby after a short delay.
            startTimer = new FrameCounter() {
                @Override
                public void onThreshold()
                {
                    // The balloons check guards against a timer that fires after release() has set
                    // the array to null.
                    if (!isDestroyed() && balloons != null) {
                        lullaby.start();
                        lullabyPlaying.set(true);
                        for (final AnimatedImageView balloon : balloons) {
                            final PuzzleState state = balloon.getCurrentModelInUse();
                            // Solid and movable from here on, so the balloons can now be touched
                            // and can fly.
                            state.setMoving(true);
                            state.setPlaying(true);
                            // The alpha change is posted through the fragment's handler so it runs
                            // on the thread that owns the views.
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (!isDestroyed()) {
                                        balloon.setAlpha(1.0f);
                                    }
                                }
                            });
                        }
                    }
                }
            };
            // With ALPHA_DELAY, the balloons appear and the lullaby starts 1300 ms after start().
            startTimer.setThreshold(ALPHA_DELAY);
        }

        @Override
        public void onToggled(final boolean until)
        {
        }

        @Override
        public void onAnimationEvent(
                final PlaybackCallback view, final int frameIndex, final GameImageView.AnimationEventType type
        )
        {
            // Returns early after release() has cleared fadeView.
            if (!isDestroyed() && fadeView != null) {
                // Only the fade view's alpha events count, and only at exactly 0, where the
                // popTimer fade-out ends.
                if (view == fadeView && type == GameImageView.AnimationEventType.ALPHA && fadeView.getAlpha() == 0.0f) {

                    // Reenable piece movement at the end of the fade-out animation.
                    setPiecesDraggable(true);
                }
            }
        }

        @Override
        public void start()
        {
            // Must come first, because fadeView is null until here and is added to the overlay
            // below.
            addFadeOverlay();
            // The container is attached once per start(); calling start() twice would add the same
            // view to rootLayout again.
            rootLayout.addView(container);
            // Added last, so the full-screen touch view is the topmost child of the container and
            // receives touches for all balloons.
            container.addView(touchView);
            touchController.addTouchableView(touchView, true);
            overlay.addCallback(fadeView);
            for (final AnimatedImageView balloon : balloons) {
                // Hidden until startTimer's posted runnables make each balloon visible.
                balloon.setAlpha(0.0f);
                overlay.addCallback(balloon);
                overlay.addCallback(balloon.getBurst());
            }
            // popTimer is started before startTimer, but its 8500 ms delay means it fires long
            // after the 1300 ms startTimer.
            popTimer.start();
            startTimer.start();
            // The cheer sound plays immediately, before the balloons appear.
            GameUtils.playSound(soundPool, soundIds.get(R.raw.reward_jippie));
        }

        @Override
        public void release()
        {
            // Drops the hardware layer before the reference so the view does not keep its layer.
            if (fadeView != null) {
                GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, fadeView);
                fadeView = null;
            }
            if (soundIds != null) {
                soundIds.clear();
                soundIds = null;
            }
            // Only popTimer is cleared. startTimer is final and still holds its action, whose
            // balloons null check guards a late run.
            popTimer = null;
            touchView = null;
            balloons = null;
            container = null;
        }
    }

    // Turns a view's model while it is in state 104 or 105.
    private class SpinEffect
    {
        // Degrees added to the tracked rotation on each step.
        private int amplitude;

        /**
         * Makes the first qualifying call record the view's rotation.
         */
        private boolean firstFrame;

        /**
         * Always true in this class, since nothing shown here clears it.
         */
        private boolean active;

        // Rotation of the view when the spin started, and the rotation tracked since then.
        protected float startRotation;
        /**
         * Starts equal to startRotation and grows by amplitude on each step. For example, with
         * amplitude 5 and a view at 10 degrees, it reads 15 after the first step and 20 after the
         * second.
         */
        protected float baseRotation;

        public SpinEffect(int amplitude)
        {
            this.amplitude = amplitude;
            active = true;
            firstFrame = true;
        }

        // The first call records the view's current rotation as the starting point.
        public void applyRotation(final View view, final PuzzleState state)
        {
            // Nothing happens unless the model is animating and its state is 104 or 105.
            if (active && state.isRunning()) {
                int i = state.state.get();
                if (i == 104 || i == 105) {
                    if (firstFrame) {
                        // The view's rotation is read only once, so later steps build on the value
                        // from the first frame.
                        baseRotation = startRotation = view.getRotation();
                        firstFrame = false;
                    }
                    baseRotation += (float) amplitude;
                    // The model's rotation is fixed per state, 220 for 104 and 320 for 105,
                    // whatever the tracked rotation is.
                    state.setAngle(i == 104 ? 220.0 : 320.0);
                }
            }
        }
    }


    private class SwayPattern
    {
        private final int maxAngle;         // Neutral angle.
        private final int swingAngle;       // Angle added or removed when swinging to either side.
        private final int period;           // Number of steps per swing cycle.
        private int counter;                // Steps taken in the current cycle.
        private boolean enabled;

        /**
         * amplitude is the swing in degrees each side of 90, and period is the number of advance
         * calls between side changes. A period of 0 never wraps the counter, so only one swing
         * happens.
         */
        public SwayPattern(int amplitude, int period)
        {
            // The centre angle is always 90, the same angle the balloon models are created with.
            this.maxAngle = 90;
            this.swingAngle = amplitude;
            this.period = period;
            this.counter = 0;
            this.enabled = true;
        }

        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        // Advances the swing by one step.
        public void advance(final PuzzleState state)
        {
            // When disabled or not animating, neither the angle nor the counter changes.
            if (enabled && state.isRunning()) {
                final int i = state.state.get();
                // If the model is back in the neutral state mid-cycle, it snaps to 90 and the
                // counter stops, so the balloon holds still while the state stays 100.
                if (i == 100 && counter != 0) {
                    if (state.getAngle() != 90d) {
                        state.setAngle(90d);
                    }
                } else {
                    // Start a new swing cycle, alternating sides.
                    if (counter == 0 && (i == 102 || i == 100)) {
                        // Example with SwayPattern(4, 12): from state 100 or 102 at counter 0, the
                        // rotation becomes 94 and the state 103. After 12 calls the counter is 0
                        // again and the next branch swings to 86.
                        state.setAngle(maxAngle + swingAngle);
                        state.state.set(103);
                    } else if (counter == 0) {
                        state.setAngle(maxAngle - swingAngle);
                        state.state.set(102);
                    }
                    // The counter counts the calls in this cycle and wraps to 0 at period, which
                    // lets the next call start a new swing.
                    if (++counter == period) {
                        counter = 0;
                    }
                }
            }
        }
    }
}
