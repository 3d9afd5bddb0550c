/*
 * Holds the views of one list_row_message row, found once by id when the holder is created, so the
 * message adapters can fill them on every bind without searching the row again.
 */
package com.belletor.android.speaksms.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belletor.android.speaksms.R

/*
* This is the MessageViewHolder class supporting required callbacks for
* the RecyclerView (message version).
 */
class MessageViewHolder(base: View) : RecyclerView.ViewHolder(base) {
    val title: TextView = base.findViewById(R.id.msgRowTitle)
    val date: TextView = base.findViewById(R.id.msgRowDate)
    val body: TextView = base.findViewById(R.id.msgRowBody)
    val newIcon: ImageView = base.findViewById(R.id.msgRowIconNew)
    val contactPhoto: ImageView = base.findViewById(R.id.msgRowContactPic)
    val userPhoto: ImageView = base.findViewById(R.id.msgRowUserPic)
    /**
     * All three launchers get the same QuickActionData tag on each bind; the base adapter shows
     * this one and the contact adapter hides it.
     */
    val actionLauncher: ImageView = base.findViewById(R.id.msgRowActionLauncher)
    val contactActionLauncher: ImageView = base.findViewById(R.id.msgRowContactActionLauncher)
    val userActionLauncher: ImageView = base.findViewById(R.id.msgRowUserActionLauncher)
    /**
     * The contact adapter shows exactly one of these two layouts per message, while the base
     * adapter hides both.
     */
    val contactLayout: LinearLayout = base.findViewById(R.id.msgRowContactLayout)
    val userLayout: LinearLayout = base.findViewById(R.id.msgRowUserLayout)
    val layout: RelativeLayout = base.findViewById(R.id.msgRowLayout)
}
