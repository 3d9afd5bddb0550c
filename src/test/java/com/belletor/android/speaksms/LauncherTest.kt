/*
 * Robolectric checks of the conversation list: order and names, the intent a tap builds, the
 * settings menu, a received SMS adding a row, and the permission request. Each test starts from
 * Phone.setUp and Phone.seed. The store then holds three messages with Alice and one from Bob, and
 * launch waits until both conversations are laid out.
 */
package com.belletor.android.speaksms

import android.Manifest
import android.content.Intent
import android.provider.Telephony
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belletor.android.speaksms.data.SmsCache
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.seed()
    }

    /**
     * Two rows, one per seeded address.
     */
    private fun launch() = Phone.launch(2)

    private fun titles(groups: RecyclerView) =
            (0 until groups.childCount).map { groups.getChildAt(it).findViewById<TextView>(R.id.grpTitle).text.toString() }

    @Test
    fun listsTheConversationsNewestFirstWithTheContactsName() {
        val (_, groups) = launch()
        // Alice's newest message is one day old and Bob's is five days old, so Alice comes first.
        // Bob has no contact, so his number is shown formatted instead of a name. The count of 2
        // matches Alice's two received messages, not her sent one.
        assertEquals(listOf("Alice", "555-0199"), titles(groups))
        assertEquals("2", groups.getChildAt(0).findViewById<TextView>(R.id.grpMsgCount).text.toString())
    }

    @Test
    fun aTapOpensTheConversation() {
        val (activity, groups) = launch()
        groups.getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SpeechActivity::class.java.name, intent.component!!.className)
        assertEquals(Phone.ALICE, intent.getStringExtra("grp_address"))
        // The seeded contact's id arrives as the string 1.
        assertEquals("1", intent.getStringExtra("grp_contactid"))

        val speech = Robolectric.buildActivity(SpeechActivity::class.java, intent).setup().get()
        val list = speech.findViewById<RecyclerView>(R.id.messageList)
        Phone.waitFor { list.adapter?.itemCount == 2 }
        assertEquals("Alice", speech.findViewById<TextView>(R.id.infoName).text.toString())
    }

    @Test
    fun aSecondLauncherLeavesTheFirstItsOwnRows() {
        val (first, groups) = launch()
        launch()
        // After a second launch, view holders created by the first list must still inflate with
        // the first activity as their context.
        assertSame(first, groups.adapter!!.createViewHolder(groups, 0).itemView.context)
    }

    @Test
    fun theMenuOpensTheSettings() {
        val (activity, _) = launch()
        shadowOf(activity).clickMenuItem(R.id.menuSettings)
        assertEquals(SpeechPrefs::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aReceivedSmsFromANewNumberShowsItsConversation() {
        val (_, groups) = launch()
        // The message is stored before the broadcast, because an unflagged SmsSender waits for it
        // to reach the SMS store before reloading.
        Phone.sms("inbox", "5550123", "Hi", System.currentTimeMillis())
        // An SMS-DELIVER PDU from 5550123 saying "Hi".
        val pdu = "00040781550521F3000062216121430000" + "02C834"
        // Two hex digits make one byte.
        val bytes = pdu.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        Phone.app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(bytes)).putExtra("format", "3gpp"))
        // The new address adds a third row, and being newest it sorts to the top.
        Phone.waitFor { groups.adapter!!.itemCount == 3 }
        Phone.frame()
        assertEquals("555-0123", titles(groups)[0])
        // Handling the broadcast must leave the cache current rather than outdated.
        assertFalse(SmsCache.instance.isOutdated(Phone.app))
    }

    @Test
    fun asksForThePermissionsThatAreMissing() {
        // Denying a single permission is enough for the launcher to request the whole set of four.
        shadowOf(Phone.app).denyPermissions(Manifest.permission.READ_CONTACTS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE), request.requestedPermissions)
    }
}
