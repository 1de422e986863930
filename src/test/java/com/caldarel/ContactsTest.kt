/*
 * Tests the contacts screen and the block-list screen with a fake contacts provider. The provider
 * returns Bob "222" then Ann "111", so MainActivity's rows come in that order. The tests cover
 * saved ticks showing, saving new ticks, handing the list to BlockUserListActivity, the permission
 * request path and unblocking. Unblocking must also refresh an open contacts screen through the
 * static listener. A final test checks that both adapters leave the model ticks alone when a
 * recycled row is bound to another contact.
 */
package com.caldarel

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldarel.Models.ContactModel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone's contacts, as the contacts provider would give them. */
class PhoneContacts : ContentProvider() {
    /**
     * Returning true reports the provider as ready.
     */
    override fun onCreate() = true
    /**
     * Ignores the URI, selection and sort order, and always answers with the same two rows in this
     * order.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
            addRow(arrayOf("Bob", "222"))
            addRow(arrayOf("Ann", "111"))
        }
    /**
     * The provider supports no writes: each write method does nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ContactsTest : AppTest() {

    @Before
    fun phoneContacts() {
        // Registering under the contacts authority routes Phone.CONTENT_URI queries to
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
    }

    private fun openContacts(): MainActivity {
        // The permission is granted before the activity is built, so onCreate loads contacts
        // straight away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The !! fails if that row has not been laid out.
     */
    private fun RecyclerView.tickAt(position: Int): CheckBox =
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.checkBlock)

    @Test
    fun savesTickedNumbersAndOpensBlockedListWithContacts() {
        // Bob's number starts blocked.
        prefs.edit().putString("blockListData", """["222"]""").commit()
        val activity = openContacts()
        val rows = activity.findViewById<RecyclerView>(R.id.rvContacts)
        // Row 0 is Bob, ticked from the saved list; row 1 is Ann, unticked.
        assertTrue(rows.tickAt(0).isChecked)
        assertFalse(rows.tickAt(1).isChecked)

        // Ticking Ann's checkbox must reach her model, since the save below includes "111".
        rows.tickAt(1).performClick()
        activity.findViewById<View>(R.id.btnSave).performClick()
        // Numbers are saved in contactList order: Bob's, then Ann's.
        assertEquals("""["222","111"]""", prefs.getString("blockListData", ""))

        activity.findViewById<View>(R.id.btnBlockList).performClick()
        // The intent is only recorded; the block-list activity is not started.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(BlockUserListActivity::class.java.name, next.component?.className)
        val listed = Gson().fromJson(next.getStringExtra("contactList"), Array<ContactModel>::class.java)
        assertEquals(listOf("222", "111"), listed.map { it.phoneNumber })
    }

    @Test
    fun asksForContactsPermissionAndLoadsOnGrant() {
        // Without READ_CONTACTS, onCreate requests it and loads nothing.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions.single())
        assertTrue(activity.contactList.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Feeds back a grant with the request's own code, which makes the activity load both
        // contacts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, activity.contactList.size)
    }

    @Test
    fun unblockingDropsTickedNumbersAndRefreshesOpenContacts() {
        // Both contacts start blocked.
        prefs.edit().putString("blockListData", """["111","222"]""").commit()
        val contacts = openContacts()
        // Builds the same extra the contacts screen sends.
        val intent = Intent(app, BlockUserListActivity::class.java).putExtra("contactList", Gson().toJson(contacts.contactList))
        val blocked = Robolectric.buildActivity(BlockUserListActivity::class.java, intent).setup().get()
        val rows = blocked.findViewById<RecyclerView>(R.id.rvBlockUser)
        assertEquals(2, rows.adapter!!.itemCount)

        rows.tickAt(0).performClick() // Ann, first by name
        blocked.findViewById<View>(R.id.btnRemoveBlock).performClick()
        // Only Bob's number is left saved.
        assertEquals("""["222"]""", prefs.getString("blockListData", ""))
        assertEquals(listOf("222"), blocked.blockListArrayList.map { it.phoneNumber })
        // The still-open contacts screen was refreshed and has unticked Ann.
        assertEquals(listOf("222"), contacts.contactList.filter { it.isBlocked }.map { it.phoneNumber })
    }

    @Test
    fun rebindingARowToAnotherContactKeepsTheEarlierTick() {
        // Ann starts ticked and Bob unticked.
        val contacts = arrayListOf(ContactModel("Ann", "111", true), ContactModel("Bob", "222", false))
        rebindOneRowFromFirstToSecond(ContactAdapter(contacts))
        // Binding Bob into the row that showed Ann must not write Bob's tick into Ann, or Ann's
        // into Bob.
        assertEquals(listOf(true, false), contacts.map { it.isBlocked })
        rebindOneRowFromFirstToSecond(BlockContactAdapter(contacts))
        assertEquals(listOf(true, false), contacts.map { it.isBlocked })
    }

    /** What RecyclerView does when it recycles the first contact's row for the second contact. */
    private fun <H : RecyclerView.ViewHolder> rebindOneRowFromFirstToSecond(rows: RecyclerView.Adapter<H>) {
        // A parent RecyclerView with a layout manager is needed to create the holder; viewType 0
        // is passed.
        val holder = rows.onCreateViewHolder(RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }, 0)
        rows.onBindViewHolder(holder, 0)
        rows.onBindViewHolder(holder, 1)
    }
}
