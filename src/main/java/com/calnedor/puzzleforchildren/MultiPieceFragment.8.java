/*
 * Turns the fragment's main puzzle picture into a frame-by-frame sprite with sounds, in two
 * variants held by inner listener classes. Both variants share the enclosing fragment's views, UI
 * handler, touch controller, level config and screen size. Each listener's constructor copies
 * layout params and builds its animation models at once, so mainImageView and placeholderView must
 * already exist. startAnimation runs the scale-in first. Event modeOne then starts the frame
 * sequence, frame callbacks play sounds and change frame delays, and the animation event starts a
 * slide and an overlay fade.
 */
package com.calnedor.puzzleforchildren;

import android.animation.AnimatorSet;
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
   * Container that the monster variant adds its crack overlay to on the first startAnimation call.
   */
  private JakeDragLayer dragLayer;

  /** Picture of a puzzle composed of a number of puzzle pieces. */
  private GameImageView mainImageView;
  
  /**
   * Supplies the target offset, in reference units, and the target scale used to place the picture
   * when an animation starts.
   */
  private PuzzleLevelConfig positionProvider;
  
  /**
   * Locks and unlocks touch on individual views, so a sprite cannot be replayed while its
   * slide-out runs.
   */
  private GlobalTouchController.ViewListTouchController touchController;

  /**
   * Used to post animation starts and follow-up animators as runnables instead of running them
   * inside the callback that triggered them.
   */
  private Handler uiHandler;
  private Point screenSize;

  private ImageView backButton;
  /**
   * Its layout params are copied onto mainImageView, and it is hidden once the picture takes its
   * place.
   */
  private ImageView placeholderView;
  /**
   * Each sprite view is attached to it before playback.
   */
  private GameLoopThread spriteController;
  
  /**
   * Knocking-monster variant: the main sprite knocks on glass, and a second sprite, crackImage,
   * shows a crack over it partway through the sequence.
   */
  private class MonsterPuzzleListener 
      extends AnimationBase implements GameListener, ToggleListener
 {
    private final int modeOne = 1;
    private final int modeTwo = 2;
    
    /**
     * True until event modeTwo arrives. It decides whether startAnimation does the first scale-in
     * or a replay, and which slide onAnimationEvent builds.
     */
    private boolean firstPhase = true;

    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private AnimatorSet slideAnimator;
    private AnimatorSet bounceAnimator;
    private float[] visibleOrigin;
    private int visibleWidth;
    /**
     * Last sequence index handled by onFrameChanged, kept apart from lastModelIndex so that the
     * sound callback and the crack callback do not suppress each other.
     */
    private int lastSoundModel = -1;
    private float[] startPosition;
    private float startX;
    private float startY;
    private float scaleFactor;
    private int[] offset;
    private int lastModelIndex = -1;
    /**
     * Overlay sprite, invisible (alpha 0) until the main sequence reaches index 6.
     */
    private GameImageView crackImage;
    
    public MonsterPuzzleListener() {
      
      mainImageView.setLayoutParams(placeholderView.getLayoutParams());
      setUp();
      // Only the crack overlay is registered for touch here, not mainImageView.
      registerTouchView(crackImage, false);
    }
    
    /**
     * Builds a pool sized to the number of distinct resource ids and maps each raw resource id to
     * the id the pool returns. Duplicate ids in the arguments are loaded only once. soundIds must
     * be created before this is called.
     */
    private void loadSounds(int ... soundResIds) {
      Set<Integer> set = new HashSet<Integer>();
      
      for(int input: soundResIds) {
        set.add(input);
      }

      soundPool = GameUtils.createSoundPool(set.size());
      
      for(Integer soundResId: set) {
        int assetId = soundResId;
        soundIds.put(assetId, soundPool.load(mainImageView.getContext(), assetId, 1));
      }
    }
    
    private void setUp() {
      
      
      int[] animationFrames = new int[] {
          R.drawable.mp_puzzle11_knockmonster_1,
          R.drawable.mp_puzzle11_knockmonster_2,
          R.drawable.mp_puzzle11_knockmonster_3,
          R.drawable.mp_puzzle11_knockmonster_4,
          R.drawable.mp_puzzle11_knockmonster_5,
          R.drawable.mp_puzzle11_knockmonster_6
      };

      // model indices of the animation frames 
      int[] modelIndices = new int[] { 1, 2, 3, 4, 3, 4, 3, 2, 0, 5, 0};
      
      // With sequence {1,2,3,4,3,4,3,2,0,5,0}, sequence index 0 shows frame 1 (knockmonster_2) and
      // index 9 shows frame 5. The indices handled in the frame callbacks refer to positions in
      // this sequence, not to frames.
      PuzzleState model = new PuzzleState();
      model.setFrames(animationFrames);
      model.setFrameSequence(modelIndices);
      model.setPlaying(false);
      model.setFrameDelayFromCount(15);
      model.setStartFrame(0);
      
      mainImageView.setModels(model);
      mainImageView.setAnimationListener(this);

      // load sounds

      soundIds = new SparseIntArray();
      
      loadSounds(
          R.raw.knockmonster_oh2,
          R.raw.knock_glas_h2_highest,
          R.raw.windowcrack,
          R.raw.monster_blink1,
          R.raw.music_success_tradala
      );
      
      spriteController.addCallback(mainImageView);
      mainImageView.setToggleListener(this);

      // The height is scaled from 568 reference units, and the width is derived from it with the
      // 568 and 995 reference values. The negative left margin places the overlay partly off the
      // left edge.
      int animationHeight = GameUtils.toScaledHeight(568);
      int animationWidth = GameUtils.scaleValue(animationHeight, 568f, 995f);
      int leftMarginRef = GameUtils.toWidthPx(-61f);
      
      ViewGroup.MarginLayoutParams lp = 
          new FrameLayout.LayoutParams(animationWidth, animationHeight, Gravity.TOP | Gravity.START);
      lp.setMargins(leftMarginRef, GameUtils.toHeightPx(36f), 0, 0);

      crackImage = new GameImageView(G());
      crackImage.setLayoutParams(lp);
      
      {
        
        // The crack model plays its three frames in order once started. It waits with
        // setRunning(false) until onFrameShown starts it.
        int[] crackAnimationFrames = new int[] {
            R.drawable.mp_puzzle11_crack_2,
            R.drawable.mp_puzzle11_crack_3,
            R.drawable.mp_puzzle11_crack_4
        };

        // model indices of the animation frames 
        int[] crackModelIndices = new int[] { 0, 1, 2 };
        
        PuzzleState model1 = new PuzzleState();
        model1.setFrames(crackAnimationFrames);
        model1.setFrameSequence(crackModelIndices);
        model1.setPlaying(false);
        model1.setFrameDelayFromCount(15);
        model1.setStartFrame(0);
        
        crackImage.setModels(model1);
        crackImage.setAnimationListener(this);
        crackImage.setAlpha(0f);
        spriteController.addCallback(crackImage);
        crackImage.setToggleListener(this);
      }

      
      
    }

    @Override
    public void onPieceEvent(PlaybackCallback source) {
      // When the main sequence first lands on index 6 (frame knockmonster_4), this reveals the
      // crack and starts its animation. lastModelIndex makes that happen once per step, even if
      // the frame is shown several times.
      if (source == mainImageView) {
        PuzzleState model = mainImageView.getCurrentModelInUse();
        int currModelIndex = model.getCurrentFrame();
        
        if (lastModelIndex == currModelIndex || !model.isPlaying()) {
          return;
        }
        
        switch (currModelIndex) {
        case 6: {
          crackImage.setAlpha(1f);
          crackImage.getCurrentModelInUse().setPlaying(true);
          break;
        }
        default: {
          break;
        }
        } // switch
        
        lastModelIndex = currModelIndex;
      }
    }

    
    @Override
    public void onFrameChanged(PlaybackCallback source) {
      if (source == mainImageView) {
        PuzzleState mainModel = mainImageView.getCurrentModelInUse();
        int currModelIndex = mainModel.getCurrentFrame();
        
        if (lastSoundModel == currModelIndex || !mainModel.isPlaying()) {
          return;
        }

        // Sounds are played at sequence indices 0, 2, 6 and 9. The delay drops to 7 at index 0 and
        // rises to 13 at index 6. startAnimation restores it to 15 before a replay.
        switch (currModelIndex) {
        case 0: {

          int soundId = soundIds.get(R.raw.knockmonster_oh2);
          GameUtils.playSound(soundPool, soundId);
          mainModel.setFrameDelayFromCount(7);
          
          break;
        }

        case 2: {
          int soundId = soundIds.get(R.raw.knock_glas_h2_highest);
          GameUtils.playSound(soundPool, soundId);
          break;
        }

        case 6: {
          int soundId = soundIds.get(R.raw.windowcrack);
          GameUtils.playSound(soundPool, soundId);
          mainModel.setFrameDelayFromCount(13);
          break;
        }
        case 9: {
          int soundId = soundIds.get(R.raw.monster_blink1);
          GameUtils.playSound(soundPool, soundId);
          break;
        }
        default: {
          break;
        }
        }
        
        lastSoundModel = currModelIndex;
      }
    }
    
    


    @Override
    public void onPause(PlaybackCallback source) {
      soundPool.autoPause();
    }
    
    /**
     * Event ids match the modeOne and modeTwo passed to the animator factories. Nothing is done
     * while isDestroyed() is true.
     */
    @Override
    public void onAnimationEvent(final int eventId) {
      if (isDestroyed()) {
        return;
      }
      
      switch (eventId) {
      case modeOne: {
        // isDestroyed() is checked again inside the runnable, because the state can change between posting
        // and running.
        uiHandler.post(new Runnable() {
          
          @Override
          public void run() {
            if (!isDestroyed()) {
              mainImageView.getCurrentModelInUse().setPlaying(true);
              
            }
          }
        });
        
        break;
      }
      // After modeTwo, later startAnimation calls take the replay branch. The crack is hidden and
      // its touch locked until that replay unlocks it.
      case modeTwo: {
        if (firstPhase) {
          firstPhase = false;
        }
        
        touchController.setViewEnabled(crackImage, true);
        crackImage.setAlpha(0f);
        
        break;
      }
      default: {
        break;
      }
      }
    }
    

    @Override
    public void onToggled(boolean fxChecked) {
    }

    /**
     * Cancels both animators if they were created, releases the sound pool, and clears the
     * enclosing fragment's mainImageView field, which this listener shares.
     */
    @Override
    public void onRelease() {
      if (slideAnimator != null) {
        slideAnimator.cancel();
      }
      
      if (bounceAnimator != null) {
        bounceAnimator.cancel();
      }
      
      if (soundPool != null) {
        soundPool.release();
        soundPool = null;
      }
      
      mainImageView = null;
    }

    @Override
    public void onResume(PlaybackCallback source) {
      soundPool.autoResume();
    }

    @Override
    public void onStopped(PlaybackCallback source) {
      
    }

    /**
     * Same cleanup as release, except that the animators are left as they are.
     */
    @Override
    public void onDestroy(PlaybackCallback source) {
      if (soundPool != null) {
        soundPool.release();
        soundPool = null;
      }

      
      mainImageView = null;
      
    }

    
    /**
     * Replay branch: both sprites are reset with their delay back to 15, and the picture slides
     * from the stored start x back to startX. First-call branch: it measures and scales the
     * picture into place. Both branches end by starting slideAnimator.
     */
    @Override
    public void onStart() {
      if (!firstPhase) {
        touchController.setViewEnabled(crackImage, false);
        mainImageView.resetAnimation();
        mainImageView.getCurrentModelInUse().setFrameDelayFromCount(15);
        
        crackImage.resetAnimation();
        crackImage.getCurrentModelInUse().setFrameDelayFromCount(15);
        slideAnimator = createDelayedSlide(modeOne, mainImageView,
            startPosition[0], startX);
        slideAnimator.setStartDelay(0);
        
        fadeOutOverlay();

      } else {
        startX = mainImageView.getTranslationX();
        startY = mainImageView.getTranslationY();
  
  
        // The returned array is converted to pixels in place and kept in the offset field for the
        // later slide animators.
        offset = positionProvider.getTargetOffset();
        
        offset[0] = GameUtils.toWidthPx(offset[0]);
        offset[1] = GameUtils.toHeightPx(offset[1]);
        
        // The start position is the picture's offset from centre plus the target offset, and is
        // then pushed right by the distance from its visible left edge to the converted screen
        // width.
        startPosition = computeCenterOffset(mainImageView, startX, startY);
        
        startPosition[0] += offset[0];
        startPosition[1] += offset[1];
  
        Rect visibleRect = new Rect();

        mainImageView.getGlobalVisibleRect(visibleRect);
        visibleOrigin = new float[] { visibleRect.left + 0, visibleRect.top + 0 };
        scaleFactor = positionProvider.getTargetScale();
        visibleWidth = visibleRect.width();
        
        // This local float shadows the offset field, so the field keeps the converted target
        // offset. For example, a converted screen width of 1080 and a visible left of 200 move the
        // start x by 880.
        float offset = GameUtils.toWidthPx(screenSize.x) - visibleOrigin[0]; 

        startPosition[0] += offset;
  
        slideAnimator = createScaleAnimation(modeOne, mainImageView, startPosition,
            startX, startY, scaleFactor);
        mainImageView.setAlpha(1f);
        mainImageView.bringToFront();
        mainImageView.invalidate();
        
        // The crack overlay is added to the drag layer only on this first-call branch, so it is
        // added once.
        dragLayer.addView(crackImage);
  
        placeholderView.setAlpha(0f);
      }
      
      slideAnimator.start();
      
    }
    
    /**
     * Gives the posted runnables a reference to the enclosing fragment.
     */
    final MultiPieceFragment outerFragment () {
      return MultiPieceFragment.this;
    }


    /**
     * Events from any view but mainImageView, such as crackImage, are ignored. The reaction is
     * posted and dropped if isDestroyed() is true by the time it runs.
     */
    @Override
    public void onAnimationEvent(PlaybackCallback source, int action, GameImageView.AnimationEventType type) {
      if (source != mainImageView) {
        return;
      }
      
      uiHandler.post(new Runnable() {
        
        @Override
        public void run() {
          
          if (isDestroyed()) {
            return;
          }
  
          
          // The first phase plays the success music at its per-sound volume and builds a slide-in
          // with an 800 ms overlay fade. Later phases build a plain slide and fade the overlay in.
          // Both use the visible origin, visible width and target x offset stored by
          // startAnimation.
          if (firstPhase) {
            int soundId = soundIds.get(R.raw.music_success_tradala);
            GameUtils.playSoundWithVolume(soundPool, soundId, 
                GameUtils.getSoundVolume(R.raw.music_success_tradala));
            
            bounceAnimator = createSlideInAnimation(modeTwo, outerFragment().mainImageView,
                visibleOrigin[0], visibleWidth, offset[0]);
            
            fadeToOverlay(800);
          } else {
            bounceAnimator = createSlideAnimation(modeTwo, outerFragment().mainImageView,
                (float) visibleOrigin[0], (int) visibleWidth, (int) offset[0]);
            
            fadeInOverlay();
          }
    
          
          bounceAnimator.start();
  
  
          
        }
      });
    }
  }
  
  /**
   * Dog variant: a single sprite whose frame delay changes step by step, and which can no longer
   * be played once event modeTwo has arrived.
   */
  private class DogPuzzleListener 
      extends AnimationBase implements GameListener, ToggleListener
 {
    
    private final int modeOne = 1;
    private final int modeTwo = 2;
    
    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private AnimatorSet slideAnimator;
    private AnimatorSet bounceAnimator;
    private float[] visibleOrigin;
    private int visibleWidth;
    private float[] startPosition;
    private float scaleFactor;
    private float startX;
    private float startY;
    private int[] offset;
    private int lastModelIndex = -1;
    /**
     * Extra start x for the slide-out, scaled from 50 reference units.
     */
    private int startOffset;
    /**
     * Base frame delay, restored at the last sequence step so that the next run starts at the same
     * speed.
     */
    private int frameLimit;
    
    /**
     * Cleared by event modeTwo. While false, touch stays locked, animation events are ignored, and
     * startAnimation replays in place.
     */
    private boolean active = true;
    
    
    public DogPuzzleListener() {
      mainImageView.setLayoutParams(placeholderView.getLayoutParams());
      setUp();
      registerTouchView(mainImageView, false);
    }
    
    /**
     * Loads each distinct raw resource into a pool sized to the distinct count, and records the
     * pool id under the resource id in soundIds.
     */
    private void loadSounds(int ... soundResIds) {
      Set<Integer> set = new HashSet<Integer>();
      
      for(int input: soundResIds) {
        set.add(input);
      }

      soundPool = GameUtils.createSoundPool(set.size());
      
      for(Integer soundResId: set) {
        int assetId = soundResId;
        soundIds.put(assetId, soundPool.load(mainImageView.getContext(), assetId, 1));
      }
    }
    
    private void setUp() {
      
      startOffset = GameUtils.toScaledWidth(50);
      frameLimit = 12;
      
      int[] animationFrames = new int[] {
          R.drawable.mp_puzzle9_dog_1,
          R.drawable.mp_puzzle9_dog_2,
          R.drawable.mp_puzzle9_dog_3,
          R.drawable.mp_puzzle9_dog_4,
          R.drawable.mp_puzzle9_dog_5,
          R.drawable.mp_puzzle9_dog_6,
          R.drawable.mp_puzzle9_dog_7,
          R.drawable.mp_puzzle9_dog_8,
          R.drawable.mp_puzzle9_dog_9,
          R.drawable.mp_puzzle9_dog_10
      };
                  
      // model indices of the animation frames 
      int[] modelIndices = new int[] { 
          1, 
          1, 
          2,
          3,
          4, 
          5,
          6, 
          7,
          6, 
          8,
          9
      };
      
      PuzzleState model = new PuzzleState();
      model.setFrames(animationFrames);
      model.setFrameSequence(modelIndices);
      model.setPlaying(false);
      model.setFrameDelayFromCount(frameLimit);
      model.setStartFrame(0);
      
      mainImageView.setModels(model);
      mainImageView.setAnimationListener(this);
      
      // load sounds

      soundIds = new SparseIntArray();
      
      loadSounds(
          R.raw.dog_higher,
          R.raw.dog_jump,
          R.raw.dog_walk,
          R.raw.puzzle3_ooo,
          R.raw.success_applauds
      );
      
      spriteController.addCallback(mainImageView);
      mainImageView.setToggleListener(this);
    }

    @Override
    public void onPieceEvent(PlaybackCallback source) {
    }

    
    /**
     * This callback does not check which view sent it. The delay per step goes 12, then 23 at step
     * 4, 8 at step 5, 15 at step 6, 10 at step 9, and back to 12 at step 10. Sounds play at steps
     * 0, 4, 6 and 10, and lastModelIndex keeps each step from repeating its change.
     */
    @Override
    public void onFrameChanged(PlaybackCallback source) {
      PuzzleState model = mainImageView.getCurrentModelInUse();
      int currModelIndex = model.getCurrentFrame();
      
      if (lastModelIndex == currModelIndex || !model.isPlaying()) {
        return;
      }

      switch (currModelIndex) {
      case 0: {
        int soundId = soundIds.get(R.raw.dog_higher);
        GameUtils.playSound(soundPool, soundId);
        break;
      }
      case 4: {
        model.setFrameDelayFromCount(23);
        int soundId = soundIds.get(R.raw.dog_jump);
        GameUtils.playSound(soundPool, soundId);
        break;
      }
      case 5: {
        model.setFrameDelayFromCount(8);
        
        break;
      }
      case 6: {
        model.setFrameDelayFromCount(15);
        int soundId = soundIds.get(R.raw.dog_walk);
        GameUtils.playSound(soundPool, soundId);
        break;
      }

      case 9: {
        model.setFrameDelayFromCount(10);
        break;
      }
      case 10: {
        model.setFrameDelayFromCount(frameLimit);
        int soundId = soundIds.get(R.raw.puzzle3_ooo);
        GameUtils.playSound(soundPool, soundId);
        break;
      }
      default: {
        break;
      }
      }
      
      lastModelIndex = currModelIndex;
    }
    
    
    @Override
    public void onPause(PlaybackCallback source) {
      soundPool.autoPause();
    }
    
    /**
     * modeOne starts the sprite on the UI thread. modeTwo ends the active phase and locks touch on
     * the picture. Both are ignored while isDestroyed() is true or the listener is inactive.
     */
    @Override
    public void onAnimationEvent(final int eventType) {
      if (isDestroyed()) {
        return;
      }

      
      if (!active) {
        return;
      }

      if (eventType == modeOne) {
        uiHandler.post(new Runnable() {
          
          @Override
          public void run() {
            if (!isDestroyed()) {
              mainImageView.getCurrentModelInUse().setPlaying(true);
            }
          }
        });
      } else if (eventType == modeTwo) {
        active = false;
        touchController.setViewEnabled(mainImageView, true);
      }
    }
    

    @Override
    public void onToggled(boolean fxChecked) {
    }

    /**
     * Cancels existing animators, releases the pool, and clears the enclosing fragment's shared
     * mainImageView field.
     */
    @Override
    public void onRelease() {
      if (slideAnimator != null) {
        slideAnimator.cancel();
      }
      
      if (bounceAnimator != null) {
        bounceAnimator.cancel();
      }
      
      if (soundPool != null) {
        soundPool.release();
        soundPool = null;
      }
      
      mainImageView = null;
    }

    @Override
    public void onResume(PlaybackCallback source) {
      soundPool.autoResume();
    }

    /**
     * Once inactive, this only keeps touch locked. Otherwise it posts a slide starting at the
     * visible left plus startOffset (for example 200 + 50 = 250), starts it after 600 ms, plays
     * the applause and fades in the default overlay.
     */
    @Override
    public void onAnimationEvent(PlaybackCallback source, int action, GameImageView.AnimationEventType type) {
      if (!active) {
        touchController.setViewEnabled(mainImageView, true);
        return;
      }
      
      uiHandler.post(new Runnable() {
        
        @Override
        public void run() {
          if (isDestroyed()) {
            return;
          }

          float startTranslation = visibleOrigin[0] + startOffset;
          bounceAnimator = createSlideAnimation(modeTwo, outerFragment().mainImageView,
              startTranslation, visibleWidth, offset[0]);
  
          bounceAnimator.setStartDelay(600);
          
          bounceAnimator.start();
          
          int soundId = soundIds.get(R.raw.success_applauds);
          GameUtils.playSound(soundPool, soundId);
          
          fadeToOverlayDefault();
        }
      });
    }

    @Override
    public void onStopped(PlaybackCallback source) {
      
    }

    /**
     * Releases the pool and clears the shared mainImageView field, but leaves the animators
     * running.
     */
    @Override
    public void onDestroy(PlaybackCallback source) {
      if (soundPool != null) {
        soundPool.release();
        soundPool = null;
      }

      
      mainImageView = null;
      
    }



    /**
     * Inactive branch: touch is unlocked and the sprite is stopped, reset and restarted from its
     * first step without any movement. The active branch computes the same start position as the
     * monster variant and then scales the picture in.
     */
    @Override
    public void onStart() {
      if (!active) {
        touchController.setViewEnabled(mainImageView, false);
        mainImageView.getCurrentModelInUse().setPlaying(false);
        mainImageView.resetAnimation();
        mainImageView.getCurrentModelInUse().setPlaying(true);
        
      } else {
        startX = mainImageView.getTranslationX();
        startY = mainImageView.getTranslationY();
  
  
        offset = positionProvider.getTargetOffset();
        
        offset[0] = GameUtils.toWidthPx(offset[0]);
        offset[1] = GameUtils.toHeightPx(offset[1]);
        
        startPosition = computeCenterOffset(mainImageView, startX, startY);
        
        startPosition[0] += offset[0];
        startPosition[1] += offset[1];
  
        Rect visibleRect = new Rect();

        mainImageView.getGlobalVisibleRect(visibleRect);
        visibleOrigin = new float[] { visibleRect.left + 0, visibleRect.top + 0 };
        scaleFactor = positionProvider.getTargetScale();
        visibleWidth = visibleRect.width();
        
        // Shadows the int[] offset field. The field keeps the target offset that onAnimationEvent
        // reads.
        float offset = GameUtils.toWidthPx(screenSize.x) - visibleOrigin[0]; 

        startPosition[0] += offset;
  
        slideAnimator = createScaleAnimation(modeOne, mainImageView, startPosition,
            startX, startY, scaleFactor);
        mainImageView.setAlpha(1f);
        mainImageView.bringToFront();  
        mainImageView.invalidate();
        placeholderView.setAlpha(0f);
  
        slideAnimator.start();
      }
    }
    
    /**
     * Reference to the enclosing fragment for use inside posted runnables.
     */
    final MultiPieceFragment outerFragment () {
      return MultiPieceFragment.this;
    }

  }
  
}
