package com.belletor.android.speaksms.data

import java.util.Date

/**
 * One SMS as read from the phone's SMS store. Type 2 is a message the user sent.
 */
class InternalSmsMessage(
        val id: Long,
        val threadId: Long,
        date: Long,
        val address: String,
        val body: String,
        read: Int,
        val type: Int) {

    val date = Date(date)

    var readState: Int = read
        private set

    fun setRead(read: Int) {
        readState = read
    }
}
