/*
 * Server answer body; fields absent from the JSON keep these defaults.
 */
package com.caldarel.Models

data class LoginResponseDataModel(
    val status: Int = 0,
    val message: String? = null,
    val today_Count: String? = null
)
