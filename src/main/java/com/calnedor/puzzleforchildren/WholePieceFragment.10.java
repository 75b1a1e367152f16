/*
 * Stages a reward celebration on top of the puzzle screen, and defines the animated views, burst
 * images and motion helpers the fragment uses for its moving pieces. RewardSequence builds a
 * background, circle, stars and monster view inside a container. start() attaches them to
 * rootLayout, registers them with the overlay loop for rendering and schedules two timers. The end
 * of the background fade triggers the monster and sound, and the end of the monster's sequence
 * fades everything out and calls showCompleteImage. AnimatedImageView, SwayPattern and SpinEffect
 * coordinate only through the integer state codes 100 to 105 kept in each PuzzleState's state
 * field, while handler moves view changes onto the thread that created the fragment.
 */
package com.calnedor.puzzleforchildren;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.ToggleListener;
import app.puzzle.ui.ViewBoundsListener;
import java.util.concurrent.atomic.AtomicBoolean;

public class WholePieceFragment extends BaseFragment implements FocusStateTracker.FocusListener, ProductCallback, SelectionListener, PuzzleEventListener
{
	private GameLoopThread overlay;
	private FrameLayout rootLayout;
	private int[] balloonColors;
	
	/**
	 * Bound to the looper of the thread that constructs the fragment. Alpha changes, view removal
	 * and draggable updates are posted through it, so they run on that thread whatever thread the
	 * callback arrives on.
	 */
	private Handler handler = new Handler();

	/**
	 * The constructor builds every view and timer but puts nothing on screen; start() must be
	 * called afterwards to attach and schedule, and release() drops the view references. Views are
	 * added to the container in setup order, so the monster draws above the stars, the stars above
	 * the circle and the circle above the background.
	 */
	private class RewardSequence extends RewardStage implements GameListener, ToggleListener
	{
		private GameImageView backgroundView;
		private GameImageView monsterView;
		private GameImageView starsView;
		private GameImageView circleView;
		private FrameLayout container; // all the reward views are added to this container
		private ImageView overlayImage; // transparent view on top of the reward views
		
		private MediaPlayer sound; // reward sound
		private AtomicBoolean soundPlaying;
		
		/**
		 * Also chooses the monster's frame sequence and frame rate in setupMonster, so the
		 * animation length follows the chosen sound.
		 */
		private final boolean useHeavySound; // heavy success sound, otherwise the applause sound
		
		private FrameCounter endTimer;
		private final FrameCounter startTimer;
		
		private final int timeoutMs = 1000;
		
		public RewardSequence(FrameLayout view, boolean play)
		{
			super();
			
			// Must be assigned before setupSound and setupMonster run, since both branch on it.
			useHeavySound = play;
			
			// create sound
			setupSound();
			
			// Must be set before the setup calls below, because each of them adds its view to this
			// container.
			container = view;
			
			setupBackground();
			setupCircle();
			setupStars();
			setupMonster();
			
			// fallback timer that fades out the background and shows the image, in case the monster animation never ends
			endTimer = new FrameCounter()
			{
				@Override
				public void onThreshold()
				{
					// Guards against firing after the fragment is destroyed or after release() has
					// nulled the views. The background's current alpha run is stopped and reset
					// before it is reversed from 0.7 to 0 over 1000 ms.
					if (!isDestroyed() && backgroundView != null)
					{
						PuzzleState model = backgroundView.getCurrentModelInUse();
						model.setAlphaAnimating(false);
						model.reset();
						model.setAlphaRange(0.7f, 0.0f);
						model.setAlphaDuration(1000);
						model.setAlphaAnimating(true);
							
						showCompleteImage(); // notify fragment to show image
					}
				}
			};
			// Counted from endTimer.start() in start(). If the monster's sequence ends first,
			// onAnimationEnd4 performs the same background fade and also calls showCompleteImage.
			endTimer.setThreshold(9500);
			
			// set up second timer to start the animation after the backround has shown for a bit
			startTimer = new FrameCounter()
			{
				@Override
				public void onThreshold()
				{
					// monsterView is null once release() has run, so a late timer does nothing.
					if (!isDestroyed() && monsterView != null)
					{
						sound.start();
						// Set right after start so onViewPause and onViewResume only touch the
						// player while it is actually playing; the completion listener clears it
						// again.
						soundPlaying.set(true);
						
						monsterView.getCurrentModelInUse().setPlaying(true);
						starsView.getCurrentModelInUse().setPlaying(true);
						// The view alpha changes are posted through handler rather than applied in
						// this callback; they reveal the three views that were created at alpha 0.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (!isDestroyed())
								{
									monsterView.setAlpha(1.0f);
									starsView.setAlpha(1.0f);
									circleView.setAlpha(1.0f);
								}
							}
						});
					}
				}
			};
			// start() schedules this timer, and onViewFinished also calls trigger() on it when the
			// background view finishes.
			startTimer.setThreshold(700);
		}
		
		private void addOverlay()
		{
			// create the transparent overlay on top of everything
            FrameLayout.LayoutParams flpOverlay = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP);
            overlayImage = new ImageView(G());
            overlayImage.setLayoutParams(flpOverlay);
            // With no background resource the overlay stays transparent. Because start() adds it
            // last, it sits above every reward view until the runnable posted from onAnimationEnd4
            // removes it.
            overlayImage.setBackgroundResource(0);
            container.addView(overlayImage);
		}
		
		private void setupMonster()
		{
			// scale according to screen size
            monsterView = new GameImageView(G());
            
            // monster
            // the original image was 546 x 662
            int h = GameUtils.toScaledHeight(662);
            int w = GameUtils.scaleValue(h, 662.0f, 546.0f);
            int lPad = GameUtils.toWidthPx(303.0f);
            int tPad = GameUtils.toHeightPx(-10.0f);
            
            int []frames;
            
            // sound specific settings
            int fc;
            // Both sequences index into the nine monster images (0 to 8). The heavy sound plays 19
            // entries at 9 fps, and the applause plays 15 entries at 10 fps.
            if (useHeavySound)
            {
            	frames = new int[] {0,1,2,7,5,4,2,7,8,1,2,4,2,7,6,4,5,1,0};
            	fc = 9;
            }
            else
            {
            	frames = new int[] {0,1,2,7,5,4,2,7,8,1,2,4,2,7,6};
            	fc = 10;
            }
            
            // create monster
            PuzzleState mmodel = new PuzzleState();
            mmodel.setFrames(new int[] {R.drawable.reward_monster3_1, R.drawable.reward_monster3_2, R.drawable.reward_monster3_3, R.drawable.reward_monster3_4,
            		R.drawable.reward_monster3_5, R.drawable.reward_monster3_6, R.drawable.reward_monster3_7, R.drawable.reward_monster3_8, R.drawable.reward_monster3_9});
            mmodel.setFrameSequence(frames);
            // The monster stays still and at alpha 0 until startTimer turns animation on and posts
            // alpha 1.
            mmodel.setPlaying(false);
            mmodel.setFrameDelayFromCount(fc);
            mmodel.setStartFrame(0);
            
            // add subviews
            FrameLayout.LayoutParams plp1 = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
            plp1.setMargins(lPad, tPad, 0, 0);
            
            monsterView.setLayoutParams(plp1);
            monsterView.setModels(mmodel);
            // The animation listener makes the end of the monster's sequence reach
            // onAnimationEnd4. The state listener makes pause, resume and destroy reach this
            // sequence.
            monsterView.setAnimationListener(this);
            monsterView.setToggleListener(this);
            monsterView.setAlpha(0.0f);
            container.addView(monsterView);
		}
		
		private void setupCircle()
		{
			// scale according to screen size
            circleView = new GameImageView(G());
        
            // circle
            // the original image was 960 x 640
            int h = GameUtils.toScaledHeight(640);
            int w = GameUtils.scaleValue(h, 640.0f, 960.0f);
            int lPad = GameUtils.toWidthPx(88.0f);
            int tPad = GameUtils.toHeightPx(0.0f);
            
            // create circle
            PuzzleState cmodel = new PuzzleState();
            cmodel.setFrames(new int[] {R.drawable.star_circle_background});
            cmodel.setFrameSequence(new int[] {0});
            cmodel.setPlaying(false);
            cmodel.setStartFrame(0);
            
            // add subviews
            FrameLayout.LayoutParams plp1 = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
            plp1.setMargins(lPad, tPad, 0, 0);
            
            circleView.setLayoutParams(plp1);
            circleView.setModels(cmodel);
            // The circle registers only a state listener, so it never sends animation-end events
            // and only fades together with the others.
            circleView.setToggleListener(this);
            circleView.setAlpha(0.0f);
            container.addView(circleView);
		}
		
		private void setupStars()
		{
			// scale according to screen size
            starsView = new GameImageView(G());
            
            // stars overlay
            // the original image was 793 x 684
            int h = GameUtils.toScaledHeight(684);
            int w = GameUtils.scaleValue(h, 684.0f, 793.0f);
            int lPad = GameUtils.toWidthPx(172.0f);
            int tPad = GameUtils.toHeightPx(-21.0f);
            
            // create loop
            PuzzleState smodel = new PuzzleState();
            // Looping keeps the stars blinking until onAnimationEnd4 stops their frames and fades
            // them out.
            smodel.setLooping(true);
            smodel.setFrames(new int[] {R.drawable.stars_blink_large1, R.drawable.stars_blink_large2, R.drawable.stars_blink_large3, R.drawable.stars_blink_large4,
            		R.drawable.stars_blink_large5, R.drawable.stars_blink_large6, R.drawable.stars_blink_large7});
            smodel.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 6});
            smodel.setPlaying(false);
            smodel.setFrameDelayFromCount(9);
            smodel.setStartFrame(0);
            
            // add subviews
            FrameLayout.LayoutParams plp1 = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
            plp1.setMargins(lPad, tPad, 0, 0);
            
            starsView.setLayoutParams(plp1);
            starsView.setModels(smodel);
            starsView.setAnimationListener(this);
            starsView.setToggleListener(this);
            starsView.setAlpha(0.0f);
            container.addView(starsView);
		}
		
		private void setupBackground()
		{
			// create the background animation
            PuzzleState model1 = new PuzzleState();
            
            // create the background fading animation
            model1.setAlphaRange(0.0f, 0.7f);
            model1.setAlphaDuration(1000);
            model1.setAlphaDelay(400);
            model1.setAlphaAnimating(true);
            
            // setup view rendering
            model1.setFrames(new int[] {R.drawable.reward_background_black});
            model1.setFrameSequence(new int[] {0});
            model1.setPlaying(true);
            model1.setStartFrame(0);

            backgroundView = new GameImageView(G());
            backgroundView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP));
            backgroundView.setModels(model1);
            backgroundView.setAnimationListener(this);
            backgroundView.setToggleListener(this);
            backgroundView.setAlpha(0.0f);
            container.addView(backgroundView);
		}
		
		private void setupSound()
		{
			// prepare success sounds
			int res;
			float volume = 1.0f;
            if (useHeavySound)
            {
            	res = R.raw.success_heavy_short;
            	// Only the heavy sound takes a per-resource volume from GameUtils; the applause
            	// plays at full volume 1.0 on both channels.
            	volume = GameUtils.getSoundVolume(res);
            }
            else
            {
            	res = R.raw.success_applauds;
            }
            
            // create sound
            sound = MediaPlayer.create(G(), res);
            sound.setVolume(volume, volume);
            // Clearing soundPlaying on completion keeps onViewResume from restarting a sound that
            // has already finished.
            sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (!isDestroyed())
						soundPlaying.set(false);
				}
            });
            // Created after the listener is attached. The listener can only run once playback
            // begins, which happens in startTimer after construction.
            soundPlaying = new AtomicBoolean(false);
		}
		
		@Override
		public void start()
		{
			// Adding the overlay before the container joins rootLayout makes it the container's
			// last child, so it covers all four reward views.
			addOverlay();
			rootLayout.addView(container);
			
			// Hardware layers stay on for the life of the sequence; release() sets all four back
			// to LAYER_TYPE_NONE.
			GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, backgroundView);
			GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, monsterView);
			GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, starsView);
			GameUtils.setHardwareLayer(View.LAYER_TYPE_HARDWARE, circleView);

            // add views rendering to overlay
			overlay.addCallback(backgroundView);
			overlay.addCallback(monsterView);
			overlay.addCallback(starsView);
			overlay.addCallback(circleView);
			
			endTimer.start();
			startTimer.start();
		}

		@Override
		public void release()
		{
			// remove hardware layers for all models
			GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, backgroundView);
			GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, monsterView);
			GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, starsView);
			GameUtils.setHardwareLayer(View.LAYER_TYPE_NONE, circleView);
			
			backgroundView = null;
			monsterView = null;
			starsView = null;
			circleView = null;
			
			// cleanup resources
			endTimer = null;
			container = null;
		}
		
		@Override
		public void onToggled(boolean renderEnabled)
		{
		}

		@Override
		public void onPieceEvent(PlaybackCallback source) {}
		
		@Override
		public void onFrameChanged(PlaybackCallback source)
		{
			// The stars and monster also report finishing here, but only the background's finish
			// starts the monster timer.
			if (source == backgroundView)
			{
				// after fade in finished, start timer to allow monster to appear after
				startTimer.tick();
			}
		}

		@Override
		public void onStopped(PlaybackCallback source) {}
		
		@Override
		public void onPause(PlaybackCallback source)
		{
			// soundPlaying is true only between startTimer firing and the sound's completion, so
			// pausing before playback or after the end leaves the player alone.
			if (soundPlaying.get())
				sound.pause();
		}

		@Override
		public void onResume(PlaybackCallback source)
		{
			if (soundPlaying.get())
				sound.start();
		}

		@Override
		public void onDestroy(PlaybackCallback source)
		{
			// All four views register this sequence as a state listener, so destroy can arrive
			// several times. The null check makes only the first call reset and release the
			// player.
			if (sound != null)
			{
				sound.reset();
				sound.release();
				sound = null;
			}
		}
		
		@Override
		public void onAnimationEvent(PlaybackCallback source, int index, GameImageView.AnimationEventType type)
		{
			// must not be destroyed
			if (isDestroyed())
				return;
			
			// The stars loop and the background also send events, but only the monster's
			// full-sequence ANIMATION event ends the reward.
			if (source != monsterView || type != GameImageView.AnimationEventType.ANIMATION)
				return;
			
			// Every model's current alpha run is stopped and reset before a new range is set. The
			// background fades from 0.7 to 0, and the monster, stars and circle fade from 1 to 0,
			// all over 1000 ms.
			PuzzleState model1 = backgroundView.getCurrentModelInUse();
			model1.setAlphaAnimating(false);
			model1.reset();
			model1.setAlphaRange(0.7f, 0.0f);
			model1.setAlphaDuration(1000);
			model1.setAlphaAnimating(true);
			
			// set end animation for monster and stars
			PuzzleState model2 = monsterView.getCurrentModelInUse();
			model2.setAlphaAnimating(false);
			model2.reset();
			model2.setAlphaRange(1.0f, 0.0f);
			model2.setAlphaDuration(1000);
			model2.setAlphaAnimating(true);
			
			PuzzleState model3 = starsView.getCurrentModelInUse();
			model3.setAlphaAnimating(false);
			// Turning off frame animation freezes the stars on whatever frame they reached, while
			// their alpha fade still runs.
			model3.setPlaying(false); // keep the last frame
			model3.reset();
			model3.setAlphaRange(1.0f, 0.0f);
			model3.setAlphaDuration(1000);
			model3.setAlphaAnimating(true);
			
			PuzzleState model4 = circleView.getCurrentModelInUse();
			model4.setAlphaAnimating(false);
			model4.reset();
			model4.setAlphaRange(1.0f, 0.0f);
			model4.setAlphaDuration(1000);
			model4.setAlphaAnimating(true);
			
			showCompleteImage(); // notify fragment to show image
			
			// Removing the overlay and re-enabling dragging are posted through handler, and are
			// skipped if the fragment was destroyed before the runnable ran.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// must not be destroyed
					if (isDestroyed())
						return;
					
					// pack up
					container.removeView(overlayImage);
					setPiecesDraggable(true); // make sure draggable is on
				}
			});
		}
	}
	
	/**
	 * Animated image whose movement depends on its mode and on the state of its model
	 *
	 */
	private class AnimatedImageView extends GameImageView
	{
		/**
		 * Mode 0 or 1 gives top behaviour: a stop check before render and speed and sway updates
		 * after. Any other value gives bottom behaviour: rotation before render and speed, sway
		 * and spin updates after.
		 */
		private final int mode;
		private int[] frameIndexes;
		private int startFrame;
		/**
		 * Counts ticks only while the model is in state 100, 102 or 103, and nothing shown resets
		 * it. Speed boosts fall on ticks 0, 30, 60 and so on in top mode, and on ticks 0, 15, 30
		 * and so on in bottom mode.
		 */
		private int tickCount;
		/**
		 * Integer.MAX_VALUE means "no limit"; checkStopBounds ignores a bound still holding it.
		 */
		private int maxY = Integer.MAX_VALUE;
		private int minY = Integer.MAX_VALUE;
		private boolean active;
		
		private ViewBoundsListener boundsListener;
		private SwayPattern angleController;
		private SpinEffect rotator;
		private BubbleBase burst;
		
		public AnimatedImageView(Context c, int m)
		{
			super(c);
			
			mode = m;
			tickCount = 0;
			active = false;
		}
		
		/**
		 * Returns whether bounds notifications are passed on
		 */
		public boolean isActive()
		{
			return active;
		}
		
		/**
		 * Controls whether bounds notifications are passed on
		 */
		public void setActive(boolean s)
		{
			active = s;
		}
		
		/**
		 * Set the frame indexes to use during the normal playback
		 */
		public void setFrameIndexes(int[] i)
		{
			frameIndexes = i;
		}
		
		/**
		 * Set the start frame index to use during the normal playback
		 */
		public void setStartFrame(int i)
		{
			startFrame = i;
		}
		
		/**
		 * Set the bounds listener and activate the view
		 */
		public void setBoundsListener(ViewBoundsListener l)
		{
			boundsListener = l;
			active = true;
		}
		
		/**
		 * Passes the bounds to the bounds listener while active
		 */
		public void notifyBounds(Rect rect)
		{
			// Bounds are dropped silently while no listener is set or the view is inactive.
			if (boundsListener != null && active)
				boundsListener.onBoundsComputed(this, rect);
		}
		
		/**
		 * Set the min Y value for the stop check
		 */
		public void setMinY(int y)
		{
			minY = y;
		}
		
		/**
		 * Set the max Y value for the stop check
		 */
		public void setMaxY(int y)
		{
			maxY = y;
		}
		
		/**
		 * Set the sway pattern for the animation
		 */
		public void setSwayPattern(SwayPattern c)
		{
			angleController = c;
		}
		
		/**
		 * Set the rotation effect
		 */
		public void setRotator(SpinEffect sc)
		{
			rotator = sc;
		}
		
		/**
		 * Set the burst animation
		 */
		public void setBurst(BubbleBase b)
		{
			burst = b;
		}
		
		/**
		 * Get the burst animation
		 */
		public BubbleBase getBurst()
		{
			return burst;
		}
		
		/**
		 * Called before a render cycle
		 */
		@Override
		public void onBeforeRender()
		{
			super.onBeforeRender();
			
			// Both render hooks bail out before the model is prepared, so none of the mode logic
			// runs on an unprepared model.
			if (!isPrepared())
				return; // refuse to process this event when unprepared
			
			switch (mode)
			{
				case 0:
				case 1:
					checkStopBounds();
					break;
					
				default:
					updateRotation();
					break;
			}
		}
		
		/**
		 * Called after a render cycle
		 */
		@Override
		public void onAfterRender(long elapsed)
		{
			super.onAfterRender(elapsed);
			
			if (!isPrepared())
				return; // refuse to process this event when unprepared
			
			switch (mode)
			{
				case 0:
				case 1:
					updateTopPosition();
					break;
					
				default:
					updateBottomPosition();
					break;
			}
		}

		@Override
		public void onRelease()
		{
			super.onRelease();
		}
		
		/**
		 * Restart the normal frames and move in state 101
		 */
		public void startReturn()
		{
			// Movement and animation are switched off first and back on last, so the frame
			// sequence, speed, angle and state 101 are all changed while the model is stopped. In
			// state 101 updateTopPosition adds 0.04 speed per tick, and checkStopBounds stops the
			// view once y reaches minY.
			PuzzleState model = getCurrentModelInUse();
			model.setMoving(false);
			model.setPlaying(false);
			
			if (angleController != null)
				angleController.setEnabled(false);
			model.setFrameSequence(frameIndexes);
			model.setStartFrame(startFrame);
			model.resetMovement();
			model.setFrameDelayFromCount(6);
			model.setAngle(270.0);
			
			resetPosition();
			model.state.set(101);
			
			model.setMoving(true);
			model.setPlaying(true);
		}
		
		/**
		 * Start the picking sequence
		 */
		public void startPick(Rect bounds)
		{
			// Unlike startReturn, this keeps the current frame rate and angle and never turns
			// frame animation back on; only movement restarts.
			PuzzleState model = getCurrentModelInUse();
			model.setMoving(false);
			model.setPlaying(false);
			
			if (angleController != null)
				angleController.setEnabled(false);
			model.setFrameSequence(frameIndexes);
			model.setStartFrame(startFrame);
			model.resetMovement();
			
			// make sure we replay from the initial position on return
			resetPosition();
			
			// state depends on which half of the screen the bounds are in
			if (bounds.centerX() > (GameUtils.screenLongSide / 2.0f + 0.5f))
				model.state.set(104);
			else
				model.state.set(105);
			// Adds 6 to whatever speed the model already had, so repeated picks keep raising it.
			model.setSpeed(model.getSpeed() + 6.0f);
			
			model.setMoving(true);
		}
		
		/**
		 * Top image update: stops the model once it passes its Y limits
		 */
		private void checkStopBounds()
		{
			PuzzleState model = getCurrentModelInUse();
			if (!model.isRunning())
				return;
			
			// check for termination
			float y = getY();
			// The maxY stop applies in every state, but the minY stop applies only in return state
			// 101. For example, with maxY 100 a view at y 99.5 stops at once, whatever its state.
			if ((maxY != Integer.MAX_VALUE) && (y <= maxY))
			{
				model.setMoving(false);
				model.setPlaying(false);
			}
			else if (model.state.get() == 101 && (minY != Integer.MAX_VALUE) && (y >= minY))
			{
				model.setMoving(false);
				model.setPlaying(false);
			}
		}
		
		/**
		 * Bottom image update
		 */
		private void updateRotation()
		{
			if (rotator != null)
				setRotation(rotator.baseRotation);
		}
		
		/**
		 * Top position update
		 */
		private void updateTopPosition()
		{
			PuzzleState model = getCurrentModelInUse();
			if (!model.isRunning())
				return;
			
			int m = model.state.get();
			if (m == 101)
			{
				// Return state 101 accelerates steadily by 0.04 per rendered tick.
				model.setSpeed(model.getSpeed() + 0.04f);
			}
			else if (m == 100 || m == 103 || m == 102)
			{
				// activated animation
				if (angleController != null)
					angleController.advance(model);
				
				// For example, with screenShortSide 720 the threshold is 360. A view at y 200
				// gains 0.1 speed on ticks 0, 30 and 60, while one at y 500 gains 0.05.
				if ((tickCount % 30) == 0)
				{
					// faster in the upper half of the screen
					float offset = getY();
					float normal = GameUtils.screenShortSide / 2.0f;
					float shift = ((offset <= normal) ? 0.1f : 0.05f);
					model.setSpeed(model.getSpeed() + shift);
				}
				
				tickCount++;
			}
		}
		
		/**
		 * Bottom position update
		 */
		private void updateBottomPosition()
		{
			PuzzleState model = getCurrentModelInUse();
			if (!model.isRunning())
				return;
			
			int m = model.state.get();
			if (m == 100 || m == 103 || m == 102)
			{
				// activated animation
				if (angleController != null)
					angleController.advance(model);
				
				// Bottom views speed up twice as often as top views and by more: +0.16 above the
				// middle of the short side and +0.10 below it.
				if ((tickCount % 15) == 0)
				{
					// faster in the upper half of the screen
					float offset = getY();
					float normal = GameUtils.screenShortSide / 2.0f;
					float shift = ((offset <= normal) ? 0.16f : 0.10f);
					model.setSpeed(model.getSpeed() + shift);
				}
				
				tickCount++;
			}
			
			// animate bottom objects
			if (rotator != null)
				rotator.applyRotation(this, model);
		}
	}

	private abstract class BubbleBase extends GameImageView
	{
		private final int offsetX;
		private final int offsetY;
		
		public BubbleBase(Context c, int mode, int x, int y)
		{
			super(c);
			// Offsets are converted from design units to pixels once and added on every positionAt
			// call.
			offsetX = GameUtils.toWidthPx(x);
			offsetY = GameUtils.toHeightPx(y);
			configureSize(mode);
		}
		
		private void configureSize(int t)
		{
			int w, h;
			int []resources;
			// The three burst frames play once at 4 fps with no looping, so the end of the
			// sequence produces the ANIMATION event handled in onAnimationEvent.
			int []imageMap = {0, 1, 2};

			// Mode 0 selects the 168-unit bubble; any other mode value selects the 336-unit one.
			if (t == 0)
			{
				// small bubble
	            h = GameUtils.toScaledHeight(168);
	            w = GameUtils.scaleValue(h, 168.0f, 168.0f);
	            resources = new int[] {R.drawable.bubble_burst_2_0, R.drawable.bubble_burst_2_1, R.drawable.bubble_burst_2_2};
			}
			else
			{
				// big bubble
	            h = GameUtils.toScaledHeight(336);
	            w = GameUtils.scaleValue(h, 336.0f, 336.0f);
	            resources = new int[] {R.drawable.bubble_burst_1_0, R.drawable.bubble_burst_1_1, R.drawable.bubble_burst_1_2};
			}
			
			// load model and scale
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
			setLayoutParams(layoutParams);
			
			// burst animation
            PuzzleState mburst = new PuzzleState();
            mburst.setFrames(resources);
            mburst.setFrameSequence(imageMap);
            mburst.setPlaying(false);
            mburst.setFrameDelayFromCount(4);
            mburst.setStartFrame(0);
            
            // attach burst animation
            setModels(mburst);
            setAlpha(0.0f);
		}
		
		public void positionAt(Rect r)
		{
			// Centres the view on the rect's centre plus the offset, rounding by adding 0.5 before
			// truncating. For example, centre (500, 300), size 168 and an offsetY of -20 px give
			// sx = 500 - 84 + 0.5 = 416 and sy = 300 - 84 - 20 + 0.5 = 196. Before the first
			// layout getWidth() and getHeight() are 0.
			int sx = (int)((float)r.centerX() - (float)getWidth() / 2.0f + offsetX + 0.5f);
			int sy = (int)((float)r.centerY() - (float)getHeight() / 2.0f + offsetY + 0.5f);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			lp.leftMargin = sx;
			lp.topMargin = sy;
			setLayoutParams(lp);
			
			// enable
			setAlpha(1.0f);
			getCurrentModelInUse().setPlaying(true);
		}
		
		// hides the object when the burst animation is finished
		@Override
		public void onAnimationEvent(int index, GameImageView.AnimationEventType type)
		{
			// Only the end of the full burst sequence hides the view, and the alpha change is
			// posted to the handler's thread; the next positionAt shows it again.
			if (type == GameImageView.AnimationEventType.ANIMATION)
			{
				WholePieceFragment.this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!WholePieceFragment.this.isDestroyed())
							setAlpha(0.0f);
					}
				});
			}
		}
	}
	
	// burst with a default vertical offset of -20
	private class BubbleTarget extends BubbleBase
	{
		public BubbleTarget(Context c, int mode)
		{
			// The -20 is in design units and is converted by GameUtils.toHeightPx in BubbleBase.
			this(c, mode, 0, -20);
		}
		
		public BubbleTarget(Context c, int mode, int x, int y)
		{
			super(c, mode, x, y);
		}
	}
	
	// burst with a default vertical offset of -106
	private class BalloonAnchor extends BubbleBase
	{
		public BalloonAnchor(Context c, int mode)
		{
			// The -106 is in design units and is converted by GameUtils.toHeightPx in BubbleBase.
			this(c, mode, 0, -106);
		}
		
		public BalloonAnchor(Context c, int mode, int x, int y)
		{
			super(c, mode, x, y);
		}
	}
	
	/**
	 * Generates a sway by adjusting the movement angle of the model
	 *
	 */
	private class SwayPattern
	{
		private final int swingAngle;
		private final int maxAngle;
		private final int period;
		private int counter;
		private boolean enabled;
		
		/**
		 * Create a sway pattern with the given swing angle and period
		 */
		public SwayPattern(int angle, int p)
		{
			maxAngle = 90;
			swingAngle = angle;
			period = p;
			counter = 0;
			enabled = true;
		}
		
		public void setEnabled(boolean e)
		{
			enabled = e;
		}
		
		/**
		 * Alternates the angle every period ticks. For example, with angle 20 and period 4, state
		 * 100 at counter 0 sets 110 and state 103. Counter then runs 1, 2, 3 and wraps to 0, then
		 * state 103 at counter 0 sets 70 and state 102, and 102 at counter 0 sets 110 again. State
		 * 100 arriving mid-cycle pins the angle to 90 and holds the counter.
		 */
		public void advance(PuzzleState m)
		{
			// expect a valid model in a non-pause state
			if (!enabled || !m.isRunning())
				return;
			
			int s = m.state.get();
			if (s == 100 && counter != 0)
			{
				if (m.getAngle() != 90.0)
					m.setAngle(90.0);
			}
			else
			{
				if (counter == 0 && (s == 102 || s == 100))
				{
					m.setAngle(swingAngle + 90);
					m.state.set(103);
				}
				else if (counter == 0)
				{
					m.setAngle(90 - swingAngle);
					m.state.set(102);
				}
				
				// work the counter
				counter++;
				if (counter == period)
					counter = 0;
			}
		}
	}
	
	private class SpinEffect
	{
		private boolean active;
		/**
		 * Cleared after the first tick in state 104 or 105 and never set again, so a later pick
		 * keeps spinning from the accumulated baseRotation instead of the view's rotation at that
		 * moment.
		 */
		private boolean firstFrame;
		private int amplitude;
		protected float startRotation;
		protected float baseRotation;
		
		public SpinEffect(int a)
		{
			amplitude = a;
			active = true;
			firstFrame = true;
		}
		
		public void applyRotation(View v, PuzzleState m)
		{
			if (!active || !m.isRunning())
				return;
			
			int s = m.state.get();
			if (s == 104 || s == 105)
			{
				if (firstFrame)
				{
					baseRotation = v.getRotation();
					startRotation = baseRotation;
					firstFrame = false;
				}
				
				// Grows by amplitude every running tick in states 104 and 105. For example, with
				// amplitude 5, ten ticks add 50 degrees.
				baseRotation += amplitude;
				m.setAngle(s == 104 ? 220.0 : 320.0);
			}
		}
	}
	
	/**
	 * Lifecycle contract for a reward stage: start() puts it on screen and begins its timers, and
	 * release() drops its view references.
	 */
	private abstract class RewardStage
	{
		public abstract void release();
		public abstract void start();
	}
}
