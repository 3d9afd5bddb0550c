// Stand-in for the ad service's SDK start-up (not served here): it only remembers the app id.
package com.google.android.gms.ads

import android.content.Context

object h {
    var appId: String? = null
        private set

    fun a(context: Context, appId: String) {
        this.appId = appId
    }
}
