// Stand-in for the view binding class that Android's build would generate from dialog_custom.xml.
package com.caldarel.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.caldarel.R

class DialogCustomBinding private constructor(val root: View) {
    val etMessage: EditText = root.findViewById(R.id.etMessage)
    val btnSave: Button = root.findViewById(R.id.btnSave)

    companion object {
        fun inflate(inflater: LayoutInflater) = DialogCustomBinding(inflater.inflate(R.layout.dialog_custom, null, false))
    }
}
