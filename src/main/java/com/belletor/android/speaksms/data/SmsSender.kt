package com.belletor.android.speaksms.data

import android.content.Context

/**
 * A cache action queued for an address: flagged actions reload at once, the others wait for the
 * new message to reach the SMS store. Flagged actions are taken first.
 */
class SmsSender(val context: Context, val address: String, val isFlagged: Boolean) : Comparable<SmsSender> {

    override fun compareTo(other: SmsSender): Int {
        return other.isFlagged.compareTo(isFlagged)
    }
}
