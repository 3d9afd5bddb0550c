/*
 * Sends one text to each address through the SmsManager of the default subscription and writes a
 * read copy into the sent box under the given thread. It then queues a flagged SmsSender so that
 * the cache reloads that address. Flagged actions are taken before the unflagged ones queued by
 * SmsReceiver. For each address, sending, storing and enqueueing happen in that order.
 */
package com.belletor.android.speaksms.util

import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import android.telephony.SmsManager
import com.belletor.android.speaksms.data.SmsCache
import com.belletor.android.speaksms.data.SmsSender

/**
 * Sends a text to each address, records it as the user's sent message of the thread and has the
 * cache reload that address.
 */
class SendSmsTask(
        private val context: Context,
        private val addresses: Array<String>,
        private val message: String,
        private val threadId: Long) {

    fun send() {
        val smsManager = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())
        // The message is split once for all recipients, and more than one part selects the
        // multipart call.
        val parts = smsManager.divideMessage(message)

        for (address in addresses) {
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(address, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(address, null, message, null, null)
            }

            val values = ContentValues()
            values.put(Telephony.Sms.ADDRESS, address)
            values.put(Telephony.Sms.BODY, message)
            values.put(Telephony.Sms.THREAD_ID, threadId)
            values.put(Telephony.Sms.READ, 1)
            context.contentResolver.insert(Telephony.Sms.Sent.CONTENT_URI, values)

            SmsCache.instance.enqueueAction(SmsSender(context, address, true))
        }
    }
}
