package com.belletor.android.speaksms

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.speech.tts.TextToSpeech
import timber.log.Timber
import java.util.HashMap
import java.util.Locale

class SpeechPrefs : PreferenceActivity(), DialogInterface.OnDismissListener, TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    private var audioManager: AudioManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addPreferencesFromResource(R.xml.settings)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // This shares the application-wide engine. If the engine already exists, this activity's
        // onInit is not called for it.
        tts = SpeakSMSApplication.getOrCreateTts(applicationContext, this)

        // Preference: sample speech button
        val speechPref = findPreference("speech-sample")
        speechPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            speakSample()
            true
        }

    }

    override fun onResume() {
        super.onResume()
        // The completion listener is set in onResume and cleared in onPause, so callbacks do not
        // reach a paused activity.
        SpeechPrefs.tts?.setOnUtteranceCompletedListener(this)
    }

    override fun onPause() {
        super.onPause()
        tts?.let {
            if (it.isSpeaking) {
                it.stop()
                // The listener is cleared below, so no completion reaches this screen; its work
                // (closing the dialog, turning the speaker off) is done here.
                onUtteranceCompleted("SpeakSMS_UTTERANCE")
            }
            it.setOnUtteranceCompletedListener(null)
        }
        SpeakSMSApplication.overridePendingTransition(this, R.anim.activity_fadein, R.anim.activity_fadeout)
    }

    /**
     * Initialization callback for text-to-speech.
     *
     * @see TextToSpeech.OnInitListener.onInit
     */
    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            Timber.w("Init: Text-To-Speech Engine NOT loaded")
        } else {
            Timber.i("Init: Text-To-Speech Engine is loaded")
        }
    }

    private fun speakSample() {
        applySpeechSettings(this)

        // Dialog id 0 is the narrating progress dialog built in onCreateDialog.
        // onUtteranceCompleted removes it.
        showDialog(0)

        val params = HashMap<String, String>()
        // This id must match the one checked in onUtteranceCompleted. Otherwise completion neither
        // closes the dialog nor turns the speaker off.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SpeakSMS_UTTERANCE")

        // specify Audio Stream
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_VOICE_CALL.toString())

        // Turn on speaker
        audioManager?.let {
            it.isSpeakerphoneOn = true
        }

        // QUEUE_FLUSH drops whatever was still queued before speaking the sample.
        SpeechPrefs.tts?.speak(resources.getString(R.string.sample_speech_text), TextToSpeech.QUEUE_FLUSH, params)

    }

    /**
     * Called when the speech engine has completed speaking the text.
     *
     * @see TextToSpeech.OnUtteranceCompletedListener.onUtteranceCompleted
     */
    override fun onUtteranceCompleted(utteranceId: String) {
        if (utteranceId == "SpeakSMS_UTTERANCE") {
            removeDialog(0)

            // Turn off speaker
            audioManager?.let {
                it.isSpeakerphoneOn = false
            }
        } else {
            Timber.i("Something Funky happened")
        }
    } // end onUtteranceCompleted()

    override fun onCreateDialog(id: Int): Dialog {
        val dialog: Dialog

        when (id) {
            0 -> { // Speaking sample text
            dialog = ProgressDialog.show(this, null, getString(R.string.dialog_narrating), true, true)
            // The dialog is cancelable. Both a user cancel and removeDialog() lead to onDismiss,
            // which stops speech and turns the speakerphone off.
            dialog.setOnDismissListener(this)
        }

            else -> dialog = super.onCreateDialog(id)
        }

        return dialog
    } // end onCreateDialog()

    /**
     * Called when the user cancels an operation.
     */
    override fun onDismiss(dialog: DialogInterface) {
        SpeechPrefs.tts?.stop()
        audioManager?.let {
            it.isSpeakerphoneOn = false
        }
    }

    companion object {

        private var tts: TextToSpeech? = null

        /**
         * @param context
         * Current context
         * @return `true` if conversation views are used
         */
        fun isConvoViewEnabled(context: Context): Boolean {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

            // Defaults to false when the preference was never set.
            return sharedPref.getBoolean("ui-convo-view", false)
        }

        /**
         * Gets the current locale as determined by the user's preferences.
         * If no user preference exists, then [Locale.US] is returned.
         *
         * @return Locale for narration
         */
        fun getSpeechLocale(context: Context): Locale {
            // Get new speech Locale setting
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val speechLang = sharedPref.getString("speech-lang", "en_US")

            val locale: Locale
            // Only en_US and en_GB become a language-plus-country locale. Any other stored value
            // is passed whole as the language, so "fr" gives Locale("fr").
            if ("en_US".equals(speechLang, ignoreCase = true)) {
                locale = Locale("en", "US")
            } else if ("en_GB".equals(speechLang, ignoreCase = true)) {
                locale = Locale("en", "GB")
            } else {
                locale = Locale(speechLang)
            }

            return locale
        }

        /**
         * @param context
         * Current context
         * @return narration speed
         */
        fun getSpeechRate(context: Context): Float {
            // Get new speech rate setting
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            // The rate is stored as a string. The default "1.0" gives 1.0f, and a value that does
            // not parse throws NumberFormatException.
            return java.lang.Float.parseFloat(sharedPref.getString("speech-rate", "1.0"))
        }

        /**
         * Applies the user-specified settings for speech to the current TTS instance.
         *
         * @param context
         * Current context.
         */
        fun applySpeechSettings(context: Context) {
            val locale = getSpeechLocale(context)
            val rate = getSpeechRate(context)

            // The context must implement TextToSpeech.OnInitListener, or the cast throws
            // ClassCastException.
            tts = SpeakSMSApplication.getOrCreateTts(context, context as TextToSpeech.OnInitListener)

            // Set new locale
            val languageAvailable = tts?.isLanguageAvailable(locale)
            Timber.i("User Speech Settings: Locale=%s  Rate=%g Language Available: %d", locale.displayName, rate, languageAvailable)

            // A null result means there is no engine. Only the three AVAILABLE results accept the
            // mapped locale; anything else sets a Locale built from the raw stored string instead.
            if (languageAvailable == null || languageAvailable != TextToSpeech.LANG_AVAILABLE
                    && languageAvailable != TextToSpeech.LANG_COUNTRY_AVAILABLE && languageAvailable != TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                // Undo any language changes
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
                tts?.setLanguage(Locale(sharedPref.getString("speech-lang", "en_US")))
            } else {
                tts?.setLanguage(locale)
            }

            // Set new rate
            tts?.setSpeechRate(rate)
        }

    }

}
