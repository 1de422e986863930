/*
 * Runs the main screen of an SMS sender app and starts its background LocationService once the
 * account and plan allow it. On creation the activity registers itself with MainActivity as the
 * receiver of three callbacks, asks to be excluded from battery optimization, warns about plan
 * expiry, and verifies the session with the server through checkAuth. A successful check either
 * starts the service or opens CustomDialog, depending on whether a message text is already stored
 * in preferences. The service can ask for a missing location permission through a local broadcast,
 * and a granted permission starts it again. Message counts come back through calculateMsgCount,
 * which refreshes the counter shown on screen.
 */
package com.caldarel

import android.Manifest
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.caldarel.APIs.RequestAPIs
import com.caldarel.APIs.Utility
import com.caldarel.Models.LoginResponseDataModel
import com.caldarel.Models.RefreshDataInterface
import com.caldarel.Services.NewServices.LocationService
import com.caldarel.Services.SmsSenderInterface
import com.caldarel.Utility.Constants
import com.caldarel.Utility.NotificationHelper
import com.caldarel.Utility.SharedPreferencesData
import com.caldarel.databinding.ActivityDashboardBinding

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the three callback interfaces so that code holding this activity can trigger the
 * service start (start) and a message count refresh (calculateMsgCount).
 */
class DashboardActivity : AppCompatActivity(), SmsSenderInterface,
    RefreshDataInterface.startServiceData, RefreshDataInterface.setMsgCount {
    lateinit var binding: ActivityDashboardBinding
    lateinit var loginProgress: ProgressDialog
    private var phoneNumber: String = "";
    val numberArray = ArrayList<String>()
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread; onDestroy clears
     * its queue.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun sendSms() {
        // Calls the interface's default implementation and adds no behavior of its own.
        super.sendSms()
    }

    /**
     * Returns false on any exception, so onCreate then treats the app as restricted and shows the
     * exemption prompt.
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        return try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isIgnoringBatteryOptimizations(packageName)
        } catch (e: Exception) {
            Log.e("TAG", "Error checking battery optimization status", e)
            false
        }
    }

    // Asks the user to exclude the app from battery optimization
    fun ensureUnrestrictedBattery(context: Context) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        try {
            // The package URI points the system dialog at this app, so the user is asked about it
            // directly rather than shown the full list.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Exception) {
            // This branch is reached when starting the activity throws, for example when no
            // activity handles the intent.
            Log.e("TAG", "Error requesting ignore battery optimizations", e)
            // Fallback to the battery optimization settings list
            openBatteryOptimizationSettings()
        }
    }
    /**
     * This fallback has no further fallback: if this settings screen cannot be opened, the error
     * is only logged and the user sees nothing.
     */
    fun openBatteryOptimizationSettings() {
        try {
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("TAG", "Error opening battery optimization settings", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)

        // Passing true keeps content laid out inside the system bars. The toolbar listener below
        // then adds the bar sizes as margins.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(binding.root)

        // These three registrations must happen before the callbacks can reach this activity; each
        // one passes the same instance as a different interface.
        MainActivity.setSmsSenderInterface(this)
        MainActivity.setStartServiceDataInterface(this)
        MainActivity.setMsgCountInterface(this)

        // The prompt is shown on every creation until the exemption is granted, because the check
        // runs again each time.
        if (!isIgnoringBatteryOptimizations()) {
            ensureUnrestrictedBattery(this)
        }

        // Set the status bar color
        window.statusBarColor = Color.WHITE

        // Ensure the status bar icons are visible
        val decorView = window.decorView
        // A light status bar flag draws dark icons, which keeps them visible against the white bar
        // color set above.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        val toolbar = findViewById<View>(R.id.toolbar) // Get the toolbar reference

        // Each inset side is copied into the matching margin. For example, a 24px top bar and a
        // 48px bottom bar give topMargin 24 and bottomMargin 48.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams

            // Apply the insets as margin
            layoutParams.topMargin = systemBars.top
            layoutParams.bottomMargin = systemBars.bottom
            layoutParams.leftMargin = systemBars.left
            layoutParams.rightMargin = systemBars.right
            view.layoutParams = layoutParams

            // Returning CONSUMED stops these insets from being passed on to child views, so they
            // are not applied twice.
            WindowInsetsCompat.CONSUMED
        }

        // The dialog cannot be dismissed by the user. The network callbacks hide it when a request
        // finishes, whether it succeeded or failed.
        loginProgress = ProgressDialog(this).apply {
            setMessage("Loading.....")
            setCancelable(false)
        }
        // Starts the asynchronous session check. Its result decides whether the service starts or
        // the message dialog opens.
        checkAuth()
        binding.imgContactList.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }
        binding.imgLogout.setOnClickListener {
            Constants.logout(this)
        }
        // Shows the cached count at once, defaulting to "0". addMsgCount later replaces it with
        // the server's value.
        binding.tvCount.setText(
            SharedPreferencesData.readString(
                this,
                "todayMsgCount",
                "0"
            )
        )
        binding.imgAddTextMessage.setOnClickListener {
            // false here, while checkAuth passes true when no message text is stored yet.
            CustomDialog(this, false).show()
        }
        val expiry_date =
            SharedPreferencesData.readString(this@DashboardActivity, "planExpiryDate", "");
        // The check is skipped when no expiry date is stored. A value of 1 shows a "tomorrow"
        // notification, 0 shows a "today" one, and any other value shows nothing.
        if (expiry_date != null && expiry_date.length > 0) {
            val days = Constants.daysUntilExpiry(expiry_date)
            if (days == 1L) {
                if (getFCMToken() != null) {
                    NotificationHelper.showNotification(
                        this,
                        "Auto Messenger Plan",
                        "Tomorrow your plan expires"
                    )
                }
            } else if (days == 0L) {
                // Unlike the branch above, this one reads the token through SharedPreferencesData
                // instead of the "myPref" file directly.
                if (SharedPreferencesData.readString(
                        this,
                        "fcmToken",
                        ""
                    ) != null
                ) {
                    NotificationHelper.showNotification(
                        this,
                        "Auto Messenger Plan",
                        "Today your plan expires"
                    )
                }
            }
        }
    }
    private fun getFCMToken(): String? {
        val sharedPref = getSharedPreferences("myPref", Context.MODE_PRIVATE)
        // The empty-string default means that an absent token comes back as "" rather than null.
        return sharedPref.getString("fcmToken", "")
    }
    /**
     * Three gates apply in order: logged in, plan not expired, then the receiver is registered
     * before the service starts, so a permission request from the service has a listener.
     */
    fun startService() {
        if (!SharedPreferencesData.readBoolean(this, "isLogin", false)) {
            Log.w("DashboardActivity", "User not logged in, cannot start service")
            return
        }

        // Check expiry date
        val planExpiryDate = SharedPreferencesData.readString(this, "planExpiryDate", "")
        // When no expiry date is stored, the plan check is skipped and the service starts. A
        // result of -1 from daysUntilExpiry, meaning the plan ended yesterday, stops here with a
        // toast.
        if (!planExpiryDate.isNullOrEmpty()) {
            val remainingDays = Constants.daysUntilExpiry(planExpiryDate)
            if (remainingDays < 0) {
                Log.w("DashboardActivity", "Plan expired, cannot start service")
                Toast.makeText(
                    this,
                    "Your plan has expired. Please renew to continue.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val filter = IntentFilter("com.caldarel.Services.REQUEST_PERMISSION")
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        }

        val intent = Intent(this, LocationService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, a background start must go through startForegroundService, which
            // obliges the service to enter the foreground promptly.
            ContextCompat.startForegroundService(this, intent)
        } else {
            startService(intent)
        }
        Log.d("DashboardActivity", "Services started")
    }

    // Requests the foreground service location permission when the service asks for it
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.caldarel.Services.REQUEST_PERMISSION") {
                // Request foreground service location permission
                ActivityCompat.requestPermissions(
                    this@DashboardActivity,
                    arrayOf(Manifest.permission.FOREGROUND_SERVICE_LOCATION),
                    123
                )
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // startService returned early or ran below API 26. The catch absorbs that case.
            unregisterReceiver(permissionReceiver)
        } catch (e: Exception) {
            e.printStackTrace() // Log the exception details
        }
        try {
            // A null token removes every pending callback and message, not just one kind.
            handler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            e.printStackTrace() // Log the exception details
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // This code matches the one used by permissionReceiver. A grant starts LocationService
            // again, which stopped itself to ask for the permission.
            123 -> { // FOREGROUND_SERVICE_LOCATION

                // An empty result array means the request was interrupted, so it is treated like a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, start the service
                    val serviceIntent = Intent(this, LocationService::class.java)
                    // Uses plain startService here, not the foreground start path used in
                    // startService().
                    startService(serviceIntent)
                } else {
                    // Handle permission denial
                    Toast.makeText(this, "Foreground service permission denied", Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // Only a denial has a visible effect here; a grant does nothing.
            124 -> {

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Handle permission denial
                    Toast.makeText(this, "Foreground service permission denied", Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // Both outcomes for codes 125 and 126 currently take no action.
            125 -> {
                if (grantResults.isNotEmpty()) {

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    }
                }
            }
            126 -> {

                if (grantResults.isNotEmpty()) {
                    if (!(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    }
                }
            }
        }
    }

    override fun start() {
        // The callback entry point for outside code. It goes through the same login and expiry
        // gates as the call in checkAuth.
        startService()
    }

    /**
     * Cuts the string into consecutive pieces of segmentSize characters, with the last piece
     * holding the remainder. For example, "abcdefg" with size 3 gives "abc", "def", "g", and an
     * empty message gives an empty list. segmentSize must be positive, or start never advances.
     */
    private fun splitMessage(message: String, segmentSize: Int): List<String> {
        val segments = mutableListOf<String>()
        var start = 0
        while (start < message.length) {
            val end = (start + segmentSize).coerceAtMost(message.length)
            segments.add(message.substring(start, end))
            start = end
        }
        return segments
    }

    private fun checkAuth() {
        // The true flag is passed to the shared Retrofit factory; its meaning is defined there.
        var retrofitApi = Utility.getRetrofitInstance(this, true).create(RequestAPIs::class.java)
        val call: Call<LoginResponseDataModel>? = retrofitApi.checkAuth();
        call!!.enqueue(object : Callback<LoginResponseDataModel> {
            override fun onResponse(
                call: Call<LoginResponseDataModel>,
                response: Response<LoginResponseDataModel>
            ) {
                Log.d("LoginonResponse", ": " + response.message())
                if (response.isSuccessful) {
                    val model = response.body();
                    if (model != null) {
                        // A status of 1 means the session is valid. Any other status shows the
                        // server's message and starts nothing.
                        if (model.status == 1) {
                            Constants.scheduleTimeCheck(this@DashboardActivity)
                            val txtMessage = SharedPreferencesData.readString(
                                this@DashboardActivity,
                                "txtMessage",
                                ""
                            )
                            // A stored message text means setup is finished, so the service
                            // starts. Without one, the dialog opens in its required mode so the
                            // user can enter a text first.
                            if (txtMessage != null && txtMessage.length > 0) {
                                startService()
                            } else {
                                CustomDialog(this@DashboardActivity, true).show()

                            }


                        } else {
                            Log.e("CreateNewEventActivity", "" + response.message())
                            Toast.makeText(
                                this@DashboardActivity,
                                "" + model.message,
                                Toast.LENGTH_SHORT
                            )
                                .show()

                        }
                    } else {
                        // A missing body on a successful HTTP response still gets the 401 check,
                        // the same as the unsuccessful branch below.
                        if (response.code() == 401) {
                            Constants.logout(this@DashboardActivity)
                        }
                        Toast.makeText(this@DashboardActivity, response.message(), Toast.LENGTH_SHORT)
                            .show()

                    }
                } else {
                    if (response.code() == 401) {
                        Constants.logout(this@DashboardActivity)
                    }
                    Toast.makeText(this@DashboardActivity, response.message(), Toast.LENGTH_SHORT)
                        .show()

                }
                // Reached for every response outcome, so the dialog is hidden even after logout.
                loginProgress.hide()
            }

            override fun onFailure(call: Call<LoginResponseDataModel>, t: Throwable) {
                Log.d("resginonResponse", "" + t.message);
                Toast.makeText(this@DashboardActivity, "" + t.message, Toast.LENGTH_SHORT).show()
                loginProgress.hide()
            }
        });
    }

    /**
     * Triggered through calculateMsgCount. It reports a sent message to the server and shows the
     * server's updated daily total.
     */
    private fun addMsgCount() {
        var retrofitApi = Utility.getRetrofitInstance(this, true).create(RequestAPIs::class.java)
        val call: Call<LoginResponseDataModel>? = retrofitApi.addMsgCount();
        call!!.enqueue(object : Callback<LoginResponseDataModel> {
            override fun onResponse(
                call: Call<LoginResponseDataModel>,
                response: Response<LoginResponseDataModel>
            ) {
                Log.d("LoginonResponse", ": " + response.message())
                if (response.isSuccessful) {
                    val model = response.body();
                    if (model != null) {
                        if (model.status == 1) {

                            // The server count is saved first and then read back for display, so
                            // the screen and the cache stay in step and onCreate shows the same
                            // value later.
                            SharedPreferencesData.writeString(
                                this@DashboardActivity, "todayMsgCount",
                                model.today_Count
                            );

                            binding.tvCount.setText(
                                SharedPreferencesData.readString(
                                    this@DashboardActivity,
                                    "todayMsgCount",
                                    "0"
                                )
                            )


                        } else {
                            Log.e("CreateNewEventActivity", "" + response.message())
                            Toast.makeText(
                                this@DashboardActivity,
                                "" + model.message,
                                Toast.LENGTH_SHORT
                            )
                                .show()

                        }
                    } else {
                        // Unlike checkAuth, a missing body here shows a toast but never checks for
                        // 401.
                        Toast.makeText(this@DashboardActivity, response.message(), Toast.LENGTH_SHORT)
                            .show()

                    }
                } else {
                    // An unauthorized response logs the user out, the same as in checkAuth.
                    if (response.code() == 401) {
                        Constants.logout(this@DashboardActivity)
                    }
                    Toast.makeText(this@DashboardActivity, response.message(), Toast.LENGTH_SHORT)
                        .show()

                }
                loginProgress.hide()
            }

            override fun onFailure(call: Call<LoginResponseDataModel>, t: Throwable) {
                Log.d("resginonResponse", "" + t.message);
                Toast.makeText(this@DashboardActivity, "" + t.message, Toast.LENGTH_SHORT).show()
                loginProgress.hide()
            }
        });

    }

    /**
     * Delegates to the network call. The count shown on screen changes only after the server
     * answers with status 1.
     */
    override fun calculateMsgCount() {
        addMsgCount()
    }
}
