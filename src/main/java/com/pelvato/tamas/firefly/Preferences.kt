/*
 * Holds two flags: ad_removed, stored in default SharedPreferences under PREF_ADS_REMOVED, and
 * isConnected, a network check made once per load. loadPreferences must run first, because it
 * stores the context that savePreferences and setPreference read from the companion. Changing
 * ad_removed in memory lasts only until savePreferences writes it.
 */
package com.pelvato.tamas.firefly

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.preference.PreferenceManager

/**
 *
 * Wrapper Application preferences. Load and save preferences from internal storage.
 */

class Preferences {

    var ad_removed: Boolean = false
    var isConnected: Boolean = false


    fun loadPreferences(ctx: Context) {
        // The application context is kept rather than the caller's, so the static field does not
        // hold the activity.
        context = ctx.applicationContext
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // Checked only here, so later network changes go unseen until the next load.
        isConnected = activeNetwork != null && activeNetwork.isConnected

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        ad_removed = preferences.getBoolean(PREF_ADS_REMOVED, false)
    }

    fun savePreferences() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putBoolean(PREF_ADS_REMOVED, this.ad_removed)
        editor.apply()
    }

    fun setPreference(key: String, value: Boolean) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    companion object {
        // Names for the Preferences to be saved in internal storage.
        const val PREF_ADS_REMOVED = "ads_removed"


        /**
         * Application Context, needed for SharedPreferences.
         */
        @SuppressLint("StaticFieldLeak")
        var context: Context? = null
    }
}
