package com.belletor.android.speaksms

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsTheApplicationAndTheMessageScreen() {
        Phone.setUp()
        Phone.seed()
        val intent = Intent(Phone.app, SpeechActivity::class.java)
                .putExtra("grp_title", "Alice")
                .putExtra("grp_address", Phone.ALICE)
                .putExtra("grp_highlight", 1)
                .putExtra("grp_contactid", "1")
        val activity = Robolectric.buildActivity(SpeechActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.messageList)
        Phone.waitFor { list.adapter?.itemCount == 2 }
        assertEquals("Alice", activity.findViewById<TextView>(R.id.infoName).text)
    }
}
