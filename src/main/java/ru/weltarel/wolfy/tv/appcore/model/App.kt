/*
 * The Application keeps a static reference to itself, set in onCreate, and builds one PayLib from
 * a PayLibHelper, the IO dispatcher and its own supervisor scope.
 */
package ru.weltarel.wolfy.tv.appcore.model

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import unnamed.AppDispatchers
import unnamed.PayLib
import unnamed.PayLibHelper
import unnamed.PayLibImpl
import unnamed.PayStatusListenerWrapper

class App : Application() {

    val payLib: PayLib = PayLibImpl(
        PayLibHelper(this), AppDispatchers(), PayStatusListenerWrapper(), CoroutineScope(SupervisorJob() + Dispatchers.Default)
    )

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        /**
         * getInstance() before onCreate has run throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: App

        @JvmStatic
        fun getInstance(): App = instance
    }
}
