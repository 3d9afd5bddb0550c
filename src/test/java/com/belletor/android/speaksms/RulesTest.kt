/*
 * Checks two rules under Robolectric: fromOrdinal gives ORANGE for 2 and UNDEFINED for 99, and a
 * priority queue of cache actions hands out a flagged action before an unflagged one.
 */
package com.belletor.android.speaksms

import com.belletor.android.speaksms.data.SmsSender
import com.belletor.android.speaksms.util.ThemeColor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.PriorityBlockingQueue

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun anUnknownHighlightOrdinalIsUndefined() {
        assertEquals(ThemeColor.ORANGE, ThemeColor.fromOrdinal(2))
        assertEquals(ThemeColor.UNDEFINED, ThemeColor.fromOrdinal(99))
    }

    @Test
    fun flaggedCacheActionsAreTakenFirst() {
        val queue = PriorityBlockingQueue<SmsSender>()
        queue.offer(SmsSender(Phone.app, Phone.BOB, false))
        queue.offer(SmsSender(Phone.app, Phone.ALICE, true))
        // Alice's action compares as smaller (false.compareTo(true) is -1), so it heads the queue
        // though Bob's was offered first.
        assertEquals(Phone.ALICE, queue.poll()!!.address)
    }
}
