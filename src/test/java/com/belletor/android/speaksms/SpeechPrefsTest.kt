/*
 * Robolectric tests for the speech settings screen and its sample preference. Clicking the sample
 * should speak the sample text, show dialog 0 and turn the speakerphone on until the utterance
 * ends or the screen pauses. Each test may first store preferences with setting, then clicks the
 * sample with clickSample, and inspects the engine that tts returns through Robolectric shadows.
 */
package com.belletor.android.speaksms

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SpeechPrefsTest {

    @Before
    fun setUp() {
        Phone.setUp()
    }

    /**
     * By default this builds a fresh, fully set-up screen; a caller that needs the lifecycle
     * controller afterwards passes in its activity instead.
     */
    private fun clickSample(prefs: SpeechPrefs = Robolectric.buildActivity(SpeechPrefs::class.java).setup().get()): SpeechPrefs {
        @Suppress("DEPRECATION")
        prefs.findPreference("speech-sample").performClick(prefs.preferenceScreen)
        return prefs
    }

    /**
     * The tests call this after the click, so they depend on it returning the same engine the
     * screen spoke through.
     */
    private fun tts(context: Context) = SpeakSMSApplication.getOrCreateTts(context, TextToSpeech.OnInitListener { })

    /**
     * commit writes synchronously, so the value is stored before the screen is built and reads it.
     */
    private fun setting(key: String, value: String) =
            PreferenceManager.getDefaultSharedPreferences(Phone.app).edit().putString(key, value).commit()

    @Test
    fun theSampleSpeaksWithTheNarratingDialogUntilDone() {
        val prefs = clickSample()
        val engine = shadowOf(tts(prefs))
        assertEquals(prefs.getString(R.string.sample_speech_text), engine.lastSpokenText)
        assertNotNull(shadowOf(prefs).getDialogById(0))
        assertTrue((prefs.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)

        // The shadow engine does not finish speaking by itself, so the test reports completion
        // through the listener the screen registered.
        engine.utteranceProgressListener.onDone("SpeakSMS_UTTERANCE")
        assertNull(shadowOf(prefs).getDialogById(0))
        assertFalse((prefs.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
    }

    @Test
    @Config(shadows = [SpeakingTextToSpeech::class])
    fun leavingDuringTheSampleStopsItClosesTheDialogAndTurnsTheSpeakerOff() {
        val controller = Robolectric.buildActivity(SpeechPrefs::class.java).setup()
        val prefs = clickSample(controller.get())
        // Leaving the screen is modelled by pausing it while the sample is still being spoken.
        controller.pause()
        assertTrue(shadowOf(tts(prefs)).isStopped)
        assertNull(shadowOf(prefs).getDialogById(0))
        assertFalse((prefs.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
    }

    @Test
    fun languageAndRateReachTheEngine() {
        setting("speech-lang", "en_GB")
        setting("speech-rate", "1.5")
        // Without this the shadow engine would not report en_GB as available, which is the case
        // the last test covers.
        ShadowTextToSpeech.addLanguageAvailability(Locale("en", "GB"))
        val engine = tts(clickSample())
        assertEquals(Locale("en", "GB"), shadowOf(engine).currentLanguage)
        // TextToSpeech keeps the speech rate in its private mParams bundle as the rate times 100,
        // so the stored "1.5" must read back as 150.
        val params = Phone.get(engine, "mParams") as Bundle
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
    }

    @Test
    fun anUnavailableLanguageFallsBackToTheStoredValue() {
        setting("speech-lang", "en_GB")
        val engine = tts(clickSample())
        // With en_GB unavailable, the whole stored string becomes the locale's language, giving
        // Locale("en_GB") rather than English with country GB.
        assertEquals(Locale("en_GB"), shadowOf(engine).currentLanguage)
    }
}
