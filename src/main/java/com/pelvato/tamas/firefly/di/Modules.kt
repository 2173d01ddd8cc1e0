/*
 * These Koin modules declare singletons, so every get() in one running Koin context returns the
 * same Preferences and BillingManager.
 */
package com.pelvato.tamas.firefly.di

import com.pelvato.tamas.firefly.Preferences
import com.pelvato.tamas.firefly.billing.BillingManager
import org.koin.dsl.module

val preferencesModule = module {
    single { Preferences() }
}

// BillingManager saves a purchase through the same Preferences that MainActivity reads.
val billingModule = module {
    single { BillingManager(get()) }
}
