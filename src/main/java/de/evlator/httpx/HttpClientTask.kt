/*
 * An abstract HTTP request task that carries one request's configuration (method, body,
 * conditional and authorization headers, retry limits, logging) together with the results of its
 * latest run. Callers set it up while the state is STATE_NONE, or STATE_PREPARING on the task's
 * own thread, and then call execute, which merges the flags and passes the task to HttpClient.
 * Each internal hook (init, prepareClient, prepareRequest, response, process, failureProcess,
 * finish, failure, cancelled) forwards to a protected on* method that subclasses override. The
 * response hook keeps the validators and URL of the previous response, so a later request from the
 * same task sends If-Range instead of the first-request headers. reset clears the run results but
 * keeps the configuration.
 */
package de.evlator.httpx

import android.content.Context
import android.os.Looper

import androidx.annotation.CallSuper

import de.evlator.jsonx.JsonException

import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Future

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

import okhttp3.Call
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

abstract class HttpClientTask {
    /**
     * Source-only marker for ints that hold FLAG_* and PFLAG_* bits; it has no effect at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    private annotation class Flags

    @Retention(AnnotationRetention.SOURCE)
    annotation class State

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    interface Listener {
        open fun onFinish(task: HttpClientTask) { }

        open fun onCancelled(task: HttpClientTask) { }

        open fun onFailure(task: HttpClientTask, errorCode: Int, suggestionCode: Int, exception: Throwable?) { }
    }

    @State
    var state = STATE_NONE
        internal set

    /**
     * Assigned once in init from a counter that is incremented while holding the HttpClient
     * monitor.
     */
    val id: Int
    var looper: Looper? = null
        /**
         * The check allows setting from null, clearing to null, or setting the same instance
         * again; replacing one looper with a different one throws IllegalStateException. The
         * okHttpClient and context setters follow the same rule.
         */
        internal set(value) {
            check(value == null || field == null || field === value)

            field = value
        }

    /**
     * The configuration setters compare this with the current thread, so that changes during
     * STATE_PREPARING are accepted only from that thread.
     */
    internal var thread: Thread? = null
    /**
     * When this is non-null, cancel goes through the future and leaves state unchanged.
     */
    internal var future: Future<*>? = null
    var okHttpCall: Call? = null
        internal set
    var okHttpClient: OkHttpClient? = null
        internal set(value) {
            check(value == null || field == null || field === value)

            field = value
        }

    var logLevel: Int
    var logTag = HttpClient.logTag
        set(value) {
            if (field != value) {
                field = value
                callLogTag = "$field.Call"
            }
        }

    @JvmField var callLogTag: String
    var crashlyticsNonFatalReports: Boolean
    var authorization: String? = null
        set(value) {
            // Locks on the task so the state check and the write cannot interleave with cancel or
            // the other configuration setters. Outside NONE, or PREPARING on the task's thread,
            // check throws IllegalStateException.
            synchronized(this) {
                check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
                field = value
            }
        }

    var eTag: String? = null
        set(value) {
            synchronized(this) {
                check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
                field = value
            }
        }

    var lastModified: String? = null
        set(value) {
            synchronized(this) {
                check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
                field = value
            }
        }

    /**
     * These limits and the log settings are copied from HttpClient in init, so later changes to
     * HttpClient do not reach tasks that already exist.
     */
    var connectTriesMax :Int
    var readTriesMax :Int
    var retryDelay :Long
    var testConnectionUrl: String?
    var lastHttpClientFlags = 0
        internal set
    var lastHttpClientException: Throwable? = null
        internal set
    var lastHttpClientErrorCode = HttpClientErrorCodes.NONE
        internal set
    var lastHttpClientSuggestionCode = 0
        internal set
    var lastExceptionContent: String? = null
    @get:Throws(MalformedURLException::class)
    abstract val url: URL
    var lastRequestUrl: URL? = null
        internal set
    @JvmField var lastRequestUrlStripped: URL? = null
    /**
     * Non-null once a response has been seen; prepareRequest uses this to choose between
     * first-request headers and follow-up headers.
     */
    var lastResponseUrl: URL? = null
        private set
    var lastResponseCode = 0
        private set
    /**
     * Values captured by response from the previous reply, which prepareRequest replays on the
     * next request.
     */
    private var mTmpAuthorization: String? = null
    private var mTmpETag: String? = null
    private var mTmpLastModified: String? = null
    var connectTries = 0
        internal set
    var readTries = 0
        internal set
    @Flags
    @JvmField internal var flags = 0

    @JvmField var requestBody: RequestBody? = null

    @JvmField var listeners: CopyOnWriteArraySet<Listener>? = null

    var context: Context? = null
        internal set(value) {
            check(value == null || field == null || field === value)

            field = value
        }

    /**
     * -1 stands for an unknown size.
     */
    var contentSize = -1L
        internal set
    var contentPosition = 0L
        internal set

    private var mUserData: MutableMap<Any?, Any>? = null

    var userData :Any? = null

    init {
        synchronized(HttpClient) { id = ++HttpClient.ID }

        logLevel = HttpClient.logLevel
        callLogTag = HttpClient.callLogTag
        crashlyticsNonFatalReports = HttpClient.crashlyticsNonFatalReports
        connectTriesMax = HttpClient.connectTriesMax
        readTriesMax = HttpClient.readTriesMax
        retryDelay = HttpClient.retryDelay
        testConnectionUrl = HttpClient.testConnectionUrl
    }

    protected open fun onInit() { }

    fun setAuthorization(user: String, pass: String) {
        // Stricter than the authorization setter: PREPARING is not accepted here, only NONE.
        // Credentials.basic builds the standard "Basic" header value.
        if (state != STATE_NONE) {
            throw IllegalStateException()
        }
        authorization = Credentials.basic(user, pass)
    }

    /**
     * A cancelled future also counts, even though cancel does not change state when a future
     * exists.
     */
    val isCancelled :Boolean get() {
        synchronized(this) { return state == STATE_CANCELLED || future?.isCancelled() ?: false }
    }

    fun head() {
        synchronized(this) {
            check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
            requestBody = null
            // Clears every method bit and FLAG_WANT_RESUME, then sets HEAD. For example flags
            // 0x201 becomes 0x208, keeping FLAG_ALWAYS_PROCESS.
            flags = flags and (FLAG_SPECIAL_METHOD_MASK or FLAG_WANT_RESUME).inv() or FLAG_SPECIAL_METHOD_HEAD
        }
    }

    fun post(requestBody: RequestBody?) {
        synchronized(this) {
            check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
            this.requestBody = requestBody
            flags = flags and (FLAG_SPECIAL_METHOD_MASK or FLAG_WANT_RESUME).inv() or FLAG_SPECIAL_METHOD_POST
        }
    }

    fun post(formData: String?) {
        synchronized(this) {
            check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
            // A null formData leaves the body null but still marks the task as POST.
            requestBody = formData?.toRequestBody("application/x-www-form-urlencoded".toMediaType())
            flags = flags and (FLAG_SPECIAL_METHOD_MASK or FLAG_WANT_RESUME).inv() or FLAG_SPECIAL_METHOD_POST
        }
    }

    fun put(requestBody: RequestBody?) {
        synchronized(this) {
            check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
            this.requestBody = requestBody
            flags = flags and (FLAG_SPECIAL_METHOD_MASK or FLAG_WANT_RESUME).inv() or FLAG_SPECIAL_METHOD_PUT
        }
    }

    protected fun resumable(startPosition: Long = 0) {
        synchronized(this) {
            check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
            // head, post and put clear FLAG_WANT_RESUME, and this refuses to run once a method bit
            // is set, so resuming and special methods exclude each other whichever order they are
            // called in.
            if ((flags and FLAG_SPECIAL_METHOD_MASK) != 0) {
                throw IllegalStateException("Resumable is not mixable with post/put requests.")
            }
            contentPosition = startPosition
            flags = flags and FLAG_WANT_RESUME.inv() or FLAG_WANT_RESUME
        }
    }

    /**
     * Unlike the configuration setters, this has no state check or lock; it writes flags only when
     * the value differs.
     */
    protected var alwaysProcess :Boolean
        get() = (flags and FLAG_ALWAYS_PROCESS) != 0
        set(alwaysProcess) {
            if (alwaysProcess != (flags and FLAG_ALWAYS_PROCESS != 0)) {
                flags = flags and FLAG_ALWAYS_PROCESS.inv() or (if (alwaysProcess) FLAG_ALWAYS_PROCESS else 0)
            }
        }

    var skipGlobalTaskListeners :Boolean
        get() = (flags and FLAG_SKIP_GLOBAL_TASK_LISTENERS) != 0
        set(skip) {
            if (skip != (flags and FLAG_SKIP_GLOBAL_TASK_LISTENERS != 0)) {
                flags = flags and FLAG_SKIP_GLOBAL_TASK_LISTENERS.inv() or (if (skip) FLAG_SKIP_GLOBAL_TASK_LISTENERS else 0)
            }
        }

    /**
     * Calling this again is harmless: it returns early once the task is cancelled or its future is
     * done.
     */
    fun cancel() {
        synchronized(this) {
            if (state == STATE_CANCELLED) {
                return
            }
            val f = future
            if (f != null) {
                if (f.isCancelled() || f.isDone()) {
                    return
                }
                // false means a running thread is not interrupted; the OkHttp call is cancelled
                // instead so a blocked read ends.
                f.cancel(false)
                okHttpCall?.cancel()
            }
            else {
                // With no future, the state itself records the cancellation, and HttpClient is
                // told using the flags of the last run.
                state = STATE_CANCELLED
                okHttpCall?.cancel()
                HttpClient.cancel(this, lastHttpClientFlags)
            }
        }
    }

    /**
     * This runs without the lock. It keeps authorization, eTag, lastModified, requestBody, the
     * method and resume bits, listeners, looper and okHttpClient. Only the run results and the
     * four PFLAG bits are cleared.
     */
    open fun reset() {
        state = STATE_NONE
        context = null
        connectTries = 0
        readTries = 0
        lastHttpClientFlags = 0
        lastHttpClientErrorCode = HttpClientErrorCodes.NONE
        lastHttpClientSuggestionCode = 0
        lastHttpClientException = null
        lastExceptionContent = null
        lastRequestUrl = null
        lastRequestUrlStripped = null
        lastResponseUrl = null
        lastResponseCode = 0
        mTmpAuthorization = null
        mTmpETag = null
        mTmpLastModified = null
        flags = flags and (PFLAG_HAS_SEEN_CONNECTION or PFLAG_HAS_SEEN_DATA or PFLAG_FILESYSTEM_REQUEST or PFLAG_INITIALIZED).inv()
    }

    internal fun init() {
        onInit()
    }

    protected open fun onPrepareRequest(builder: Request.Builder) { }

    @CallSuper internal fun prepareRequest(builder: Request.Builder) {
        if (lastResponseUrl != null) {
            // addHeader returns the builder, so the let yields non-null only when an ETag exists;
            // otherwise Last-Modified is used. A stored ETag therefore wins over Last-Modified.
            if (mTmpETag?.let { builder.addHeader("If-Range", it) } == null) {
                mTmpLastModified?.let { builder.addHeader("If-Range", it) }
            }
            // Replays the Authorization header that the previous request carried, not the
            // authorization field.
            mTmpAuthorization?.let { builder.addHeader("Authorization", it) }
        } else {
            // First request: If-None-Match is appended, while the other two use header, which
            // replaces any existing value.
            this.eTag?.let { builder.addHeader("If-None-Match", it) }
            this.lastModified?.let { builder.header("If-Modified-Since", it) }
            this.authorization?.let { builder.header("Authorization", it) }
        }
        // The subclass hook runs last, so it can override any header set above.
        onPrepareRequest(builder)
    }

    protected open fun onPrepareClient(client: OkHttpClient) :OkHttpClient {
        return client
    }

    @CallSuper internal open fun prepareClient(client: OkHttpClient) :OkHttpClient {
        return onPrepareClient(client)
    }

    protected open fun onResponse(response: Response) { }

    @CallSuper internal open fun response(response: Response) {
        // For filesystem requests the ETag and Authorization from an earlier reply are kept, and
        // the request URL stands in as the response URL.
        if ((flags and PFLAG_FILESYSTEM_REQUEST) == 0) {
            mTmpETag = response.headers["ETag"]
            mTmpAuthorization = response.request.headers["Authorization"]
            lastResponseUrl = response.request.url.toUrl()
        } else {
            lastResponseUrl = lastRequestUrl
        }
        mTmpLastModified = response.headers["Last-Modified"]
        lastResponseCode = response.code
        // Runs after the fields are updated, so onResponse already sees lastResponseCode and
        // lastResponseUrl.
        onResponse(response)
    }

    @Throws(IOException::class, JsonException::class)
    protected abstract fun onProcess(inputStream: InputStream)

    @Throws(IOException::class, JsonException::class)
    @CallSuper internal fun process(inputStream: InputStream) {
        onProcess(inputStream)
    }

    @Throws(IOException::class)
    protected open fun onFailureProcess(inputStream: InputStream) { }

    @Throws(IOException::class)
    @CallSuper internal fun failureProcess(inputStream: InputStream) {
        onFailureProcess(inputStream)
    }

    protected open fun onFinish() { }

    @CallSuper internal open fun finish() {
        onFinish()
    }

    protected open fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) { }

    @CallSuper internal open fun failure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        onFailure(errorCode, suggestionCode, exception)
    }

    protected open fun onCancelled() { }

    @CallSuper internal open fun cancelled() {
        onCancelled()
    }

    fun addListener(listener: Listener) {
        synchronized(this) {
            // The set is created lazily under the lock. CopyOnWriteArraySet ignores duplicates and
            // allows iteration while listeners are added or removed.
            if (listeners == null) {
                listeners = CopyOnWriteArraySet()
            }
            listeners!!.add(listener)
        }
    }

    fun removeListener(listener: Listener) {
        synchronized(this) {
            listeners?.remove(listener)
        }
    }

    // FLAG_CHECK_NETWORK in the given flags adds FLAG_CHECK_NETWORK_REQUESTED for the client; with
    // FLAG_NO_DEFAULTS set the default flags are skipped
    @JvmOverloads fun execute(flags: Int = 0, looper: Looper? = null, context: Context? = null) {
        // Example: passing FLAG_CHECK_NETWORK alone sends FLAG_CHECK_NETWORK_REQUESTED or
        // defaultFlags or FLAG_CHECK_NETWORK. Adding FLAG_NO_DEFAULTS sends the caller's flags
        // without that bit and without defaultFlags.
        HttpClient.execute(this, (if ((flags and HttpClient.FLAG_CHECK_NETWORK) != 0) HttpClient.FLAG_CHECK_NETWORK_REQUESTED else 0) or
                if ((flags and HttpClient.FLAG_NO_DEFAULTS) != 0) flags and HttpClient.FLAG_NO_DEFAULTS.inv() else HttpClient.defaultFlags or flags,
                looper, context)
    }

    val isTimeHost :Boolean get() {
        // Needs FLAG_TAKE_TIME from the last run; it checks the response host and falls back to
        // the request host when no response was seen.
        return ((lastHttpClientFlags and HttpClient.FLAG_TAKE_TIME) != 0) &&
                (lastResponseUrl ?: lastRequestUrl)?.let { HttpClient.isTimeHost(it.host) } == true
    }

    fun getUserData(key: Any?): Any? {
        return mUserData?.get(key)
    }

    fun setUserData(key: Any?, value: Any?) {
        // A null value removes the key, and removing never creates the map. This map is separate
        // from the userData property.
        if (value == null) {
            mUserData?.remove(key)
        }
        else {
            val data = mUserData ?: run {
                val data = mutableMapOf<Any?, Any>()
                mUserData = data
                data
            }
            data[key] = value
        }
    }

    companion object {
        const val STATE_NONE = 0
        const val STATE_PREPARING = 1
        const val STATE_EXECUTING = 2
        const val STATE_PROCESSING = 3
        const val STATE_CANCELLED = 4
        const val STATE_FINISHING = 5
        const val STATE_DONE = 6
        const val STATE_ERROR = 7

        /**
         * FLAG_* and PFLAG_* share the single flags int, so every value here is a distinct bit,
         * from 0x1 through 0x200.
         */
        const val FLAG_WANT_RESUME = 0x000000001
        const val FLAG_SPECIAL_METHOD_POST = 0x000000002
        const val FLAG_SPECIAL_METHOD_PUT = 0x000000004
        const val FLAG_SPECIAL_METHOD_HEAD = 0x000000008
        const val FLAG_SPECIAL_METHOD_MASK = FLAG_SPECIAL_METHOD_POST or
                FLAG_SPECIAL_METHOD_PUT or FLAG_SPECIAL_METHOD_HEAD
        const val FLAG_ALWAYS_PROCESS = 0x000000200
        const val FLAG_SKIP_GLOBAL_TASK_LISTENERS = 0x000000010

        /**
         * Internal bits; reset clears all four.
         */
        const val PFLAG_HAS_SEEN_CONNECTION = 0x000000020
        const val PFLAG_HAS_SEEN_DATA = 0x000000040
        const val PFLAG_FILESYSTEM_REQUEST = 0x000000080
        const val PFLAG_INITIALIZED = 0x000000100
    }
}
