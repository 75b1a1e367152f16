/*
 * Handles a tap on the promotion icon. It disables the other splash controls, replaces any earlier
 * promotion layout with a freshly built one, and wires the new layout's child views by their type
 * tag. Views tagged "PROMOTION" get a listener that opens the promotion, and views tagged "CLOSE"
 * get one that hides the layout. Both child listeners reach the fragment through this object's
 * fragment field, so all of them share the fragment's touch controller, promoLayout and promoSet.
 */
package com.calnedor.puzzleforchildren;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.puzzle.ui.TouchHighlightListener;

class PromoLayoutTouchListener extends TouchHighlightListener {
    final SplashFragment fragment;
    final ImageView imageView;
    final FrameLayout layout;
    PromoLayoutTouchListener(final SplashFragment fragment, boolean keepHighlightOnRelease, ImageView imageView, FrameLayout layout) {
        super(keepHighlightOnRelease);
        this.fragment = fragment;
        this.imageView = imageView;
        this.layout = layout;
    }

    @Override
    public void onTap() {

        // The icon, rate button and play button stay disabled until hidePromoViews re-enables
        // them.
        if (imageView != null)
            fragment.touchController.setViewEnabled(imageView, false); // you can't tap this while a promo is shown
        if (fragment.rateButton != null)
            fragment.touchController.setViewEnabled(fragment.rateButton, false); // you can't tap this while a promo is shown

        fragment.touchController.setViewEnabled(fragment.playButton, false); //you can't tap this while a promo is shown

        // An earlier layout's views are taken out of the touch controller before it is recycled,
        // so the controller keeps none of its views.
        if (fragment.promoLayout != null) {

            for (View imageView : fragment.promoLayout.getViewsWithImagesToRecycle())
                fragment.touchController.removeTouchableView(imageView);
            fragment.promoLayout.recycle();
        }

        // Built from the promoSet last chosen by the fragment's showPromo, so repeated taps show
        // the same set until showPromo runs again.
        fragment.promoLayout = PromotionViewFactory.createPromotionView(fragment.getContext(), layout, fragment.promoSet);

        for (View view : fragment.promoLayout.getViewsWithImagesToRecycle()) {
            if (view != null) {

                Object viewTypeObject = view.getTag(R.string.PROMOTION_CHECK_TYPE_KEY);
                // Views with no String tag, or with any other type, get no listener and are not
                // made touchable.
                if (viewTypeObject != null && viewTypeObject instanceof String) {
                    final String type = (String) viewTypeObject;

                    if (type.equals("PROMOTION")) {
                        TouchHighlightListener listener = new PromotionTouchListener(this, true, view);
                        listener.setLongPressEnabled(false);
                        view.setOnTouchListener(listener);
                        fragment.touchController.addTouchableView(view, true);
                    }
                    else if (type.equals("CLOSE")) {
                        TouchHighlightListener listener = new CloseTouchListener(this, true, view);
                        listener.setLongPressEnabled(false);
                        view.setOnTouchListener(listener);
                        fragment.touchController.addTouchableView(view, true);
                        // Moved to the end of its parent's child order, so the close button draws
                        // above the sibling promotion views.
                        view.bringToFront();
                        view.invalidate();
                    }
                }
            }
        }
        // Added last to the container, so the promotion layout sits over the splash views.
        layout.addView(fragment.promoLayout);
        fragment.promoLayout.setVisibility(View.VISIBLE);
    }
}
