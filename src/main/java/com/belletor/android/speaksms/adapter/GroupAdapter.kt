package com.belletor.android.speaksms.adapter

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belletor.android.speaksms.R
import com.belletor.android.speaksms.SpeakSMSApplication
import com.belletor.android.speaksms.data.ConversationEntry
import com.belletor.android.speaksms.data.SmsCache
import com.belletor.android.speaksms.callback.ResultCallback
import com.belletor.android.speaksms.util.AvatarBitmaps
import com.belletor.android.speaksms.util.getScaledContactPhoto
import com.belletor.android.speaksms.util.ThemeColor
import java.util.Locale
import java.util.Vector

/*
* The GroupViewHolder and GroupAdapter classes form the basis for the custom
* group RecyclerView that uses special list items.
 */
class GroupAdapter(private val context: Context) : RecyclerView.Adapter<GroupAdapter.GroupViewHolder>() {

    /* Class vars */
    private val store: SmsCache
    /**
     * Vector holds a copy of the store's sorted conversations. Changes in the store are not seen
     * until loadGroups() runs.
     */
    private val groups: Vector<ConversationEntry>

    private var listener: ResultCallback? = null

    /**
     * Each adapter inflates its rows with its own context's inflater.
     */
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Item view holder, allows easy access to various
     * item elements.
     */
    class GroupViewHolder(base: View) : RecyclerView.ViewHolder(base) {
        val title: TextView = base.findViewById(R.id.grpTitle)
        val messageCount: TextView = base.findViewById(R.id.grpMsgCount)
        val date: TextView = base.findViewById(R.id.grpDate)
        val contactPhoto: ImageView = base.findViewById(R.id.grpContactPic)
        val layout: RelativeLayout = base.findViewById(R.id.grpLayout)
        /**
         * The colour chosen at bind time is kept on the holder so the click callback can read it.
         */
        var highlight: ThemeColor = ThemeColor.UNDEFINED
    }

    /**
     * Load groups from SMS store into a vector to use to generate the
     * message display list.
     */
    init {
        store = SmsCache.instance
        groups = Vector(store.sortedConversations)
    }

    /**
     * Inflates a list_row_main item and wraps it in a new GroupViewHolder.
     *
     * @param parent    The RecyclerView
     * @param viewType  Type of RecyclerView item - irrelevant!
     *
     * @return            New ViewHolder that holds a View
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val list_row = layoutInflater.inflate(R.layout.list_row_main, parent, false)
        return GroupViewHolder(list_row)
    }

    /**
     * Binds the group at the given position to the holder and sets the click
     * listener that calls onListenerReady to identify the selected group.
     *
     * @param holder    The GroupViewHolder
     * @param position  Position within the list to construct
     */
    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        // elementAt throws ArrayIndexOutOfBoundsException for a position outside the vector.
        val entry = groups.elementAt(position)
        val unread = entry.messageCount
        // Today's entries show only the time. Older ones show abbreviated weekday, date and year.
        val date = if (DateUtils.isToday(entry.lastDate)) {
            DateUtils.formatDateTime(context, entry.lastDate, DateUtils.FORMAT_SHOW_TIME)
        } else {
            DateUtils.formatDateTime(
                context,
                entry.lastDate,
                DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL
            )
        }

        holder.title.text = entry.displayName
        holder.date.text = date
        // Formats the count with the default locale's digits.
        holder.messageCount.text = String.format(Locale.getDefault(), "%d", unread)

        // The unread flag, set by updateUnreadFlags(), chooses the count background.
        if (entry.hasUnread) {
            holder.messageCount.setBackgroundResource(R.drawable.count_unread)
        } else {
            holder.messageCount.setBackgroundResource(R.drawable.count_read)
        }

        // Colours cycle blue, green, orange by position. For example, position 4 gives 4 % 3 = 1,
        // which is green. Non-negative positions never reach else.
        when (position % 3) {
            0 -> {
                holder.layout.setBackgroundResource(R.drawable.highlight_blue)
                holder.highlight = ThemeColor.BLUE
            }
            1 -> {
                holder.layout.setBackgroundResource(R.drawable.highlight_green)
                holder.highlight = ThemeColor.GREEN
            }
            2 -> {
                holder.layout.setBackgroundResource(R.drawable.highlight_orange)
                holder.highlight = ThemeColor.ORANGE
            }
            else -> holder.highlight = ThemeColor.UNDEFINED
        }

        // The shared cache is keyed by entry.contactId. Only real contact photos are stored, so a
        // contact shown with the placeholder is looked up again on every bind.
        var bmp = SpeakSMSApplication.bitmapCache[entry.contactId]

        if (bmp == null) {
            val bm = getScaledContactPhoto(context, entry.contactId)
            bmp = if (bm == null) {
                AvatarBitmaps.getPlaceholder(context)
            } else {
                val avatar = BitmapDrawable(context.resources, bm).bitmap
                val roundAvatar = AvatarBitmaps.toRoundAvatar(avatar)
                // entry.contactId must be non-null to cache the rounded photo.
                SpeakSMSApplication.bitmapCache[entry.contactId!!] = roundAvatar
                roundAvatar
            }
        }

        holder.contactPhoto.setImageBitmap(bmp)

        // The listener is read at click time. While it is null, clicks are ignored.
        holder.itemView.setOnClickListener { listener?.onListenerReady(holder) }
    }

    /**
     * RecyclerView override, returns number of items in groups vector.
     *
     * @return number of items in underlying groups vector.
     */
    override fun getItemCount(): Int {
        return groups.size
    }

    fun setResultCallback(listener: ResultCallback) {
        this.listener = listener
    }

    /**
     * Returns null instead of throwing for an out-of-range position.
     */
    fun getItem(position: Int): Any? {
        return try {
            groups.elementAt(position)
        } catch (e: ArrayIndexOutOfBoundsException) {
            null
        }
    }

    /**
     * Sets the flag of each group to whether any of its messages has a read flag of 0.
     */
    fun updateUnreadFlags() {
        // hasUnread ends true if any message has readFlag 0 and false if all are non-zero. For
        // example, flags 1, 0, 1 give true and the loop stops at the second. With a null address
        // or no messages the flag is unchanged.
        groups.forEach { group ->
            val address = group.address
            if (address != null) {
                val messages = store.getMessagesForAddress(address)
                for (message in messages) {
                    if (message.readState == 0) {
                        group.hasUnread = true
                        break
                    } else {
                        group.hasUnread = false
                    }
                }
            }
        }
    }

    /**
     * Reloads the groups from the store.
     */
    fun loadGroups() {
        // The same Vector is refilled in place. The RecyclerView is not notified.
        groups.clear()
        groups.addAll(store.sortedConversations)
    }

    fun clear() {
        groups.clear()
    }
}
