/*
 * Plays multi-piece levels end to end through the App test helper, reading the fragment's private
 * fields by name to check counts, sounds and views. One test walks a single level: the back
 * overlay, one placed piece with its sound and star burst, then the remaining pieces, the finished
 * image, the replayed animation and the way back to the selector. The other test unlocks
 * everything through a reported purchase and plays each level in order, checking which animation
 * class drives it. Waits that depend on the game loop go through Ticks, so real time and the main
 * looper's clock advance together.
 */
package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.SoundPool;
import android.view.View;

import java.util.List;

import drag.DragController;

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

    /**
     * Expected simple class name of the active puzzle for each level, by index. Its 15 entries
     * match the 15 covers of this selector, and the loop below plays exactly that many levels.
     */
    private static final String[] ANIMATIONS = {"CrocodilePuzzleHandler", "MonsterPuzzleHandler", "MonsterPuzzleListener",
            "DogPuzzleListener", "MonsterController", "CarWashController", "CarAnimalController", "HenAnimalController",
            "ElephantAnimalController", "Puzzle14Animator", "Puzzle13Animator", "GolfSwingAnimator",
            "DeerAnimationController", "TreemanAnimationController", "CakeEndAnimation"};

    /**
     * Opens the level from the selector, places its pieces and waits for its finished image.
     */
    private static MultiPieceFragment play(App app, int level) {
        app.tapCover(level);
        App.idle(1000);
        MultiPieceFragment puzzle = app.screen(MultiPieceFragment.class);
        // Integer.MAX_VALUE places every piece, and the equal counts confirm none was left
        // unplaced.
        app.placePieces("draggablePieces", Integer.MAX_VALUE);
        assertEquals("level " + (level + 1), App.<Integer>field(puzzle, "pieceCount"), App.field(puzzle, "placedCount"));
        View finished = App.field(puzzle, "overlayView");
        // Ticks in real time, for up to 60 s, until the finished image has faded fully in.
        Ticks.until(() -> finished.getAlpha() == 1f, 60_000);
        return puzzle;
    }

    @Test
    public void aLevelIsPlayedFromItsSelectorToTheFinishedImageAndBack() {
        App app = App.throughPuzzleTypeScreen(R.id.selview_second_selection_button);
        app.tapCover(0);
        App.idle(1000);
        // Inside a level, the help overlay acts as the small back button and leads to the
        // selector.
        app.tap(App.field(app.screen(), "helpTouchOverlay"));
        App.idle(1000);
        assertTrue("the small back button", app.screen() instanceof WholePieceFragment);

        app.tapCover(0);
        App.idle(1000);
        MultiPieceFragment puzzle = app.screen(MultiPieceFragment.class);
        // The first drop target's bounds are copied into a new Rect before any piece is placed,
        // and the star positions below are measured against its centre.
        Rect target = new Rect(((Product2) App.<DragController>field(puzzle, "dragController").getTargets().get(0)).bounds);
        app.placePieces("draggablePieces", 1);
        App.idle(100);
        assertEquals(1, (int) App.<Integer>field(puzzle, "placedCount"));
        assertTrue("its sound", shadowOf(App.<SoundPool>field(puzzle, "soundPool")).wasResourcePlayed(App.field(puzzle, "completionSound")));
        // Index of the star group that belongs to the first piece.
        int group = App.<int[]>field(puzzle, "pieceGroupIndices")[0];
        for (GameImageView star : App.<List<GameImageView[]>>field(puzzle, "pieceGroups").get(group)) {
            // Each star's centre is the target's centre plus the star's own offsets, 40 px higher
            // on the y axis, within 1 px. For example, a target centred at (300, 200) with offsets
            // (10, −5) puts the star's centre at (310, 155).
            assertEquals("a star burst centred on the piece", target.centerX() + App.<Integer>field(star, "offsetX"),
                    star.getX() + star.getWidth() / 2f, 1f);
            assertEquals(target.centerY() - 40 + App.<Integer>field(star, "offsetY"), star.getY() + star.getHeight() / 2f, 1f);
        }
        app.placePieces("draggablePieces", Integer.MAX_VALUE);
        View finished = App.field(puzzle, "overlayView");
        Ticks.until(() -> finished.getAlpha() == 1f, 60_000);
        GameImageView picture = App.field(puzzle, "mainImageView");
        // Waits until the animation has stopped, so that isPlaying after the tap can only be true
        // if the tap restarted it.
        Ticks.until(() -> !picture.getCurrentModelInUse().isPlaying(), 10_000);
        app.tap(picture);
        assertTrue("a tap replays the animation", picture.getCurrentModelInUse().isPlaying());
        app.tap(App.field(puzzle, "overlayView"));
        App.idle(1000);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof WholePieceFragment);
    }

    @Test
    public void everyLevelSnapsInAllItsPiecesAndRunsItsOwnAnimationToTheEnd() throws Exception {
        App app = App.throughPuzzleTypeScreen(R.id.selview_second_selection_button);
        // The reported purchase unlocks the levels from the fifth on; without it only the first
        // four could be played.
        StorePurchases.reportOwnedPurchase();
        App.idle(500);
        for (int level = 0; level < ANIMATIONS.length; level++) {
            MultiPieceFragment puzzle = play(app, level);
            assertEquals("level " + (level + 1), ANIMATIONS[level], App.field(puzzle, "activePuzzle").getClass().getSimpleName());
            // Index 10 is the eleventh level, Puzzle13Animator, and its own sound pool must have
            // played the success tune.
            if (level == 10) {
                SoundPool sounds = App.field(App.field(puzzle, "activePuzzle"), "soundPool");
                assertTrue("its success tune", shadowOf(sounds).wasResourcePlayed(R.raw.music_success_tradala));
            }
            // Tapping the finished image returns to the selector for the next level.
            app.tap(App.field(puzzle, "overlayView"));
            App.idle(1000);
        }
    }
}
