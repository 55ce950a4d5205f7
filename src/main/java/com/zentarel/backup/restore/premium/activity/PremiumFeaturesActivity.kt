/*
 * Shows the premium purchase screen: it loads prices from the billing product list, starts a
 * purchase for the tapped item and records the bought feature in preferences. Each buy button
 * writes a product id into the shared Common.currentProductId. launchPurchase then finds the
 * matching ProductDetails and starts the billing flow, and BillingManager later calls onPurchased
 * or onError on this activity. onPurchased reads the same shared id to decide which flags to set,
 * then shows a success dialog whose confirm button restarts the app. onResume refreshes prices,
 * the bundle discount and which buy buttons are disabled.
 */
package com.zentarel.backup.restore.premium.activity

import billing.BillingManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import admob.AdHelper
import com.android.billingclient.api.ProductDetails
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.activity.MainActivity
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import delay.DelayHelper
import app.locale.LocaleHelper
import prefs.PreferenceManager
import dialogs.DialogHelper
import kotlinx.coroutines.launch
import app.network.NetworkStatus
import purchase.PurchaseListener

class PremiumFeaturesActivity : AppCompatActivity() , PurchaseListener {

    private var items:ArrayList<Any> = ArrayList<Any>()
    private var lastProductId:String=""

    /**
     * Product details keyed by product id and filled in updatePrices; entries are added or
     * overwritten on each resume and never removed.
     */
    private val productsById: HashMap<String, ProductDetails> = hashMapOf()
    /**
     * These lateinit fields are assigned in initComponents, which must run before any click
     * handler or billing callback reads them, otherwise access throws.
     */
    lateinit var network: NetworkStatus
    lateinit var adHelper: AdHelper
    lateinit var delay: DelayHelper
    lateinit var dialogs:DialogHelper
    lateinit var pref: PreferenceManager
    lateinit var ads: AdHelper

    companion object {
    }


    /**
     * Wraps the base context with LocaleHelper before the activity uses it, so strings resolved
     * later come from the wrapped context; a null newBase throws here.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase!!))
    }


    /**
     * Starts MainActivity instead of running the default back handling, so this activity is not
     * finished by this method.
     */
    override fun onBackPressed() {

        try {
            startActivity(Intent(this, MainActivity::class.java))

        } catch (e: Exception) {

            println(e.toString())
        }


    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initComponents and setupClickListeners, because they look
        // views up with findViewById.
        setContentView(R.layout.activity_premium_features)
        try {

            initComponents()
            setupClickListeners()

            // Clearing the shared id means no product is selected until a button is tapped, so
            // applyPurchases sets nothing if a callback arrives first.
            Common.currentProductId=""
            // Registers this activity with the BillingManager singleton so that purchase results
            // come back through onPurchased and onError.
            BillingManager.getInstance(this).setPurchaseListener(this)


        }
        catch (e: Exception){

            println(e.toString())
        }
    }


    /**
     * The try only covers finding views and attaching handlers; exceptions thrown later inside a
     * handler when it is clicked are not caught here.
     */
    private fun setupClickListeners()
    {
        try {



            val close = findViewById<ImageView>(R.id.close)
            close.setOnClickListener {

                openMainActivity()
            }

            val scheduledBackupBuy = findViewById<Button>(R.id.scheduledBackupBuy)
            scheduledBackupBuy.setOnClickListener {

                purchaseScheduledBackup()
            }

            val darkThemeBuy = findViewById<Button>(R.id.darkThemeBuy)
            darkThemeBuy.setOnClickListener {

                purchaseDarkTheme()
            }

            // The remove-ads button and the remove-ads banner image both select the same product
            // id, so either one starts the same purchase.
            val removeAdsBuy1 = findViewById<Button>(R.id.removeAdsBuy1)
            removeAdsBuy1.setOnClickListener {

                purchaseRemoveAdsButton()
            }
            val removeAdsBuy = findViewById<ImageView>(R.id.removeAdsBuy)
            removeAdsBuy.setOnClickListener {

                purchaseRemoveAdsBanner()
            }

            val upgradeNow = findViewById<Button>(R.id.upgradeNow)
            upgradeNow.setOnClickListener {

                purchaseUnlockAll()
            }

            val explain = findViewById<TextView>(R.id.explain)
            explain.setOnClickListener {

                openSubscriptions()
            }
        }
        catch (e: Exception) {

            println(e.toString())
        }
    }



    /**
     * Hands the start of MainActivity to DelayHelper with a zero delay instead of starting it
     * inline.
     */
    private fun openMainActivity() {

        delay.postDelayed(0){

            try {

                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            catch (e: Exception) {

                println(e.toString())
            }
        }
    }


    /**
     * Each purchase method stores its id in Common.currentProductId before launching, because
     * launchPurchase and the later onPurchased callback both read the id from there rather than
     * from a parameter.
     */
    private fun purchaseScheduledBackup() {

        Common.currentProductId="com.zentarel.backup.restore.scheduled.backup"
        launchPurchase()
    }

    private fun purchaseDarkTheme() {

        Common.currentProductId= "com.zentarel.backup.restore.dark.theme"
        launchPurchase()
    }

    private fun purchaseRemoveAdsButton() {

        Common.currentProductId= "com.zentarel.backup.restore.remove.ads"
        launchPurchase()
    }

    private fun purchaseRemoveAdsBanner() {

        Common.currentProductId= "com.zentarel.backup.restore.remove.ads"
        launchPurchase()
    }

    private fun purchaseUnlockAll() {

        Common.currentProductId= "com.zentarel.backup.restore.unlock.all"
        launchPurchase()
    }


    /**
     * Opens the store subscription page for this app's package with an ACTION_VIEW intent; this
     * call has no handler for the case where no app can open it.
     */
    private fun openSubscriptions() {

        val url = "https://play.google.com/store/account/subscriptions?sku=remove_ads_subs&package=" + packageName
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * On an exception the remaining fields stay uninitialized; the exception is only printed.
     */
    private fun initComponents() {
        try {
            network=NetworkStatus(this)
            adHelper= AdHelper(this)

            delay=DelayHelper(this)

            // Initialize utility classes
            val builder = AlertDialog.Builder(this)
            val alertDialog = builder.create()
            dialogs=DialogHelper(this,alertDialog)
            pref = PreferenceManager(this)
            ads= AdHelper(this)

       }
        catch (e: Exception){

           println(e.toString())
        }


    }


    /**
     * The coroutine runs on lifecycleScope's main immediate dispatcher, so when it is called from
     * the main thread through onPurchased the flags are written before launch returns and before
     * the dialog below is shown.
     */
    private fun applyPurchases() {
        lifecycleScope.launch {
            val productId=Common.currentProductId

                if(productId.length > 0) {
                    // Unlock-all sets every individual flag as well, so the per-feature checks in
                    // updatePrices mark every button as bought. An unknown id falls through the
                    // when and sets nothing.
                    if(productId == "com.zentarel.backup.restore.unlock.all") {
                        pref.setUnlockAll(true)
                        pref.setRemoveAds(true)
                        pref.setScheduledBackup(true)
                        pref.setDarkTheme(true)
                    }
                    else {
                        when(productId) {
                            "com.zentarel.backup.restore.remove.ads" -> {
                                pref.setRemoveAds(true)
                            }
                            "com.zentarel.backup.restore.dark.theme" -> {
                                pref.setDarkTheme(true)
                            }
                            "com.zentarel.backup.restore.scheduled.backup" -> {
                                pref.setScheduledBackup(true)
                            }
                        }

                    }
                }

        }



        showPurchaseSuccess()
    }

    /**
     * Builds the success dialog from its own layout; the window background is set after create,
     * when the window exists, and the buttons are wired after show.
     */
    private fun showSuccessDialog(purchase: String) {
        try {
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.payment_success_dialog, null)

            val builder = AlertDialog.Builder(this)
            val alertDialog = builder.create()
            alertDialog.setView(view)
            alertDialog.setCancelable(true)
            alertDialog.window!!.setBackgroundDrawableResource(R.drawable.rounded_corner_bg)
            alertDialog.show()


            alertDialog.setOnDismissListener {
                onDialogDismissed(it)
            }

            val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
            tvMessage.text = purchase

            val contactBack = view.findViewById<Button>(R.id.contactBack)
            contactBack.setOnClickListener {
                // Confirming leads to relaunchApp, while the back button below only closes the
                // dialog.
                onSuccessConfirmed(alertDialog, it)
            }
            val backPress = view.findViewById<Button>(R.id.backPress)
            backPress.setOnClickListener {
                dismissDialog(alertDialog, it)
            }
        }
        catch (e: Exception) {
            println(e.toString())
        }
    }

    private fun onDialogDismissed(dialog: DialogInterface) {

    }

    /**
     * The relaunch is queued through DelayHelper first, then the dialog is dismissed right away.
     */
    private fun onSuccessConfirmed(dialog: AlertDialog, view: View) {
        delay.postDelayed(0){
            relaunchApp(this)
        }

        dialog.dismiss()
    }

    private fun dismissDialog(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Starts the billing flow for every ProductDetails whose id equals the shared id. If the list
     * is empty, for example when products have not loaded yet, the tap does nothing.
     */
    private fun launchPurchase() {

            val purchases = BillingManager.getInstance(this).getProductDetailsList()

            for (purchase in purchases) {

                val id=purchase.productId
                if(id==Common.currentProductId) {

                    Log.d("prem",purchase.productId+":"+ Common.currentProductId)

                   BillingManager.getInstance(this).launchPurchaseFlow(this, purchase)
                }
            }
    }


    private fun showPurchaseSuccess(){

        val text = getString(R.string.purchasedSuccessfully)
        showSuccessDialog(text)

    }

    /**
     * runOnUiThread makes the preference writes and the dialog run on the main thread, whatever
     * thread the listener is called on.
     */
    override fun onPurchased() {
        runOnUiThread {
            applyPurchases()
        }
    }

    /**
     * Shows the raw numeric error code as a toast.
     */
    override fun onError(code: Int) {
        runOnUiThread {
            Toast.makeText(this, code.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Prices and button states are recomputed on every resume, so they reflect purchases made
     * since the screen was last visible.
     */
    override fun onResume() {
        super.onResume()
        updatePrices()
    }

    private fun updatePrices() {
        try {
            Log.d("Prem", BillingManager.getInstance(this).getProductDetailsList().toString())

            val purchases = BillingManager.getInstance(this).getProductDetailsList()

            // With no products loaded, the price labels and button states are left as the layout
            // defines them.
            if (purchases.isEmpty()) return

            for (purchase in purchases) {
                val id = purchase.productId
                productsById[id] = purchase
            }

            val removeAdsProduct = productsById["com.zentarel.backup.restore.remove.ads"]
            val darkThemeProduct = productsById["com.zentarel.backup.restore.dark.theme"]
            val scheduledProduct = productsById["com.zentarel.backup.restore.scheduled.backup"]
            val unlockAllProduct = productsById["com.zentarel.backup.restore.unlock.all"]

            // Read prices only if not null
            val removeAdsPrice = removeAdsProduct?.oneTimePurchaseOfferDetails?.formattedPrice.toString()
            // If a product or its one-time offer is missing, the safe-call chain yields null and
            // toString() turns it into the text "null", which is what the label shows.
            val darkThemePrice = darkThemeProduct?.oneTimePurchaseOfferDetails?.formattedPrice.toString()
            val scheduledPrice = scheduledProduct?.oneTimePurchaseOfferDetails?.formattedPrice.toString()
            val unlockAllPrice = unlockAllProduct?.oneTimePurchaseOfferDetails?.formattedPrice.toString()


            findViewById<TextView>(R.id.removeAdsPrice).text = removeAdsPrice
            findViewById<TextView>(R.id.darkThemePrice).text = darkThemePrice
            findViewById<TextView>(R.id.scheduledPrice).text = scheduledPrice
            findViewById<Button>(R.id.upgradeNow).text = unlockAllPrice

            val mulFactor = 1000000.0

            // Prices come in micros, so dividing by one million gives currency units, e.g. 1990000
            // becomes 1.99. If any of the four products is missing, the non-null assertion throws,
            // the catch prints it, and the button updates below are skipped.
            val removeAdsDouble = removeAdsProduct?.oneTimePurchaseOfferDetails?.priceAmountMicros!! / mulFactor
            val darkThemeDouble = darkThemeProduct?.oneTimePurchaseOfferDetails?.priceAmountMicros!! / mulFactor
            val scheduledDouble = scheduledProduct?.oneTimePurchaseOfferDetails?.priceAmountMicros!! / mulFactor
            val unlockAllDouble = unlockAllProduct?.oneTimePurchaseOfferDetails?.priceAmountMicros!! / mulFactor
            val sumOfItems = removeAdsDouble + darkThemeDouble + scheduledDouble
            Log.d("PriceSum", sumOfItems.toString())
            val offProfit = sumOfItems - unlockAllDouble
            Log.d("PriceOff", offProfit.toString())
            println("offProfit  :  " + offProfit)
            // Discount is the bundle saving relative to the bundle price, truncated by toInt:
            // items 1.99 + 2.99 + 3.99 = 8.97, bundle 4.99, saving 3.98, 3.98 / 4.99 × 100 =
            // 79.76, shown as 79 %.
            val discountPercent = ((offProfit / unlockAllDouble) * 100).toInt()
            Log.d("PriceOffPer", discountPercent.toString())
            findViewById<TextView>(R.id.offPercent).setText("${discountPercent} %")


            ////////enable or disable buttons //////////////////////
            if (pref.isDarkThemeBought()) {
                findViewById<Button>(R.id.darkThemeBuy).setText(resources.getString(R.string.bought))
                findViewById<Button>(R.id.darkThemeBuy).setEnabled(false)
            }

            else{
                findViewById<Button>(R.id.darkThemeBuy).setEnabled(true)
            }



            // Each feature button shows the bought text and is disabled when its stored flag is
            // set, and is enabled otherwise.
            if (pref.isRemoveAdsBought()) {
                findViewById<Button>(R.id.removeAdsBuy1).setText(resources.getString(R.string.bought))
                findViewById<Button>(R.id.removeAdsBuy1).setEnabled(false)
            }

            else{
                findViewById<Button>(R.id.removeAdsBuy1).setEnabled(true)
            }



            // This block runs after the dark theme and remove-ads checks, so unlock-all overrides
            // what they set for those buttons.
            if (pref.isUnlockAllBought()) {
                findViewById<Button>(R.id.upgradeNow).setText(resources.getString(R.string.bought))
                findViewById<Button>(R.id.upgradeNow).setEnabled(false)
                findViewById<Button>(R.id.removeAdsBuy1).setText(resources.getString(R.string.bought))
                findViewById<Button>(R.id.removeAdsBuy1).setEnabled(false)
                findViewById<Button>(R.id.scheduledBackupBuy).setText(resources.getString(R.string.bought))
                findViewById<Button>(R.id.scheduledBackupBuy).setEnabled(false)
                findViewById<Button>(R.id.darkThemeBuy).setText(resources.getString(R.string.bought))
                findViewById<Button>(R.id.darkThemeBuy).setEnabled(false)
            }

            else{
                findViewById<Button>(R.id.upgradeNow).setEnabled(true)
            }



            if (pref.isScheduledBackupBought()) {
                findViewById<Button>(R.id.scheduledBackupBuy).setText(resources.getString(R.string.bought))
                findViewById<Button>(R.id.scheduledBackupBuy).setEnabled(false)
            }

            else{
                findViewById<Button>(R.id.scheduledBackupBuy).setEnabled(true)
            }

            // Buying all three features one by one also disables the upgrade button, even though
            // the unlock-all flag itself is not set.
            if (pref.isRemoveAdsBought() && pref.isDarkThemeBought() && pref.isScheduledBackupBought()) {
                findViewById<Button>(R.id.upgradeNow).setText(resources.getString(R.string.bought))
                findViewById<Button>(R.id.upgradeNow).setEnabled(false)
            }

        }
        catch (e: Exception) {

            println(e.message)
        }
    }



    /**
     * makeRestartActivityTask builds an intent that clears the task and starts the launcher
     * activity. The process is then ended so the app starts over in a fresh process.
     */
    private fun relaunchApp(context: Context) {

        try {
            val packageManager: PackageManager = context.packageManager
            val intent: Intent? = packageManager.getLaunchIntentForPackage(context.packageName)
            // Throws if the package has no launch intent; the catch prints it and no restart
            // happens.
            val componentName = intent!!.component
            val mainIntent = Intent.makeRestartActivityTask(componentName)
            context.startActivity(mainIntent)
            Runtime.getRuntime().exit(0)
        }
        catch (e: Exception) {

            println(e.toString())
        }
    }

}
