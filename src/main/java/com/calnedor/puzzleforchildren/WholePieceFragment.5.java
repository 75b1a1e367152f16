/*
 * Runs a balloon-popping reward stage inside a puzzle fragment. BalloonLevel builds fifteen
 * drifting balloons, a reward image, a full-screen touch overlay, a pop sound and a music track,
 * and start() attaches them to rootLayout, the GameLoopThread overlay and the touch controller.
 * Two timers drive the stage: at 700 ms the balloons appear, become interactive and the music
 * starts; at 7700 ms the reward image animates again and showCompleteImage is called. When a
 * balloon's bounds callback fires, the balloon hides, its burst anchor is placed there and the pop
 * plays. SwayPattern and SpinEffect steer each PuzzleState's angle and frame on every tick, and
 * playback callbacks pause, resume or free the sounds.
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

public class WholePieceFragment extends BaseFragment implements FocusStateTracker.FocusListener,
		ProductCallback, SelectionListener, PuzzleEventListener{
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so work
	 * posted to it runs on that thread.
	 */
	private Handler handler = new Handler();
	private int[] balloonColors;
	private FrameLayout rootLayout;
	private GameLoopThread overlay;
	private GlobalTouchController.ViewListTouchController touchController;
	
	/**
	 * A stage's start() adds its views and timers, and release() drops the references that start()
	 * and its constructor set up.
	 */
	private abstract class RewardStage{

		public abstract void start();
		
		public abstract void release();
	}
	
	private class BalloonAnchor extends BubbleBase{

		/**
		 * Uses the fixed default offsets (0, -106) for the burst anchor.
		 */
		public BalloonAnchor(Context context, int delay) {
			this(context, delay, 0, -106);
		}
		
		public BalloonAnchor(Context context, int delay, int xOffset, int yOfset) {
			super(context, delay, xOffset, yOfset);
		}
	}
	
	/**
	 * Reacts only to frames 104 and 105, changing the model's angle and keeping a running rotation
	 * total.
	 */
	private class SpinEffect{
		
		private boolean active;
		private boolean firstFrame;
		private int amplitude;
		protected float baseRotation;
		protected float startRotation;
		
		public SpinEffect(int amplitude){
			this.amplitude = amplitude;
			active = true;
			firstFrame = true;
		}
		
		/**
		 * On frame 104 the angle is set to 220 and on frame 105 to 320; any other frame, or an
		 * inactive effect or model, leaves everything unchanged.
		 */
		public void applyRotation(View view, PuzzleState animModel){
			
			if(active == true && animModel.isRunning() == true){
				final int frame = animModel.state.get();
				if(frame == 104 || frame == 105){
					// The view's rotation is read once, on the first matching frame, and becomes
					// the starting value for both rotation fields.
					if(firstFrame == true){
						baseRotation = startRotation = view.getRotation();
						firstFrame = false;
					}
					// Grows by amplitude on every matching tick, so with amplitude 5 three ticks
					// take a starting 0 to 15.
					baseRotation += amplitude;
					animModel.setAngle(frame == 104 ? 220 : 320);
				}
			}
		}
	}
	
	/** Tilts the heading to either side of straight up, switching sides once every period ticks. */
	private class SwayPattern{
		
		private final int maxAngle = 90;
		private int swingAngle;
		private int period;
		private int counter;
		private boolean enabled;
		
		/**
		 * thetaOffset is the tilt in degrees on each side of 90, so SwayPattern(7, 25) alternates
		 * between angles 97 and 83.
		 */
		public SwayPattern(int thetaOffset, int period){
			this.swingAngle = thetaOffset;
			this.period = period;
			this.counter = 0;
			this.enabled = true;
		}
		
		public void setEnabled(boolean enabled){
			this.enabled = enabled;
		}
		
		public void advance(PuzzleState animModel){			
			if(enabled == true && animModel.isRunning() == true){
				final int frame = animModel.state.get();
				// Frame 100 with a nonzero counter means the frame was set back to 100 partway
				// through a period, and the heading is then pinned at straight up.
				final boolean isBursting = frame == 100 && counter != 0;
				if(isBursting == true){
					if(animModel.getAngle() != maxAngle){
						animModel.setAngle(maxAngle);
					}
				}else{
					
					// A new side is chosen only at the start of a period: frames 100 and 102 turn
					// to maxAngle + swingAngle and frame 103, and any other frame turns to
					// maxAngle - swingAngle and frame 102. So the first tick after frame 100 gives
					// 97 and 103, and the next period gives 83 and 102.
					if(counter == 0){
						if(frame == 102 || frame == 100){
							animModel.setAngle(maxAngle + swingAngle);
							animModel.state.set(103);
						}else{
							animModel.setAngle(maxAngle - swingAngle);
							animModel.state.set(102);
						}
					}
					
					counter++;
					
					// With SwayPattern(7, 25), counter runs 1 to 25, resets, and the following
					// tick switches sides. With a period of 0 the counter passes zero after the
					// first tick and does not meet the period, so the first side chosen is kept.
					if(counter == period){
						counter = 0;
					}
				}
			}	
		}
	}
		
	/**
	 * Also acts as the animation listener for every balloon, burst anchor and the reward, and as a
	 * ToggleListener that ignores toggles.
	 */
	private class BalloonLevel extends RewardStage implements GameListener, ToggleListener{
				
		private FrameLayout container;
		private GameImageView reward;
		private AnimatedImageView[] balloons;
		private ImageView touchOverlay;
		private FrameCounter startTimer;
		private FrameCounter endTimer;
		private BalloonTouchListener touchListener;
		private SoundPool popSounds;	
		private SparseIntArray popSoundIds;
		private AtomicBoolean musicIsOn;
		private MediaPlayer music;

		public BalloonLevel(final FrameLayout container){
			super();
			// The music and its flag must exist before any timer or playback callback uses them.
			initMusic();
			this.container = container;
			touchOverlay = new ImageView(getContext());
			FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			touchOverlay.setBackgroundResource(0);
			touchOverlay.setLayoutParams(overlayParams);
			// Runs after container is assigned, because createBalloon adds each balloon and its
			// anchor to container.
			createBalloons();
			touchListener = new BalloonTouchListener(balloons);
			touchOverlay.setOnTouchListener(touchListener);
			loadPopSounds(R.raw.bubble_pop_3);
			// Restarts the reward model with a new offset of (.7, 0) and a 1000 ms duration. The
			// model is switched off during reset and setup and then back on. The guards skip the
			// work once the fragment is destroyed or release() has cleared reward.
			endTimer = new FrameCounter(){
				@Override
				public void onThreshold() {
					if(isDestroyed() == false && reward != null){
						PuzzleState animModel = reward.getCurrentModelInUse();
						animModel.setAlphaAnimating(false);
						animModel.reset();
						animModel.setAlphaRange(.7f, 0);
						animModel.setAlphaDuration(1000);
						animModel.setAlphaAnimating(true);
						showCompleteImage();
					}
				}
			};
			// The delays count from when the timers are started in start(): 7700 ms for the end
			// and 700 ms for the balloons.
			endTimer.setThreshold(7700);
			// Makes every balloon interactive and auto-starting at the same moment and marks the
			// music as playing, so onPause and onResume know to act on it.
			startTimer = new FrameCounter(){

				@Override
				public void onThreshold() {
					if(isDestroyed() == false && balloons != null){
						music.start();
						musicIsOn.set(true);
						for(final AnimatedImageView balloon : balloons){
							final PuzzleState animModel = balloon.getCurrentModelInUse(); 
							animModel.setMoving(true);
							animModel.setPlaying(true);
							// Alpha is set through the handler so the view change runs on the
							// handler's thread rather than the timer's, and it is checked again in
							// case the fragment is destroyed in between.
							handler.post(new Runnable(){
								@Override
								public void run() {
									if(isDestroyed() == false){
										balloon.setAlpha(1);
									}
								}
							});
						}
					}
				}
			};
			startTimer.setThreshold(700);
		}

		/**
		 * The reward goes in first at index 0 of container and the touch overlay last, so the
		 * overlay sits above the balloons and gets every touch. The balloons start invisible until
		 * startTimer shows them.
		 */
		@Override
		public void start() {
			addRewardView();						
			rootLayout.addView(container);
			container.addView(touchOverlay);
			overlay.addCallback(reward);
			// Registers the overlay with the shared touch controller, which lets
			// BalloonTouchListener see the fragment's touches.
			touchController.addTouchableView(touchOverlay, true);
			for(AnimatedImageView balloon : balloons){
				balloon.setAlpha(0);
				overlay.addCallback(balloon);
				overlay.addCallback(balloon.getBurst());
			}
			endTimer.start();
			startTimer.start();
		}

		/**
		 * Only drops view references and the pop-sound map. The SoundPool and MediaPlayer are
		 * freed in onDestroy instead.
		 */
		@Override
		public void release() {
			if(reward != null){
				// Undoes the hardware layer set in addRewardView before the reference is dropped.
				GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, reward);
				reward = null;
			}
			if(popSoundIds != null){
				popSoundIds.clear();
				popSoundIds = null;
			}
			endTimer = null;
			touchOverlay = null;
			balloons = null;
			container = null;
		}

		@Override
		public void onPieceEvent(PlaybackCallback source) {
			
		}

		/**
		 * autoPause pauses every active pop stream. The music is paused only while the flag says
		 * it is playing, so a finished track is not touched.
		 */
		@Override
		public void onPause(PlaybackCallback source) {
			popSounds.autoPause();
			if(musicIsOn.get()){
				music.pause();
			}
		}

		@Override
		public void onStopped(PlaybackCallback source) {
			
		}

		/**
		 * Pieces become draggable once the reward has faded fully to alpha 0; other sources and
		 * event types are ignored.
		 */
		@Override
		public void onAnimationEvent(PlaybackCallback source, int activationFrame, GameImageView.AnimationEventType event) {
			if(isDestroyed() == false && reward != null){
				if(source == reward && event == GameImageView.AnimationEventType.ALPHA){
					if(reward.getAlpha() == 0){
						setPiecesDraggable(true);
					}
				}
			}
		}

		/**
		 * Mirrors onPause, so the music restarts only if it was playing and had not finished.
		 */
		@Override
		public void onResume(PlaybackCallback source) {
			popSounds.autoResume();
			if(musicIsOn.get()){
				music.start();
			}
		}

		@Override
		public void onDestroy(PlaybackCallback source) {
			if(popSounds != null){
				popSounds.release();
				popSounds = null;
			}
			if(music != null){
				music.reset();
				music.release();
				music = null;
			}
		}		

		/**
		 * The reward starts fully transparent with a 400 ms start delay and a hardware layer.
		 * Index 0 keeps it behind the balloons that are already in container.
		 */
		private void addRewardView() {

			final PuzzleState reward_0 = new PuzzleState();
			reward_0.setAlphaRange(0, 0.7f);
			reward_0.setAlphaDuration(1000);
			reward_0.setAlphaDelay(400);
			reward_0.setAlphaAnimating(true);
			reward = new GameImageView(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.TOP | Gravity.START);
			reward.setLayoutParams(params);
			reward.setModels(reward_0);
			reward.setAnimationListener(this);
			reward.setAlpha(0f);
			GameUtils.applyBackground(reward,
					GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));
			container.addView(reward, 0);
			GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, reward);
		}

		private void createBalloons() {
			// Array order matters: onSequenceEnd only watches balloons[0], the left turquoise
			// balloon.
			balloons = new AnimatedImageView[]{
					createTurquoiseBalloonLeft(),
					createGreenBalloonTop(),
					createRedBalloonTop(),
					createLightBlueBalloonTop(),
					createYellowBalloonHigh(),
					createLightBlueBalloonLeft(),
					createPinkBalloonLeft(),
					createPurpleBalloon(),
					createGreenBalloonRight(),
					createYellowBalloonLow(),
					createPinkBalloonRight(),
					createTurquoiseBalloonRight(),
					createRedBalloonLow(),
					createLightBlueBalloonRight(),
					createTurquoiseBalloonLow(),
					
			};
		}	
	
		/**
		 * Every factory passes the design size, the design left and top positions, one frame, loop
		 * frame 0, delay 12, a top speed and a sway pattern. Only these numbers differ between the
		 * balloons.
		 */
		private AnimatedImageView createTurquoiseBalloonLeft(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					79, 574, 
					new int[]{R.drawable.balloon_turquoise_02},
					new int[]{0}, 
					12, 
					4.4f, 
					new SwayPattern(7, 25), 
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createTurquoiseBalloonRight(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					14, 1364, 
					new int[]{R.drawable.balloon_turquoise_02},
					new int[]{0}, 
					12, 
					5.8f, 
					new SwayPattern(10, 12), 
					bubble);
			return balloon;
		}
	
		private AnimatedImageView createTurquoiseBalloonLow(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					854, 1378, 
					new int[]{R.drawable.balloon_turquoise_02},
					new int[]{0}, 
					12, 
					6f, 
					new SwayPattern(18, 17), 
					bubble);
			return balloon;
		}

		private AnimatedImageView createYellowBalloonHigh(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					70, 844,
					new int[]{R.drawable.balloon_yellow_02},
					new int[]{0}, 
					12, 
					4.4f, 
					new SwayPattern(4, 12), 
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createYellowBalloonLow(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					550, 1164,
					new int[]{R.drawable.balloon_yellow_02},
					new int[]{0}, 
					12, 
					5.6f, 
					new SwayPattern(4, 12), 
					bubble);
			return balloon;
		}

		private AnimatedImageView createGreenBalloonTop(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(275, 258,
					327, 582,
					new int[]{R.drawable.balloon_green_02},
					new int[]{0}, 
					12,
					4.2f, 
					new SwayPattern(9, 27),
					bubble);
			return balloon;
		}
	
		private AnimatedImageView createGreenBalloonRight(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					337, 1154,
					new int[]{R.drawable.balloon_green_02},
					new int[]{0}, 
					12,
					4.8f, 
					new SwayPattern(10, 17),
					bubble);
			return balloon;
		}		
		
		private AnimatedImageView createLightBlueBalloonTop(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					863, 594,
					new int[]{R.drawable.balloon_lightblue_02},
					new int[]{0}, 
					12,
					4.8f, 
					new SwayPattern(12, 14),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createLightBlueBalloonLeft(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					359, 844,
					new int[]{R.drawable.balloon_lightblue_02},
					new int[]{0}, 
					12,
					4, 
					new SwayPattern(6, 0),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createLightBlueBalloonRight(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					739, 1354,
					new int[]{R.drawable.balloon_lightblue_02},
					new int[]{0}, 
					12,
					6.6f, 
					new SwayPattern(6, 0),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createPinkBalloonLeft(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					530, 814,
					new int[]{R.drawable.balloon_pink_02},
					new int[]{0}, 
					12,
					4.2f, 
					new SwayPattern(11, 2),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createPinkBalloonRight(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					759, 1154,
					new int[]{R.drawable.balloon_pink_02},
					new int[]{0}, 
					12,
					5.4f, 
					new SwayPattern(6, 5),
					bubble);
			return balloon;
		}		
		
		private AnimatedImageView createRedBalloonTop(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					590, 564,
					new int[]{R.drawable.balloon_red_02},
					new int[]{0}, 
					12,
					4.4f, 
					new SwayPattern(5, 0),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createRedBalloonLow(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					130, 1364,
					new int[]{R.drawable.balloon_red_02},
					new int[]{0}, 
					12,
					7.4f, 
					new SwayPattern(10, 17),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createPurpleBalloon(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					794, 824, 
					new int[]{R.drawable.balloon_purple_02},
					new int[]{0}, 
					12, 
					4.4f, 
					new SwayPattern(1, 0), 
					bubble);
			return balloon;
		}
		
		/**
		 * Builds one balloon with a looping, non-interactive model that waits for startTimer. The
		 * balloon is positioned from design coordinates, given its sway controller and burst
		 * anchor, and added to container.
		 */
		private AnimatedImageView createBalloon(int width, final int height,
				int horizontalLeft, int verticalTop, 
				int[] colors, 
				int[] loopFrames, 
				int delay, float maxSpeed,
				SwayPattern swaying, 
				final BubbleBase anchor) {
			
			// The layout height comes from the first design number and the width from the design
			// pair, so both factories using (312, 292) get the same on-screen size.
			final int targetHeight = GameUtils.toScaledHeight(width);
			final int targetWidth = GameUtils.scaleValue(targetHeight, width, height);
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					targetWidth,
					targetHeight,
					Gravity.TOP | Gravity.START);
			
			final AnimatedImageView balloon = new AnimatedImageView(getContext(), 0);
			balloon.setLayoutParams(params);
			balloon.setX(GameUtils.toWidthPx(horizontalLeft));
			balloon.setY(GameUtils.toHeightPx(verticalTop));
			final PuzzleState animModel = new PuzzleState();			
			animModel.setLooping(true);
			animModel.setFrames(colors);
			animModel.setFrameSequence(loopFrames);
			animModel.setPlaying(false);
			animModel.setMoving(false);
			animModel.setFrameDelayFromCount(delay);
			animModel.setStartFrame(0);
			// Heading 90 matches SwayPattern's straight-up angle, and the sway then tilts it to
			// either side.
			animModel.setVelocity(maxSpeed, 90);
			// Frame 100 is the starting state that SwayPattern expects on its first tick.
			animModel.state.set(100);
			balloon.setModels(animModel);
			balloon.setAnimationListener(this);
			// A Y of minus the scaled height puts the balloon's bottom edge at the container's
			// top.
			balloon.setMaxY(-targetHeight);
			balloon.setSwayPattern(swaying);
			balloon.setToggleListener(this);
			anchor.setToggleListener(this);
			balloon.setBurst(anchor);
			// Runs once the balloon's bounds are known. It stops interaction, deactivates the
			// balloon, moves the model to frame 101 and hides it, then places the burst at those
			// bounds and plays the pop sound.
			balloon.setBoundsListener(new ViewBoundsListener() {					
				@Override
				public void onBoundsComputed(View view, Rect bounds) {
					if(isDestroyed() == false){
						final PuzzleState balloonAnim = balloon.getCurrentModelInUse();
						balloonAnim.setMoving(false);
						balloon.setActive(false);
						balloonAnim.state.set(101);
						final BubbleBase anchor = balloon.getBurst();
						balloon.setAlpha(0);
						if(anchor != null){
							anchor.positionAt(bounds);
							// Looks up the pool id by the same resource id that loadPopSounds used
							// as the key.
							GameUtils.playSound(popSounds, popSoundIds.get(R.raw.bubble_pop_3));
						}
					}
				}
			});
			// The anchor is added after its balloon, so the burst draws above it.
			container.addView(balloon);
			container.addView(anchor);		
			return balloon;
		}
				
		/**
		 * The completion listener clears the flag when the track ends, so a later onResume does
		 * not replay it.
		 */
		private void initMusic(){
			final float volume = GameUtils.getSoundVolume(R.raw.success_heavy_long);
			music = MediaPlayer.create(getContext(), R.raw.success_heavy_long);
			music.setVolume(volume, volume);
			music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(isDestroyed() == false){
						musicIsOn.set(false);
					}
				}
			});
			musicIsOn = new AtomicBoolean(false);
		}
		
		/**
		 * The HashSet drops repeated ids, so each distinct resource loads once and the pool is
		 * sized to the distinct count: one id here gives a pool of 1. Each loaded id is stored by
		 * resource id with priority 1.
		 */
		private void loadPopSounds(int...resIds) {
			final Set<Integer> resIdSet = new HashSet<Integer>();
			for(int resId : resIds){
				resIdSet.add(resId);
			}
			popSoundIds = new SparseIntArray();
			popSounds = GameUtils.createSoundPool(resIdSet.size());
			for (int resId : resIdSet) {
				popSoundIds.put(resId,
						popSounds.load(getContext(), resId, 1));
			}
		}

		@Override
		public void onToggled(boolean isOn) {
			
		}

		/**
		 * Only the first balloon's sequence end cancels both timers; ends from other balloons are
		 * ignored.
		 */
		@Override
		public void onFrameChanged(PlaybackCallback source) {
			if(source == balloons[0]){
				endTimer.tick();
				startTimer.tick();
			}
		}		
	}
}
