/*
 * Binds ContactModel entries to contact_item rows showing the name, the number and a checkbox.
 * Ticking or unticking the box writes isChecked straight into the model's isBlocked. getBlockList
 * returns the original list, so a caller can collect the flagged contacts after the user edits
 * them.
 */
package com.caldarel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldarel.Models.ContactModel

class ContactAdapter (val contacts: ArrayList<ContactModel>) : RecyclerView.Adapter<ContactAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.tvName)
        val phoneNumberTextView: TextView = itemView.findViewById(R.id.tvNumber)
        val checkBlock: CheckBox = itemView.findViewById(R.id.checkBlock)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.contact_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = contacts[position]
        holder.nameTextView.text = model.name
        holder.phoneNumberTextView.text = model.phoneNumber
        // Detaching the listener before setting isChecked stops a recycled holder's earlier
        // listener from overwriting the previous model's flag during binding.
        holder.checkBlock.setOnCheckedChangeListener(null)
        holder.checkBlock.isChecked = model.isBlocked

        holder.checkBlock.setOnCheckedChangeListener { buttonView, isChecked ->
            model.isBlocked = isChecked
        }
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    /**
     * Returns the list the adapter was built with, whose models carry the edited flags.
     */
    fun getBlockList(): ArrayList<ContactModel> {
        return contacts
    }

}
