/*
 * Runs as a WorkManager job that keeps location tracking going while the user is signed in and the
 * plan is current. It reads the login flag and expiry date from SharedPreferencesData, lets
 * Constants decide whether stored data is old enough to clear, and then starts LocationService.
 * Skipped cases return success, so WorkManager does not retry them; only an exception reaching the
 * outer catch asks for a retry.
 */
package com.caldarel.Utility

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.caldarel.Services.NewServices.LocationService

class TimeCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        try {
            // Check if user is logged in and plan is active
            val isLoggedIn = SharedPreferencesData.readBoolean(applicationContext, "isLogin", false)
            if (!isLoggedIn) {
                // Don't clear data, just skip work
                Log.d("TimeCheckWorker", "User not logged in, skipping work")
                return Result.success()
            }

            // Check plan expiry before performing operations
            val expiryDate = SharedPreferencesData.readString(applicationContext, "planExpiryDate", "")
            // A missing or empty expiry date skips this check, so the work goes on as if the plan
            // were active.
            if (!expiryDate.isNullOrEmpty()) {
                val daysUntilExpiry = Constants.daysUntilExpiry(expiryDate)
                // A count of 0 still passes; only a negative number of days stops the work.
                if (daysUntilExpiry < 0) {
                    // Plan expired, stop services
                    Log.d("TimeCheckWorker", "Plan expired, stopping services")
                    return Result.success()
                }
            }

            if (Constants.isTwelveHoursPassed(applicationContext)) {
                Constants.clearData(applicationContext)
            }

            // Restart the LocationService
            try {
                val serviceIntent = Intent(applicationContext, LocationService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and later the started service must call startForeground shortly
                    // afterwards, or the system stops it.
                    ContextCompat.startForegroundService(applicationContext, serviceIntent)
                } else {
                    applicationContext.startService(serviceIntent)
                }
                Log.d("TimeCheckWorker", "LocationService restarted")
            } catch (e: Exception) {
                // Log the exception but don't throw it
                Log.e("TimeCheckWorker", "Error restarting LocationService: ${e.message}", e)
            }

            return Result.success()
        } catch (e: Exception) {
            Log.e("TimeCheckWorker", "Error in doWork: ${e.message}", e)
            return Result.retry()
        }
    }
}
