/*
 * Robolectric checks of two application-wide hooks. On low memory, the SMS cache and the bitmap
 * cache are emptied, and a later resume of the launcher fills its list again. On terminate, the
 * shared text-to-speech engine is stopped and shut down.
 */
package com.belletor.android.speaksms

import android.os.Message
import android.speech.tts.TextToSpeech
import androidx.recyclerview.widget.RecyclerView
import com.belletor.android.speaksms.data.SmsCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Observer

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    @Test
    fun lowMemoryClearsTheCachesAndTheLauncherLoadsThemAgainOnResume() {
        Phone.setUp()
        Phone.seed()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        Phone.waitFor { SmsCache.instance.sortedConversations.size == 2 }
        val codes = ArrayList<Int>()
        // Registered only after the initial load, so it records just the what code of the Message
        // that the low-memory notification sends.
        SmsCache.instance.addObserver(Observer { _, data -> codes.add((data as Message).what) })

        activity.application.onLowMemory()
        Phone.waitFor { codes.isNotEmpty() }
        assertEquals(listOf(SmsCache.HANDLER_DELETE_ALL), codes)
        assertTrue(SmsCache.instance.sortedConversations.isEmpty())
        assertTrue(SpeakSMSApplication.bitmapCache.isEmpty())

        // Pausing and then resuming runs onResume again, which starts a reload because the cache
        // is now empty.
        controller.pause().resume()
        val groups = activity.findViewById<RecyclerView>(R.id.messageGroups)
        Phone.waitFor { groups.adapter!!.itemCount == 2 }
    }

    @Test
    fun terminateStopsAndShutsTheEngineDown() {
        Phone.setUp()
        val engine = shadowOf(SpeakSMSApplication.getOrCreateTts(Phone.app, TextToSpeech.OnInitListener { }))
        Phone.app.onTerminate()
        assertTrue(engine.isStopped)
        assertTrue(engine.isShutdown)
    }
}
