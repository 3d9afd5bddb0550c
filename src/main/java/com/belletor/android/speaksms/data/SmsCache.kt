/*
 * Keeps an in-memory copy of SMS conversations and per-address message lists, and tells observers
 * through a Handler when it changes. Callers queue SmsSender actions with enqueueAction, and a
 * long-running CacheActionThread on its own executor takes them one at a time and schedules an
 * update. Deletes, single-address refreshes and full reloads are posted straight to a
 * single-thread worker executor. Each worker task rewrites the maps under mutex, records
 * smsVersion and threadVersion from SmsRepository, marks the Observable changed in
 * handleCacheMessage, and posts the same Message to the Handler, which calls notifyObservers.
 * isOutdated compares the recorded counts with the live ones.
 */
package com.belletor.android.speaksms.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import androidx.core.content.ContextCompat
import timber.log.Timber
import com.belletor.android.speaksms.util.findContactId
import com.belletor.android.speaksms.util.getContactName
import com.belletor.android.speaksms.util.SmsRepository
import java.util.Observable
import java.util.TreeSet
import java.util.Vector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.RejectedExecutionException

/**
 * Process-wide cache of SMS conversations and per-address messages, filled on one background
 * executor. Observers receive the Handler Message after each change. When both locks are needed,
 * mutex is taken first and the instance monitor second, as the worker threads do through
 * handleCacheMessage.
 */
class SmsCache private constructor() : Observable() {

    /**
     * Guards the two maps and the version fields while worker tasks rewrite them, and while
     * getMessagesForAddress and refreshAddress read or replace lists.
     */
    private val mutex = Any()

    /**
     * Holds the single instance; instance in the companion reads it lazily, so the constructor
     * runs once, on the thread that first reads instance.
     */
    private object InstanceHolder {
        val cache: SmsCache = SmsCache()
    }

    /**
     * Keyed by address; each list comes from SmsRepository.getThreadMessages and is replaced
     * whole, except in removeMessage, which sets the read flag in place.
     */
    private val messagesByAddress = ConcurrentHashMap<String, ArrayList<InternalSmsMessage>>()
    /**
     * Keyed by address; rebuilt from SmsRepository.getConversationSummaries and copied into
     * sortedConversations by loadConversations.
     */
    private val conversations = ConcurrentHashMap<String, ConversationEntry>()
    /**
     * Set true by CacheActionThread just before it schedules an update, and set false when a
     * reload or message delete finishes; CacheUpdateThread keeps retrying while it is true and the
     * unread count is zero.
     */
    private var stale = true
    /**
     * Value of SmsRepository.countUnread(context, 0L) at the last reload; removeMessage lowers it
     * by one for each message it marks read.
     */
    @get:Synchronized
    var smsVersion: Int = -1
        private set
    /**
     * Value of SmsRepository.countMessages at the last reload or delete; isOutdated compares it
     * with the live count.
     */
    private var threadVersion: Int = 0

    /**
     * Ordered by ConversationEntry.compareTo, newest last date first. The getter lock covers only
     * handing out the reference; loadConversations and the delete tasks change the set itself.
     */
    @get:Synchronized
    val sortedConversations = TreeSet<ConversationEntry>()

    @get:Synchronized
    val isStale: Boolean
        get() = stale

    /**
     * Returns the cached list object itself, so later in-place changes such as removeMessage's
     * read flag show through; an unknown address gets a new empty list that is not stored.
     */
    fun getMessagesForAddress(targetAddress: String): ArrayList<InternalSmsMessage> {
        synchronized(mutex) {
            val result: ArrayList<InternalSmsMessage>? = messagesByAddress[targetAddress]

            return result ?: ArrayList()
        }
    }

    /**
     * Example: after a reload recorded threadVersion 10, one more message on the device makes
     * countMessages 11, so this returns true even if the unread count matches.
     */
    @Synchronized
    fun isOutdated(context: Context): Boolean {
        return (threadVersion != SmsRepository.countMessages(context)
                || smsVersion != SmsRepository.countUnread(context, 0L))
    }

    /**
     * Loop run by actionExecutor that drains actionQueue. Each empty poll adds 3000 ms of idle
     * time, so with IDLE_FAIL_MS at 300000 the 100th empty poll in a row shuts the loop down; any
     * action resets the count.
     */
    private inner class CacheActionThread : Thread() {
        private var idleMillis = 0L
        override fun run() {
            Timber.i("-- CacheActionThread -- Running...")

            while (true) {
                val cacheAction = actionQueue.poll()
                if (cacheAction == null) {
                    idleMillis += 3000L

                    if (idleMillis >= IDLE_FAIL_MS) {
                        // Shut down under the lock enqueueAction takes, so an action queued after
                        // the empty poll is either taken here or finds the executor shut down.
                        synchronized(this@SmsCache) {
                            if (actionQueue.isEmpty()) {
                                // shutdownNow interrupts the executor's worker, which is this
                                // thread, so the loop returns at once instead of sleeping again.
                                actionExecutor.shutdownNow()
                                Timber.i("-- CacheActionThread -- Finished")
                                return
                            }
                        }
                    }

                    pause()
                    continue
                }

                idleMillis = 0L

                // An address that SmsRepository.addressCache does not hold marks the repository
                // dirty before the update is scheduled.
                if (!SmsRepository.addressCache.contains(cacheAction.address)) {
                    SmsRepository.setDirty(true)
                }

                // Setting stale first makes the CacheUpdateThread that follows retry while the
                // unread count reads zero, instead of stopping at the first try.
                stale = true
                // updateCache only posts to the worker executor, so this returns before the reload
                // runs; isFlagged becomes fullReload.
                updateCache(cacheAction.context, cacheAction.address, cacheAction.isFlagged)
                pause()
            }
        }

        private fun pause() {
            try {
                Timber.i("-- CacheActionThread -- sleeping for %s ms ...", 3000L)
                // An interrupt is logged and swallowed, so the loop goes on; the shutdown path
                // returns before it could reach this sleep.
                sleep(3000L)
            } catch (e: InterruptedException) {
                Timber.e(e, "Thread interrupted while trying to sleep")
            }

        }
    }

    /**
     * Enqueue a cache action for the cache action thread.
     *
     * @param cacheAction The action.
     */
    @Synchronized
    fun enqueueAction(cacheAction: SmsSender) {
        // Recreate action executor
        if (actionExecutor.isShutdown) {
            // Holding the instance lock here and in the loop's shutdown check means a new loop
            // starts only after the old one has really quit, and the action lands in the queue of
            // whichever loop is running.
            actionExecutor = Executors.newSingleThreadExecutor()
            actionExecutor.execute(CacheActionThread())
        }
        // offer never blocks on a PriorityBlockingQueue; the order of taking comes from
        // SmsSender's natural ordering.
        actionQueue.offer(cacheAction)
    }

    @Synchronized
    fun hasMessagesFor(address: String?): Boolean {
        // A null or empty address returns false, so the !! below is only reached after this check.
        if (!TextUtils.isEmpty(address)) {
            val list = messagesByAddress[address!!]
            return list != null && !list.isEmpty()
        }
        return false
    }

    @Synchronized
    fun clear() {
        // stale and both version fields are left as they are, so isOutdated still compares against
        // the last recorded counts.
        conversations.clear()
        messagesByAddress.clear()
        sortedConversations.clear()
        val message = Message()
        message.what = HANDLER_DELETE_ALL
        // The Observable changed flag must be set before the handler calls notifyObservers, which
        // does nothing without it. This path skips handleCacheMessage because the message carries
        // no Context.
        setChanged()
        handler.sendMessage(message)
    }

    @Synchronized
    fun removeMessage(context: Context, sms: InternalSmsMessage): Boolean {
        // The cache changes only when markAsRead reports success; a false result leaves the list
        // and smsVersion untouched and is returned to the caller.
        val result = SmsRepository.markAsRead(context, sms.id)

        if (result) {
            val smsList = messagesByAddress[sms.address]
            if (smsList != null) {
                for (message in smsList) {
                    // Both id and thread id must match; the first match is marked read and the
                    // search stops.
                    if (sms.id == message.id && sms.threadId == message.threadId) {
                        message.setRead(1)
                        break
                    }
                }
            }
            // Lowering by one mirrors the message just marked read, so a cache that recorded 3 now
            // holds 2.
            smsVersion--
        }

        return result
    }

    @Synchronized
    fun deleteSms(context: Context, address: String, messageId: Long) {
        try {
            // Posted to the single-thread executor, so this returns at once and the delete runs
            // after any task queued earlier; the Thread subclass serves only as a Runnable and is
            // never started itself.
            executor.execute(DeleteSmsThread(context, address, messageId))
        } catch (e: RejectedExecutionException) {
            Timber.e(e, "Thread pool rejected delete sms Task!")
        } catch (npe: NullPointerException) {
            Timber.e(npe, "Thread pool received null delete sms Task!")
        }

    }

    @Synchronized
    fun deleteConversation(context: Context, threadId: Long, address: String) {
        try {
            // A rejected task is only logged, so observers get no message for it.
            executor.execute(DeleteConversationThread(context, threadId, address))
        } catch (e: RejectedExecutionException) {
            Timber.e(e, "Thread pool rejected delete sms convo Task!")
        } catch (npe: NullPointerException) {
            Timber.e(npe, "Thread pool received null delete sms convo Task!")
        }

    }

    @Synchronized
    private fun loadConversations(context: Context) {
        // Copies the map values first, so the rebuild walks a fixed snapshot.
        val summaries = Vector(conversations.values)
        // The sorted set is rebuilt from scratch, so entries gone from conversations disappear
        // from it too.
        sortedConversations.clear()

        for (conversation in summaries) {
            val address = conversation.address
            val contact = if (address != null) findContactId(context, address) else null

            // Without a contact, displayName is cleared so its getter falls back to the formatted
            // address, and contactId becomes empty.
            if (contact == null) {
                conversation.displayName = null
                conversation.contactId = ""
            } else {
                conversation.contactId = contact
                conversation.displayName = if (address != null) getContactName(context, contact, address) else null
            }

            sortedConversations.add(conversation)
        }
    }

    /**
     * Reloads one address on the caller's thread and sends no message, so observers are not told;
     * updateCacheForAddress does the same work on the executor and notifies.
     */
    fun refreshAddress(context: Context, address: String) {
        synchronized(mutex) {
            messagesByAddress.remove(address)
            messagesByAddress.put(address, SmsRepository.getThreadMessages(context, address))
        }
    }

    /**
     * isFlagged true gives an immediate full reload; false runs the retrying unread check in
     * CacheUpdateThread.
     */
    @Synchronized
    fun updateCache(context: Context, address: String?, isFlagged: Boolean) {
        try {
            executor.execute(CacheUpdateThread(context, address, isFlagged))
        } catch (e: RejectedExecutionException) {
            Timber.e(e, "Thread pool rejected cache update!")
        } catch (npe: NullPointerException) {
            Timber.e(npe, "Thread pool received null cache update Task!")
        }

    }

    @Synchronized
    fun updateCacheForAddress(context: Context, address: String) {
        try {
            executor.execute(AddressUpdateThread(context, address))
        } catch (e: RejectedExecutionException) {
            Timber.e(e, "Thread pool rejected update cache for address Task!")
        } catch (npe: NullPointerException) {
            Timber.e(npe, "Thread pool received null update cache for address Task!")
        }

    }

    /**
     * Called by worker tasks while they hold mutex, so it takes the instance lock second, in the
     * documented order. It needs message.obj to be a Context, because the cast fails on null. Each
     * listed code marks the Observable changed so the Handler's later notifyObservers reaches
     * observers; only HANDLER_UPDATES also rebuilds sortedConversations.
     */
    @Synchronized
    private fun handleCacheMessage(message: Message) {
        Timber.i("-- SmsCache -- handleMessage :: SmsCache done updating from SMS DB on device")
        val context = message.obj as Context
        when (message.what) {
            HANDLER_UPDATES -> {
                Timber.i("-- SmsCache -- handleMessage :: HANDLER_UPDATES")
                // Contact lookups need READ_CONTACTS; without it sortedConversations keeps its old
                // contents, though observers are still notified.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    loadConversations(context)
                }
                setChanged()
            }

            HANDLER_NOUPDATE -> {
                Timber.i("-- SmsCache -- handleMessage :: HANDLER_NOUPDATE")
                setChanged()
            }

            HANDLER_UPDATES_SINGLE_ADDRESS -> {
                Timber.i("-- SmsCache -- handleMessage :: HANDLER_UPDATES_SINGLE_ADDRESS")
                setChanged()
            }

            HANDLER_DELETE_MSG -> {
                Timber.i("-- SmsCache -- handleMessage :: HANDLER_DELETE_MSG")
                setChanged()
            }

            HANDLER_DELETE_THREAD -> {
                Timber.i("-- SmsCache -- handleMessage :: HANDLER_DELETE_THREAD")
                setChanged()
            }

            HANDLER_MESSAGE_SENT -> {
                Timber.i("-- SmsCache -- handleMessage :: HANDLER_MESSAGE_SENT")
                setChanged()
            }

            else -> Timber.i("-- SmsCache -- handleMessage :: default case")
        }
    }

    /**
     * Replaces only this address's summary and messages and resyncs both versions;
     * sortedConversations is not rebuilt, because HANDLER_UPDATES_SINGLE_ADDRESS only marks the
     * Observable changed.
     */
    private inner class AddressUpdateThread(private val context: Context, private val address: String) : Thread() {

        override fun run() {
            val message = Message()
            message.what = HANDLER_UPDATES_SINGLE_ADDRESS
            message.obj = context
            synchronized(mutex) {
                conversations.remove(address)
                // The old entry is removed first, so an empty result leaves the address out of
                // conversations.
                conversations.putAll(SmsRepository.getConversationSummaries(context, address))
                messagesByAddress.remove(address)
                messagesByAddress.put(address, SmsRepository.getThreadMessages(context, address))
                smsVersion = SmsRepository.countUnread(context, 0L)
                threadVersion = SmsRepository.countMessages(context)
                stale = false
                handleCacheMessage(message)
                handler.sendMessage(message)
            }

        }
    }

    /**
     * arg1 carries the outcome, 1 for deleted and 0 for failed; observers are notified either way.
     */
    private inner class DeleteConversationThread(private val context: Context, private val threadId: Long,
                                                 private val address: String) : Thread() {

        override fun run() {
            val message = Message()
            message.what = HANDLER_DELETE_THREAD
            message.obj = context
            synchronized(mutex) {
                val result = SmsRepository.deleteConversation(context, threadId)
                if (result) {
                    SmsRepository.setDirty(true)
                    conversations.remove(address)
                    // Entries are matched by address because the set is ordered by date; the loop
                    // breaks right after remove, so the iterator never advances over the changed
                    // set.
                    for (conversation in sortedConversations) {
                        if (conversation.address == address) {
                            sortedConversations.remove(conversation)
                            break
                        }
                    }
                    // Only threadVersion is refreshed here; smsVersion and stale keep their
                    // values.
                    threadVersion = SmsRepository.countMessages(context)
                    message.arg1 = 1
                } else {
                    message.arg1 = 0
                }
                handleCacheMessage(message)
                handler.sendMessage(message)
            }

        }
    }

    /**
     * After a successful delete the summary is fetched again. If none comes back, the conversation
     * leaves the sorted set; otherwise its message count is updated in place. The message list and
     * both versions are then reloaded, and arg1 reports the outcome.
     */
    private inner class DeleteSmsThread(private val context: Context, private val address: String, private val messageId: Long) : Thread() {

        override fun run() {
            val message = Message()
            message.what = HANDLER_DELETE_MSG
            message.obj = context
            synchronized(mutex) {
                val result = SmsRepository.deleteMessage(context, messageId)
                if (result) {
                    SmsRepository.setDirty(true)
                    conversations.remove(address)
                    val summary: ConversationEntry? = SmsRepository.getConversationSummaries(context, address)[address]
                    if (summary == null) {
                        for (conversation in sortedConversations) {
                            if (conversation.address == address) {
                                sortedConversations.remove(conversation)
                                break
                            }
                        }
                    } else {
                        conversations.put(address, summary)
                        // compareTo reads only lastDate, so changing messageCount in place keeps
                        // the TreeSet order valid.
                        for (conversation in sortedConversations) {
                            if (conversation.address == address) {
                                conversation.messageCount = summary.messageCount
                            }
                        }

                    }
                    messagesByAddress.remove(address)
                    messagesByAddress.put(address, SmsRepository.getThreadMessages(context, address))
                    smsVersion = SmsRepository.countUnread(context, 0L)
                    threadVersion = SmsRepository.countMessages(context)
                    stale = false
                    message.arg1 = 1
                } else {
                    message.arg1 = 0
                }
                handleCacheMessage(message)
                handler.sendMessage(message)
            }
        }

    }

    /**
     * With fullReload it reloads at once. Otherwise it polls countUnread up to MAX_ATTEMPTS times.
     * A positive count reloads and sends HANDLER_UPDATES, and zero while not stale stops with no
     * reload. Zero while stale, or a negative count, sleeps SLEEP_MS and tries again. Example:
     * stale set and a count staying 0 give 5 tries and 5 sleeps, about 12.5 s, then
     * HANDLER_NOUPDATE.
     */
    private inner class CacheUpdateThread(private val context: Context, private val address: String?, private val fullReload: Boolean) : Thread() {

        override fun run() {
            if (fullReload) {
                reloadFromDevice()
                return
            }

            val message = Message()
            message.what = HANDLER_NOUPDATE
            message.obj = context
            synchronized(mutex) {
                var attempt = ATTEMPT_START
                while (attempt < MAX_ATTEMPTS) {
                    Timber.i("Try: %s", attempt)
                    val dbVersion = SmsRepository.countUnread(context, 0L)
                    if (ALREADY_UPDATED == dbVersion) {
                        // isStale takes the instance lock while mutex is held, in the documented
                        // order.
                        if (!isStale) {
                            break
                        }
                        try {
                            sleep(SLEEP_MS)
                        } catch (e: InterruptedException) {
                            Timber.i("Thread interrupted while trying to sleep!")
                        }
                    } else if (ALREADY_UPDATED < dbVersion) {
                        // Summaries are reloaded for every address, but messages only for the
                        // given one; a null address drops every message list.
                        conversations.clear()
                        conversations.putAll(SmsRepository.getConversationSummaries(context, null))
                        if (address == null) {
                            messagesByAddress.clear()
                        } else {
                            messagesByAddress.remove(address)
                            messagesByAddress.put(address, SmsRepository.getThreadMessages(context, address))
                        }
                        smsVersion = SmsRepository.countUnread(context, 0L)
                        threadVersion = SmsRepository.countMessages(context)
                        stale = false
                        message.what = HANDLER_UPDATES
                        break
                    } else {
                        try {
                            sleep(SLEEP_MS)
                        } catch (e: InterruptedException) {
                            Timber.i("Thread interrupted while trying to sleep!")
                        }
                    }
                    ++attempt
                }

                // With no positive count found, stale is still cleared, so isStale reads false
                // although nothing was reloaded.
                if (HANDLER_NOUPDATE == message.what) {
                    // still nothing
                    stale = false
                }

                handleCacheMessage(message)
                handler.sendMessage(message)
            }
            Timber.i("Done Trying!")
        }

        /**
         * Same reload as the positive branch above, without checking the unread count, and
         * SmsRepository is marked dirty first.
         */
        private fun reloadFromDevice() {
            val message = Message()
            message.what = HANDLER_UPDATES

            message.obj = context
            synchronized(mutex) {
                SmsRepository.setDirty(true)
                conversations.clear()
                conversations.putAll(SmsRepository.getConversationSummaries(context, null))
                if (address == null) {
                    messagesByAddress.clear()
                } else {
                    messagesByAddress.remove(address)
                    messagesByAddress.put(address, SmsRepository.getThreadMessages(context, address))
                }
                smsVersion = SmsRepository.countUnread(context, 0L)
                threadVersion = SmsRepository.countMessages(context)
                stale = false
                handleCacheMessage(message)
                handler.sendMessage(message)
            }
        }
    }

    /**
     * Built without a Looper argument, so it posts to the Looper of the thread that constructs
     * SmsCache, and notifyObservers runs there rather than on the worker. Codes outside the listed
     * set are dropped.
     */
    private val handler = object : Handler() {
        override fun handleMessage(message: Message) {
            when (message.what) {
                HANDLER_UPDATES, HANDLER_NOUPDATE, HANDLER_UPDATES_SINGLE_ADDRESS, HANDLER_DELETE_MSG, HANDLER_DELETE_THREAD, HANDLER_MESSAGE_SENT, HANDLER_DELETE_ALL -> this@SmsCache.notifyObservers(message)
            }
        }
    }

    init {
        // Starts the first action loop at construction; after an idle shutdown, enqueueAction
        // starts the next one.
        actionExecutor.execute(CacheActionThread())
    }

    companion object {

        /**
         * Single thread, so cache updates and deletes never overlap and run in the order they were
         * posted.
         */
        private val executor = Executors.newSingleThreadExecutor()

        /**
         * Thread safe queue of pending cache actions
         */
        private val actionQueue = PriorityBlockingQueue<SmsSender>()

        /**
         * Runs the cache action thread; recreated on enqueue once shut down.
         */
        private var actionExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * These drive CacheUpdateThread: MAX_ATTEMPTS tries counted from ATTEMPT_START, SLEEP_MS
         * between them, and ALREADY_UPDATED as the unread count compared against.
         */
        private const val ATTEMPT_START = 0
        private const val MAX_ATTEMPTS = 5
        private const val ALREADY_UPDATED = 0
        private const val SLEEP_MS = 2500L
        /**
         * Idle limit for CacheActionThread, counted in 3000 ms steps, one per empty poll.
         */
        private const val IDLE_FAIL_MS: Long = 300000
        /**
         * Message.what codes that observers receive with the Message; HANDLER_DELETE_ALL is sent
         * only by clear, with no Context in obj.
         */
        const val HANDLER_UPDATES = 1
        const val HANDLER_NOUPDATE = 2
        const val HANDLER_UPDATES_SINGLE_ADDRESS = 3
        const val HANDLER_DELETE_MSG = 4
        const val HANDLER_DELETE_THREAD = 5
        const val HANDLER_MESSAGE_SENT = 6
        const val HANDLER_DELETE_ALL = -1

        val instance: SmsCache by lazy {
            InstanceHolder.cache
        }
    }
}
