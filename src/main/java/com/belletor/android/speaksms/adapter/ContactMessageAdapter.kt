package com.belletor.android.speaksms.adapter

import android.content.Context
import android.graphics.Bitmap
import android.provider.Telephony
import android.text.format.DateUtils
import android.view.View
import com.belletor.android.speaksms.R
import com.belletor.android.speaksms.data.InternalSmsMessage
import com.belletor.android.speaksms.data.QuickActionData
import com.belletor.android.speaksms.data.SmsCache
import com.belletor.android.speaksms.util.AvatarBitmaps
import com.belletor.android.speaksms.util.SmsRepository
import com.belletor.android.speaksms.util.ThemeColor
import java.util.concurrent.CopyOnWriteArrayList

/*
*   This is the ContactMessageAdapter class used to build contact message lists.
*/
class ContactMessageAdapter(
    context: Context,
    contactAddress: String,
    theHighlight: ThemeColor,
    private val contactPhoto: Bitmap?
) : MessageAdapter(context, contactAddress, theHighlight) {

    private val defaultPhoto: Bitmap? = AvatarBitmaps.getYouAvatar(context)

    /**
     * CopyOnWriteArrayList lets readers iterate while the list is reloaded without a
     * ConcurrentModificationException. Each write copies the array.
     */
    private var messages: CopyOnWriteArrayList<InternalSmsMessage>? = null

    /**
     * Number of loaded sent messages. For example, 5 messages with 2 sent gives 2.
     */
    var converseCount: Int = 0
        private set

    /**
     * The call from the base constructor runs before this class's property initializers. Those
     * initializers then reset messages to null and converseCount to 0, so loading must run again
     * here.
     */
    init {
        loadMessages()
    }

    /**
     * Binds the message at the given position to the holder, showing it in the
     * user or the contact layout, and sets the click listener that passes the
     * holder to the message callback.
     *
     * @param holder   The MessageViewHolder
     * @param position Position within the list to construct
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // messages is set by the init call above, so it is non-null when binding.
        val msg = messages!![position]

        val title = SmsRepository.formatDateLabel(msg.date, context)
        val msgTimestamp = DateUtils.formatDateTime(context, msg.date.time, DateUtils.FORMAT_SHOW_TIME)

        holder.title.setText(title)
        holder.date.text = msgTimestamp
        holder.body.text = msg.body
        holder.newIcon.visibility = if (msg.readState == 1) View.INVISIBLE else View.VISIBLE

        // Every branch sets both layouts' visibility, so a recycled holder never shows both. A sent
        // message uses CONVERSE, and every other type uses the adapter's highlight.
        val viewHighlight = when (msg.type) {
            Telephony.Sms.MESSAGE_TYPE_SENT -> {
                /*
                 * Message was sent by the user so show it in the user layout.
                 */
                holder.userLayout.visibility = View.VISIBLE
                holder.userPhoto.setImageBitmap(defaultPhoto)
                holder.contactLayout.visibility = View.GONE
                ThemeColor.CONVERSE
            }
            Telephony.Sms.MESSAGE_TYPE_ALL, Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.MESSAGE_TYPE_DRAFT -> {
                /*
                 * Message is from the contact so show it in the contact layout.
                 */
                holder.contactLayout.visibility = View.VISIBLE
                // contactPhoto may be null, which leaves the image view empty.
                holder.contactPhoto.setImageBitmap(contactPhoto)
                holder.userLayout.visibility = View.GONE
                highlight
            }
            else -> {
                /*
                 * Unknown message type so we'll treat it as from the contact and show it
                 * in the contact layout.
                 */
                holder.contactLayout.visibility = View.VISIBLE
                holder.contactPhoto.setImageBitmap(contactPhoto)
                holder.userLayout.visibility = View.GONE
                highlight
            }
        }

        val data = QuickActionData(position, holder.itemView)
        // The row-level launcher is hidden here. Only the per-layout launchers, tagged below, are
        // used.
        holder.actionLauncher.visibility = View.GONE
        holder.actionLauncher.tag = data
        holder.contactActionLauncher.tag = data
        holder.userActionLauncher.tag = data

        when (viewHighlight) {
            ThemeColor.BLUE -> holder.layout.setBackgroundResource(R.drawable.highlight_blue)
            ThemeColor.GREEN -> holder.layout.setBackgroundResource(R.drawable.highlight_green)
            ThemeColor.ORANGE -> holder.layout.setBackgroundResource(R.drawable.highlight_orange)
            ThemeColor.CONVERSE -> holder.layout.setBackgroundResource(R.drawable.highlight_user)
            else -> {}
        }

        holder.itemView.setOnClickListener { listener?.onMessageReady(holder) }
    }

    /**
     * RecyclerView override.
     *
     * @return number of messages for the contact.
     */
    override fun getItemCount(): Int {
        return messages?.size ?: 0
    }

    /**
     * Returns the object mapping to the RecyclerView item position.
     *
     * @param position Position within the list to construct
     *
     * @return the underlying item
     */
    override fun getItem(position: Int): Any? {
        return messages?.getOrNull(position)
    }

    /**
     * Load all messages for the contact address from the SMS store and count
     * the sent messages.
     */
    override fun loadMessages() {
        if (messages == null) {
            messages = CopyOnWriteArrayList()
        } else {
            messages!!.clear()
        }

        // With a null address the list stays empty and converseCount ends at 0.
        contactAddress?.let { address ->
            messages!!.addAll(SmsCache.instance.getMessagesForAddress(address))
        }

        // The count is reset before recounting so repeated loads do not add up.
        converseCount = 0
        messages?.forEach { message ->
            if (Telephony.Sms.MESSAGE_TYPE_SENT == message.type) converseCount++
        }
    }
}
