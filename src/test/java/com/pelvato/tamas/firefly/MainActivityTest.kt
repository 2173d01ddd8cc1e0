/*
 * Robolectric tests that start MainActivity on a faked camera and check the banner, options menu,
 * torch, dialogs and billing connection through shadows. The activity reads and writes the app's
 * default SharedPreferences, so tests set keys such as the ads-removed flag or the launch count
 * and read the rating flag afterwards. Dialog buttons act only once the main looper runs, which
 * press handles. Each test ends by stopping Koin so the next test's app can start it afresh.
 */
package com.pelvato.tamas.firefly

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val webLink = "http://play.google.com/store/apps/details?id=com.pelvato.tamas.firefly"

    @After
    fun tearDown() {
        // The app starts Koin for each test, and starting it while a context is still running
        // fails.
        stopKoin()
    }

    @Test
    fun startAddsBannerAtBottomAndStartsBilling() {
        val banner = banner(startMainActivity().get())
        assertEquals(View.VISIBLE, banner.visibility)
        // A bottomToBottom of main_layout pins the banner to the bottom edge of the layout.
        assertEquals(R.id.main_layout, (banner.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom)
        // The purchase receiver shows that startBillingManager has connected a client.
        assertTrue(billingListening())
    }

    @Test
    fun removedAdsHideBannerAndMenuItemAndLeaveBillingOff() {
        // This is committed before the activity starts so that its creation reads ads as removed.
        prefs.edit().putBoolean(Preferences.PREF_ADS_REMOVED, true).commit()
        val activity = startMainActivity().get()
        assertEquals(View.GONE, banner(activity).visibility)
        assertFalse(shadowOf(activity).optionsMenu.findItem(R.id.remove_ads).isVisible)
        assertFalse(billingListening())
    }

    @Test
    fun clicksTurnTorchOnThenOff() {
        val button = startMainActivity().get().findViewById<View>(R.id.light_button)
        button.performClick()
        assertTrue(shadowOf(cameraManager()).getTorchMode("0"))
        button.performClick()
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"))
    }

    @Test
    fun noFlashDialogOkFinishes() {
        // The camera is added and the activity built directly, because startMainActivity would
        // give camera 0 a flash.
        addCamera(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tenthTurnOffAsksForRatingUntilRated() {
        val activity = startMainActivity().get()
        // Nine on-off cycles are 18 clicks and bring no dialog, while the tenth turn-off brings
        // the rating dialog. The neutral button leaves pref_rated false, and ten more cycles ask
        // again. The negative button sets pref_rated, and after that the latest dialog stays the
        // same one.
        turnOnOff(activity, 9)
        assertNull(ShadowDialog.getLatestDialog())
        turnOnOff(activity, 1)
        press(AlertDialog.BUTTON_NEUTRAL)
        assertFalse(prefs.getBoolean("pref_rated", false))
        turnOnOff(activity, 10)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(prefs.getBoolean("pref_rated", false))
        val rated = ShadowDialog.getLatestDialog()
        turnOnOff(activity, 10)
        assertSame(rated, ShadowDialog.getLatestDialog())
    }

    @Test
    fun rateNowOpensInstallersStoreOrWebPageWhenNoAppTakesIt() {
        // With Play's package as installer, rating now opens the market link.
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        val activity = startMainActivity().get()
        prefs.edit().putInt("pref_launch_count", 10).commit()
        turnOnOff(activity, 1)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Uri.parse("market://details?id=com.pelvato.tamas.firefly"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(prefs.getBoolean("pref_rated", false))

        prefs.edit().putBoolean("pref_rated", false).putInt("pref_launch_count", 10).commit()
        // checkActivities(true) makes an intent that no activity resolves fail to start. The
        // market link then fails, and only the registered browser can take the web link.
        shadowOf(app).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(webLink)), browser)
        turnOnOff(activity, 1)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Uri.parse(webLink), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun menuOpensPrivacyPageOnlineAndNothingOffline() {
        val online = startMainActivity().get()
        assertTrue(shadowOf(online).optionsMenu.findItem(R.id.remove_ads).isVisible)
        assertTrue(shadowOf(online).clickMenuItem(R.id.privacy_policy))
        assertEquals(
            Uri.parse("https://firefly.example/privacy_policy.html"),
            shadowOf(online).nextStartedActivity.data
        )

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device offline for the activity built next.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(shadowOf(offline).clickMenuItem(R.id.privacy_policy))
        assertFalse(shadowOf(offline).clickMenuItem(R.id.remove_ads))
        assertNull(shadowOf(offline).nextStartedActivity)
    }

    @Test
    fun destroyReleasesBilling() {
        val controller = startMainActivity()
        controller.destroy()
        assertFalse(billingListening())
        // The stub Crashlytics logs under this tag, so an empty log means no exception reached
        // logException during destroy.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").isEmpty())
    }

    /** Presses a button of the dialog shown last; the dialog handles the press on the main looper. */
    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun turnOnOff(activity: MainActivity, times: Int) {
        // Each time is two clicks, one turning the torch on and one turning it off.
        repeat(times * 2) { activity.findViewById<View>(R.id.light_button).performClick() }
    }

    /** The billing client listens for purchase broadcasts from its connection until it ends. */
    private fun billingListening() = shadowOf(app).registeredReceivers.any {
        it.intentFilter.hasAction("com.android.vending.billing.PURCHASES_UPDATED")
    }
}
