/*
 * Reads and changes the device SMS provider: counts inbox messages, marks them read, lists an
 * address's messages newest first, builds per-address inbox summaries, deletes messages or whole
 * conversations, and formats relative date labels. Every method taking a Context is @Synchronized
 * on this object, so those calls run one at a time. getConversationSummaries without an address
 * takes its addresses from addressCache. loadAddresses refills that cache from the inbox only
 * after setDirty(true), so callers must set the flag whenever the inbox changes.
 */
package com.belletor.android.speaksms.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.BaseColumns
import android.provider.Telephony
import android.text.format.DateUtils
import android.text.format.Time

import com.belletor.android.speaksms.R
import com.belletor.android.speaksms.data.ConversationEntry
import com.belletor.android.speaksms.data.InternalSmsMessage

import java.util.Collections
import java.util.Date

object SmsRepository {

    /**
     * Starts false, so until setDirty(true) is called loadAddresses returns the cache as it
     * stands, which is empty at first.
     */
    private var dirty = false
    val smsUri = Uri.parse("content://sms")
    private val inboxUri = Uri.parse(SmsRepository.smsUri.toString() + "/inbox")
    val outboxUri = Uri.parse(SmsRepository.smsUri.toString() + "/outbox")
    private val conversationsUri = Uri.parse(SmsRepository.smsUri.toString() + "/conversations")

    /**
     * Shared with loadAddresses, which returns this same set to its callers rather than a copy.
     */
    @get:Synchronized
    val addressCache: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    @Synchronized
    fun countUnread(context: Context, beforeDate: Long): Int {
        var count = 0

        val selection: String
        // Only a numeric Long is concatenated into the selection, e.g. "read=0 and date<1000".
        if (beforeDate > 0) {
            selection = "read=0 and date<" + beforeDate.toString()
        } else {
            selection = "read=0"
        }

        // A null cursor leaves count at 0; with beforeDate > 0 the method then still returns 1.
        context.contentResolver.query(inboxUri, arrayOf(BaseColumns._ID), selection, null, null)?.use { cursor ->
            count = cursor.count
        }

        // With a date limit given, one more message is counted
        return if (beforeDate > 0) count + 1 else count
    }

    @Synchronized
    fun countMessages(context: Context): Int {

        // Counts in the provider with COUNT(*) rather than walking rows; an empty cursor gives 0.
        context.contentResolver.query(
                inboxUri, arrayOf("COUNT(*) as count_msgs"), null, null, null
        )?.use { cursor ->

            return if (cursor.moveToFirst())
                cursor.getInt(0)
            else
                0
        }

        // Reached only when the query itself returns null.
        return 0
    }

    @Synchronized
    fun markAsRead(context: Context, messageId: Long): Boolean {

        var updated = 0
        val update = ContentValues(1)
        update.put(Telephony.Sms.Inbox.READ, "1") //0 = false 1= true

        val contactInboxUri = Uri.withAppendedPath(inboxUri, messageId.toString())

        // A NullPointerException from the update is swallowed, leaving updated at 0, so the method
        // returns false.
        try {
            updated = context.contentResolver.update(contactInboxUri, update, null, null)
        } catch (ignored: NullPointerException) {
        }

        return updated != 0
    }

    /**
     * Get all messages within a given thread
     */
    @Synchronized
    fun getThreadMessages(context: Context, contactAddress: String): ArrayList<InternalSmsMessage> {

        // Both builders are reused for every row and cleared at the start of each pass; a null
        // address or body is appended as the text "null".
        var builder = StringBuilder()
        var msgBuilder = StringBuilder(160)

        val contents = ArrayList<InternalSmsMessage>(100)

        // Queries the whole SMS table, so both received and sent messages for the exact address
        // are included; column indexes 0 to 6 below follow this projection order.
        val cursor = context.contentResolver.query(
            smsUri,
            arrayOf("_id", "thread_id", "address", "date", "body", "read", "type"),
            "address=?",
            arrayOf(contactAddress),
            "date DESC"
        )

        cursor?.use { result ->
            if (result.moveToFirst()) {
                do {
                    builder.setLength(0)
                    msgBuilder.setLength(0)

                    val id = result.getLong(0)
                    val threadId = result.getLong(1)
                    builder.append(result.getString(2))
                    val date = result.getLong(3)
                    msgBuilder.append(result.getString(4))
                    val read = result.getInt(5)
                    val type = result.getInt(6)

                    val sender = builder.toString()
                    val body = msgBuilder.toString()

                    val message = InternalSmsMessage(id, threadId, date, sender, body, read, type)
                    contents.add(message)

                } while (result.moveToNext())
            }
        }
        return contents
    }

    @Synchronized
    fun getConversationSummaries(context: Context, address: String?): HashMap<String, ConversationEntry> {

        val summaries = HashMap<String, ConversationEntry>(50)

        // A given address is looked up alone; otherwise the cached inbox address set is used.
        val addressList: Set<String> = if (address != null) setOf(address) else loadAddresses(context)

        if (addressList.isEmpty()) {
            return summaries
        }

        for (address in addressList) {
            val entry = ConversationEntry()

            // One aggregate row per address; a null cursor ends the loop and returns the summaries
            // built so far.
            val cursor = context.contentResolver.query(
                inboxUri,
                arrayOf("address", "MAX(CAST(date as TEXT))", "COUNT(*)", "MIN(read)"),
                "address=?",
                arrayOf(address),
                "date DESC") ?: return summaries

            cursor.use { result ->

                if (result.moveToFirst()) {
                    entry.address = result.getString(0)
                    entry.lastDate = result.getLong(1)  //MAX(CAST(date as TEXT))
                    entry.messageCount = result.getInt(2)  //COUNT(*)
                    // MIN(read) is 0 when at least one message is unread; for read values 1, 0, 1
                    // it is 0, so hasUnread is true.
                    entry.hasUnread = result.getInt(3) == 0
                }
            }

            // Keyed by the queried address; entries whose address column stayed null are left out.
            if (entry.address != null)
                summaries[address] = entry
        }

        return summaries
    }

    /**
     * Load addresses from inbox
     */
    @Synchronized
    private fun loadAddresses(context: Context): Set<String> {

        if (!dirty) {
            return addressCache
        }

        val addresses = ArrayList<String>(50)

        val cursor = context.contentResolver.query(
                inboxUri,
                arrayOf("DISTINCT address"),
                null,
                null,
                null)

        // A null cursor leaves both the cache and the dirty flag unchanged, so the next call tries
        // the query again.
        if (cursor != null) {

            // Cleared before reading, so addresses no longer in the inbox drop out of the cache.
            addressCache.clear()

            cursor.use { result ->

                if (result.moveToFirst()) {

                    do {
                        addresses.add(result.getString(0))

                    } while (result.moveToNext())
                }
            }

        } else {
            return addressCache
        }

        addressCache.addAll(addresses)
        // Cleared only after a successful reload.
        dirty = false

        return addressCache
    }

    /**
     * Formats the stored date to show the relative time.
     *
     * @param date the unformatted data
     * @return returns the relative time of the date
     */
    @Synchronized
    fun formatDateLabel(date: Date, context: Context): String {

        val time = date.time
        val now = System.currentTimeMillis()
        val startOfDay = Time()
        startOfDay.set(time)
        val nowDay = Time()
        nowDay.set(now)

        // Julian days use each instant's local GMT offset, so the labels follow calendar days. A
        // message at 23:50 read at 00:10 the next day is one day apart and gets "yesterday".
        val startJulianDay = Time.getJulianDay(time, startOfDay.gmtoff)
        val todayJulianDay = Time.getJulianDay(now, nowDay.gmtoff)
        // Absolute value, so a difference of 1 can mean either yesterday or tomorrow; the check
        // below on now > time decides which.
        val diffDays = Math.abs(todayJulianDay - startJulianDay)

        return when (diffDays) {
            0 -> context.resources.getString(R.string.date_today)
            1 -> {
                if (now > time) {
                    context.resources.getString(R.string.date_yesterday)
                } else {
                    context.resources.getString(R.string.date_tomorrow)
                }
            }
            else -> DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_WEEKDAY or
                    DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_YEAR or
                    DateUtils.FORMAT_ABBREV_ALL)
        }
    }

    @Synchronized
    fun deleteMessage(context: Context, messageId: Long): Boolean {
        // Ids of zero or below return false without querying.
        if (messageId <= 0) return false

        val uri = Uri.withAppendedPath(smsUri, messageId.toString())

        // True only when exactly one row is deleted.
        return context.contentResolver.delete(uri, null, null) == 1
    }

    @Synchronized
    fun deleteConversation(context: Context, threadId: Long): Boolean {
        if (threadId <= 0) return false

        val uri = Uri.withAppendedPath(conversationsUri, threadId.toString())

        // True when the thread delete removes at least one row.
        return context.contentResolver.delete(uri, null, null) >= 1
    }

    @Synchronized
    fun setDirty(dirty: Boolean) {
        this.dirty = dirty
    }
}
