/*
 * Decides whether a store rating prompt should appear, and which store link it should open. The
 * static factory picks a Google Play or Amazon subclass from PurchaseStore.getStore(), and each
 * subclass only supplies its own URL scheme. shouldShowPrompt reads several stored values through
 * PurchaseStore, using the Context given at construction, and requires every check to pass.
 */
package com.calnedor.puzzleforchildren;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

abstract class RatePromptManager {

    /**
     * Two days, or 172,800,000 ms, measured against the stored purchase date in
     * installedLongEnough.
     */
    private final long installWaitMillis = DateUtils.DAY_IN_MILLIS * 2;
    private final long rePromptIntervalMillis = DateUtils.DAY_IN_MILLIS * 2;
    private final int minEventCount = 10;
    private final int minLaunchCount = 6;
    private Context context;

    public RatePromptManager(Context context) {
        this.context = context;
    }

    private boolean hasEnoughLaunches() {
        // Passes while the stored review count is at most minLaunchCount, so a count of 6 passes
        // and 7 fails.
        return PurchaseStore.getReviewCount(getContext()) <= minLaunchCount;
    }

    private boolean installedLongEnough() {
        // Counted from the purchase time, so the prompt waits installWaitMillis after it.
        long anchor = PurchaseStore.getPurchaseDate(getContext()).getTime();
        long now = new Date().getTime();
        return now - anchor >= installWaitMillis;
    }

    private boolean hasEnoughEvents() {
        // Passes once the stored start count reaches minEventCount, so 10 passes and 9 fails.
        return PurchaseStore.getTimesStarted(getContext()) >= minEventCount;
    }

    public static RatePromptManager create(Context context) throws PurchaseManager.ManagerUnavailableException {
        if (PurchaseStore.getStore() == PurchaseStore.StoreType.GOOGLE_PLAY) {
            return new GooglePlayRatePromptManager(context);
        } else if (PurchaseStore.getStore() == PurchaseStore.StoreType.AMAZON) {
            return new AmazonRatePromptManager(context);
        }
        // Reached for any store other than Google Play or Amazon, so callers must handle this
        // checked exception.
        throw new PurchaseManager.ManagerUnavailableException("No Valid Manager found");
    }

    public abstract String getStoreUrl();

    private boolean wasNotDismissed() {
        return !PurchaseStore.hasReviewed(getContext());
    }

    private boolean hasRated() {
        return PurchaseStore.isPurchased(getContext());
    }

    protected Context getContext() {
        return context;
    }

    public boolean shouldShowPrompt() {
        // The && chain short-circuits, so the later checks, including the date read, run only when
        // the earlier ones pass.
        return wasNotDismissed() &&
                hasRated() &&
                hasEnoughLaunches() &&
                installedLongEnough() &&
                hasEnoughEvents();
    }

    private static class GooglePlayRatePromptManager extends RatePromptManager {
        public GooglePlayRatePromptManager(Context context) {
            super(context);
        }

        @Override
        public String getStoreUrl() {
            return "market://details?id=" + getContext().getPackageName();
        }
    }

    private static class AmazonRatePromptManager extends RatePromptManager {
        public AmazonRatePromptManager(Context context) {
            super(context);
        }

        @Override
        public String getStoreUrl() {
            return "amzn://apps/android?p=" + getContext().getPackageName();
        }
    }
}
