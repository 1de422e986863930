// Stand-in for the view binding class that Android's build would generate from activity_main.xml.
package com.caldarel.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.caldarel.R

class ActivityMainBinding private constructor(val root: View) {
    val rvContacts: RecyclerView = root.findViewById(R.id.rvContacts)
    val btnSave: Button = root.findViewById(R.id.btnSave)
    val btnBlockList: Button = root.findViewById(R.id.btnBlockList)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
