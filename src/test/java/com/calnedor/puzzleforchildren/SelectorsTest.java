/*
 * Drives both level selectors from the puzzle-type screen: the first button leads to
 * RewardFragment with 19 covers, the second to WholePieceFragment with 15. The tests check the
 * covers' lock states, scrolling, opening a free level, the back button, the unlock dialog for a
 * locked cover with its click sound, and how a reported purchase opens every level in both
 * selectors. Without a purchase, only the first four covers of each selector are open.
 */
package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SelectorsTest {
    @After
    public void close() {
        App.closeAll();
    }

    /**
     * Set by each test to the app it drives; open() acts on it.
     */
    private App app;

    /**
     * Taps a button in the current screen's view and gives the resulting screen change a second to
     * settle.
     */
    private void open(int button) {
        app.tap(app.screen().getView().findViewById(button));
        App.idle(1000);
    }

    /**
     * Without a purchase, indices 0 to 3 are open and every cover from index 4 on is locked.
     */
    private static void assertFreeLevelsOpen(List<ImageButton> covers) {
        for (int i = 0; i < covers.size(); i++) {
            assertEquals("level " + (i + 1), i >= 4, App.locked(covers.get(i)));
        }
    }

    @Test
    public void theWholePieceSelectorShowsItsCoversScrollsAndOpensAnOpenLevel() {
        app = App.throughPuzzleTypeScreen(R.id.selview_first_selection_button);
        assertTrue(app.screen() instanceof RewardFragment);
        List<ImageButton> covers = app.covers();
        assertEquals(19, covers.size());
        assertFreeLevelsOpen(covers);

        View scroll = app.screen().getView().findViewById(R.id.swipehorScroll);
        // A drag over the horizontal scroller must leave it scrolled to a positive offset.
        app.drag(scroll, 100, 320);
        App.idle(1000);
        assertTrue("scrolled", scroll.getScrollX() > 0);

        app.tap(app.covers().get(1));
        App.idle(500);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof WholePiecePuzzleFragment);
    }

    @Test
    public void theMultiPieceSelectorOpensAnOpenLevelAndItsBackButtonReturns() {
        app = App.throughPuzzleTypeScreen(R.id.selview_second_selection_button);
        assertTrue(app.screen() instanceof WholePieceFragment);
        assertEquals(15, app.covers().size());
        assertFreeLevelsOpen(app.covers());

        open(R.id.whole_piece_backbutton);
        assertTrue(app.screen() instanceof SelectionFragment);

        open(R.id.selview_second_selection_button);
        app.tapCover(0);
        App.idle(500);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof MultiPieceFragment);
    }

    @Test
    public void aLockedCoverOpensTheUnlockDialogWhoseYesStartsAPurchaseThatTheStoreDoesNotComplete() {
        app = App.throughPuzzleTypeScreen(R.id.selview_first_selection_button);
        View dialog = app.screen().getView().findViewById(R.id.purchase_layout);
        app.tapCover(4);
        App.idle(500);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // Taken while the dialog is open, so the player's state can still be read after the dialog
        // closes.
        MediaPlayer click = App.field(app.screen(), "clickPlayer");
        ImageButton cover = app.covers().get(4);
        // The cover's art may be its background or its image drawable, and whichever is present is
        // checked.
        Drawable art = cover.getBackground() != null ? cover.getBackground() : cover.getDrawable();
        // 0x99000000 with SRC_ATOP is the press tint, and it must no longer be applied once the
        // tap ends.
        assertNotEquals("the press tint clears on release", new PorterDuffColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP), art.getColorFilter());
        open(R.id.purchase_no_button);
        assertEquals(View.GONE, dialog.getVisibility());
        // END is the state Robolectric's shadow reports for a released MediaPlayer.
        assertEquals("the click's player is released once it has played", ShadowMediaPlayer.State.END, shadowOf(click).getState());

        app.tapCover(4);
        App.idle(500);
        // Yes starts a purchase that is never completed, so nothing unlocks and the selector stays
        // on screen.
        open(R.id.purchase_yes_button);
        assertEquals(View.GONE, dialog.getVisibility());
        assertFalse(PurchaseStore.isPurchased(app.activity()));
        assertFreeLevelsOpen(app.covers());
        assertTrue(app.screen() instanceof RewardFragment);
    }

    @Test
    public void aPurchaseTheStoreReportsOpensEveryLevelOfBothSelectors() throws Exception {
        app = App.throughPuzzleTypeScreen(R.id.selview_second_selection_button);
        // A single reported purchase unlocks both selectors, which is checked by walking back to
        // the other one.
        StorePurchases.reportOwnedPurchase();
        App.idle(500);
        assertTrue(PurchaseStore.isPurchased(app.activity()));
        for (ImageButton cover : app.covers()) {
            assertFalse(App.locked(cover));
        }
        open(R.id.whole_piece_backbutton);
        open(R.id.selview_first_selection_button);
        for (ImageButton cover : app.covers()) {
            assertFalse(App.locked(cover));
        }
        // Index 18 is the last of the 19 covers, and it was locked before the purchase.
        app.tapCover(18);
        App.idle(500);
        assertTrue(app.screen() instanceof WholePiecePuzzleFragment);
    }
}
