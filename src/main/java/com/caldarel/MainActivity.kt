/*
 * Lists the phone's contacts and lets the user tick the numbers to block. Once READ_CONTACTS is
 * granted, contacts are read into contactList. The same list object backs the adapter, is ticked
 * from the saved "blockListData" JSON, and is passed as JSON to the block-list screen. Saving
 * writes the ticked numbers back as a JSON array, which the call receiver also reads. The
 * companion's static fields carry listeners between screens and services. The activity itself sits
 * in refreshDataInterface from onCreate until it is destroyed.
 */
package com.caldarel

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.caldarel.Models.ContactModel
import com.caldarel.Models.RefreshDataInterface
import com.caldarel.Services.SmsSenderInterface
import com.caldarel.Utility.SharedPreferencesData
import com.caldarel.databinding.ActivityMainBinding
import com.google.gson.Gson

/**
 * The contacts screen: ticks mark the numbers on the block list. It also holds the listeners that
 * DashboardActivity registers, so the dialog and the services can reach it.
 */
class MainActivity : AppCompatActivity(), RefreshDataInterface {
    private lateinit var binding: ActivityMainBinding
    /**
     * Stays null until contacts load, so refresh guards it with ?. and can run before any rows
     * exist.
     */
    var contactAdapter: ContactAdapter? = null
    /**
     * Changed in place: loadContacts clears and refills it, and refresh flips isBlocked on its
     * items. The adapter sees these changes only because it holds this same instance.
     */
    val contactList = ArrayList<ContactModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Lets another screen call refresh on this one after it changes the saved block list.
        refreshDataInterface = this
        binding.rvContacts.layoutManager = LinearLayoutManager(this)

        // With the permission already held, contacts load now; otherwise they load in
        // onRequestPermissionsResult after a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), CONTACTS_REQUEST)
        }

        binding.btnSave.setOnClickListener {
            // Order follows contactList, and distinct keeps one copy of a number shared by two
            // contacts. The save replaces the whole stored list, so a saved number that belongs to
            // no loaded contact is not kept.
            val blocked = contactList.filter { it.isBlocked }.map { it.phoneNumber }.distinct()
            SharedPreferencesData.writeString(this, "blockListData", Gson().toJson(blocked))
            Toast.makeText(this, "Block list saved", Toast.LENGTH_SHORT).show()
        }
        binding.btnBlockList.setOnClickListener {
            // Sends every contact with its current tick, not only the blocked ones.
            startActivity(
                Intent(this, BlockUserListActivity::class.java)
                    .putExtra("contactList", Gson().toJson(contactList))
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull makes an empty result, such as a cancelled dialog, count as not granted.
        if (requestCode == CONTACTS_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            loadContacts()
        }
    }

    private fun loadContacts() {
        // Clearing first keeps a second load from doubling every row.
        contactList.clear()
        // Index 0 is the name and index 1 the number, in projection order; a null cursor leaves
        // the list empty but still installs an adapter.
        contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, Phone.DISPLAY_NAME)
            ?.use { cursor ->
                while (cursor.moveToNext()) {
                    // A null name or number is stored as "".
                    contactList.add(ContactModel(cursor.getString(0) ?: "", cursor.getString(1) ?: ""))
                }
            }
        contactAdapter = ContactAdapter(contactList)
        binding.rvContacts.adapter = contactAdapter
        // Fresh rows start unticked, so the saved ticks are applied at once.
        refresh()
    }

    /** Re-reads the saved block list and ticks the contacts on it. */
    override fun refresh() {
        val saved = SharedPreferencesData.readString(this, "blockListData", "")
        // Gson gives null for the empty default, hence the empty-array fallback.
        val blockList = Gson().fromJson(saved, Array<String>::class.java) ?: emptyArray()
        // Matching is exact string equality, so "555" and "+1555" are different numbers.
        contactList.forEach { it.isBlocked = blockList.contains(it.phoneNumber) }
        contactAdapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // Clears the field only if it still points here, so a newer instance that registered
        // itself is not unset.
        if (refreshDataInterface === this) refreshDataInterface = null
        super.onDestroy()
    }

    companion object {
        /**
         * Compared in onRequestPermissionsResult to recognise this screen's own request.
         */
        private const val CONTACTS_REQUEST = 100

        @JvmField var smsSenderInterface: SmsSenderInterface? = null
        @JvmField var startServiceDataInterface: RefreshDataInterface.startServiceData? = null
        @JvmField var msgCountInterface: RefreshDataInterface.setMsgCount? = null
        @JvmField var refreshDataInterface: RefreshDataInterface? = null

        fun setSmsSenderInterface(listener: SmsSenderInterface) {
            smsSenderInterface = listener
        }

        fun setStartServiceDataInterface(listener: RefreshDataInterface.startServiceData) {
            startServiceDataInterface = listener
        }

        fun setMsgCountInterface(listener: RefreshDataInterface.setMsgCount) {
            msgCountInterface = listener
        }
    }
}
