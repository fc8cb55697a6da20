/*
 * Helpers for parsing, joining and normalising URL strings with java.net.URL and android.net.Uri.
 * Scheme detection is done by hasProtocol and the private protocol getter, which scan the same
 * way. The scheme they find picks the stream handler through selectURLStreamHandler, so toURL also
 * accepts schemes the JDK has no handler for.
 */
package de.evlator.httpx

import android.net.Uri
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.Locale

object HttpClientUtils {
    /**
     * Receives the result of a [HttpClientTestConnectionTask].
     */
    interface OnTestConnectionResultListener {
        fun onTestConnectionResult(online: Boolean, errorCode: Int, exception: Throwable?)
    }
}

/**
 * Lets URL objects exist for schemes such as data or custom ones; opening a connection through it
 * throws NotImplementedError.
 */
private val DummyURLStreamHandler = object : URLStreamHandler() {
    override fun openConnection(u: URL): URLConnection {
        throw NotImplementedError()
    }
}

/**
 * Returns null for the five schemes the JDK handles itself, so URL falls back to its built-in
 * handler. Any other or null scheme gets the dummy handler, which keeps the URL constructor from
 * throwing MalformedURLException for an unknown protocol; "HTTPS" maps to null because matching
 * ignores case.
 */
private fun selectURLStreamHandler(protocol: String?): URLStreamHandler? {
    return when (protocol?.lowercase(Locale.ENGLISH)) {
        "http", "https", "file", "ftp", "jar" -> null
        else -> DummyURLStreamHandler
    }
}

fun URL.join(spec: String): URL {
    return when {
        // A data URL has no hierarchy to resolve against, so the spec is parsed on its own.
        protocol == "data" -> spec.toURL()
        spec.hasNoProtocol() -> URL(this, spec, null)
        else -> spec.toURL()
    }
}

fun URL.stripDefaultPort(): URL {
    val port = port
    return when {
        port == -1 -> false
        protocol == "http" && port == 80 -> true
        protocol == "https" && port == 443 -> true
        protocol == "file" -> true
        protocol == "ftp" && port == 21 -> true
        protocol == "jar" -> true
        else -> false
    }
        .let { strip ->
            when {
                !strip -> this
                else -> URL(
                    protocol,
                    host,
                    -1,
                    (path ?: "") + (if (query == null) "" else "?$query") + (if (ref == null) "" else "#$ref"),
                    selectURLStreamHandler(protocol)
                )
            }
        }
}

fun String.urlJoin(spec: String): String {
    return when {
        // Absolute specs and data-URL bases need no resolving; a malformed base falls back to the
        // spec as given.
        startsWith("data:", true) || spec.hasProtocol() -> spec
        else -> try {
            URL(toURL(), spec, null).toExternalForm()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            spec
        }
    }
}

fun String.uriJoin(spec: String): Uri {
    return when {
        startsWith("data:", true) -> spec.toUri()
        spec.hasNoProtocol() -> try {
            URL(toURL(), spec, null).toExternalForm().toUri()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            spec.toUri()
        }

        else -> spec.toUri()
    }
}

fun String.toURL() = URL(
    null,
    this,
    selectURLStreamHandler(protocol),
)

fun String.toUri(): Uri = Uri.parse(this)

fun Uri.appendQueryParameter(key: String, value: String): Uri {
    return buildUpon().appendQueryParameter(key, value).build()
}

fun String.appendQueryParameter(key: String, value: String): String {
    return toUri().appendQueryParameter(key, value).toString()
}

fun String.hasNoProtocol(): Boolean {
    return !hasProtocol()
}

/**
 * Trims characters at or below space, skips a leading "url:" and treats a leading '#' as
 * fragment-only. A colon counts only before any '/', after a letter followed by letters, digits,
 * '.', '+' or '-': "mailto:x" is true, while "a/b:c" and "1a:b" are false.
 */
fun String.hasProtocol(): Boolean {
    var end = length
    while (end > 0 && this[end - 1] <= ' ') {
        end--
    }

    var pos = 0
    while (pos < end && this[pos] <= ' ') {
        pos++
    }
    if (regionMatches(pos, "url:", 0, 4, true)) {
        pos += 4
    }

    if (pos < this.length && this[pos] == '#') {
        return false
    }

    for (i in pos until end) {
        val c = this[i]
        if (c == '/') {
            break
        } else if (c == ':') {
            if (pos == i || !this[pos].isLetter()) {
                break
            } else {
                for (j in pos + 1 until i) {
                    val d = this[j]
                    if (!d.isLetterOrDigit() && d != '.' && d != '+' && d != '-') {
                        return false
                    }
                }
                return true
            }
        }
    }
    return false
}

private val String.protocol: String?
    get() {
        var end = length
        while (end > 0 && this[end - 1] <= ' ') {
            end--
        }

        var pos = 0
        while (pos < end && this[pos] <= ' ') {
            pos++
        }
        if (regionMatches(pos, "url:", 0, 4, true)) {
            pos += 4
        }

        if (pos < this.length && this[pos] == '#') {
            return null
        }

        for (i in pos until end) {
            val c = this[i]
            if (c == '/') {
                break
            } else if (c == ':') {
                if (pos == i || !this[pos].isLetter()) {
                    break
                } else {
                    for (j in pos + 1 until i) {
                        val d = this[j]
                        if (!d.isLetterOrDigit() && d != '.' && d != '+' && d != '-') {
                            return null
                        }
                    }
                    return substring(pos, i)
                }
            }
        }
        return null
    }
