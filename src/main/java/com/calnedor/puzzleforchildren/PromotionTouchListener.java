/*
 * Handles a tap on a promotion view: the fragment opens the view's tagged URL, and a task posted
 * 1200 ms later hides the promotion layout again.
 */
package com.calnedor.puzzleforchildren;

import android.view.View;

import app.puzzle.ui.TouchHighlightListener;

class PromotionTouchListener extends TouchHighlightListener {
    final PromoLayoutTouchListener parent;
    final View view;
    PromotionTouchListener(final PromoLayoutTouchListener promoLayoutTouchListener, boolean keepHighlightOnRelease, View view) {
        super(keepHighlightOnRelease);
        this.parent = promoLayoutTouchListener;
        this.view = view;
    }

    @Override
    public void onTap() {

        parent.fragment.openPromotion(view);

        parent.fragment.handler.postDelayed(new PromotionResetRunnable(this), 1200);
    }
}
