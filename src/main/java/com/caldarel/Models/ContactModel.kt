/*
 * One contact row; isBlocked is its tick, changed in place.
 */
package com.caldarel.Models

data class ContactModel(
    var name: String = "",
    var phoneNumber: String = "",
    var isBlocked: Boolean = false
)
