package com.belletor.android.speaksms

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, its host here, on a few messages and prints the conversation
 * list: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        Phone.setUp()
        Phone.seed()
        val (_, groups) = Phone.launch(2)
        for (i in 0 until groups.childCount) {
            val row = groups.getChildAt(i)
            println(listOf(R.id.grpTitle, R.id.grpMsgCount, R.id.grpDate)
                    .joinToString(" | ") { row.findViewById<TextView>(it).text })
        }
    }
}
