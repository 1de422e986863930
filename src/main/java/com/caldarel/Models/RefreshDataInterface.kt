/*
 * Callback contracts, with nested start and message-count listeners.
 */
package com.caldarel.Models

interface RefreshDataInterface {
    fun refresh()

    interface startServiceData {
        fun start()
    }

    interface setMsgCount {
        fun calculateMsgCount()
    }
}
