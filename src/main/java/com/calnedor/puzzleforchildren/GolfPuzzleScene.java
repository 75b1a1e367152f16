/*
 * Drives the finale animations of a puzzle scene. When a level's piece view is started, a handler
 * moves and scales it, plays a frame sequence with per-frame sounds, and then lets the view be
 * tapped to replay. MonsterPuzzleHandler and CrocodilePuzzleHandler share the scene's
 * mainImageView, placeholderView, touchController and uiHandler, and build their tweens through
 * AnimationBase, whose end listeners pass a stage number to onFrameChanged. The order is fixed:
 * the tween's end reports stage 1, which sets the model running; the model's finish then either
 * ends the active phase directly or, for the crocodile, starts a slide whose end reports stage 2.
 * FrameCounter is a tick-counted one-shot trigger, and AnimatedMonsterView spins, shrinks and
 * fades itself once placeAt marks its model as vanishing.
 */
package com.calnedor.puzzleforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.PuzzleLevelConfig;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.SpriteBase;
import app.puzzle.ui.ToggleListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class GolfPuzzleScene extends BaseFragment implements FocusStateTracker.FocusListener,
ProductCallback, SelectionListener, PuzzleEventListener, GameListener {
	/**
	 * Posts work onto its thread from animation and model callbacks; each posted runnable checks
	 * isDestroyed() again before touching views.
	 */
	private Handler uiHandler;
	private GameLoopThread spriteController;
	/**
	 * Turned off for mainImageView while a replay runs and back on once the model finishes, so
	 * taps cannot restart a sequence mid-play.
	 */
	private GlobalTouchController.ViewListTouchController touchController;

	private GameImageView mainImageView;

	private ImageView backButton;
	/**
	 * Supplies the piece offsets, which are converted with toWidthPx/toHeightPx, and the scale
	 * factor used by the entrance tween.
	 */
	private PuzzleLevelConfig positionProvider;
	/**
	 * Its layout params are copied to mainImageView so the animated view starts where this one
	 * sits; it is hidden with alpha 0 as the tween starts.
	 */
	private ImageView placeholderView;

	/**
	 * Runs the monster finale: one move-and-scale tween, then sixteen frames in order with eating
	 * sounds, then a success sound and tap-to-replay. isActive stays true only until the first
	 * full play finishes; after that onStart replays instead of moving.
	 */
	private class MonsterPuzzleHandler extends AnimationBase implements GameListener, ToggleListener {
		/**
		 * Stage number handed to the tween's end listener; onFrameChanged starts the frames when
		 * it sees 1.
		 */
		private final int typeId = 1;

		private AnimatorSet moveAnimator;
		private SoundPool soundPool;
		private SparseIntArray soundIds;
		/**
		 * Last frame a sound was handled for, so repeated playModelSound calls within one frame
		 * sound it once; -1 lets frame 0 count as new.
		 */
		private int   lastModel = -1;
		private boolean isActive = true;

		private float startX;
		private float startY;
		private float[] targetPosition;
		private int[] offset;
		private float scale;

		/**
		 * Reads placeholderView and mainImageView at once, so both must already be set when a
		 * handler is created.
		 */
		public MonsterPuzzleHandler() {
			mainImageView.setLayoutParams(placeholderView.getLayoutParams());
			setupMonsterModel();
			registerTouchView(mainImageView, false);
		}

		private void setupMonsterModel() {
			PuzzleState model = new PuzzleState();
			// Load animation items
			model.setFrames(new int[]{
					R.drawable.mp_puzzle7_monster_1,
					R.drawable.mp_puzzle7_monster_2,
					R.drawable.mp_puzzle7_monster_3,
					R.drawable.mp_puzzle7_monster_4,
					R.drawable.mp_puzzle7_monster_5,
					R.drawable.mp_puzzle7_monster_6,
					R.drawable.mp_puzzle7_monster_7,
					R.drawable.mp_puzzle7_monster_8,
					R.drawable.mp_puzzle7_monster_9,
					R.drawable.mp_puzzle7_monster_10,
					R.drawable.mp_puzzle7_monster_11,
					R.drawable.mp_puzzle7_monster_12,
					R.drawable.mp_puzzle7_monster_13,
					R.drawable.mp_puzzle7_monster_14,
					R.drawable.mp_puzzle7_monster_15,
					R.drawable.mp_puzzle7_monster_16
			});

			// Identity sequence: each of the 16 drawables is shown once, in order.
			model.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9 ,10, 11, 12, 13, 14, 15});

			// Kept stopped until the tween ends and stage 1 sets it running.
			model.setPlaying(false);
			model.setFrameDelayFromCount(10);
			model.setStartFrame(0);

			mainImageView.setModels(model);
			mainImageView.setAnimationListener(this);

			soundIds = new SparseIntArray();
			loadSounds(R.raw.eat_big1, R.raw.eat1, R.raw.eat2, R.raw.eat3, R.raw.monster_happy,
					R.raw.success_heavy_short);

			spriteController.addCallback(mainImageView);
			mainImageView.setToggleListener(this);
		}

		/**
		 * Deduplicates the ids first so the pool's stream count equals the number of distinct
		 * sounds, then maps each raw resource id to the pool's sound id; playback later looks
		 * sounds up in soundIds by resource id.
		 */
		private void loadSounds(int... resourceIds) {
			Set<Integer> sounds = new HashSet<Integer>();

			for (int id : resourceIds) {
				sounds.add(id);
			}

			soundPool = GameUtils.createSoundPool(sounds.size());

			for (int id : sounds) {
				soundIds.put(id, soundPool.load(mainImageView.getContext(), id, 1));
			}
		}

		/**
		 * First call: the target translation is (-10,-10) in scaled pixels plus the piece offset.
		 * For example, if the offsets convert to (40,20) and -10 converts to -12, the target is
		 * (28,8). The view tweens there while scaling from 1 to the provider's factor, and the
		 * placeholder is swapped for it. Later calls replay the frames from the start with touch
		 * off.
		 */
		@Override public void onStart() {
			if (isActive) {
				startX = mainImageView.getTranslationX();
				startY = mainImageView.getTranslationY();
				offset = positionProvider.getPieceOffsets();
				// The offsets array is converted in place, so offset holds pixel values from here
				// on.
				offset[0] = GameUtils.toWidthPx(offset[0]);
				offset[1] = GameUtils.toHeightPx(offset[1]);
				targetPosition = new float[]
						{GameUtils.toWidthPx(-10f), GameUtils.toHeightPx(-10f)};
				targetPosition[0] = targetPosition[0] + offset[0];
				targetPosition[1] = targetPosition[1] + offset[1];
				Rect rect = new Rect();
				mainImageView.getGlobalVisibleRect(rect);
				scale = positionProvider.getScaleFactor();

				moveAnimator =
						createScaleAnimation(typeId, mainImageView, targetPosition, startX, startY, scale);

				mainImageView.setAlpha(1);
				mainImageView.bringToFront();
				mainImageView.invalidate();
				placeholderView.setAlpha(0);
				moveAnimator.start();
			} else {
				// Stop, rewind and restart so a replay always begins at the first frame; touch
				// stays off until onModelFinished turns it back on.
				touchController.setViewEnabled(mainImageView, false);
				mainImageView.getCurrentModelInUse().setPlaying(false);
				mainImageView.resetAnimation();
				mainImageView.getCurrentModelInUse().setPlaying(true);
			}
		}

		@Override public void onToggled(boolean b) {
		}

		@Override public void onPieceEvent(PlaybackCallback playbackCallback) {

		}

		/**
		 * Releases the pool and clears the enclosing scene's mainImageView field, because this
		 * inner class has no field of its own by that name.
		 */
		@Override public void onDestroy(PlaybackCallback playbackCallback) {
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			mainImageView = null;
		}

		/**
		 * While active, the first full play ends here. On the UI thread it plays the success sound
		 * at its configured volume, drops isActive so later onStart calls replay, re-enables taps
		 * and fades the overlay. In the replay phase it only re-enables taps.
		 */
		@Override public void onAnimationEvent(PlaybackCallback playbackCallback, int i,
				GameImageView.AnimationEventType type) {
			if (isActive) {
				uiHandler.post(new Runnable() {
					@Override public void run() {
						if (!isDestroyed()) {
							GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.success_heavy_short),
									GameUtils.getSoundVolume(R.raw.success_heavy_short));
							isActive = false;
							touchController.setViewEnabled(mainImageView, true);
							fadeToOverlayDefault();
						}
					}
				});
			} else {
				touchController.setViewEnabled(mainImageView, true);
			}
		}

		/**
		 * Only stage 1 acts here: the tween has ended, so the frames are set running on the UI
		 * thread.
		 */
		@Override public void onAnimationEvent(final int i) {
			if (!isDestroyed() && isActive) {
				if (i == 1) {
					uiHandler.post(new Runnable() {
						@Override public void run() {
							if (!isDestroyed()) {
								mainImageView.getCurrentModelInUse().setPlaying(true);
							}
						}
					});
				}
			}
		}

		/**
		 * Called repeatedly. Sounds are tied to frames 1, 4, 7, 9 and 14, and lastModel makes each
		 * play once per visit to that frame. Frames reached while the model is stopped are neither
		 * sounded nor recorded.
		 */
		@Override public void onFrameChanged(PlaybackCallback playbackCallback) {
			PuzzleState model = mainImageView.getCurrentModelInUse();
			int frame = model.getCurrentFrame();

			if (lastModel != frame && model.isPlaying()) {
				if (frame == 1) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat_big1));
				} else if (frame == 4) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat1));
				} else if (frame == 7) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat2));
				} else if (frame == 9) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat3));
				} else if (frame == 14) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_happy));
				}
				lastModel = frame;
			}
		}

		/**
		 * autoPause and autoResume pause and resume every active stream of this pool.
		 */
		@Override public void onPause(PlaybackCallback playbackCallback) {
			soundPool.autoPause();
		}

		@Override public void onStopped(PlaybackCallback playbackCallback) {
		}

		@Override public void onResume(PlaybackCallback playbackCallback) {
			soundPool.autoResume();
		}

		/**
		 * Cancels any tween, releases the pool and clears the scene's mainImageView; the null
		 * checks let it run more than once.
		 */
		@Override public void onRelease() {
			if (moveAnimator != null) {
				moveAnimator.cancel();
			}

			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}

			mainImageView = null;
		}
	}

	/**
	 * Runs the crocodile finale: a tween that centres the view on screen, an eight-step frame
	 * sequence with sounds, then a slide with applause to the view's original on-screen left plus
	 * the piece offset. isActive stays true until that slide ends and reports stage 2.
	 */
	private class CrocodilePuzzleHandler extends AnimationBase implements GameListener, ToggleListener {
		/**
		 * stageA ends the centring tween and starts the frames; stageB ends the exit slide and
		 * opens tap-to-replay.
		 */
		private final int stageA = 1;
		private final int stageB = 2;

		private AnimatorSet moveAnimator;
		private AnimatorSet exitAnimator;
		private SoundPool soundPool;
		private SparseIntArray soundIds;
		private int lastModel = -1;
		private boolean isActive = true;

		private float startX;
		private float startY;
		/**
		 * Global left and top, recorded before the tween; the left is the exit slide's
		 * destination.
		 */
		private float[] viewOrigin;
		private float[] targetPosition;
		private int[] offset;
		private float scale;
		/**
		 * Visible width before the tween, compared with the view's laid-out width in
		 * createSlideAnimation.
		 */
		private int viewWidth;

		public CrocodilePuzzleHandler() {
			mainImageView.setLayoutParams(placeholderView.getLayoutParams());
			setupCrocodileModel();
			registerTouchView(mainImageView, false);
		}

		private void setupCrocodileModel() {
			PuzzleState model = new PuzzleState();
			// Load animation items
			model.setFrames(new int[]{
					R.drawable.mp_puzzle2_crocodile_1,
					R.drawable.mp_puzzle2_crocodile_2,
					R.drawable.mp_puzzle2_crocodile_3,
					R.drawable.mp_puzzle2_crocodile_4,
					R.drawable.mp_puzzle2_crocodile_5
			});

			// Indexes into the five drawables, with 2 and 3 repeated and 0 shown twice.
			model.setFrameSequence(new int[]{1, 2, 3, 2, 3, 0, 4, 0});

			model.setPlaying(false);
			model.setFrameDelayFromCount(400);
			model.setStartFrame(0);

			mainImageView.setModels(model);
			mainImageView.setAnimationListener(this);

			soundIds = new SparseIntArray();
			loadSounds(R.raw.crocodile_hoho_real, R.raw.handsflap, R.raw.monster_blink,
					R.raw.success_applauds);

			spriteController.addCallback(mainImageView);
			mainImageView.setToggleListener(this);
		}

		private void loadSounds(int... resourceIds) {
			Set<Integer> sounds = new HashSet<Integer>();

			for (int id : resourceIds) {
				sounds.add(id);
			}

			soundPool = GameUtils.createSoundPool(sounds.size());

			for (int id : sounds) {
				soundIds.put(id, soundPool.load(mainImageView.getContext(), id, 1));
			}
		}

		@Override public void onStart() {
			if (isActive) {
				startX = mainImageView.getTranslationX();
				startY = mainImageView.getTranslationY();
				offset = positionProvider.getPieceOffsets();
				offset[0] = GameUtils.toWidthPx(offset[0]);
				offset[1] = GameUtils.toHeightPx(offset[1]);
				// Translation that puts the view's centre at half the screen's long and short
				// sides; the piece offset is added next.
				targetPosition = computeCenterOffset(mainImageView, startX, startY);
				targetPosition[0] = targetPosition[0] + offset[0];
				targetPosition[1] = targetPosition[1] + offset[1];
				Rect rect = new Rect();
				mainImageView.getGlobalVisibleRect(rect);
				// Taken before the tween starts, so it is the untransformed position.
				viewOrigin = new float[]{rect.left, rect.top};
				scale = positionProvider.getScaleFactor();
				viewWidth = rect.width();

				moveAnimator =
						createScaleAnimation(stageA, mainImageView, targetPosition, startX, startY, scale);

				mainImageView.setAlpha(1);
				mainImageView.bringToFront();
				mainImageView.invalidate();
				placeholderView.setAlpha(0);
				moveAnimator.start();
			} else {
				touchController.setViewEnabled(mainImageView, false);
				mainImageView.getCurrentModelInUse().setPlaying(false);
				mainImageView.resetAnimation();
				mainImageView.getCurrentModelInUse().setPlaying(true);
			}
		}

		@Override public void onToggled(boolean b) {
		}

		@Override public void onPieceEvent(PlaybackCallback playbackCallback) {

		}

		@Override public void onDestroy(PlaybackCallback playbackCallback) {
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			mainImageView = null;
		}

		@Override public void onAnimationEvent(PlaybackCallback playbackCallback, int i,
				GameImageView.AnimationEventType type) {
			if (isActive) {
				uiHandler.post(new Runnable() {
					@Override public void run() {
						if (!isDestroyed()) {
							// Slides to the recorded left edge plus the piece offset; its end
							// reports stageB, which closes the active phase.
							exitAnimator = createSlideAnimation(stageB, mainImageView, viewOrigin[0], viewWidth,
									offset[0]);
							GameUtils.playSound(soundPool, soundIds.get(R.raw.success_applauds));
							exitAnimator.start();
							fadeToOverlayDefault();
						}
					}
				});
			} else {
				touchController.setViewEnabled(mainImageView, true);
			}
		}

		/**
		 * Stage 1 starts the frames. Stage 2 means the exit slide has ended, so the view becomes
		 * tappable and later onStart calls replay.
		 */
		@Override public void onAnimationEvent(final int i) {
			if (!isDestroyed() && isActive) {
				if (i == 1) {
					uiHandler.post(new Runnable() {
						@Override public void run() {
							if (!isDestroyed()) {
								mainImageView.getCurrentModelInUse().setPlaying(true);
							}
						}
					});
				} else if (i == 2) {
					isActive = false;
					touchController.setViewEnabled(mainImageView, true);
				}
			}
		}

		/**
		 * Sound points are frames 0, 2, 4 and 6 of whatever getCurrentFrame reports; lastModel
		 * limits each to one play per visit.
		 */
		@Override public void onFrameChanged(PlaybackCallback playbackCallback) {
			PuzzleState model = mainImageView.getCurrentModelInUse();
			int frame = model.getCurrentFrame();

			if (lastModel != frame && model.isPlaying()) {
				if (frame == 0) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.crocodile_hoho_real));
				} else if (frame == 2 || frame == 4) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
				} else if (frame == 6) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_blink));
				}
				lastModel = frame;
			}
		}

		@Override public void onPause(PlaybackCallback playbackCallback) {
			soundPool.autoPause();
		}

		@Override public void onStopped(PlaybackCallback playbackCallback) {
		}

		@Override public void onResume(PlaybackCallback playbackCallback) {
			soundPool.autoResume();
		}

		/**
		 * Cancels both tweens and releases the pool; like onDetached, it clears the enclosing
		 * scene's mainImageView.
		 */
		@Override public void onRelease() {
			if(moveAnimator != null) {
				moveAnimator.cancel();
			}

			if(exitAnimator != null) {
				exitAnimator.cancel();
			}

			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}

			mainImageView = null;
		}
	}

	/**
	 * Class that is responsible for the core game animation logic.
	 */
	private abstract class AnimationBase implements SpriteBase {
		public abstract void onStart();

		public abstract void onRelease();

		/**
		 * Puts the view on a hardware layer for the tween. At the end it finishes the view's
		 * animation, drops the layer and passes type to onFrameChanged. Both steps are skipped
		 * once isDestroyed() is true.
		 */
		private AnimatorListenerAdapter createEndListener(final int type, final View view) {
			return new AnimatorListenerAdapter() {
				@Override public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);

					if(!isDestroyed()) {
						GameUtils.finishViewAnimation(view);
						GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, view);
						onAnimationEvent(type);
					}
				}

				@Override public void onAnimationStart(Animator animation) {
					if(!isDestroyed()) {
						GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, view);
					}
				}
			};
		}

		/**
		 * Animates translationX from its current value to finalPosition - left - (width -
		 * viewWidth) + advanceWithX over 500 ms, with no delay. Example: left 100, finalPosition
		 * 100, width and viewWidth both 300, advance 40 gives 40. When isDestroyed() is true the set comes
		 * back empty and without a listener, so no stage is reported.
		 */
		public AnimatorSet createSlideAnimation(final int type, final View view, float finalPosition, int viewWidth,
				int advanceWithX) {
			AnimatorSet set = new AnimatorSet();

			if(!isDestroyed()) {
				int size = view.getWidth();
				float finalXPos = finalPosition - view.getLeft() - (size - viewWidth) + advanceWithX;
				set.play(ObjectAnimator.ofFloat(view, "translationX", finalXPos));
				set.setDuration(500);
				set.addListener(new AnimatorListenerAdapter() {
					@Override public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);

						if(!isDestroyed()) {
							GameUtils.finishViewAnimation(view);
							GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, view);
							onAnimationEvent(type);
						}
					}

					@Override public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						if(!isDestroyed()) {
							GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, view);
						}
					}
				});
			}

			return set;
		}

		/**
		 * Same target formula as createSlideAnimation, but uses the shared end listener.
		 */
		public AnimatorSet createSlideInAnimation(final int type, final View view, float finalPosition, int viewWidth,
				int advanceWithX) {
			AnimatorSet set = new AnimatorSet();

			if(!isDestroyed()) {
				int size = view.getWidth();
				float[] location = new float[2];
				location[0] = view.getLeft();
				location[1] = view.getTop();
				float currentPosX = location[0];
				float finalXPos = finalPosition - currentPosX - (size - viewWidth) + advanceWithX;
				ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", finalXPos);
				set.play(animator);
				set.setDuration(500);
				set.addListener(createEndListener(type, view));
			}

			return set;
		}

		/**
		 * Unlike the slides above, animates translationX between two given absolute values and
		 * waits 700 ms before its 500 ms run.
		 */
		public AnimatorSet createDelayedSlide(final int stageB, final View mainImageView, float dstX,
				float startX) {
			AnimatorSet set = new AnimatorSet();

			if(!isDestroyed()) {
				set.play(ObjectAnimator.ofFloat(mainImageView, "translationX", startX, dstX));
				set.setStartDelay(700);
				set.setDuration(500);
				set.addListener(createEndListener(stageB, mainImageView));
			}

			return set;
		}


		/**
		 * Moves translation from (startX,startY) to p while scaling both axes from 1 to scale, all
		 * together, after a 700 ms delay and over 500 ms; p needs at least two entries.
		 */
		public AnimatorSet createScaleAnimation(final int typeId, final View mainImageView, float[] p,
				float startX, float startY, float scale) {
			AnimatorSet set = new AnimatorSet();

			if(!isDestroyed()) {
				set.play(ObjectAnimator.ofFloat(mainImageView, "translationX", startX, p[0]))
						.with(ObjectAnimator.ofFloat(mainImageView, "translationY", startY, p[1]))
						.with(ObjectAnimator.ofFloat(mainImageView, "scaleX", 1, scale))
						.with(ObjectAnimator.ofFloat(mainImageView, "scaleY", 1, scale));

				set.setStartDelay(700);
				set.setDuration(500);
				set.addListener(createEndListener(typeId, mainImageView));
			}

			return set;
		}

		/**
		 * Rounds the view's layout centre to whole pixels and returns the translation that places
		 * it at half the screen's long and short sides. The offsets add the current translation
		 * because the result is absolute. Example: long side 1920, left 200, width 400 gives
		 * centre 400 and a result of 960 - 400 + 0 = 560.
		 */
		protected float[] computeCenterOffset(View view, float xOffset, float yOffset) {
			float w = view.getWidth();
			float h = view.getHeight();
			float l = view.getLeft();
			float t = view.getTop();
			int x = (int) (l + w / 2f + 0.5f);
			int y = (int) (t + h / 2f + 0.5f);
			return new float[] {
					GameUtils.screenLongSide / 2f - x + xOffset,
					GameUtils.screenShortSide / 2f - y + yOffset
			};
		}
	}

	/**
	 * One-shot trigger driven by an outside tick: after enable(), each tick counts as about 33 ms,
	 * and fire() runs once the total reaches delay, after which it disables itself.
	 */
	private static abstract class FrameCounter {
		/**
		 * Never reset, so once an action has fired, re-enabling it makes it fire on its next tick.
		 */
		private AtomicInteger counter;
		private int delay;
		private boolean enabled = false;

		public FrameCounter() {
			counter = new AtomicInteger(0);
		}

		public void setDelay(int delay) {
			this.delay = delay;
		}

		public void enable() {
			enabled = true;
		}

		public void disable() {
			enabled = false;
		}

		public abstract void fire();

		/**
		 * Example: a delay of 100 fires on the fourth enabled tick (4 × 33 = 132); a delay of 0 or
		 * less fires on the first. Ticks while disabled are not counted, because && skips the
		 * increment.
		 */
		public void tick() {
			// each tick counts as about 33 ms
			if(enabled && counter.incrementAndGet() * 33 >= delay) {
				disable();
				fire();
			}
		}
	}

	/**
	 * Game view that, once placeAt marks its model vanishing, spins, shrinks and fades a little on
	 * every animation step until hidden. mode picks the style, and the offsets are converted to
	 * pixels once, at construction.
	 */
	private class AnimatedMonsterView extends GameImageView {
		private final int offsetX;
		private final int offsetY;
		private final int mode;

		public AnimatedMonsterView(Context context, int offsetX, int offsetY, int mode) {
			super(context);
			this.mode = mode;
			// Hardware layer from construction until onRelease drops it.
			GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, this);
			this.offsetX = GameUtils.toWidthPx(offsetX);
			this.offsetY = GameUtils.toHeightPx(offsetY);
		}

		@Override public void onBeforeRender() {
			super.onBeforeRender();

			PuzzleState model = getCurrentModelInUse();

			if(model.isVanishing()) {
				// Each step turns 8° back, scales by 0.94 and lowers alpha by 0.03. From alpha 1
				// this takes roughly 35 steps before alpha is set to 0 and vanishing stops.
				if (mode == 1) {
					setRotation(getRotation() - 8f);
					setScaleX(getScaleX() * 0.94f);
					setScaleY(getScaleY() * 0.94f);
					if (getAlpha() > 0) {
						setAlpha(getAlpha() - 0.03f);
					} else {
						setAlpha(0);
						model.setVanishing(false);
					}
				} else if (mode == 2 || mode == 3) {
					setRotation(getRotation() - 15f);
					float scale = getScaleX();

					if (getWidth() * scale > 1) {
						setScaleX(scale * 0.9f);
						setScaleY(getScaleY() * 0.9f);
						setAlpha(getAlpha() - 0.01f);
					} else {
						setAlpha(0);
						model.setVanishing(false);
					}
				}
			}
		}

		@Override public void onAfterRender(long ticks) {
			super.onAfterRender(ticks);
		}

		/**
		 * Drops the hardware layer before the superclass resets.
		 */
		@Override public void onRelease() {
			GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, this);
			super.onRelease();
		}

		/**
		 * Resets rotation, scale and alpha, rewinds, then positions the view and starts vanishing.
		 * x is centred on the given point: x 500, width 100, offsetX 10 gives 500 - 50 + 10 + 0.5,
		 * truncated to 460. y adds half the current getTop() and offsetY.
		 */
		public void placeAt(int x, int y) {
			setRotation(0);
			setScaleX(1);
			setScaleY(1);
			setAlpha(1);
			PuzzleState model = getCurrentModelInUse();
			resetAnimation();
			x = (int) (x - getWidth() / 2f + offsetX + 0.5f);
			y = (int) (y + getTop() / 2f + offsetY + 0.5f);
			setX(x);
			setY(y);
			model.setVanishing(true);
		}
	}
}
