package de.evlator.wse

import android.app.Activity
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import de.evlator.httpx.HttpClient
import de.evlator.wse.app.ActivityCore
import de.evlator.wse.app.ActivitySplash
import de.evlator.wse.model.Session
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer
import java.net.BindException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/**
 * Runs the app as Android would inside a Robolectric test: the stand-in data server on the port that
 * R.string.data_url_base names, the launcher activity, and every activity the app starts or finishes.
 */
class AppDriver(dataDir: Path = Paths.get("stubs/server/data")) {
    val server: HttpServer = startServer(dataDir)
    val activities = mutableListOf<ActivityController<out Activity>>()
    val current: Activity get() = activities.last().get()
    /** Intents the app started that no activity of its own handles (browser links and the like). */
    val externalIntents = mutableListOf<Intent>()

    /** Starts the launcher and runs until the main screen is up. */
    fun startToCore(): ActivityCore {
        // as in a new process: the session has no up or down time yet
        Session.clearDownTime()
        Session.clearUpTime()
        activities += Robolectric.buildActivity(ActivitySplash::class.java).setup()
        check(waitFor { current is ActivityCore }) { "main screen not reached" }
        pump(500)
        return current as ActivityCore
    }

    /** Lets the main looper, the network threads and the activity changes run until [done] or the timeout. */
    fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            step()
        }
        return true
    }

    /** Runs the app for about [ms] milliseconds. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    private fun step() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
        activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
            if (intent.component == null) return externalIntents.plusAssign(intent)
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activities.filter { !it.get().isFinishing && it.get().window.decorView.isShown }.forEach { it.pause().stop() }
            activities += Robolectric.buildActivity(type, intent).setup()
        }
    }

    fun stop() = server.stop(0)

    companion object {
        const val PORT = 8765

        /** A new data folder holding the stand-in server's three JSON files, each text passed through [edit] with its name. */
        fun dataDir(edit: (name: String, text: String) -> String): Path = Files.createTempDirectory("data").also { dir ->
            listOf("config.json", "config-test.json", "broadcasts.json").forEach {
                Files.writeString(dir.resolve(it), edit(it, Files.readString(Paths.get("stubs/server/data", it))))
            }
        }

        /** Binds the port of R.string.data_url_base, waiting while another test run on this machine holds it. */
        fun startServer(dataDir: Path = Paths.get("stubs/server/data")): HttpServer {
            val end = System.currentTimeMillis() + 300_000
            while (true) {
                try {
                    return StubServer.start(PORT, dataDir).also {
                        HttpClient.testConnectionUrl = "http://localhost:$PORT/generate_204"
                    }
                } catch (e: BindException) {
                    if (System.currentTimeMillis() > end) throw e
                    Thread.sleep(500)
                }
            }
        }
    }
}
