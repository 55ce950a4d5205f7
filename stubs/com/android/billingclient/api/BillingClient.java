// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing, not served). It sells the
// four one-time products of its own small catalogue below. It takes no money: a launched purchase flow
// stays open until the main thread's next turn and then ends unpaid (USER_CANCELED), unless a test's own
// call to completePendingPurchase() pays it first, which reports a PURCHASED purchase to the client's
// listener. Purchases must then be acknowledged, as on Play.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    // The purchases paid so far, and the one flow now open (its client and product)
    private static final List<Purchase> purchases = new ArrayList<>();
    private static BillingClient pendingClient;
    private static String pendingProductId;

    static {
        offer("com.zentarel.backup.restore.remove.ads", "$2.99", 2_990_000L);
        offer("com.zentarel.backup.restore.dark.theme", "$1.99", 1_990_000L);
        offer("com.zentarel.backup.restore.scheduled.backup", "$1.99", 1_990_000L);
        offer("com.zentarel.backup.restore.unlock.all", "$4.99", 4_990_000L);
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static void offer(String productId, String formattedPrice, long priceAmountMicros) {
        catalogue.put(productId, new ProductDetails(productId, ProductType.INAPP,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros)));
    }

    /**
     * The context is ignored; Play Billing's client binds to the Play Store's billing service
     * through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup succeeds at once, inside this call, and no disconnect is ever reported; Play
        // Billing reports setup only once its service is bound.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), Collections.unmodifiableList(found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product is read and the activity is ignored; Play Billing shows its
        // purchase screen over that activity.
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!catalogue.containsKey(productId)) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Not in the catalogue: " + productId);
        }
        pendingClient = this;
        pendingProductId = productId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (pendingClient == this && productId.equals(pendingProductId)) {
                pendingClient = null;
                pendingProductId = null;
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
                return;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase"));
    }

    /** A test's own call: pays the open purchase flow, and the client's listener gets the purchase. */
    public static void completePendingPurchase() {
        BillingClient client = pendingClient;
        if (client == null) {
            throw new IllegalStateException("No purchase flow is open");
        }
        pendingClient = null;
        pendingProductId = null;
        Purchase purchase = new Purchase(UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED);
        purchases.add(purchase);
        List<Purchase> paid = new ArrayList<>();
        paid.add(purchase);
        client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), paid);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no listener and without enablePendingPurchases(), where Play Billing's
         * build() throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }
}
