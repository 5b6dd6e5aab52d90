/*
 * Exposes a lazily created database and, on startup, gives DeviceLogger the application context.
 */
package com.bradatra.dietafinanceira

import android.app.Application
import android.content.Context
import com.bradatra.dietafinanceira.data.AppDatabase
import com.bradatra.dietafinanceira.logging.DeviceLogger

class DietaFinanceiraApp : Application() {
    /**
     * The database instance is created on first access of this property, not at app start.
     */
    val database by lazy { AppDatabase.getInstance(this) }

    override fun onCreate() {
        super.onCreate()
        DeviceLogger.appContext = applicationContext
    }
}
