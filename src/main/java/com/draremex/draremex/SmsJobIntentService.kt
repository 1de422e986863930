/*
 * Sends one fixed automated text to a phone number passed in a queued intent, at most once per
 * configured number of days for each number. onHandleWork reads the interval, checks the
 * per-number timestamp store, sends through SmsManager, records the send time and broadcasts
 * whether sending succeeded. Work arrives through enqueueWork in the companion object.
 */
package com.draremex.draremex

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import androidx.core.app.JobIntentService

class SmsJobIntentService : JobIntentService() {


    private val CHANNEL_RESULT = "call_service_result"

    /**
     * Runs on the JobIntentService background thread; an intent without a number, or one still
     * inside its interval, sends no SMS and no broadcast.
     */
    override fun onHandleWork(intent: Intent) {
        val number = intent.getStringExtra("number")
        val daysInterval =
            getDaysIntervalFromPrefs()

        if (!number.isNullOrEmpty()) {
            if (canSendSms(
                    number,
                    daysInterval
                )
            ) {
                val smsSent = sendSMS(number)
                // The time is stored even when sendSMS returned false, so a failed attempt also
                // starts the waiting period.
                saveSmsSentTime(number)

                val resultIntent = Intent(CHANNEL_RESULT).apply {
                    putExtra("status", smsSent)
                }
                sendBroadcast(resultIntent)
            }
        }
    }

    private fun getDaysIntervalFromPrefs(): Long {
        // Read from shared_preferences file used by Flutter
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Default is 1 day if not found.
        return prefs.getLong("flutter.daysInterval", 1)
    }

    private fun canSendSms(phoneNumber: String, daysInterval: Long): Boolean {
        val sharedPreferences = getSharedPreferences("sms_tracking", Context.MODE_PRIVATE)
        // Keys are the number strings exactly as received, so differently formatted forms of one
        // number are tracked apart; a number never seen reads 0, which passes for any usual
        // interval.
        val lastSmsTime = sharedPreferences.getLong(phoneNumber, 0)
        val currentTime = System.currentTimeMillis()

        // For example, a daysInterval of 1 gives 86,400,000 ms, and an interval of 0 or less lets
        // every call through.
        val intervalMs = daysInterval * 24 * 60 * 60 * 1000

        return (currentTime - lastSmsTime) >= intervalMs
    }

    private fun saveSmsSentTime(phoneNumber: String) {
        val sharedPreferences = getSharedPreferences("sms_tracking", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putLong(phoneNumber, System.currentTimeMillis())
        editor.apply()
    }

    fun sendSMS(phoneNumber: String): Boolean {
        return try {
            val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A null service throws here and is caught below, so the method returns false.
                this.getSystemService(SmsManager::class.java)!!
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }

            val sentIntent = PendingIntent.getBroadcast(
                this,
                0,
                Intent("SMS_SENT"),
                PendingIntent.FLAG_IMMUTABLE
            )

            smsManager.sendTextMessage(
                phoneNumber,
                null,
                "Automated SMS from Sample Company",
                sentIntent,
                null
            )
            // True only means SmsManager accepted the request without throwing, not that the
            // message was delivered.
            true
        } catch (e: Exception) {
            Log.e("CallService", "SMS sending failed: ${e.message}")
            false
        }
    }

    companion object {
        private const val JOB_ID = 101

        // Helper function to enqueue this service
        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(
                context,
                SmsJobIntentService::class.java,
                JOB_ID,
                intent
            )
        }
    }
}
