package purchase

/** Told by billing.BillingManager how a purchase ended. */
interface PurchaseListener {
    fun onPurchased()

    fun onError(code: Int)
}
