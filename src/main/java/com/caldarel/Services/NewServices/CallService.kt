/*
 * Runs as a foreground service that sends the stored text message by SMS to a phone number passed
 * in the start intent. onStartCommand first posts the ongoing notification. It then stops the
 * service unless the login flag is set and the plan expiry date has not passed. sendSMS repeats
 * those checks and posts a reminder notification when the plan ends today or tomorrow. After a
 * send, the service asks the listener held in MainActivity.msgCountInterface to recount, records
 * the send time under the phone number, and broadcasts the outcome. Message text, token and send
 * times live in one preferences file, while the daily and total counters live in another.
 */
package com.caldarel.Services.NewServices

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.edit
import com.caldarel.MainActivity
import com.caldarel.Utility.Constants
import com.caldarel.Utility.NotificationHelper
import com.caldarel.Utility.SharedPreferencesData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CallService : Service() {

    /**
     * Channel for the ongoing foreground notification. It is created in onCreate and again in
     * onStartCommand; registering an existing channel ID again does not fail.
     */
    private val CHANNEL_ID = "call_sms_service"
    /**
     * Used as the action string of the result broadcast, not as a notification channel; receivers
     * filter on it to read the boolean status extra.
     */
    private val CHANNEL_RESULT = "call_service_result"
    /**
     * Preferences file holding the message text, the token and the per-number send times; the
     * counters in sendSMS use a different file.
     */
    private val preferenceName = "myPref"

    override fun onCreate() {
        super.onCreate()  // create notif channel

        createNotificationChannel()
    }

    /**
     * Returns START_NOT_STICKY when a gate check stops the service, so it is not restarted.
     * Otherwise it returns START_STICKY, including when the number or the message is missing, in
     * which case nothing is sent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Start in foreground
        try {
            // When the service is started as a foreground service, startForeground has to be
            // called promptly, so it comes before the gate checks; a failure here is logged and
            // processing continues.
            createNotificationChannel()
            val notification = createNotification()
            startForeground(1, notification)
        } catch (e: Exception) {
            Log.e("CallService", "Error starting foreground service: ${e.message}", e)
        }

        if (SharedPreferencesData.readBoolean(this, "isLogin", false).not()) {
            Log.w("CallService", "User not logged in, stopping service")
            stopSelf()
            return START_NOT_STICKY
        }
        val expiryStr = SharedPreferencesData.readString(this, "planExpiryDate", "") ?: ""
        // An empty expiry string skips this check; the service stops only when daysUntilExpiry
        // returns a value below zero.
        if (expiryStr.isNotEmpty() && Constants.daysUntilExpiry(expiryStr) < 0) {
            Log.w("CallService", "Plan expired, stopping service")
            stopSelf()
            return START_NOT_STICKY
        }

        // The number comes only from the start intent, so a null intent, as on a sticky restart,
        // leaves it null and no SMS is sent.
        val phoneNumber = intent?.getStringExtra("number")
        val message = getMessageFromPrefs()

        if (!phoneNumber.isNullOrEmpty() && !message.isNullOrEmpty()) {
            if (SharedPreferencesData.readBoolean(this, "isLogin", false).not()) {
                Log.w("CallService", "User not logged in, cannot send SMS")
                stopSelf()
                return START_NOT_STICKY
            }
            val expiry = SharedPreferencesData.readString(this, "planExpiryDate", "") ?: ""
            if (expiry.isNotEmpty() && Constants.daysUntilExpiry(expiry) < 0) {
                Log.w("CallService", "Plan expired, cannot send SMS")
                stopSelf()
                return START_NOT_STICKY
            }

            val isSuccess = sendSMS(phoneNumber, message)

            // The recount runs only after a successful send and only when a listener is
            // registered; its exceptions are caught so they cannot prevent the result broadcast.
            if (isSuccess && MainActivity.msgCountInterface != null) {
                try {
                    MainActivity.msgCountInterface!!.calculateMsgCount()
                } catch (e: Exception) {
                    Log.e("CallService", "Error calculating message count: ${e.message}", e)
                }
            }

            // Stored whether or not the send succeeded, keyed by the raw phone number with the
            // current epoch milliseconds as the value.
            saveSmsSentTime(phoneNumber)

            // Receivers get status true only when sendSMS reached the end of its try block without
            // an exception.
            val resultIntent = Intent(CHANNEL_RESULT)
            resultIntent.putExtra("status", isSuccess)
            sendBroadcast(resultIntent)
        }

        return START_STICKY
    }

    /**
     * Returns the stored number, or an empty string when the key is absent.
     */
    private fun getNumberPrefs(): String {

        val sharedPreferences = getSharedPreferences(preferenceName, MODE_PRIVATE)

        return sharedPreferences.getString("number", "") ?: ""

    }

    private fun getMessageFromPrefs(): String? {
        val sharedPreferences = getSharedPreferences(preferenceName, MODE_PRIVATE)
        return sharedPreferences.getString("txtMessage", "")
    }

    private fun getFCMToken(): String? {
        val sharedPreferences = getSharedPreferences(preferenceName, MODE_PRIVATE)
        return sharedPreferences.getString("fcmToken", "")
    }

    /**
     * apply writes asynchronously, so the new time is visible in memory at once but may reach disk
     * later.
     */
    private fun saveSmsSentTime(phoneNumber: String) {
        val sharedPreferences = getSharedPreferences(preferenceName, MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putLong(phoneNumber, System.currentTimeMillis())
        editor.apply()
    }

    /**
     * Returns false without sending when the user is not logged in or the plan has expired.
     * Otherwise it returns true once the parts have been handed to SmsManager and the counters
     * updated; true says nothing about delivery.
     */
    fun sendSMS(phoneNumber: String, message: String?): Boolean {
        if (!SharedPreferencesData.readBoolean(this, "isLogin", false)) {
            Log.w("CallService", "User not logged in, cannot send SMS")
            return false
        }

        val expiryStr = SharedPreferencesData.readString(this, "planExpiryDate", "") ?: ""
        if (expiryStr.isNotEmpty()) {
            // A day count of 1 or 0 only adds a reminder notification, and the send still goes
            // ahead.
            val days = Constants.daysUntilExpiry(expiryStr)
            if (days < 0) {
                Log.w("CallService", "Plan expired, cannot send SMS")
                NotificationHelper.showNotification(this, "ADME Digital Plan", "Your plan has expired. Please renew to continue.")
                return false
            } else if (days == 1L) {
//                 tomorrow plan is expired
                getFCMToken()?.let {
                    NotificationHelper.showNotification(this, "ADME Digital Plan", "Tomorrow your plan expires")
                }
            } else if (days == 0L) {
                // today is last day
                SharedPreferencesData.readString(this, "fcmToken", "")?.let {
                    NotificationHelper.showNotification(this, "ADME Digital Plan", "Today your plan expires")
                }
            }
        }

        return try {
            // From API 31 the manager is obtained as a system service; older releases use the
            // deprecated default instance.
            val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                this.getSystemService(SmsManager::class.java)!!
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }

            // A single broadcast PendingIntent with request code 0 is reused for every part, so
            // the sent callback carries the same intent for each part.
            val sentIntent = PendingIntent.getBroadcast(
                this, 0, Intent("SMS_SENT"),
                PendingIntent.FLAG_IMMUTABLE
            )

            // divideMessage splits the text into parts that fit one SMS each. For example, a
            // 200-character GSM-7 text becomes two parts of at most 153 characters, and
            // sentIntents gets one entry per part.
            val parts = smsManager.divideMessage(message)
            val sentIntents = ArrayList<PendingIntent?>()
            for (i in parts.indices) {
                sentIntents.add(sentIntent)
            }

            if (message != null)
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null)

            // update counters
            val sp = getSharedPreferences("MyPrefs", MODE_PRIVATE)
            // Dates are compared as yyyy-MM-dd strings. A stored daily count of 4 becomes 5 when
            // lastMsgDate is today, and restarts at 1 when it is any other day.
            val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            val lastDate = sp.getString("lastMsgDate", "")

            val todayCount = if (lastDate == todayDate) {
                sp.getInt("todayMsgCount", 0) + 1
            } else {
                1
            }
            // The total never resets; both counters grow by one per call, not per SMS part.
            val totalCount = sp.getInt("totalMsgCount", 0) + 1

            // The edit block applies all three values in one asynchronous commit.
            sp.edit {
                putString("lastMsgDate", todayDate)
                putInt("todayMsgCount", todayCount)
                putInt("totalMsgCount", totalCount)
            }
            true
        } catch (e: Exception) {
            // Any exception ends in false with the counters unchanged, including a null SmsManager
            // hitting the not-null assertion or a missing SMS permission.
            Log.e("CallService", "SMS sending failed: ${e.message}")
            false
        }
    }

    /**
     * Before API 26 the builder takes no channel, so the same content is built with the deprecated
     * constructor; setOngoing keeps the user from swiping it away.
     */
    private fun createNotification(): Notification {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("ADME Digital")
                .setContentText("Sending SMS in background")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .build()
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
                .setContentTitle("ADME Digital")
                .setContentText("Sending SMS in background")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .build()
        }
    }

    /**
     * Channels exist only from API 26; low importance shows the notification without sound.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Call SMS Service",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
