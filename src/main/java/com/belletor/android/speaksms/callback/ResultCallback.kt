/*
 * Callback that receives a GroupViewHolder through onListenerReady.
 */
package com.belletor.android.speaksms.callback

import com.belletor.android.speaksms.adapter.GroupAdapter.GroupViewHolder

interface ResultCallback {

    fun onListenerReady(holder: GroupViewHolder)
}
