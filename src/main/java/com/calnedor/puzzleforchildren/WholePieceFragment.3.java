/*
 * Hosts a puzzle level and, once it is complete, builds and runs a balloon reward scene on top of
 * the fragment's root layout. Window focus changes are forwarded to a focus state tracker, and
 * deselected drag pieces get their stored scale back. The nested RewardScene builds all its views,
 * sounds and timers in its constructor, attaches them in start() and drops them in release(). It
 * shares rootLayout, overlay, touchController and handler with the outer fragment. A single touch
 * layer hit-tests taps against the balloons, and each popped balloon reports back through its
 * bounds listener.
 */
package com.calnedor.puzzleforchildren;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import drag.DragPiece;
import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.ToggleListener;
import app.puzzle.ui.ViewBoundsListener;
import app.puzzle.ui.WholePieceLevel;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WholePieceFragment extends BaseFragment implements FocusStateTracker.FocusListener, ProductCallback, SelectionListener, PuzzleEventListener
{

    /**
     * Never null once setLevel has run, because a null argument is replaced by PUZZLE_2.
     */
    private WholePieceLevel level;
    private GameLoopThread overlay;
    private FrameLayout rootLayout;
    private GlobalTouchController.ViewListTouchController touchController;
    private FocusStateTracker focusController;
    private int[] values;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the fragment; the start timer uses it to show balloons.
     */
    private Handler handler = new Handler();

    /**
     * Hit-tests touch-downs against the active balloons. The array is held weakly, so the listener
     * does not keep the balloons alive after RewardScene.release() drops its own reference.
     */
    private class BalloonTouchListener implements View.OnTouchListener
    {

        private WeakReference<AnimatedImageView[]> balloonsRef;

        public BalloonTouchListener(final AnimatedImageView[] balloons)
        {
            balloonsRef = new WeakReference<AnimatedImageView[]>(balloons);
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent event)
        {

            boolean result = false;

            // The masked action drops the pointer index bits, so a second finger's down event
            // compares equal to ACTION_POINTER_DOWN.
            final int action = event.getActionMasked();

            if ((balloonsRef != null) && (action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN))
            {

                final AnimatedImageView[] balloons = balloonsRef.get();

                if (balloons != null)
                {

                    // Uses the index of the pointer that just went down, so a second finger is
                    // tested at its own position rather than the first finger's.
                    final int pointerIdx = event.getActionIndex();

                    final int touchX = (int) event.getX(pointerIdx);
                    final int touchY = (int) event.getY(pointerIdx);

                    // One Rect is reused for every balloon, which avoids an allocation per balloon
                    // per touch.
                    final Rect balloonBounds = new Rect();
                    int balloonX, balloonY;

                    // Array order decides overlaps: the first active balloon containing the point
                    // is popped and the loop stops, so a touch over both index 0 and index 2 pops
                    // only index 0.
                    for (final AnimatedImageView balloon : balloons)
                    {

                        if (balloon.isActive())
                        {

                            // getX/getY include translation and are in the parent's coordinates;
                            // they line up with the touch coordinates because the touch layer
                            // fills the same container the balloons sit in.
                            balloonX = (int) balloon.getX();
                            balloonY = (int) balloon.getY();

                            balloonBounds.set(balloonX, balloonY, (balloonX + balloon.getWidth()), (balloonY + balloon.getHeight()));

                            if (balloonBounds.contains(touchX, touchY))
                            {
                                balloon.notifyBounds(balloonBounds);
                                // Only a hit consumes the event; a miss returns false so other
                                // handlers still see it.
                                result = true;
                                break;
                            }

                        }

                    }

                }

            }

            return result;

        }

    }

    /**
     * Every caller uses size 1 with the default padding of (0, -106).
     */
    private class BalloonAnchor extends BubbleBase
    {

        public BalloonAnchor(final Context context, final int size)
        {
            this(context, size, 0, -106);
        }

        public BalloonAnchor(final Context context, final int size, final int paddingX, final int paddingY)
        {
            super(context, size, paddingX, paddingY);
        }

    }

    // Swings a balloon model's rotation back and forth around 90 degrees
    private class SwayPattern
    {

        /**
         * The centre of the swing; the model's target alternates between maxAngle plus and minus
         * swingAngle.
         */
        private final int maxAngle;
        private final int swingAngle;
        private final int period;

        private int counter = 0;
        private boolean enabled = true;

        public SwayPattern(final int angle, final int period)
        {
            this.maxAngle = 90;
            this.swingAngle = angle;
            this.period = period;
            this.counter = 0;
            this.enabled = true;
        }

        public void setEnabled(final boolean enabled)
        {
            this.enabled = enabled;
        }

        /**
         * Runs only while enabled and the model is running, and changes the target only when
         * counter is 0. With angle 11 and period 2, starting in state 100: the first call sets the
         * target to 101 and state 103; the second call only moves counter to 2, which resets it to
         * 0; the third sets 79 and state 102; the fifth sets 101 again. A period of 0 never
         * matches after the increment, so the counter keeps climbing and only the first target is
         * set.
         */
        public void advance(final PuzzleState model)
        {

            if (enabled && model.isRunning())
            {

                final int stateId = model.state.get();

                // Holds the target at the centre and skips the counter, so the swing pauses until
                // the state leaves 100 while the counter is mid-cycle.
                if (stateId == 100 && counter != 0)
                {
                    if (model.getAngle() != maxAngle)
                        model.setAngle(maxAngle);
                }
                else
                {

                    if (counter == 0 && (stateId == 102 || stateId == 100))
                    {
                        model.setAngle(swingAngle + maxAngle);
                        model.state.set(103);
                    }
                    else if (counter == 0)
                    {
                        model.setAngle(maxAngle - swingAngle);
                        model.state.set(102);
                    }

                    if (++counter == period)
                    {
                        counter = 0;
                    }

                }
            }

        }

    }

    // Turns a spinning model towards a fixed rotation target
    private class SpinEffect
    {

        private int amplitude;
        private boolean active;
        private boolean firstFrame;

        protected float baseRotation;
        protected float startRotation;

        public SpinEffect(final int amplitude){
            this.amplitude = amplitude;
            active = true;
            firstFrame = true;
        }

        public void applyRotation(final View target, final PuzzleState model)
        {
            if(active && model.isRunning())
            {

                final int stateId = model.state.get();

                if(stateId != 104 && stateId != 105) return;

                if(firstFrame){
                    startRotation = target.getRotation();
                    baseRotation = startRotation;
                    firstFrame = false;
                }

                baseRotation = baseRotation + amplitude;

                model.setAngle((stateId == 104 ? 220.0 : 320.0));

            }
        }

    }

    /**
     * Lifecycle contract for a reward: start() attaches and runs it, release() drops its
     * references.
     */
    private abstract class RewardStage
    {
        public abstract void start();
        public abstract void release();
    }

    @Override
    public void onPuzzleDeselected(final DragPiece selection)
    {
        // The piece's view is reached through a reference that may already be cleared, so the
        // scale is restored only when the view still exists.
        final View piece = (View) selection.getViewReference().get();

        if(piece != null)
        {
            piece.setScaleX(selection.getScaleX());
            piece.setScaleY(selection.getScaleY());
        }

    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus)
    {

        // focusController must be assigned before the first focus change arrives.
        if(hasFocus)
            focusController.transition(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        else
            focusController.transition(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }

    @Override
    public void onGameOverlayChanged(final GameLoopThread gameOverlay)
    {
    }

    @Override
    public void onStartRequested()
    {
        changeState(GameLoopThread.Command.START);
    }

    public void setLevel(final WholePieceLevel level)
    {
        // Null falls back to PUZZLE_2, so later code can read level without a null check.
        this.level = level == null ? WholePieceLevel.PUZZLE_2 : level;
    }

    // Reward shown when the puzzle is complete: a fading backdrop, balloons that pop when touched or when
    // they leave the screen, sounds and music.
    private class RewardScene extends RewardStage implements GameListener, ToggleListener
    {

        private FrameLayout container;

        private ImageView touchLayer;
        private final BalloonTouchListener touchListener;

        /**
         * Full-screen dim layer, faded in by addBackdrop and out by fadeTimer.
         */
        private GameImageView backdrop;
        private AnimatedImageView[] balloons;
        private final FrameCounter startTimer;
        private FrameCounter fadeTimer;

        private SoundPool soundPool;
        /**
         * Keys are raw resource ids; values are the ids SoundPool returned for them.
         */
        private SparseIntArray soundIds;

        private MediaPlayer music;
        /**
         * Set when the start timer begins the music and cleared by the completion listener, so
         * pause and resume leave a finished or never-started track alone.
         */
        private AtomicBoolean musicPlaying;

        @Override
        public void onAnimationEvent(final PlaybackCallback owner, final int count, final GameImageView.AnimationEventType event)
        {
            if(!isDestroyed())
            {

                // The first fade ends at alpha 0.7 and is ignored; only the fadeTimer fade ends at
                // 0, and that is when the puzzle pieces become draggable again.
                if((backdrop != null) && (owner == backdrop) && (event == GameImageView.AnimationEventType.ALPHA) &&
                    (backdrop.getAlpha() == 0.0f))
                {
                    setPiecesDraggable(true);
                }

            }
        }

        @Override
        public void onStopped(PlaybackCallback owner)
        {
        }

        @Override
        public void onResume(PlaybackCallback owner)
        {
            // autoResume and autoPause act on every stream in the pool at once.
            soundPool.autoResume();
            if (musicPlaying.get())
            {
                music.start();
            }
        }

        @Override
        public void onPause(PlaybackCallback owner)
        {
            soundPool.autoPause();
            if (musicPlaying.get())
            {
                music.pause();
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback owner)
        {

            // Every balloon registers this scene as its lifecycle listener, so only the first
            // balloon (the turquoise one) cancels the timers, which avoids cancelling them eight
            // times.
            if (owner == balloons[0])
            {
                fadeTimer.tick();
                startTimer.tick();
            }

        }

        @Override
        public void onPieceEvent(PlaybackCallback owner)
        {
        }

        @Override
        public void onDestroy(PlaybackCallback owner)
        {
            // Balloons and bursts all report here, so this can run more than once; nulling the
            // fields turns later calls into no-ops.
            if (soundPool != null)
            {
                soundPool.release();
                soundPool = null;
            }

            if (music != null)
            {
                music.reset();
                music.release();
                music = null;
            }

        }

        public RewardScene(final FrameLayout container)
        {
            // Runs first so music and musicPlaying exist before any timer or pause callback can
            // touch them.
            initMusic();
            this.container = container;

            touchLayer = new ImageView(G());

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            // Removing the background makes the layer invisible while it still catches touches
            // across the whole container.
            touchLayer.setBackgroundResource(0);

            touchLayer.setLayoutParams(params);

            // Balloons must exist before the listener is created, because the listener captures
            // the array itself.
            createBalloons();

            touchListener = new BalloonTouchListener(balloons);

            touchLayer.setOnTouchListener(touchListener);

            loadSounds(R.raw.bubble_pop_3,
                R.raw.rewardfall_falling_fear_moan_real,
                R.raw.rewardfall_chipmunk_laughing_at_2,
                R.raw.rewardfall_joke_funny_laughter_real,
                R.raw.rewardfall_fear_male_voices_1,
                R.raw.reward_jippie);

            (fadeTimer = new FrameCounter()
            {
                @Override
                public void onThreshold()
                {
                    if (isDestroyed() || backdrop == null)
                    {
                        return;
                    }

                    final PuzzleState model = backdrop.getCurrentModelInUse();

                    model.setAlphaAnimating(false);
                    model.reset();

                    model.setAlphaRange(0.7f, 0.0f);
                    model.setAlphaDuration(1000);
                    model.setAlphaAnimating(true);
                    showCompleteImage();
                }

            }).setThreshold(9500);

            // Fires 1.3 s after start(), starts the music and sets every balloon moving and
            // animating. Each alpha change is posted to the fragment's handler, so the view update
            // runs on that handler's thread.
            startTimer = new FrameCounter()
            {

                @Override
                public void onThreshold()
                {

                    if (isDestroyed() || (balloons == null))
                    {
                        return;
                    }

                    music.start();
                    musicPlaying.set(true);

                    for (final AnimatedImageView balloon : balloons)
                    {
                        final PuzzleState model = balloon.getCurrentModelInUse();

                        model.setMoving(true);
                        model.setPlaying(true);

                        WholePieceFragment.this.handler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {

                                if (!isDestroyed())
                                {
                                    balloon.setAlpha(1.0f);
                                }

                            }

                        });

                    }

                }

            };
            startTimer.setThreshold(1300);

        }

        // The single balloon creation method
        private AnimatedImageView createBalloon(final int imgWidth, final int imgHeight, final int x, final int y, final int[] drawables, final int[] sequence, final int frameDelay,
                                                final float maxSpeed, final SwayPattern sway, final BubbleBase bubble)
        {

            // The width is scaled from the design width, and the height is derived from it to keep
            // the image's width-to-height ratio.
            final int width = GameUtils.toScaledHeight(imgWidth);
            final int height = GameUtils.scaleValue(width, imgWidth, imgHeight);

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(height, width, Gravity.TOP | Gravity.START);
            final AnimatedImageView balloon = new AnimatedImageView(G(), 0);

            balloon.setLayoutParams(params);
            // x and y are design coordinates converted to pixels along the width and height axes.
            balloon.setX(GameUtils.toWidthPx(x));
            balloon.setY(GameUtils.toHeightPx(y));

            final PuzzleState model = new PuzzleState();

            model.setLooping(true);
            model.setFrames(drawables);
            model.setFrameSequence(sequence);
            // The balloon stays still and unanimated until the start timer switches it on; state
            // 100 is the state SwayPattern starts swinging from.
            model.setPlaying(false);
            model.setMoving(false);
            model.setFrameDelayFromCount(frameDelay);
            model.setStartFrame(0);
            // The model is given maxSpeed with a direction value of 90.0.
            model.setVelocity(maxSpeed, 90.0);
            model.state.set(100);

            balloon.setModels(model);
            balloon.setAnimationListener(this);
            // The exit offset is the negative scaled width.
            balloon.setMaxY(-width);
            balloon.setSwayPattern(sway);
            balloon.setToggleListener(this);
            balloon.setBurst(bubble);

            balloon.setBoundsListener(new ViewBoundsListener()
            {
                @Override
                public void onBoundsComputed(final View view, final Rect bounds)
                {
                    // Popping a plain balloon stops it, marks it inactive so later touches skip
                    // it, sets state 101 and hides it. Its burst view is then shown at the same
                    // bounds, with the pop sound.
                    if(!isDestroyed())
                    {

                        final PuzzleState model = balloon.getCurrentModelInUse();
                        model.setMoving(false);
                        balloon.setActive(false);

                        model.state.set(101);

                        final BubbleBase burst = balloon.getBurst();
                        balloon.setAlpha(0);

                        if (burst != null)
                        {
                            burst.positionAt(bounds);
                            GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                        }

                    }

                }
            });

            bubble.setToggleListener(this);

            // The burst is added after the balloon, so it draws above it.
            container.addView(balloon);
            container.addView(bubble);

            return balloon;

        }

        // Creates a balloon that plays a further animation and runs a callback when popped
        private AnimatedImageView createRewardBalloon(final int imgWidth, final int imgHeight, final int x, final int y, final int[] drawables, final int[] sequence, final int startAnim,
                                                      final int frameDelay, final float maxSpeed, final SwayPattern sway, final BubbleBase bubble, final int[] loopFrames, final int startIndex, final PopCallback callback)
        {

            // Same setup as createBalloon, except for the view type 1, a chosen starting frame, a
            // travel limit and loop frames.
            final int width = GameUtils.toScaledHeight(imgWidth);
            final int height = GameUtils.scaleValue(width, imgWidth, imgHeight);

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(height, width, Gravity.TOP | Gravity.START);
            final AnimatedImageView balloon = new AnimatedImageView(G(), 1);

            balloon.setLayoutParams(params);
            balloon.setX(GameUtils.toWidthPx(x));
            balloon.setY(GameUtils.toHeightPx(y));

            final PuzzleState model = new PuzzleState();

            model.setLooping(true);
            model.setFrames(drawables);
            model.setFrameSequence(sequence);
            model.setPlaying(false);
            model.setMoving(false);
            model.setFrameDelayFromCount(frameDelay);
            model.setStartFrame(startAnim);
            model.setVelocity(maxSpeed, 90.0);
            model.state.set(100);

            balloon.setModels(model);
            balloon.setAnimationListener(this);
            balloon.setMaxY(-width);

            balloon.setMinY(GameUtils.screenShortSide);
            balloon.setFrameIndexes(loopFrames);
            balloon.setStartFrame(startIndex);
            balloon.setSwayPattern(sway);
            balloon.setToggleListener(this);
            balloon.setBurst(bubble);

            balloon.setBoundsListener(new ViewBoundsListener()
            {
                @Override
                public void onBoundsComputed(final View view, final Rect bounds)
                {
                    if(!isDestroyed())
                    {
                        // Unlike a plain balloon, this one stays visible. It stops moving, calls
                        // launch() and then runs the callback, which plays its own sound after the
                        // pop.
                        balloon.setActive(false);

                        final PuzzleState model = balloon.getCurrentModelInUse();

                        model.setPlaying(false);
                        model.setMoving(false);

                        balloon.startReturn();

                        final BubbleBase burst = balloon.getBurst();

                        if (burst != null)
                        {
                            burst.positionAt(bounds);
                            GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                        }

                        if (callback != null)
                        {
                            callback.onPop();
                        }

                    }

                }
            });

            bubble.setToggleListener(this);

            container.addView(balloon);
            container.addView(bubble);

            return balloon;

        }

        /**
         * The completion listener refers to musicPlaying before it is assigned, which holds only
         * because completion cannot happen before the start timer plays the track.
         */
        private void initMusic()
        {

            music = MediaPlayer.create(G(), R.raw.music_success_newsong);

            music.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(final MediaPlayer player)
                {

                    if (!isDestroyed())
                    {
                        musicPlaying.set(false);
                    }

                }

            });

            musicPlaying = new AtomicBoolean(false);

        }

        private void loadSounds(final int... soundFiles)
        {

            // The HashSet removes repeated ids, so the pool is sized to the distinct count; the
            // six ids given here size it to 6.
            final Set<Integer> sounds = new HashSet<Integer>();

            for (final int file : soundFiles)
            {
                sounds.add(file);
            }

            soundIds = new SparseIntArray();
            soundPool = GameUtils.createSoundPool(sounds.size());

            for (final Integer id : sounds)
            {
                // Each sound is loaded with priority 1 and stored under its resource id, so play
                // calls can look it up by R.raw value.
                soundIds.put(id, soundPool.load(G(), id, 1));
            }

        }

        // The Joke Balloon
        private AnimatedImageView createJokeBalloon()
        {

            final int[] drawables =
                    {
                        R.drawable.reward_balloon2_00,
                        R.drawable.reward_balloon2_01,
                        R.drawable.reward_balloon2_02,
                        R.drawable.reward_balloon2_03,
                        R.drawable.reward_balloon2_04,
                        R.drawable.reward_balloon2_05,
                    };

            // The frame sequence indexes into drawables; frames 4 and 5 are used only by the loop
            // after the pop.
            final int[] sequence = {0, 1, 0, 1, 2, 1};
            final int frameDelay = 14;
            final int[] loopFrames = {4, 5, 4, 5};

            final PopCallback callback = new PopCallback()
            {
                @Override
                public void onPop()
                {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_joke_funny_laughter_real));
                }

            };

            final int imgWidth = 608;
            final int imgHeight = 262;
            final int startX = 549;
            final int endX = 1156;

            final int swayAngle = 11;
            final int swayPeriod = 2;
            final float maxSpeedFactor = 4.3f;

            // startX and endX are passed as the x and y positions. The SwayPattern swings 11
            // degrees either side of 90 and flips every 2 calls. The starting frame index is 3.
            return createRewardBalloon(imgWidth, imgHeight, startX, endX, drawables, sequence, 0, frameDelay,
                    maxSpeedFactor, new SwayPattern(swayAngle, swayPeriod), new BalloonAnchor(G(), 1), loopFrames, 3, callback);

        }

        // The Chipmunk Balloon
        private AnimatedImageView createChipmunkBalloon()
        {

            final int[] drawables =
                    {
                        R.drawable.reward_balloon1_00,
                        R.drawable.reward_balloon1_01,
                        R.drawable.reward_balloon1_02,
                        R.drawable.reward_balloon1_03,
                        R.drawable.reward_balloon1_04,
                        R.drawable.reward_balloon1_05,
                        R.drawable.reward_balloon1_06,
                    };

            final int[] sequence = {0, 1, 0, 1, 2, 1};
            final int frameDelay = 14;
            final int[] loopFrames = {6, 5, 6, 5, 4, 5};

            final PopCallback callback = new PopCallback()
            {
                @Override
                public void onPop()
                {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_chipmunk_laughing_at_2));
                }

            };

            final int imgWidth = 581;
            final int imgHeight = 359;
            final int startX = 417;
            final int endX = 489;

            final int halfSwayFactor = 5;
            final float maxSpeedFactor = 3.5f;

            // A sway period of 0 means this balloon gets only its first swing target.
            return createRewardBalloon(imgWidth, imgHeight, startX, endX, drawables, sequence, 0, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, 0), new BalloonAnchor(G(), 1), loopFrames, 3, callback);

        }

        // The Green Balloon
        private AnimatedImageView createGreenBalloon()
        {

            final int[] drawables =
                    {R.drawable.balloon_green_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 3.5f;
            final int swayPeriod = 14;
            final int halfSwayFactor = 12;

            final int imgWidth = 240;
            final int imgHeight = 225;
            final int startX = 888;
            final int endY = 640;

            // A single drawable with sequence {0} keeps the plain balloons on one frame.
            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(G(), 1));

        }

        // The Light Blue Balloon
        private AnimatedImageView createLightBlueBalloonLeft()
        {

            final int[] drawables =
                    {R.drawable.balloon_lightblue_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 3.7f;

            final int imgWidth = 234;
            final int imgHeight = 219;
            final int startX = 51;
            final int endY = 1023;

            final int swayPeriod = 12;
            final int halfSwayFactor = 4;

            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(G(), 1));

        }

        // The other Light Blue Balloon
        private AnimatedImageView createLightBlueBalloonRight()
        {

            final int[] drawables =
                    {R.drawable.balloon_lightblue_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 3.7f;
            final int swayPeriod = 5;
            final int halfSwayFactor = 7;

            final int imgWidth = 213;
            final int imgHeight = 199;
            final int startX = 750;
            final int endY = 914;

            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(G(), 1));

        }

        // The Purple Balloon
        private AnimatedImageView createPurpleBalloonLeft()
        {

            final int[] drawables =
                    {R.drawable.balloon_purple_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 3.3f;
            // A period of 0 sets a single swing target, like the chipmunk balloon.
            final int swayPeriod = 0;
            final int halfSwayFactor = 6;

            final int imgWidth = 223;
            final int imgHeight = 209;
            final int startX = 356;
            final int endY = 1089;

            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(G(), 1));

        }

        // The other Purple Balloon
        private AnimatedImageView createPurpleBalloonRight()
        {

            final int[] drawables =
                    {R.drawable.balloon_purple_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 4.5f;
            final int swayPeriod = 9;
            final int halfSwayFactor = 12;

            final int imgWidth = 213;
            final int imgHeight = 199;
            final int startX = 880;
            final int endY = 1274;

            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(G(), 1));

        }

        // The Turquoise Balloon
        private AnimatedImageView createTurquoiseBalloon()
        {

            final int[] drawables =
                    {R.drawable.balloon_turquoise_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 3.9f;
            final int swayPeriod = 25;
            final int halfSwayFactor = 7;

            final int imgWidth = 234;
            final int imgHeight = 219;
            final int startX = 85;
            final int endY = 663;

            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(G(), 1));

        }

        private void addBackdrop()
        {

            final PuzzleState model = new PuzzleState();

            model.setAlphaRange(0.0f, 0.7f);
            model.setAlphaDuration(1000);
            // Fades from 0 to 0.7 over one second after a 400 ms delay; the view starts at alpha 0
            // so it does not flash before the delay ends.
            model.setAlphaDelay(400);
            model.setAlphaAnimating(true);

            backdrop = new GameImageView(G());

            backdrop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START));
            backdrop.setModels(model);
            backdrop.setAnimationListener(this);
            backdrop.setAlpha(0.0f);

            GameUtils.applyBackground(backdrop, GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));
            // Inserted at index 0, so it draws beneath the balloons, their bursts and the touch
            // layer.
            container.addView(backdrop, 0);
            GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, backdrop);

        }

        private void createBalloons()
        {
            // Array order is both the hit-test priority and what onDetached relies on: index 0
            // must stay the balloon whose detach cancels the timers.
            balloons = new AnimatedImageView[]{
                createTurquoiseBalloon(), createChipmunkBalloon(), createGreenBalloon(), createLightBlueBalloonLeft(),
                createPurpleBalloonLeft(), createLightBlueBalloonRight(), createJokeBalloon(), createPurpleBalloonRight()
            };

        }

        @Override
        public void release(){

            // Switches the hardware layer off before the reference is dropped.
            if (backdrop != null)
            {
                GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, backdrop);
                backdrop = null;
            }

            if(soundIds != null){
                soundIds.clear();
                soundIds = null;
            }

            // The sound pool and music player are freed in onDestroyed, not here. Nulling balloons
            // leaves the touch listener's weak reference free to clear.
            fadeTimer = null;
            touchLayer = null;
            balloons = null;
            container = null;
        }

        @Override
        public void onToggled(boolean status)
        {

        }

        @Override
        public void start()
        {

            // The backdrop must be created before overlay.addCallback(backdrop) below.
            addBackdrop();
            rootLayout.addView(container);

            // Balloons and bursts were added in the constructor, so adding the touch layer last
            // puts it on top, where it receives every touch.
            container.addView(touchLayer);
            touchController.addTouchableView(touchLayer, true);
            overlay.addCallback(backdrop);

            for (final AnimatedImageView balloon : balloons)
            {
                // Hidden until the start timer sets alpha to 1.
                balloon.setAlpha(0.0f);
                overlay.addCallback(balloon);
                overlay.addCallback(balloon.getBurst());
            }

            // Both timers start together, so the balloons appear 1.3 s in and the backdrop fades
            // out at 9.5 s.
            fadeTimer.start();
            startTimer.start();

            // Plays at once, before the start timer begins the music.
            GameUtils.playSound(soundPool, soundIds.get(R.raw.reward_jippie));

        }

    }

}
