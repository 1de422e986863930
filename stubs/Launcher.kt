// Stand-in for the device: starts the app under Robolectric (the host) against StubServer.
// It does the host's part only: creates the manifest's provider (which starts WorkManager), as
// Robolectric doesn't, saves the sign-in this code doesn't hold, grants the manifest's
// permissions as a user who accepted them, opens DashboardActivity, runs the main looper until the
// server has answered, and prints what the screen shows.
// Options: -Dmessage=TEXT saves that message first; -Dtoken=T signs in with T instead of the account's token.
package stubs

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.startup.InitializationProvider
import com.caldarel.DashboardActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

const val ACCOUNT_TOKEN = "account-token"

/** Runs the main looper until [done] holds, as the server's answers arrive on other threads. */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    shadowOf(Looper.getMainLooper()).idle()
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for the main looper" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val server = StubServer(ACCOUNT_TOKEN, 0)
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.caldarel.androidx-startup")
        val prefs = app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit()
            .putBoolean("isLogin", true)
            .putString("token", System.getProperty("token") ?: ACCOUNT_TOKEN)
            .putString("baseUrl", server.url)
        System.getProperty("message")?.let { prefs.putString("txtMessage", it) }
        prefs.commit()
        val permissions = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*permissions!!)

        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val services = shadowOf(app)
        awaitMain {
            ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog()?.isShowing == true ||
                services.peekNextStartedService() != null || activity.isFinishing
        }

        println("Messages today: ${activity.binding.tvCount.text}")
        println("Message dialog: ${if (ShadowDialog.getLatestDialog()?.isShowing == true) "open" else "closed"}")
        println("LocationService started: ${services.peekNextStartedService() != null}")
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        if (activity.isFinishing) println("Logged out")
        server.stop()
    }
}
