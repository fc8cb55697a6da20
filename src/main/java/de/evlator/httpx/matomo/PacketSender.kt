/*
 * Sends Matomo tracking packets through the library's HttpClientTask. createDispatcherFactory
 * gives each tracker a DefaultDispatcher built from a disk-backed event cache, a connectivity
 * check, a packet factory on the tracker's API URL and a new sender. Timeout and gzip values set
 * through the setters are copied into a one-off task on each send. That task posts the packet's
 * JSON, gzipped or plain, and the result reports whether it finished.
 */
package de.evlator.httpx.matomo

import android.content.Context
import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientTask
import de.evlator.httpx.toURL
import java.io.InputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.closeQuietly
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import org.matomo.sdk.Tracker
import org.matomo.sdk.dispatcher.DefaultDispatcher
import org.matomo.sdk.dispatcher.DispatcherFactory
import org.matomo.sdk.dispatcher.EventCache
import org.matomo.sdk.dispatcher.EventDiskCache
import org.matomo.sdk.dispatcher.Packet
import org.matomo.sdk.dispatcher.PacketFactory
import org.matomo.sdk.dispatcher.PacketSender as IPacketSender
import org.matomo.sdk.tools.Connectivity

internal class PacketSender private constructor(context: Context) : IPacketSender {
  companion object {
    @JvmStatic
    fun createDispatcherFactory(): DispatcherFactory =
        DispatcherFactory { tracker: Tracker ->
          val disk = EventDiskCache(tracker)
          val cache = EventCache(disk)
          val connectivity = Connectivity(tracker.matomo.context)
          val factory = PacketFactory(tracker.apiUrl)
          val sender = PacketSender(tracker.matomo.context)

          DefaultDispatcher(cache, connectivity, factory, sender)
        }

    /**
     * Compresses the UTF-8 JSON while it is written. No length is declared, so OkHttp treats the
     * body length as unknown.
     */
    private class GZipRequestBody(
        private val data: String,
        private val contentType: MediaType? = null
    ) : RequestBody() {
      override fun contentType(): MediaType? = contentType

      override fun writeTo(sink: BufferedSink) {
        Buffer().also { buffer ->
          buffer.writeString(data, StandardCharsets.UTF_8).also {
            // Closing the GzipSink writes the gzip trailer; without it the server would get a
            // truncated stream.
            GzipSink(sink).use { gzip -> gzip.write(it, it.size) }
          }
        }
      }
    }
  }

  /**
   * Keeps the application context, not the one passed in, so a sender does not hold the caller's
   * context alive.
   */
  private val mContext: Context

  init {
    mContext = context.applicationContext
  }

  private var mGzipData = false
  /**
   * -1 means no timeout was set; onPrepareClient then keeps the client's own timeouts.
   */
  private var mTimeout = -1L

  override fun setTimeout(timeout: Long) {
    mTimeout = timeout
  }

  override fun setGzipData(gzip: Boolean) {
    mGzipData = gzip
  }

  override fun send(packet: Packet): Boolean {
    val task =
        object : HttpClientTask() {
          // Copied when the task is built, so a setter called during a send does not change that
          // send.
          private val mTaskGzip = this@PacketSender.mGzipData
          private val mTaskTimeout = this@PacketSender.mTimeout

          init {
            logTag += ".Matomo"
            // Without post data no body is attached.
            packet.postData?.also {
              if (mTaskGzip) post(GZipRequestBody(it.toString(), "application/json".toMediaType()))
              else post(it.toString().toRequestBody("application/json".toMediaType()))
            }
          }

          override val url: URL
            get() = packet.targetURL.toURL()

          override fun onPrepareClient(client: OkHttpClient): OkHttpClient {
            // A new client is built only if some timeout differs. With a timeout of 5000 and a
            // client at 10000 ms connect, all three timeouts become 5000 ms; a client already at
            // 5000 for all three is reused.
            return if (mTaskTimeout >= 0 &&
                (client.connectTimeoutMillis.toLong() != mTaskTimeout ||
                    client.readTimeoutMillis.toLong() != mTaskTimeout ||
                    client.writeTimeoutMillis.toLong() != mTaskTimeout))
                client
                    .newBuilder()
                    .connectTimeout(mTaskTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(mTaskTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(mTaskTimeout, TimeUnit.MILLISECONDS)
                    .build()
            else client
          }

          override fun onPrepareRequest(builder: Request.Builder) {
            // Marks the body as gzip so the server decompresses it; this must match the choice of
            // body made in init.
            if (mTaskGzip) builder.header("Content-Encoding", "gzip")
          }

          override fun onProcess(inputStream: InputStream) {
            // The response body is not read; only the state of the task counts.
            inputStream.closeQuietly()
          }
        }.apply { execute(HttpClient.FLAG_NO_DEFAULTS or HttpClient.FLAG_CHECK_NETWORK or HttpClient.FLAG_NO_CACHE, context = mContext) }

    // send reports success only when the task ends in STATE_DONE.
    return task.state == HttpClientTask.STATE_DONE
  }
}
