package com.belletor.android.speaksms.data

import android.telephony.PhoneNumberUtils

/**
 * Summary of one conversation; entries sort by newest last date first.
 */
class ConversationEntry(
        var address: String? = "",
        var contactId: String? = "",
        var hasUnread: Boolean = false,
        messageCount: Int = 0,
        lastDate: Long = 0) : Comparable<ConversationEntry> {

    // Falls back to the formatted address when no contact name is set
    var displayName: String? = null
        get() = field ?: PhoneNumberUtils.formatNumber(address)

    var lastDate: Long = 0

    var messageCount: Int = 0

    init {
        this.lastDate = lastDate
        this.messageCount = messageCount
    }

    /**
     * Equal dates compare as 0, so a TreeSet keeps only one of two entries sharing a lastDate.
     */
    override fun compareTo(entry: ConversationEntry): Int {
        return compareByDate(entry)
    }

    fun compareByDate(entry: ConversationEntry): Int {
        val lhsDate = lastDate
        val rhsDate = entry.lastDate

        // For example, lastDate 200 against 100 gives 1, which is negated to -1, so the newer
        // entry sorts first.
        return (if (lhsDate < rhsDate) -1 else if (lhsDate == rhsDate) 0 else 1) * -1
    }

}
