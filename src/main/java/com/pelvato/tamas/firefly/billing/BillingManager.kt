/*
 * Keeps one Play Billing client and the activity it was started from, and sends every purchase it
 * learns of to handlePurchases. Purchases arrive two ways: from the owned-purchases query once
 * setup reports OK, and through onPurchasesUpdated, which the client calls after a buy flow
 * because this object is its listener. startPurchaseFlow needs the client and activity that
 * startBillingManager stores. destroy clears both, so later calls do nothing.
 */
package com.pelvato.tamas.firefly.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.pelvato.tamas.firefly.Preferences

/**
 * Buys the in-app product "remove_ads" through Play Billing. A completed purchase, or one already
 * owned when billing starts, saves ad_removed and rebuilds the activity without ads.
 */
class BillingManager(private val preferences: Preferences) : PurchasesUpdatedListener {
    private var billingClient: BillingClient? = null
    private var activity: Activity? = null

    fun startBillingManager(activity: Activity) {
        this.activity = activity
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // This runs only after an OK setup, so a purchase made earlier is found here
                    // and removes ads again on every start.
                    billingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purchases ->
                        handlePurchases(purchases)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    fun startPurchaseFlow(skuId: String, billingType: String) {
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(skuId)).setType(billingType).build()
        billingClient?.querySkuDetailsAsync(params) { _, skuDetailsList ->
            val skuDetails = skuDetailsList?.firstOrNull() ?: return@querySkuDetailsAsync
            billingClient?.launchBillingFlow(activity!!, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // A cancel or error code, or a null list, leaves the saved flag and the activity
        // unchanged.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases)
        }
    }

    private fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            // A pending purchase fails the state check and changes nothing.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.skus.contains(REMOVE_ADS)) {
                // Purchases that are already acknowledged, as the startup query may return, skip
                // this step. The result of acknowledging is not checked, so the flag is saved
                // either way.
                if (!purchase.isAcknowledged) {
                    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient?.acknowledgePurchase(params) {}
                }
                preferences.ad_removed = true
                preferences.savePreferences()
                // onCreate and the options menu read ad_removed again and leave the ads out.
                activity?.recreate()
            }
        }
    }

    fun destroy() {
        billingClient?.endConnection()
        billingClient = null
        activity = null
    }

    companion object {
        const val REMOVE_ADS = "remove_ads"
    }
}
