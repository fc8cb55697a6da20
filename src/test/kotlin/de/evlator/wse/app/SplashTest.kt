/*
 * Checks the splash when the app config request fails. The test server answers the config request
 * with 500, and the test waits for the loading error dialog and checks the toast. Resuming the
 * splash makes the chain fail once more. The failing handler is then removed, and the dialog's
 * button must restart the chain through to the core.
 */
package de.evlator.wse.app

import android.view.View
import de.evlator.wse.AppDriver
import de.lorvanix.wsesportapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    @Test
    fun configFailureShowsToastAndOneRetryDialogWhoseButtonRestartsTheChain() {
        // the server answers 500 for the app config
        app.server.createContext("/data/config.json") { it.sendResponseHeaders(500, -1); it.close() }
        // The splash is built here instead of through startToCore and added to the driver's
        // activity list, which current and last then read.
        app.activities += Robolectric.buildActivity(ActivitySplash::class.java).setup()
        assertTrue(app.waitFor { (app.current as ActivitySplash).supportFragmentManager.findFragmentByTag(DialogFragmentLoadingError.TAG) != null })
        val splash = app.activities.last()
        val fm = (splash.get() as ActivitySplash).supportFragmentManager
        assertEquals(splash.get().getString(R.string.text_error_app_config_failure_02), ShadowToast.getTextOfLatestToast())

        // resumed again while the dialog is up: the chain fails again, and still one dialog shows
        splash.pause().resume()
        assertTrue(app.waitFor { ShadowToast.shownToastCount() == 2 })
        app.pump(300)
        // A second toast shows that the chain ran again, yet only one error dialog may exist.
        assertEquals(1, fm.fragments.count { it is DialogFragmentLoadingError })

        app.server.removeContext("/data/config.json")
        val dialog = fm.findFragmentByTag(DialogFragmentLoadingError.TAG) as DialogFragmentLoadingError
        dialog.requireView().findViewById<View>(R.id.btn_ok).performClick()
        assertTrue(app.waitFor { app.current is ActivityCore })
    }
}
