/*
 * Runs as a foreground service that, while the user is logged in and the plan has not expired,
 * reads the last known device location every 30 seconds and logs the coordinates. onCreate applies
 * the gate checks, posts the notification and starts a Runnable on a main-thread Handler. The
 * Runnable re-checks the gates on each run, requests the location and reposts itself. The loop
 * ends only when a check fails or onDestroy clears the Handler queue.
 */
package com.caldarel.Services.NewServices

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.caldarel.Utility.Constants
import com.caldarel.Utility.SharedPreferencesData
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class LocationService : Service() {

    /**
     * Assigned in onCreate before the loop starts, so the Runnable never reads it uninitialised.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Bound to the main looper, so every tick of the Runnable runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()

        // When a check fails, onCreate returns before startForeground and the loop run, so nothing
        // is scheduled.
        if (!SharedPreferencesData.readBoolean(this, "isLogin", false)) {
            Log.w("LocationService", "User not logged in, stopping service")
            stopSelf()
            return
        }
        val expiryStr = SharedPreferencesData.readString(this, "planExpiryDate", "") ?: ""
        if (expiryStr.isNotEmpty() && Constants.daysUntilExpiry(expiryStr) < 0) {
            Log.w("LocationService", "Plan expired, stopping service")
            stopSelf()
            return
        }

        // Without the location foreground permission the app is asked to request it, and the
        // grant starts this service again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            sendBroadcast(Intent("com.caldarel.Services.REQUEST_PERMISSION").setPackage(packageName))
            stopSelf()
            return
        }

        startForegroundNotification()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            30000L // 30 seconds interval
        ).build()

        startRepeatingLocationUpdates()
    }

    private fun startForegroundNotification() {
        val channelId = "location_channel"

        // The channel must exist before the notification is posted on API 26 and above; older
        // releases ignore the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Location Tracker",
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Tracking location")
            .setContentText("Receiving location updates every 30 seconds")
            .setSmallIcon(android.R.mipmap.sym_def_app_icon)
            .build()

        // startForeground requires a non-zero notification ID.
        startForeground(1, notification)
    }

    private fun startRepeatingLocationUpdates() {
        val runnable = object : Runnable {
            // Preferences are re-read on every tick, so logging out or passing the expiry date
            // stops the loop within 30 seconds; returning before postDelayed is what ends the
            // repetition.
            override fun run() {
                // Check login and expiry on each run
                if (!SharedPreferencesData.readBoolean(this@LocationService, "isLogin", false)) {
                    Log.w("LocationService", "User logged out, stopping service")
                    this@LocationService.stopSelf()
                    return
                }
                val expiryStr = SharedPreferencesData.readString(this@LocationService, "planExpiryDate", "") ?: ""
                if (expiryStr.isNotEmpty() && Constants.daysUntilExpiry(expiryStr) < 0) {
                    Log.w("LocationService", "Plan expired, stopping service")
                    this@LocationService.stopSelf()
                    return
                }
                getLastKnownLocation()
                // Rescheduled after the location request is issued, so each tick follows the
                // previous one by 30000 ms plus the time the checks take.
                handler.postDelayed(this, 30000L)
            }
        }

        // post runs the first tick on the next pass of the main loop instead of waiting 30
        // seconds.
        handler.post(runnable)
    }

    /**
     * lastLocation returns a cached fix without requesting a fresh one and may yield null, which
     * is skipped; no failure listener is attached.
     */
    private fun getLastKnownLocation() {
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    val lat = location.latitude
                    val lon = location.longitude
                    Log.d("Location", "$lat, $lon")
                }
            }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Passing null removes every pending callback, including the next scheduled tick.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
