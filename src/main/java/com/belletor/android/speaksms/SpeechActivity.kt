/*
 * Shows the SMS messages stored for one contact address, reads a chosen message aloud through
 * text-to-speech and marks it read once narration finishes. It also offers quick actions to
 * delete, share or narrate a message and a reply panel with voice input. Message data comes from
 * the shared SmsCache. onResume registers this screen as an observer and decides whether the cache
 * must reload. The cache then answers through update(), which redraws the list, updates the counts
 * in the info panel and closes the progress dialog that was opened for the request. Dialogs are
 * addressed by integer ids, and two flags in the companion object outlive any single instance: the
 * speaker choice and a one-shot "skip the next reload" switch. Calls must follow the lifecycle
 * order: onCreate sets contactAddress and the managers before onResume uses them, and onPause
 * removes the observer and restores the speakerphone state.
 */
package com.belletor.android.speaksms

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.provider.Telephony
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.belletor.android.speaksms.adapter.ContactMessageAdapter
import com.belletor.android.speaksms.adapter.MessageAdapter
import com.belletor.android.speaksms.adapter.MessageViewHolder
import com.belletor.android.speaksms.callback.MessageCallback
import com.belletor.android.speaksms.data.InternalSmsMessage
import com.belletor.android.speaksms.data.QuickActionData
import com.belletor.android.speaksms.data.SmsCache
import com.belletor.android.speaksms.util.AvatarBitmaps
import com.belletor.android.speaksms.util.findContactId
import com.belletor.android.speaksms.util.getContactName
import com.belletor.android.speaksms.util.getScaledContactPhoto
import com.belletor.android.speaksms.util.isMissingPermissions
import com.belletor.android.speaksms.util.SendSmsTask
import com.belletor.android.speaksms.util.ThemeColor
import timber.log.Timber
import java.util.HashMap
import java.util.Locale
import java.util.Observable
import java.util.Observer

/**
 * Serves as its own listener for the narration dialog's dismiss and key events, for text-to-speech
 * start-up and utterance completion, and for change notices from the SMS cache, so all of those
 * callbacks work on the fields below.
 */
class SpeechActivity :
    AppCompatActivity(),
    DialogInterface.OnDismissListener,
    DialogInterface.OnKeyListener,
    TextToSpeech.OnInitListener,
    TextToSpeech.OnUtteranceCompletedListener,
    Observer {

    /**
     * Shared cache taken in onCreate; every message read, delete and send result passes through
     * it.
     */
    private lateinit var smsCache: SmsCache

    /**
     * True lists the whole exchange through ContactMessageAdapter; false lists through
     * MessageAdapter. It starts from the preferences, is flipped from the menu and is forced on
     * after a reply is sent.
     */
    private var conversationMode: Boolean = false

    private var tts: TextToSpeech? = null
    private var adapter: MessageAdapter? = null
    private var audioManager: AudioManager? = null
    private var telephonyManager: TelephonyManager? = null
    /**
     * Key for every cache lookup on this screen, taken from the "grp_address" extra.
     */
    private lateinit var contactAddress: String
    /**
     * Written only by phoneStateListener: true while off-hook and false when idle. Ringing leaves
     * it unchanged.
     */
    private var inCall: Boolean = false
    private var contactId: String? = null
    private var groupTitle: String? = null
    private var highlight: ThemeColor? = null
    /**
     * Adapter position of the message last chosen for narration. onResume sets it to -1, and
     * markSelectedMessageRead treats -1 as no selection.
     */
    private var selectedPosition: Int = 0
    private var contactPhoto: Bitmap? = null
    private var popupWindow: PopupWindow? = null
    private var quickActionData: QuickActionData? = null
    /**
     * Captured in onCreate. onPause writes back only the speaker state and logs this mode for
     * comparison.
     */
    private var savedAudioMode: Int = AudioManager.MODE_NORMAL
    private var savedSpeakerState: Boolean = false
    /**
     * Created on first use by findViewCached and never cleared, so entries last as long as the
     * activity.
     */
    private var viewCache: HashMap<Int, View?>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_messages)

        // setContentView must run first, because findViewCached depends on the inflated layout for
        // every lookup.
        val toolbar = findViewCached(R.id.toolbar) as Toolbar?
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)

        window.setFormat(PixelFormat.RGBA_8888)
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER)

        smsCache = SmsCache.instance

        // To handle the incoming calls
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Paired with the LISTEN_NONE call in onDestroy. Call-state changes feed the inCall flag.
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)

        // Initialise TTS Engine
        tts = SpeakSMSApplication.getOrCreateTts(applicationContext, this)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager?.let {
            // Saved before the one-time reset below, so onPause restores the state that held when
            // the screen opened, not the reset value.
            savedAudioMode = it.mode
            savedSpeakerState = it.isSpeakerphoneOn
        }

        // One-time AudioManager state reset
        val prefs = getSharedPreferences("speaksms.prefs", Context.MODE_PRIVATE)
        // Once the flag is stored as true in the private preferences, this reset never runs again.
        val hasPatched = prefs.getBoolean("patch-v1.0.0", false)
        if (!hasPatched) {
            audioManager?.mode = AudioManager.MODE_NORMAL
            audioManager?.isSpeakerphoneOn = false
            val editor = prefs.edit()
            editor.putBoolean("patch-v1.0.0", true)
            editor.apply()
        }

        // Conversation view mode comes from the preferences
        conversationMode = SpeechPrefs.isConvoViewEnabled(this)

        // Making a ViewStub visible inflates its layout, so views in the info panel can be looked
        // up afterwards.
        val infoStub = findViewById<ViewStub>(R.id.infoPanel)
        infoStub.visibility = View.VISIBLE

        // Pull out the data from the Intent
        groupTitle = intent.getStringExtra("grp_title")
        // The !! throws NullPointerException when the caller leaves out the address extra.
        contactAddress = intent.getStringExtra("grp_address")!!
        // A missing extra falls back to ordinal 0.
        highlight = ThemeColor.fromOrdinal(intent.getIntExtra("grp_highlight", 0))
        contactId = intent.getStringExtra("grp_contactid")

        // Set up the message list
        (findViewCached(R.id.messageList) as RecyclerView).setHasFixedSize(true)
        (findViewCached(R.id.messageList) as RecyclerView).layoutManager = LinearLayoutManager(this)
        // The list divider drawable replaces the default one only when it resolves.
        val decoration = DividerItemDecoration((findViewCached(R.id.messageList) as RecyclerView).context, LinearLayoutManager.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.list_divider)
        if (drawable != null) decoration.setDrawable(drawable)
        (findViewCached(R.id.messageList) as RecyclerView).addItemDecoration(decoration)

        // Build Adview
        val adRequest = AdRequest.Builder()
            .addTestDevice("YOUR_TEST_DEVICE_ID")
            .addKeyword(resources.getString(R.string.admob_keywords))
            .build()

        (findViewCached(R.id.adView) as AdView).loadAd(adRequest)
    }

    override fun onResume() {
        super.onResume()
        // Clears any position left over from before the pause, so a late completion cannot mark
        // the wrong message read.
        selectedPosition = -1

        Timber.i("----- Status Info -----")
        Timber.i("Audio Mode: %s", audioManager?.mode)
        Timber.i("Speaker State: %B", audioManager?.isSpeakerphoneOn)
        Timber.i("Bluetooth A2DP: %B", audioManager?.isBluetoothA2dpOn)
        Timber.i("Bluetooth SCO: %B", audioManager?.isBluetoothScoOn)
        Timber.i("----- ----- ----- -----")

        tts?.setOnUtteranceCompletedListener(this)
        // Runs on every resume, so changes made in the settings while away take effect.
        SpeechPrefs.applySpeechSettings(this)

        // Conversation mode hides the contact picture, since that adapter is given the photo
        // itself.
        if (conversationMode) {
            (findViewCached(R.id.infoPic) as ImageView).visibility = View.GONE
        } else {
            (findViewCached(R.id.infoPic) as ImageView).visibility = View.VISIBLE
        }

        (findViewCached(R.id.metaContainer) as LinearLayout).visibility = View.GONE

        // Without permissions, the list is cleared and the settings panel is shown. The early
        // return means no observer is added and no load starts.
        if (isMissingPermissions(applicationContext)) {
            showMetaPanel()
            return
        }

        // Falls back to a placeholder when no contact photo is found. Otherwise the photo is cut
        // into a round avatar that is reused by ContactMessageAdapter.
        val avatarBitmap = getScaledContactPhoto(this, contactId)
        contactPhoto = if (avatarBitmap == null) {
            AvatarBitmaps.getPlaceholder(this)
        } else {
            val resizedAvatar = BitmapDrawable(resources, avatarBitmap).bitmap
            AvatarBitmaps.toRoundAvatar(resizedAvatar!!)
        }
        (findViewCached(R.id.infoPic) as ImageView).setImageBitmap(contactPhoto)

        // Registered before any load starts, so update() receives the cache's reply to the
        // requests below.
        smsCache.addObserver(this)
        // Returning from the share chooser or the recognizer consumes the one-shot flag and only
        // rebuilds the list from cached data, even when the cache is stale. A stale or outdated
        // cache reloads fully behind loading dialog 1, which update() closes. A cache without this
        // address loads just that address. Otherwise the counts are refreshed and the list is
        // rebuilt.
        if (skipNextRefresh) {
            skipNextRefresh = false
            refreshMessageList()
        } else if (smsCache.isStale || smsCache.isOutdated(this)) {
            showDialog(1)
            smsCache.updateCache(this, contactAddress, true)
        } else if (!smsCache.hasMessagesFor(contactAddress)) {
            showDialog(1)
            smsCache.updateCacheForAddress(this, contactAddress)
            refreshMessageList()
        } else {
            updateInfoCounts()
            refreshMessageList()
        }
    }

    override fun onPause() {
        super.onPause()
        // Cache notices stop while the screen is hidden. onResume adds the observer again.
        smsCache.deleteObserver(this)
        removeDialog(2)
        // Stops any narration and closes its dialog. The utterance listener is detached so a late
        // completion cannot reach a paused screen.
        tts?.let { tts ->
            if (tts.isSpeaking) {
                tts.stop()
                removeDialog(0)
            }
            tts.setOnUtteranceCompletedListener(null)
        }
        Timber.i("Resetting Audio environment")
        Timber.i("Saved Audio Mode: %d\nSaved Speaker State: %B\nCurrent Audio Mode: %d",
                savedAudioMode, savedSpeakerState, audioManager?.mode)
        // Puts back the speakerphone state saved in onCreate, which narration may have changed.
        audioManager?.isSpeakerphoneOn = savedSpeakerState
        removeDialog(1)
        SpeakSMSApplication.overridePendingTransition(this, R.anim.activity_fadein, R.anim.activity_fadeout)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Registered in onCreate; the telephony service would otherwise keep this screen.
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    override fun onDismiss(dialog: DialogInterface) {
        tts?.stop()
    }

    /**
     * Ids: 0 narration, 1 loading messages, 2 sending, 3 building the conversation text, 4
     * deleting the thread, 5 deleting a message, 6 and 7 delete confirmations. Ids 1 to 5 use
     * progress dialogs that cannot be cancelled, so each stays up until removeDialog is called for
     * its id.
     */
    override fun onCreateDialog(id: Int): Dialog {
        when (id) {
            0 -> {
                // The narration dialog is the only one that can be cancelled. Closing it triggers
                // onDismiss, which stops speech, and its key events go to onKey.
                val narratingMsgDlg = ProgressDialog.show(this, null, getString(R.string.dialog_narrating), true, true)
                narratingMsgDlg.setOnDismissListener(this)
                narratingMsgDlg.setOnKeyListener(this)
                return narratingMsgDlg
            }
            1 -> {
                return ProgressDialog.show(this, null,
                        resources.getString(R.string.progress_getmsgs), true, false)
            }
            2 -> {
                return ProgressDialog.show(this, null,
                        resources.getString(R.string.progress_sendmsg), true, false)
            }
            3 -> {
                return ProgressDialog.show(this, null,
                        resources.getString(R.string.progress_emailconvo), true, false)
            }
            4 -> {
                return ProgressDialog.show(this, null,
                        resources.getString(R.string.progress_delconvo), true, false)
            }
            5 -> {
                return ProgressDialog.show(this, null,
                        resources.getString(R.string.progress_delmsg), true, false)
            }
            6 -> {
                return AlertDialog.Builder(this)
                        .setMessage(R.string.prompt_delete_msg)
                        .setPositiveButton(R.string.label_yes, DialogInterface.OnClickListener { dialog, which ->
                            removeDialog(6)
                            // Deletion starts only from the Yes button. The progress dialog and
                            // the result toast follow in update().
                            deleteSelectedMessage()
                        })
                        .setNegativeButton(R.string.label_cancel, DialogInterface.OnClickListener { dialog, which ->
                            removeDialog(6)
                        })
                        .create()
            }
            7 -> {
                return AlertDialog.Builder(this)
                        .setMessage(R.string.prompt_delete_thread)
                        .setPositiveButton(R.string.label_yes, DialogInterface.OnClickListener { dialog, which ->
                            removeDialog(7)
                            // A successful thread delete finishes the screen when update()
                            // receives HANDLER_DELETE_THREAD.
                            deleteThread()
                        })
                        .setNegativeButton(R.string.label_cancel, DialogInterface.OnClickListener { dialog, which ->
                            removeDialog(7)
                        })
                        .create()
            }
        }

        // Unknown ids are left to the base class.
        return super.onCreateDialog(id)
    }

    /**
     * Capture volume key events to adjust the voice call volume.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Volume keys adjust the voice-call stream, which narration uses when Bluetooth A2DP is
        // off. Both keys report handled only for an ACTION_UP event.
        val result: Boolean
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (KeyEvent.ACTION_UP == event.action) {
                    audioManager?.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL
                            , AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND)
                    result = true
                } else {
                    result = false
                }
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (KeyEvent.ACTION_UP == event.action) {
                    audioManager?.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL
                            , AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND)
                    result = true
                } else {
                    result = false
                }
            }
            else -> {
                result = super.onKeyUp(keyCode, event)
            }
        }

        return result
    }

    /**
     * Capture volume key events ONLY if we're currently NARRATING the current message.
     */
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // When an engine exists and is silent, keys pass through to the dialog's default handling.
        if (tts != null && !tts!!.isSpeaking()) return false

        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                // While narrating, volume acts on key down and shows the system volume UI.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    audioManager?.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL
                            , AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                    return true
                }
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    audioManager?.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL
                            , AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
                    return true
                }
            }
        }

        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_messages, menu)

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        val speakerToggleMenu = menu.findItem(R.id.menuSpeakerToggle)
        // speakerOn lives in the companion object, so the icon reflects the choice made on any
        // earlier instance of this screen.
        speakerToggleMenu?.setIcon(if (speakerOn)
            R.drawable.ic_volume_3
        else
            R.drawable.ic_volume_0)

        val convo = menu.findItem(R.id.menuConvoToggle)
        convo?.setIcon(if (conversationMode)
            R.drawable.ic_convo_expanded
        else
            R.drawable.ic_convo)

        // The reply item is hidden every time the menu is prepared.
        val menuReply = menu.findItem(R.id.menuReply)

        menuReply?.isVisible = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuSpeakerToggle -> {
                // Changing the speaker during a call is refused with a warning.
                if (inCall) {
                    showOnCallWarning()
                } else {
                    speakerOn = !speakerOn
                    audioManager?.let {
                        it.isSpeakerphoneOn = speakerOn
                        // The toast reports the state read back from AudioManager after the write,
                        // not the requested value.
                        if (it.isSpeakerphoneOn) {
                            Toast.makeText(this, R.string.warning_speaker_on, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this, R.string.warning_speaker_off, Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Rebuilds the menu so onPrepareOptionsMenu swaps the speaker icon.
                    invalidateOptionsMenu()
                }
                return true
            }
            R.id.menuReply -> {
                val panel = findViewById<View>(R.id.SmsReplyPanel)
                panel.visibility = View.VISIBLE
                panel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up))
                (findViewById<View>(R.id.editSms) as EditText).addTextChangedListener(replyTextWatcher)
                if (!SpeakSMSApplication.isSpeechRecognizerAvailable()) {
                    findViewById<View>(R.id.btnCaptureSpeech).visibility = View.GONE
                }

                return true
            }
            R.id.menuConvoToggle -> {
                // Without permissions, the item is consumed and the mode does not change.
                if (isMissingPermissions(applicationContext)) return true
                conversationMode = !conversationMode
                if (conversationMode) {
                    (findViewCached(R.id.infoPic) as ImageView).visibility = View.GONE
                    // Entering conversation mode asks the cache to refresh this address before the
                    // list is rebuilt.
                    smsCache.refreshAddress(this, contactAddress)
                    Toast.makeText(this, R.string.warning_convo_on, Toast.LENGTH_SHORT).show()
                } else {
                    (findViewCached(R.id.infoPic) as ImageView).visibility = View.VISIBLE
                    Toast.makeText(this, R.string.warning_convo_off, Toast.LENGTH_SHORT).show()
                }
                refreshMessageList()
                invalidateOptionsMenu()
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    //-------------------------------------------------------------------------
    // UI Event Handlers
    //-------------------------------------------------------------------------

    /**
     * Handles "onClick" for the "quick actions" available for messages.
     */
    fun onLaunchQuickAction(target: View) {
        // The tapped view's tag must hold QuickActionData, or the cast throws. The stored copy
        // tells the delete, share and narrate handlers which row to act on.
        quickActionData = target.tag as QuickActionData
        val parent = target.context

        popupWindow = PopupWindow(parent)
        popupWindow?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow?.isTouchable = true
        // Focusable and outside-touchable, so a tap outside the popup dismisses it.
        popupWindow?.isFocusable = true
        popupWindow?.isOutsideTouchable = true

        val inflater = LayoutInflater.from(this)
        val layout = inflater.inflate(R.layout.quickaction_message, null, false)
        popupWindow?.contentView = layout

        // Display above the selected item, or below it when there is no room above
        val anchorLocation = IntArray(2)
        quickActionData?.rowView?.getLocationOnScreen(anchorLocation)
        val anchorRect = Rect(anchorLocation[0], anchorLocation[1]
                , anchorLocation[0] + quickActionData!!.rowView.getWidth()
                , anchorLocation[1] + quickActionData!!.rowView.getHeight())
        layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val popupWidth = layout.measuredWidth
        val popupHeight = layout.measuredHeight
        val display = windowManager.defaultDisplay
        val windowWidth = display.getWidth()
        val popupX = (windowWidth - popupWidth) / 2
        var popupY = anchorRect.top - popupHeight
        if (popupHeight > anchorRect.top) popupY = anchorRect.bottom

        // A BadTokenException when showing the window is caught and reported with a toast instead
        // of crashing.
        try {
            popupWindow?.showAtLocation(findViewById<View>(R.id.toolbar), Gravity.TOP or Gravity.LEFT, popupX, popupY)
        } catch (e: WindowManager.BadTokenException) {
            Toast.makeText(this, R.string.error_quickaction_display, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Handles the Delete Message option in the quick actions popup menu.
     */
    fun onDeleteMessage(target: View) {
        // Ignored until a quick-action popup has been opened on this instance. The delete itself
        // waits for confirmation dialog 6.
        if (popupWindow == null) return
        popupWindow?.dismiss()
        showDialog(6)
    }

    /**
     * Handles the Delete Thread option in the quick actions popup menu.
     */
    fun onDeleteThread(target: View) {
        // Confirmation dialog 7 guards the delete. Thread id and address come from the row chosen
        // in the popup.
        if (popupWindow == null) return
        popupWindow?.dismiss()
        showDialog(7)
    }

    /**
     * Handles the Email Conversation option in the quick actions popup menu.
     */
    fun onEmailConversation(target: View) {
        if (popupWindow == null) return
        popupWindow?.dismiss()

        // Dialog 3 stays up while a worker thread builds the text, because contact lookups run for
        // every received message. sendHandler closes the dialog and opens the share chooser.
        showDialog(3)
        Thread(
            Runnable {
                val messages = smsCache.getMessagesForAddress(contactAddress)
                val body = StringBuilder(250)
                for (msg in messages) {
                    // Each entry becomes a name line ending in ':', the body, then a blank line.
                    // Example: "Ann:", "hi", "", "Me:", "ok", "".
                    val address = msg.address
                    // Sent messages are headed with the user's own label. All others are headed
                    // with the contact name found for the sender address, or with the address
                    // when it is no contact.
                    if (msg.type != Telephony.Sms.MESSAGE_TYPE_SENT) {
                        // This local contactId shadows the field of the same name, so the field is
                        // not changed.
                        val contactId = findContactId(this@SpeechActivity, address)
                        body.append(if (contactId != null)
                            getContactName(this@SpeechActivity, contactId, address)
                        else
                            address)
                                .append(':').append(System.getProperty("line.separator"))
                    } else {
                        body.append(resources.getString(R.string.label_me))
                                .append(':').append(System.getProperty("line.separator"))
                    }

                    body.append(msg.body).append(System.getProperty("line.separator"))
                            .append(System.getProperty("line.separator"))
                }

                // sendHandler was created on the main thread, so the text reaches the UI thread
                // through this message.
                val msg = Message()
                msg.obj = body.toString()
                sendHandler.sendMessage(msg)
            }
        ).start()
    }

    /**
     * Handles the Email Message option in the quick actions popup menu.
     */
    fun onEmailMessage(target: View) {
        if (popupWindow == null) return
        popupWindow?.dismiss()

        val data = quickActionData
        val adapter = adapter
        // Uses the row saved by onLaunchQuickAction. If no message is found, the chooser gets an
        // intent with no text.
        val sms = data?.let { adapter?.getItem(it.position) } as InternalSmsMessage?

        val message = Intent(Intent.ACTION_SEND)
        if (sms != null) {
            message.putExtra(Intent.EXTRA_TEXT, sms.body)
        }
        message.type = "text/plain"
        // Set before leaving, so the next onResume rebuilds from the cache instead of reloading
        // it.
        skipNextRefresh = true
        startActivity(Intent.createChooser(message, resources.getString(R.string.prompt_sendemail)))
    }

    /**
     * Handles the Narrate Message option in the quick actions popup menu.
     */
    fun onNarrateMessage(target: View) {
        if (popupWindow == null) return
        popupWindow?.dismiss()
        // Falls back to position 0 when no quick-action data is stored.
        selectedPosition = quickActionData?.position ?: 0
        narrateSelectedMessage()
    }

    /**
     * Deletes the message currently selected in the quick action popup.
     */
    private fun deleteSelectedMessage() {
        val data = quickActionData
        val adapter = adapter
        val sms = data?.let { adapter?.getItem(it.position) } as InternalSmsMessage?
        showDialog(5)
        if (sms != null) {
            smsCache.deleteSms(this, contactAddress, sms.id)
        }
    }

    /**
     * Deletes the conversation.
     */
    private fun deleteThread() {
        val data = quickActionData
        val adapter = adapter
        val sms = data?.let { adapter?.getItem(it.position) } as InternalSmsMessage?
        showDialog(4)
        if (sms != null) {
            smsCache.deleteConversation(this, sms.threadId, sms.address)
        }
    }

    /**
     * Handles "onClick" for the capture speech button.
     */
    fun onCaptureSpeech(target: View) {
        startVoiceRecognition()
    }


    /**
     * Handles "onClick" for the "Send" button in the reply panel.
     */
    fun onSendSMS(target: View) {
        val editText = findViewById<EditText>(R.id.editSms)
        val message = editText.text
        // An empty reply is not sent. The field shakes instead.
        if (message.length == 0) {
            editText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
            return
        }

        val adapter = adapter
        // The thread id comes from the first listed message. With an empty list nothing is sent,
        // but the panel still closes.
        val sms = adapter?.getItem(0) as InternalSmsMessage?
        if (sms != null) {
            SendSmsTask(this, arrayOf(contactAddress), editText.text.toString(), sms.threadId).send()
        }
        hideReplyPanel()

        // Switches to conversation mode so the sent text appears alongside the contact's messages.
        if (!conversationMode) {
            conversationMode = true
            refreshMessageList()
            invalidateOptionsMenu()
        }
    }

    /**
     * Handles "onClick" for the "Dismiss reply panel" button in the reply panel.
     */
    fun onDismissSMS(target: View) {
        hideReplyPanel()
    }

    /**
     * Helper to manage the view state of the SMS reply panel.
     */
    private fun hideReplyPanel() {
        val editText = findViewById<EditText>(R.id.editSms)
        // The text is cleared while the watcher is still attached, so the character count resets
        // to zero.
        editText.setText("")
        editText.removeTextChangedListener(replyTextWatcher)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)

        val editPanel = findViewById<View>(R.id.SmsReplyPanel)
        editPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down))
        // INVISIBLE keeps the panel's layout space, unlike GONE.
        editPanel.visibility = View.INVISIBLE
    }

    /**
     * Custom method launches the standard Voice Recognition dialog.
     */
    private fun startVoiceRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL
                , RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Listening for you SMS message")

        // The recognizer covers this screen. The flag makes the following onResume rebuild the
        // list without reloading the cache.
        smsCache.deleteObserver(this)
        skipNextRefresh = true
        // The request code 10101 is matched in onActivityResult.
        startActivityForResult(intent, 10101)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (10101 == requestCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The best of the strings the recognition engine thought it heard
                    val message = StringBuilder(130)

                    // Only a successful result with data fills the reply field. Recognizer error
                    // codes are just logged.
                    if (data != null) {
                        val thoughts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                        // The candidates are alternatives, best first, so only the first is used.
                        // Example: "hi there" and "hi bear" give "hi there".
                        thoughts!!.firstOrNull()?.let { message.append(it) }
                        (findViewCached(R.id.editSms) as EditText).setText(message)
                    }
                }
                RecognizerIntent.RESULT_NO_MATCH -> Timber.i("-- Voice Recognizer -- RESULT_NO_MATCH")
                RecognizerIntent.RESULT_CLIENT_ERROR -> Timber.i("-- Voice Recognizer -- RESULT_CLIENT_ERROR")
                RecognizerIntent.RESULT_SERVER_ERROR -> Timber.i("-- Voice Recognizer -- RESULT_SERVER_ERROR")
                RecognizerIntent.RESULT_NETWORK_ERROR -> Timber.i("-- Voice Recognizer -- RESULT_NETWORK_ERROR")
                RecognizerIntent.RESULT_AUDIO_ERROR -> Timber.i("-- Voice Recognizer -- RESULT_AUDIO_ERROR")
            }

        }
        // The base class always receives the result, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Used for the OK button of the call warning, where closing the dialog is all that is needed.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // No-Op
        }
    }

    private fun showOnCallWarning() {
        AlertDialog.Builder(this)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.warning_oncall)
                .setPositiveButton("OK", NoOpClickListener)
                .show()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper methods
    ///////////////////////////////////////////////////////////////////////////

    override fun onUtteranceCompleted(utteranceId: String) {
        // Only the id set in narrateSelectedMessage counts. Completion is handed to
        // narrationDoneHandler, which marks the message read on the main thread.
        if ("SpeakSMS_UTTERANCE" != utteranceId) {
            Timber.i("Something Funky happened")
        } else {
            narrationDoneHandler.sendEmptyMessage(0)
            removeDialog(0)
        }
    }

    /**
     * Narrate the currently selected message.
     */
    private fun narrateSelectedMessage() {
        val adapter = adapter

        // Nothing happens when the selected position has no message, so no dialog is left open.
        val sms = adapter?.getItem(selectedPosition) as InternalSmsMessage?
        if (sms != null) {
            showDialog(0)
            val params = HashMap<String, String>()
            // The utterance id is what brings onUtteranceCompleted back to this screen.
            params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = "SpeakSMS_UTTERANCE"

            // With Bluetooth A2DP on, speech goes to the system stream; otherwise it goes to the
            // voice-call stream that the volume keys control. The speakerphone follows the shared
            // speakerOn choice.
            audioManager?.let {
                if (it.isBluetoothA2dpOn) {
                    params[TextToSpeech.Engine.KEY_PARAM_STREAM] = AudioManager.STREAM_SYSTEM.toString()
                } else {
                    params[TextToSpeech.Engine.KEY_PARAM_STREAM] = AudioManager.STREAM_VOICE_CALL.toString()
                }
                it.isSpeakerphoneOn = speakerOn
            }

            // QUEUE_FLUSH drops any speech still queued, so only this message is heard.
            tts?.speak(sms.body, TextToSpeech.QUEUE_FLUSH, params)
        }
    }

    /**
     * If the narration of a message is allowed to complete, we automagically mark
     * that message as read.
     */
    private fun markSelectedMessageRead() {
        // -1 means no message is selected, as set by onResume.
        if (selectedPosition < 0) return
        val adapter = adapter

        val sms = adapter?.getItem(selectedPosition) as InternalSmsMessage?
        if (sms != null && sms.readState != 1) {
            if (smsCache.removeMessage(this, sms)) {
                sms.setRead(1)
                adapter?.notifyDataSetChanged()
                val updateWidget = Intent("com.belletor.android.speaksms.WIDGET_REFRESH")
                sendBroadcast(updateWidget)
            }
        }
    }

    private fun refreshMessageList() {
        // The old adapter's link to dataObserver is dropped before it is replaced.
        if ((findViewCached(R.id.messageList) as RecyclerView).getAdapter() != null) {
            (findViewCached(R.id.messageList) as RecyclerView).getAdapter()?.unregisterAdapterDataObserver(dataObserver)
        }

        // A new adapter is built on every call and stays null if no highlight colour was set.
        adapter = if (conversationMode) {
            highlight?.let { ContactMessageAdapter(this, contactAddress, it, contactPhoto) }
        } else {
            highlight?.let { MessageAdapter(this, contactAddress, it) }
        }
        adapter?.setMessageCallback(messageClickListener)
        adapter?.registerAdapterDataObserver(dataObserver)

        (findViewCached(R.id.messageList) as RecyclerView).setAdapter(adapter)
        // Triggers dataObserver.onChanged, which shows or hides the empty view.
        adapter?.notifyDataSetChanged()

        (findViewCached(R.id.infoName) as TextView).text = groupTitle
        val totalCount = adapter?.itemCount
        if (conversationMode) {
            // This cast holds only because conversation mode always builds a
            // ContactMessageAdapter. Own messages are the total minus the contact's. Example: 10
            // in total with 4 from the contact gives counts of 6 and 4.
            val contactMessagesCount = (adapter as ContactMessageAdapter).converseCount
            val userMessagesCount = totalCount?.minus(contactMessagesCount)
            (findViewCached(R.id.infoMsgCount) as TextView).text = String.format(
                    Locale.getDefault()
                    , "%s, %s"
                    , if (userMessagesCount != null)
                        resources.getQuantityString(R.plurals.numberOfMessages
                                , userMessagesCount
                                , userMessagesCount)
                    else
                        null
                    , resources.getQuantityString(R.plurals.numberOfReplies, contactMessagesCount, contactMessagesCount))
        } else {
            (findViewCached(R.id.infoMsgCount) as TextView).text = if (totalCount != null)
                // The plural form follows the count. Example: 1 picks the singular "message" form,
                // 3 the plural.
                resources.getQuantityString(R.plurals.numberOfMessages, totalCount, totalCount)
            else
                null
        }
    }

    private fun showMetaPanel() {
        // Empties the list so no stale messages show behind the permissions panel.
        adapter?.clear()
        adapter?.notifyDataSetChanged()
        (findViewCached(R.id.metaContainer) as LinearLayout).visibility = View.VISIBLE
    }

    /**
     * Launches the system settings for our app so the user can grant permissions.
     */
    fun launchAppSettings(target: View) {
        // The "package:" URI opens this app's own details page, where permissions can be granted.
        val intent =
                Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + packageName)
                )
        startActivity(intent)
    }

    /**
     * Handle messages that get passed from the SMS cache.
     */
    override fun update(observable: Observable, data: Any) {
        Timber.i("-- SpeechActivity -- update")
        // The cache must pass an android.os.Message; any other object makes this cast throw.
        val msg = data as Message
        // All but the cleared and thread-delete codes mean the message data changed. Both delete
        // codes carry their result, and arg1 == 1 means success.
        when (msg.what) {
            SmsCache.HANDLER_DELETE_ALL -> Timber.i("-- SpeechActivity -- SMS Cache Cleared!")
            // A non-empty adapter only reloads its data and counts. An empty or missing adapter
            // gets a full rebuild.
            SmsCache.HANDLER_UPDATES, SmsCache.HANDLER_UPDATES_SINGLE_ADDRESS, SmsCache.HANDLER_DELETE_MSG, SmsCache.HANDLER_MESSAGE_SENT -> {
                if (adapter != null) {
                    if (adapter?.itemCount != 0)
                        updateInfoCounts()
                    else
                        refreshMessageList()
                } else {
                    refreshMessageList()
                }

                // HANDLER_MESSAGE_SENT shows a toast. HANDLER_DELETE_MSG closes dialog 5, reports
                // the result and finishes the screen if nothing is left. The update codes close
                // loading dialog 1.
                when (msg.what) {
                    SmsCache.HANDLER_MESSAGE_SENT -> {
                        Toast.makeText(this, R.string.sms_sent, Toast.LENGTH_LONG).show()
                    }
                    SmsCache.HANDLER_DELETE_MSG -> {
                        removeDialog(5)
                        if (msg.arg1 == 1) {
                            Toast.makeText(this, R.string.sms_deleted, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this, R.string.error_sms_delete, Toast.LENGTH_SHORT).show()
                        }
                        if (adapter?.itemCount == 0)
                            finish()
                    }
                    else -> removeDialog(1)
                }
            }
            SmsCache.HANDLER_DELETE_THREAD -> {
                removeDialog(4)
                if (msg.arg1 == 1) {
                    Toast.makeText(this, R.string.sms_deleted_thread, Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this, R.string.error_sms_delete_thread, Toast.LENGTH_SHORT).show()
                }
            }
            else -> removeDialog(1)
        }
    }

    override fun onInit(status: Int) {
        // Only logs the result. Narration still calls the engine whatever the status.
        if (status != TextToSpeech.SUCCESS) {
            Timber.w("Init: Text-To-Speech Engine NOT loaded")
        } else {
            Timber.i("Init: Text-To-Speech Engine is loaded")
        }
    }

    private fun updateInfoCounts() {
        // Reloads the current adapter's data in place, unlike refreshMessageList, which builds a
        // new adapter.
        adapter?.loadMessages()
        adapter?.notifyDataSetChanged()
        (findViewCached(R.id.infoName) as TextView).text = groupTitle
        val totalMessages = adapter?.itemCount
        if (totalMessages != null) {
            if (conversationMode) {
                // As in refreshMessageList, this cast depends on conversation mode having built a
                // ContactMessageAdapter.
                val converseCount = (adapter as ContactMessageAdapter).converseCount
                (findViewCached(R.id.infoMsgCount) as TextView).text =
                        resources.getQuantityString(R.plurals.numberOfMessages, totalMessages - converseCount, totalMessages - converseCount) +
                                ", " + resources.getQuantityString(R.plurals.numberOfReplies, converseCount, converseCount)
            } else {
                (findViewCached(R.id.infoMsgCount) as TextView).text =
                        resources.getQuantityString(R.plurals.numberOfMessages, totalMessages, totalMessages)
            }
        }
    }

    // ---------------------------------------
    // Listeners and Anonymous Class Overrides
    // ---------------------------------------


    /**
     * Shares the conversation text gathered by onEmailConversation.
     **/
    private val sendHandler: Handler = object : Handler() {
        // Dialog 3 is closed first, so it goes away even when no text arrived.
        override fun handleMessage(msg: Message) {
            removeDialog(3)
            if (msg.obj == null) return
            val conversationText = msg.obj as String
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.putExtra(Intent.EXTRA_TEXT, conversationText)
            emailIntent.type = "text/plain"
            // Makes the onResume after the chooser rebuild the list without reloading the cache.
            skipNextRefresh = true
            startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.prompt_sendconvo)))
        }
    }

    /**
     * Watches the user typing in the Reply panel and updates
     * the character count UI in real-time.
     */
    private val replyTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            // The plural form is chosen by length and then filled with the same number. Example: a
            // length of 1 picks the singular text.
            val characterCountStr = resources.getQuantityString(R.plurals.numberOfChars, s.length)
            val charCount = String.format(characterCountStr, s.length)
            (findViewById<View>(R.id.characterCount) as TextView).text = charCount
        }
    }

    /**
     * Monitors the system's call state so that narration and the speaker toggle
     * are blocked while a call is active.
     */
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    Timber.d("Device call state: No activity.")
                    inCall = false
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    Timber.d("Device call state: Off-hook.")
                    inCall = true
                }
                // Ringing does not set inCall, so narration and the speaker toggle still work
                // until the call is answered.
                TelephonyManager.CALL_STATE_RINGING -> {
                    Timber.d("Device call state: Ringing.")
                }
                else -> {
                    Timber.d("Unknown phone state: %s", state)
                }
            }
        }
    }

    /**
     * Created with the looper of the thread that builds the activity, so marking the message read
     * runs on that thread.
     */
    private val narrationDoneHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            markSelectedMessageRead()
        }
    }

    /**
     * Looks up a view by id, caching the result.
     */
    fun findViewCached(id: Int): View? {
        // A null result is not kept as a hit. Ids not found are looked up again on every call, and
        // found views are returned from the map after that.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var result = viewCache!![id]
        if (result == null) {
            result = findViewById<View>(id)
            viewCache!![id] = result
        }
        return result
    }

    /**
     * Handler for callbacks after a SMS message is selected (and/or clicked) by the user.
     */
    private val messageClickListener = object : MessageCallback {
        override fun onMessageReady(messageViewHolder: MessageViewHolder) {
            // The holder's position becomes the selection that onUtteranceCompleted later marks
            // read.
            selectedPosition = messageViewHolder.adapterPosition
            if (inCall) {
                showOnCallWarning()
            } else {
                narrateSelectedMessage()
            }
        }
    }

    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            // The empty view shows when the adapter has no items or is null. Only onChanged is
            // overridden, so range notices do not toggle it.
            adapter?.let { adapter ->
                (findViewCached(R.id.emptyView) as TextView).visibility = if (adapter.itemCount > 0)
                    View.GONE
                else
                    View.VISIBLE
            }

            if (adapter == null) {
                (findViewCached(R.id.emptyView) as TextView).visibility = View.VISIBLE
            }
        }
    }

    companion object {
        /**
         * Both flags are static, so they outlive any single instance. speakerOn keeps the speaker
         * choice for later narrations. skipNextRefresh is a one-shot switch that the next onResume
         * clears.
         */
        private var speakerOn = false
        private var skipNextRefresh = false
    }
}
