/*
 * Starts Koin once when the application is created, with the billing and preferences modules, so
 * MainActivity can inject BillingManager and Preferences.
 */
package com.pelvato.tamas.firefly

import android.app.Application
import com.pelvato.tamas.firefly.di.billingModule
import com.pelvato.tamas.firefly.di.preferencesModule
import org.koin.core.context.startKoin

class FireflyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin { modules(listOf(billingModule, preferencesModule)) }
    }
}
