/*
 * Delayed task that hides the promotion layout through the fragment reached from the given
 * promotion listener, passing that listener's view.
 */
package com.calnedor.puzzleforchildren;

class PromotionResetRunnable implements Runnable {
    final PromotionTouchListener promotionListener;
    PromotionResetRunnable(final PromotionTouchListener listener) {
        promotionListener = listener;
    }
    @Override
    public void run() {
        promotionListener.parent.fragment.hidePromoViews(promotionListener.view);
    }
}
