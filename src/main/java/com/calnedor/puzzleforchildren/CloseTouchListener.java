/*
 * Touch listener for the promotion layout's close button: a tap asks the fragment, reached through
 * the owning promo listener, to hide the promotion views.
 */
package com.calnedor.puzzleforchildren;

import android.view.View;

import app.puzzle.ui.TouchHighlightListener;

class CloseTouchListener extends TouchHighlightListener {
    final PromoLayoutTouchListener parent;
    final View view;
    CloseTouchListener(final PromoLayoutTouchListener parent, boolean keepHighlightOnRelease, View view) {
        super(keepHighlightOnRelease);
        this.parent = parent;
        this.view = view; // close button
    }

    @Override
    public void onTap() {
        parent.fragment.hidePromoViews(view);
    }
}
