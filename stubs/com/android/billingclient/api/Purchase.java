// Stand-in for Play Billing's Purchase (com.android.billingclient:billing, not served): a paid product.
package com.android.billingclient.api;

/**
 * Holds plain fields where the library's Purchase parses a purchase JSON.
 */
public class Purchase {
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged;

    Purchase(String purchaseToken, int purchaseState) {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }
}
