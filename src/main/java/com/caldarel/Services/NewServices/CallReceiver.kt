package com.caldarel.Services.NewServices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.caldarel.Utility.SharedPreferencesData
import com.google.gson.Gson

/**
 * Starts CallService for a ringing call, unless the caller is on the block list or CallService
 * already saved a send time for that number.
 */
class CallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != TelephonyManager.EXTRA_STATE_RINGING) return
        @Suppress("DEPRECATION")
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        if (number.isNullOrEmpty()) return

        val blockList = SharedPreferencesData.readString(context, "blockListData", "")
        if (Gson().fromJson(blockList, Array<String>::class.java)?.contains(number) == true) return
        if (context.getSharedPreferences("myPref", Context.MODE_PRIVATE).contains(number)) return

        ContextCompat.startForegroundService(context, Intent(context, CallService::class.java).putExtra("number", number))
    }
}
