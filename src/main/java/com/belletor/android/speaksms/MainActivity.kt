/*
 * Shows the list of conversations and opens a conversation screen for a tapped row. onCreate
 * connects the process-wide SmsCache and a GroupAdapter whose row callback comes back to
 * onListenerReady. onResume first asks for the four permissions and stops there if any is missing.
 * Otherwise it subscribes to the cache, has the cache reload when it is stale, outdated or empty,
 * and redraws. onPause unsubscribes, so any cache notification that reaches update, and so
 * refreshGroups, arrives only while the screen is in the foreground.
 */
package com.belletor.android.speaksms

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belletor.android.speaksms.adapter.GroupAdapter
import com.belletor.android.speaksms.callback.ResultCallback
import com.belletor.android.speaksms.data.ConversationEntry
import com.belletor.android.speaksms.data.SmsCache
import com.belletor.android.speaksms.util.isMissingPermissions
import java.util.Observable
import java.util.Observer

/**
 * The launcher: the list of conversations, each opening SpeechActivity.
 */
class MainActivity : AppCompatActivity(), ResultCallback, Observer {

    /**
     * The single cache instance is also used by SmsReceiver and SendSmsTask, which enqueue
     * SmsSender actions into it, so changes they cause reach this screen through update.
     */
    private lateinit var smsCache: SmsCache
    private lateinit var adapter: GroupAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        smsCache = SmsCache.instance
        // The adapter is built with this activity as its context; LauncherTest checks that a
        // second launcher does not take over the rows of the first.
        adapter = GroupAdapter(this)
        adapter.setResultCallback(this)

        val messageGroups = findViewById<RecyclerView>(R.id.messageGroups)
        messageGroups.layoutManager = LinearLayoutManager(this)
        messageGroups.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Nothing can be read until the user grants these; the screen resumes again afterwards.
        if (isMissingPermissions(applicationContext)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_SMS,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_PHONE_STATE), 1)
            return
        }

        // Cache updates reach this screen only while it is in the foreground.
        smsCache.addObserver(this)
        // A reload is started only when one of the three conditions holds; otherwise the list is
        // redrawn from what the cache already holds.
        if (smsCache.isStale || smsCache.isOutdated(this) || smsCache.sortedConversations.isEmpty()) {
            smsCache.updateCache(this, null, true)
        }
        refreshGroups()
    }

    override fun onPause() {
        super.onPause()
        smsCache.deleteObserver(this)
    }

    override fun update(observable: Observable, data: Any) {
        refreshGroups()
    }

    private fun refreshGroups() {
        // Rebuilds the groups and their unread flags inside the adapter, then rebinds every row
        // through notifyDataSetChanged, since no finer change positions are computed.
        adapter.loadGroups()
        adapter.updateUnreadFlags()
        adapter.notifyDataSetChanged()
    }

    override fun onListenerReady(holder: GroupAdapter.GroupViewHolder) {
        // The holder's position is looked up at click time; if no entry comes back, nothing is
        // started.
        val entry = adapter.getItem(holder.adapterPosition) as ConversationEntry? ?: return
        val intent = Intent(this, SpeechActivity::class.java)
        intent.putExtra("grp_title", entry.displayName)
        intent.putExtra("grp_address", entry.address)
        // The highlight travels as its ordinal; RulesTest shows ThemeColor.fromOrdinal maps an
        // unknown ordinal to UNDEFINED.
        intent.putExtra("grp_highlight", holder.highlight.ordinal)
        intent.putExtra("grp_contactid", entry.contactId)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuSettings) {
            startActivity(Intent(this, SpeechPrefs::class.java))
            return true
        }
        // Items other than the settings entry are left to the superclass.
        return super.onOptionsItemSelected(item)
    }
}
