/*
 * Builds and runs the splash screen: a title image, an animated play button, an optional promotion
 * icon and an optional rate prompt, over sounds and two sparkle animators. onCreateView registers
 * every control with one ViewListTouchController and disables them all; fadeInButtons enables them
 * after its delayed fade, and the rate button stays disabled until its slide-in ends. onRunning
 * rewinds the sounds and restarts the short animator, and onResult counts finished runs, starting
 * the looping song and the long animator on the first one. The promotion listeners in this package
 * use the package-private fields to swap, show and hide the promotion layout.
 */
package com.calnedor.puzzleforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.puzzle.ui.ResultCallback;
import app.puzzle.ui.ScreenType;
import app.puzzle.ui.StartAnimator;
import app.puzzle.ui.TouchHighlightListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Splash view class
 */

public class SplashFragment extends BaseFragment implements FocusStateTracker.FocusListener, ResultCallback {
    /**
     * Volumes are percentages: they are divided by 100 for MediaPlayer.setVolume, and passed
     * unchanged to the GameUtils fade helpers.
     */
    private int songVolume;
    private int yohoVolume;
    private int successVolume;
    private MediaPlayer songPlayer;
    private MediaPlayer yohoPlayer;
    private MediaPlayer successPlayer;
    private MediaPlayer buttonClickPlayer;
    private BitmapDrawable titleBitmap;
    private ImageView titleText;
    private ImageView animationView;
    private AnimationDrawable playButtonAnimation;
    private FocusStateTracker focusTracker;
    private StartAnimator longAnimator;
    private StartAnimator shortAnimator;
    private GlobalTouchController container;
    /**
     * Shared with the promotion listeners, which disable and re-enable views through it.
     */
    GlobalTouchController.ViewListTouchController touchController;
    ImageView playButton;
    ImageView rateButton;
    /**
     * Promotion layout built by PromoLayoutTouchListener; it stays null until the promotion icon
     * is first tapped.
     */
    FrameLayoutWithRecycleMethod promoLayout;
    PromotionViewFactory.PromotionSet promoSet;
    private ImageView promoImage;
    /**
     * Set true when the fade-in ends and false on a play tap.
     */
    private AtomicBoolean inputEnabled;
    /**
     * Each playing flag is set when its player starts, so onPause fades out only the players that
     * were started.
     */
    private AtomicBoolean songPlaying;
    private AtomicBoolean successPlaying;
    private AtomicBoolean yohoPlaying;
    private View splashView;
    /**
     * Counts onResult calls with isDone true since the last onRunning or releaseSparkles; only the
     * first one starts the song.
     */
    private int doneCount;
    /**
     * Created in onCreateView, so delayed sound starts and promotion hiding can only be posted
     * after the view exists.
     */
    Handler handler;


    private void setupPlayButton() {
        // The 398-unit height matches the 398x398 play icon frames, so the button is a square of
        // that scaled size, shifted from centre by the two margins.
        int canvasHeight = GameUtils.toScaledHeight(398);

        int topMargin = GameUtils.toHeightPx(52.25F);

        int leftMargin = GameUtils.toWidthPx(40.25F);

        playButtonAnimation = createPlayAnimation();

        playButton = splashView.findViewById(R.id.splash_play_button);
        GameUtils.applyBackground(playButton, playButtonAnimation);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                canvasHeight, canvasHeight, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        layoutParams.setMargins(leftMargin, topMargin, 0, 0);

        playButton.setLayoutParams(layoutParams);
        buttonClickPlayer = MediaPlayer.create(getContext(), R.raw.buttonclick);
        buttonClickPlayer.setVolume(0.98f, 0.98f);
        // A tap turns input off, plays the click and asks the parent activity for the puzzle type
        // selector; with no parent activity only the sound plays.
        playButton.setOnTouchListener(new TouchHighlightListener() {
            @Override
            public void onTap() {
                inputEnabled.set(false);
                buttonClickPlayer.start();
                ParentActivity parent = getParentActivity();
                if (parent != null)
                    parent.showScreen(ScreenType.PuzzleTypeSelector, 1);
            }
        });
        touchController.addTouchableView(playButton, true);
        // Started from a posted runnable, so the animation begins after the view has been laid out
        // rather than during view creation.
        playButton.post(new Runnable() {
            @Override
            public void run() {
                playButtonAnimation.start();
            }
        });
    }

    /**
     * Stops the animation, recycles each bitmap frame and clears the frame and drawable callbacks
     * so they no longer point at a view. A null drawable is ignored.
     */
    private static void recycleAnimation(AnimationDrawable animationDrawable) {
        if (animationDrawable != null) {
            animationDrawable.stop();
            for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
                Drawable frame = animationDrawable.getFrame(i);
                if (frame instanceof BitmapDrawable) {
                    BitmapDrawable bmp = (BitmapDrawable) frame;

                    Bitmap b = bmp.getBitmap();
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                    }

                    ((BitmapDrawable) frame).getBitmap().recycle();
                }
                frame.setCallback(null);
            }
            animationDrawable.setCallback(null);
        }
    }

    /**
     * Two frames of 500 ms each in a loop, so the icon alternates once a second until stopped.
     */
    private AnimationDrawable createPlayAnimation() {
        AnimationDrawable animationDrawable = new AnimationDrawable();


        Resources res = getResources();
        BitmapDrawable frame1 = GameUtils.loadScaledDrawable(res, R.drawable.playicon_1_398x398_wood);
        BitmapDrawable frame2 = GameUtils.loadScaledDrawable(res, R.drawable.playicon_2_398x398_wood);

        animationDrawable.addFrame(frame1, 500);
        animationDrawable.addFrame(frame2, 500);

        animationDrawable.setOneShot(false);
        return animationDrawable;
    }

    /**
     * One-shot run of seven frames: three rounds of rate_us_0 for 3000 ms then rate_us_1 for 1000
     * ms, ending on rate_us_0 for 1000 ms, which is 13000 ms in all before it stops on that last
     * frame.
     */
    private AnimationDrawable createRateAnimation() {
        AnimationDrawable rateAnimationDrawable = new AnimationDrawable();


        Resources res = getResources();
        BitmapDrawable frame1 = GameUtils.loadScaledDrawable(res, R.drawable.rate_us_0);
        BitmapDrawable frame2 = GameUtils.loadScaledDrawable(res, R.drawable.rate_us_1);

        rateAnimationDrawable.addFrame(frame1, 3000);
        rateAnimationDrawable.addFrame(frame2, 1000);
        rateAnimationDrawable.addFrame(frame1, 3000);
        rateAnimationDrawable.addFrame(frame2, 1000);
        rateAnimationDrawable.addFrame(frame1, 3000);
        rateAnimationDrawable.addFrame(frame2, 1000);
        rateAnimationDrawable.addFrame(frame1, 1000);

        rateAnimationDrawable.setOneShot(true);
        return rateAnimationDrawable;
    }

    /**
     * Cancels and drops both animators so setupSparkles creates fresh ones, and resets doneCount
     * so the next finished run counts as the first.
     */
    private void releaseSparkles() {

        if (shortAnimator != null) {
            shortAnimator.cancel();
            shortAnimator = null;
        }
        if (longAnimator != null) {
            longAnimator.cancel();
            longAnimator = null;
        }
        doneCount = 0;
    }

    private void fadeInButtons() {

        playButton.setAlpha(0);
        rateButton.setAlpha(0);

        AnimatorSet animatorSet = new AnimatorSet();
        // The values 0, 0, 1 hold the alpha at zero for about the first half of the 1000 ms
        // duration and then ramp it to one; with the 2900 ms start delay, the buttons begin to
        // appear roughly 3400 ms after start.
        animatorSet.play(ObjectAnimator.ofFloat(playButton, View.ALPHA, 0, 0, 1))
                .with(ObjectAnimator.ofFloat(rateButton, View.ALPHA, 0, 0, 1));

        if (promoImage != null) {
            promoImage.setAlpha(0);
            // Played on its own in the same set, so the icon fades on the same schedule as the
            // buttons.
            animatorSet.play(ObjectAnimator.ofFloat(promoImage, View.ALPHA, 0, 0, 1));
        }
        animatorSet.setStartDelay(2900);
        animatorSet.setDuration(1000);
        // Controls are enabled only when the fade ends, so nothing reacts to touch while it is
        // still invisible.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);

                // A rate prompt still waiting to slide in is enabled when it has.
                touchController.setViewEnabled(rateButton, rateSlidIn());
                if (promoImage != null)
                    touchController.setViewEnabled(promoImage, true);
                touchController.setViewEnabled(playButton, true);
                inputEnabled.set(true);
            }
        });
        animatorSet.start();
    }

    /**
     * Runs only when PromotionViewFactory allows a promotion: it picks a new set, builds its icon
     * and replaces any earlier icon in the container. Otherwise promoImage and promoSet keep their
     * values.
     */
    private void showPromo(int visibility) {
        if (PromotionViewFactory.shouldShowPromotion(getContext())) {
            promoSet = PromotionViewFactory.PromotionSet.create();
            ImageView newPromoImage = PromotionViewFactory.createAppIcon(getContext(), promoSet);

            if (promoImage != null) {
                // The field is cleared before the old icon is removed and recycled, so it never
                // refers to a recycled view.
                ImageView oldPromo = promoImage;
                promoImage = null;
                touchController.removeTouchableView(null);
                container.removeView(oldPromo);
                GameUtils.recycleBackground(oldPromo);
            }

            promoImage = newPromoImage;

            promoImage.setVisibility(visibility);
            container.addView(promoImage);
            // The listener lets a tap on the icon open the promotion layout.
            attachPromoListener(promoImage);
        }
    }

    /**
     * Shows the prompt only when a RatePromptManager can be created and says so; a
     * ManagerUnavailableException is printed and treated as no prompt. Each time the prompt is
     * shown, the review count in PurchaseStore is raised by one.
     */
    private void setupRateButton() {
        RatePromptManager rateManager;
        try {
           rateManager = RatePromptManager.create(getContext());
        }
        catch (PurchaseManager.ManagerUnavailableException e) {
            e.printStackTrace();
            rateManager = null;
        }
        if (rateManager != null && rateManager.shouldShowPrompt()) {

            PurchaseStore.incrementReviewCount(getContext());
            final View rateLayout = splashView.findViewById(R.id.splash_rate_layout);
            final String storeUrl = rateManager.getStoreUrl();

            // Kept disabled until the layout that the posted runnable below shows has slid in.
            touchController.setViewEnabled(rateButton, false);
            // A tap hides the prompt, stops tracking the button, records the review, marks the
            // activity as purchasing and opens the store URL.
            rateButton.setOnTouchListener(new TouchHighlightListener() {
                @Override
                public void onTap() {
                    rateLayout.setVisibility(View.GONE);

                    touchController.removeTouchableView(rateButton);
                    PurchaseStore.setHasReviewed(getContext(), true);
                    getParentActivity().setPurchasing(true);
                    launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                }
            });

            // The background was applied by setupRateAnimation, so that method must run first or
            // this cast fails.
            final AnimationDrawable rateAnimation = (AnimationDrawable)rateButton.getBackground();
            rateButton.post(new Runnable() {
                @Override
                public void run() {
                    Animation a = AnimationUtils.loadAnimation(  getContext().getApplicationContext() ,  R.anim.slide_in_bottom);
                    // With the 6000 ms offset the layout is visible at once but slides in only
                    // later; onAnimationEnd then makes the button tappable.
                    a.setStartOffset( 6000);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Tappable only once it has slid in.
                            touchController.setViewEnabled(rateButton, true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    rateLayout.setVisibility(View.VISIBLE);
                    rateLayout.setAnimation(a);

                    // The 13000 ms frame sequence starts with the slide, so it overlaps the
                    // slide-in rather than following it.
                    rateAnimation.start();
                }
            });

            // Registered again, now with true; setupRateAnimation first registered it with false.
            touchController.addTouchableView(rateButton, true);
        }
    }

    /**
     * Undoes what PromoLayoutTouchListener disabled: the play button and promo icon are
     * re-enabled, the layout's own views disabled, and the layout hidden. The rate button comes
     * back only if its slide-in is not still pending. promoLayout must already exist.
     */
    final void hidePromoViews(View promotionView) {
        touchController.setViewEnabled(playButton, true);
        if (promoImage != null) {
            touchController.setViewEnabled(promoImage, true);
            // The layout's views are disabled only when a promo icon exists.
            for (View v : promoLayout.getViewsWithImagesToRecycle())
                touchController.setViewEnabled(v , false);
        }
        if (rateButton != null)
            touchController.setViewEnabled(rateButton, rateSlidIn());

        promoLayout.setVisibility(View.GONE);

    }

    /**
     * False while the rate prompt still waits to slide in.
     */
    private boolean rateSlidIn() {
        // A layout with no animation set counts as slid in, as does one whose animation has ended.
        Animation slide = splashView.findViewById(R.id.splash_rate_layout).getAnimation();
        return slide == null || slide.hasEnded();
    }

    /**
     * Stops, resets and releases the click player; a null player is skipped.
     */
    private void releaseButtonSound() {
        if (buttonClickPlayer != null) {
            buttonClickPlayer.stop();
            buttonClickPlayer.reset();
            buttonClickPlayer.release();
        }
    }

    private void stopPlayAnimation() {
        if (playButtonAnimation != null)
            playButtonAnimation.stop();
    }

    private void attachPromoListener(ImageView promoImage) {
        // The listener gets the container so it can add the promotion layout to it on a tap.
        final FrameLayout layout = splashView.findViewById(R.id.container);
        PromoLayoutTouchListener promoLayoutTouchListener = new PromoLayoutTouchListener(this, true, promoImage, layout);
        promoImage.setOnTouchListener(promoLayoutTouchListener);
        touchController.addTouchableView(promoImage, true);
    }

    /**
     * Sizes the sparkle view only on the first call, to the same 541-unit scaled height as the
     * title, then creates whichever animator is missing. After releaseSparkles, both animators are
     * created again.
     */
    private void setupSparkles() {
        if (animationView == null) {
            animationView = splashView.findViewById(R.id.splash_animation_view);
            int canvasHeight = GameUtils.toScaledHeight(541);
            int canvasWidth = GameUtils.scaledWidth(getResources(), canvasHeight, R.drawable.start_animation_0);
            int topMargin = GameUtils.toHeightPx(3.8F);
            int leftMargin = GameUtils.toWidthPx(6.76F);

            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(canvasWidth, canvasHeight , Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            layoutParams.setMargins(leftMargin, topMargin, 0, 0);

            animationView.setLayoutParams(layoutParams);
        }
        // Animator 0 is restarted by onRunning and animator 1 by the first finished run in
        // onResult.
        if (shortAnimator == null)
            shortAnimator = StartAnimator.create(0, animationView, this);

        if (longAnimator == null)
            longAnimator = StartAnimator.create(1, animationView, this);

    }

    private void setupTitle() {
        int canvasHeight = GameUtils.toScaledHeight(541);
        // The width is derived from the start_text drawable for the scaled height, so the image is
        // sized from its source proportions.
        int canvasWidth = GameUtils.scaledWidth(getResources(), canvasHeight, R.drawable.start_text);

        int topMargin = GameUtils.toHeightPx(3.8F);

        int leftMargin = GameUtils.toWidthPx(6.75F);

        titleText = splashView.findViewById(R.id.splash_bg_title_text);

        titleBitmap = GameUtils.loadScaledDrawable(getResources(), R.drawable.start_text);
        GameUtils.applyBackground(titleText, titleBitmap);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(canvasWidth, canvasHeight, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        layoutParams.setMargins(leftMargin, topMargin, 0, 0);

        titleText.setLayoutParams(layoutParams);
    }

    /**
     * On the first call it finds the rate button, sizes its layout to 37% of the screen's short
     * side at the bottom-start corner, and registers the button. For example, a short side of 1080
     * gives (int)(399.6) = 399. On later calls it keeps the old background so it can be recycled
     * once the new one is in place.
     */
    private void setupRateAnimation() {
        AnimationDrawable current;
        if (rateButton == null) {
            rateButton = splashView.findViewById(R.id.splash_rate_button);
            View rateLayout = splashView.findViewById(R.id.splash_rate_layout);
            int canvasHeight = (int)(GameUtils.screenShortSide * .37);
            int canvasWidth = GameUtils.scaledWidth(getResources(), canvasHeight, R.drawable.rate_us_0);
            FrameLayout.LayoutParams rateLayoutParams = new FrameLayout.LayoutParams(canvasWidth, canvasHeight, Gravity.BOTTOM | Gravity.START);
            rateLayout.setLayoutParams(rateLayoutParams);

            touchController.addTouchableView(rateButton, false);
            current = null;
        }
        else {
            current = (AnimationDrawable)rateButton.getBackground();
        }

        AnimationDrawable rateAnimation = createRateAnimation();
        GameUtils.applyBackground(rateButton, rateAnimation);
        // Recycled only after the new background is applied, so the button never draws a recycled
        // frame.
        recycleAnimation(current);
        // an already shown rate button restarts its animation right away
        if (current != null)
            rateAnimation.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        splashView = inflater.inflate(R.layout.activity_splash_view, container, false);
        // The controller must exist before the setup calls below, which all register views with
        // it.
        touchController = new GlobalTouchController.ViewListTouchController();
        this.container = splashView.findViewById(R.id.container);

        Resources resources = getResources();
        BitmapDrawable bg = GameUtils.loadScaledDrawable(resources, R.drawable.iphone5_start_background);

        GameUtils.applyBackground(this.container, bg);
        focusTracker = new FocusStateTracker(this);
        songVolume = 86;
        yohoVolume = 65;
        successVolume = 65;
        // Input stays off until fadeInButtons ends.
        inputEnabled = new AtomicBoolean(false);

        setupTitle();
        setupPlayButton();
        // Must follow setupPlayButton and precede setTouchController, since showPromo registers
        // the icon with the controller.
        showPromo(View.VISIBLE);
        this.container.setTouchController(touchController);
        // setupRateAnimation must precede setupRateButton, which reads the animation it applied as
        // the rate button's background.
        setupRateAnimation();
        setupRateButton();

        // Every control starts disabled; fadeInButtons enables them when its fade ends.
        rateButton.setClickable(false);
        if (promoImage != null) {
            promoImage.setClickable(false);
            touchController.setViewEnabled(promoImage, false);
        }

        touchController.setViewEnabled(rateButton, false);
        playButton.setClickable(false);
        touchController.setViewEnabled(playButton, false);

        fadeInButtons();
        // Created during view creation on the main thread, so the runnables posted to it run
        // there.
        handler = new Handler();

        setupSparkles();

        // Cleared again by the completion listeners below, so a finished sound is not faded in
        // onPause.
        successPlaying = new AtomicBoolean(false);
        yohoPlaying = new AtomicBoolean(false);
        successPlayer = MediaPlayer.create(getContext(), R.raw.puzzle5_success);
        yohoPlayer = MediaPlayer.create(getContext(), R.raw.puzzle11_yoho);
        yohoPlayer.setVolume(yohoVolume / 100.0f, yohoVolume / 100.0f);
        yohoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                yohoPlaying.set(false);
            }
        });
        successPlayer.setVolume(successVolume / 100.0f, successVolume / 100.0f);
        successPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                successPlaying.set(false);
            }
        });


        songPlayer = MediaPlayer.create(getContext(), R.raw.startsonga);
        songPlayer.setVolume(songVolume / 100.0f, songVolume / 100.0f);
        // The song loops and is started only from onResult.
        songPlayer.setLooping(true);
        songPlaying = new AtomicBoolean(false);
        return splashView;
    }

    /**
     * Releases what the view created: the animators, background bitmaps, button animations, the
     * promotion icon and layout, the players and the click sound.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseSparkles();
        if (container != null) {
            GameUtils.recycleBackground(container);
            container = null;
        }

        if (titleText != null) {
            GameUtils.recycleBackground(titleText);
            titleText = null;
            titleBitmap = null;
        }

        if (rateButton != null) {
            Drawable background = rateButton.getBackground();
            // The background is detached before its frames are recycled, so the button no longer
            // draws them.
            GameUtils.applyBackground(rateButton, null);
            if (background != null && background instanceof AnimationDrawable)
                recycleAnimation((AnimationDrawable) background);
        }

        if (playButton != null) {
            Drawable background = playButton.getBackground();
            GameUtils.applyBackground(playButton, null);
            if (background != null && background instanceof AnimationDrawable)
                recycleAnimation((AnimationDrawable) background);
        }

        if (promoImage != null) {
            GameUtils.recycleBackground(promoImage);
            promoImage = null;
        }
        if (promoLayout != null) {
            promoLayout.recycle();
            promoLayout = null;
        }

        // Players that a removing pause did not release go with the view.
        releasePlayers();

        // A failure here is printed rather than thrown out of onDestroyView.
        try {
            releaseButtonSound();
            stopPlayAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        focusTracker.transition(FocusStateTracker.FocusState.pause);
        // When the fragment is leaving, the players are released.
        if (isRemoving()) {
            releasePlayers();
        } else {
            // When only paused, the started players fade out over 200 ms and pause instead of
            // being released, so onRunning can rewind and start them again.
            shortAnimator.stop();
            longAnimator.stop();
            if (songPlaying.get())
                GameUtils.fadeOutAndPause(200, songPlayer, songVolume);
            if (successPlaying.get())
                GameUtils.fadeOutAndPause(200, successPlayer, successVolume);
            if (yohoPlaying.get())
                GameUtils.fadeOutAndPause(200, yohoPlayer, yohoVolume);
        }
    }

    /**
     * Fades the players out over 1100 ms and releases them, then clears the fields so later code
     * does not touch released players.
     */
    private void releasePlayers() {
        GameUtils.fadeOutAndRelease(1100, songPlayer, songVolume);
        GameUtils.fadeOutAndRelease(1100, successPlayer, successVolume);
        GameUtils.fadeOutAndRelease(1100, yohoPlayer, yohoVolume);
        songPlayer = null;
        successPlayer = null;
        yohoPlayer = null;
    }

    @Override
    public View getContentView() {
        return splashView;
    }

    @Override
    public void onResume() {
        super.onResume();
        focusTracker.transition(FocusStateTracker.FocusState.onresume_running);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        FocusStateTracker.FocusState state = hasFocus ? FocusStateTracker.FocusState.onWindowFocusChangedFocused :
                FocusStateTracker.FocusState.onWindowFocusChangedNotFocused;
        focusTracker.transition(state);
    }

    @Override
    public boolean onResult(boolean isDone) {
        Log.d("monkey", "in done result " + isDone);
        if (isDone && !isRemoving()) {
            doneCount++;
            if (doneCount == 1) {
                songPlaying.set(true);
                songPlayer.start();
                longAnimator.restart();
            }
        }
        return isDone;
    }

    /**
     * Clears the purchasing flag, rewinds all three players and restores their volumes after any
     * fade. It then posts a task that starts the success and yoho sounds 550 ms later unless the
     * tracker is paused by then. doneCount is reset so the next finished run starts the song
     * again.
     */
    @Override
    public void onRunning() {

        ParentActivity parent = getParentActivity();
        if (parent != null)
            parent.setPurchasing(false);

        successPlayer.seekTo(0);
        yohoPlayer.seekTo(0);
        songPlayer.seekTo(0);
        yohoPlayer.setVolume(yohoVolume / 100.0f, yohoVolume / 100.0f);
        successPlayer.setVolume(successVolume / 100.0f, successVolume / 100.0f);
        songPlayer.setVolume(songVolume / 100.0f, songVolume / 100.0f);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If releasePlayers has cleared the players before this runs, the null dereference
                // is logged and the app process is killed.
                try {
                    if (!focusTracker.isPaused()) {
                        successPlaying.set(true);
                        successPlayer.start();
                        yohoPlaying.set(true);
                        yohoPlayer.start();
                    }
                } catch (NullPointerException e) {
                    Log.e("crash", "starting when paused", e);
                    GameUtils.killAppProcess();
                }
            }
        }, 550);
        doneCount = 0;
        shortAnimator.restart();
    }

    /**
     * Opens the URL stored on the view under PROMOTION_URL_KEY, marking the activity as purchasing
     * first when it exists. A view without a String tag is ignored.
     */
    public void openPromotion(View view) {
        Object object = view.getTag(R.string.PROMOTION_URL_KEY);
        if (object != null && object instanceof String) {
            ParentActivity parent = getParentActivity();
            if (parent != null)
                parent.setPurchasing(true);
            final String sessionUrl = (String)object;
            launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(sessionUrl)));
        }
    }
}
