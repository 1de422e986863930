/*
 * Listener whose sendSms does nothing unless it is overridden.
 */
package com.caldarel.Services

interface SmsSenderInterface {
    fun sendSms() {}
}
