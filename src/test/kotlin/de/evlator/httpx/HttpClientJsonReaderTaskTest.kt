package de.evlator.httpx

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import de.evlator.httpx.picasso.Downloader
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.getJSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HttpClientJsonReaderTaskTest {

    private lateinit var server: HttpServer
    private val hits = AtomicInteger()
    @Volatile private var authorization: String? = null
    private val testConnectionUrl = HttpClient.testConnectionUrl

    private val base get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Reads the body into [result]; the read timeout is short so that a stalled answer is retried quickly.
     */
    private class Task(private val target: String, alwaysProcess: Boolean = false) : HttpClientJsonReaderTask() {
        var result: JSONObject? = null
        var errorCode: Int? = null
        var done = false

        init {
            retryDelay = 10
            this.alwaysProcess = alwaysProcess
        }

        override val url: URL get() = URL(target)

        override fun onPrepareClient(client: OkHttpClient): OkHttpClient =
            client.newBuilder().readTimeout(300, TimeUnit.MILLISECONDS).build()

        override fun onProcess(reader: JsonReader) { result = reader.getJSONObject() }

        override fun onFinish() { done = true }

        override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
            this.errorCode = errorCode
            done = true
        }
    }

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/data") { exchange ->
            authorization = exchange.requestHeaders.getFirst("Authorization")
            // The first answer of /data/slow stalls past the task's read timeout.
            if (hits.incrementAndGet() == 1 && exchange.requestURI.path.endsWith("slow")) Thread.sleep(1000)
            val body = """{"name":"row","ids":[1,2]}""".toByteArray()
            exchange.responseHeaders.add("Cache-Control", "max-age=60")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        HttpClient.testConnectionUrl = "$base/generate_204"
    }

    @After
    fun stopServer() {
        server.stop(0)
        HttpClient.testConnectionUrl = testConnectionUrl
    }

    private fun Task.runToEnd(flags: Int = HttpClient.FLAG_FORK): Task {
        execute(flags)
        idleUntil { done }
        return this
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        assertEquals(true, done())
    }

    @Test
    fun loadsJsonWithBasicAuthFromUserInfo() {
        val task = Task("http://user:secret@127.0.0.1:${server.address.port}/data").runToEnd()
        assertNull(task.errorCode)
        assertEquals("row", task.result?.getString("name"))
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".toByteArray()), authorization)
        assertEquals(URL("$base/data"), task.lastRequestUrlStripped)
    }

    @Test
    fun alwaysProcessKeepsGetAndTimeHostTakesServerTime() {
        HttpClient.registerTimeHost("127.0.0.1")
        assertEquals("row", Task("$base/data", alwaysProcess = true).runToEnd().result?.getString("name"))
        assertTrue(HttpClient.serverTime > 0L)
    }

    @Test
    fun loadsJsonFromFileUrl() {
        val file = File.createTempFile("row", ".json").apply { writeText("""{"name":"file"}""") }
        HttpClient.allowFilesystemUrl = true
        try {
            assertEquals("file", Task(file.toURI().toURL().toString()).runToEnd().result?.getString("name"))
        } finally {
            HttpClient.allowFilesystemUrl = false
            file.delete()
        }
    }

    @Test
    fun fileTaskWritesToBareFileName() {
        val file = File("HttpClientFileTaskTest.json")
        var done = false
        val task = HttpClientFileTask.create("$base/data", file)!!
        task.addListener(object : HttpClientTask.Listener {
            override fun onFinish(task: HttpClientTask) { done = true }
        })
        try {
            task.execute(HttpClient.FLAG_FORK)
            idleUntil { done }
            assertEquals(HttpClientFileTask.ERROR_OK, task.error)
            assertEquals("row", JSONObject(file.readText()).getString("name"))
        } finally {
            file.delete()
        }
    }

    @Test
    fun reportsNotFound() {
        val task = Task("$base/missing").runToEnd()
        assertEquals(HttpClientErrorCodes.RESPONSE_CODE_NOT_FOUND, task.errorCode)
        assertEquals(404, task.lastResponseCode)
        assertNull(task.result)
    }

    @Test
    fun retriesAfterReadTimeout() {
        val task = Task("$base/data/slow").runToEnd()
        assertEquals(2, hits.get())
        assertEquals("row", task.result?.getString("name"))
    }

    @Test
    fun failedConnectionRunsConnectivityTest() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val flags = HttpClient.FLAG_FORK or HttpClient.FLAG_TEST_CONNECTION
        // The probe answers 204: the original error stays.
        assertEquals(HttpClientErrorCodes.REQUEST_CONNECT, Task("http://127.0.0.1:$closedPort/data").runToEnd(flags).errorCode)
        // The probe fails: the task is reported offline.
        HttpClient.testConnectionUrl = "$base/missing"
        assertEquals(HttpClientErrorCodes.TEST_CONNECTION_OFFLINE, Task("http://127.0.0.1:$closedPort/data").runToEnd(flags).errorCode)
    }

    @Test
    fun picassoDownloaderServesRepeatsFromDiskCache() {
        val downloader = Downloader(RuntimeEnvironment.getApplication(), 1L shl 20, 2L shl 20)
        val request = Request.Builder().url("$base/data/image").build()
        repeat(2) { downloader.load(request).use { assertEquals("row", JSONObject(it.body!!.string()).getString("name")) } }
        assertEquals(1, hits.get())
        downloader.shutdown()
    }
}
