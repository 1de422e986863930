package com.caldarel

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import com.caldarel.Utility.SharedPreferencesData
import com.caldarel.databinding.DialogCustomBinding

/**
 * Shows and saves the message texted to callers. Opened with startService = true (no message
 * saved yet), a save also starts the service through the listener MainActivity holds.
 */
class CustomDialog(context: Context, private val startService: Boolean) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogCustomBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.etMessage.setText(SharedPreferencesData.readString(context, "txtMessage", ""))

        binding.btnSave.setOnClickListener {
            val message = binding.etMessage.text.toString()
            if (message.isBlank()) {
                binding.etMessage.error = "Enter a message"
                return@setOnClickListener
            }
            SharedPreferencesData.writeString(context, "txtMessage", message)
            if (startService) {
                MainActivity.startServiceDataInterface?.start()
            }
            dismiss()
        }
    }
}
