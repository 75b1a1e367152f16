/*
 * Stand-in for Google Play Billing, which no registry serves here: only the members the app
 * calls, answering as a store in which nothing is owned and nothing is offered for sale.
 */
package com.android.billingclient.api;

public final class ProductDetails {
    private final OneTimePurchaseOfferDetails offer;

    private ProductDetails(OneTimePurchaseOfferDetails offer) {
        this.offer = offer;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        private OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
