/*
 * Tests the More screen. openMore() starts the app, taps the bottom-bar item and keeps the
 * activity in core, and moreView() looks the screen's view up again wherever it is needed. The
 * tests open the imprint, privacy and feedback pages and read what the WebView loaded. They toggle
 * the analytics switch and follow the page-view log lines across a simulated restart. A two-finger
 * touch on a field switches the app to the test system.
 */
package de.evlator.wse.app

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.TextView
import de.evlator.wse.AppDriver
import de.evlator.wse.data.DataVault
import de.evlator.wse.data.Settings
import de.evlator.wse.utils.PreferencesVault
import de.lorvanix.wsesportapp.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    private val app = AppDriver()
    /**
     * Set by openMore(); reading it before that throws.
     */
    private lateinit var core: ActivityCore

    @After
    fun stop() = app.stop()

    private fun openMore(): View {
        core = app.startToCore()
        core.findViewById<View>(R.id.nav_id_more).performClick()
        app.pump(500)
        return moreView()
    }

    private fun moreView() = (core.supportFragmentManager.findFragmentById(R.id.main) as FragmentMore).requireView()

    @Test
    fun imprintPrivacyAndFeedbackOpenInTheWebView() {
        val more = openMore()
        // Order counts, since the URLs are read back by index below, imprint first and feedback
        // last.
        val pages = listOf(R.id.btn_imprint to "imprint.html", R.id.btn_privacy to "privacy.html", R.id.btn_feedback to "contact.html")
        val urls = pages.map { (button, page) ->
            more.findViewById<View>(button).performClick()
            app.pump(500)
            val html = core.supportFragmentManager.findFragmentById(R.id.main) as FragmentHtml
            val webView = html.requireView().findViewById<WebView>(R.id.webview)
            assertEquals(Application.userAgent, webView.settings.userAgentString)
            // The URL is passed as the assertion message so a wrong page shows in the failure.
            val url = shadowOf(webView).lastLoadedUrl.also { assertTrue(it, it.startsWith("http://localhost:8765/html/$page")) }
            core.onBackPressedDispatcher.onBackPressed()
            app.pump(500)
            url
        }
        assertEquals(DataVault.urlImprint, urls[0])
        assertEquals(DataVault.urlPrivacy, urls[1])
        // The feedback page gets URL-encoded JSON in its query; without the marker, substringAfter
        // returns the whole URL and the JSON parse fails.
        val feedbackData = URLDecoder.decode(urls[2].substringAfter("?feedbackData="), "UTF-8")
        assertEquals(Application.userAgent, JSONObject(feedbackData).getString("userAgent"))
    }

    @Test
    fun analyticsSwitchTurnsTrackingOffAndOnAndIsKeptAcrossRestarts() {
        val more = openMore()
        val switch = more.findViewById<CompoundButton>(R.id.chk_btn_share_analytics)
        assertTrue(switch.isChecked)
        // The click goes to the row, not the switch, and flips both the switch and the tracking
        // flag; with tracking off no page view may be logged.
        more.findViewById<View>(R.id.btn_share_analytics).performClick()
        assertFalse(switch.isChecked)
        assertFalse(Application.isTrackingEnabled(core))
        assertEquals(listOf<String>(), pageViewsWhileOpening(R.id.btn_imprint))

        // a new process: a fresh Application reads the choice back
        val restarted = Application()
        // attachBaseContext is protected, so it is called by reflection with the app context
        // before onCreate, the order a new process follows.
        ReflectionHelpers.callInstanceMethod<Unit>(restarted, "attachBaseContext", ClassParameter.from(Context::class.java, core.applicationContext))
        restarted.onCreate()
        assertFalse(restarted.isTrackingEnabled())

        // the screen comes back with the switch off
        assertFalse(moreView().findViewById<CompoundButton>(R.id.chk_btn_share_analytics).isChecked)
        moreView().findViewById<View>(R.id.btn_share_analytics).performClick()
        assertTrue(moreView().findViewById<CompoundButton>(R.id.chk_btn_share_analytics).isChecked)
        assertTrue(Application.isTrackingEnabled(core) && PreferencesVault.isTrackingEnabled(core))
        assertTrue(pageViewsWhileOpening(R.id.btn_imprint).contains("track page view -> Imprint"))
    }

    /** The screen views the app sends while the page behind [button] opens. */
    private fun pageViewsWhileOpening(button: Int): List<String> {
        // The log is cleared first so only lines from this opening count; each message under the
        // Application tag loses its prefix up to the first closing brace and space.
        ShadowLog.clear()
        moreView().findViewById<View>(button).performClick()
        app.pump(1000)
        core.onBackPressedDispatcher.onBackPressed()
        app.pump(300)
        return ShadowLog.getLogsForTag("Application").map { it.msg.substringAfter("} ") }.filter { it.startsWith("track page view") }
    }

    private fun touch(view: View, action: Int, pointers: Int) {
        // Pointer ids follow their index and x positions sit 100 apart (50 and 150 for two
        // fingers), all at y 50; down time and event time are both now.
        val properties = Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(pointers) { MotionEvent.PointerCoords().apply { x = 50f + 100 * it; y = 50f } }
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun twoFingersHeldTwoSecondsSwitchToTheTestSystemAndRestart() {
        val field = openMore().findViewById<View>(R.id.touch_field)
        touch(field, MotionEvent.ACTION_DOWN, 1)
        // The second finger's down carries pointer index 1 in the action's index bits.
        touch(field, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
        // The looper clock is advanced, not real time waited: after 1900 ms no dialog shows, after
        // 2100 ms it does, so the hold time lies in between.
        ShadowLooper.idleMainLooper(1900, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertNull(core.supportFragmentManager.findFragmentByTag(DialogFragmentQuestionYesNo.TAG))
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)

        val dialog = core.supportFragmentManager.findFragmentByTag(DialogFragmentQuestionYesNo.TAG) as DialogFragmentQuestionYesNo
        // The dialog title is formatted with the live system's name.
        assertEquals(core.getString(R.string.text_dialog_system_switch_title, core.getString(R.string.live_system)),
            dialog.requireView().findViewById<TextView>(R.id.text_header).text.toString())
        dialog.requireView().findViewById<View>(R.id.btn_ok).performClick()
        assertTrue(PreferencesVault.isTestSystem(core))
        // Confirming stores the test-system choice, and a new core activity must replace the old
        // one.
        assertTrue(app.waitFor { app.current is ActivityCore && app.current !== core })

        // The activity just before the new core is a splash, so the switch restarts through it;
        // the reloaded data gives src-1 its test name, drops src-3 and leaves rows 20 and 21.
        assertEquals("ActivitySplash", app.activities[app.activities.size - 2].get().javaClass.simpleName)
        assertEquals("Sportkanal Eins (Test)", Settings.getSourceById("src-1")!!.name)
        assertNull(Settings.getSourceById("src-3"))
        assertEquals(listOf(20L, 21L), DataVault.getAvailableRowIds().toList())
    }
}
