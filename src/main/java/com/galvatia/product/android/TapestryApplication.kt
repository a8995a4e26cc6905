/*
 * Creates the single AppContainer when the process starts, before any activity reads it.
 */
package com.galvatia.product.android

import android.app.Application

class TapestryApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
