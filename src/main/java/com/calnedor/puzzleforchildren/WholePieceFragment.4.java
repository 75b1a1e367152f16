/*
 * Builds and runs a reward scene: six frame-animated balloons rise over a background that darkens,
 * with sound effects and background music. RewardFallController builds its views and loads sounds
 * in its constructor, and start() attaches them and starts two timers. At 1300 ms the music starts
 * and the balloons appear and begin to move; at 9500 ms the background fades out and
 * showCompleteImage() runs. Once the background's alpha reaches 0, pieces become draggable.
 * SwayPattern and SpinEffect steer a balloon's heading through the shared PuzzleState state
 * codes, and audio is freed separately from views through releaseAudio().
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
import com.calnedor.puzzleforchildren.GameListener;
import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.ViewBoundsListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WholePieceFragment extends BaseFragment implements FocusStateTracker.FocusListener,
		ProductCallback, SelectionListener, PuzzleEventListener {
	private GameLoopThread overlayManager;
	private FrameLayout rootLayout;
	private GlobalTouchController.ViewListTouchController touchController;
	private int[] indexes;
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that constructs the
	 * fragment; the balloon alpha changes are posted through it.
	 */
	private Handler handler = new Handler();

	private class BubbleAnchor extends BubbleBase {
		/**
		 * Uses a width of 0 and a height of -106; the overloaded constructor lets a balloon pass
		 * its own offset instead.
		 */
		public BubbleAnchor(Context ctx, int id) {
			this(ctx, id, 0, -106);
		}

		public BubbleAnchor(Context ctx, int id, int w, int h) {
			super(ctx, id, w, h);
		}
	}

	/**
	 * Acts only in model states 104 and 105 and leaves every other state to other code.
	 */
	private class SpinEffect {
		protected float baseRotation;
		protected float startRotation;
		private int amplitude;
		private boolean active;
		private boolean firstFrame;

		public SpinEffect(int amplitude) {
			this.amplitude = amplitude;
			active = true;
			firstFrame = true;
		}

		/**
		 * On the first qualifying frame both rotation fields take the view's current rotation.
		 * After that, each call adds amplitude to baseRotation and sets the heading to 220 in
		 * state 104 or 320 in state 105. Calls made while the model is not running change nothing
		 * and do not use up the first frame.
		 */
		public void applyRotation(View v, PuzzleState model) {
			if (active && model.isRunning()) {
				int state = model.state.get();

				if (state == 104 || state == 105) {
					if (firstFrame) {
						baseRotation = startRotation = v.getRotation();
						firstFrame = false;
					}

					baseRotation += (float) amplitude;
					model.setAngle(state == 104 ? 220.0 : 320.0);
				}
			}
		}
	}

	/**
	 * Swings the heading either side of 90 degrees by swingAngle. It switches sides every period
	 * calls, using state 103 for the right-of-90 swing and 102 for the left-of-90 swing.
	 */
	private class SwayPattern {
		private final int maxAngle;
		private final int swingAngle;
		private final int period;
		private int counter;
		private boolean enabled;

		public SwayPattern(int swingAngle, int period) {
			this.maxAngle = 90;
			this.swingAngle = swingAngle;
			this.period = period;
			counter = 0;
			enabled = true;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * Example with SwayPattern(7, 25) and a model starting in state 100. The first call sets
		 * angle 97 and state 103, and counter becomes 1. The next 24 calls only step the counter
		 * until it wraps to 0 at 25. The following call sets angle 83 and state 102, and the cycle
		 * repeats.
		 */
		public void advance(PuzzleState mm) {
			if (enabled && mm.isRunning()) {
				int state = mm.state.get();

				// If the state is put back to 100 mid-cycle, the heading is held at 90 and the
				// counter stops advancing. The swing then stays frozen until the state changes or
				// the counter is already 0.
				if (state == 100 && counter != 0) {
					if (mm.getAngle() != 90.0) {
						mm.setAngle(90.0);
					}
				} else {
					if (counter == 0 && (state == 102 || state == 100)) {
						mm.setAngle(swingAngle + 90);
						mm.state.set(103);
					} else if (counter == 0) {
						mm.setAngle(90 - swingAngle);
						mm.state.set(102);
					}
					// The counter wraps at period, so the angle is written only on the call where
					// counter is 0; the calls in between keep the last heading.
					if (++counter == period) {
						counter = 0;
					}
				}
			}
		}
	}

	private abstract class RewardAnimation {
		public abstract void release();

		public abstract void start();
	}

	// Reward scene of rising balloons with music and sound effects.
	private class RewardFallController extends RewardAnimation implements ToggleListener, GameListener {
		/**
		 * Holds balloon5, balloon6, balloon2, balloon4, balloon1, balloon3 in that order. Index 0
		 * is the one onSequenceEnd watches.
		 */
		private PieceImageView[] balloons;
		private SoundPool balloonSounds;
		/**
		 * Maps each raw resource id to the sound id SoundPool returned for it; lookups in the pop
		 * callbacks go through this map.
		 */
		private SparseIntArray toneEntries;
		private MediaPlayer bgm;
		/**
		 * True only between the delayed music start and playback completion. Pause and resume read
		 * it so a finished track is not restarted.
		 */
		private AtomicBoolean bgmActive;
		private GameImageView root;
		private FrameLayout balloonClip;
		private ImageView balloonsContainer;
		private final BalloonListener balloonListener;
		private FrameCounter rewardTimer;
		private final FrameCounter langTimer;

		public RewardFallController(FrameLayout balloonClip) {
			super();
			// The music player must exist first, because langTimer and the pause and resume
			// handlers use bgm and bgmActive.
			createMusicPlayer();
			this.balloonClip = balloonClip;
			balloonsContainer = new ImageView(getActivity());
			// Both sizes are -1, which is MATCH_PARENT, so this empty view covers the whole clip.
			// start() adds it last, so it sits above the balloons and receives their touches for
			// BalloonListener.
			FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-1,
					-1);
			balloonsContainer.setBackgroundResource(0);
			balloonsContainer.setLayoutParams(fp);
			// The balloons must be created before BalloonListener, which is handed the finished
			// array.
			createBalloons();
			balloonListener = new BalloonListener(balloons);
			balloonsContainer.setOnTouchListener(balloonListener);
			loadSound(R.raw.bubble_pop_3, R.raw.rewardfall_happy_hero_0,
					R.raw.rewardfall_falling_fear_moan_real,
					R.raw.rewardfall_chipmunk_laughing_at_2,
					R.raw.rewardfall_joke_funny_laughter_real,
					R.raw.rewardfall_fear_male_voices_1,
					R.raw.rewardfall_happy_hero_3_real,
					R.raw.reward_jippie);

			// After 9500 ms, restarts the background model so it fades from 0.7 to 0 over 1000 ms.
			// When it reaches 0, onModelChanged enables dragging.
			rewardTimer = new FrameCounter() {
				@Override
				public void onThreshold() {
					if (isDestroyed()) {
						return;
					}

					if (root != null) {
						PuzzleState mm = root.getCurrentModelInUse();
						mm.setAlphaAnimating(false);
						mm.reset();
						mm.setAlphaRange(0.7f, 0.0f);
						mm.setAlphaDuration(1000);
						mm.setAlphaAnimating(true);
						showCompleteImage();
					}
				}
			};
			rewardTimer.setThreshold(9500);
			// Fires 1300 ms after start(). Balloons stay invisible and still until then, because
			// createBalloon leaves moving and frame animation off and start() sets their alpha to
			// 0.
			langTimer = new FrameCounter() {
				@Override
				public void onThreshold() {
					if (isDestroyed()) {
						return;
					}

					if (balloons != null) {
						bgm.start();
						bgmActive.set(true);

						for (final PieceImageView b : balloons) {
							PuzzleState mm = b.getCurrentModelInUse();
							mm.setMoving(true);
							mm.setPlaying(true);

							WholePieceFragment.this.handler.post(new Runnable() {
								@Override
								public void run() {
									if (!isDestroyed()) {
										b.setAlpha(1.0f);
									}
								}
							});
						}
					}
				}
			};
			langTimer.setThreshold(760 + 540);
		}

		/**
		 * Duplicate ids are collapsed through the set, so each sound loads once and the pool is
		 * sized to the distinct count. With the eight ids passed here the pool holds eight
		 * streams.
		 */
		private void loadSound(int... begin) {
			Set<Integer> soundKeys = new HashSet<Integer>();

			for (int key : begin) {
				soundKeys.add(key);
			}

			toneEntries = new SparseIntArray();
			balloonSounds = GameUtils.createSoundPool(soundKeys.size());

			for (int key : soundKeys) {
				toneEntries.put(key, balloonSounds.load(getActivity(), key, 1));
			}
		}

		private PieceImageView createBalloon5() {
			int[] frames = { R.drawable.reward_balloon5_00,
					R.drawable.reward_balloon5_01,
					R.drawable.reward_balloon5_02,
					R.drawable.reward_balloon5_03,
					R.drawable.reward_balloon5_04,
					R.drawable.reward_balloon5_05,
					R.drawable.reward_balloon5_06 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			int[] popFrames = { 4, 5, 4, 5, 6, 5 };

			// Arguments run height, width, x, y in design pixels, then frames, frame sequence,
			// start frame, frame rate, speed, sway, anchor, pop frames and pop frame rate. Each
			// balloon differs only in these values and its pop sound.
			return createBalloon(630, 367, 5, 495, frames, frameSequence, 0,
					15, 4f, new SwayPattern(7, 25), new BubbleAnchor(
							getActivity(), 1), popFrames, 3,
					new PopCallback() {
						@Override
						public void onPop() {
							GameUtils.playSound(
									balloonSounds,
									toneEntries
											.get(R.raw.rewardfall_fear_male_voices_1));
						}
					});
		}

		private PieceImageView createBalloon2() {
			int[] frames = { R.drawable.reward_balloon2_00,
					R.drawable.reward_balloon2_01,
					R.drawable.reward_balloon2_02,
					R.drawable.reward_balloon2_03,
					R.drawable.reward_balloon2_04,
					R.drawable.reward_balloon2_05 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			// This balloon has only six drawables (indices 0 to 5), so its pop sequence is shorter
			// and stays within range.
			int[] popFrames = { 4, 5, 4, 5 };

			return createBalloon(624, 268, 838, 488, frames, frameSequence,
					0, 14, 3.6f, new SwayPattern(8, 10), new BubbleAnchor(
							getActivity(), 1), popFrames, 3,
					new PopCallback() {
						@Override
						public void onPop() {
							GameUtils.playSound(
									balloonSounds,
									toneEntries
											.get(R.raw.rewardfall_joke_funny_laughter_real));
						}
					});
		}

		private PieceImageView createBalloon3() {
			int[] frames = { R.drawable.reward_balloon3_00,
					R.drawable.reward_balloon3_01,
					R.drawable.reward_balloon3_02,
					R.drawable.reward_balloon3_03,
					R.drawable.reward_balloon3_04,
					R.drawable.reward_balloon3_05,
					R.drawable.reward_balloon3_06 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			int[] popFrames = { 4, 5, 4, 5, 6, 5 };

			return createBalloon(603, 333, 790, 1219, frames, frameSequence,
					0, 14, 4f, new SwayPattern(9, 13), new BubbleAnchor(
							getActivity(), 1, 0, (int) (603 / 5.0f + 0.5f)),
					popFrames, 3, new PopCallback() {
						@Override
						public void onPop() {
							GameUtils.playSound(
									balloonSounds,
									toneEntries
											.get(R.raw.rewardfall_happy_hero_3_real));
						}
					});
		}

		private PieceImageView createBalloon4() {
			int[] frames = { R.drawable.reward_balloon4_00,
					R.drawable.reward_balloon4_01,
					R.drawable.reward_balloon4_02,
					R.drawable.reward_balloon4_03,
					R.drawable.reward_balloon4_04,
					R.drawable.reward_balloon4_05,
					R.drawable.reward_balloon4_06 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			int[] popFrames = { 4, 5, 4, 5, 6, 5 };

			return createBalloon(577, 371, 9, 1171, frames, frameSequence,
					0, 13, 3.8f, new SwayPattern(4, 12), new BubbleAnchor(
							getActivity(), 1, 0, 0), popFrames, 3,
					new PopCallback() {
						@Override
						public void onPop() {
							GameUtils.playSound(
									balloonSounds,
									toneEntries
											.get(R.raw.rewardfall_falling_fear_moan_real));
						}
					});
		}

		private PieceImageView createBalloon6() {
			int[] frames = { R.drawable.reward_balloon6_00,
					R.drawable.reward_balloon6_01,
					R.drawable.reward_balloon6_02,
					R.drawable.reward_balloon6_03,
					R.drawable.reward_balloon6_04,
					R.drawable.reward_balloon6_05 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			// With six drawables the pop frames are shifted down to 3, 4 and 5 so they stay within
			// this balloon's frame array.
			int[] popFrames = { 3, 4, 3, 4, 5, 4 };

			return createBalloon(614, 262, 457, 553, frames, frameSequence,
					0, 18, 3.8f, new SwayPattern(9, 27), new BubbleAnchor(
							getActivity(), 1, 0, (int) (614 / 5.0f + 0.5f)),
					popFrames, 3, new PopCallback() {
						@Override
						public void onPop() {
							GameUtils.playSound(
									balloonSounds,
									toneEntries
											.get(R.raw.rewardfall_happy_hero_0));
						}
					});
		}

		private PieceImageView createBalloon1() {
			int[] frames = { R.drawable.reward_balloon1_00,
					R.drawable.reward_balloon1_01,
					R.drawable.reward_balloon1_02,
					R.drawable.reward_balloon1_03,
					R.drawable.reward_balloon1_04,
					R.drawable.reward_balloon1_05,
					R.drawable.reward_balloon1_06 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			int[] popFrames = { 6, 5, 6, 5, 4, 5 };

			return createBalloon(526, 325, 400, 1233, frames, frameSequence,
					0, 14, 3.8f, new SwayPattern(4, 12), new BubbleAnchor(
							getActivity(), 1), popFrames, 3,
					new PopCallback() {
						@Override
						public void onPop() {
							GameUtils
									.playSound(balloonSounds,
											toneEntries.get(
													R.raw.rewardfall_chipmunk_laughing_at_2));
						}
					});
		}

		private void addBackgroundLayer() {
			PuzzleState model = new PuzzleState();
			// Fades the background in from 0 to 0.7 over 1000 ms after a 400 ms delay. rewardTimer
			// later fades it back out from 0.7.
			model.setAlphaRange(0f, 0.7f);
			model.setAlphaDuration(1000);
			model.setAlphaDelay(400);
			model.setAlphaAnimating(true);

			root = new GameImageView(getActivity());
			root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1,
					Gravity.TOP | Gravity.START));
			root.setModels(model);
			root.setAnimationListener(this);
			root.setAlpha(0f);

			GameUtils.applyBackground(
					root,
					GameUtils.loadScaledDrawable(getResources(),
							R.drawable.reward_background_black));
			// Inserted at index 0 so the background draws beneath every balloon, anchor and the
			// touch layer already in the clip.
			balloonClip.addView(root, 0);
			GameUtils.setHardwareLayer(2, root);
		}

		private void createBalloons() {
			balloons = new PieceImageView[] { createBalloon5(),
					createBalloon6(), createBalloon2(), createBalloon4(),
					createBalloon1(), createBalloon3() };
		}

		// height and width are in design pixels; the width is scaled along with the height
		private PieceImageView createBalloon(int height, int width, int x, int y,
				int[] frames, int[] frameSequence, int startFrame,
				int frameRate, float speed, SwayPattern swayPattern,
				BubbleBase bubbleAnchor, int[] popFrames, int popFrameRate,
				final PopCallback popCallback) {
			int calculatedHeight = GameUtils.toScaledHeight(height);
			// Only the height is scaled to the screen; the width keeps the design aspect ratio
			// relative to it.
			int calculatedWidth = GameUtils.scaleValue(calculatedHeight, height, width);

			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
					calculatedWidth, calculatedHeight, Gravity.TOP
							| Gravity.START);

			final PieceImageView pieceImageView = new PieceImageView(
					getActivity(), 1);

			pieceImageView.setLayoutParams(layout);
			pieceImageView.setX(GameUtils.toWidthPx(x));
			pieceImageView.setY(GameUtils.toHeightPx(y));

			PuzzleState model = new PuzzleState();

			model.setLooping(true);
			model.setFrames(frames);
			model.setFrameSequence(frameSequence);

			model.setPlaying(false);
			model.setMoving(false);
			model.setFrameDelayFromCount(frameRate);
			model.setStartFrame(startFrame);
			// Starts heading 90 in state 100, the initial state that SwayPattern turns into its
			// first swing.
			model.setVelocity(speed, 90.0);
			model.state.set(100);

			pieceImageView.setModels(model);
			pieceImageView.setAnimationListener(this);
			// A top limit of minus the balloon's own height lets it rise fully out of view before
			// it reaches the limit.
			pieceImageView.setMaxY(-calculatedHeight);
			pieceImageView.setMinY(GameUtils.screenShortSide);
			pieceImageView.setFrameIndexes(popFrames);
			pieceImageView.setStartFrame(popFrameRate);
			pieceImageView.setSwayPattern(swayPattern);
			pieceImageView.setToggleListener(this);
			pieceImageView.setBurst(bubbleAnchor);

			pieceImageView
					.setBoundsListener(new ViewBoundsListener() {
						@Override
						public void onBoundsComputed(View view, Rect rect) {
							if (isDestroyed()) {
								return;
							}
							pieceImageView.setActive(false);

							PuzzleState model = pieceImageView
									.getCurrentModelInUse();
							model.setPlaying(false);
							model.setMoving(false);
							pieceImageView.startReturn();

							BubbleBase burst = pieceImageView.getBurst();

							if (burst != null) {
								burst.positionAt(rect);
								GameUtils.playSound(
										balloonSounds,
										toneEntries
												.get(R.raw.bubble_pop_3));
							}

							if (popCallback != null) {
								popCallback.onPop();
							}
						}
					});
			bubbleAnchor.setToggleListener(this);

			balloonClip.addView(pieceImageView);
			// Added after its balloon, so the anchor draws above it inside the clip.
			balloonClip.addView(bubbleAnchor);

			return pieceImageView;
		}

		private void createMusicPlayer() {
			bgm = MediaPlayer.create(getActivity(),
					R.raw.start_song_short);
			// The listener is set before bgmActive exists; this works because completion can only
			// fire after langTimer has started playback.
			bgm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (!isDestroyed()) {
						bgmActive.set(false);
					}
				}
			});
			bgmActive = new AtomicBoolean(false);
		}

		@Override
		public void release() {
			if (root != null) {
				GameUtils.setHardwareLayer(0, root);
				root = null;
			}

			if (toneEntries != null) {
				toneEntries.clear();
				toneEntries = null;
			}

			rewardTimer = null;
			balloonsContainer = null;
			balloons = null;
			balloonClip = null;
		}

		@Override
		public void onToggled(boolean z) {
		}

		@Override
		public void start() {
			// The order matters: the background must exist before it is registered as an overlay.
			// balloonClip must join rootLayout before the touch layer goes on top of it.
			addBackgroundLayer();
			rootLayout.addView(balloonClip);
			balloonClip.addView(balloonsContainer);
			touchController.addTouchableView(balloonsContainer, true);
			overlayManager.addCallback(root);
			for (PieceImageView b : balloons) {
				b.setAlpha(0.0f);
				overlayManager.addCallback(b);
				overlayManager.addCallback(b.getBurst());
			}
			rewardTimer.start();
			langTimer.start();
			GameUtils.playSound(balloonSounds,
					toneEntries.get(R.raw.reward_jippie));
		}

		@Override
		public void onStopped(PlaybackCallback o) {
		}

		@Override
		public void onDestroy(PlaybackCallback control) {
			if (balloonSounds != null) {
				balloonSounds.release();
				balloonSounds = null;
			}

			if (bgm != null) {
				// reset() runs before release() so that a playing or paused track is stopped
				// first.
				bgm.reset();
				bgm.release();
				bgm = null;
			}
		}

		@Override
		public void onAnimationEvent(PlaybackCallback o, int historyDepth,
				GameImageView.AnimationEventType t) {
			if (isDestroyed()) {
				return;
			}
			View background = root;
			// Reacts only to the background's own alpha events, and only when the alpha is exactly
			// 0. That happens at the end of the fade-out, not at the start of the fade-in, because
			// the view only reaches 0 when fading out.
			if (background != null && o == background
					&& t == GameImageView.AnimationEventType.ALPHA
					&& background.getAlpha() == 0.0f) {
				setPiecesDraggable(true);
			}
		}

		@Override
		public void onFrameChanged(PlaybackCallback o) {
			// Only the first balloon's sequence end cancels the pending timers; the other balloons
			// ending have no effect here.
			if (o == balloons[0]) {
				rewardTimer.tick();
				langTimer.tick();
			}
		}

		@Override
		public void onPause(PlaybackCallback o) {
			// Assumes releaseAudio() has not run yet, since it dereferences balloonSounds and
			// bgmActive directly.
			balloonSounds.autoPause();

			if (bgmActive.get()) {
				bgm.pause();
			}
		}

		@Override
		public void onPieceEvent(PlaybackCallback v) {
		}

		@Override
		public void onResume(PlaybackCallback o) {
			// Music resumes only when bgmActive shows it had started and had not yet finished.
			balloonSounds.autoResume();

			if (bgmActive.get()) {
				bgm.start();
			}
		}
	}
}
