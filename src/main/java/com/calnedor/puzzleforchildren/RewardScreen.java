/*
 * Runs a reward scene in which bubbles drift up the screen and pop or spin when tapped. A
 * BubbleScene stage builds thirteen bubble views, each with a burst view, in its constructor.
 * start() adds a darkening overlay, the bubbles and a full-screen touch view to the root layout
 * and registers them with the shared GameLoopThread. When the first bubble's model reports ready, two
 * timers start: an intro timer that plays music and sets the bubbles moving, and an idle timer
 * that fades the overlay out and shows the complete image. Once the overlay's alpha reaches 0, the
 * pieces become draggable. release() drops the stage's references, and onDestroy frees the sound
 * pool and the music player.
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
import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.ToggleListener;
import app.puzzle.ui.ViewBoundsListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hosts the reward stages and supplies the state they share: the GameLoopThread that views are
 * registered with, the handler, the touch controller and the root layout that receives the stage
 * container.
 */
public class RewardScreen extends BaseFragment implements StageHost.Listener, SceneCallback,
    PuzzleEventListener, SelectionListener {

    /**
     * A stage of the reward scene.
     */
    private abstract class RewardStage {
      /**
       * Adds the stage's views and starts it.
       */
      public abstract void start();

      /**
       * Drops the stage's views and references.
       */
      public abstract void release();
  }

    // Registers the views of the running stage
    private GameLoopThread overlay;

    private int[] balloonColors;

    /**
     * Bound to the looper of the thread that constructs the screen, so runnables posted from timer
     * callbacks run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * BubbleScene.start adds its full-screen touch view here so that taps reach the bubble touch
     * listener.
     */
    private GlobalTouchController.ViewListTouchController touchController;

    // Root layout that hosts the stage container
    private FrameLayout rootLayout;

    /**
     * Burst shown where a bubble is popped.
     */
    private class BubbleTarget extends BubbleBase {
      public BubbleTarget(Context context, int kind) {
          // By default the burst is placed with offsets (0, -20) relative to the tapped bubble's
          // bounds.
          this(context, kind, 0, -20);
      }

      public BubbleTarget(Context context, int kind, int offsetX, int offsetY) {
          super(context, kind, offsetX, offsetY);
      }
  }

    /**
     * Spin of a bubble. In states 104/105 the target rotation advances by a fixed step and the
     * model is steered at 220 or 320 degrees.
     */
    private class SpinEffect {
      /**
       * Set to true in the constructor and not changed by the code shown, so only the model's
       * running flag and state gate applyRotation.
       */
      private boolean active;
      /**
       * Lets startRotation be captured once, from the view's rotation on the first call in state
       * 104 or 105.
       */
      private boolean firstFrame;
      private int amplitude;
      protected float startRotation;
      protected float baseRotation;

      public SpinEffect(int amplitudeDegrees) {
          amplitude = amplitudeDegrees;
          active = true;
          firstFrame = true;
      }

      /**
       * Does nothing unless the model is running and in state 104 or 105. Example with amplitude
       * 25 and a view at rotation 10: the first call sets startRotation and baseRotation to 10,
       * then raises baseRotation to 35, and the next call raises it to 60. Every such call also
       * steers the heading to 220 in state 104 or to 320 in state 105. The view's rotation itself
       * is only read here, never set.
       */
      public void applyRotation(View mainView, PuzzleState model) {
          if (!active || !model.isRunning()) {
              return;
          }

          int currentFrame = model.state.get();
          final boolean isRotator = (currentFrame == 104 || currentFrame == 105);
          if (isRotator) {
              if (firstFrame) {
                  baseRotation = startRotation = mainView.getRotation();
                  firstFrame = false;
              }

              baseRotation += amplitude;
              model.setAngle(currentFrame == 104 ? 220 : 320);
          }
      }
  }

    /**
     * Swings the model's heading to either side of 90 degrees, switching side every
     * {@code period} steps.
     */
    private class SwayPattern {
      /**
       * The straight-up heading, which matches the 90 passed to setMotion when a bubble is
       * created.
       */
      private final int maxAngle;
      private final int swingAngle;
      private final int period;
      /**
       * Counts calls within a period and wraps to 0 when it reaches period, so a new swing starts
       * every period calls.
       */
      private int counter;
      private boolean enabled;

      public SwayPattern(int swingAngle, int period) {
          maxAngle = 90;
          this.swingAngle = swingAngle;
          this.period = period;
          this.counter = 0;
          this.enabled = true;
      }

      public void setEnabled(boolean enabled) {
          this.enabled = enabled;
      }

      /**
       * Trace with swing 17 and period 10, starting in state 100 with the counter at 0. The first
       * call sets heading 107 and state 103, and the counter becomes 1. Calls two to ten change
       * nothing, and the tenth wraps the counter to 0. The eleventh call, in state 103, sets
       * heading 73 and state 102. The call after that swings back to 107 and state 103.
       */
      public void advance(PuzzleState model) {
          if (enabled) {
              if (model.isRunning()) {
                  int frame = model.state.get();
                  final boolean isPause = frame == 100;
                  // The hold applies only mid-period. At a counter of 0, state 100 starts a swing
                  // instead.
                  if (isPause && counter != 0) {
                      // Hold the straight heading
                      if (model.getAngle() != maxAngle) {
                          model.setAngle(maxAngle);
                      }
                      return;
                  }

                  // At the start of a period, swing to the other side
                  if (counter == 0 && (frame == 102 || frame == 100)) {
                      model.setAngle(90 + swingAngle);
                      model.state.set(103);
                  } else if (counter == 0) {
                      model.setAngle(90 - swingAngle);
                      model.state.set(102);
                  }

                  // Advance the pattern timer
                  if (++counter == period) {
                      counter = 0;
                  }
              }
          }
      }
  }

    /**
     * While the stage is active, bubbles drift upwards; tapping pops them with a sound and shows a
     * burst at the bubble's bounds.
     */
    private class BubbleScene extends RewardStage implements GameListener,
        ToggleListener {
      private FrameLayout container;
      /**
       * Built after createBubbles, because it is handed the bubbles array.
       */
      private final BalloonTouchListener touchListener;
      private AnimatedImageView[] bubbles;
      /**
       * When fired, fades the overlay back out and calls showCompleteImage. The fade-out is what
       * makes the pieces draggable.
       */
      private FrameCounter idleTimer;
      private final FrameCounter introTimer;
      private SoundPool soundPool;
      private MediaPlayer music;
      /**
       * Records whether the music is playing, so that onPause and onResume only touch a player
       * that was started and has not completed.
       */
      private AtomicBoolean musicPlaying;
      /**
       * Maps a raw sound resource id to the sample id that SoundPool.load returned for it.
       */
      private SparseIntArray soundIds;
      /**
       * Shadows the outer GameLoopThread field of the same name. Code that needs the outer one
       * reaches it through RewardScreen.this.overlay.
       */
      private GameImageView overlay;
      private android.widget.ImageView touchView;
      /**
       * Flipped on every reward-bubble tap, so the two spin sounds alternate.
       */
      private boolean spinSoundToggle;

  
      /** Builds the bubbles, sounds and timers of the stage. */
      public BubbleScene(FrameLayout container) {
        // Runs first so that music and musicPlaying exist before any timer or callback can use
        // them.
        initMusic();
        spinSoundToggle = true;
        this.container = container;

      // Init touch view and wire to events
      touchView = new android.widget.ImageView(G());
      // Matches the parent so that the touch view covers the whole container and takes every tap.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

      // No background
      touchView.setBackgroundResource(0);
      touchView.setLayoutParams(params);
      createBubbles();

      touchListener = new BalloonTouchListener(bubbles);
      touchView.setOnTouchListener(touchListener);

      loadSounds(R.raw.bubble_pop_3, R.raw.bubble_spin_1, R.raw.bubble_spin_2);

      idleTimer = new FrameCounter() {
        @Override
        public void onThreshold() {
          // Also covers a timer that fires after release() has set overlay to null.
          if (isDestroyed() || overlay == null) {
            return;
          }

          PuzzleState model = overlay.getCurrentModelInUse();
          // The fade is switched off and reset before the new 0.7 to 0 range is set, so it runs
          // afresh instead of continuing the fade-in from addOverlay.
          model.setAlphaAnimating(false);
          model.reset();
          model.setAlphaRange(0.7f, 0f);
          model.setAlphaDuration(1000);
          model.setAlphaAnimating(true);
          showCompleteImage();
        }
      };
      idleTimer.setThreshold(8000);

      introTimer = new FrameCounter() {
        @Override
        public void onThreshold() {
          // A null bubbles array means release() has already run, so nothing is started.
          if (isDestroyed() || bubbles == null) {
            return;
          }

          music.start();
          musicPlaying.set(true);
          for (final AnimatedImageView bubble : bubbles) {
            PuzzleState model = bubble.getCurrentModelInUse();
            model.setMoving(true);
            model.setPlaying(true);
            // The alpha change is posted to the handler, which runs it on that handler's looper
            // thread, and it is checked again there in case the screen was destroyed in between.
            handler.post(new Runnable() {
              public void run() {
                if (!isDestroyed()) {
                  bubble.setAlpha(1f);
                }
              }
            });
          }
        }
      };
      introTimer.setThreshold(700);
    }
  
      private void createBubbles() {
        // Each builder adds its view and burst to the container, so later entries draw above
        // earlier ones. Index 0 matters because only that bubble's onModelReady starts the timers.
        bubbles = new AnimatedImageView[] {
            buildBubbleLeft(),
            buildBubbleCenterLeft(),
            buildBubbleRight(),
            buildRewardMidLeft(),
            buildRewardMidRight(),
            buildBubbleUpperLeft(),
            buildBubbleBottom(),
            buildRewardUpperRight(),
            buildRewardLowerLeft(),
            buildBubbleLower(),
            buildRewardRight(),
            buildRewardLower(),
            buildRewardLeft()
        };
      }
  
      /**
       * Every builder passes a design size and position, a drawable list, a speed and a
       * SwayPattern of swing angle and period. The values differ from bubble to bubble, so the
       * bubbles sway out of step with each other.
       */
      private AnimatedImageView buildBubbleUpperLeft() {
        int height = 173;
        int width = 173;
        int x = 104;
        int y = 794;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 3.2f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 12), new BubbleTarget(G(), 1));
      }

      private AnimatedImageView buildBubbleLeft() {
        int height = 173;
        int width = 173;
        int x = 74;
        int y = 664;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 3.4f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 10), new BubbleTarget(G(), 1));
      }

      private AnimatedImageView buildBubbleCenterLeft() {
        int height = 173;
        int width = 173;
        int x = 508;
        int y = 664;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 3.2f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 9), new BubbleTarget(G(), 1));
      }

      private AnimatedImageView buildBubbleRight() {
        int height = 166;
        int width = 166;
        int x = 903;
        int y = 667;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 3.4f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 9), new BubbleTarget(G(), 1));
      }

      /**
       * Reward bubbles carry two drawables. Frame order {0} is the resting image, and the frame
       * index list {1}, starting at 1, is handed to the view for its frame swing.
       */
      private AnimatedImageView buildRewardMidLeft() {
        int height = 231;
        int width = 233;
        int x = 263;
        int y = 635;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_07,
            R.drawable.reward_bubbles1_7};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.6f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(17, 12), new BubbleTarget(G(), 1), sprites, 1);
      }

      private AnimatedImageView buildRewardMidRight() {
        int height = 231;
        int width = 233;
        int x = 663;
        int y = 635;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_011,
            R.drawable.reward_bubbles1_11};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.8f;
        // The arguments are swapped compared with its neighbours: a 12-degree swing with a period
        // of 17 calls.
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(12, 17), new BubbleTarget(G(), 1), sprites, 1);
      }

      private AnimatedImageView buildBubbleLower() {
        int height = 197;
        int width = 197;
        int x = 491;
        int y = 1011;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 3.8f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 15), new BubbleTarget(G(), 1));
      }

      private AnimatedImageView buildRewardUpperRight() {
        int height = 231;
        int width = 233;
        int x = 763;
        int y = 835;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_08,
            R.drawable.reward_bubbles1_8};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.8f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(17, 14), new BubbleTarget(G(), 1), sprites, 1);
      }

      private AnimatedImageView buildRewardLowerLeft() {
        int height = 277;
        int width = 280;
        int x = 320;
        int y = 822;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_09,
            R.drawable.reward_bubbles1_9};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.8f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(14, 17), new BubbleTarget(G(), 1), sprites, 1);
      }

      private AnimatedImageView buildRewardRight() {
        int height = 277;
        int width = 280;
        int x = 700;
        int y = 952;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_011,
            R.drawable.reward_bubbles1_11};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.4f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(17, 14), new BubbleTarget(G(), 1), sprites, 1);
      }

      private AnimatedImageView buildRewardLower() {
        int height = 277;
        int width = 280;
        int x = 450;
        int y = 1118;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_08,
            R.drawable.reward_bubbles1_8};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.4f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(17, 13), new BubbleTarget(G(), 1), sprites, 1);
      }

      private AnimatedImageView buildRewardLeft() {
        int height = 231;
        int width = 233;
        int x = 163;
        int y = 1005;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_07,
            R.drawable.reward_bubbles1_7};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.2f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(17, 12), new BubbleTarget(G(), 1), sprites, 1);
      }

      private AnimatedImageView buildBubbleBottom() {
        int height = 166;
        int width = 166;
        int x = 597;
        int y = 915;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 4.0f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 10), new BubbleTarget(G(), 1));
      }
  
      /**
       * Layers a translucent overlay under the bubbles and fades it in after a short delay.
       */
      private void addOverlay() {
        // The fade runs from 0 to 0.7 over 1000 after a 400 delay, starting once start() calls
        // this method.
        PuzzleState model = new PuzzleState();
        model.setAlphaRange(0f, 0.7f);
        model.setAlphaDuration(1000);
        model.setAlphaDelay(400);
        model.setAlphaAnimating(true);

        overlay = new GameImageView(G());
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.TOP | Gravity.START));
        overlay.setModels(model);
        overlay.setAnimationListener(this);
        // Hidden at first, so the overlay only shows through the model fade.
        overlay.setAlpha(0f);
        GameUtils.applyBackground(overlay, GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));
        // Index 0 puts the overlay beneath every bubble and burst that the constructor added
        // earlier.
        container.addView(overlay, 0);
        // A hardware layer is kept while the overlay animates, and release() turns it off again.
        GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, overlay);
      }
  
      private AnimatedImageView createBubble(int vHeight, int vWidth, int x, int y, int[] drawables, int[] images, float scale, SwayPattern rotator, BubbleBase burst) {
        // Create sprite view and initial positioning
        int h = GameUtils.toScaledHeight(vHeight);
        // The width is derived by GameUtils.scaleValue from the scaled height and the design
        // height and width, so a square design size gives a view of scaled height by the matching
        // width.
        int w = GameUtils.scaleValue(h, vHeight, vWidth);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h,
            Gravity.TOP | Gravity.START);

        AnimatedImageView view = new AnimatedImageView(G(), 3);
        view.setLayoutParams(lp);
        view.setX(GameUtils.toWidthPx(x));
        view.setY(GameUtils.toHeightPx(y));

        // Model: drawables and frame order, stopped until the intro
        PuzzleState model = new PuzzleState();
        model.setFrames(drawables);
        model.setFrameSequence(images);
        // Motion and frame animation stay off until the intro timer enables them. Until then the
        // bubble is also kept at alpha 0 by start().
        model.setPlaying(false);
        model.setMoving(false);
        model.setStartFrame(0);
  
        // Speed and a heading of 90 degrees
        model.setVelocity(scale, 90);
        // State 100 is the starting state that SwayPattern treats as a hold or as the start of a
        // swing.
        model.state.set(100);
  
        view.setModels(model);
        view.setAnimationListener(this);
        view.setMaxY(-h);
        view.setSwayPattern(rotator);
        view.setToggleListener(this);
        view.setBurst(burst);
        // Called with the tapped bubble's bounds. It stops the bubble, marks it inactive, sets
        // state 101 and hides it. The burst is moved onto the bounds, and the pop sound plays only
        // when a burst exists.
        view.setBoundsListener(new ViewBoundsListener() {
          @Override
          public void onBoundsComputed(View v, final Rect r) {
            if (isDestroyed()) {
              return;
            }

            final PuzzleState model = view.getCurrentModelInUse();
            model.setMoving(false);
            view.setActive(false);
            model.state.set(101);
            BubbleBase burst = view.getBurst();
            view.setAlpha(0f);
            if (burst != null) {
              burst.positionAt(r);
              GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
            }
          }
        });
  
        burst.setToggleListener(this);
        // The burst is added after its bubble, so it draws above it.
        container.addView(view);
        container.addView(burst);
        return view;
      }
  
      /**
       * Works like createBubble, with these differences: layer picks the start frame index, a
       * lower Y limit of GameUtils.screenShortSide is set, the frame swing indices are set, and a
       * SpinEffect of 25 degrees per step is attached.
       */
      private AnimatedImageView createRewardBubble(int vHeight, int vWidth, int x, int y, int[] drawables, int[] images, int layer, float scale, SwayPattern rotator, BubbleBase burst, int[] swing, int swingStart) {
        // Create sprite view and initial positioning
        int h = GameUtils.toScaledHeight(vHeight);
        int w = GameUtils.scaleValue(h, vHeight, vWidth);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h,
            Gravity.TOP | Gravity.START);

        AnimatedImageView view = new AnimatedImageView(G(), 2);
        view.setLayoutParams(lp);
        view.setX(GameUtils.toWidthPx(x));
        view.setY(GameUtils.toHeightPx(y));
  
        // Model: drawables and frame order, stopped until the intro
        PuzzleState model = new PuzzleState();
        model.setFrames(drawables);
        model.setFrameSequence(images);
        model.setPlaying(false);
        model.setMoving(false);
        model.setStartFrame(layer);
  
        // Speed and a heading of 90 degrees
        model.setVelocity(scale, 90);
        model.state.set(100);
  
        view.setModels(model);
        view.setAnimationListener(this);
        view.setMaxY(-h);
        view.setMinY(GameUtils.screenShortSide);
        view.setFrameIndexes(swing);
        view.setStartFrame(swingStart);
        view.setSwayPattern(rotator);
        view.setRotator(new SpinEffect(25));
        view.setToggleListener(this);
        view.setBurst(burst);
        view.setBoundsListener(new ViewBoundsListener() {
          @Override
          public void onBoundsComputed(View v, final Rect r) {
            if (isDestroyed()) {
              return;
            }

            final PuzzleState model = view.getCurrentModelInUse();
            final int frame = model.state.get();
            final int soundId = spinSoundToggle ? R.raw.bubble_spin_1 : R.raw.bubble_spin_2;
            spinSoundToggle = !spinSoundToggle;
            GameUtils.playSound(soundPool, soundIds.get(soundId));
            if (frame == 104) {
              model.state.set(105);
              return;
            } else if (frame == 105) {
              model.state.set(104);
              return;
            }

            model.setPlaying(false);
            model.setMoving(false);
            view.startPick(r);
            BubbleBase burst = view.getBurst();
            if (burst != null) {
              burst.positionAt(r);
              GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
            }

            // Moves the bubble to the end of the container's children, so it draws above the other
            // bubbles and above its own burst.
            v.bringToFront();
          }
        });
  
        burst.setToggleListener(this);
        container.addView(view);
        container.addView(burst);
        return view;
      }
  
      private void initMusic() {
        // The volume comes from GameUtils for this resource and is used for both channels.
        float volume = GameUtils.getSoundVolume(R.raw.success_heavy_long);
        music = MediaPlayer.create(G(), R.raw.success_heavy_long);
        music.setVolume(volume, volume);

        music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

          @Override
          public void onCompletion(MediaPlayer mp) {
            // Clears the flag when playback ends, so a later onResume does not restart a finished
            // track.
            if (!isDestroyed()) {
              musicPlaying.set(false);
            }
          }
        });

        musicPlaying = new AtomicBoolean(false);
      }
  
      private void loadSounds(int... sounds) {
        // The set removes duplicate ids, so the pool is sized to the number of distinct sounds and
        // each is loaded once. For example, three distinct ids give a pool of 3 with three loads
        // at priority 1.
        Set<Integer> indices = new HashSet<>();
  
        for (int id : sounds) {
          indices.add(id);
        }
  
        soundIds = new SparseIntArray();
        soundPool = GameUtils.createSoundPool(indices.size());

        for (int id : indices) {
          soundIds.put(id, soundPool.load(G(), id, 1));
        }
      }
  
      @Override
      public void release() {
        if (overlay != null) {
          GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, overlay);
          overlay = null;
        }

        if (soundIds != null) {
          soundIds.clear();
          soundIds = null;
        }

        idleTimer = null;
        touchView = null;
        bubbles = null;
        container = null;
      }
  
      @Override
      public void onToggled(boolean active) {
        // No specific toggle handling in BubbleScene
      }
  
      @Override
      public void start() {
        // Steps run in this order: the overlay goes in at index 0 behind the bubbles, the
        // container is attached to the root layout, and the touch view is added last so that it
        // sits on top and receives the touches.
        addOverlay();

        rootLayout.addView(container);
        container.addView(touchView);
  
        // Enable touch
        touchController.addTouchableView(touchView, true);
        RewardScreen.this.overlay.addCallback(overlay);
  
        // Bubbles start invisible and are made visible by the intro timer. Each bubble and its
        // burst are registered with the outer GameLoopThread.
        for (AnimatedImageView bubble : bubbles) {
          bubble.setAlpha(0f);
          RewardScreen.this.overlay.addCallback(bubble);
          RewardScreen.this.overlay.addCallback(bubble.getBurst());
        }
  
        // The timers are only prepared here. They start when the first bubble's model reports
        // ready.
        idleTimer.start();
        introTimer.start();
      }
  
      @Override
      public void onPieceEvent(PlaybackCallback view) {
        // Not used in BubbleScene
      }
  
      @Override
      public void onDestroy(PlaybackCallback view) {
        // Every bubble and the overlay report to this listener, so the null checks make release
        // happen once and turn later calls into no-ops.
        if (soundPool != null) {
          soundPool.release();
          soundPool = null;
        }
  
        if (music != null) {
          // The player is reset before it is released, whatever its playback state.
          music.reset();
          music.release();
          music = null;
        }
      }
  
      @Override
      public void onAnimationEvent(PlaybackCallback view, int what, AnimationEventType property) {
        // Once the overlay has faded out, continue with the pieces
        if (!isDestroyed() && overlay != null && view == overlay && property == AnimationEventType.ALPHA
            && overlay.getAlpha() == 0f) {
          // The overlay's alpha reaches 0 here only after the idle timer's fade-out, because that
          // view starts at alpha 0 with its model fading toward 0.7.
          setPiecesDraggable(true);
        }
      }
  
      @Override
      public void onFrameChanged(PlaybackCallback view) {
        // All bubbles and the overlay report readiness. Checking for bubbles[0] starts each timer
        // from a single view.
        if (view == bubbles[0]) {
          idleTimer.tick();
          introTimer.tick();
        }
      }
  
      @Override
      public void onPause(PlaybackCallback view) {
        // Pauses every active SoundPool stream. The music is paused only if it was started and has
        // not completed.
        soundPool.autoPause();
  
        if (musicPlaying.get()) {
          music.pause();
        }
      }
  
      @Override
      public void onStopped(PlaybackCallback view) {
        // Not used in BubbleScene
      }
  
      @Override
      public void onResume(PlaybackCallback view) {
        soundPool.autoResume();
  
        if (musicPlaying.get()) {
          // musicPlaying stays true while the music is paused, so playback continues from where
          // onPause stopped it.
          music.start();
        }
      }
    }
  }
