/*
 * Reads and writes values in the private "myPref" file, the same file other code opens directly by
 * that name.
 */
package com.caldarel.Utility

import android.content.Context

object SharedPreferencesData {
    private const val PREF_NAME = "myPref"

    fun readString(context: Context, key: String, defaultValue: String): String =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, defaultValue) ?: defaultValue

    /**
     * apply() saves asynchronously; putString with a null value removes the key.
     */
    fun writeString(context: Context, key: String, value: String?) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    fun readBoolean(context: Context, key: String, defaultValue: Boolean): Boolean =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue)
}
