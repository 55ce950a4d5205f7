/*
 * Wraps one Play Billing client shared by the whole app. Construction starts the connection, and
 * only a successful setup fills the product details list, so the list stays empty until then. A
 * purchase is started with launchPurchaseFlow; its outcome arrives in onPurchasesUpdated, which
 * acknowledges new paid purchases and reports to the one registered PurchaseListener.
 */
package billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import purchase.PurchaseListener

/**
 * The app's one Play Billing client: it loads the four one-time products, launches a purchase, acknowledges
 * a paid one and tells the purchase listener.
 */
class BillingManager private constructor(context: Context) : PurchasesUpdatedListener {
    /**
     * getProductDetailsList returns this same list object, so callers see later query results; its
     * contents are replaced only by an OK query.
     */
    private val productDetailsList = ArrayList<ProductDetails>()
    /**
     * Only the most recently set listener is told; with none set, results are dropped.
     */
    private var purchaseListener: PurchaseListener? = null
    /**
     * Built on the application context, so the shared instance holds no activity.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(this).enablePendingPurchases().build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProducts()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun queryProducts() {
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP).build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        billingClient.queryProductDetailsAsync(params) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Cleared and refilled, so a repeated query does not duplicate products.
                productDetailsList.clear()
                productDetailsList.addAll(list)
            }
        }
    }

    fun getProductDetailsList(): List<ProductDetails> = productDetailsList

    fun setPurchaseListener(listener: PurchaseListener) {
        purchaseListener = listener
    }

    fun launchPurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build()
        val billingResult = billingClient.launchBillingFlow(activity, params)
        // Only a launch failure is reported here; the purchase's own result comes later through
        // onPurchasesUpdated.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            purchaseListener?.onError(billingResult.responseCode)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A cancelled purchase also lands here and is reported with its response code.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            Log.d("Prem", "purchase failed: " + billingResult.debugMessage)
            purchaseListener?.onError(billingResult.responseCode)
            return
        }
        for (purchase in purchases) {
            // Pending or unknown states are passed over without telling the listener.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                continue
            }
            if (purchase.isAcknowledged) {
                purchaseListener?.onPurchased()
                continue
            }
            // Play refunds purchases that are not acknowledged within three days, so each new paid
            // purchase is acknowledged before onPurchased.
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            billingClient.acknowledgePurchase(params) { result ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchaseListener?.onPurchased()
                } else {
                    purchaseListener?.onError(result.responseCode)
                }
            }
        }
    }

    companion object {
        private val productIds = listOf(
            "com.zentarel.backup.restore.remove.ads",
            "com.zentarel.backup.restore.dark.theme",
            "com.zentarel.backup.restore.scheduled.backup",
            "com.zentarel.backup.restore.unlock.all"
        )
        private var instance: BillingManager? = null

        /**
         * The first call builds the instance; later calls return it and ignore their context.
         */
        @JvmStatic
        fun getInstance(context: Context): BillingManager =
            instance ?: BillingManager(context).also { instance = it }
    }
}
