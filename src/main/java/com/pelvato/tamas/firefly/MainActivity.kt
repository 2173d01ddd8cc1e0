/*
 * Runs the flashlight screen. onCreate loads Preferences, starts billing only when ads are still
 * shown and a network was seen, looks for a flash-capable camera, and then places a banner ad.
 * turnOnOffLight toggles the torch through CameraManager. Each time the light goes off, it counts
 * toward a rating prompt kept in default SharedPreferences. The options menu offers ad removal
 * through BillingManager and a privacy policy link, both only while Preferences reported a
 * connection. Preferences are loaded first in onCreate, so ad_removed is known before the ads or
 * the menu read it.
 */
package com.pelvato.tamas.firefly

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.pelvato.tamas.firefly.billing.BillingManager
import org.koin.android.ext.android.inject

class MainActivity : AppCompatActivity() {
    private var camManager: CameraManager? = null
    /**
     * Passed to setTorchMode; it is set from the first entry of cameraIdList only when camera "0"
     * reports a flash, and otherwise stays null.
     */
    private var cameraId: String? = null
    /**
     * The torch state as last requested; it is flipped on every tap before setTorchMode is called.
     */
    private var on = false
    /**
     * Created on the first showAds call and reused on later calls.
     */
    private var adView: AdView? = null
    private val LOG_TAG = MainActivity::class.java.simpleName
    /**
     * Both are resolved lazily by Koin from the modules started in FireflyApp.
     */
    private val preferences: Preferences by inject()
    private val billingManager: BillingManager by inject()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        FirebaseAnalytics.getInstance(this)
        preferences.loadPreferences(this)
        // When ads were already removed or no network was present at load time, billing is not
        // started here.
        if (!preferences.ad_removed && preferences.isConnected) {
            billingManager.startBillingManager(this)
        }

        try {
            camManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Flash support is read from camera "0"; any failure here, including a missing flag,
            // leaves cameraId null and is told in a toast.
            val camInfo = camManager?.getCameraCharacteristics("0") as CameraCharacteristics
            val hasLed = camInfo.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) as Boolean
            if (hasLed) {
                cameraId = camManager!!.cameraIdList[0]
            } else {
                // Without a flash, the dialog's Ok button closes the activity; cancelling the
                // dialog leaves the screen open with cameraId still null.
                val alertDialog =
                    androidx.appcompat.app.AlertDialog.Builder(this).setMessage("Your device doesn't have LED Flash.")
                        .setTitle(R.string.app_name).setPositiveButton("Ok") { dialogInterface, i ->
                            finish()
                        }.setCancelable(true).create()
                alertDialog.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Your device's LED Flash can't be used.", Toast.LENGTH_LONG).show()
        }
        // A buyer still gets an AdView, but showAds hides it.
        showAds(!preferences.ad_removed)
    }

    fun showAds(show: Boolean) {
        if (adView == null) {
            adView = AdView(this)
        }

        // A hidden view is still configured, loaded and added below; GONE only keeps it from
        // showing or taking space.
        if (!show) {
            adView!!.setVisibility(View.GONE)
        }
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        adView?.setAdSize(AdSize.SMART_BANNER)
        adView?.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
        // A generated id lets the ConstraintSet below refer to a view built in code.
        adView?.setId(View.generateViewId())
        val adRequest = AdRequest.Builder()
            // Check the logcat output for your device's hashed device ID to get
            // test ads on a physical device. e.g.
            // "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."
            .addTestDevice("CBDD8B7EB43CC0A176687D9FB5E4C29C")
            .addTestDevice("BC8F9D8D1B9EB0EB9C56F3BB1F98C060").build()
        adView?.loadAd(adRequest)
        val layout = findViewById<ConstraintLayout>(R.id.main_layout) as ConstraintLayout
        // The view is added before clone(), so the cloned set contains it; applyTo then pins it to
        // the parent's bottom, centred horizontally with bias 0.5.
        layout.addView(adView)
        val set = ConstraintSet()
        set.clone(layout)
        set.connect(adView!!.id, ConstraintSet.BOTTOM, layout.id, ConstraintSet.BOTTOM, 0)
        set.centerHorizontally(adView!!.id, layout.id, ConstraintSet.LEFT, 0, layout.id, ConstraintSet.RIGHT, 0, 0.5f)
        set.applyTo(layout)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val purchase = menu!!.findItem(R.id.remove_ads)
        // Once ads are removed, the purchase entry is hidden.
        purchase.setVisible(!preferences.ad_removed)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // isConnected is the snapshot taken by loadPreferences in onCreate, so when no network was
        // present at start, both items fall through to super.
        if (preferences.isConnected) {
            val id = item?.itemId
            if (id == R.id.remove_ads) {
                billingManager.startPurchaseFlow("remove_ads", "inapp")
                return true
            } else if (id == R.id.privacy_policy) {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://firefly.example/privacy_policy.html"))
                startActivity(intent)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    fun turnOnOffLight(v: View) {
        on = !on
        try {
            // Any exception from setTorchMode is printed, and the rating check below still runs.
            camManager?.setTorchMode(cameraId, on)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        /* Check if rating popup needed (if user not already rated) */
        if (!on) {
            // Rating prompt: every switch-off counts until the user rates or declines.
            val pref = PreferenceManager.getDefaultSharedPreferences(this)
            val rated = pref.getBoolean("pref_rated", false)
            if (!rated) {
                // The counter defaults to 1 and is stored one higher on each switch-off. The
                // prompt shows when the value read is a multiple of 10; for example, the 10th
                // switch-off reads 10 and stores 11, and the 20th reads 20.
                val launchCount = pref.getInt("pref_launch_count", 1)
                val e = pref.edit()
                e.putInt("pref_launch_count", launchCount + 1).apply()
                if (launchCount % 10 == 0) {
                    val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
                    dialog.setTitle(getString(R.string.rate_dialog_title))
                    dialog.setMessage(getString(R.string.rate_dialog_text))
                    // Rate now and No both set pref_rated, which ends all future prompts; Later
                    // only closes the dialog, so counting continues.
                    dialog.setPositiveButton(R.string.rate_now_button) { dialogInterface, i ->
                        try {
                            // The installer package chooses the store link. A null installer and
                            // any installer not listed get the Play web page; the listed store
                            // packages get their own link form.
                            var appPackageName = packageManager.getInstallerPackageName(packageName)
                            if (appPackageName == null) {
                                appPackageName = "http://play.google.com/store/apps/details?id=$packageName"
                            } else if (appPackageName == "com.android.vending") {
                                appPackageName = "market://details?id=$packageName"
                            } else if (appPackageName == "com.amazon.venezia") {
                                appPackageName = "amzn://apps/android?p=$packageName"
                            } else if (appPackageName == "com.sec.android.app.samsungapps") {
                                appPackageName = "samsungapps://ProductDetail/$packageName"
                            } else if (appPackageName == "alcate one touch") {
                                appPackageName = "alcatel 	" + packageName
                            } else if (appPackageName == "yandex") {
                                appPackageName = "yandex 	" + packageName
                            } else if (appPackageName == "huawei store") {
                                appPackageName = "huawei 	" + packageName
                            } else if (appPackageName == "xiaomi mi market") {
                                appPackageName = "xiaomi 	" + packageName
                            } else {
                                appPackageName = "http://play.google.com/store/apps/details?id=$packageName"
                            }
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appPackageName)))
                        } catch (ex: ActivityNotFoundException) {
                            ex.printStackTrace()
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                                )
                            )
                        }
                        e.putBoolean("pref_rated", true).apply()
                        dialogInterface.cancel()
                    }
                    dialog.setNeutralButton(R.string.rate_later_button) { dialogInterface, i -> dialogInterface.cancel() }
                    dialog.setNegativeButton(R.string.rate_no_button) { dialogInterface, i ->
                        e.putBoolean("pref_rated", true).apply()
                        dialogInterface.cancel()
                    }
                    dialog.show()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Exceptions from tearing down billing are reported to Crashlytics rather than thrown
            // from onDestroy.
            billingManager.destroy()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }
}
