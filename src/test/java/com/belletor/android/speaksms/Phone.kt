package com.belletor.android.speaksms

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract

import androidx.recyclerview.widget.RecyclerView
import com.belletor.android.speaksms.data.SmsCache
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phone.ContactsStoreProvider
import phone.SmsStoreProvider
import java.time.Duration

/**
 * Puts the phone's SMS store and contacts stand-ins in place, with the data a run needs.
 */
object Phone {
    const val ALICE = "5550100"
    const val BOB = "5550199"
    const val DAY = 24 * 60 * 60 * 1000L

    val app: SpeakSMSApplication
        get() = RuntimeEnvironment.getApplication() as SpeakSMSApplication

    /** Registers the stand-ins and grants the permissions; the cache starts as in a new process. */
    fun setUp(grant: Boolean = true) {
        Robolectric.setupContentProvider(SmsStoreProvider::class.java, "sms")
        Robolectric.setupContentProvider(ContactsStoreProvider::class.java, ContactsContract.AUTHORITY)
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                    Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // Process-wide state, as a new process has it.
        set(SmsCache::class.java, SmsCache.instance, "stale", true)
        SmsCache.instance.deleteObservers()
        SmsCache.instance.clear()
        shadowOf(Looper.getMainLooper()).idle()
        SpeakSMSApplication.bitmapCache.clear()
        set(SpeakSMSApplication::class.java, null, "tts", null)
        set(SpeechPrefs::class.java, null, "tts", null)
        set(SpeechActivity::class.java, null, "speakerOn", false)
        set(SpeechActivity::class.java, null, "skipNextRefresh", false)
    }

    fun set(type: Class<*>, target: Any?, name: String, value: Any?) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    }

    fun get(target: Any, name: String): Any? =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

    /** Opens the conversation with [address] as the launcher does, once its messages are loaded. */
    fun open(address: String = ALICE, contactId: String? = "1"): SpeechActivity {
        val intent = Intent(app, SpeechActivity::class.java)
                .putExtra("grp_title", if (address == ALICE) "Alice" else address)
                .putExtra("grp_address", address)
                .putExtra("grp_highlight", 0)
                .putExtra("grp_contactid", contactId)
        val activity = Robolectric.buildActivity(SpeechActivity::class.java, intent).setup().get()
        // The host's removeDialog forgets a dialog without dismissing it.
        waitFor { shadowOf(activity).getDialogById(1) == null }
        frame()
        return activity
    }

    /** Starts the launcher and waits until its list shows [rows] conversations. */
    fun launch(rows: Int): Pair<MainActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val groups = activity.findViewById<RecyclerView>(R.id.messageGroups)
        waitFor { groups.adapter!!.itemCount == rows }
        frame()
        return Pair(activity, groups)
    }

    /** Lets the window lay out and draw its item animations to their end. */
    fun frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** A few messages from Alice (a contact with a photo) and Bob. */
    fun seed() {
        contact(ALICE, "Alice", photo())
        val now = System.currentTimeMillis()
        sms("inbox", ALICE, "Hello from Alice", now - 3 * DAY, read = 1)
        sms("sent", ALICE, "Hi Alice", now - 2 * DAY, read = 1)
        sms("inbox", ALICE, "Are you there?", now - DAY)
        sms("inbox", BOB, "Bob here", now - 5 * DAY)
    }

    fun sms(box: String, address: String, body: String, date: Long, read: Int = 0): Uri {
        val values = ContentValues()
        values.put("address", address)
        values.put("body", body)
        values.put("date", date)
        values.put("read", read)
        return app.contentResolver.insert(Uri.parse("content://sms/$box"), values)!!
    }

    fun contact(number: String, name: String, photo: ByteArray?) {
        val values = ContentValues()
        values.put(ContactsContract.PhoneLookup.NUMBER, number)
        values.put(ContactsContract.PhoneLookup.DISPLAY_NAME, name)
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
        app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI, values)
    }

    private fun photo(): ByteArray = Phone::class.java.getResourceAsStream("/photo.png")!!.readBytes()

    /** Runs the main looper until the background work makes [done] true. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}
