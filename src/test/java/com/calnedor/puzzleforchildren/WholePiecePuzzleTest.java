/*
 * Plays whole-piece levels through the App test helper, reading the fragment's private fields by
 * name. One test walks the first level: the menu exit, three holes, the first piece's sound on
 * placing and on a tap, and completion. Another unlocks everything and checks each level's reward
 * stage class. A third pops a balloon. Completion and the balloons advance on the game loop, so
 * waits go through Ticks, and the way back retries taps because a passing balloon may take one.
 */
package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WholePiecePuzzleTest {
    /**
     * Expected simple class name of each level's reward stage, by index. Its 19 entries match the
     * 19 covers, and several stage types recur across levels.
     */
    private static final String[] STAGES = {"RewardSequence", "BalloonRewardLayer", "RewardScene2", "RewardSequence2",
            "BalloonRewardStage", "BubbleScene", "BalloonLevel", "RewardSequence", "RewardFallController",
            "RewardSequence2", "RewardScene", "RewardScene2", "BalloonRewardLayer", "RewardSequence", "BubbleScene",
            "BalloonRewardStage", "BalloonLevel", "RewardScene2", "RewardFallController"};

    @After
    public void close() {
        App.closeAll();
    }

    private static WholePiecePuzzleFragment open(App app, int level) {
        app.tapCover(level);
        App.idle(1000);
        return app.screen(WholePiecePuzzleFragment.class);
    }

    /**
     * Places every piece, checks none is left, then ticks in real time for up to 60 s until the
     * complete image is fully shown.
     */
    private static void finish(App app, WholePiecePuzzleFragment puzzle) {
        app.placePieces("pieceItems", Integer.MAX_VALUE);
        assertEquals(App.<Integer>field(puzzle, "pieceCount"), App.field(puzzle, "placedCount"));
        View complete = App.field(puzzle, "completeImageView");
        Ticks.until(() -> complete.getAlpha() == 1f, 60_000);
    }

    /**
     * Taps the complete image until the selector shows; a balloon still passing over it takes the
     * tap and pops instead.
     */
    private static void backToSelector(App app, WholePiecePuzzleFragment puzzle) {
        // Fails after 20 taps, 500 ms of ticks apart, if the selector never appears.
        for (int taps = 0; !(app.screen() instanceof RewardFragment); taps++) {
            assertTrue("the complete image leads back", taps < 20);
            app.tap(App.field(puzzle, "completeImageView"));
            Ticks.run(500);
        }
    }

    @Test
    public void aLevelIsPlayedFromItsSelectorToTheCompleteImageAndBack() {
        App app = App.throughPuzzleTypeScreen(R.id.selview_first_selection_button);
        WholePiecePuzzleFragment puzzle = open(app, 0);
        // The menu hit area leaves the level for the selector.
        app.tap(App.field(puzzle, "menuHitArea"));
        App.idle(1000);
        assertTrue("the menu button", app.screen() instanceof RewardFragment);

        puzzle = open(app, 0);
        assertEquals("holes", 3, App.<List<View>>field(puzzle, "holeViews").size());
        app.placePieces("pieceItems", 1);
        SoundPool sounds = App.field(puzzle, "soundPool");
        // The first piece's clip, which plays when the piece is placed and again when the placed
        // piece is tapped.
        int clip = App.<int[]>field(puzzle, "soundClips")[0];
        assertTrue("its clip", shadowOf(sounds).wasResourcePlayed(clip));
        // Cleared so the next check can only pass because of the tap.
        shadowOf(sounds).clearPlayed();
        app.tap(App.<List<View>>field(puzzle, "pieceViews").get(0));
        assertTrue("played again on a tap", shadowOf(sounds).wasResourcePlayed(clip));
        finish(app, puzzle);
        backToSelector(app, puzzle);
    }

    @Test
    public void everyLevelSnapsInItsPiecesAndRunsItsRewardStageToTheCompleteImage() throws Exception {
        App app = App.throughPuzzleTypeScreen(R.id.selview_first_selection_button);
        // The purchase unlocks the levels from the fifth on, so all 19 can be played in turn.
        StorePurchases.reportOwnedPurchase();
        App.idle(500);
        for (int level = 0; level < STAGES.length; level++) {
            WholePiecePuzzleFragment puzzle = open(app, level);
            assertEquals("level " + (level + 1), STAGES[level], App.field(puzzle, "rewardStage").getClass().getSimpleName());
            finish(app, puzzle);
            backToSelector(app, puzzle);
        }
    }

    @Test
    public void aTapOnABalloonPopsIt() {
        App app = App.throughPuzzleTypeScreen(R.id.selview_first_selection_button);
        WholePiecePuzzleFragment puzzle = open(app, 1);
        app.placePieces("pieceItems", Integer.MAX_VALUE);
        GameImageView[] balloons = App.field(App.field(puzzle, "rewardStage"), "balloons");
        GameImageView[] shown = new GameImageView[1];
        // Waits up to 20 s for a fully opaque balloon whose centre lies inside the checked box.
        // The loop has no break, so the last qualifying balloon in the array is taken.
        Ticks.until(() -> {
            for (GameImageView balloon : balloons) {
                float[] c = App.centre(balloon);
                if (balloon.getAlpha() == 1f && c[0] > 0 && c[0] < 1136 && c[1] > 100 && c[1] < 600) {
                    shown[0] = balloon;
                }
            }
            return shown[0] != null;
        }, 20_000);
        GameImageView burst = App.field(shown[0], "burst");
        // The burst image is hidden before the tap and fully shown right after it, with no ticks
        // in between.
        assertEquals(0f, burst.getAlpha(), 0f);
        app.tap(shown[0]);
        assertEquals("the balloon bursts", 1f, burst.getAlpha(), 0f);
        assertFalse("a popped balloon takes no more taps", App.<Boolean>field(shown[0], "active"));
    }
}
