package de.evlator.httpx

import java.io.InputStream
import java.net.URL
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Testet die Onlineverbindung. Das Ergebnis wird an die übergebene Instanz des [HttpClientUtils.OnTestConnectionResultListener]
 * Interfaces gemeldet. Eventuell übergebene Task wird beendet.
 */
class HttpClientTestConnectionTask(url: String, httpClientFlags: Int = 0, private val parentTask: HttpClientTask? = null, private val listener: HttpClientUtils.OnTestConnectionResultListener? = null) : HttpClientTask() {
    /**
     * Set only when a parent task is given; every read sits behind the same parentTask null check.
     */
    private lateinit var parentTaskListener: Listener

    init {

        // One attempt, no retries and no non-fatal reports, so a failed check is reported at once.
        connectTriesMax = 1
        readTriesMax = 1
        crashlyticsNonFatalReports = false

        /* Globale Task-Listener erhalten keine Events */
        skipGlobalTaskListeners = true

        testConnectionUrl = url
        lastHttpClientFlags = httpClientFlags

        /* Bei Abbruch der Parent-Task auch diese Task abbrechen */
        if (parentTask != null) {
            parentTaskListener = object : Listener {
                override fun onCancelled(task: HttpClientTask) {
                    HttpClient.cancel(this@HttpClientTestConnectionTask, httpClientFlags)
                }
            }
            parentTask.addListener(parentTaskListener)
        }
    }

    override val url: URL
        get() {
            return URL(testConnectionUrl)
        }


    /**
     * Caps each timeout at 5000 ms: 30000 becomes 5000 and 2000 stays 2000. OkHttp's 0, meaning no
     * timeout, also stays 0.
     */
    override fun onPrepareClient(client: OkHttpClient): OkHttpClient {
        /* Keinen Redirects folgen, Timeouts auf höchstens 5 Sekunden begrenzen */
        return client.newBuilder()
                .followSslRedirects(false)
                .followRedirects(false)
                .connectTimeout(Math.min(client.connectTimeoutMillis, 5000).toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(Math.min(client.readTimeoutMillis, 5000).toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout(Math.min(client.writeTimeoutMillis, 5000).toLong(), TimeUnit.MILLISECONDS)
                .build()
    }

    /**
     * The body is ignored; only the response code decides.
     */
    override fun onProcess(inputStream: InputStream) {}

    override fun onFinish() {
        // Only 204 counts as online. Redirects are not followed, so a 3xx reply is reported as
        // offline.
        listener?.onTestConnectionResult(lastResponseCode == 204, HttpClientErrorCodes.NONE, null)

        /* Parent-Task mit Fehler beenden; bei 204 bleibt deren Fehlercode erhalten, FLAG_TEST_CONNECTION wird entfernt */
        if (parentTask != null) {
            // Detaching first keeps the parent's ending from cancelling this task again through
            // the listener.
            parentTask.removeListener(parentTaskListener)
            // Clearing FLAG_TEST_CONNECTION (0x10) turns flags 0x13 into 0x03.
            HttpClient.error(parentTask, parentTask.lastHttpClientFlags and HttpClient.FLAG_TEST_CONNECTION.inv(), if (lastResponseCode == 204) parentTask.lastHttpClientErrorCode else HttpClientErrorCodes.TEST_CONNECTION_OFFLINE, parentTask.lastHttpClientSuggestionCode, parentTask.lastHttpClientException)
        }
    }

    override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        listener?.onTestConnectionResult(false, errorCode, exception)

        /* Parent-Task mit Fehler beenden, FLAG_TEST_CONNECTION wird entfernt */
        if (parentTask != null) {
            parentTask.removeListener(parentTaskListener)
            HttpClient.error(parentTask, parentTask.lastHttpClientFlags and HttpClient.FLAG_TEST_CONNECTION.inv(), HttpClientErrorCodes.TEST_CONNECTION_OFFLINE, 2, parentTask.lastHttpClientException)
        }
    }

    override fun onCancelled() {
        /* Parent-Task abbrechen, FLAG_TEST_CONNECTION wird entfernt */
        if (parentTask != null) {
            parentTask.removeListener(parentTaskListener)
            HttpClient.cancel(parentTask, parentTask.lastHttpClientFlags and HttpClient.FLAG_TEST_CONNECTION.inv())
        }
    }
}
