/*
 * Shows two large image buttons, each of which opens a different puzzle swiper screen, and plays
 * the shared menu music while the screen is visible. onCreateView builds and sizes the buttons,
 * wires them to a touch controller that is disabled on the first accepted tap, and loads a click
 * sound. Lifecycle and window focus events are fed into a FocusStateTracker, and onRunning is
 * invoked through its FocusListener interface to clear highlights and start the music. The
 * selectionMade flag decides at pause and teardown whether the music is paused or stopped, or left
 * playing for the next screen.
 */
package com.calnedor.puzzleforchildren;

import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import app.puzzle.ui.ScreenType;
import app.puzzle.ui.SharedMusicPlayer;
import app.puzzle.ui.TouchHighlightListener;

public class SelectionFragment extends BaseFragment implements FocusStateTracker.FocusListener {

    private GlobalTouchController touchContainer;
    private View rootView;
    private FocusStateTracker musicStateTracker;
    private GlobalTouchController.ViewListTouchController touchLock;
    private ImageView firstButton;
    private ImageView secondButton;
    /**
     * Set once a button tap is accepted; after that, onPause and onDestroyView leave the shared
     * music alone, so it keeps playing into the chosen screen.
     */
    private boolean selectionMade;
    private SoundPool soundPool;
    private int clickSoundId;
    /**
     * Records whether this fragment asked the shared player to play, so onPause only pauses music
     * that it started.
     */
    private AtomicBoolean musicStarted;

    private void startSelection(ScreenType destination) {
        // Disabling the controller blocks further touches on both buttons, so a quick double tap,
        // or a tap on each button, opens only one screen.
        if (!touchLock.setEnabled(false)) // Try lock and will get false if locked from before
            return;

        GameUtils.playSound(soundPool, clickSoundId);
        selectionMade = true;
        ParentActivity act = getParentActivity();
        if (null != act) {
            act.showScreen(destination, 1);
        }
    }

    private void clearButtonHighlights() {
        TouchHighlightListener.clearColor(firstButton, 0);
        TouchHighlightListener.clearColor(secondButton, 0);
    }

    private void startMenuMusic() {
        if (SharedMusicPlayer.isCreated()) {
            musicStarted.set(true);
            SharedMusicPlayer.play(getContext());
        } else {
            // wait a second and see if music is still on
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!musicStateTracker.isPaused()) {
                        musicStarted.set(true);
                        SharedMusicPlayer.play(getContext());
                    }
                }
            }, 1000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_selection_view, container, false);
        this.selectionMade = false;

        musicStateTracker = new FocusStateTracker(this);

        // The selectors' saved scroll position restarts whenever the selection screen is built.
        GameUtils.selectorScrollX = 0;

        touchContainer = rootView.findViewById(R.id.container);

        Drawable backgroundDrawable = GameUtils.loadScaledDrawable(getResources(), R.drawable.iphone_start_background);
        GameUtils.applyBackground(touchContainer, backgroundDrawable);

        musicStarted = new AtomicBoolean(false);

        double screenShortSide = GameUtils.screenShortSide;
        // Each button is 80% of the screen's short side tall; with a short side of 1000 px, that
        // gives 800 px buttons with 40 px of spacing.
        int buttonHeight = (int) (screenShortSide * 0.8);
        int buttonWidth = GameUtils.scaledWidth(getResources(), buttonHeight, R.drawable.menubutton_1_lightblue);
        int buttonSpacing = (int) (screenShortSide * 0.04);

        firstButton = rootView.findViewById(R.id.selview_first_selection_button);

        Drawable buttonDrawable = GameUtils.loadScaledDrawable(getResources(), R.drawable.menubutton_1_lightblue);
        GameUtils.applyBackground(firstButton, buttonDrawable);

        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(
                buttonWidth, buttonHeight);
        // Only the inner edges get margins, so the gap between the two buttons is twice
        // buttonSpacing, which is 80 px in the example above.
        lay.setMargins(0, 0, buttonSpacing, 0);
        firstButton.setLayoutParams(lay);
        firstButton.setOnTouchListener(new TouchHighlightListener() {
            @Override
            public void onTap() {
                startSelection(ScreenType.WholePieceSwiper);
            }
        });

        // Get the second button.
        secondButton = rootView.findViewById(R.id.selview_second_selection_button);
        buttonDrawable = GameUtils.loadScaledDrawable(getResources(), R.drawable.menubutton_2_lightblue);
        GameUtils.applyBackground(secondButton, buttonDrawable);
        lay = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        lay.setMargins(buttonSpacing, 0, 0, 0);
        secondButton.setLayoutParams(lay);
        secondButton.setOnTouchListener(new TouchHighlightListener() {
            @Override
            public void onTap() {
                startSelection(ScreenType.MultiPieceSwiper);
            }
        });

        // Both buttons are registered with the controller, and the container routes touches
        // through it; startSelection relies on this controller to lock out later taps.
        touchLock = new GlobalTouchController.ViewListTouchController();
        touchLock.addTouchableView(firstButton, true);
        touchLock.addTouchableView(secondButton, true);
        touchContainer.setTouchController(touchLock);

        // One stream is enough for the single click effect, and the loaded id is the one
        // startSelection plays.
        soundPool = GameUtils.createSoundPool(1 /*maxStreams*/);
        clickSoundId = soundPool.load(getContext(), R.raw.buttonclick, 1/*priority*/);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != touchContainer) {
            GameUtils.recycleBackground(touchContainer);
            touchContainer = null;
        }
        if (null != firstButton) {
            GameUtils.recycleBackground(firstButton);
            firstButton = null;
        }
        if (null != secondButton) {
            GameUtils.recycleBackground(secondButton);
            secondButton = null;
        }
        // Music is stopped only when the screen is left without a choice; after a selection, it
        // continues on the next screen.
        if (!selectionMade) {
            SharedMusicPlayer.stop(getContext());
        }
        if (null != soundPool) {
            soundPool.release();
            soundPool = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The pause state is recorded first, and it is this state that the delayed start in
        // startMenuMusic checks before playing.
        musicStateTracker.transition(FocusStateTracker.FocusState.pause);
        // Music is paused only if no selection was made, the fragment is not destroyed, and this
        // fragment actually started playback.
        if (!selectionMade && !isDestroyed()) {
            if (musicStarted.get()) {
                SharedMusicPlayer.pause(getContext());
                Log.d("eee","shared music is paused");
            } else {
                Log.d("eee","shared music not paused");
            }
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        musicStateTracker.transition(FocusStateTracker.FocusState.onresume_running);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Maps the focus flag onto the tracker's two window-focus states.
        FocusStateTracker.FocusState inputState = (hasFocus ?
                FocusStateTracker.FocusState.onWindowFocusChangedFocused :
                FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
        musicStateTracker.transition(inputState);
    }

    @Override
    public void onRunning() {
        // Clears the highlight colors left on both buttons before the menu music starts.
        clearButtonHighlights();
        startMenuMusic();
    }
}
