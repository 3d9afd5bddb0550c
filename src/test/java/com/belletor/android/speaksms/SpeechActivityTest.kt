/*
 * Robolectric checks of the conversation screen, each opened through Phone.open after the seed
 * data is in place. They cover message and contact display, narration through the shared
 * TextToSpeech engine, the row popup's quick actions, deleting messages and threads, the
 * speakerphone and conversation-view toggles, the reply panel, speech capture, the permission
 * panel and the volume keys. Native graphics mode lets tests read real layout rectangles and the
 * drawn pixels of pictures. The row helpers index laid-out children, so every check depends on the
 * newest-first order. The shadow class at the end keeps the engine busy from speak() until stop()
 * for the volume-key test.
 */
package com.belletor.android.speaksms

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpeechActivityTest {

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.seed()
    }

    private fun list(activity: SpeechActivity) = activity.findViewById<RecyclerView>(R.id.messageList)

    /**
     * Indexes laid-out child views, not adapter items, so only rows that are on screen can be
     * reached.
     */
    private fun row(activity: SpeechActivity, position: Int): View = list(activity).getChildAt(position)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun bodies(activity: SpeechActivity) =
            (0 until list(activity).childCount).map { text(row(activity, it), R.id.msgRowBody) }

    /**
     * Reaches the engine through SpeakSMSApplication.getOrCreateTts; the assertions that use it
     * expect the engine the activity spoke through.
     */
    private fun tts() = shadowOf(SpeakSMSApplication.getOrCreateTts(Phone.app, TextToSpeech.OnInitListener { }))

    /**
     * Reads the read column of the first SMS with exactly this body. A result of -1 means no such
     * row exists, which the deletion tests use to prove removal.
     */
    private fun readFlag(body: String): Int {
        Phone.app.contentResolver.query(Uri.parse("content://sms"), arrayOf("read"), "body=?", arrayOf(body), null)!!.use {
            return if (it.moveToFirst()) it.getInt(0) else -1
        }
    }

    /**
     * Opens the popup of the newest row and taps one action in it; the popup is read from the
     * activity's popupWindow field by reflection and must be showing.
     */
    private fun popupAction(activity: SpeechActivity, id: Int) {
        row(activity, 0).findViewById<View>(R.id.msgRowActionLauncher).performClick()
        val popup = Phone.get(activity, "popupWindow") as PopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(id).performClick()
    }

    /**
     * Sharing goes through a chooser, so the text sits in the wrapped EXTRA_INTENT rather than in
     * the chooser intent itself.
     */
    private fun sharedText(activity: SpeechActivity): String {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /** What SendSmsTask last sent, through the default subscription's manager as it does. */
    private fun lastSent() =
            shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())).lastSentTextMessageParams

    private fun menu(activity: SpeechActivity) = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu

    /** Where the window shows [view], which it must show whole. */
    private fun shown(view: View): Rect {
        // A view passes only when its visible rectangle is as tall as the view itself, so a view
        // clipped by its parent or with zero height fails.
        val rect = Rect()
        assertTrue(view.getGlobalVisibleRect(rect) && view.height > 0 && rect.height() == view.height)
        return rect
    }

    private fun centre(view: View): Int {
        // Reads the pixel at the centre of the picture's bitmap, which the colour assertions
        // compare against.
        val bitmap = ((view as ImageView).drawable as BitmapDrawable).bitmap
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    @Test
    fun opensAConversationWithTheContactsMessagesAndInfo() {
        val activity = Phone.open()
        assertEquals(listOf("Are you there?", "Hello from Alice"), bodies(activity))
        // Every row's top must lie at or below the bottom of the info panel, so the list is never
        // drawn under it.
        val info = shown(activity.findViewById<View>(R.id.infoPic).parent as View)
        (0 until list(activity).childCount).forEach { assertTrue(shown(row(activity, it)).top >= info.bottom) }
        assertEquals("Alice", text(activity.window.decorView, R.id.infoName))
        assertEquals("2 messages", text(activity.window.decorView, R.id.infoMsgCount))
        assertEquals(Color.parseColor("#00897B"), centre(activity.findViewById(R.id.infoPic)))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun aConversationWithoutContactOrMessagesShowsThePlaceholderAndTheEmptyView() {
        // The address has no messages and the contact id is null.
        val activity = Phone.open("5550000", null)
        assertEquals(0, list(activity).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        // With no contact, the picture shows a different colour from Alice's photo.
        assertEquals(Color.parseColor("#9E9E9E"), centre(activity.findViewById(R.id.infoPic)))
    }

    @Test
    fun aTapNarratesTheMessageAndMarksItReadWhenDone() {
        val activity = Phone.open()
        // Alice's newest message is seeded with read 0, so its row shows the new icon.
        assertEquals(View.VISIBLE, row(activity, 0).findViewById<View>(R.id.msgRowIconNew).visibility)
        row(activity, 0).performClick()

        assertEquals("Are you there?", tts().lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts().queueMode)
        // The utterance id passed to speak is the id the progress listener receives below.
        assertEquals("SpeakSMS_UTTERANCE", ShadowTextToSpeech.getLastParams()!!.getString("utteranceId"))
        // Dialog 0 stays up while narration runs and is gone after onDone.
        assertNotNull(shadowOf(activity).getDialogById(0))

        // Simulates the engine finishing. The read flag is written in the background, hence the
        // waitFor.
        tts().utteranceProgressListener.onDone("SpeakSMS_UTTERANCE")
        Phone.waitFor { readFlag("Are you there?") == 1 }
        Phone.frame()
        assertEquals(View.INVISIBLE, row(activity, 0).findViewById<View>(R.id.msgRowIconNew).visibility)
        assertNull(shadowOf(activity).getDialogById(0))
        // Marking the message read also broadcasts a widget refresh.
        assertTrue(shadowOf(Phone.app).broadcastIntents.any { it.action == "com.belletor.android.speaksms.WIDGET_REFRESH" })
    }

    @Test
    fun duringACallATapWarnsInsteadOfNarrating() {
        val activity = Phone.open()
        val telephony = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The off-hook call state alone makes a tap show the on-call warning, and nothing is
        // spoken.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        row(activity, 0).performClick()
        assertNull(tts().lastSpokenText)
        assertEquals(activity.getString(R.string.warning_oncall),
                (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun aSecondScreenLeavesTheFirstItsOwnRowsAndOnceClosedHearsNoCalls() {
        val first = Phone.open()
        // The second screen gets only the address extra.
        val intent = Intent(Phone.app, SpeechActivity::class.java).putExtra("grp_address", Phone.BOB)
        val second = Robolectric.buildActivity(SpeechActivity::class.java, intent).setup()
        // The first screen's adapter must keep inflating rows with the first activity after the
        // second screen is created.
        assertSame(first, list(first).adapter!!.createViewHolder(list(first), 0).itemView.context)

        // After destroy, the closed screen must ignore call-state changes, so its inCall field
        // stays false.
        second.pause().stop().destroy()
        shadowOf(second.get().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals(false, Phone.get(second.get(), "inCall"))
    }

    @Test
    fun quickActionsNarrateAndShareTheMessageOrTheConversation() {
        val activity = Phone.open()
        popupAction(activity, R.id.actionNarrate)
        assertEquals("Are you there?", tts().lastSpokenText)

        popupAction(activity, R.id.actionEmailMsg)
        assertEquals("Are you there?", sharedText(activity))

        popupAction(activity, R.id.actionEmailConvo)
        // The conversation text is built off the main thread, so this chooser starts later than
        // the first two.
        Phone.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val nl = System.lineSeparator()
        // Newest first, each message is written as a sender line, the body and a blank line. The
        // user's own message is labelled Me.
        assertEquals("Alice:${nl}Are you there?$nl${nl}Me:${nl}Hi Alice$nl${nl}Alice:${nl}Hello from Alice$nl$nl", sharedText(activity))
    }

    @Test
    fun deletingMessagesClosesTheScreenWhenNoneIsLeft() {
        val activity = Phone.open()
        // The first delete removes only the newest message, and the screen stays open because one
        // row is left.
        popupAction(activity, R.id.actionDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.sms_deleted) }
        // A value of -1 means the row is gone from the store.
        assertEquals(-1, readFlag("Are you there?"))
        assertEquals(1, list(activity).adapter!!.itemCount)
        assertFalse(activity.isFinishing)

        // Lets the list settle so that row 0 is the remaining message.
        Phone.frame()
        // The second delete empties the list, which finishes the activity.
        popupAction(activity, R.id.actionDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.waitFor { activity.isFinishing }
    }

    @Test
    fun deletingTheThreadRemovesItAndClosesTheScreen() {
        val activity = Phone.open()
        popupAction(activity, R.id.actionDeleteThread)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.waitFor { activity.isFinishing }
        assertEquals(activity.getString(R.string.sms_deleted_thread), ShadowToast.getTextOfLatestToast())
        assertEquals(-1, readFlag("Hi Alice"))
        assertEquals(-1, readFlag("Hello from Alice"))
        // Bob's message keeps its read flag of 0, so only Alice's thread was removed.
        assertEquals(0, readFlag("Bob here"))
    }

    @Test
    fun theSpeakerToggleFlipsTheSpeakerphoneButNotDuringACall() {
        val activity = Phone.open()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(activity).clickMenuItem(R.id.menuSpeakerToggle)
        assertTrue(audio.isSpeakerphoneOn)
        assertEquals(activity.getString(R.string.warning_speaker_on), ShadowToast.getTextOfLatestToast())
        // The toolbar icon changes only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        val icon = menu(activity).findItem(R.id.menuSpeakerToggle).icon
        assertEquals(R.drawable.ic_volume_3, shadowOf(icon).createdFromResId)

        // During a call the toggle leaves the speakerphone as it was and shows a dialog instead.
        shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        shadowOf(activity).clickMenuItem(R.id.menuSpeakerToggle)
        assertTrue(audio.isSpeakerphoneOn)
        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
    }

    @Test
    fun conversationViewShowsBothSidesAndItsToggleGoesBack() {
        // Turns on conversation view before the screen opens, so the user's sent messages are
        // listed too.
        PreferenceManager.getDefaultSharedPreferences(Phone.app).edit().putBoolean("ui-convo-view", true).commit()
        val activity = Phone.open()
        // The sent message falls between the two received ones by date.
        assertEquals(listOf("Are you there?", "Hi Alice", "Hello from Alice"), bodies(activity))
        // Replies are counted separately from received messages.
        assertEquals("2 messages, 1 reply", text(activity.window.decorView, R.id.infoMsgCount))
        val mine = row(activity, 1)
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.msgRowUserLayout).visibility)
        assertEquals(Color.parseColor("#00897B"), centre(mine.findViewById(R.id.msgRowUserPic)))
        // Received rows hide the user's layout.
        assertEquals(View.GONE, row(activity, 0).findViewById<View>(R.id.msgRowUserLayout).visibility)

        shadowOf(activity).clickMenuItem(R.id.menuConvoToggle)
        // Toggling back drops the sent message again.
        assertEquals(2, list(activity).adapter!!.itemCount)
        assertEquals("2 messages", text(activity.window.decorView, R.id.infoMsgCount))
    }

    @Test
    fun aReplyIsSentAndShownInConversationView() {
        val activity = Phone.open()
        // The handler is called directly with the toolbar's item and must report the item as
        // handled.
        assertTrue(activity.onOptionsItemSelected(menu(activity).findItem(R.id.menuReply)))
        val panel = activity.findViewById<View>(R.id.SmsReplyPanel)
        assertEquals(View.VISIBLE, panel.visibility)
        Phone.frame()
        shown(panel)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnCaptureSpeech).visibility)

        val edit = activity.findViewById<EditText>(R.id.editSms)
        edit.setText("On my way")
        // On my way is nine characters, so the counter reads 9.
        assertEquals("9 characters", text(activity.window.decorView, R.id.characterCount))
        activity.findViewById<View>(R.id.btnSendSms).performClick()

        // Read from the default subscription's manager, which is the one SendSmsTask sends
        // through.
        val sent = lastSent()
        assertEquals(Phone.ALICE, sent.destinationAddress)
        assertEquals("On my way", sent.text)
        assertEquals(View.INVISIBLE, panel.visibility)
        // Four rows means the three seeded messages with Alice plus the reply, so after sending
        // the list shows both sides.
        Phone.waitFor { list(activity).adapter!!.itemCount == 4 }
        Phone.frame()
        assertEquals("On my way", bodies(activity)[0])
    }

    @Test
    fun anEmptyReplyShakesAndDismissHidesThePanel() {
        val activity = Phone.open()
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menuReply))
        activity.findViewById<View>(R.id.btnSendSms).performClick()
        // An empty reply starts an animation on the text field and sends nothing.
        assertNotNull(activity.findViewById<View>(R.id.editSms).animation)
        assertNull(lastSent())

        activity.findViewById<View>(R.id.btnDismissSms).performClick()
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.SmsReplyPanel).visibility)
    }

    @Test
    fun theMicrophoneFillsTheReplyWithWhatTheRecognizerHeard() {
        val activity = Phone.open()
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menuReply))
        activity.findViewById<View>(R.id.btnCaptureSpeech).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The activity launches the recognizer with this request code.
        assertEquals(10101, started.requestCode)
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)

        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("see you soon", "sea you soon"))
        // Only the first recognizer result fills the field.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, heard)
        assertEquals("see you soon", activity.findViewById<EditText>(R.id.editSms).text.toString())
    }

    @Test
    fun withoutPermissionsTheMetaPanelOpensTheAppSettings() {
        // Denying READ_SMS makes the meta panel visible, and its second child opens this package's
        // details page in the system settings.
        shadowOf(Phone.app).denyPermissions(Manifest.permission.READ_SMS)
        val activity = Phone.open()
        val meta = activity.findViewById<android.view.ViewGroup>(R.id.metaContainer)
        assertEquals(View.VISIBLE, meta.visibility)
        meta.getChildAt(1).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.belletor.android.speaksms", intent.dataString)
    }

    @Test
    @Config(shadows = [SpeakingTextToSpeech::class])
    fun volumeKeysAdjustTheVoiceCallStream() {
        val activity = Phone.open()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Starting at 3 leaves room for one step up and two steps down.
        val start = 3
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, start, 0)
        // Outside narration, releasing volume up raises the voice call stream.
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(start + 1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))

        row(activity, 0).performClick()
        val narrating = shadowOf(activity).getDialogById(0)
        // During narration the dialog receives the key events. Two presses take the stream from 4
        // to 2, one below the start.
        narrating.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        narrating.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(start - 1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
    }
}

/** The engine of the host speaks from speak() until stop(). */
@Implements(TextToSpeech::class)
class SpeakingTextToSpeech : ShadowTextToSpeech() {
    /**
     * Speaking is reported once something has been spoken and until stop is called, so the
     * activity sees speech in progress.
     */
    @Implementation
    protected fun isSpeaking(): Boolean = !isStopped && lastSpokenText != null
}
