/*
 * Stand-in for Crashlytics, which no registry here serves: logException hands the exception
 * to Android's log instead of a crash-reporting service.
 */
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun logException(throwable: Throwable) {
        Log.e("Crashlytics", "Logged exception", throwable)
    }
}
