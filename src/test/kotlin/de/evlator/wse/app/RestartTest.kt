/*
 * Checks that a return from the background after 14 minutes keeps the same core activity. After 16
 * minutes the app goes through the splash and a new core replaces the old one, which is finishing.
 * The system clock is advanced instead of waited.
 */
package de.evlator.wse.app

import de.evlator.wse.AppDriver
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RestartTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    @Test
    fun backgroundUnder15MinutesResumesOver15MinutesRestartsAtTheSplash() {
        val core = app.startToCore()
        // The last controller is the core's, so it can pause, stop and resume that activity.
        val controller = app.activities.last()

        controller.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(14))
        controller.restart().resume()
        app.pump(500)
        assertSame(core, app.current)
        assertFalse(core.isFinishing)

        controller.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16))
        controller.restart().resume()
        assertTrue(app.waitFor { app.current is ActivitySplash })
        assertTrue(core.isFinishing)
        assertTrue(app.waitFor { app.current is ActivityCore && app.current !== core })
    }
}
