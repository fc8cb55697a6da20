/*
 * Initializes Firebase, the HTTP client's non-fatal reporting flag, image loading and the session
 * at process start. Static helpers reach the live instance through the application context.
 * Lifecycle callbacks count started activities: on the first start it either restarts into
 * ActivitySplash when Session asks for it or calls Session.stopIdle(). On the last stop it calls
 * Session.startIdle() unless the stop belongs to an activity relaunch. Page views are deduplicated
 * against the last screen name and hint and sent to Firebase Analytics only while tracking is
 * enabled, a setting kept in preferences.
 */
package de.evlator.wse.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.multidex.MultiDex
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import de.evlator.httpx.HttpClient
import de.evlator.widget.util.PicassoSetup
import de.evlator.wse.model.Session
import de.evlator.wse.utils.Log
import de.evlator.wse.utils.PreferencesVault
import java.lang.ref.WeakReference

class Application : android.app.Application() {
    /***********************************************************************************************
     * statics
     ***********************************************************************************************/
    companion object {
        private const val TAG = "Application"
        /**
         * Longest screen name trackPageView() sends; longer names are logged and dropped.
         */
        private const val MAX_ALLOWED_TRACKING_STRING_SIZE = 255L

        /**
         * Weak, so this holder does not keep the instance alive. instance may be null.
         */
        private var sApplicationRef: WeakReference<Application>? = null
        val instance: Application? get() = sApplicationRef?.get()

        /**
         * Detects a configuration relaunch by scanning the current thread's stack for
         * ActivityThread.handleRelaunchActivity; onActivityStop() uses it so that a relaunch does
         * not start idle mode.
         */
        fun isActivityRelaunch(): Boolean = Thread.currentThread().stackTrace.run {
            size > 0 && any { it.className == "android.app.ActivityThread" && it.methodName == "handleRelaunchActivity" }
        }
        /**
         * tracking
         *
         * @param string tracking string
         */
        fun trackPageView(ctx: Context, string: String?, hint: String?, activity: Activity) {
            // Forwards only when the application context is this class; otherwise the call does
            // nothing.
            ctx.applicationContext.let { if (it is Application) it.trackPageView(string, hint, activity) }
        }
        /**
         * tracking
         */
        fun isTrackingEnabled(ctx: Context): Boolean = ctx.applicationContext.let { it is Application && it.isTrackingEnabled() }
        /**
         * tracking
         */
        fun setTrackingEnabled(ctx: Context, enabled: Boolean): Boolean = ctx.applicationContext.let { it is Application && it.setTrackingEnabled(enabled) }

        val appVersionName: String get() = "1.2.0"
        val appVersionCodeString: String get() = "7"
        val appVersionLong: String get() = "${appVersionName} (${appVersionCodeString})"
        val appNameAndVersion: String get() = "WerStreamt.es Sport (${appVersionName})"

        /**
         * Combines appVersionName with the running SDK level, so on SDK 34 it ends in
         * "Android/34".
         */
        val userAgent: String get() = "WerStreamtEsSportApp/$appVersionName - Android/${Build.VERSION.SDK_INT}"

        /**
         * Returns true after restarting into ActivitySplash when Session.needsRestart() is true;
         * otherwise it clears the down time, refreshes the up time and returns false so the caller
         * carries on.
         */
        internal fun doRestartIfNeeded(act: Activity): Boolean = when (Session.needsRestart()) {
            true -> restartApp(act).let { true }
            else -> Session.clearDownTime().also { Session.refreshUpAtTime() }.let { false }
        }
        internal fun restartApp(act: Activity) {
            Session.clearDownTime()
            Session.refreshUpAtTime()
            Intent(act, ActivitySplash::class.java).apply {
                // CLEAR_TASK together with NEW_TASK clears the existing task, so ActivitySplash
                // starts alone; the calling activity is also finished.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }.let { act.startActivity(it) }
            act.finish()
        }
    }

    /**
     * Number of activities started and not yet stopped; the 0 to 1 and 1 to 0 changes drive the
     * session handling.
     */
    private var aActivityCount = 0

    private var aTrackingEnabled: Boolean = false
    private var aAnalyticsLastPageView: String? = null
    private var aAnalyticsLastPageViewHint: String? = null

    /***********************************************************************************************
     * Call backs
     ***********************************************************************************************/
    override fun onCreate() {
        super.onCreate()
        // Set first, so instance is already non-null for the rest of onCreate().
        sApplicationRef = WeakReference(this)
        onPreCreate()

        aTrackingEnabled = PreferencesVault.isTrackingEnabled(this)
        // Applies the stored tracking choice to Firebase at startup; setTrackingEnabled() keeps
        // preferences and Firebase in step afterwards.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(aTrackingEnabled)

        Session.initialize(this)
        // Only start and stop carry logic; resume and pause forward to empty handlers.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStopped(activity: Activity) = onActivityStop(activity)
            override fun onActivityStarted(activity: Activity) = onActivityStart(activity)
            override fun onActivityResumed(activity: Activity) = onActivityResume(activity)
            override fun onActivityPaused(activity: Activity) = onActivityPause(activity)
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
        })
    }

    private fun onPreCreate() {
        // Firebase reads its options from the app's string resources (google_app_id, ...).
        FirebaseApp.initializeApp(this)
        HttpClient.crashlyticsNonFatalReports = true
        PicassoSetup(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext, which comes before onCreate().
        MultiDex.install(this)
    }
    /***********************************************************************************************
     * call backs
     ***********************************************************************************************/
    private fun onActivityResume(activity: Activity) {}

    private fun onActivityPause(activity: Activity) {}

    private fun onActivityStart(activity: Activity) {
        // Post-increment tests the old value, so this runs only on the first start, e.g. count 0
        // to 1.
        if (aActivityCount++ == 0) {
            // Idle is stopped only when no restart was started.
            if (!doRestartIfNeeded(activity)) Session.stopIdle(this)
        }
    }

    private fun onActivityStop(activity: Activity) {
        // Pre-decrement: this runs when the last started activity stops, e.g. 1 to 0. Clearing the
        // last page view means the first screen after returning is tracked again even if its name
        // is unchanged.
        if (--aActivityCount == 0) {
            if (!isActivityRelaunch()) Session.startIdle(this)
            aAnalyticsLastPageView = null
            aAnalyticsLastPageViewHint = null
        }
    }
    /***********************************************************************************************
     * tracking
     ***********************************************************************************************/
    @Synchronized private fun trackPageView(string: String?, hint: String?, activity: Activity) {
        if (!TextUtils.isEmpty(string)) {
            // Sends when the name differs from the last one or the hint changed in either
            // direction. For example, the same name with hint null then "a" is sent twice, while
            // the same name and hint twice is sent once.
            if (string != aAnalyticsLastPageView || (aAnalyticsLastPageViewHint != null && aAnalyticsLastPageViewHint != hint) || (aAnalyticsLastPageViewHint == null && hint != null)) {
                // Updated even while tracking is off, so a screen seen while disabled is not
                // resent unless enabling clears the name.
                aAnalyticsLastPageView = string
                aAnalyticsLastPageViewHint = hint
                if (aTrackingEnabled) {
                    // string cannot be null here, because TextUtils.isEmpty returns true for null.
                    if (string!!.length > MAX_ALLOWED_TRACKING_STRING_SIZE)
                        Log.e(this, "Error, tracking string length exceeds max allowed length of 255")
                    else {
                        Log.e(TAG, "track page view -> $string")
                        Bundle().apply {
                            putString(FirebaseAnalytics.Param.SCREEN_NAME, string)
                        }.let { FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, it) }
                    }
                }
            }
        }
    }

    /**
     * Passes valueSet true; the label-only overload passes 0 with valueSet false.
     */
    fun trackEvent(category: String, action: String, label: String?, value: Long) {
        trackEvent(category, action, label, value, true)
    }

    fun trackEvent(category: String, action: String, label: String?) {
        trackEvent(category, action, label, 0, false)
    }

    @Synchronized private fun trackEvent(category: String, action: String, label: String?, value: Long, valueSet: Boolean) {
    }

    fun isTrackingEnabled(): Boolean = aTrackingEnabled

    /**
     * Returns whether the setting changed; only a change writes preferences and Firebase. Enabling
     * also clears the last page view, so the current screen is tracked on its next report.
     */
    @Synchronized fun setTrackingEnabled(enabled: Boolean): Boolean = (aTrackingEnabled != enabled).also {
        if (it) {
            aTrackingEnabled = enabled
            PreferencesVault.setTrackingEnabled(this, enabled)
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(enabled)
            if (enabled) aAnalyticsLastPageView = null
        }
    }
}
