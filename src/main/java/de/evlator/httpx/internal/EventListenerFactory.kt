/*
 * Logs the OkHttp call events of a client and forwards each logged event to an optional delegate
 * factory's listener. A request counts as HttpClient's own only if it carries both a KnownTag and
 * a CallLogTag. Such a request is logged under its task's log tag, with the task id as a prefix.
 * Any other call is logged under HttpClient.otherCallLogTag with the prefix "[-] ".
 */
package de.evlator.httpx.internal

import de.evlator.httpx.HttpClient
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Marks the requests that [HttpClient] issues.
 */
object KnownTag

/**
 * The log tag and task id that a request's call events are logged with.
 */
internal class CallLogTag(val logTag: String, val id: Int)

/**
 * The CallLogTag is stored keyed by its class; create uses it only if the request also has a
 * KnownTag.
 */
fun Request.Builder.attachCallLogTag(callLogTag: String, id: Int): Request.Builder =
    tag(CallLogTag::class.java, CallLogTag(callLogTag, id))

/**
 * Logs the events of each call at VERBOSE (failures at DEBUG): a request of [HttpClient] under its task's call log
 * tag and id, any other call on the shared client under [HttpClient.otherCallLogTag]. Each event is also handed to
 * the listener that [delegate] creates for the call, if any.
 */
class EventListenerFactory(private val delegate: EventListener.Factory?) : EventListener.Factory {

    override fun create(call: Call): EventListener {
        val request = call.request()
        // A request that has a CallLogTag but no KnownTag is treated like a foreign call and
        // logged under the shared tag.
        val callLogTag = request.tag(CallLogTag::class.java)?.takeIf { request.tag(KnownTag::class.java) != null }
        val tag = callLogTag?.logTag ?: HttpClient.otherCallLogTag
        // For example, "[42] " for task id 42, or "[-] " for a call without an id.
        val prefix = "[${callLogTag?.id ?: "-"}] "
        // Without a delegate, EventListener.NONE takes the forwarded calls, so the overrides below
        // need no null checks.
        val delegateListener = delegate?.create(call) ?: EventListener.NONE

        // Only the events overridden here are logged and forwarded; events such as dnsStart or
        // requestHeadersEnd reach neither the log nor the delegate.
        return object : EventListener() {
            override fun callStart(call: Call) {
                logVerbose(HttpClient.logLevel, tag) { "${prefix}callStart ${call.request().method} ${call.request().url}" }
                delegateListener.callStart(call)
            }

            override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
                logVerbose(HttpClient.logLevel, tag) { "${prefix}dnsEnd $domainName $inetAddressList" }
                delegateListener.dnsEnd(call, domainName, inetAddressList)
            }

            override fun secureConnectEnd(call: Call, handshake: Handshake?) {
                logVerbose(HttpClient.logLevel, tag) { "${prefix}secureConnectEnd ${handshake?.tlsVersion} ${handshake?.cipherSuite}" }
                delegateListener.secureConnectEnd(call, handshake)
            }

            override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
                logVerbose(HttpClient.logLevel, tag) { "${prefix}connectEnd $inetSocketAddress $protocol" }
                delegateListener.connectEnd(call, inetSocketAddress, proxy, protocol)
            }

            override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
                // Failures are logged at DEBUG along with their IOException.
                logDebug(HttpClient.logLevel, tag, ioe) { "${prefix}connectFailed $inetSocketAddress" }
                delegateListener.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
            }

            override fun responseHeadersEnd(call: Call, response: Response) {
                logVerbose(HttpClient.logLevel, tag) { "${prefix}responseHeadersEnd ${response.code} ${response.protocol}" }
                delegateListener.responseHeadersEnd(call, response)
            }

            override fun callEnd(call: Call) {
                logVerbose(HttpClient.logLevel, tag) { "${prefix}callEnd" }
                delegateListener.callEnd(call)
            }

            override fun callFailed(call: Call, ioe: IOException) {
                logDebug(HttpClient.logLevel, tag, ioe) { "${prefix}callFailed" }
                delegateListener.callFailed(call, ioe)
            }

            override fun canceled(call: Call) {
                logVerbose(HttpClient.logLevel, tag) { "${prefix}canceled" }
                delegateListener.canceled(call)
            }
        }
    }
}
