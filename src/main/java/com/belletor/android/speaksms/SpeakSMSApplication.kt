package com.belletor.android.speaksms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.appcompat.app.AppCompatActivity
import androidx.multidex.MultiDexApplication
import timber.log.Timber
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.core.CrashlyticsCore
import com.google.android.gms.ads.MobileAds
import com.belletor.android.speaksms.data.SmsCache
import io.fabric.sdk.android.Fabric
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

class SpeakSMSApplication : MultiDexApplication() {

    var versionName: String? = null
        private set


    override fun onCreate() {
        super.onCreate()

        // Init the singleton Speech Cache once!
        smsCache = SmsCache.instance

        // Init the AdMob SDK
        MobileAds.initialize(this, resources.getString(R.string.admob_appid))

        try {
            val pkgName = "com.belletor.android.speaksms"
            val pkgInfo = packageManager.getPackageInfo(pkgName, 0)
            versionName = pkgInfo.versionName

            val speakIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            val activities = packageManager.queryIntentActivities(speakIntent, 0)
            // True only if at least one activity can handle ACTION_RECOGNIZE_SPEECH. If the
            // package lookup above throws, this query is skipped and the flag keeps its default of
            // false.
            speechRecognizerAvailable = activities.size != 0

        } catch (e: PackageManager.NameNotFoundException) {
            // versionName is left as an empty string, not null, when the package lookup fails.
            versionName = ""
            Timber.i("Could not find application package!")
        }

        val crashlyticsKit = CrashlyticsCore.Builder().disabled(false).build()
        Fabric.with(this, Crashlytics.Builder().core(crashlyticsKit).build(),
                Answers())
    }

    override fun onLowMemory() {
        // The bitmap cache is cleared only if something has already read bitmapCache. Its getter
        // hands back the same map, now empty, on the next access.
        smsCache?.clear()

        bitmapCacheMap?.clear()

        super.onLowMemory()
    }

    override fun onTerminate() {
        // The engine is stopped before it is shut down, so any speech still playing is cut off
        // first.
        tts?.let {
            it.stop()
            it.shutdown()
        }

        super.onTerminate()
    }

    companion object {

        private var smsCache: SmsCache? = null


        private var speechRecognizerAvailable: Boolean = false


        fun isSpeechRecognizerAvailable(): Boolean {
            return speechRecognizerAvailable
        }


        private var ttsCreated: Boolean = false


        fun setTtsCreated(ttsCreated: Boolean) {
            Companion.ttsCreated = ttsCreated
        }

        /**
         * True if the TTS was just created. False otherwise.
         * Intended to be called after [getOrCreateTts].
         */
        fun isTtsCreated(): Boolean {
            return ttsCreated
        }


        private var bitmapCacheMap: ConcurrentHashMap<String, Bitmap>? = null

        /**
         * Cache used to store images that can easily span multiple Activities.
         */
        val bitmapCache: ConcurrentHashMap<String, Bitmap>
            get() {
                if (bitmapCacheMap == null) {
                    // The 100 is an initial capacity hint, not a size limit. The map grows as
                    // entries are added.
                    bitmapCacheMap = ConcurrentHashMap<String, Bitmap>(100)
                }

                return bitmapCacheMap as ConcurrentHashMap<String, Bitmap>
            }


        private var tts: TextToSpeech? = null


        /**
         * Gets the singleton text-to-speech engine instance. If the instance does not already
         * exist, then a new one is created.
         *
         * @param context
         * The context.
         * @param listener
         * A listener for the Text to Speech component.
         * @return The new TTS instance.
         */
        fun getOrCreateTts(context: Context, listener: TextToSpeech.OnInitListener): TextToSpeech {
            // ttsCreated records whether this call built the engine. The listener is passed only
            // to the constructor, so when an existing engine is returned, the given listener
            // receives no onInit.
            if (null == tts) {
                tts = TextToSpeech(context, listener)
                setTtsCreated(true)
            } else {
                setTtsCreated(false)
            }

            return tts as TextToSpeech
        }

        // overridePendingTransition() is looked up by reflection and only called if it was found.
        private var overridePendingTransitionMethod: Method? = null

        /**
         * Runs once when the companion object is first initialized, so the reflective lookup
         * happens at most once per process.
         */
        init {
            findOverridePendingTransition()
        }

        private fun findOverridePendingTransition() {
            try {
                overridePendingTransitionMethod = AppCompatActivity::class.java.getMethod("overridePendingTransition", Integer.TYPE, Integer.TYPE)
            } catch (e: NoSuchMethodException) {
                Timber.i("overridePendingTransition() not supported on this device.")
                // Doesn't matter since it's not critical for the app...
            }
        }

        private fun invokePendingTransition(activity: Activity, resId1: Int, resId2: Int) {
            try {
                overridePendingTransitionMethod?.invoke(activity, resId1, resId2)
            } catch (e: InvocationTargetException) {
                val cause = e.cause
                // The original exception is rethrown so callers see the real failure. Checked
                // causes other than IOException are wrapped in RuntimeException.
                when (cause) {
                    is IOException -> throw cause
                    is RuntimeException -> throw cause
                    is Error -> throw cause
                    else -> throw RuntimeException(e)
                }
            } catch (e: IllegalAccessException) {
                // An access failure is only logged, and no transition is applied.
                Timber.w("unexpected %s", e.localizedMessage)
            }
        }

        /**
         * Calls overridePendingTransition() if it is supported.
         *
         * @param activity
         * Activity
         * @param enterAnim
         * Enter transition
         * @param exitAnim
         * Exit transition
         */
        fun overridePendingTransition(activity: Activity, enterAnim: Int, exitAnim: Int) {
            // Only IOException is caught here. RuntimeException and Error from the invoked method
            // reach the caller.
            if (overridePendingTransitionMethod != null) {
                try {
                    invokePendingTransition(activity, enterAnim, exitAnim)
                } catch (e: IOException) {
                    Timber.w("overridePendingTransition failed")
                }

            } else {
                Timber.w("overridePendingTransition not supported")
            }
        }

    }
}
