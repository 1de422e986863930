/*
 * Tests DashboardActivity against the StubServer that AppTest starts. With a message saved, launch
 * calls checkAuth; status 1 schedules TimeCheckWorker and starts LocationService, and the worker's
 * first run starts it again. With no message, the CustomDialog opens, and saving it starts the
 * service. Other tests cover the message count, unauthorized and unreachable servers, logout, the
 * plan-expiry gates and the service's permission request. Server answers arrive on the main
 * looper, so assertions that depend on them wait with awaitMain.
 */
package com.caldarel

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.EditText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.caldarel.Services.NewServices.LocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.awaitMain
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTest() {

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun launch(): DashboardActivity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    /**
     * Class names of every service started so far, in start order.
     */
    private fun startedServices() = shadowOf(app).allStartedServices.map { it.component?.className }

    /**
     * Launches with a saved message and waits for checkAuth's status 1: the worker's first run and
     * the dashboard each start LocationService.
     */
    private fun launchStarted(message: String = "Busy"): DashboardActivity {
        // Saving a message first means the launch opens no dialog.
        prefs.edit().putString("txtMessage", message).commit()
        val activity = launch()
        awaitMain { startedServices().size == 2 }
        assertEquals(listOf(LocationService::class.java.name, LocationService::class.java.name), startedServices())
        // Clearing the recorded starts lets callers see only later ones.
        shadowOf(app).clearStartedServices()
        return activity
    }

    /**
     * Looks up the work by its unique name; get() waits for the result.
     */
    private fun timeCheckWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("TimeCheckWorker").get()

    @Test
    fun launchWithSavedMessageShowsStoredCountSchedulesWorkerAndStartsLocationService() {
        // Expects the stored count "7" to be what the count view shows after launch.
        prefs.edit().putString("todayMsgCount", "7").commit()
        val activity = launchStarted()
        assertEquals("7", activity.binding.tvCount.text.toString())
        // A single entry, still waiting to run.
        assertEquals(WorkInfo.State.ENQUEUED, timeCheckWork().single().state)
    }

    @Test
    fun launchWithoutMessageOpensDialogThatRefusesBlankAndStartsServiceOnSave() {
        // No message is saved, so the launch opens the dialog.
        launch()
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        shadowOf(app).clearStartedServices() // the worker's first run
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        val text = dialog.findViewById<EditText>(R.id.etMessage)!!
        // A whitespace-only message counts as blank.
        text.setText("  ")
        dialog.findViewById<android.view.View>(R.id.btnSave)!!.performClick()
        assertTrue(dialog.isShowing)
        // A blank save keeps the dialog open and writes nothing, so the key is still absent.
        assertEquals("", prefs.getString("txtMessage", ""))

        text.setText("Driving, will call back")
        dialog.findViewById<android.view.View>(R.id.btnSave)!!.performClick()
        assertFalse(dialog.isShowing)
        assertEquals("Driving, will call back", prefs.getString("txtMessage", ""))
        // This dialog was opened to start the service, so saving starts LocationService.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun messageControlShowsAndSavesMessageWithoutStartingAgain() {
        val activity = launchStarted("Old")
        // Expects the dialog shown from this control to start no service when saved.
        activity.binding.imgAddTextMessage.performClick()
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        val text = dialog.findViewById<EditText>(R.id.etMessage)!!
        // The dialog is filled with the saved message.
        assertEquals("Old", text.text.toString())
        text.setText("New")
        dialog.findViewById<android.view.View>(R.id.btnSave)!!.performClick()
        assertEquals("New", prefs.getString("txtMessage", ""))
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun countAddsOneOnServerPerSentMessageAndStoresIt() {
        val activity = launchStarted()
        // Calls the listener as a service does after each sent text; the server adds one each
        // time, giving 1 and then 2.
        MainActivity.msgCountInterface!!.calculateMsgCount()
        awaitMain { activity.binding.tvCount.text.toString() == "1" }
        MainActivity.msgCountInterface!!.calculateMsgCount()
        awaitMain { activity.binding.tvCount.text.toString() == "2" }
        // The latest count is also stored in "todayMsgCount".
        assertEquals("2", prefs.getString("todayMsgCount", ""))
    }

    @Test
    fun unauthorizedAnswerLogsOut() {
        // The StubServer accepts only ACCOUNT_TOKEN, so this token is refused.
        prefs.edit().putString("token", "expired-token").putString("txtMessage", "Busy").commit()
        val activity = launch()
        // Logging out ends with finishAffinity, which marks the activity as finishing.
        awaitMain { activity.isFinishing }
        // isLogin was removed, so the default false comes back.
        assertFalse(prefs.getBoolean("isLogin", false))
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun unreachableServerShowsToast() {
        prefs.edit().putString("txtMessage", "Busy").commit()
        // Stopping the server before launch makes checkAuth fail.
        server.stop()
        launch()
        awaitMain { ShadowToast.getLatestToast() != null }
        // The toast's exact text is not checked, only that it is not empty.
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun logoutClearsSignInCancelsWorkStopsServiceAndCloses() {
        val activity = launchStarted()
        activity.binding.imgLogout.performClick()
        // Each check matches a step of Constants.logout.
        assertFalse(prefs.contains("isLogin"))
        assertFalse(prefs.contains("token"))
        assertEquals(WorkInfo.State.CANCELLED, timeCheckWork().single().state)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startGatesAndPlanReminder() {
        // Expiry today gives daysUntilExpiry 0: a reminder, but no block.
        prefs.edit().putString("planExpiryDate", LocalDate.now().toString()).commit()
        val activity = launch()
        // ending today: reminder posted, battery prompt opened, and the service may still start
        val notifications = app.getSystemService(NotificationManager::class.java).activeNotifications
        // "android.text" is the notification's body text.
        assertEquals("Today your plan expires", notifications.single().notification.extras.getString("android.text"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        // No message is saved in this test, so the dialog opens; waiting for it also waits for the
        // launch to finish.
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        shadowOf(app).clearStartedServices() // the worker's first run
        // Calls the start listener directly; with 0 days left it still starts LocationService.
        activity.start()
        assertEquals(listOf(LocationService::class.java.name), startedServices())
        shadowOf(app).clearStartedServices()

        // Yesterday gives -1, so start is refused with a toast.
        prefs.edit().putString("planExpiryDate", LocalDate.now().minusDays(1).toString()).commit()
        activity.start()
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals("Your plan has expired. Please renew to continue.", ShadowToast.getTextOfLatestToast())

        // With no expiry date but signed out, start still does nothing.
        prefs.edit().remove("planExpiryDate").putBoolean("isLogin", false).commit()
        activity.start()
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun locationServiceAsksForItsPermissionThroughTheDashboard() {
        val activity = launchStarted()
        // FOREGROUND_SERVICE_LOCATION is not granted here, so the service stops itself on create.
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The service asks the dashboard to request the permission; the request arrives on the
        // main looper.
        awaitMain { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(123, request.requestCode)
        assertEquals(Manifest.permission.FOREGROUND_SERVICE_LOCATION, request.requestedPermissions.single())

        // A grant under code 123 makes the dashboard start the service, and a denial shows a
        // toast.
        activity.onRequestPermissionsResult(123, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        activity.onRequestPermissionsResult(123, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Foreground service permission denied", ShadowToast.getTextOfLatestToast())
    }
}
