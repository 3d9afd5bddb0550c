/*
 * Callback that receives a MessageViewHolder through onMessageReady.
 */
package com.belletor.android.speaksms.callback

import com.belletor.android.speaksms.adapter.MessageViewHolder

interface MessageCallback {

    fun onMessageReady(holder: MessageViewHolder)
}
