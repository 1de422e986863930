// Stand-in for the view binding class that Android's build would generate from activity_block_user_list.xml.
package com.caldarel.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.caldarel.R

class ActivityBlockUserListBinding private constructor(val root: View) {
    val rvBlockUser: RecyclerView = root.findViewById(R.id.rvBlockUser)
    val btnRemoveBlock: Button = root.findViewById(R.id.btnRemoveBlock)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityBlockUserListBinding(inflater.inflate(R.layout.activity_block_user_list, null, false))
    }
}
