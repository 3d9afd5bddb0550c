package com.belletor.android.speaksms.adapter

import android.content.Context
import android.provider.Telephony
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belletor.android.speaksms.R
import com.belletor.android.speaksms.data.InternalSmsMessage
import com.belletor.android.speaksms.data.QuickActionData
import com.belletor.android.speaksms.data.SmsCache
import com.belletor.android.speaksms.callback.MessageCallback
import com.belletor.android.speaksms.util.SmsRepository
import com.belletor.android.speaksms.util.ThemeColor

/**
 * This is the MessageAdapter class used to build message lists.
 */
open class MessageAdapter(
    protected val context: Context,
    protected val contactAddress: String?,
    protected val highlight: ThemeColor
) : RecyclerView.Adapter<MessageViewHolder>() {

    protected var listener: MessageCallback? = null
        private set

    private var contactMessages: ArrayList<InternalSmsMessage>? = null

    /**
     * Each adapter inflates its rows with its own context's inflater.
     */
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context) // Needed for inflating list_row layout

    init {
        loadMessages()
    }

    /**
     * Inflates a list_row_message item and wraps it in a new MessageViewHolder.
     *
     * @param parent   The RecyclerView
     * @param viewType Type of RecyclerView item - irrelevant!
     *
     * @return New MessageViewHolder that holds a message view item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        val list_row = layoutInflater.inflate(R.layout.list_row_message, parent, false)
        return MessageViewHolder(list_row)
    }

    /**
     * Binds the message at the given position to the holder and sets the click
     * listener that passes the holder to the message callback.
     *
     * @param holder   The MessageViewHolder
     * @param position Position within the list to construct
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // contactMessages is never null after construction, because init always calls
        // loadMessages().
        val msg = contactMessages!![position]

        /*
         * Hide both the contact and the user layout.
         */
        holder.contactLayout.visibility = View.GONE
        // This list shows neither side layout, so a recycled holder has both hidden again on every
        // bind.
        holder.userLayout.visibility = View.GONE

        val title = SmsRepository.formatDateLabel(msg.date, context)
        val msgTimestamp = DateUtils.formatDateTime(context, msg.date.time, DateUtils.FORMAT_SHOW_TIME)

        holder.title.text = title
        holder.date.text = msgTimestamp
        holder.body.text = msg.body
        // Only readState 1 hides the icon. INVISIBLE keeps its space so rows stay aligned.
        holder.newIcon.visibility = if (msg.readState == 1) View.INVISIBLE else View.VISIBLE

        // The same QuickActionData is tagged on all three launchers, so any of them resolves to
        // this row and position.
        val data = QuickActionData(position, holder.itemView)
        holder.actionLauncher.visibility = View.VISIBLE
        holder.actionLauncher.tag = data
        holder.contactActionLauncher.tag = data
        holder.userActionLauncher.tag = data

        // With any other colour the background is left as it was, so a recycled holder keeps its
        // previous highlight.
        when (highlight) {
            ThemeColor.BLUE -> holder.layout.setBackgroundResource(R.drawable.highlight_blue)
            ThemeColor.GREEN -> holder.layout.setBackgroundResource(R.drawable.highlight_green)
            ThemeColor.ORANGE -> holder.layout.setBackgroundResource(R.drawable.highlight_orange)
            else -> {}
        }

        // The listener is read when the click happens, so a callback set after binding still
        // applies. While it is null, clicks are ignored.
        holder.itemView.setOnClickListener { listener?.onMessageReady(holder) }
    }

    /**
     * RecyclerView override.
     *
     * @return number of items in underlying messages list.
     */
    override fun getItemCount(): Int {
        return contactMessages?.size ?: 0
    }

    fun setMessageCallback(listener: MessageCallback) {
        this.listener = listener
    }

    /**
     * Returns the object mapping to the RecyclerView item position.
     *
     * @param position Position within the list to construct
     *
     * @return the underlying item
     */
    open fun getItem(position: Int): Any? {
        // Returns null for an out-of-range position instead of throwing.
        return contactMessages?.getOrNull(position)
    }

    /**
     * Load the messages for the contact address from the SMS store into the
     * list used to generate the message display list, skipping sent messages.
     */
    open fun loadMessages() {
        // The same list instance is reused and emptied. RecyclerView is not notified here.
        if (contactMessages == null) {
            contactMessages = ArrayList()
        } else {
            contactMessages!!.clear()
        }

        // A null address leaves the list empty.
        if (contactAddress == null) return

        SmsCache.instance
            .getMessagesForAddress(contactAddress)
            .filter { Telephony.Sms.MESSAGE_TYPE_SENT != it.type } // only non outgoing
            .forEach { contactMessages!!.add(it) }
    }

    /**
     * Does not notify the RecyclerView of the change.
     */
    fun clear() {
        contactMessages?.clear()
    }

    /**
     * The id equals the position, so an item's id changes when rows before it are inserted or
     * removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
