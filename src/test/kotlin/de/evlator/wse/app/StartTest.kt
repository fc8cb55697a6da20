package de.evlator.wse.app

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import de.evlator.httpx.HttpClient
import de.evlator.wse.data.DataVault
import de.lorvanix.wsesportapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // R.string.data_url_base points at this port
        server = StubServer.start(8765, Paths.get("stubs/server/data"))
        HttpClient.testConnectionUrl = "http://localhost:8765/generate_204"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Starts the launcher as Android does: a finishing activity is stopped and destroyed, a started one is
     * launched, until the main screen is up.
     */
    @Test
    fun splashLoadsConfigRowsAndCalendarThenShowsHome() {
        val app = RuntimeEnvironment.getApplication()
        val running = mutableListOf<ActivityController<out Activity>>(Robolectric.buildActivity(ActivitySplash::class.java).setup())
        val end = System.currentTimeMillis() + 30_000
        while (running.last().get() !is ActivityCore && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            running.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
            shadowOf(app).nextStartedActivity?.let { intent ->
                running += Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
            }
        }
        val core = running.last().get() as ActivityCore
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)

        // cold start: the first splash hands over to a fresh one, which loads everything
        assertEquals(listOf("ActivitySplash", "ActivitySplash", "ActivityCore"), running.map { it.get().javaClass.simpleName })
        assertEquals(core.getString(R.string.header_text_home), core.findViewById<TextView>(R.id.navigation_bar_title).text.toString())
        assertTrue(DataVault.getFilteredCalendarAssets().isNotEmpty())
        DataVault.getAvailableRowIds().forEach { assertTrue(DataVault.getFilteredAssetsForRow(it).isNotEmpty()) }
        // promotions, sport types, and a title and list per row
        val home = core.findViewById<ViewGroup>(R.id.main).getChildAt(0) as RecyclerView
        assertTrue(home.adapter!!.itemCount >= 2 + 2 * DataVault.getAvailableRowIds().size)
    }
}
