/*
 * Parses a response body as UTF-8 JSON and passes a JsonReader to the subclass's
 * onProcess(reader). A JsonException from peeking or from the subclass is logged together with the
 * reader's text, stored in jsonException, and rethrown only when throwJsonError is set. For failed
 * responses, the body is only read when logging is verbose, and only to log it. reset clears the
 * stored exception so the task can run again.
 */
package de.evlator.httpx

import android.util.Log
import de.evlator.httpx.internal.stackTraceString
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

abstract class HttpClientJsonReaderTask @JvmOverloads constructor (
    private val throwJsonError: Boolean = HttpClientExperiments.alwaysThrowJsonError,
    private val bufferSize: Int = 16384,
    private val checkTrailingData : Boolean = true
) : HttpClientTask() {
    var jsonException: JsonException? = null
        private set

    override fun onProcess(inputStream: InputStream) {
        var sequence: String? = null
        JsonReader(InputStreamReader(inputStream, Charsets.UTF_8), bufferSize, checkTrailingData).use { json ->
            try {
                json.peek()
                // The reader's text after the first peek is kept as a fallback for
                // lastExceptionContent, in case the reader's text is blank once an error has
                // happened.
                sequence = json.toString()
                if (logLevel <= Log.VERBOSE)
                    Log.v(logTag, "[$id] $sequence")
                onProcess(json)
            } catch (e: JsonException) {
                lastExceptionContent = json.toString().takeIf { it.isNotBlank() } ?: sequence
                if (logLevel <= Log.ERROR) {
                    // The stack trace is added only when the error is not rethrown and logLevel is
                    // DEBUG or lower. For example, DEBUG with throwJsonError false logs the trace,
                    // and INFO logs only the message and content.
                    if (throwJsonError || logLevel > Log.DEBUG) Log.e(logTag, buildString {
                        append('[')
                        append(id)
                        append("] ")
                        e.message?.takeIf { it.isNotBlank() }?.run(::append)
                        lastExceptionContent?.run {
                            e.message?.takeIf { it.isNotBlank() }?.run { append('\n') }
                            append(this)
                        }
                    })
                    else Log.e(
                        logTag,
                        buildString {
                            append('[')
                            append(id)
                            append("] ")
                            e.message?.takeIf { it.isNotBlank() }?.run(::append)
                            lastExceptionContent?.run {
                                e.message?.takeIf { it.isNotBlank() }?.run { append('\n') }
                                append(this)
                            }
                        } + '\n' + e.stackTraceString)
                }
                jsonException = e
                // Turned off before use closes the reader, after the parse has already failed.
                json.checkTrailingData = false
                if (throwJsonError)
                    throw e
            }
        }
    }

    @Throws(IOException::class, JsonException::class)
    protected abstract fun onProcess(reader: JsonReader)

    override fun onFailureProcess(inputStream: InputStream) {
        if (logLevel <= Log.VERBOSE)
            // The trailing-data check is off here, and a JsonException while peeking still logs
            // whatever the reader holds instead of failing.
            JsonReader(InputStreamReader(inputStream, Charsets.UTF_8), bufferSize, false).use { json ->
                try {
                    json.peek()
                    Log.v(logTag, "[$id] $json")
                } catch (e: JsonException) {
                    Log.v(logTag, "[$id] $json")
                }
            }
    }

    override fun reset() {
        super.reset()
        jsonException = null
    }
}
