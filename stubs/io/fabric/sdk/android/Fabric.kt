// Stand-in for the crash-report service's kit loader (not served here): it keeps the kits it was given.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    var kits: List<Any> = emptyList()
        private set

    fun with(context: Context, vararg kits: Any) {
        this.kits = kits.toList()
    }
}
