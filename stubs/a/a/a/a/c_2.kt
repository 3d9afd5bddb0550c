// Stand-in for the crash-report service's kit loader (not served here): it keeps the kits it was given.
package a.a.a.a

import android.content.Context

object c_2 {
    var kits: List<Any> = emptyList()
        private set

    fun a(context: Context, vararg kits: Any) {
        this.kits = kits.toList()
    }
}
