/*
 * Drives the finish animations for two puzzle pieces, each run by its own nested animator that
 * works on the fragment's shared fields for the animated piece, handler, touch controller and
 * layout. Each animator's constructor copies the placeholder's layout onto the piece, builds a
 * frame model and loads its sounds. onStart flies the piece in with a scale animation, and
 * animation event 1 then starts frame playback. During playback onModelStep plays sounds and
 * changes speed at chosen frames. onSuccess slides the piece back, and event 2 marks it finished,
 * so later onStart calls only replay the frames. FrameCounter times a sound by counting model
 * steps.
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

/**
 * The nested animators read these fields through the outer instance instead of receiving them as
 * arguments, so clearing one here or in an animator affects both.
 */
public class MultiPieceFragment extends BaseFragment implements
		FocusStateTracker.FocusListener, ProductCallback, SelectionListener,
		PuzzleEventListener, GameListener {

	/**
	 * Plays a fifteen-image, twenty-step frame sequence, shows a full-size dark overlay behind the
	 * piece and lays the piece out full screen for part of the sequence.
	 */
	private class Puzzle13Animator extends AnimationBase 
		implements GameListener, ToggleListener {

		/**
		 * startState is passed to createScaleAnimation in onStart, and endState to
		 * createSlideAnimation in onSuccess.
		 */
		private final int startState = 1;
		private final int endState = 2;
		private SoundPool soundPool;
		private SparseIntArray soundIds;
		private AnimatorSet moveAnimator;
		private float startX, startY;
		private float[] pathPoints;
		private int[] offset;
		private ImageView overlayView;
		/**
		 * Both start at -1 so that frame 0 already counts as a change. They are kept apart because
		 * onModelStep and onModelUpdate each need to see every frame change once.
		 */
		private int lastModelState = -1;
		private int lastLayoutState = -1;
		/**
		 * Stays true until animation event 2 arrives. It decides whether onStart flies the piece
		 * in or only replays the frames, and whether onSuccess slides the piece.
		 */
		private boolean active = true;
		private int width;
		private FrameCounter delayedSound;
		private AnimatorSet bounceAnimator;
		private float[] originPosition;
		private float targetSize;
		/**
		 * Holds the frame rate to go back to after a temporary speed change in onModelStep. It is
		 * first set from the model in createOverlay, so it starts at 15.
		 */
		private int savedModelIndex;
		private int xOffset;
		/**
		 * Set when frame 11 lays the piece out full screen and put back at frame 14; it stays null
		 * until frame 11 has been reached.
		 */
		FrameLayout.LayoutParams  originalLayoutParams;

		public Puzzle13Animator() {
			super();
			// Gives the piece the placeholder's size and position; onStart later hides the
			// placeholder, so the piece takes its place.
			mainImageView.setLayoutParams(placeholderView.getLayoutParams());
			createOverlay();
			registerTouchView(mainImageView, false);
		}
		
		/**
		 * Builds the overlay, the frame model and the sounds. soundIds has to be created before
		 * loadSounds, because loadSounds writes into it.
		 */
		private void createOverlay() {
			Resources r = getResources();
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP);
			layoutParams.setMargins(0, 0, 0, 0);
			overlayView = new ImageView(G());
			overlayView.setLayoutParams(layoutParams);
			GameUtils.applyBackground(overlayView, GameUtils.loadScaledDrawable(r, R.drawable.iphone5_2_puzzle13_dark));
			xOffset = 0;
			
			// first create the model
			PuzzleState model = new PuzzleState();
			model.setFrames(new int[] { 
					R.drawable.mp_puzzle13_jeppe_1,
					R.drawable.mp_puzzle13_jeppe_2,
					R.drawable.mp_puzzle13_jeppe_3,
					R.drawable.mp_puzzle13_jeppe_4,
					R.drawable.mp_puzzle13_jeppe_5,
					R.drawable.mp_puzzle13_jeppe_6,
					R.drawable.mp_puzzle13_jeppe_7,
					R.drawable.mp_puzzle13_jeppe_8,
					R.drawable.mp_puzzle13_jeppe_9,
					R.drawable.mp_puzzle13_jeppe_10,
					R.drawable.mp_puzzle13_jeppe_11,
					R.drawable.mp_puzzle13_jeppe_12,
					R.drawable.mp_puzzle13_jeppe_13,
					R.drawable.mp_puzzle13_jeppe_14,
					R.drawable.mp_puzzle13_jeppe_16
			});
			
			// Entries index into the resource list above, so every value must stay below 15. Steps
			// 3 to 8 alternate images 3 and 4.
			model.setFrameSequence(new int[] {
					0,1,2,3,4,
					3,4,3,4,5,
					6,7,8,
					8,9,10,
					11,12,13,14
			});

			// Playback stays stopped until animation event 1 turns it on.
			model.setPlaying(false);
			model.setFrameDelayFromCount(15);
			model.setStartFrame(0);
			
			mainImageView.setModels(model);
			// listen for animation events from the view
			mainImageView.setAnimationListener(this);
			savedModelIndex = model.getFrameDelay();
			// create the sound pool
			soundIds = new SparseIntArray();
			loadSounds(R.raw.jeppe_pickup3,R.raw.jeppe_shake2,R.raw.jeppe_explosion1,R.raw.jeppe_oops2,R.raw.puzzle13_jihaa,R.raw.jeppe_magic,R.raw.success_heavy_short);

			// register the animation with the GameLoopThread controller
			spriteController.addCallback(mainImageView);
			mainImageView.setToggleListener(this);
			
			delayedSound = new FrameCounter() {

				@Override
				public void onThreshold() {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.jeppe_magic));
				}
			};
			// Ticks count as 33 ms, so the magic sound fires on the tenth tick after frame 9
			// enables it: 9 × 33 = 297 is still short, and 10 × 33 = 330 reaches 300.
			delayedSound.setThreshold(300);
		}
		
		/**
		 * The set drops duplicate ids, so createSoundPool receives the number of distinct sounds,
		 * seven here. The parameter hides the field, hence this.soundIds for the map from raw
		 * resource id to pool sound id.
		 */
		private void loadSounds(int... soundIds) {
			Set<Integer> keySet = new HashSet<Integer>();
			for (int i : soundIds) keySet.add(i);
			soundPool = GameUtils.createSoundPool(keySet.size());
			for (Integer id : keySet) {
				this.soundIds.put(id, soundPool.load(mainImageView.getContext(), id, 1));
			}
		}

		@Override
		public void onAnimationEvent(int id) {
			// Ignored once the fragment's isDestroyed() check is true or after the piece has finished.
			if (MultiPieceFragment.this.isDestroyed() || !active) return;
			if (id == 1) {
				// Starting playback is posted to the UI thread. isDestroyed() is checked again inside the
				// runnable because the fragment's state can change before the runnable runs.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (MultiPieceFragment.this.isDestroyed()) return;
						mainImageView.getCurrentModelInUse().setPlaying(true);						
					}
				});
			} else if (id == 2) {
				// After event 2 the piece stays finished, and touch on it is turned back on.
				active = false;
				touchController.setViewEnabled(mainImageView, true);
			}
		}

		@Override
		public void onToggled(boolean toggled) {
		}

		@Override
		public void onPieceEvent(PlaybackCallback o) {
			PuzzleState model = mainImageView.getCurrentModelInUse();
			int id = model.getCurrentFrame();
			// Acts once per new frame, at that frame's first step.
			if (lastLayoutState != id && model.isFrameReady()) {
				// At frame 11 the overlay is shown fully and the piece is laid out over the whole
				// parent. The piece's old layout is kept for frame 14.
				if (id == 11) {
					overlayView.setAlpha(1.0f); 
					originalLayoutParams = (FrameLayout.LayoutParams) mainImageView.getLayoutParams();
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP);
					mainImageView.setLayoutParams(layoutParams);
				} else if (id == 14) {
					mainImageView.setLayoutParams(originalLayoutParams);
				}
				
				lastLayoutState = id;
			}
		}

		@Override
		public void onDestroy(PlaybackCallback o) {
			// destroy SoundPool
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			mainImageView = null;
		}

		@Override
		public void onAnimationEvent(final PlaybackCallback o, int mode, final GameImageView.AnimationEventType eventType) {
			// Runs on the UI thread. While the piece is still active it slides back from its
			// original left edge plus xOffset with the success music; xOffset is 0, so the start
			// is exactly the left edge. Otherwise touch is only turned back on. The overlay fades
			// in in both cases.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (MultiPieceFragment.this.isDestroyed()) return;
					if (active) {
						float x = originPosition[0] + xOffset;
						bounceAnimator = Puzzle13Animator.this.createSlideAnimation(endState, mainImageView, x, width, offset[0]);
						GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.music_success_tradala), GameUtils.getSoundVolume(R.raw.music_success_tradala));
						bounceAnimator.start();
					} else touchController.setViewEnabled(mainImageView, true);
					fadeInOverlay();
				}
			});
		}

		@Override
		public void onFrameChanged(PlaybackCallback c) {
			// The delayed sound is ticked on every step, not only at frame changes, so its delay
			// is counted in steps.
			delayedSound.tick();
			PuzzleState model = mainImageView.getCurrentModelInUse();
			int id = model.getCurrentFrame();
			// at beginning of a new animation sequence.
			if (lastModelState != id && model.isFrameReady()) {
				// Frames 3 to 8 run at 8 fps and frames 12 to 13 at 20 fps. Each change saves the
				// current rate just before it and restores that rate afterwards. Frame 9 also arms
				// the delayed magic sound.
				if (id == 2) GameUtils.playSound(soundPool, soundIds.get(R.raw.jeppe_pickup3));
				else if (id == 3) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.jeppe_shake2));
					savedModelIndex = model.getFrameDelay();
					model.setFrameDelayFromCount(8);
				} else if (id == 8) {
					model.setFrameDelay(savedModelIndex);
				} else if (id == 9) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.jeppe_explosion1));
					delayedSound.start();
				} else if (id == 12) {
					savedModelIndex = model.getFrameDelay();
					model.setFrameDelayFromCount(20);
				} else if (id == 15) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.jeppe_oops2));
				} else if (id == 19) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.puzzle13_jihaa));
				} else if (id == 13) {
					model.setFrameDelay(savedModelIndex);
				}
				lastModelState = id;
			}
		}

		@Override
		public void onPause(PlaybackCallback c) {
			soundPool.autoPause();
		}

		@Override
		public void onStart() {
			if (active) {
				// Records the current translation, target offsets and scale, builds the fly-in
				// animation, hides the buttons and the placeholder, and then starts the animation.
				startX = mainImageView.getTranslationX();
				startY = mainImageView.getTranslationY();
				
				offset = positionProvider.getPieceOffsets();
				// The array returned by getPieceOffsets is overwritten in place with pixel values.
				offset[0] = GameUtils.toWidthPx(offset[0]);
				offset[1] = GameUtils.toHeightPx(offset[1]);
				pathPoints = computeCenterOffset(mainImageView, startX, startY);
				pathPoints[0] += offset[0];
				pathPoints[1] += offset[1];
				originPosition = new float[]{mainImageView.getLeft(), mainImageView.getTop()};
				targetSize = positionProvider.getScaleFactor();
				width = mainImageView.getWidth();
				// diff is the distance from the piece's left edge to the converted screen width,
				// and here it is subtracted from the horizontal target. For example, a converted
				// width of 1080 and a left edge of 200 move the target 880 px to the left.
				float diff = GameUtils.toWidthPx(screenSize.x) - originPosition[0];
				pathPoints[0] -= diff;
				moveAnimator = createScaleAnimation(startState, mainImageView, pathPoints, startX, startY, targetSize);
				mainImageView.setAlpha(1.0f);
				overlayView.setAlpha(0.0f);
				helpButton.setAlpha(0.0f);
				backButton.setAlpha(0.0f);
				updateHelpTouch(false);
				// dark overlay @ 2nd from bottom
				dragLayer.addView(overlayView, 1);
				// Bringing the piece to the front after the overlay has been inserted keeps the
				// piece drawn above the overlay.
				mainImageView.bringToFront();
				mainImageView.invalidate();
				placeholderView.setAlpha(0.0f);
				moveAnimator.start();
			} else {
				// Once the piece is finished, touch is turned off, the overlay is hidden and the
				// frame sequence restarts from its beginning without moving the piece.
				touchController.setViewEnabled(mainImageView, false);
				fadeOutOverlay();
				overlayView.setAlpha(0.0f);
				mainImageView.getCurrentModelInUse().setPlaying(false);
				mainImageView.resetAnimation();
				mainImageView.getCurrentModelInUse().setPlaying(true);
			}
		}

		@Override
		public void onStopped(PlaybackCallback c) {
		}

		@Override
		public void onRelease() {
			// Cancels both animations and frees the sound pool and the overlay's background. Each
			// field is nulled after release, so a later call skips it.
			if (moveAnimator != null) {
				moveAnimator.cancel();
			}
			if (bounceAnimator != null) {
				bounceAnimator.cancel();
			}
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			if (overlayView != null) {
				GameUtils.recycleBackground(overlayView);
				overlayView = null;
			}
			// mainImageView is the fragment's field, so clearing it here clears it for every user
			// of that field.
			mainImageView = null;
		}

		@Override
		public void onResume(PlaybackCallback c) {
			// autoPause in onPause and autoResume here pause and resume all of this pool's streams
			// together.
			soundPool.autoResume();
		}
	}
	
	// Ice cream puzzle
	private class Puzzle14Animator extends AnimationBase 
		implements GameListener, ToggleListener {

		/**
		 * These states are used the same way as in Puzzle13Animator: startState for the scale
		 * animation and endState for the slide animation.
		 */
		private final int startState = 1;
		private final int endState = 2;
		private SoundPool soundPool;
		private SparseIntArray soundIds;
		private AnimatorSet moveAnimator;
		private float startX, startY;
		private float[] pathPoints;
		private int[] offset;
		private int lastModelState = -1;
		private boolean active = true;
		private int width;
		private FrameCounter delayedSound;
		private AnimatorSet bounceAnimator;
		private float[] originPosition;
		private float targetSize;
		private int xOffset;

		public Puzzle14Animator() {
			super();
			mainImageView.setLayoutParams(placeholderView.getLayoutParams());
			createAnimation();
			registerTouchView(mainImageView, false);
		}
		
		private void loadSounds(int... soundIds) {
			Set<Integer> keySet = new HashSet<Integer>();
			for (int i : soundIds) keySet.add(i);
			soundPool = GameUtils.createSoundPool(keySet.size());
			for (Integer id : keySet) {
				this.soundIds.put(id, soundPool.load(mainImageView.getContext(), id, 1));
			}
		}
		
		/**
		 * Same setup as puzzle 13 but with no overlay: six images in a fourteen-step sequence, and
		 * four sounds.
		 */
		private void createAnimation() {
			xOffset = 0;
			
			// first create the model
			PuzzleState model = new PuzzleState();
			model.setFrames(new int[] { 
					R.drawable.mp_puzzle14_icecream_1,
					R.drawable.mp_puzzle14_icecream_2,
					R.drawable.mp_puzzle14_icecream_3,
					R.drawable.mp_puzzle14_icecream_4,
					R.drawable.mp_puzzle14_icecream_5,
					R.drawable.mp_puzzle14_icecream_6
			});
			// The sequence starts on image 1 and ends on image 0, and steps 6 to 11 alternate
			// images 4 and 5.
			model.setFrameSequence(new int[] {
					1,2,3,
					4,4,5,
					4,5,4,5,4,5,
					4,0
			});

			model.setPlaying(false);
			model.setFrameDelayFromCount(15);
			model.setStartFrame(0);
			
			mainImageView.setModels(model);
			// listen for animation events from the view
			mainImageView.setAnimationListener(this);
			// create the sound pool
			soundIds = new SparseIntArray();
			loadSounds(R.raw.eat_big,R.raw.eat1,R.raw.icecream_laughter,R.raw.music_success_tradala);

			// register the animation with the GameLoopThread controller
			spriteController.addCallback(mainImageView);
			mainImageView.setToggleListener(this);
			
			delayedSound = new FrameCounter() {

				@Override
				public void onThreshold() {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat1));
				}
			};
			// At 33 ms per tick, eat1 fires on the sixteenth tick after enabling: 15 × 33 = 495 is
			// short of 500, and 16 × 33 = 528 reaches it.
			delayedSound.setThreshold(500);
		}

		@Override
		public void onAnimationEvent(int id) {
			if (MultiPieceFragment.this.isDestroyed() || !active) return;
			if (id == 1) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (MultiPieceFragment.this.isDestroyed()) return;
						mainImageView.getCurrentModelInUse().setPlaying(true);						
					}
				});
			} else if (id == 2) {
				active = false;
				touchController.setViewEnabled(mainImageView, true);
			}
		}

		@Override
		public void onToggled(boolean toggled) {
		}

		@Override
		public void onPieceEvent(PlaybackCallback o) {
		}

		@Override
		public void onDestroy(PlaybackCallback o) {
			// destroy SoundPool
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			mainImageView = null;
		}

		@Override
		public void onAnimationEvent(final PlaybackCallback o, int mode, final GameImageView.AnimationEventType eventType) {
			// Here active is checked before the runnable is posted. The overlay goes to its
			// default fade instead of fading in.
			if (active) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (MultiPieceFragment.this.isDestroyed()) return;
						float x = originPosition[0] + xOffset;
						bounceAnimator = Puzzle14Animator.this.createSlideAnimation(endState, mainImageView, x, width, offset[0]);
						GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.music_success_tradala), GameUtils.getSoundVolume(R.raw.music_success_tradala));
						bounceAnimator.start();
						fadeToOverlayDefault();
					}
				});
			} else touchController.setViewEnabled(mainImageView, true);
		}

		@Override
		public void onFrameChanged(PlaybackCallback c) {
			delayedSound.tick();
			PuzzleState model = mainImageView.getCurrentModelInUse();
			int id = model.getCurrentFrame();
			// at beginning of a new animation sequence.
			if (lastModelState != id && model.isFrameReady()) {
				// Frame 0 plays the big bite and arms the delayed second bite. Frame 5 slows
				// playback to 11 fps until frame 12 sets it back to 15.
				if (id == 0) { 
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat_big));
					delayedSound.start();
				} else if (id == 5) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.icecream_laughter));
					model.setFrameDelayFromCount(11);
				} else if (id == 12) model.setFrameDelayFromCount(15);
				lastModelState = id;
			}
		}

		@Override
		public void onPause(PlaybackCallback c) {
			soundPool.autoPause();
		}

		@Override
		public void onStart() {
			if (active) {
				startX = mainImageView.getTranslationX();
				startY = mainImageView.getTranslationY();
				
				offset = positionProvider.getPieceOffsets();
				offset[0] = GameUtils.toWidthPx(offset[0]);
				offset[1] = GameUtils.toHeightPx(offset[1]);
				pathPoints = computeCenterOffset(mainImageView, startX, startY);
				pathPoints[0] += offset[0];
				pathPoints[1] += offset[1];
				// The position comes from the on-screen visible rectangle instead of getLeft and
				// getTop, and diff is added to the horizontal target instead of subtracted.
				Rect bounds = new Rect();
				mainImageView.getGlobalVisibleRect(bounds);
				originPosition = new float[]{bounds.left, bounds.top};
				targetSize = positionProvider.getScaleFactor();
				width = bounds.width();
				float diff = GameUtils.toWidthPx(screenSize.x) - originPosition[0];
				pathPoints[0] += diff;
				moveAnimator = createScaleAnimation(startState, mainImageView, pathPoints, startX, startY, targetSize);
				mainImageView.setAlpha(1.0f);
				mainImageView.bringToFront();
				mainImageView.invalidate();
				placeholderView.setAlpha(0.0f);
				moveAnimator.start();
			} else {
				// Replays the frames from the start with touch turned off; there is no overlay to
				// hide here.
				touchController.setViewEnabled(mainImageView, false);
				mainImageView.getCurrentModelInUse().setPlaying(false);
				mainImageView.resetAnimation();
				mainImageView.getCurrentModelInUse().setPlaying(true);
			}
		}

		@Override
		public void onStopped(PlaybackCallback c) {
		}

		@Override
		public void onRelease() {
			// Same release order as puzzle 13, minus the overlay.
			if (moveAnimator != null) {
				moveAnimator.cancel();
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
		public void onResume(PlaybackCallback c) {
			soundPool.autoResume();
		}
	}
	
	// Fires once after enough ticks have passed once enabled; each tick counts as 33 ms.
	private abstract static class FrameCounter {
		private int delay;
		private boolean enabled = false;
		private AtomicInteger counter = new AtomicInteger(0);
		
		public FrameCounter() {}
		
		public abstract void fire();
		
		public void setDelay(int delay) { this.delay = delay; }
		
		public void enable() { enabled = true; }
		
		public void disable() { enabled = false; }
		
		/**
		 * Does nothing until enable() is called. It then counts ticks, and once count × 33 reaches
		 * the delay it disables itself before calling fire, so fire runs once per enable. A delay
		 * of 0 fires on the first enabled tick.
		 */
		public void tick() {
			if (!enabled) return;
			int val = counter.incrementAndGet();
			if (val * 33 >= delay)  {
				disable();
				fire();
			}
		}
	}
	/**
	 * Animators switch touch on the piece off or on depending on whether the piece is replaying or
	 * has just finished.
	 */
	private GlobalTouchController.ViewListTouchController touchController;
	private GameImageView mainImageView;
	private GameLoopThread spriteController;
	private ImageView placeholderView;
	private ImageView helpButton;
	private ImageView backButton;
	/**
	 * Its x value is converted with GameUtils.toWidthPx for the horizontal correction in onStart.
	 */
	private Point screenSize;
	private JakeDragLayer dragLayer;
	/**
	 * Supplies the piece's target offsets, converted to pixels in onStart, and the target scale
	 * for the fly-in.
	 */
	private PuzzleLevelConfig positionProvider;
	/**
	 * Runs the animators' view work on the UI thread.
	 */
	private Handler uiHandler;
}
