// Stand-in for the ad service's request (not run here): it carries the test device and keywords.
package com.google.android.gms.ads

class AdRequest private constructor(val testDevices: List<String>, val keywords: List<String>) {

    class Builder {
        private val testDevices = ArrayList<String>()
        private val keywords = ArrayList<String>()

        fun addTestDevice(testDevice: String): Builder = apply { testDevices.add(testDevice) }

        fun addKeyword(keyword: String): Builder = apply { keywords.add(keyword) }

        fun build(): AdRequest = AdRequest(testDevices, keywords)
    }
}
