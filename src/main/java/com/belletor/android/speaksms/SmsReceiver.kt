package com.belletor.android.speaksms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.belletor.android.speaksms.data.SmsCache
import com.belletor.android.speaksms.data.SmsSender

/**
 * Has the cache wait for each received message to reach the SMS store, then reload its sender.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        for (sms in Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            val address = sms.originatingAddress ?: continue
            SmsCache.instance.enqueueAction(SmsSender(context.applicationContext, address, false))
        }
    }
}
