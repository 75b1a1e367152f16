/*
 * Runs the celebration shown when a puzzle is finished. A dimmed background fades in, a set of
 * balloons and bubbles rises and sways, and each balloon pops with its bubble bursting and a sound
 * playing. The BalloonRewardLayer constructor builds the views, sounds, music and two
 * FrameCounter timers, and start() attaches them to rootLayout, overlay and touchController
 * before starting both timers. After a 1300 ms delay releaseTimer shows the balloons, sets them
 * moving and starts the music; after a 9500 ms delay showTimer fades the background out and calls
 * showCompleteImage. View callbacks such as onModelReady and onPropertyChanged come back into the
 * layer, and release() and releaseAudio() let go of views and audio.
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

public class WholePieceFragment
        extends BaseFragment
        implements FocusStateTracker.FocusListener, ProductCallback, SelectionListener, PuzzleEventListener {

    /**
     * Receives every animated view through addAnimatedView in start(): the congrats background,
     * each balloon and each balloon's bubble.
     */
    private GameLoopThread overlay;
    /**
     * start() registers the full-screen touch view here, so touches reach the BalloonTouchListener
     * that holds the balloons.
     */
    private GlobalTouchController.ViewListTouchController touchController;
    /**
     * Parent layout that gets the reward container in start().
     */
    private FrameLayout rootLayout;
    private int[] balloonColors;
    /**
     * Created on the thread that constructs the fragment, so runnables posted by releaseTimer run
     * on that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Rotation helper. While it is enabled and the model is active in state 104 or 105, each call
     * adds amplitude to baseRotation and sets a fixed target angle.
     */
    private class SpinEffect {
        private int amplitude;
        private boolean active;
        private boolean firstFrame;
        protected float baseRotation;
        protected float startRotation;

        public SpinEffect(int amplitude) {
            this.amplitude = amplitude;
            active = true;
            firstFrame = true;
        }

        public void applyRotation(View view, PuzzleState model) {

            if (!active) {

                return;
            }
            if(!model.isRunning()) {
                return;
            }

            int identifier = model.state.get();
            if((identifier == 104 || identifier == 105)) {
                // The view's rotation is captured only on the first qualifying frame. For example,
                // with amplitude 5 and rotation 10, the first call leaves startRotation at 10 and
                // baseRotation at 15.
                if(firstFrame) {
                    baseRotation = startRotation = view.getRotation();
                    firstFrame  = false;
                }
                baseRotation += amplitude;
                // State 104 targets 220 degrees; any other qualifying state, which can only be
                // 105, targets 320.
                model.setAngle(identifier == 104 ? 220.0 : 320.0);

            }
        }

    }

    /**
     * Swings a model's target angle from side to side around maxAngle. The target flips once every
     * period calls to advance, and the model's state alternates between 102 and 103 to record
     * which side it is on.
     */
    private class SwayPattern {
        /**
         * Centre angle. Every balloon model is created with angle 90.0 in setScaleAndAngle, so the
         * sway is symmetric about the starting pose.
         */
        private final static int maxAngle = 90;
        private final int swingAngle;
        private int counter;
        /**
         * Number of advance calls between flips. The counter wraps to 0 when it reaches this
         * value.
         */
        private final int period;
        private boolean enabled;


        public SwayPattern(int swingAngle, int period) {

            this.swingAngle = swingAngle;
            this.period = period;
            counter = 0;
            enabled = true;
        }

        /**
         * When disabled, advance does nothing and the counter keeps its position.
         */
        public void setEnabled(boolean v) {
            enabled = v;
        }

        /**
         * Traced with SwayPattern(9, 13) on a model in state 100: the first call sets the target
         * to 99 and the state to 103; the next 12 calls only count; when the counter wraps, the
         * following call sets the target to 81 and the state to 102.
         */
        public void advance(PuzzleState model) {

            if(enabled && model.isRunning()) {
                int state =  model.state.get();

                // If the state returns to 100 partway through a period, the angle is held at the
                // centre and the counter stops, because this path returns before counter++.
                if(state == 100 && counter != 0) {
                    if(model.getAngle() != maxAngle) {
                        model.setAngle(maxAngle);
                    }
                    return;
                }

                // at the start of each period swing to the other side
                if(counter == 0 && (state == 102 || state == 100)) {
                    model.setAngle(swingAngle + maxAngle);
                    model.state.set(103);
                }
                else if(counter == 0){
                    model.setAngle(maxAngle - swingAngle);
                    model.state.set(102);
                }
                counter++;
                if(counter == period) {
                    counter = 0;
                }
            }
        }
    }
    /**
     * Contract for a reward phase: start() shows it and release() drops its references.
     */
    private abstract class RewardStage {
        abstract public void start() ;
        abstract public void release() ;
    }

    /**
     * Bubble attached to a balloon. The short constructor uses offsets 0 and -106;
     * createBalloonSet3 passes (int)(648/5.0f+0.5f), which is 129.6 + 0.5 = 130.1, truncated to
     * 130.
     */
    private class BalloonAnchor extends BubbleBase {
        public BalloonAnchor(Context ctx, int size) {
            this(ctx, size, 0, -106);
        }

        public BalloonAnchor(Context ctx, int size, int widthOffsetInPercentOfScreenWidth, int heightOffsetInPercentOfHeight) {
            super(ctx, size, widthOffsetInPercentOfScreenWidth, heightOffsetInPercentOfHeight);
        }
    }


    // Reward layer of floating balloons that pop and play sounds

    private class BalloonRewardLayer extends RewardStage  implements com.calnedor.puzzleforchildren.GameListener, ToggleListener {

        /**
         * Set to true when releaseTimer starts the music and to false on completion. onPause and
         * onResume check it so only music that was actually playing is paused or restarted.
         */
        private AtomicBoolean musicPlaying;
        private SoundPool soundPool;
        /**
         * Maps a raw resource id to the sample id that SoundPool.load returned. Playback always
         * looks the sound up by resource id.
         */
        private SparseIntArray soundIds;
        private GameImageView congratsView;
        private MediaPlayer music;
        private FrameCounter showTimer, releaseTimer;
        /**
         * Index 0 is the turquoise bubble, the only playback that onModelReady reacts to.
         */
        private AnimatedImageView balloons[];
        private View touchView;
        private final BalloonTouchListener touchListener;
        private FrameLayout container;


        @Override
        public void onFrameChanged(PlaybackCallback playback) {
            // Events from any other balloon or view are ignored, so the timers reset only on the
            // first balloon's model.
            if(playback == balloons[0]) {
                showTimer.tick();
                releaseTimer.tick();
            }
        }

        /**
         * The congrats view goes in at index 0 of a container that already holds the balloons and
         * bubbles, so it sits behind them. The container is attached to rootLayout only after
         * that.
         */
        @Override
        public void start() {
            addCongratsView();
            rootLayout.addView(container);
            container.addView(touchView);
            touchController.addTouchableView(touchView, true);
            overlay.addCallback(congratsView);

            // Balloons built by addBalloonWithSound start animating and moving. Here they are
            // frozen and hidden until releaseTimer turns them back on.
            for (AnimatedImageView img:balloons) {
                PuzzleState model = img.getCurrentModelInUse();
                model.setMoving(false);
                model.setPlaying(false);
                img.setAlpha(0);
                overlay.addCallback(img);
                overlay.addCallback(img.getBurst());
            }


            showTimer.start();
            releaseTimer.start();

            // The cheer plays as soon as the stage starts, before any timer fires.
            GameUtils.playSound(soundPool, soundIds.get(R.raw.reward_jippie));
        }

        /**
         * Only references are dropped here. The SoundPool and MediaPlayer are freed separately in
         * releaseAudio.
         */
        @Override
        public void release() {
            if(congratsView != null) {
                // The hardware layer set in addCongratsView is removed before the reference is
                // cleared.
                GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, congratsView);
                congratsView = null;
            }
            if(soundIds != null) {
                soundIds.clear();
                soundIds = null;
            }
            showTimer = null;
            touchView = null;
            balloons = null;
            container = null;
        }

        @Override
        public void onPause(PlaybackCallback playback) {
            // autoPause pauses every active SoundPool stream; autoResume in onResume restarts
            // them.
            soundPool.autoPause();
            if(musicPlaying.get())
                music.pause();
        }
        @Override
        public void onResume(PlaybackCallback playback) {
            soundPool.autoResume();
            if(musicPlaying.get()) {
                music.start();

            }
        }

        private void initMusic() {
            // The MediaPlayer is created from the raw resource. Its completion listener returns
            // early when isDestroyed() is true and otherwise marks the music as no longer playing.
            music = MediaPlayer.create(G(), R.raw.music_success_newsong);
            music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(isDestroyed())
                        return;
                    musicPlaying.set(false);

                }
            });

            musicPlaying = new AtomicBoolean(false);
        }

        /**
         * Ids are collected into a set so each resource is loaded only once, and the pool is sized
         * to the number of distinct ids. The six ids passed in the constructor are all different,
         * so the pool gets 6 streams.
         */
        private void loadSounds(int ...ids) {
            Set<Integer> soundSet = new HashSet<Integer>();
            for(int id:ids) {
                soundSet.add(id);
            }
            soundIds = new SparseIntArray();
            soundPool = GameUtils.createSoundPool(soundSet.size());
            for(int id:soundSet) {
                // Each load uses priority 1, and its returned sample id is stored under the
                // resource id.
                soundIds.put(id, soundPool.load(G(), id, 1));
            }
        }

        /**
         * Seven frames. sequence picks image indices, animFrames and startFrame 3 go to the view,
         * and the pop callback adds a voice clip after the bubble sound.
         */
        private AnimatedImageView createBalloonSet1() {

            final int []imgs = { R.drawable.reward_balloon5_00, R.drawable.reward_balloon5_01, R.drawable.reward_balloon5_02, R.drawable.reward_balloon5_03, R.drawable.reward_balloon5_04, R.drawable.reward_balloon5_05, R.drawable.reward_balloon5_06 };
            int []sequence = { 0, 1, 0, 1, 2, 1 };
            int animFrames[] = { 4, 5, 4, 5, 6, 5 };
            PopCallback callback = new PopCallback() {
                @Override
                public void onPop() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_fear_male_voices_1));
                }
            };
            // Source size 630 x 367, placed at design coordinates (757, 1005), with animation
            // delay 15, scale 3.8 and a sway of 9 degrees that flips every 13 steps.
            return addBalloonWithSound(345+285, 367, 757, 1005, imgs, sequence,
                    0, 15, 3.8f, new SwayPattern(9, 13), new BalloonAnchor(G(), 1), animFrames, 3, callback);


        }

        /**
         * Six frames with a laughter clip on pop. Source size 565 x 243, placed at (449, 1198),
         * with a sway of 4 degrees every 12 steps.
         */
        private AnimatedImageView createBalloonSet2() {
            final int []imgs = { R.drawable.reward_balloon2_00, R.drawable.reward_balloon2_01, R.drawable.reward_balloon2_02, R.drawable.reward_balloon2_03, R.drawable.reward_balloon2_04, R.drawable.reward_balloon2_05 };
            int []sequence = { 0, 1, 0, 1, 2, 1 };
            int animFrames[] = { 4, 5, 4, 5 };
            PopCallback cb = new PopCallback() {
                @Override
                public void onPop() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_joke_funny_laughter_real));
                }
            };
            return addBalloonWithSound(181+384, 214+29, 449, 1198, imgs, sequence,
                    0, 14, 3.6f, new SwayPattern(4, 12), new BalloonAnchor(G(), 1), animFrames, 3, cb);
        }


        /**
         * Its bubble sits 130 units lower than the default anchor. It has the slowest sway here, 9
         * degrees every 27 steps.
         */
        private AnimatedImageView createBalloonSet3() {
            final int []imgs = { R.drawable.reward_balloon6_00, R.drawable.reward_balloon6_01, R.drawable.reward_balloon6_02, R.drawable.reward_balloon6_03, R.drawable.reward_balloon6_04, R.drawable.reward_balloon6_05 };
            int []sequence = { 0, 1, 0, 1, 2, 1 };
            int animFrames[] = { 3, 4, 3, 4, 5, 4 };
            PopCallback cb = new PopCallback() {
                @Override
                public void onPop() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_happy_hero_0));
                }
            };
            return addBalloonWithSound(166+482, 136+141, 451, 586, imgs, sequence,
                    0, 18, 3.6f, new SwayPattern(9, 27), new BalloonAnchor(G(), 1, 0, (int)(648/5.0f+0.5f)), animFrames, 3, cb);
        }



        /**
         * animFrames counts down from 6 instead of up. Source size 502 x 310, placed at (35,
         * 1009).
         */
        private AnimatedImageView createBalloonSet4() {
            final int []imgs = { R.drawable.reward_balloon1_00, R.drawable.reward_balloon1_01, R.drawable.reward_balloon1_02, R.drawable.reward_balloon1_03, R.drawable.reward_balloon1_04, R.drawable.reward_balloon1_05, R.drawable.reward_balloon1_06  };
            int []sequence = { 0, 1, 0, 1, 2, 1 };
            int animFrames[] = { 6, 5, 6, 5, 4, 5 };
            PopCallback cb = new PopCallback() {
                @Override
                public void onPop() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_chipmunk_laughing_at_2));
                }
            };

            return addBalloonWithSound(13+489, 150+160, 35, 1009, imgs, sequence,
                    0, 14, 3.6f, new SwayPattern(4, 12), new BalloonAnchor(G(), 1), animFrames, 3, cb);
        }

        /**
         * A plain bubble with one image. It goes through addBalloon, so it has no pop animation or
         * extra sound.
         */
        private AnimatedImageView createBubble() {
            final  int[] imgs = {R.drawable.balloon_lightblue_02};
            int []sequence = { 0 };

            return addBalloon(260,243, 848, 670, imgs, sequence,
                    12, 3.4f, new SwayPattern(8, 10), new BalloonAnchor(G(), 1));
        }

        private AnimatedImageView createTurquoiseBubble() {
            final int[] imgs = {R.drawable.balloon_turquoise_02};
            int []sequence = { 0 };

            return addBalloon(246,231, 75, 687, imgs, sequence,
                    12, 3.8f, new SwayPattern(7, 25), new BalloonAnchor(G(), 1));

        }


        @Override
        public void onPieceEvent(PlaybackCallback playback) {
        }

        @Override
        public void onStopped(PlaybackCallback playback) {

        }

        /**
         * The MediaPlayer is reset before it is released. Both fields are set to null, so a second
         * call does nothing.
         */
        @Override
        public void onDestroy(PlaybackCallback playback) {
            if(soundPool != null) {

                soundPool.release();
                soundPool = null;
            }

            if(music != null) {
                music.reset();
                music.release();
                music = null;
            }
        }

        /**
         * Dragging is turned back on only when the congrats view's alpha animation lands exactly
         * on 0. That happens after showTimer reverses its range to 0.7 to 0.
         */
        @Override
        public void onAnimationEvent(PlaybackCallback playback, int propId, GameImageView.AnimationEventType event) {
            if(isDestroyed())
                return;
            if(congratsView != null) {

                // background faded out: the pieces can be moved again
                if(playback == congratsView && event == GameImageView.AnimationEventType.ALPHA && congratsView.getAlpha() == 0f) {
                    setPiecesDraggable(true);
                }
            }
        }

        /**
         * The background fades from 0 to 0.7 alpha over 1000 ms after a 400 ms delay. The view
         * starts fully transparent.
         */
        private void addCongratsView() {

            PuzzleState bgModel = new PuzzleState();
            bgModel.setAlphaRange(0,0.7f);
            bgModel.setAlphaDuration(1000);
            bgModel.setAlphaDelay(400);
            bgModel.setAlphaAnimating(true);

            congratsView = new GameImageView(G());
            congratsView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP));
            congratsView.setModels(bgModel);
            congratsView.setAnimationListener(this);
            congratsView.setAlpha(0f);
            GameUtils.applyBackground(congratsView, GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));
            container.addView(congratsView, 0);
            // A hardware layer is used during the alpha animation; release() turns it off again.
            GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, congratsView);

        }

        /**
         * The order of these calls sets both the z-order inside the container and the array index.
         * Each call needs container to be set already, because it adds views to it.
         */
        private void createBalloons() {

            balloons = new AnimatedImageView[6];
            balloons[0] = createTurquoiseBubble();
            balloons[1] = createBalloonSet3();
            balloons[2] = createBubble();

            balloons[3] = createBalloonSet4();

            balloons[4] = createBalloonSet2();
            balloons[5] = createBalloonSet1();

        }

        /**
         * Builds a single-image balloon: view type 0, not animating, but marked as moving, with
         * its bubble added to the container straight after it.
         */
        private AnimatedImageView addBalloon(int sourceWidth, int sourceHeight, int offseterX, int offsetY,
                                             final int []balloonImages, int []animationSequence, int animationDelay,
                                             float scaleInPercentOfLargeScreenSide,
                                             final SwayPattern swayPattern, final BubbleBase bubble) {

            // mainValue becomes the layout height and sideValue the layout width, both derived
            // from the source size through GameUtils.
            int mainValue = GameUtils.toScaledHeight(sourceWidth);
            int sideValue = GameUtils.scaleValue(mainValue, sourceWidth, sourceHeight);

            final  AnimatedImageView balloon = new AnimatedImageView(G(), 0);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sideValue, mainValue,  Gravity.START | Gravity.TOP);

            balloon.setLayoutParams(params);
            balloon.setX(GameUtils.toWidthPx(offseterX));
            balloon.setY(GameUtils.toHeightPx(offsetY));
            PuzzleState model = new PuzzleState();
            model.setLooping(true);
            model.setFrames(balloonImages);
            model.setFrameSequence(animationSequence);
            model.setPlaying(false);
            model.setMoving(true);
            model.setFrameDelayFromCount(animationDelay);
            model.setStartFrame(0);
            model.setVelocity(scaleInPercentOfLargeScreenSide, 90.0);
            // Every balloon starts in state 100, the state SwayPattern treats as its starting
            // side.
            model.state.set(100);


            balloon.setModels(model);
            balloon.setAnimationListener(this);
            // The exit offset is minus the view's own height.
            balloon.setMaxY(-mainValue);
            balloon.setSwayPattern(swayPattern);

            balloon.setToggleListener(this);

            balloon.setBurst(bubble);
            balloon.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View view, Rect bounds) {
                    PuzzleState model = balloon.getCurrentModelInUse();
                    model.setMoving(false);
                    balloon.setActive(false);
                    model.state
                            .set(101);
                    BubbleBase bubble = balloon.getBurst();
                    balloon.setAlpha(0);
                    if(bubble != null) {
                        bubble.positionAt(bounds);
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                    }
                }
            });

            bubble.setToggleListener(this);

            container.addView(balloon);
            container.addView(bubble);

            return balloon;

        }

        /**
         * Same setup as addBalloon, but with view type 1, frame animation running, a
         * caller-supplied frame offset, the screen's short side as the reference size, and
         * per-frame data.
         */
        private AnimatedImageView addBalloonWithSound(int sourceWidth, int sourceHeight, int offseterX, int offsetY,
                                             final int []balloonImages, int []animationSequence,
                                             int frameOffset, int animationDelay,
                                             float scaleInPercentOfLargeScreenSide,
                                             final SwayPattern swayPattern, final BubbleBase bubble, int []animFrames, int startFrame, final PopCallback popCallback) {

            int mainValue = GameUtils.toScaledHeight(sourceWidth);
            int sideValue = GameUtils.scaleValue(mainValue, sourceWidth, sourceHeight);
            final AnimatedImageView balloon = new AnimatedImageView(G(), 1);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sideValue, mainValue,  Gravity.START | Gravity.TOP);

            balloon.setLayoutParams(params);
            balloon.setX(GameUtils.toWidthPx(offseterX));
            balloon.setY(GameUtils.toHeightPx(offsetY));
            PuzzleState model = new PuzzleState();
            model.setLooping(true);
            model.setFrames(balloonImages);
            model.setFrameSequence(animationSequence);
            model.setPlaying(true);
            model.setMoving(true);
            model.setFrameDelayFromCount(animationDelay);
            model.setStartFrame(frameOffset);
            model.setVelocity(scaleInPercentOfLargeScreenSide, 90.0);
            model.state.set(100);

            balloon.setModels(model);
            balloon.setAnimationListener(this);
            balloon.setMaxY(-mainValue);
            balloon.setMinY(GameUtils.screenShortSide);
            balloon.setFrameIndexes(animFrames);
            balloon.setStartFrame(startFrame);

            balloon.setSwayPattern(swayPattern);

            balloon.setToggleListener(this);

            balloon.setBurst(bubble);

            balloon.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View view, Rect bounds) {
                    balloon.setActive(false);

                    PuzzleState model = balloon.getCurrentModelInUse();
                    model.setPlaying(false);
                    model.setMoving(false);
                    balloon.startReturn();

                    BubbleBase bubble = balloon.getBurst();
                    if(bubble != null) {
                        bubble.positionAt(bounds);
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                    }

                    if(popCallback != null) {
                        popCallback.onPop();
                    }
                }
            });
            bubble.setToggleListener(this);
            container.addView(balloon);
            container.addView(bubble);
            return balloon;

        }

        /**
         * The order matters: container must be set before createBalloons, which adds views to it,
         * and touchListener needs the finished balloons array.
         */
        public BalloonRewardLayer(FrameLayout container) {
            initMusic();
            this.container = container;
            touchView = new ImageView(G());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Resource 0 clears any background, so the touch view stays invisible.
            touchView.setBackgroundResource(0);
            touchView.setLayoutParams(params);

            createBalloons();
            touchListener = new BalloonTouchListener(balloons);

            touchView.setOnTouchListener(touchListener);

            loadSounds(R.raw.bubble_pop_3, R.raw.rewardfall_happy_hero_0, R.raw.rewardfall_chipmunk_laughing_at_2,
                    R.raw.rewardfall_joke_funny_laughter_real, R.raw.rewardfall_fear_male_voices_1, R.raw.reward_jippie);

            showTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    if(isDestroyed())
                        return;

                    if(congratsView != null) {
                        PuzzleState model = congratsView.getCurrentModelInUse();
                        model.setAlphaAnimating(false);
                        model.reset();
                        model.setAlphaRange(0.7f, 0f);
                        model.setAlphaDuration(1000);
                        model.setAlphaAnimating(true);
                        showCompleteImage();
                    }
                }

            };

            // 9500 ms delay.
            showTimer.setThreshold(9500);

            releaseTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    if(isDestroyed()) {
                        return;
                    }

                    if(balloons != null) {
                        music.start();
                        musicPlaying.set(true);
                        for(final AnimatedImageView balloon:balloons) {
                            PuzzleState model = balloon.getCurrentModelInUse();
                            model.setMoving(true);
                            model.setPlaying(true);
                            // Each balloon's alpha is set to 1 through a handler post, so it
                            // changes in a later message; the post is skipped if isDestroyed() is true by
                            // then.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(isDestroyed()) {
                                        return;
                                    }
                                    balloon.setAlpha(1);
                                }
                            });
                        }
                    }
                }
            };

            // 1300 ms delay, so the balloons appear well before the background fades out.
            releaseTimer.setThreshold(1300);
        }

        @Override
        public void onToggled(boolean enabled) {

        }


    }



}
