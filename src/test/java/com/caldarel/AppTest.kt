package com.caldarel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import stubs.ACCOUNT_TOKEN
import stubs.StubServer

/** Each test runs signed in, as the app does after sign-in, against a running StubServer. */
abstract class AppTest {
    lateinit var server: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("myPref", Context.MODE_PRIVATE)

    @Before
    fun signIn() {
        server = StubServer(ACCOUNT_TOKEN, 0)
        // Robolectric does not create the manifest's WorkManager initializer, and WorkManager is a process-wide singleton
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        prefs.edit().putBoolean("isLogin", true).putString("token", ACCOUNT_TOKEN).putString("baseUrl", server.url).commit()
    }

    @After
    fun stopServer() {
        server.stop()
        // the listeners are static: drop the ones this test's screens registered
        MainActivity.smsSenderInterface = null
        MainActivity.startServiceDataInterface = null
        MainActivity.msgCountInterface = null
        MainActivity.refreshDataInterface = null
    }
}
