package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiPiecePuzzleTest {
    @After
    public void close() {
        App.closeAll();
    }

    private static final String[] ANIMATIONS = {"CrocodilePuzzleHandler", "MonsterPuzzleHandler", "MonsterPuzzleListener",
            "DogPuzzleListener", "MonsterController", "CarWashController", "CarAnimalController", "HenAnimalController",
            "ElephantAnimalController", "Puzzle14Animator", "Puzzle13Animator", "GolfSwingAnimator",
            "DeerAnimationController", "TreemanAnimationController", "CakeEndAnimation"};

    private static App openSelector() {
        App app = new App();
        App.idle(4000);
        app.tap(app.screen(SplashFragment.class).playButton);
        App.idle(1500);
        app.tap(app.screen().getView().findViewById(R.id.selview_second_selection_button));
        App.idle(1000);
        return app;
    }

    /**
     * Opens the level from the selector, places its pieces and waits for its finished image.
     */
    private static MultiPieceFragment play(App app, int level) {
        app.tapCover(level);
        App.idle(1000);
        MultiPieceFragment puzzle = app.screen(MultiPieceFragment.class);
        app.placeAllPieces("draggablePieces");
        assertEquals("level " + (level + 1), App.<Integer>field(puzzle, "columnCount"), App.field(puzzle, "placedCount"));
        View finished = App.field(puzzle, "overlayView");
        Ticks.until(() -> finished.getAlpha() == 1f, 60_000);
        return puzzle;
    }

    @Test
    public void aLevelIsPlayedFromItsSelectorToTheFinishedImageAndBack() {
        App app = openSelector();
        app.tapCover(0);
        App.idle(1000);
        app.tap(App.field(app.screen(), "helpTouchOverlay"));
        App.idle(1000);
        assertTrue("the small back button", app.screen() instanceof WholePieceFragment);

        MultiPieceFragment puzzle = play(app, 0);
        GameImageView picture = App.field(puzzle, "mainImageView");
        Ticks.until(() -> !picture.getCurrentModelInUse().isPlaying(), 10_000);
        app.tap(picture);
        assertTrue("a tap replays the animation", picture.getCurrentModelInUse().isPlaying());
        app.tap(App.field(puzzle, "overlayView"));
        App.idle(1000);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof WholePieceFragment);
    }

    @Test
    public void everyLevelSnapsInAllItsPiecesAndRunsItsOwnAnimationToTheEnd() throws Exception {
        App app = openSelector();
        StorePurchases.reportOwnedPurchase();
        App.idle(500);
        for (int level = 0; level < ANIMATIONS.length; level++) {
            MultiPieceFragment puzzle = play(app, level);
            assertEquals("level " + (level + 1), ANIMATIONS[level], App.field(puzzle, "activePuzzle").getClass().getSimpleName());
            app.tap(App.field(puzzle, "overlayView"));
            App.idle(1000);
        }
    }
}
