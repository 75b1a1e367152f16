/*
 * Builds the in-game cross-promotion UI: a corner app icon and a hidden popup that lists other
 * apps with store links. PromotionSet.create picks a store-specific subclass whose buildStoreUrl
 * formats the links. Its constructor fills three parallel arrays (corner icons, popup icons, URLs)
 * based on the default locale's language, then fixes one random corner icon. createAppIcon shows
 * that selected icon, while createPromotionView inflates the popup, sizes the title and close
 * button from GameUtils' screen sides, and passes the icon work to addSingleIcon, addTwoIcons or
 * addThreeIcons by entry count. Each image view gets a drawable from GameUtils.loadScaledDrawable
 * and is passed to the popup's addRecyclableView; the close and icon views are tagged "CLOSE" or
 * "PROMOTION", and icon views also carry their store URL.
 */
package com.calnedor.puzzleforchildren;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Random;

public class PromotionViewFactory {
    /**
     * Returns a value in [0, n) from a fresh Random; n must be positive or nextInt throws, so
     * callers pass a non-empty array length.
     */
    private static int randomIndex(int n) {
        Random rand = new Random();
        return rand.nextInt(n);
    }

    /**
     * True once PurchaseStore reports at least 10 starts, so 9 gives false and 10 gives true;
     * nothing here changes that count.
     */
    public static boolean shouldShowPromotion(Context context) {
        boolean showPromotion = PurchaseStore.getTimesStarted(context) >= 10;
        return showPromotion;
    }

    private static class AmazonPromotionSet extends PromotionSet {
        @Override
        protected String buildStoreUrl(String id) {
            return "amzn://apps/android?p=" + id;
        }
    }

    private static class GooglePlayPromotionSet extends PromotionSet {
        @Override
        protected String buildStoreUrl(String id) {
            return "market://details?id=" + id;
        }
    }

    /**
     * Holds the promotion entries for the current language as parallel arrays: index i of
     * iconResIds, popupIconResIds and storeUrls describes the same app, so all three must keep the
     * same length and order.
     */
    public static abstract class PromotionSet {

        /**
         * Called from loadForLanguage during the base constructor, before any subclass field
         * initializers run, so overrides must build the URL from id alone.
         */
        protected abstract String buildStoreUrl(String id);
        /**
         * createPromotionView reads its length to choose the 1-, 2- or 3-icon layout, and the
         * constructor draws selectedIconRes from it.
         */
        private int[] iconResIds;
        public int[] popupIconResIds;
        public String[] storeUrls;
        private final int randomIndex;
        /**
         * The corner icon for createAppIcon, fixed for the life of this set; the popup builders
         * use popupIconResIds instead.
         */
        public final int selectedIconRes;

        /**
         * The arrays must be filled before the random pick because randomIndex reads
         * iconResIds.length; with the default language the length is 3, so the index is 0, 1 or 2.
         */
        public PromotionSet() {
            loadForLanguage();
            randomIndex = randomIndex(iconResIds.length);
            selectedIconRes = iconResIds[randomIndex];
        }

        private void loadForLanguage() {
            // Keys on the default locale's language code at construction time, so a later locale
            // change only takes effect in a new set.
            switch (Locale.getDefault().getLanguage()) {
                // These languages get a single entry, which leads createPromotionView to
                // addSingleIcon.
                case "fi":
                case "ja":
                case "pt":
                case "tr":
                    iconResIds = new int[]{
                            R.drawable.app_icon_2,
                    };
                    popupIconResIds = new int[]{
                            R.drawable.app_icon_in_popup_2,
                    };
                    storeUrls = new String[]{
                            buildStoreUrl("com.example.puzzlefortoddlersfree")
                    };
                    break;
                // Two-entry list, which leads createPromotionView to addTwoIcons.
                case "nb":
                case "nn":
                case "da":
                    iconResIds = new int[]{
                            R.drawable.app_icon_1,
                            R.drawable.app_icon_2
                    };
                    popupIconResIds = new int[]{
                            R.drawable.app_icon_in_popup_1,
                            R.drawable.app_icon_in_popup_2
                    };
                    storeUrls = new String[]{
                            buildStoreUrl("com.example.peekaboo"),
                            buildStoreUrl("com.example.puzzlefortoddlersfree")
                    };
                    break;
                // Every other language gets all three entries and the three-icon layout. Every
                // branch assigns all three arrays with at least one element, which randomIndex and
                // the popup builders rely on.
                default:
                    iconResIds = new int[]{
                            R.drawable.app_icon_0,
                            R.drawable.app_icon_1,
                            R.drawable.app_icon_2
                    };
                    popupIconResIds = new int[]{
                            R.drawable.app_icon_in_popup_0,
                            R.drawable.app_icon_in_popup_1,
                            R.drawable.app_icon_in_popup_2
                    };
                    storeUrls = new String[]{
                            buildStoreUrl("com.example.gameforkids"),
                            buildStoreUrl("com.example.peekaboo"),
                            buildStoreUrl("com.example.puzzlefortoddlersfree")
                    };
                    break;
            }
        }

        /**
         * The store type is read once here; the returned set's URLs already carry that store's
         * scheme.
         */
        public static PromotionSet create() {
            PromotionSet promotionSet;
            if (PurchaseStore.getStore() == PurchaseStore.StoreType.AMAZON) {
                promotionSet = new AmazonPromotionSet();
            } else {
                promotionSet = new GooglePlayPromotionSet();
            }

            return promotionSet;
        }
    }


    /**
     * Returns a detached ImageView whose FrameLayout params assume a FrameLayout parent; with the
     * same set, every call shows the same selectedIconRes. A short side of 640 gives a height of
     * 192.
     */
    public static ImageView createAppIcon(Context context, PromotionSet promotionSet) {
        int min = GameUtils.screenShortSide;
        int resid = promotionSet.selectedIconRes;
        // The corner icon is 30% of the short side tall. Its width comes from
        // GameUtils.scaledWidth for that height, anchored bottom-end.
        int imageDesiredHeightScreen = (int) (min * 0.3);
        int imageDesiredWidthScreen = GameUtils.scaledWidth(context.getResources(), imageDesiredHeightScreen, resid);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageDesiredWidthScreen, imageDesiredHeightScreen, Gravity.BOTTOM | Gravity.END);
        ImageView iconImageView = new ImageView(context);
        iconImageView.setLayoutParams(params);
        GameUtils.applyBackground(iconImageView, GameUtils.loadScaledDrawable(context.getResources(), resid));

        return iconImageView;
    }

    /**
     * Builds the popup from R.layout.promotion_view without attaching it to parent. Parent only
     * supplies the layout parameters. Sizes come from GameUtils' short and long screen
     * sides.
     */
    public static FrameLayoutWithRecycleMethod createPromotionView(Context context, FrameLayout parent, PromotionSet promotionSet) {
        int min = GameUtils.screenShortSide;
        int max = GameUtils.screenLongSide;

        // Title height is 38% of the short side, rounded to nearest: 0.38 * 640 + 0.5 = 243.7,
        // stored as 243.
        int titleImageDesiredHeightScreen = (int) (0.38 * min + 0.5);
        int titleImageDesiredWidthScreen = GameUtils.scaledWidth(context.getResources(), titleImageDesiredHeightScreen, R.drawable.promotion_view_title);
        double screenHorizontalCenter = max / 2.0;
        // This left margin centers the title across the long side: with a long side of 960 and a
        // title width of 600, 480 - 300 = 180. It assumes the popup's width spans the long side.
        double leftmostTitleMargin = screenHorizontalCenter - (titleImageDesiredWidthScreen / 2.0);
        int titleLeftMargin = (int) (leftmostTitleMargin + 0.5);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false, so parent only lends layout params; the cast requires the
        // layout's root to be a FrameLayoutWithRecycleMethod, otherwise it throws
        // ClassCastException.
        FrameLayoutWithRecycleMethod promotionView = (FrameLayoutWithRecycleMethod) inflater.inflate(R.layout.promotion_view, parent, false);
        // The popup starts hidden; making it visible is left to the caller.
        promotionView.setVisibility(View.GONE);

        GameUtils.applyBackground(promotionView, GameUtils.loadScaledDrawable(context.getResources(), R.drawable.iphone_popup_moreapps_background_960x640));
        // The popup registers itself too, since it now carries a scaled background drawable like
        // its children.
        promotionView.addRecyclableView(promotionView);

        ImageView titleImageView;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(titleImageDesiredWidthScreen, titleImageDesiredHeightScreen, Gravity.TOP | Gravity.START);
        params.setMargins(titleLeftMargin, 0, 0, 0);
        titleImageView = promotionView.findViewById(R.id.promotion_title);
        titleImageView.setLayoutParams(params);
        GameUtils.applyBackground(titleImageView, GameUtils.loadScaledDrawable(context.getResources(), R.drawable.promotion_view_title));
        promotionView.addRecyclableView(titleImageView);

        // The close button is 15% of the short side tall, with margins of 3.6% and 3%; for 640
        // that is 96 high, 23 from the top and 19 from the end.
        int imageDesiredHeightScreen = (int) (min * 0.15);
        int imageDesiredWidthScreen = GameUtils.scaledWidth(context.getResources(), imageDesiredHeightScreen, R.drawable.settings_close_button_60x60);
        int closeButtonTopMargin = (int) (0.036 * min);
        int closeButtonRightMargin = (int) (0.03 * min);
        ImageView closeImageView;
        params = new FrameLayout.LayoutParams(imageDesiredWidthScreen, imageDesiredHeightScreen, Gravity.TOP | Gravity.END);
        params.setMargins(0, closeButtonTopMargin, closeButtonRightMargin, 0);
        closeImageView = promotionView.findViewById(R.id.promotion_close_button);
        closeImageView.setLayoutParams(params);
        // Marks this view as the close control under the same key the icons set to "PROMOTION".
        closeImageView.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "CLOSE");
        GameUtils.applyBackground(closeImageView, GameUtils.loadScaledDrawable(context.getResources(), R.drawable.settings_close_button_60x60));
        promotionView.addRecyclableView(closeImageView);

        // loadForLanguage only produces 1, 2 or 3 entries, so one of these branches always runs; a
        // longer list would add no icons.
        if (promotionSet.iconResIds.length == 1) {
            addSingleIcon(promotionView, promotionSet, min);
        }
        else if (promotionSet.iconResIds.length == 2) {
            addTwoIcons(promotionView, promotionSet, min, max);
        }
        else if (promotionSet.iconResIds.length == 3) {
            addThreeIcons(promotionView, promotionSet, min, max);
        }

        return promotionView;
    }

    /**
     * The view with id promotion_promotion_icon_1 holds the first icon in every layout.
     */
    private static void addSingleIcon(FrameLayoutWithRecycleMethod promotionView, PromotionSet promotionSet, int min) {
        // The height here is 45% of the short side; the width is scaled from app_icon_in_popup_0
        // whichever icon is shown.
        int imageDesiredHeightScreen = (int) (min * 0.45);
        int imageDesiredWidthScreen = GameUtils.scaledWidth(promotionView.getResources(), imageDesiredHeightScreen, R.drawable.app_icon_in_popup_0);
        // Although named bottom, this value is used as the top margin: min / 1.7 - height / 2 puts
        // the icon's vertical center at min / 1.7 from the top. For 640: 376.47 - 144 = 232.47,
        // rounded to 232.
        double bottomMarginDouble = min / 1.7;
        bottomMarginDouble -= (imageDesiredHeightScreen / 2.0);
        int bottomMargin = (int) (bottomMarginDouble + 0.5);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageDesiredWidthScreen, imageDesiredHeightScreen, Gravity.CENTER_HORIZONTAL);
        params.setMargins(0, bottomMargin, 0, 0);

        ImageView iconImageView;
        iconImageView = promotionView.findViewById(R.id.promotion_promotion_icon_1);
        iconImageView.setScaleType(ImageView.ScaleType.FIT_START);
        // Clears the background so only the FIT_START image draws; here the scaled icon is set as
        // the image, not as a background.
        iconImageView.setBackgroundResource(0);
        iconImageView.setImageDrawable(GameUtils.loadScaledDrawable(promotionView.getResources(), promotionSet.popupIconResIds[0]));
        iconImageView.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        // Stores the URL beside the "PROMOTION" tag, taken from the same index as the drawable.
        iconImageView.setTag(R.string.PROMOTION_URL_KEY, promotionSet.storeUrls[0]);
        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setLayoutParams(params);
        promotionView.addRecyclableView(iconImageView);
    }

    /**
     * Places icons with TOP|START gravity, so each left and top margin is measured from the
     * popup's top-left corner.
     */
    private static void addThreeIcons(FrameLayoutWithRecycleMethod promotionView, PromotionSet promotionSet, int min, int max) {
        // Each of the three icons is a quarter of the long side wide; heights come from
        // scaledHeight for each drawable, so they may differ.
        int imageDesiredWidthScreen = (int) (GameUtils.screenLongSide * 0.25f);

        // Same top offset as the single icon, using the nominal 45% height rather than each icon's
        // actual height; for 640 that is 232.
        double bottomMarginDouble = min / 1.7;
        bottomMarginDouble -= (0.45 * min) / 2.0;
        int bottomMargin = (int) (bottomMarginDouble + 0.5);

        // Splits the remaining width into four equal gaps: 960 - 3 * 240 = 240, so 60 each.
        double totalSpacings = max - (imageDesiredWidthScreen * 3);
        double betweenIconSpacingDouble = totalSpacings / 4.0;
        int betweenIconSpacing = (int) (betweenIconSpacingDouble + 0.5);

        // 8% of the icon width, which is 19 for an icon 240 wide.
        double iconTransparentSpacingDouble = imageDesiredWidthScreen * 0.08;
        int iconTransparentSpacing = (int) (iconTransparentSpacingDouble + 0.5);

        // Compared with even spacing (60, 360, 660), the outer icons move inward by that amount to
        // 79, 360 and 641, leaving 79 on each side so the row stays symmetric.
        int left1 = betweenIconSpacing + iconTransparentSpacing;
        int left2 = left1 + imageDesiredWidthScreen + betweenIconSpacing - iconTransparentSpacing;
        int left3 = left2 + imageDesiredWidthScreen + betweenIconSpacing - iconTransparentSpacing;

        ImageView iconImageView;
        FrameLayout.LayoutParams params;

        params = new FrameLayout.LayoutParams(imageDesiredWidthScreen,
                GameUtils.scaledHeight(promotionView.getResources(), imageDesiredWidthScreen, promotionSet.popupIconResIds[0]),
                Gravity.TOP | Gravity.START);
        params.setMargins(left1, bottomMargin, 0, 0);
        iconImageView = promotionView.findViewById(R.id.promotion_promotion_icon_1);
        iconImageView.setScaleType(ImageView.ScaleType.FIT_START);
        iconImageView.setImageDrawable(GameUtils.loadScaledDrawable(promotionView.getResources(), promotionSet.popupIconResIds[0]));
        iconImageView.setBackgroundResource(0);
        iconImageView.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        iconImageView.setTag(R.string.PROMOTION_URL_KEY, promotionSet.storeUrls[0]);
        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setLayoutParams(params);
        promotionView.addRecyclableView(iconImageView);

        params = new FrameLayout.LayoutParams(imageDesiredWidthScreen,
                GameUtils.scaledHeight(promotionView.getResources(), imageDesiredWidthScreen, promotionSet.popupIconResIds[1]),
                Gravity.TOP | Gravity.START);
        params.setMargins(left2, bottomMargin, 0, 0);
        iconImageView = promotionView.findViewById(R.id.promotion_promotion_icon_2);
        iconImageView.setScaleType(ImageView.ScaleType.FIT_START);
        iconImageView.setImageDrawable(GameUtils.loadScaledDrawable(promotionView.getResources(), promotionSet.popupIconResIds[1]));
        iconImageView.setBackgroundResource(0);
        iconImageView.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        iconImageView.setTag(R.string.PROMOTION_URL_KEY, promotionSet.storeUrls[1]);
        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setLayoutParams(params);
        promotionView.addRecyclableView(iconImageView);

        params = new FrameLayout.LayoutParams(imageDesiredWidthScreen,
                GameUtils.scaledHeight(promotionView.getResources(), imageDesiredWidthScreen, promotionSet.popupIconResIds[2]), Gravity.TOP | Gravity.START);
        params.setMargins(left3, bottomMargin, 0, 0);
        iconImageView = promotionView.findViewById(R.id.promotion_promotion_icon_3);
        iconImageView.setScaleType(ImageView.ScaleType.FIT_START);
        iconImageView.setImageDrawable(GameUtils.loadScaledDrawable(promotionView.getResources(), promotionSet.popupIconResIds[2]));
        iconImageView.setBackgroundResource(0);
        iconImageView.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        iconImageView.setTag(R.string.PROMOTION_URL_KEY, promotionSet.storeUrls[2]);
        iconImageView.setVisibility(ImageView.VISIBLE);
        iconImageView.setLayoutParams(params);
        promotionView.addRecyclableView(iconImageView);
    }

    /**
     * Same scheme as addThreeIcons with two slots, filling the views promotion_promotion_icon_1
     * and promotion_promotion_icon_2.
     */
    private static void addTwoIcons(FrameLayoutWithRecycleMethod promotionView, PromotionSet promotionSet, int min, int max) {
        int imageDesiredWidthScreen = (int) (GameUtils.screenLongSide * 0.25f);

        double bottomMarginDouble = min / 1.7;
        bottomMarginDouble -= (0.45 * min) / 2.0;
        int bottomMargin = (int) (bottomMarginDouble + 0.5);

        // Two icons leave three gaps: 960 - 480 = 480, so 160 each.
        double totalSpacings = max - (imageDesiredWidthScreen * 2);
        double betweenIconSpacingDouble = totalSpacings / 3.0;
        int betweenIconSpacing = (int) (betweenIconSpacingDouble + 0.5);

        double iconTransparentSpacingDouble = imageDesiredWidthScreen * 0.08;
        int iconTransparentSpacing = (int) (iconTransparentSpacingDouble + 0.5);

        // Each icon moves inward by about half the extra spacing: 160 + 9.5 = 169.5 rounds to 170,
        // and left2 = 170 + 240 + 160 - 19 = 551, against 160 and 560 with even spacing. That
        // leaves 170 on the left and 169 on the right.
        double start2_1 = betweenIconSpacing + (iconTransparentSpacing * 0.5);
        int left1 = (int) (start2_1 + 0.5);

        int left2 = left1 + imageDesiredWidthScreen + betweenIconSpacing - iconTransparentSpacing;

        ImageView iconImageView;
        FrameLayout.LayoutParams params;

        params = new FrameLayout.LayoutParams(imageDesiredWidthScreen,
                GameUtils.scaledHeight(promotionView.getResources(), imageDesiredWidthScreen, promotionSet.popupIconResIds[0]),
                Gravity.TOP | Gravity.START);
        params.setMargins(left1, bottomMargin, 0, 0);
        iconImageView = promotionView.findViewById(R.id.promotion_promotion_icon_1);
        iconImageView.setScaleType(ImageView.ScaleType.FIT_START);
        iconImageView.setBackgroundResource(0);
        iconImageView.setImageDrawable(GameUtils.loadScaledDrawable(promotionView.getResources(), promotionSet.popupIconResIds[0]));
        iconImageView.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        iconImageView.setTag(R.string.PROMOTION_URL_KEY, promotionSet.storeUrls[0]);
        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setLayoutParams(params);
        promotionView.addRecyclableView(iconImageView);

        params = new FrameLayout.LayoutParams(imageDesiredWidthScreen,
                GameUtils.scaledHeight(promotionView.getResources(), imageDesiredWidthScreen, promotionSet.popupIconResIds[1]),
                Gravity.TOP | Gravity.START);
        params.setMargins(left2, bottomMargin, 0, 0);
        iconImageView = promotionView.findViewById(R.id.promotion_promotion_icon_2);
        iconImageView.setScaleType(ImageView.ScaleType.FIT_START);
        iconImageView.setImageResource(promotionSet.popupIconResIds[1]);
        iconImageView.setBackgroundResource(0);
        iconImageView.setImageDrawable(GameUtils.loadScaledDrawable(promotionView.getResources(), promotionSet.popupIconResIds[1]));
        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        iconImageView.setTag(R.string.PROMOTION_URL_KEY, promotionSet.storeUrls[1]);
        iconImageView.setLayoutParams(params);
        promotionView.addRecyclableView(iconImageView);
    }

}
