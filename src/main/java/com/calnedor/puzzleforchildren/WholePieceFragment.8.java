/*
 * Plays a timed reward scene over the fragment: RewardScene2 fills a container with a dimmed
 * backdrop, a full-screen touch layer and 17 rising bubbles, then wires them to the fragment's
 * overlay and touch controller. Bubble motion comes from PuzzleState actions: SwayPattern
 * steers the heading around 90, SpinEffect sets spin angles for the reward bubbles, and bounds
 * callbacks turn a hit into a pop or a spin. start() keeps the bubbles frozen and invisible. One
 * timer releases them and the music after 1300 ms, and another fades the backdrop out after 7700
 * ms. When that fade reaches zero, dragging of pieces is re-enabled. release() and releaseAudio()
 * drop the scene's views and audio separately.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.calnedor.puzzleforchildren.GameListener;
import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.ViewBoundsListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Combines the fragment's focus, product, selection and puzzle-event roles; the reward scene below
 * reaches its root view, touch controller, overlay and handler through these fields.
 */
public class WholePieceFragment extends BaseFragment implements FocusStateTracker.FocusListener, ProductCallback, SelectionListener, PuzzleEventListener {

    /**
     * Receives register() calls for the backdrop, each bubble and each burst view when a reward
     * scene starts.
     */
    private GameLoopThread mTopOverlay;
    /**
     * Parent the reward container is added to in RewardScene2.start(), so it must be set before a
     * scene starts.
     */
    private FrameLayout mWholePieceRoot;
    /**
     * Touch controller that start() gives the scene's full-screen touch view, passing true with
     * it.
     */
    private GlobalTouchController.ViewListTouchController mTouchConf;
    /**
     * Not read anywhere in the code shown here.
     */
    private int[] mResIds;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment; the bubble fade-in Runnables run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Burst view that each bubble keeps and that its bounds listener moves to the bubble's last
     * rectangle when the bubble pops.
     */
    private class BubbleTarget extends BubbleBase {
        public BubbleTarget (Context context, int startPosition) {
            // Every bubble in this file uses this form with start position 1, so every burst is
            // built with offset (0, -20).
            this(context, startPosition, 0, -20);
        }
        public BubbleTarget (Context context, int startPosition, int offsetX, int offsetY ) {
            super(context, startPosition, offsetX, offsetY);
        }
    }
    /**
     * Rotation helper for reward bubbles that acts only while the model is running and its action
     * is 104 or 105, which is the spin state toggled by the reward bubble's bounds listener.
     */
    private class SpinEffect {

        /**
         * Grows by mSteps on every qualifying call; nothing shown here reads it back.
         */
        protected float mRotation;
        /**
         * Rotation captured from the view on the first qualifying call, before any steps are
         * added.
         */
        protected float mStartRotation;
        private int mSteps;
        /**
         * Set true by the constructor and never changed in the code shown, so the helper is always
         * active.
         */
        private boolean mActive;
        /**
         * Makes sure the start rotation is sampled only once, so repeated 104/105 toggles keep
         * adding to one running total.
         */
        private boolean mFirst;

        /**
         * Reward bubbles build this with 25 steps, so each qualifying call adds 25 to mRotation.
         */
        public SpinEffect(int steps) {
            mSteps = steps;
            mActive = true;
            mFirst = true;
        }
        /**
         * Called per animation step with the bubble's view and model; the only effect on the model
         * is the target angle it sets.
         */
        public void applyRotation (View view, PuzzleState model) {
            if (mActive) {
                if (model.isRunning()) {
                    int action = model.state.get();
                    if (action == 104 || action == 105) {
                        if (mFirst) {
                            // Both fields take the view's current rotation so the running total
                            // starts from where the bubble already is.
                            mRotation = mStartRotation = view.getRotation();
                            mFirst = false;
                        }
                        mRotation += (float) mSteps;
                        // Action 104 aims at 220 and action 105 at 320, so each tap that flips the
                        // action swaps the heading between those two angles.
                        model.setAngle(action == 104 ? 220.0 : 320.0);
                    }
                }
            }
        }
    }
    /**
     * Angle controller that makes a bubble weave around a heading of 90 by swapping its target
     * between 90 + range and 90 - range every period steps. The swap is marked in the model's
     * action (103 after heading right, 102 after heading left).
     */
    private class SwayPattern {

        /**
         * Centre heading; it matches the 90.0 direction each bubble's velocity is created with.
         */
        private final int mZeroAngle;
        /**
         * Offset added to or taken from the centre; for example, SwayPattern(17, 10) swings
         * between 107 and 73.
         */
        private final int mPeakAngle;
        /**
         * Number of advance() calls between direction swaps; the counter wraps to 0 when it
         * reaches this value.
         */
        private final int mLoopLength;
        /**
         * Counts calls within the current period; a new target is chosen only when it is 0.
         */
        private int mStepCount;
        private boolean mActive;

        public SwayPattern (int range, int period) {
            mZeroAngle = 90;
            mPeakAngle = range;
            mLoopLength = period;
            mStepCount = 0;
            mActive = true;
        }
        /**
         * Switching off makes advance() do nothing, so the model keeps whatever target angle it
         * last had.
         */
        public void setEnabled(boolean enabled) {
            mActive = enabled;
        }
        /**
         * Worked trace for SwayPattern(17, 10) starting from action 100. Call 1 (count 0) targets
         * 107 and sets 103. Calls 2 to 10 only count, and the tenth wraps the count to 0. Call 11
         * targets 73 and sets 102. Call 21 targets 107 again, and so on.
         */
        public void advance(PuzzleState m) {
            if (mActive) {
                if (m.isRunning()) {
                    int action = m.state.get();
                    // The counter does not move in this branch, so a model pushed back to action
                    // 100 mid-period holds at 90 until the action changes.
                    if (action == 100 && mStepCount != 0) {
                        // go to the up position and remain there (except on first loop)
                        if (m.getAngle() != mZeroAngle) {
                            m.setAngle(mZeroAngle);
                        }
                    }
                    else {
                        // Action 100 counts as 'last went left', so a fresh bubble's first swing
                        // is to the right.
                        if (mStepCount == 0 && (action == 102 || action == 100)) {
                            // at 0 step count, go to check right
                            m.setAngle(mZeroAngle + mPeakAngle);
                            m.state.set(103);
                        }
                        else if (mStepCount == 0) {
                            // go to left and begin check left
                            m.setAngle(mZeroAngle - mPeakAngle);
                            m.state.set(102);
                        }
                        // Pre-increment means the wrap happens on the call that brings the count
                        // to mLoopLength, giving exactly mLoopLength calls per swing.
                        if (++mStepCount == mLoopLength) {
                            // reset the counter
                            mStepCount = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lifecycle contract for a reward scene: start() shows it and release() drops its references.
     */
    private abstract class RewardScene {
        public abstract void release ();
        public abstract void start ();
    }
    /**
     * The only concrete reward scene: bubbles that pop on touch or spin and then pop, a startup
     * sound, background music and a dark backdrop that fades in and later out. It receives bubble
     * toggle and animation callbacks itself, as ToggleListener and GameListener.
     */
    private class RewardScene2 extends RewardScene implements ToggleListener, GameListener {

        /**
         * Delay in milliseconds, counted from start(), before bubbles become visible and move and
         * the music starts.
         */
        private final static int BUBBLES_ENABLE_ACTION_TIME = 1300;
        /**
         * Delay in milliseconds, counted from start(), before the backdrop fades out and the
         * complete image is shown.
         */
        private final static int REWARD_OVERLAY_ACTION_START_TIME = 7700;
        /**
         * Seventeen views in creation order; index 0 (the first plain bubble) is the one whose
         * sequence end cancels both timers.
         */
        private AnimatedImageView[] bubbles;
        private SoundPool soundPool;
        /**
         * Maps a raw resource id to the id the sound pool returned for it; a missing key reads as
         * 0.
         */
        private SparseIntArray soundIds;
        private MediaPlayer mediaPlayer;
        /**
         * Set when the start timer begins playback and cleared on completion, so pause and resume
         * only touch the player while the song is actually playing.
         */
        private AtomicBoolean musicPlaying;
        private GameImageView overlay;
        /**
         * Alternates between the two spin sounds on every reward-bubble hit.
         */
        private boolean spinSoundToggle;
        private FrameLayout container;
        private ImageView touchView;
        /**
         * Built from the bubbles array, so bubbles must exist before it is created.
         */
        private final BalloonTouchListener touchListener;
        private FrameCounter overlayTimer;
        private final FrameCounter startTimer;
        public RewardScene2 (FrameLayout rewardContainer) {
            super();
            // Runs first so that mediaPlayer and musicPlaying exist before any timer or pause
            // callback can use them.
            initMediaPlayer();
            spinSoundToggle = true;
            container = rewardContainer;
            // Transparent full-size view that carries the touch listener; start() adds it last so
            // it sits above the bubbles.
            touchView = new ImageView(G());
            FrameLayout.LayoutParams bounds = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            touchView.setBackgroundResource(0);
            touchView.setLayoutParams(bounds);
            // Must follow the container assignment because every bubble factory adds its views to
            // container right away.
            createBubbles();
            touchListener = new BalloonTouchListener(bubbles);
            touchView.setOnTouchListener(touchListener);
            // The sound pool loads these four resources once; duplicates in the list would share a
            // single pool slot.
            loadSounds(R.raw.bubble_pop_3, R.raw.reward_jippie, R.raw.bubble_spin_1, R.raw.bubble_spin_2);
            overlayTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    // Both checks let a timer that fires after the fragment is destroyed, or after
                    // release() cleared the overlay, do nothing.
                    if (!isDestroyed() && overlay != null) {
                        // Fade out the overlay image
                        PuzzleState oh = overlay.getCurrentModelInUse();
                        // The alpha animation is switched off and reset before the new 0.7 to 0.0
                        // range is set, so the fade starts from the fully dimmed level instead of
                        // where the earlier animation stopped.
                        oh.setAlphaAnimating(false);
                        oh.reset();
                        oh.setAlphaRange(0.7f, 0.0f);
                        oh.setAlphaDuration(1000);
                        oh.setAlphaAnimating(true);
                        // Fade in the whole image
                        showCompleteImage();
                    }
                }
            };
            overlayTimer.setThreshold(REWARD_OVERLAY_ACTION_START_TIME);
            // After 1300 ms, starts the music and un-freezes every bubble that start() froze and
            // hid.
            startTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    // The bubbles check skips the work once release() has cleared the array.
                    if (!isDestroyed() && bubbles != null) {
                        mediaPlayer.start();
                        musicPlaying.set(true);
                        for (AnimatedImageView balloon : bubbles) {
                            PuzzleState m = balloon.getCurrentModelInUse();
                            m.setMoving(true);
                            m.setPlaying(true);
                            // The alpha change is posted to mHandler rather than applied directly,
                            // and it re-checks isDestroyed() because it runs later.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isDestroyed()) {
                                        balloon.setAlpha(1.0f);
                                    }
                                }
                            });
                        }
                    }
                }
            };
            startTimer.setThreshold(BUBBLES_ENABLE_ACTION_TIME);
        }

        // ====== BUBBLES GAMMA - KAPPA ======
        private AnimatedImageView createBubbleGamma () {
            // The plain bubbles below differ only in reference position, rise speed and sway; each
            // uses a 173 x 173 reference size, a single drawable frame and its own burst.
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            // Placed at reference point (84, 664) with rise 3.4, it swings 17 either side of 90
            // and changes direction every 10 steps.
            return createBubble(173, 173, 84, 664, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.4f, new SwayPattern(17, 10)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleEpsilon () {
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createBubble(173, 173, 334, 664, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.6f, new SwayPattern(16, 12)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleZeta () {
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createBubble(173, 173, 678, 664, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.8f, new SwayPattern(13, 15)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleEta () {
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createBubble(173, 173, 884, 664, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.4f, new SwayPattern(18, 9)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleTheta () {
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createBubble(173, 173, 424, 834, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.6f, new SwayPattern(11, 10)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleIota () {
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createBubble(173, 173, 624, 884, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 4.0f, new SwayPattern(17, 10)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleKappa () {
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createBubble(173, 173, 84, 994, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.4f, new SwayPattern(17, 14)
                    , bubbleBurst);
        }
        // ====== BUBBLES ALPHA - DELTA ======
        private AnimatedImageView createBubbleAlpha () {
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createBubble(173, 173, 324, 994, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.2f, new SwayPattern(16, 10)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleBeta () {
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createBubble(173, 173, 664, 1114, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.6f, new SwayPattern(16, 10)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleDelta () {
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createBubble(173, 173, 854, 1154, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.6f, new SwayPattern(19, 14)
                    , bubbleBurst);
        }
        // ====== SPECIAL BUBBLES ALPHA - ETA ======
        private AnimatedImageView createRewardBubbleAlpha () {
            // Each reward bubble has two drawables: frame 0 is shown while it rises, and the swap
            // list names frame 1 as the alternative.
            int[] frameIds = { R.drawable.reward_bubbles1_05, R.drawable.reward_bubbles1_5 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            // Reference size 185 x 187 at (477, 658); loop 0, rise 3.2, and a sway of 14 either
            // side of 90 every 9 steps.
            return createRewardBubble(185, 187, 477, 658, frameIds, frames,
                            0, 3.2f, new SwayPattern(14, 9), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleBeta () {
            int[] frameIds = { R.drawable.reward_bubbles1_04, R.drawable.reward_bubbles1_4 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createRewardBubble(205, 207, 106, 777, frameIds, frames,
                            0, 3.2f, new SwayPattern(14, 12), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleGamma () {
            int[] frameIds = { R.drawable.reward_bubbles1_03, R.drawable.reward_bubbles1_3 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createRewardBubble(231, 233, 813, 785, frameIds, frames,
                            0, 3.8f, new SwayPattern(16, 14), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleDelta () {
            int[] frameIds = { R.drawable.reward_bubbles1_02, R.drawable.reward_bubbles1_2 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createRewardBubble(205, 207, 546, 967, frameIds, frames,
                            0, 3.8f, new SwayPattern(15, 15), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleEpsilon () {
            int[] frameIds = { R.drawable.reward_bubbles1_05, R.drawable.reward_bubbles1_5 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createRewardBubble(218, 220, 780, 921, frameIds, frames,
                            0, 3.4f, new SwayPattern(17, 16), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleZeta () {
            int[] frameIds = { R.drawable.reward_bubbles1_03, R.drawable.reward_bubbles1_3 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createRewardBubble(185, 187, 297, 848, frameIds, frames,
                            0, 3.6f, new SwayPattern(14, 11), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleEta () {
            int[] frameIds = { R.drawable.reward_bubbles1_04, R.drawable.reward_bubbles1_4 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(G(), 1);
            return createRewardBubble(205, 207, 426, 1117, frameIds, frames,
                            0, 3.74f, new SwayPattern(17, 14), bubbleBurst,
                            swapFrames, 1
                    );
        }
        /**
         * Builds one poppable bubble sized and placed in reference units, adds it and its burst to
         * the container, and returns it. The container must already be set. The first bounds
         * callback hides the bubble for good and shows the burst instead.
         */
        private AnimatedImageView createBubble (final int heightReference, int widthReference, int srcX, int srcY,
            int[] frameIds, int[] frames, float rise, SwayPattern sway, final BubbleBase balloonBurst) {
            // Size comes from the reference height; the width is computed from that scaled height
            // and the reference width/height pair, so 173 x 173 stays square on any screen.
            int height = GameUtils.toScaledHeight(heightReference);
            int width = GameUtils.scaleValue(height, heightReference, widthReference);
            FrameLayout.LayoutParams balloonBounds = new FrameLayout.LayoutParams(
                    width, height, Gravity.START|Gravity.TOP);
            final AnimatedImageView balloon =
                    new AnimatedImageView(G(), 3);
            balloon.setLayoutParams(balloonBounds);
            // The reference x and y coordinates are converted to pixels separately, by width and
            // by height.
            balloon.setX(GameUtils.toWidthPx(srcX));
            balloon.setY(GameUtils.toHeightPx(srcY));
            PuzzleState balloonModel = new PuzzleState();
            balloonModel.setFrames(frameIds);
            balloonModel.setFrameSequence(frames);
            balloonModel.setPlaying(false);
            balloonModel.setMoving(true);
            // Plain bubbles always use loop 0, while reward bubbles take the loop value from their
            // caller.
            balloonModel.setStartFrame(0);
            balloonModel.setVelocity(rise, 90.0);
            // Action 100 is the starting state that SwayPattern reads as 'swing right first'.
            balloonModel.state.set(100);
            balloon.setModels(balloonModel);
            balloon.setAnimationListener(this);
            // Gives the bubble a y limit one bubble height above zero.
            balloon.setMaxY(-height);
            balloon.setSwayPattern(sway);
            balloon.setToggleListener(this);
            balloon.setBurst(balloonBurst);
            // Turns the hit into a pop: the bubble stops, becomes inactive and hidden, and its
            // action becomes 101.
            balloon.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View v, Rect bd) {
                    if (!isDestroyed()) {
                        PuzzleState m = balloon.getCurrentModelInUse();
                        m.setMoving(false);
                        balloon.setActive(false);
                        m.state.set(101);
                        BubbleBase b = balloon.getBurst();
                        // The bubble is hidden even when it has no burst, so it always vanishes on
                        // a hit.
                        balloon.setAlpha(0.0f);
                        if (b != null) {
                            b.positionAt(bd);
                            // The pop sound plays only when a burst view exists to show the pop.
                            GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                        }
                    }
                }
            });
            // The scene listens to both the bubble and its burst, but onToggled ignores every
            // toggle.
            balloonBurst.setToggleListener(this);
            container.addView(balloon);
            // The burst is added right after its own bubble, so later bubbles draw above earlier
            // bursts.
            container.addView(balloonBurst);
            return balloon;
        }
        /**
         * Like createBubble, but the bubble spins through actions 104/105 through SpinEffect,
         * keeps its second frame set, and bounces instead of disappearing when popped.
         */
        private AnimatedImageView createRewardBubble (final int heightReference, int widthReference, int srcX, int srcY,
            int[] frameIds, int[] frames, int loop, float rise, SwayPattern sway, final BubbleBase balloonBurst,
            final int[] swapFrames, final int rate) {
            int height = GameUtils.toScaledHeight(heightReference);
            int width = GameUtils.scaleValue(height, heightReference, widthReference);
            FrameLayout.LayoutParams balloonBounds = new FrameLayout.LayoutParams(
                    width, height, Gravity.START|Gravity.TOP);
            final AnimatedImageView balloon =
                    new AnimatedImageView(G(), 2);
            balloon.setLayoutParams(balloonBounds);
            balloon.setX(GameUtils.toWidthPx(srcX));
            balloon.setY(GameUtils.toHeightPx(srcY));
            PuzzleState balloonModel = new PuzzleState();
            balloonModel.setFrames(frameIds);
            balloonModel.setFrameSequence(frames);
            balloonModel.setPlaying(false);
            balloonModel.setMoving(true);
            balloonModel.setStartFrame(loop);
            balloonModel.setVelocity(rise, 90.0);
            balloonModel.state.set(100);
            balloon.setModels(balloonModel);
            balloon.setAnimationListener(this);
            balloon.setMaxY(-height);
            // Unlike plain bubbles, reward bubbles also get a lower y limit equal to the screen's
            // short side.
            balloon.setMinY(GameUtils.screenShortSide);
            balloon.setFrameIndexes(swapFrames);
            balloon.setStartFrame(rate);
            balloon.setSwayPattern(sway);
            // 25 is the step SpinEffect adds to its running rotation on each qualifying call.
            balloon.setRotator(new SpinEffect(25));
            balloon.setToggleListener(this);
            balloon.setBurst(balloonBurst);
            // Every hit plays a spin sound. While the action is 104 or 105 the hit just flips it,
            // which moves the SpinEffect target between 220 and 320. Any other action ends the
            // bubble's flight with a bounce and a burst.
            balloon.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View v, Rect bd) {
                    if (!isDestroyed()) {
                        PuzzleState m = balloon.getCurrentModelInUse();
                        int action = m.state.get();
                        // The toggle flips on every hit, so spin_1 and spin_2 alternate across all
                        // reward bubbles, not per bubble.
                        int soundId = spinSoundToggle ? R.raw.bubble_spin_1 : R.raw.bubble_spin_2;
                        spinSoundToggle = !spinSoundToggle;
                        GameUtils.playSound(soundPool, soundIds.get(soundId));
                        if (action == 104) {
                            m.state.set(105);
                        }
                        else if (action == 105) {
                            m.state.set(104);
                        }
                        else {
                            // Frame animation and movement stop before bounce(), so the model no
                            // longer steers the view while it bounces.
                            m.setPlaying(false);
                            m.setMoving(false);
                            balloon.startPick(bd);
                            BubbleBase b = balloon.getBurst();
                            if (b != null) {
                                b.positionAt(bd);
                                GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                            }
                            // Raises the popped bubble above its siblings so its bounce is not
                            // hidden by bubbles added later.
                            v.bringToFront();
                        }
                    }
                }
            });
            balloonBurst.setToggleListener(this);
            container.addView(balloon);
            container.addView(balloonBurst);
            return balloon;
        }
        /**
         * Removes duplicate ids first, so the pool is sized to the distinct count (4 for the
         * constructor's call) and each resource loads once.
         */
        private void loadSounds (int ... resIds) {
            Set<Integer> resIdSet = new HashSet<>();
            for (int id : resIds)
                resIdSet.add(id);
            soundIds = new SparseIntArray();
            soundPool = GameUtils.createSoundPool(resIdSet.size());
            for (int id : resIdSet) {
                // Stores the pool's id under the raw resource id so callers look sounds up by
                // resource, for example soundIds.get(R.raw.bubble_pop_3).
                soundIds.put(id, soundPool.load(G(), id, 1));
            }
        }
        /**
         * Adds the dark backdrop. It starts at alpha 0 and, 400 ms after its animation begins,
         * fades up to 0.7 over 1000 ms; overlayTimer later reverses it.
         */
        private void addBackgroundOverlay () {
            PuzzleState oh = new PuzzleState();
            oh.setAlphaRange(0.0f, 0.7f);
            oh.setAlphaDuration(1000);
            oh.setAlphaDelay(400);
            oh.setAlphaAnimating(true);
            overlay = new GameImageView(G());
            overlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START|Gravity.TOP));
            overlay.setModels(oh);
            overlay.setAnimationListener(this);
            // Setting alpha to 0 up front keeps the backdrop invisible until its delayed fade-in
            // runs.
            overlay.setAlpha(0.0f);
            GameUtils.applyBackground(overlay, GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));
            // Index 0 places the backdrop beneath every bubble and burst already in the container;
            // the touch view added later sits above it.
            container.addView(overlay, 0);
            // start() registers this view with the top overlay; release() switches the layer back
            // to LAYER_TYPE_NONE.
            GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, overlay);
        }
        /**
         * Creates the song player, which does not start playing here, along with the playing flag
         * that the completion callback clears.
         */
        private void initMediaPlayer () {
            mediaPlayer = MediaPlayer.create(G(), R.raw.startsong_ultrashort2);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!isDestroyed()) {
                        musicPlaying.set(false);
                    }
                }
            });
            musicPlaying = new AtomicBoolean(false);
        }
        /**
         * autoPause pauses all streams in the sound pool; the song is paused only if it is
         * actually playing, so resume cannot start it early.
         */
        @Override
        public void onPause(PlaybackCallback g_) {
            soundPool.autoPause();
            if (musicPlaying.get()) {
                mediaPlayer.pause();
            }
        }
        @Override
        public void onResume(PlaybackCallback g_) {
            soundPool.autoResume();
            // Resumes the song only if it was playing, so a pause before the 1300 ms start timer
            // does not start the music too early.
            if (musicPlaying.get()) {
                mediaPlayer.start();
            }
        }
        @Override
        public void onPieceEvent(PlaybackCallback g_) {
        }
        @Override
        public void onStopped(PlaybackCallback g_) {
        }
        /**
         * Only the first bubble's end matters: it cancels both pending timers, even though the
         * other bubbles may still be moving.
         */
        @Override
        public void onFrameChanged(PlaybackCallback g_) {
            if (g_ == bubbles[0]) {
                startTimer.tick();
                overlayTimer.tick();
            }
        }
        /**
         * Watches only the backdrop's alpha events; pieces become draggable again once an alpha
         * event finds the backdrop fully transparent, which happens at the end of the 0.7 to 0.0
         * fade set by overlayTimer.
         */
        @Override
        public void onAnimationEvent(PlaybackCallback g_, int action, GameImageView.AnimationEventType eventType) {
            if (!isDestroyed() && overlay != null && g_ == overlay && eventType == GameImageView.AnimationEventType.ALPHA) {
                // the background overlay has faded out
                if (overlay.getAlpha() == 0.0f) {
                    setPiecesDraggable(true);
                }
            }
        }
        /**
         * Frees the pool and the player and clears both fields so a second call does nothing;
         * release() does not do this, so both calls are needed.
         */
        @Override
        public void onDestroy(PlaybackCallback g_) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            if (mediaPlayer != null) {
                // reset() runs before release() on the player, and the field is cleared so later
                // checks see it as gone.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        /**
         * Array order is also the order views join the container, so later entries draw above
         * earlier ones, and index 0 is the bubble watched by onSequenceEnd.
         */
        private void createBubbles () {
            bubbles = new AnimatedImageView[] {
                createBubbleGamma(), createBubbleEpsilon(), createRewardBubbleAlpha(), createBubbleZeta(),
                createBubbleEta(), createRewardBubbleBeta(), createBubbleTheta(), createBubbleIota(),
                createRewardBubbleGamma(), createBubbleKappa(), createBubbleAlpha(), createRewardBubbleDelta(),
                createRewardBubbleEpsilon(), createRewardBubbleZeta(), createBubbleBeta(), createRewardBubbleEta(),
                createBubbleDelta()
            };
        }
        @Override
        public void onToggled(boolean toggled) {
        }
        /**
         * Shows the scene. mWholePieceRoot, mTouchConf and mTopOverlay must be set, and the
         * constructor must have run, because the bubbles and sounds already exist. Bubbles stay
         * frozen and transparent until startTimer fires.
         */
        @Override
        public void start() {
            // The backdrop is created here rather than in the constructor, so it goes in at index
            // 0 beneath the bubbles that are already there.
            addBackgroundOverlay();
            mWholePieceRoot.addView(container);
            // Added after everything else so the touch view is topmost and receives the touches
            // its listener passes to the bubbles.
            container.addView(touchView);
            mTouchConf.addTouchableView(touchView, true);
            mTopOverlay.addCallback(overlay);
            for (AnimatedImageView balloon : bubbles) {
                PuzzleState m = balloon.getCurrentModelInUse();
                m.setMoving(false);
                m.setPlaying(false);
                // Hides each bubble so none shows before startTimer sets alpha back to 1.
                balloon.setAlpha(0.0f);
                mTopOverlay.addCallback(balloon);
                // The burst views are registered too, so pops appear on the top overlay as well.
                mTopOverlay.addCallback(balloon.getBurst());
            }
            // perform the delayed actions in this scene
            overlayTimer.start();
            // Both timers count from this moment, so the bubbles appear at 1300 ms and the
            // backdrop fades out at 7700 ms.
            startTimer.start();
            // play startup sound
            GameUtils.playSound(soundPool, soundIds.get(R.raw.reward_jippie));
        }
        /**
         * Drops view and sound-map references; the pool and player are freed only by
         * releaseAudio().
         */
        @Override
        public void release() {
            if (overlay != null) {
                GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, overlay);
                overlay = null;
            }
            // Clearing the map means later lookups would find no sound ids.
            if (soundIds != null) {
                soundIds.clear();
                soundIds = null;
            }
            // Pending timers see overlay and bubbles as null, so their bodies skip all work after
            // this point.
            overlayTimer = null;
            touchView = null;
            bubbles = null;
            container = null;
        }
    }
}
