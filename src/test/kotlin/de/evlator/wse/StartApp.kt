package de.evlator.wse

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.drawToBitmap
import de.lorvanix.wsesportapp.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start (README "Start"): runs the app from its launcher against the stand-in server, visits home, calendar,
 * settings and more through the bottom bar, prints the texts each screen shows and saves a screenshot of each
 * under target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    @Test
    fun start() {
        val core = app.startToCore()
        show(core.window.decorView, "home")
        for ((id, name) in listOf(R.id.nav_id_calendar to "calendar", R.id.nav_id_settings to "settings", R.id.nav_id_more to "more")) {
            core.findViewById<View>(id).performClick()
            app.pump(1500)
            show(core.window.decorView, name)
        }
    }

    private fun show(root: View, name: String) {
        println("=== $name ===")
        texts(root).forEach { println("  $it") }
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { root.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  [screenshot ${file.path}]")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
