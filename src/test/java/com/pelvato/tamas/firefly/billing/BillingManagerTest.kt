/*
 * Feeds handmade Purchase objects straight into the Koin BillingManager's onPurchasesUpdated,
 * bypassing Play. It then idles the main looper and checks the saved ads flag, the banner and
 * whether the controller's activity was replaced.
 */
package com.pelvato.tamas.firefly.billing

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.pelvato.tamas.firefly.Preferences
import com.pelvato.tamas.firefly.R
import com.pelvato.tamas.firefly.banner
import com.pelvato.tamas.firefly.startMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun completedPurchaseRemovesAdsForGood() {
        val controller = startMainActivity()
        // State 0 parses to PURCHASED, and acknowledged false makes handlePurchases send an
        // acknowledgement first.
        purchasesUpdated(BillingResponseCode.OK, purchase("remove_ads", 0))
        // Idling runs whatever the purchase left on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(prefs.getBoolean(Preferences.PREF_ADS_REMOVED, false))
        // After the recreate, the controller hands out the rebuilt activity, which read ad_removed
        // as true when it was created.
        val rebuilt = controller.get()
        assertEquals(View.GONE, banner(rebuilt).visibility)
        assertFalse(shadowOf(rebuilt).optionsMenu.findItem(R.id.remove_ads).isVisible)
    }

    @Test
    fun cancelledPendingOrOtherPurchasesRemoveNothing() {
        val controller = startMainActivity()
        val activity = controller.get()
        // Each call fails a different check: the response code, the PURCHASED state for 4, and the
        // remove_ads sku.
        purchasesUpdated(BillingResponseCode.USER_CANCELED, purchase("remove_ads", 0))
        purchasesUpdated(BillingResponseCode.OK, purchase("remove_ads", 4))
        purchasesUpdated(BillingResponseCode.OK, purchase("other", 0))
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(prefs.getBoolean(Preferences.PREF_ADS_REMOVED, false))
        // The same instance shows that no recreate happened.
        assertSame(activity, controller.get())
        assertEquals(View.VISIBLE, banner(activity).visibility)
    }

    @Test
    fun removeAdsWithBillingUnavailableBuysNothing() {
        val activity = startMainActivity().get()
        // The item reports the click as handled, yet with no billing service no product details
        // arrive, so no buy flow starts.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.remove_ads))
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(prefs.getBoolean(Preferences.PREF_ADS_REMOVED, false))
        assertEquals(View.VISIBLE, banner(activity).visibility)
    }

    private fun purchasesUpdated(responseCode: Int, purchase: Purchase) {
        val result = BillingResult.newBuilder().setResponseCode(responseCode).build()
        // Koin's single BillingManager is the instance the started activity connected, so
        // handlePurchases recreates that activity.
        GlobalContext.get().koin.get<BillingManager>().onPurchasesUpdated(result, mutableListOf(purchase))
    }

    /** A purchase as Play sends it; purchaseState 4 is a pending one. */
    private fun purchase(productId: String, purchaseState: Int) = Purchase(
        """{"orderId":"GPA.1","packageName":"com.pelvato.tamas.firefly","productId":"$productId",""" +
            """"purchaseTime":1,"purchaseState":$purchaseState,"purchaseToken":"token","acknowledged":false}""",
        "signature"
    )
}
