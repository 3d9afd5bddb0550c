package com.belletor.android.speaksms

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val groups = activity.findViewById<RecyclerView>(R.id.messageGroups)
        Phone.waitFor { groups.adapter!!.itemCount > 0 }
        groups.measure(0, 0)
        groups.layout(0, 0, 480, 800)
        for (i in 0 until groups.childCount) {
            val row = groups.getChildAt(i)
            println(listOf(R.id.grpTitle, R.id.grpMsgCount, R.id.grpDate)
                    .joinToString(" | ") { row.findViewById<TextView>(it).text })
        }
    }
}
