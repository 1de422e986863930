package com.caldarel.Utility

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.caldarel.Services.NewServices.LocationService
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

object Constants {
    private const val TIME_CHECK_WORK = "TimeCheckWorker"
    private const val LAST_CLEAR_TIME = "lastClearTime"
    private const val TWELVE_HOURS_MS = 12 * 60 * 60 * 1000L

    /** Drops the saved sign-in, the scheduled work and the location service, and closes the screens. */
    fun logout(context: Context) {
        context.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit()
            .remove("isLogin").remove("token").apply()
        WorkManager.getInstance(context).cancelUniqueWork(TIME_CHECK_WORK)
        context.stopService(Intent(context, LocationService::class.java))
        (context as? Activity)?.finishAffinity()
    }

    /** Whole days from today to a "yyyy-MM-dd" date: 0 on that day, negative once it has passed. */
    fun daysUntilExpiry(expiryDate: String): Long =
        ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiryDate))

    fun scheduleTimeCheck(context: Context) {
        val request = PeriodicWorkRequest.Builder(TimeCheckWorker::class.java, 15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(TIME_CHECK_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** True when no clearData has run yet, or twelve hours or more have passed since the last one. */
    fun isTwelveHoursPassed(context: Context): Boolean {
        val lastClear = context.getSharedPreferences("myPref", Context.MODE_PRIVATE).getLong(LAST_CLEAR_TIME, 0L)
        return System.currentTimeMillis() - lastClear >= TWELVE_HOURS_MS
    }

    /** Removes the per-number send times (the only Long values CallService keeps in "myPref") and notes this run. */
    fun clearData(context: Context) {
        val prefs = context.getSharedPreferences("myPref", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        prefs.all.filterValues { it is Long }.keys.forEach { editor.remove(it) }
        editor.putLong(LAST_CLEAR_TIME, System.currentTimeMillis()).apply()
    }
}
