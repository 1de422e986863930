// Stand-in for the view binding class that Android's build would generate from activity_dashboard.xml.
package com.caldarel.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.caldarel.R

/**
 * Each view is looked up once, at construction; an id missing from the layout makes construction
 * throw.
 */
class ActivityDashboardBinding private constructor(val root: View) {
    val tvCount: TextView = root.findViewById(R.id.tvCount)
    /**
     * The three controls prefixed img are typed Button.
     */
    val imgAddTextMessage: Button = root.findViewById(R.id.imgAddTextMessage)
    val imgContactList: Button = root.findViewById(R.id.imgContactList)
    val imgLogout: Button = root.findViewById(R.id.imgLogout)

    companion object {
        // Inflated without a parent, so the caller passes root to setContentView.
        fun inflate(inflater: LayoutInflater) = ActivityDashboardBinding(inflater.inflate(R.layout.activity_dashboard, null, false))
    }
}
