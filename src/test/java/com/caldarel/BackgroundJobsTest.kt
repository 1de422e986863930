/*
 * Drives the background path end to end under Robolectric: a ringing broadcast starts CallService
 * through the receiver, the caller gets a text, and the dashboard count rises. It also covers the
 * plan gate, TimeCheckWorker's twelve-hour clearing, SmsJobIntentService and LocationService's
 * repeating check. Robolectric does not run services on its own, so the tests build each service
 * by hand from the recorded start intent. They then read the results from shadows: sent SMS
 * parameters, started services and sent broadcasts. Each test begins signed in against the
 * StubServer that AppTest sets up.
 */
package com.caldarel

import android.Manifest
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.caldarel.Services.NewServices.CallService
import com.caldarel.Services.NewServices.LocationService
import com.caldarel.Utility.Constants
import com.caldarel.Utility.TimeCheckWorker
import com.android.internal.telephony.ISms
import com.draremex.draremex.SmsJobIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.awaitMain
import java.time.Duration
import java.time.LocalDate

/**
 * The Robolectric runner supplies the Android framework classes to these JVM tests.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest : AppTest() {

    /**
     * Sends the same phone-state broadcast the system sends for an incoming call.
     */
    private fun ring(number: String) {
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        )
        // Runs the queued broadcast delivery, so the receiver has acted before ring returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A phone that texts: Robolectric has no system SMS service ("isms"), which divideMessage asks for its subscription. */
    private fun sms() = shadowOf(app.getSystemService(SmsManager::class.java)).also {
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
            override fun asBinder() = Binder() // TelephonyManager watches the service's binder
        })
    }

    /**
     * The status of each call_service_result broadcast, in send order; a missing extra reads as
     * false.
     */
    private fun resultStatuses() =
        shadowOf(app).broadcastIntents.filter { it.action == "call_service_result" }.map { it.getBooleanExtra("status", false) }

    @Test
    fun ringingCallTextsTheCallerOnceAndCountsIt() {
        // Installs the SMS service before CallService tries to text.
        sms()
        prefs.edit().putString("txtMessage", "Busy now").commit()
        // The dashboard must be live so a sent text can update its count.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        awaitMain { shadowOf(app).allStartedServices.size == 2 } // LocationService, from the worker and the dashboard
        // Clearing here leaves the call's start intent as the next recorded start.
        shadowOf(app).clearStartedServices()

        ring("555")
        // Removes and returns the earliest recorded start.
        val start = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, start.component?.className)
        assertEquals("555", start.getStringExtra("number"))
        // Flags 0 and start id 1 drive onStartCommand with the intent the receiver built.
        Robolectric.buildService(CallService::class.java, start).create().startCommand(0, 1)

        val sent = sms().lastSentMultipartTextMessageParams
        assertEquals("555", sent.destinationAddress)
        // The text is sent as a multipart message, so its parts are joined before comparing.
        assertEquals("Busy now", sent.parts.joinToString(""))
        // The send time is stored as a Long under the number itself; the receiver checks this key
        // and clearData removes it.
        assertTrue(prefs.getLong("555", 0) > 0)
        assertEquals(listOf(true), resultStatuses())
        // Waits on the main looper, where Retrofit delivers the addMsgCount answer.
        awaitMain { dashboard.binding.tvCount.text.toString() == "1" }

        // "555" now has a saved send time, so the receiver returns early.
        ring("555")
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun blockedCallerGetsNothing() {
        // The blocked number is stored as a JSON array, matched exactly against the incoming
        // number.
        prefs.edit().putString("txtMessage", "Busy now").putString("blockListData", """["555"]""").commit()
        ring("555")
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun callServiceSendsNothingOncePlanExpired() {
        // Expiry yesterday makes daysUntilExpiry return -1.
        prefs.edit().putString("txtMessage", "Busy now").putString("planExpiryDate", LocalDate.now().minusDays(1).toString()).commit()
        val start = Intent(app, CallService::class.java).putExtra("number", "555")
        val service = Robolectric.buildService(CallService::class.java, start).create().startCommand(0, 1).get()
        // The service stops itself without texting, storing a send time or broadcasting any
        // result, not even false.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(sms().lastSentMultipartTextMessageParams)
        assertFalse(prefs.contains("555"))
        assertTrue(resultStatuses().isEmpty())
    }

    @Test
    fun timeCheckClearsSendTimesOnlyAfterTwelveHoursAndRestartsLocationService() {
        val now = System.currentTimeMillis()
        // The last clear was 11 hours ago, under the 12-hour threshold, so the first run must keep
        // "555".
        prefs.edit().putLong("555", now).putLong("lastClearTime", now - Duration.ofHours(11).toMillis()).commit()
        val worker = TestListenableWorkerBuilder.from(app, TimeCheckWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertTrue(prefs.contains("555"))
        // The worker restarts LocationService even on a run that clears nothing.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // Exactly 12 hours ago passes, because the check is >= and more time has passed since now
        // was read.
        prefs.edit().putLong("lastClearTime", now - Duration.ofHours(12).toMillis()).commit()
        worker.doWork()
        assertFalse(prefs.contains("555"))
        // The clear also records the time of this run.
        assertTrue(prefs.getLong("lastClearTime", 0) >= now)
        shadowOf(app).clearStartedServices()

        // Signed out with lastClearTime 0, so twelve hours have passed, yet the worker neither
        // clears "556" nor starts a service.
        prefs.edit().putBoolean("isLogin", false).putLong("556", now).putLong("lastClearTime", 0).commit()
        worker.doWork()
        assertTrue(prefs.contains("556"))
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun smsJobTextsANumberOnceWithinItsInterval() {
        val work = Intent().putExtra("number", "777")
        SmsJobIntentService.enqueueWork(app, work)
        // The job is expected under id 101.
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(101)
        assertEquals(SmsJobIntentService::class.java.name, job!!.service.className)

        // JobScheduler's part: hand the enqueued work to the service
        val service = Robolectric.buildService(SmsJobIntentService::class.java).create().get()
        // Reflection makes the non-public onHandleWork callable, so the work runs at once on the
        // test thread.
        val handleWork = SmsJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        handleWork.isAccessible = true
        handleWork.invoke(service, work)
        // This path sends a single-part text, not a multipart one.
        assertEquals("777", sms().lastSentTextMessageParams.destinationAddress)
        assertEquals(listOf(true), resultStatuses())

        sms().clearLastSentTextMessageParams()
        // Sending the same number again right away must send nothing.
        handleWork.invoke(service, work)
        assertNull(sms().lastSentTextMessageParams)
    }

    @Test
    fun locationLoopRechecksGatesEachTickAndStopsOnLogout() {
        // With the permission granted, the service keeps running instead of stopping itself on
        // create.
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        // The service is expected to go foreground during onCreate.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Sixty simulated seconds of main-looper time let its repeating checks run while signed
        // in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertFalse(shadowOf(service).isStoppedBySelf)

        // logout removes isLogin; a check within the next 30 simulated seconds must see that and
        // stop the service.
        Constants.logout(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
