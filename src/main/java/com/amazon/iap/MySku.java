package com.amazon.iap;

/**
 * The products sold through the Amazon Appstore.
 */
public enum MySku {
    ALL_CATEGORIES_SKU("com.calnedor.puzzleforchildren.allthepuzzles");

    private final String sku;

    MySku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Every product is sold in every marketplace, so only the sku decides; null when unknown.
     */
    public static MySku fromSku(String sku, String marketplace) {
        for (MySku mySku : values()) {
            if (mySku.sku.equals(sku)) {
                return mySku;
            }
        }
        return null;
    }
}
