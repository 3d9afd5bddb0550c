// Stand-in for the crash-report service's core kit (not served here): it holds the disabled flag.
package com.crashlytics.android.c

class l private constructor(val disabled: Boolean) {

    class Builder {
        private var disabled = false

        fun a(disabled: Boolean): Builder = apply { this.disabled = disabled }

        fun a(): l = l(disabled)
    }

    companion object {
        fun a_2(): Builder = Builder()
    }
}
