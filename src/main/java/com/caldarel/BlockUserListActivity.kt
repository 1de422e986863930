/*
 * Shows the blocked contacts and lets the user unblock the ones they tick. onCreate reads a JSON
 * list of phone numbers stored under "blockListData" and a JSON list of ContactModel from the
 * "contactList" intent extra. It sorts the contacts by name and shows those whose number is in the
 * stored list, one row per number. The button drops ticked rows from both the shown list and the
 * number list, saves the number list and asks MainActivity to refresh. The adapter holds
 * blockListArrayList itself, so each removal must be paired with a notify call.
 */
package com.caldarel

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldarel.Models.ContactModel
import com.caldarel.Utility.SharedPreferencesData
import com.caldarel.databinding.ActivityBlockUserListBinding
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.reflect.TypeToken
import com.google.gson.Gson

import java.lang.reflect.Type

class BlockUserListActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBlockUserListBinding
    var contactAdapter : BlockContactAdapter? = null
    val contactList = ArrayList<ContactModel>()
    var blockListArrayList = ArrayList<ContactModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBlockUserListBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // Applies the system bar insets as toolbar margins on all four sides, then returns
        // CONSUMED so the insets are not passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.toolbar)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val mlp = view.layoutParams as ViewGroup.MarginLayoutParams
            mlp.topMargin = systemBars.top
            mlp.bottomMargin = systemBars.bottom
            mlp.leftMargin = systemBars.left
            mlp.rightMargin = systemBars.right
            view.layoutParams = mlp
            WindowInsetsCompat.CONSUMED
        }

        val gson = Gson()
        val contact: String = SharedPreferencesData.readString(this, "blockListData", "")
        // The anonymous TypeToken subclass keeps the generic List<String> type, which Gson needs
        // because the erased List class carries no element type.
        val type: Type = object : TypeToken<List<String?>?>() {}.type
        val blocklist = ArrayList<String>()
        // An empty stored string means no blocked numbers are saved, so parsing is skipped and
        // blocklist stays empty.
        if (contact != "") {
            val blocklistData = gson.fromJson<List<String>>(contact, type)
            blocklist.addAll(blocklistData)
        }

        contactList.clear()
        val dataFromIntent = intent.getStringExtra("contactList")
        if (dataFromIntent != ""){
            val type: Type = object : TypeToken<List<ContactModel?>?>() {}.type
            val clistData= gson.fromJson<List<ContactModel>>(dataFromIntent, type)
            contactList.addAll(clistData)
        }
        if (contactList.size > 1) {
            contactList.sortBy { contact -> contact.name }
        }

        blockListArrayList = ArrayList()
        // Each matching contact is shown unchecked, and only the first contact with a given number
        // is kept; e.g. two contacts both numbered 555 give one row, the one that comes first
        // after sorting by name.
        for (item in contactList){
            if (blocklist.contains(item.phoneNumber)){
                item.isBlocked = false
                if (blockListArrayList.isNotEmpty()){
                    var isFound: Boolean = false
                    for (data in blockListArrayList){
                        if (data.phoneNumber == item.phoneNumber){
                            isFound = true
                            break
                        }
                    }
                    if (!isFound){
                        blockListArrayList.add(item)
                    }
                }else{
                    blockListArrayList.add(item)
                }
            }
        }

        setAdapter(blockListArrayList)

        binding.btnRemoveBlock.setOnClickListener {
            // the index only advances when the current item is kept
            var i = 0
            // Removing at i moves the next row into slot i; with rows A(ticked), B(ticked), C,
            // both A and B are removed at 0 and C is kept, so i becomes 1.
            while (i < blockListArrayList.size){
                val model = blockListArrayList[i]
                if (model.isBlocked){
                    model.isBlocked = false
                    blockListArrayList.removeAt(i)
                    blocklist.remove(model.phoneNumber)
                    // Position i is the removed row's index before the shift, which is still its
                    // position in the RecyclerView.
                    contactAdapter?.notifyItemRemoved(i)
                }else{
                    model.isBlocked = false
                    i++
                }
            }

            // The whole remaining number list is saved under the key read at startup, including
            // numbers that matched no contact.
            val blcokArray = Gson().toJson(blocklist)
            SharedPreferencesData.writeString(this, "blockListData", blcokArray)
            // The safe call skips the refresh when no listener is set.
            MainActivity.refreshDataInterface?.refresh()
        }

    }


    /**
     * Wraps the given list itself, not a copy, so later changes to that list must be reported to
     * contactAdapter.
     */
    fun setAdapter(contactList: ArrayList<ContactModel>){
        contactAdapter = BlockContactAdapter(contactList)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.rvBlockUser.layoutManager = layoutManager
        binding.rvBlockUser.adapter = contactAdapter
    }
}
