/*
 * Shows a list of ContactModel rows, each with the name, the phone number and a checkbox that
 * mirrors the model's isBlocked flag. onCreateViewHolder inflates a contact_item row, and
 * onBindViewHolder fills it and wires the checkbox to write back into that same model object.
 * getBlockList hands back the list, so a caller sees the flags the user changed.
 */
package com.caldarel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldarel.Models.ContactModel

class BlockContactAdapter (val contacts: ArrayList<ContactModel>) : RecyclerView.Adapter<BlockContactAdapter.MyViewHolder>() {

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
        // Removing the old listener first keeps a recycled holder's previous listener from firing
        // on the isChecked assignment and writing this row's state into another row's model.
        holder.checkBlock.setOnCheckedChangeListener(null)
        holder.checkBlock.isChecked = model.isBlocked

        holder.checkBlock.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                model.isBlocked = true
            } else {
                model.isBlocked = false
            }
        }
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    /**
     * Returns the same list instance the adapter was built with, not a copy.
     */
    fun getBlockList(): ArrayList<ContactModel> {
        return contacts
    }

}
