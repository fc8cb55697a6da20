/*
 * Lets OkHttp calls read local files: file URLs are rewritten to a reserved http address on port
 * 1, and the interceptor answers that address from disk instead of the network. Every other
 * request gets the configured extra headers and then continues down the chain.
 */
package de.evlator.httpx.internal

import de.evlator.httpx.HttpClient
import de.evlator.httpx.toURL
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.http.RealResponseBody
import okio.buffer
import okio.source

class Interceptor : okhttp3.Interceptor {
  companion object {
    private const val host = "filesystem.local"
    private const val prefix = "http://$host:1"

    fun interceptFilesystemUrl(url: URL): URL =
        if (url.protocol == "file") "$prefix${url.toExternalForm().substring(5)}".toURL() else url
  }

  override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
    var request = chain.request()

    if (HttpClient.allowFilesystemUrl) {
      val url: okhttp3.HttpUrl = request.url
      if (url.port == 1 && url.scheme == "http" && url.host == host) {
        // Rebuilds an absolute path from the decoded segments, so the example above reads
        // /data/x.png on Unix.
        val file = File(url.pathSegments.joinToString(prefix = File.separator, separator = File.separator))
        return try {
          val source = file.source().buffer()
          Response.Builder()
              .body(RealResponseBody(null, file.length(), source))
              .code(200)
              .message("OK")
              .protocol(Protocol.HTTP_1_0)
              .request(request)
              .build()
        } catch (e: FileNotFoundException) {
          // A file that exists but cannot be opened gets 403, anything else 404; the exception
          // text is preferred as the status message.
          val isFile = file.isFile
          Response.Builder()
              .body("".toResponseBody())
              .code(if (isFile) 403 else 404)
              .message(
                  e.message
                      ?: if (isFile) "Access Denied"
                      else "Not Found")
              .protocol(Protocol.HTTP_1_0)
              .request(request)
              .build()
        }
      }
    }

    HttpClient.additionalHeaders.takeIf { it.isNotEmpty() }?.let { headers ->
      val builder = request.newBuilder()
      // header() replaces any value already set under the same name.
      headers.forEach { (name, value) -> builder.header(name, value) }
      request = builder.build()
    }

    return chain.proceed(request)
  }
}
