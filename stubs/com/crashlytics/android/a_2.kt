// Stand-in for the crash-report service's main kit (not served here): it holds its core kit.
package com.crashlytics.android

import com.crashlytics.android.c.l

class a_2 private constructor(val core: l?) {

    class Builder {
        private var core: l? = null

        fun a(core: l): Builder = apply { this.core = core }

        fun a(): a_2 = a_2(core)
    }

    companion object {
        fun a_3(): Builder = Builder()
    }
}
