/*
 * Runs HttpClientTask requests through a shared OkHttp client and reports each outcome to the task
 * and its listeners. execute() checks the task's state and either runs executeTask() on the
 * calling thread or, with FLAG_FORK, submits it to the OkHttp dispatcher's executor. executeTask()
 * builds the Request from the task's URL, flags and hooks, runs the call, and passes the response
 * to executeTaskProcess() or the exception to executeTaskFailure(). Those two return 0 (done), 1
 * (run again) or 2 (run again after the retry delay), which the synchronous loop or, for forked
 * calls, CallbackBridge acts on. finish(), error() and cancel() deliver results, and with
 * FLAG_FORK they re-post themselves through a per-Looper Handler so callbacks run on the task's
 * looper thread. Process-wide state includes the client, logging settings, global listeners,
 * registered time hosts and a server clock derived from response Date headers.
 */
package de.evlator.httpx

import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Log.DEBUG
import android.util.Log.VERBOSE
import android.util.Log.WARN
import androidx.annotation.IntDef
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.annotation.RawRes
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.evlator.httpx.internal.EventListenerFactory
import de.evlator.httpx.internal.KnownTag
import de.evlator.httpx.internal.attachCallLogTag
import de.evlator.httpx.internal.logError
import de.evlator.httpx.internal.logWarning
import de.evlator.httpx.internal.stackTraceString
import de.evlator.net.NetworkStatusTracker
import de.evlator.net.isLocalhost
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.Security
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.CertificateRevokedException
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.annotation.AnnotationRetention
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import org.conscrypt.Conscrypt

/**
 * Singleton holding process-wide settings shared by every task and thread. The object itself is
 * the lock for task ids, pathToTime, the server-clock update, the time-host array and creation of
 * the global listener set.
 */
object HttpClient {

    /**
     * Base tag for library-level logs. The setter recomputes callLogTag and otherCallLogTag only
     * when the value changes, so the derived tags always carry the current base; for example,
     * setting "Net" yields "Net.Call" and "Net.Other.Call".
     */
    @JvmStatic
    public var logTag: String = "HCv3"
        set(value) {
            if (field != value) {
                field = value
                callLogTag = "$value.Call"
                otherCallLogTag = "$value.Other.Call"
            }
        }

    /**
     * Initialised from logTag's initial value, which depends on logTag being declared above,
     * because object properties initialise in textual order.
     */
    @JvmField
    internal var callLogTag: String = logTag + ".Call"

    @JvmField
    internal var otherCallLogTag: String = logTag + ".Other.Call"

    /**
     * Minimum android.util.Log priority the library writes at. Several checks lower the effective
     * level when Log.isLoggable reports the tag loggable at a more verbose priority, so either
     * setting turns output on.
     */
    @JvmStatic
    public var logLevel: Int = Log.WARN

    @JvmStatic
    public var userAgent: String? = "HCv3/0.7.6 okhttp/4.11.0"
        set(value) {
            // The effective level is VERBOSE if logLevel already is VERBOSE or the tag is loggable
            // at VERBOSE; otherwise it is logLevel, which then suppresses the line.
            val level = if (logLevel > VERBOSE && Log.isLoggable(logTag, VERBOSE)) VERBOSE else logLevel
            if (level <= VERBOSE) {
                Log.println(VERBOSE, logTag, "[-] user-agent: $value")
            }

            // The value is stored after logging. Null is allowed, and executeTask then sets no
            // User-Agent header.
            field = value
        }

    @JvmStatic
    public val additionalHeaders: MutableMap<String, String> = mutableMapOf()

    // install conscrypt as preferred security provider, if available
    init {
        // Runs on first access to the object, after logTag and logLevel above are initialised,
        // because logProviderWarning reads them; the block must stay below those declarations. The
        // outer try catches the class-resolution errors raised when Conscrypt is absent, and the
        // inner one catches failures during installation.
        try {
            val builder = Conscrypt.newProviderBuilder()
            try {
                // insertProviderAt returns the position used, or -1 when a provider of that name
                // is already installed. Only a fresh insert at position 1 swaps the default socket
                // factories and SSLContext, so an already installed Conscrypt leaves the defaults
                // as they are.
                if (Security.insertProviderAt(builder.build(), 1) == 1) {
                    Security.setProperty("ssl.SocketFactory.provider", "org.conscrypt.OpenSSLSocketFactoryImpl")
                    Security.setProperty("ssl.ServerSocketFactory.provider", "org.conscrypt.OpenSSLServerSocketFactoryImpl")
                    // The default SSLContext is obtained again after the insert so provider lookup
                    // sees the new position-1 provider; HttpsURLConnection then takes its socket
                    // factory from it.
                    SSLContext.setDefault(SSLContext.getInstance("Default"))
                    HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().socketFactory)
                }
            }
            catch (error: Throwable) {
                logProviderWarning(error, "failed to install SSL provider")
            }
        }
        catch (error: Throwable) {
            if (error is NoClassDefFoundError || error is ClassNotFoundException) {
                logProviderWarning(error, "Failed resolution of: Lorg/conscrypt/Conscrypt;")
            }
            else {
                logProviderWarning(error, "failed to install SSL provider")
            }
        }
    }

    /**
     * Shared client with synchronized access. executeTask reads it once per invocation, so
     * replacing it, as setAdditionalCAs does, affects later runs and not a run already in its
     * retry loop. The 15-second connect, read and write limits apply per operation; a callTimeout
     * of 0 means the whole call has no limit.
     */
    @JvmStatic
    @get:Synchronized
    @set:Synchronized
    public var okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15_000L, TimeUnit.MILLISECONDS)
        .readTimeout(15_000L, TimeUnit.MILLISECONDS)
        .writeTimeout(15_000L, TimeUnit.MILLISECONDS)
        .callTimeout(0L, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor(de.evlator.httpx.internal.Interceptor())
        .eventListenerFactory(EventListenerFactory(null))
        .build()

    /**
     * Global retry settings. The retry decisions below read task.connectTriesMax,
     * task.readTriesMax and task.retryDelay from the task, not these fields directly.
     */
    @JvmStatic
    public var connectTriesMax: Int = 3

    @JvmStatic
    public var readTriesMax: Int = 3

    @JvmStatic
    public var retryDelay: Long = 2_000L

    /**
     * Only FLAG_TAKE_TIME, FLAG_REVALIDATE_CACHE, FLAG_NO_CACHE, FLAG_TEST_CONNECTION and
     * FLAG_CHECK_NETWORK (mask 62) are kept, and any other bit is dropped with a warning. Example:
     * 129 (FLAG_FORK or FLAG_NO_DEFAULTS) stores 0 and warns; 34 stores 34 without a warning.
     */
    @HttpClientFlags
    @JvmStatic
    public var defaultFlags: Int = 0
        set(@HttpClientFlags value) {
            val newValue = value and (FLAG_TAKE_TIME or FLAG_REVALIDATE_CACHE or FLAG_NO_CACHE or FLAG_TEST_CONNECTION or FLAG_CHECK_NETWORK)
            if (value != newValue) {
                val level = if (logLevel > WARN && Log.isLoggable(logTag, WARN)) WARN else logLevel
                if (level <= WARN) {
                    Log.println(WARN, logTag, "default flags")
                }
            }

            field = newValue
        }

    /**
     * File that keeps the server clock across process restarts as "serverTime:wallClock" in
     * milliseconds, the format updateServerTime writes. Setting a new path restores the clock from
     * it if the content matches; assigning the same path again does nothing.
     */
    @JvmStatic
    public var pathToTime: File? = null
        set(value) {
            synchronized(this) {
                if (field != value) {
                    // Null clears the path. An existing regular file is kept and restored from if
                    // it is under 40 bytes and well formed. A path that does not exist yet is kept
                    // so updateServerTime can create it. Anything else that exists, such as a
                    // directory, is rejected and stored as null.
                    field = if (value == null)
                        value
                    else if (value.isFile) {
                        if (value.length() < 40L) {
                            try {
                                value.readText()
                                    .also { content ->
                                        if (content.matches(Regex("^[1-9]\\d*:[1-9]\\d*$"))) {
                                            content.split(':')
                                                .also { parts ->
                                                    serverTime = parts[0].toLong() + System.currentTimeMillis() - parts[1].toLong()
                                                    mServerTimeRealClock = SystemClock.elapsedRealtime()
                                                }
                                        }
                                    }
                            }
                            catch (ex: Throwable) {
                                // Read failures are printed and ignored; the path is still kept.
                                ex.printStackTrace()
                            }
                        }

                        value
                    } else if (!value.exists())
                        value
                    else
                        null
                }
            }
        }

    /**
     * Source-only annotation that limits flag parameters to the values below. Each value is a
     * distinct bit, so flags combine with or.
     */
    @IntDef(
        FLAG_FORK,
        FLAG_TAKE_TIME,
        FLAG_REVALIDATE_CACHE,
        FLAG_NO_CACHE,
        FLAG_TEST_CONNECTION,
        FLAG_CHECK_NETWORK,
        FLAG_CHECK_NETWORK_REQUESTED,
        FLAG_NO_DEFAULTS)
    @Retention(AnnotationRetention.SOURCE)
    public annotation class HttpClientFlags

    /**
     * Runs the call asynchronously on the OkHttp dispatcher's executor and routes finish, error
     * and cancel to the task's looper thread. Without it, execute() must not be called on the main
     * thread.
     */
    public const val FLAG_FORK: Int = 1

    /**
     * Updates the server clock from the response Date header, even for hosts not registered
     * through registerTimeHost.
     */
    public const val FLAG_TAKE_TIME: Int = 2

    /**
     * Sends Cache-Control: max-age=0. FLAG_NO_CACHE takes precedence when both are set.
     */
    public const val FLAG_REVALIDATE_CACHE: Int = 4

    /**
     * Sends Cache-Control: no-cache.
     */
    public const val FLAG_NO_CACHE: Int = 8

    /**
     * On an error code that HttpClientErrorCodes.qualifiesForTestConnection accepts, error() runs
     * a HttpClientTestConnectionTask instead of reporting the failure directly.
     */
    public const val FLAG_TEST_CONNECTION: Int = 16

    /**
     * Controls the second argument passed to NetworkStatusTracker.connectionStatus, which is true
     * when this bit is clear.
     */
    public const val FLAG_CHECK_NETWORK: Int = 32

    /**
     * Used only to warn when a network check is requested but the task has no context.
     */
    public const val FLAG_CHECK_NETWORK_REQUESTED: Int = 64

    public const val FLAG_NO_DEFAULTS: Int = 128

    /**
     * Last id handed out. generateTaskId pre-increments it under the object lock, so the first id
     * is 1 and concurrent callers get distinct values.
     */
    @JvmField
    public var ID: Int = 0

    internal fun generateTaskId(): Int = synchronized(this) { ++ID }

    /**
     * Server clock estimate in milliseconds, or 0 while unknown. The stored field holds the server
     * time at the moment mServerTimeRealClock was taken. The getter advances it by the
     * elapsedRealtime() since then, a monotonic clock that changes to the device's wall clock do
     * not affect.
     */
    @JvmStatic
    public var serverTime: Long = 0L
        @Synchronized get() {
            val result = field
            return if (result > 0L) result + SystemClock.elapsedRealtime() - mServerTimeRealClock else 0L
        }
        private set

    /**
     * elapsedRealtime() anchor paired with the stored serverTime; it is always written together
     * with it.
     */
    private var mServerTimeRealClock = 0L

    /**
     * Created by the first addGlobalTaskListener call. Because the set is copy-on-write, finish,
     * error and cancel iterate a snapshot, and a listener may add or remove listeners inside a
     * callback. A listener added twice is kept once.
     */
    private var mGlobalTaskListeners: CopyOnWriteArraySet<HttpClientTask.Listener>? = null

    /**
     * Hash codes of registered time hosts, kept sorted ascending for binarySearch; null until the
     * first registration.
     */
    private var mTimeHosts: IntArray? = null

    @JvmStatic
    public var testConnectionUrl: String? = "http://connectivitycheck.gstatic.com/generate_204"

    @JvmStatic
    public var crashlyticsNonFatalReports: Boolean = false

    /**
     * When true, executeTask passes each URL through Interceptor.interceptFilesystemUrl and treats
     * a changed URL as a filesystem request.
     */
    @JvmStatic
    public var allowFilesystemUrl: Boolean = false

    // logs a failed provider installation, with stack trace if debug logging is enabled
    private fun logProviderWarning(error: Throwable, fallback: String) {
        var level = logLevel
        // When logLevel is above WARN, the message is still written if the tag is loggable at
        // WARN; otherwise the method returns without logging.
        if (level > WARN) {
            if (!Log.isLoggable(logTag, WARN)) {
                return
            }

            level = WARN
        }

        val message = error.message ?: fallback
        // The stack trace is appended only at DEBUG verbosity, reached through logLevel or through
        // Log.isLoggable.
        if (level <= DEBUG || Log.isLoggable(logTag, DEBUG)) {
            Log.println(WARN, logTag, message + "\n" + error.stackTraceString)
        }
        else {
            Log.println(WARN, logTag, message)
        }
    }

    @JvmStatic
    public fun appendUserAgent(@NonNull userAgent: String) {
        // Blank input is ignored. The trimmed part is appended after a space through the userAgent
        // setter, so the result is logged at VERBOSE; a null userAgent is first replaced by a
        // fixed okhttp prefix. Example: "App/1" plus " Ext/2 " gives "App/1 Ext/2".
        userAgent.takeUnless { it.isBlank() }
            ?.also { ua ->
                this.userAgent = (this.userAgent ?: "okhttp/4.11.0") + " " + ua.trim()
            }
    }

    @JvmStatic
    public fun setAdditionalCAs(
        @NonNull context: Context,
        @RawRes rawRes: Int
    ) {
        // A resource id of 0 cannot name a raw resource, so it is rejected with a warning before
        // any I/O.
        if (rawRes == 0) {
            val level = if (logLevel > WARN && Log.isLoggable(logTag, WARN)) WARN else logLevel
            if (level <= WARN) {
                Log.println(WARN, logTag, "additional ca's raw resource is 0")
            }

            return
        }

        val caContainer = try {
            // use closes the stream. Any resource or parse failure is logged and leaves the
            // current client unchanged.
            context.resources.openRawResource(rawRes)
                .use {
                    CertificateFactory.getInstance("X.509").generateCertificates(it)
                }
        }
        catch (error: Throwable) {
            logError(logLevel, logTag, error)
            return
        }

        try {
            if (caContainer == null || caContainer.isEmpty()) {
                return
            }

            // A fresh key store, loaded with null so it starts empty, receives the bundled
            // certificates under the aliases ca-0, ca-1 and so on.
            val trustedStore = KeyStore.getInstance(KeyStore.getDefaultType())
            trustedStore.load(null, null)
            caContainer.forEachIndexed { index, certificate ->
                trustedStore.setCertificateEntry("ca-$index", certificate)
            }

            try {
                // System CAs are copied in so the new trust manager accepts both the bundled CAs
                // and the device's. Aliases already present are skipped, and a failing alias is
                // logged without stopping the rest. If AndroidCAStore cannot be loaded, only the
                // bundled CAs end up trusted.
                KeyStore.getInstance("AndroidCAStore")
                    ?.also { androidCAStore ->
                        androidCAStore.load(null, null)

                        for (alias in androidCAStore.aliases()) {
                            try {
                                if (!trustedStore.containsAlias(alias)) {
                                    androidCAStore.getCertificate(alias)
                                        ?.also { certificate ->
                                            trustedStore.setCertificateEntry(alias, certificate)
                                        }
                                }
                            }
                            catch (error: Throwable) {
                                logError(logLevel, logTag, error)
                            }
                        }
                    }
            }
            catch (error: Throwable) {
                logError(logLevel, logTag, error)
            }

            val trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustFactory.init(trustedStore)
            val trustManagers = trustFactory.trustManagers
            // The SSL setup goes ahead only when the first trust manager is an X509TrustManager,
            // because OkHttp's sslSocketFactory needs one next to the factory; otherwise nothing
            // changes.
            if (trustManagers.getOrNull(0) is X509TrustManager) {
                val sslContext = SSLContext.getInstance("TLSv1.3")
                sslContext.init(null, trustManagers, null)
                sslContext.createSSLEngine()
                // Both the JVM-wide defaults and the shared client are replaced. newBuilder keeps
                // the existing timeouts, interceptor and listener factory, and calls already in
                // flight keep the client they started with.
                SSLContext.setDefault(sslContext)
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)

                okHttpClient = okHttpClient.newBuilder()
                    .sslSocketFactory(sslContext.socketFactory, trustManagers[0] as X509TrustManager)
                    .build()
            }
        }
        catch (error: Throwable) {
            logError(logLevel, logTag, error)
        }
    }

    /**
     * Whole seconds, truncated toward zero; 0 while the clock is unknown.
     */
    @JvmStatic
    public val serverTimeInt: Int
        get() = (serverTime / 1_000).toInt()

    @JvmStatic
    public fun addGlobalTaskListener(@NonNull listener: HttpClientTask.Listener) {
        // The lock guards only the lazy creation; the add itself relies on the set being
        // thread-safe.
        synchronized(this) {
            mGlobalTaskListeners
                ?: CopyOnWriteArraySet<HttpClientTask.Listener>().also { mGlobalTaskListeners = it }
        }
            .add(listener)
    }

    @JvmStatic
    public fun removeGlobalTaskListener(@NonNull listener: HttpClientTask.Listener) {
        // Does nothing if no listener was ever added.
        mGlobalTaskListeners?.remove(listener)
    }

    /**
     * One Handler per Looper, created on demand by rescheduleTask, finish, error and cancel. Every
     * access is inside synchronized(mHandlers).
     */
    private val mHandlers = WeakHashMap<Looper, Handler>()

    /**
     * Entry point for running a task. Under the task lock it moves the task to STATE_PREPARING,
     * records context, looper and flags for later re-posts, and then runs executeTask either
     * inline or on the OkHttp executor.
     */
    @JvmStatic
    internal fun execute(@NonNull task: HttpClientTask, @HttpClientFlags flags: Int, @Nullable looper: Looper?, @Nullable context: Context?) {
        val asynchronous = synchronized(task) {
            // A task can be executed only from its initial STATE_NONE, and check throws
            // IllegalStateException otherwise. Without FLAG_FORK the request runs on the calling
            // thread, so require rejects the main thread with IllegalArgumentException.
            check(task.state == HttpClientTask.STATE_NONE)

            (flags and FLAG_FORK != 0).also { asynchronous ->
                require(asynchronous || Looper.getMainLooper().thread != Thread.currentThread())

                task.state = HttpClientTask.STATE_PREPARING
            }
        }

        if (context != null) {
            // Initialises NetworkStatusTracker before any network check can use it. With a null
            // context the tracker is not initialised here.
            NetworkStatusTracker.initialize(context)
        }

        task.context = context
        // The looper falls back to the main looper; finish, error and cancel post to it when
        // FLAG_FORK is set.
        task.looper = looper ?: Looper.getMainLooper()
        // Stored so Handler messages can re-run the task or deliver results with the same flags.
        task.lastHttpClientFlags = flags

        val level = task.logLevel
        val logTag = task.logTag
        // Lowers the task's log level to the most verbose priority the tag is loggable at, below
        // its current level. Example: task level WARN and a tag loggable at DEBUG but not VERBOSE:
        // VERBOSE fails, DEBUG matches, so the level becomes DEBUG. If nothing matches, the level
        // stays.
        for (priority in VERBOSE until level) {
            if (Log.isLoggable(logTag, priority)) {
                task.logLevel = priority
                break
            }
        }

        if (asynchronous) {
            // The task lock is held until future is assigned. The submitted block synchronizes on
            // the same task first, so even if it starts at once it sees the assigned future and
            // not null.
            synchronized(task) {
                var future: Future<*>? = null

                future = okHttpClient.dispatcher.executorService
                    .submit {
                        val submitted = synchronized(task) {
                            future
                                ?.takeIf { !task.isCancelled && !it.isCancelled }
                                ?.also { task.future = it }
                                ?: return@submit
                        }

                        try {
                            executeTask(task, flags)
                        }
                        finally {
                            // task.future is cleared after the run. If the future was cancelled in
                            // the meantime, task.cancel() is called so the cancellation reaches
                            // the task.
                            synchronized(task) {
                                task.future = null
                                if (submitted.isCancelled) {
                                    task.cancel()
                                }
                            }
                        }
                    }
            }
        }
        else {
            // Synchronous path on the calling thread, which the require above keeps off the main
            // thread.
            executeTask(task, flags)
        }
    }

    /**
     * Runs the task until an outcome is delivered. Each pass rebuilds the request from scratch,
     * and task fields such as connectTries, readTries, contentPosition and contentSize carry state
     * between passes.
     */
    private fun executeTask(@NonNull task: HttpClientTask, @HttpClientFlags flags: Int) {
        // The client is read once per executeTask invocation. Each forked retry calls executeTask
        // again and so reads it anew.
        val okHttpClient = try {
            this.okHttpClient
        }
        catch (error: Throwable) {
            logError(task, error)
            error(task, flags, HttpClientErrorCodes.PREPARE_CLIENT_INSTANCE, 1, error)
            return
        }

        // 0 = done, 1 = run again, 2 = run again after the retry delay
        var result = 1
        // A cancel check at the start of every pass ends the loop silently; cancel() is not called
        // from here.
        while (result != 0) {
            // initialize task state and check cancelations
            synchronized(task) {
                if (task.isCancelled) {
                    // task got cancelled
                    return
                }

                task.state = HttpClientTask.STATE_PREPARING
            }

            // initialize task
            if (task.flags and HttpClientTask.PFLAG_INITIALIZED == 0) {
                synchronized(task) {
                    // task.thread holds the running thread only while init() runs, and the finally
                    // block clears it even when init() throws.
                    task.thread = Thread.currentThread()
                }

                try {
                    task.init()
                }
                catch (error: Throwable) {
                    logError(task, error)
                    // Init failures end the run with suggestion code 1, as do the other
                    // preparation failures below.
                    error(task, flags, HttpClientErrorCodes.PREPARE_TASK_INIT, 1, error)
                    return
                }
                finally {
                    synchronized(task) {
                        task.thread = null
                    }
                }

                // PFLAG_INITIALIZED records that init() ran, so loop runs and rescheduled runs do
                // not initialise the task again.
                task.flags = task.flags or HttpClientTask.PFLAG_INITIALIZED

                // A cancel during init() stops the run before any URL work.
                synchronized(task) {
                    if (task.isCancelled) {
                        // task got cancelled
                        return
                    }
                }
            }

            val url = try {
                // task.url may throw. Malformed URLs and other failures map to separate error
                // codes.
                task.url
            }
            catch (error: MalformedURLException) {
                logError(task, error)
                error(task, flags, HttpClientErrorCodes.PREPARE_URL, 1, error)
                return
            }
            catch (error: Throwable) {
                logError(task, error)
                error(task, flags, HttpClientErrorCodes.PREPARE_URL_UNEXPECTED, 1, error)
                return
            }

            var newUrl = url.stripDefaultPort()
            // lastRequestUrl records the URL before filesystem mapping and credential removal. The
            // debug log prefers lastRequestUrlStripped when it is set.
            task.lastRequestUrl = newUrl

            if (allowFilesystemUrl) {
                newUrl = de.evlator.httpx.internal.Interceptor.interceptFilesystemUrl(newUrl)
                // A changed URL means the request is served from the filesystem.
                // PFLAG_FILESYSTEM_REQUEST then skips the network check and makes the log show
                // PROTOCOL=file.
                if (task.lastRequestUrl != newUrl) {
                    // served from the filesystem
                    task.flags = task.flags or HttpClientTask.PFLAG_FILESYSTEM_REQUEST
                }
            }

            // User info is read after filesystem mapping, from the URL that will actually be
            // requested. A blank value counts as absent.
            val userInfoString: String? = newUrl.userInfo
                .takeUnless { it.isNullOrBlank() }

            if (userInfoString != null) {
                try {
                    newUrl =
                        URL(
                            newUrl.protocol,
                            newUrl.host,
                            newUrl.port,
                            (newUrl.path ?: "") + (newUrl.query?.let { "?$it" } ?: "") + (newUrl.ref?.let { "#$it" } ?: "")
                        )

                    // Set only when credentials were removed, so logs then show the URL without
                    // them.
                    task.lastRequestUrlStripped = newUrl
                }
                catch (error: MalformedURLException) {
                    logError(task, error)
                    error(task, flags, HttpClientErrorCodes.PREPARE_URL_EXTRACT_AUTH, 1, error)
                    return
                }
                catch (error: Throwable) {
                    logError(task, error)
                    error(task, flags, HttpClientErrorCodes.PREPARE_URL_EXTRACT_AUTH_UNEXPECTED, 1, error)
                    return
                }
            }

            if (task.logLevel <= DEBUG) {
                // task method flags: 2 = POST, 4 = PUT, 8 = HEAD
                val type =
                    if (task.flags and HttpClientTask.FLAG_SPECIAL_METHOD_MASK != 0)
                        if (task.flags and HttpClientTask.FLAG_SPECIAL_METHOD_POST != 0)
                            "POST"
                        else if (task.flags and HttpClientTask.FLAG_SPECIAL_METHOD_PUT != 0)
                            "PUT"
                        else if (task.flags and HttpClientTask.FLAG_SPECIAL_METHOD_HEAD != 0)
                            "HEAD"
                        else
                            "ERR"
                    else
                        "GET"

                Log.println(DEBUG, task.logTag, "[${task.id}] $type ${task.lastRequestUrlStripped ?: task.lastRequestUrl}")
            }

            // check for network
            if (task.flags and HttpClientTask.PFLAG_FILESYSTEM_REQUEST == 0) {
                if (!newUrl.host.isLocalhost()) {
                    task.context
                        .also { context ->
                            if (flags and FLAG_CHECK_NETWORK_REQUESTED != 0 && context == null && task.logLevel <= WARN) {
                                Log.println(WARN, task.logTag, "[${task.id}] missing context for network check")
                            }

                            // On NOT_CONNECTED the request fails with 68 without being sent. Local
                            // hosts and filesystem-served URLs skip this check.
                            if (NetworkStatusTracker.connectionStatus(context, flags and FLAG_CHECK_NETWORK == 0) == NetworkStatusTracker.NOT_CONNECTED) {
                                if (task.logLevel <= DEBUG) {
                                    Log.println(DEBUG, task.logTag, "[${task.id}] network not connected")
                                }

                                error(task, flags, HttpClientErrorCodes.PREPARE_NETWORK_NONE_AVAILABLE, 2)
                                return
                            }
                        }
                }
            }

            val builder = try {
                Request.Builder()
            }
            catch (error: Throwable) {
                logError(task, error)
                error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER, 1, error)
                return
            }

            try {
                // Request.Builder.url throws IllegalArgumentException for URLs OkHttp cannot
                // handle, and that case gets its own error code.
                builder.url(newUrl)
            }
            catch (error: NullPointerException) {
                logError(task, error)
                error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_URL_NULL, 1, error)
                return
            }
            catch (error: IllegalArgumentException) {
                logError(task, error)
                error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_URL_ILLEGAL, 1, error)
                return
            }
            catch (error: Throwable) {
                logError(task, error)
                error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_URL_UNEXPECTED, 1, error)
                return
            }

            if (userInfoString != null) {
                try {
                    // Credentials go into a Basic Authorization header, built from the raw
                    // user-info text encoded as UTF-8 and then Base64 without line breaks.
                    // Example: user info a:b gives Basic YTpi.
                    builder.header("Authorization", "Basic ${Base64.encodeToString(userInfoString.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)}")
                }
                catch (error: Throwable) {
                    logError(task, error)
                    error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_HEADER_AUTHORIZATION, 1, error)
                    return
                }
            }

            if (task.flags and HttpClientTask.FLAG_SPECIAL_METHOD_MASK != 0) {
                // POST and PUT without a task body send the shared zero-length body. The identity
                // check in each catch picks the _EMPTY error code for that case.
                val requestBody = task.requestBody ?: mEmptyRequestBody

                if (task.flags and HttpClientTask.FLAG_SPECIAL_METHOD_POST != 0) {
                    try {
                        builder.post(requestBody)
                    }
                    catch (error: Throwable) {
                        logError(task, error)
                        error(task, flags, if (requestBody === mEmptyRequestBody) HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_POST_EMPTY else HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_POST, 1, error)
                        return
                    }
                }
                else if (task.flags and HttpClientTask.FLAG_SPECIAL_METHOD_PUT != 0) {
                    if (task.logLevel <= DEBUG) {
                        // contentLength() returns -1 when the size is unknown.
                        requestBody.contentLength()
                            .also { contentLength ->
                                if (contentLength == -1L) {
                                    Log.println(DEBUG, task.logTag, "[${task.id}] SIZE undetermined")
                                }
                                else {
                                    Log.println(DEBUG, task.logTag, "[${task.id}] SIZE $contentLength bytes")
                                }
                            }
                    }

                    try {
                        builder.put(requestBody)
                    }
                    catch (error: Throwable) {
                        logError(task, error)
                        error(task, flags, if (requestBody === mEmptyRequestBody) HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_PUT_EMPTY else HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_PUT, 1, error)
                        return
                    }
                }
                else if (task.flags and HttpClientTask.FLAG_SPECIAL_METHOD_HEAD != 0) {
                    try {
                        builder.head()
                    }
                    catch (error: Throwable) {
                        logError(task, error)
                        error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_HEAD, 1, error)
                        return
                    }
                }
                else {
                    // The method mask is set but none of POST, PUT or HEAD is, so no request can
                    // be built; the error carries no exception.
                    error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_POST_PUT_ELSE, 1)
                    return
                }
            }
            else if (task.flags and HttpClientTask.FLAG_WANT_RESUME != 0) {
                // download task
                if (task.contentPosition > 0L) {
                    // With contentPosition 0 a download is a plain GET. When resuming with an
                    // unknown total size, a HEAD request goes first: executeTaskProcess stores the
                    // length from its 200 response and returns 1, so the next pass builds the
                    // request again with that size and sends the ranged GET.
                    if (task.contentSize == -1L) {
                        try {
                            builder.head()
                        }
                        catch (error: Throwable) {
                            logError(task, error)
                            error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_RESUME_HEAD, 1, error)
                            return
                        }
                    }
                    else {
                        try {
                            // Resumes from the stored byte count; for example, contentPosition
                            // 5000 sends Range: bytes=5000-.
                            builder.addHeader("Range", "bytes=${task.contentPosition}-")
                        }
                        catch (error: Throwable) {
                            logError(task, error)
                            error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_RESUME_RANGE, 1, error)
                            return
                        }
                    }
                }
            }

            // A null or blank userAgent sends no User-Agent header from here.
            userAgent
                ?.takeUnless { it.isBlank() }
                ?.also { userAgent ->
                    try {
                        builder.header("User-Agent", userAgent)
                    }
                    catch (error: Throwable) {
                        logError(task, error)
                        error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_USER_AGENT, 1, error)
                        return
                    }
                }

            // header() replaces any existing value, and FLAG_NO_CACHE wins when both cache flags
            // are set. Both headers are set before prepareRequest, so a task can still change
            // them.
            if (flags and FLAG_NO_CACHE != 0)
                builder.header("Cache-Control", "no-cache")
            else if (flags and FLAG_REVALIDATE_CACHE != 0)
                builder.header("Cache-Control", "max-age=0")

            // The task is attached as a typed tag, so code that holds only the Request or Call can
            // look it up.
            builder.tag(HttpClientTask::class.java, task)

            val client = try {
                // prepareClient receives the shared client and may return a different one; the
                // returned client runs the call.
                task.prepareClient(okHttpClient)
            }
            catch (error: Throwable) {
                logError(task, error)
                error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_TASK_CLIENT_PREPARE, 1, error)
                return
            }

            try {
                // prepareRequest runs after all default headers and method settings, so its
                // changes override them.
                task.prepareRequest(builder)
            }
            catch (error: Throwable) {
                logError(task, error)
                error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_TASK_REQUEST_PREPARE, 1, error)
                return
            }

            // The KnownTag tag and the call log tag are attached after prepareRequest, so they are
            // present on every built request.
            builder.tag(KnownTag::class.java, KnownTag).attachCallLogTag(task.callLogTag, task.id)

            val call = try {
                client.newCall(builder.build())
            }
            catch (error: Throwable) {
                logError(task, error)
                error(task, flags, HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_BUILD, 1, error)
                return
            }

            if (task.logLevel <= DEBUG) {
                // Request details are logged only at DEBUG. When a content-encoding header is set,
                // the body details are skipped.
                call.request().headers["content-encoding"]
                    ?.also { value ->
                        Log.println(DEBUG, task.logTag, "[${task.id}] ENCODING $value")
                    }
                ?: run {
                    task.requestBody
                        ?.also { requestBody ->
                            requestBody.contentType()
                                ?.also { type ->
                                    Log.println(DEBUG, task.logTag, "[${task.id}] TYPE $type")

                                    // The body is written into a log buffer only when it can be
                                    // written again, because a one-shot body would be used up
                                    // before the real request. Only form and JSON bodies are
                                    // printed, and only at VERBOSE.
                                    if (task.logLevel <= VERBOSE && !requestBody.isOneShot() && type.type == "application" && (type.subtype == "x-www-form-urlencoded" || type.subtype == "json")) {
                                        val buffer = Buffer()
                                        requestBody.writeTo(buffer)
                                        Log.println(VERBOSE, task.logTag, "[${task.id}] DATA ${buffer.readUtf8()}")
                                    }
                                }

                            requestBody.contentLength()
                                .also { contentLength ->
                                    if (contentLength == -1L) {
                                        Log.println(DEBUG, task.logTag, "[${task.id}] SIZE undetermined")
                                    }
                                    else {
                                        Log.println(DEBUG, task.logTag, "[${task.id}] SIZE $contentLength bytes")
                                    }
                                }
                        }
                }
            }

            // check states
            synchronized(task) {
                if (task.isCancelled) {
                    // task got cancelled
                    return
                }

                // STATE_EXECUTING means the call is built and about to run. The cancel check just
                // before it means a cancelled task never issues a call.
                task.state = HttpClientTask.STATE_EXECUTING
            }

            // Stored outside the lock, after the state change. They are cleared again after
            // processing, or by finish, error and cancel.
            task.okHttpClient = client
            task.okHttpCall = call

            val asynchronous = flags and FLAG_FORK != 0

            if (asynchronous) {
                // Forked calls hand result handling to the bridge on an OkHttp thread, and this
                // pass returns; retries come back through rescheduleTask.
                call.enqueue(CallbackBridge(task, flags))
                return
            }

            val response = try {
                // call.execute() throws IOException for transport failures, which go to
                // executeTaskFailure as request-phase errors with byResponse false.
                call.execute()
            }
            catch (error: IOException) {
                result = executeTaskFailure(task, flags, call, error, false)
                null
            }
            catch (error: Throwable) {
                logError(task, error)
                error(task, flags, HttpClientErrorCodes.EXECUTE_CALL_UNHANDLED, exception = error)
                result = 0
                null
            }

            if (response != null) {
                result = try {
                    // Exceptions while reading or processing the body count as response-phase
                    // failures (byResponse true), which use the read retry counter.
                    executeTaskProcess(task, flags, call, response)
                }
                catch (error: Throwable) {
                    if (error is IOException || error is GeneralSecurityException) {
                        executeTaskFailure(task, flags, call, error, true)
                    }
                    else {
                        logError(task, error)
                        error(task, flags, HttpClientErrorCodes.PROCESS_CALL_UNHANDLED, exception = error)
                        0
                    }
                }
            }

            task.okHttpClient = null
            task.okHttpCall = null

            // Only result 2 waits, while result 1 starts the next pass at once. A zero retryDelay
            // makes 2 behave like 1.
            if (result == 2 && task.retryDelay > 0L) {
                try {
                    Thread.sleep(task.retryDelay)
                }
                catch (error: InterruptedException) {
                    logError(task, error)
                    // An interrupt that comes from a cancelled call or task ends the run silently;
                    // any other interrupt is reported.
                    if (!call.isCanceled() && !task.isCancelled) {
                        error(task, flags, HttpClientErrorCodes.INTERRUPTED_DELAY, exception = error)
                    }
                    return
                }
            }
        }
    }

    /**
     * Handles a received response and returns 0, 1 or 2 to the caller's loop or bridge. Every
     * outcome other than a rerun is delivered here through finish, error or cancel.
     */
    private fun executeTaskProcess(@NonNull task: HttpClientTask, @HttpClientFlags flags: Int, @NonNull call: Call, @NonNull response: Response): Int {
        // check for cancellation
        if (call.isCanceled()) {
            // The response is closed before the cancel is delivered.
            response.close()
            cancel(task, flags)
            return 0
        }

        // Any response resets the connect counter. PFLAG_HAS_SEEN_CONNECTION records that the
        // server answered, and it is also set for a ProtocolException.
        task.connectTries = 0
        task.flags = task.flags or HttpClientTask.PFLAG_HAS_SEEN_CONNECTION

        if (flags and FLAG_TAKE_TIME != 0 || isTimeHost(response.request.url.host)) {
            // networkResponse is null when OkHttp served the response from cache alone, so Date
            // headers of cached responses never move the clock.
            if (response.networkResponse != null) {
                // update server time by server's date-header
                updateServerTime(task, response, flags)
            }
        }

        // log response
        if (task.logLevel <= DEBUG) {
            val url = task.lastRequestUrlStripped ?: task.lastRequestUrl
            if (task.flags and HttpClientTask.PFLAG_FILESYSTEM_REQUEST != 0) {
                Log.println(DEBUG, task.logTag, "[${task.id}] PROTOCOL=file CODE=${response.code}${if (response.cacheResponse == null) "" else " [CACHED]"}")
            }
            else {
                // CONN-COUNT reads the connection pool of the client stored on the task, or shows
                // -1 when none is stored. REDIRECTED appears when the final request URL differs
                // from the one recorded for the task.
                Log.println(DEBUG, task.logTag, "[${task.id}] PROTOCOL=${response.protocol} CODE=${response.code} CONN-COUNT=${task.okHttpClient?.connectionPool?.connectionCount() ?: -1}${if (url != null && url.toString() != response.request.url.toString()) " REDIRECTED=${response.request.url}" else ""}${if (response.cacheResponse == null) "" else " [CACHED]"}")
            }
        }

        // tell response
        task.response(response)

        // task.response() sees every response before the status code is examined. use closes the
        // body on every path, including the early returns inside the block.
        val code = response.code
        return response.body
            ?.use { body ->
                // HEAD or always process: the body goes to process() whatever the code.
                if (task.flags and (HttpClientTask.FLAG_SPECIAL_METHOD_HEAD or HttpClientTask.FLAG_ALWAYS_PROCESS) != 0) {
                    // HEAD and always-process tasks get the raw body stream rather than
                    // ProgressInputStream, so these reads do not update contentPosition or
                    // readTries.
                    task.process(body.byteStream())
                }
                else if (code < 200 || code >= 400) {
                    // On an error status the stored progress is discarded, so a later download
                    // starts over.
                    task.contentPosition = 0L
                    task.contentSize = -1L

                    // 416 on a forked call returns 1. The bridge reruns the task at once, and
                    // because the position is reset to 0 the rerun sends no Range header.
                    // Synchronous calls report 416 as an error.
                    if (code == 416 && flags and FLAG_FORK != 0) {
                        return 1
                    }

                    task.failureProcess(ProgressInputStream(body.byteStream(), task))

                    error(task, flags, HttpClientErrorCodes.httpCodeToErrorCode(code))
                    return 0
                }
                else if (code == 200) {
                    // This is the resume probe sent by executeTask. Its length becomes
                    // contentSize, and returning 1 triggers the ranged request.
                    if ("HEAD" == response.request.method) {
                        task.contentSize = body.contentLength()
                        return 1
                    }

                    // A full 200 answer restarts from byte 0 even if a Range was sent, because the
                    // body holds the whole resource.
                    task.contentPosition = 0L
                    task.contentSize = body.contentLength()

                    task.process(ProgressInputStream(body.byteStream(), task))
                }
                else if (code == 206) {
                    // 206 is accepted only for download tasks (FLAG_WANT_RESUME), the only ones
                    // that send Range.
                    if (task.flags and HttpClientTask.FLAG_WANT_RESUME == 0) {
                        error(task, flags, HttpClientErrorCodes.RESPONSE_UNWANTED_PARTIAL)
                        return 0
                    }

                    // The partial body holds only the rest of the resource. Example:
                    // contentPosition 5000 and a 3000-byte partial body give contentSize 8000.
                    task.contentSize = task.contentPosition + body.contentLength()

                    task.process(ProgressInputStream(body.byteStream(), task))
                }
                else if (code == 204) {
                    // 204 has nothing to process, so progress is set to an empty, complete
                    // download.
                    task.contentPosition = 0L
                    task.contentSize = 0L
                }
                else {
                    // Any other 2xx or 3xx status, for example 201 or 304, goes to failureProcess
                    // and is reported as an error.
                    task.failureProcess(ProgressInputStream(body.byteStream(), task))

                    error(task, flags, HttpClientErrorCodes.httpCodeToErrorCode(code))
                    return 0
                }

                // check for cancellation after processing response
                if (call.isCanceled()) {
                    // A cancel during process() is reported as a cancel instead of a finish.
                    cancel(task, flags)
                }
                else {
                    finish(task, flags)
                }

                0
            }
            ?: run {
                // A response without a body is reported with suggestion code 1.
                error(task, flags, HttpClientErrorCodes.RESPONSE_NO_BODY, 1)
                0
            }
    }

    /**
     * Classifies a failed call. It returns 2 to retry after the delay, or 0 once an error or
     * cancel has been delivered; it never returns 1. byResponse selects the read counter;
     * otherwise the connect counter is used.
     */
    private fun executeTaskFailure(@NonNull task: HttpClientTask, @HttpClientFlags flags: Int, @NonNull call: Call, @NonNull error: Throwable, byResponse: Boolean): Int {
        // check for cancellation
        if (call.isCanceled()) {
            cancel(task, flags)
            return 0
        }

        if (byResponse) {
            // Read-phase timeouts, socket errors and protocol errors are retried while readTries
            // stays below readTriesMax. ProgressInputStream resets readTries on every successful
            // read, so only failures without progress count. Example: with readTriesMax 3,
            // readTries 1 and 2 are retried and the third failure is reported.
            if (error is SocketTimeoutException || error is SocketException || error is ProtocolException) {
                if (++task.readTries < task.readTriesMax) {
                    logWarning(task, error)
                    return 2
                }
            }

            logError(task, error)
            // Every other response-phase exception, and an exhausted read counter, ends as
            // RESPONSE_UNKNOWN_EXCEPTION.
            error(task, flags, HttpClientErrorCodes.RESPONSE_UNKNOWN_EXCEPTION, exception = error)
        }
        else {
            val isNoRouteToHost = error is NoRouteToHostException
            if (isNoRouteToHost || error is SocketTimeoutException) {
                // check connect tries
                if (++task.connectTries < task.connectTriesMax) {
                    logWarning(task, error)
                    return 2
                }

                logError(task, error)
                if (isNoRouteToHost)
                    error(task, flags, HttpClientErrorCodes.REQUEST_ROUTE_NOT_FOUND, exception = error)
                else
                    error(task, flags, HttpClientErrorCodes.REQUEST_TIMEOUT, exception = error)

                return 0
            }
            else if (error is ConnectException) {
                var notConnectionRefused = true
                var last: Throwable = error

                var cause: Throwable? = error.cause
                // Walks the cause chain looking for ECONNREFUSED. Stopping when a cause is the
                // same object as the previous one ends the loop on a self-referencing cause, and
                // last ends as the innermost exception reached.
                while (cause != null && cause !== last) {
                    if (cause is ErrnoException && cause.errno == OsConstants.ECONNREFUSED) {
                        notConnectionRefused = false
                        break
                    }

                    last = cause
                    cause = cause.cause
                }

                // the innermost exception may only carry the refusal in its message
                if (notConnectionRefused && last.javaClass == ConnectException::class.java && last.message == "Connection refused") {
                    notConnectionRefused = false
                }

                // A refused connection is reported at once; other connect failures are retried
                // like timeouts.
                if (notConnectionRefused) {
                    if (++task.connectTries < task.connectTriesMax) {
                        logWarning(task, error)
                        return 2
                    }
                }

                logError(task, error)
                error(task, flags, HttpClientErrorCodes.REQUEST_CONNECT, exception = error)
                return 0
            }
            else if (error is ProtocolException) {
                // A protocol error here means the server answered, so the task is marked as for a
                // response, but the error is not retried.
                task.flags = task.flags or HttpClientTask.PFLAG_HAS_SEEN_CONNECTION

                logError(task, error)
                error(task, flags, HttpClientErrorCodes.REQUEST_PROTOCOL, exception = error)
                return 0
            }
            else if (error is UnknownHostException) {
                // An unknown host is retried only while the tracker reports NOT_CONNECTED. Otherwise
                // the lookup failure is final and reported as 52.
                if (NetworkStatusTracker.connectionStatus(task.context, flags and FLAG_CHECK_NETWORK == 0) == NetworkStatusTracker.NOT_CONNECTED) {
                    if (++task.connectTries < task.connectTriesMax) {
                        logWarning(task, error)
                        return 2
                    }
                }

                logError(task, error)
                error(task, flags, HttpClientErrorCodes.REQUEST_UNKNOWN_HOST, exception = error)
                return 0
            }
            else if (error is SSLException) {
                if (error is SSLPeerUnverifiedException) {
                    logError(task, error)
                    error(task, flags, HttpClientErrorCodes.REQUEST_SSL_PEER_UNVERIFIED, exception = error)
                }
                else if (error is SSLHandshakeException) {
                    // A handshake failure caused by a security or SSL-protocol exception is
                    // reclassified by recursing on that cause, so certificate problems get their
                    // specific codes. Such a cause is never an SSLHandshakeException, so the
                    // recursion goes at most one level deep.
                    val cause = error.cause
                    if (cause is GeneralSecurityException || cause is SSLProtocolException) {
                        return executeTaskFailure(task, flags, call, error.cause!!, false)
                    }
                    else {
                        logError(task, error)
                        error(task, flags, HttpClientErrorCodes.REQUEST_SSL_HANDSHAKE, exception = error)
                    }
                }
                else if (error is SSLProtocolException) {
                    logError(task, error)
                    error(task, flags, HttpClientErrorCodes.REQUEST_SSL_PROTOCOL, exception = error)
                }
                else if (error is SSLKeyException) {
                    logError(task, error)
                    error(task, flags, HttpClientErrorCodes.REQUEST_SSL_KEY, exception = error)
                }
                else {
                    logError(task, error)
                    error(task, flags, HttpClientErrorCodes.REQUEST_SSL_UNKNOWN_EXCEPTION, exception = error)
                }

                return 0
            }
            else if (error is GeneralSecurityException) {
                logError(task, error)

                // Revoked, expired and not-yet-valid are subclasses of CertificateException and
                // are therefore tested before it. The revoked check runs only on API level N and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && error is CertificateRevokedException) {
                    error(task, flags, HttpClientErrorCodes.REQUEST_SECURITY_CERTIFICATE_REVOKED, exception = error)
                }
                else if (error is CertificateExpiredException) {
                    error(task, flags, HttpClientErrorCodes.REQUEST_SECURITY_CERTIFICATE_EXPIRED, exception = error)
                }
                else if (error is CertificateNotYetValidException) {
                    error(task, flags, HttpClientErrorCodes.REQUEST_SECURITY_CERTIFICATE_NOT_YET_VALID, exception = error)
                }
                else if (error is CertificateException) {
                    error(task, flags, HttpClientErrorCodes.REQUEST_SECURITY_CERTIFICATE_UNKNOWN_EXCEPTION, exception = error)
                }
                else if (error is CertPathValidatorException) {
                    error(task, flags, HttpClientErrorCodes.REQUEST_SECURITY_CERT_PATH_VALIDATOR, exception = error)
                }
                else {
                    error(task, flags, HttpClientErrorCodes.REQUEST_SECURITY_UNKNOWN_EXCEPTION, exception = error)
                }

                return 0
            }
            else {
                // try again
                if (++task.connectTries < task.connectTriesMax) {
                    logWarning(task, error)
                    return 2
                }

                logError(task, error)
                error(task, flags, HttpClientErrorCodes.REQUEST_UNKNOWN_EXCEPTION, exception = error)
                return 0
            }
        }

        // Reached only from the byResponse branch, after an error was delivered.
        return 0
    }

    /**
     * OkHttp callback for forked calls, one per enqueue. It runs on an OkHttp dispatcher thread,
     * clears the task's call references and turns a result of 1 or 2 into a rescheduled
     * executeTask on the task's looper.
     */
    private class CallbackBridge(@NonNull private val task: HttpClientTask, @HttpClientFlags private val flags: Int) : Callback {
        /**
         * Set when onResponse starts. onFailure passes it as byResponse, so a failure after a
         * response is treated as a read failure.
         */
        private var responseSeen = false

        override fun onResponse(call: Call, response: Response) {
            responseSeen = true

            val result = try {
                executeTaskProcess(task, flags, call, response)
            }
            catch (error: Throwable) {
                if (error is IOException || error is GeneralSecurityException) {
                    executeTaskFailure(task, flags, call, error, true)
                }
                else {
                    logError(task, error)
                    error(task, flags, HttpClientErrorCodes.EXECUTE_CALL_UNHANDLED, exception = error)
                    0
                }
            }

            task.okHttpClient = null
            task.okHttpCall = null

            // A result of 0 needs nothing more, because the outcome was already delivered.
            if (result == 1) {
                rescheduleTask(task, false)
            }
            else if (result == 2) {
                rescheduleTask(task, true)
            }
        }

        override fun onFailure(call: Call, error: IOException) {
            val result = executeTaskFailure(task, flags, call, error, responseSeen)

            task.okHttpClient = null
            task.okHttpCall = null

            if (result == 1) {
                rescheduleTask(task, false)
            }
            else if (result == 2) {
                rescheduleTask(task, true)
            }
        }

        /**
         * Posts message 4 to the Handler for the task's looper, at once for result 1 or after
         * task.retryDelay for result 2. The main looper is used when the task has none.
         */
        private fun rescheduleTask(@NonNull task: HttpClientTask, doRetry: Boolean) {
            synchronized(mHandlers) {
                val looper = task.looper ?: Looper.getMainLooper()
                mHandlers.getOrPut(looper) { Handler(looper) }
            }
                .also {
                    // message 4 executes the task again
                    it.sendMessageDelayed(Message.obtain(it, 4, task), if (doRetry) task.retryDelay else 0L)
                }
        }
    }

    /**
     * Dispatches re-posted work on its looper thread: 4 runs executeTask, 1 finish, 2 cancel, and
     * 3 error with the codes error() stored on the task before posting. All of them use
     * lastHttpClientFlags from execute(). Running on the looper thread, the FLAG_FORK checks in
     * finish, error and cancel find themselves on that thread and do the work directly.
     */
    private class Handler(looper: Looper) : android.os.Handler(looper) {
        override fun handleMessage(msg: Message) {
            (msg.obj as? HttpClientTask)
                ?.also { task ->
                    when (msg.what) {
                        4 -> executeTask(task, task.lastHttpClientFlags)

                        1 -> finish(task, task.lastHttpClientFlags)

                        2 -> cancel(task, task.lastHttpClientFlags)

                        3 -> error(
                            task,
                            task.lastHttpClientFlags,
                            task.lastHttpClientErrorCode,
                            task.lastHttpClientSuggestionCode,
                            task.lastHttpClientException
                        )
                    }
                }
        }
    }

    /**
     * Delivers success: task.finish(), then the local and global listeners' onFinish, then
     * STATE_DONE. A failure at any step becomes an error with suggestion code 1 and skips the
     * remaining steps.
     */
    private fun finish(@NonNull task: HttpClientTask, @HttpClientFlags flags: Int) {
        // With FLAG_FORK, a call from any other thread is re-posted as message 1 and returns; the
        // work then happens on the looper thread.
        if (flags and FLAG_FORK != 0) {
            val l = task.looper ?: Looper.getMainLooper()
            if (l.thread != Thread.currentThread()) {
                // switch to looper-thread
                synchronized(mHandlers) {
                    mHandlers.getOrPut(l) { Handler(l) }
                }
                    .also {
                        it.obtainMessage(1, task).sendToTarget()
                        return
                    }
            }
        }

        // check state
        synchronized(task) {
            // A task cancelled before this point gets no finish callbacks.
            if (task.isCancelled) {
                return
            }

            task.state = HttpClientTask.STATE_FINISHING
        }

        // finish task
        try {
            task.finish()
        }
        catch (error: Throwable) {
            logError(task, error)
            // FLAG_TEST_CONNECTION is cleared for failures raised by the task's own finish code,
            // so they are reported directly without a connection test.
            error(task, flags and FLAG_TEST_CONNECTION.inv(), HttpClientErrorCodes.FINISH_TASK, 1, error)
            return
        }

        // call local listeners
        task.listeners
            ?.also { listeners ->
                var first: Throwable? = null

                // Every listener is called even after one throws. Only the first exception is
                // reported, and the global listeners are then skipped.
                listeners.forEach {
                    try {
                        it.onFinish(task)
                    }
                    catch (error: Throwable) {
                        logError(task, error)
                        if (first == null) {
                            first = error
                        }
                    }
                }

                first?.also {
                    error(task, flags and FLAG_TEST_CONNECTION.inv(), HttpClientErrorCodes.FINISH_TASK_LISTENER, 1, it)
                    return
                }
            }

        // call global listeners
        var error: Throwable? = null
        // FLAG_SKIP_GLOBAL_TASK_LISTENERS on the task excludes it from global listeners, here and
        // in error and cancel.
        if (task.flags and HttpClientTask.FLAG_SKIP_GLOBAL_TASK_LISTENERS == 0) {
            mGlobalTaskListeners
                ?.forEach {
                    try {
                        it.onFinish(task)
                    }
                    catch (fault: Throwable) {
                        logError(task, fault)
                        if (error == null) {
                            error = fault
                        }
                    }
                }

            error?.also {
                error(task, flags and FLAG_TEST_CONNECTION.inv(), HttpClientErrorCodes.FINISH_GLOBAL_LISTENER, 1, it)
                return
            }
        }

        // update state
        synchronized(task) {
            // Moves to STATE_DONE only if nothing replaced STATE_FINISHING during the callbacks.
            if (task.state == HttpClientTask.STATE_FINISHING) {
                task.state = HttpClientTask.STATE_DONE
            }

            // The references are dropped so a finished task no longer holds the context, looper,
            // client or call.
            task.context = null
            task.looper = null
            task.okHttpClient = null
            task.okHttpCall = null
        }
    }

    /**
     * Delivers a failure: an optional connection test, then STATE_ERROR, an optional Crashlytics
     * report, task.failure() and the local and global listeners. Each callback is isolated, so one
     * that throws does not stop the rest.
     */
    internal fun error(@NonNull task: HttpClientTask, @HttpClientFlags flags: Int, errorCode: Int, suggestionCode: Int = 0, exception: Throwable? = null) {
        if (flags and FLAG_FORK != 0) {
            val l = task.looper ?: Looper.getMainLooper()
            if (l.thread != Thread.currentThread()) {
                // switch to looper-thread
                synchronized(mHandlers) {
                    mHandlers.getOrPut(l) { Handler(l) }
                }
                    .also {
                        // The codes travel to the looper thread on the task itself, and the
                        // Handler reads them back for message 3.
                        task.lastHttpClientErrorCode = errorCode
                        task.lastHttpClientSuggestionCode = suggestionCode
                        task.lastHttpClientException = exception

                        it.obtainMessage(3, task).sendToTarget()
                        return
                    }
            }
        }

        if (flags and FLAG_TEST_CONNECTION != 0) {
            // check error-code for online/offline-state
            if (!task.testConnectionUrl.isNullOrBlank() && HttpClientErrorCodes.qualifiesForTestConnection(errorCode)) {
                // The codes are stored on the task so they stay available while the test
                // connection task runs.
                task.lastHttpClientErrorCode = errorCode
                task.lastHttpClientSuggestionCode = suggestionCode
                task.lastHttpClientException = exception

                // connection test
                val f = flags and FLAG_TEST_CONNECTION.inv()
                // The test task runs without FLAG_TEST_CONNECTION, so its own failure cannot start
                // another test, and FLAG_CHECK_NETWORK is added when a context exists. It uses
                // this task's looper and context, and this task's listeners are not called here.
                HttpClientTestConnectionTask(task.testConnectionUrl!!, f or if (task.context == null) 0 else FLAG_CHECK_NETWORK, task)
                    .also {
                        execute(it, f, task.looper, task.context)
                        return
                    }
            }
        }

        // task error
        synchronized(task) {
            // A cancelled task gets no error callbacks.
            if (task.isCancelled) {
                return
            }

            task.state = HttpClientTask.STATE_ERROR
        }

        task.lastHttpClientErrorCode = errorCode
        task.lastHttpClientSuggestionCode = suggestionCode
        task.lastHttpClientException = exception

        // crashlytics
        if (task.crashlyticsNonFatalReports && !HttpClientErrorCodes.isOffline(errorCode)) {
            // Reports are skipped for offline error codes and when the task's own setting is off.
            val requestUrl = task.lastRequestUrlStripped ?: task.lastRequestUrl
            // Reports only when a request URL exists and the tracker does not report NOT_CONNECTED, so
            // failures while disconnected are not sent.
            if (requestUrl != null && NetworkStatusTracker.connectionStatus(task.context, flags and FLAG_CHECK_NETWORK == 0) != NetworkStatusTracker.NOT_CONNECTED) {
                kotlin.runCatching {
                    FirebaseCrashlytics.getInstance()
                }
                    .onFailure { it.printStackTrace() }
                    .getOrNull()
                    ?.also { crashlytics ->
                        val content = task.lastExceptionContent
                        val builder = StringBuilder()

                        // The extended format lists the request and response URLs when they differ
                        // (otherwise the request URL), the error code and any non-zero response
                        // code. The compact format holds the error code, a newline, then path and
                        // query. Example: code 7, path /a and query b=1 give 7, a newline, then
                        // /a?b=1.
                        if (HttpClientExperiments.extendedCrashlyticsNonFatalReports) {
                            val lastRequestUrl = task.lastRequestUrl
                            val lastResponseUrl = task.lastResponseUrl
                            if (lastResponseUrl != null && lastResponseUrl != lastRequestUrl) {
                                builder.append("\nurl.request=")
                                    .append(lastRequestUrl)
                                    .append("\nurl.response=")
                                    .append(lastResponseUrl)
                            }
                            else {
                                builder.append("\nurl=")
                                    .append(lastRequestUrl)
                            }

                            builder.append("\nerrorCode=").append(errorCode)

                            task.lastResponseCode.takeUnless { it == 0 }
                                ?.also { responseCode ->
                                    builder.append("\nresponseCode=").append(responseCode)
                                }
                        }
                        else {
                            builder.append(errorCode)
                                .append('\n')

                            requestUrl.path
                                .takeUnless { it.isNullOrBlank() }
                                ?.also { path ->
                                    builder.append(path)
                                }

                            requestUrl.query
                                .takeUnless { it.isNullOrBlank() }
                                ?.also { query ->
                                    builder.append('?')
                                        .append(query)
                                }
                        }

                        if (!content.isNullOrBlank()) {
                            // The builder always has content here, because both formats append
                            // something first, so last() has a character to read.
                            if (builder.last() != '\n') {
                                builder.append('\n')
                            }

                            // Long content has its whitespace collapsed and is cut to 100
                            // characters; shorter content is only trimmed.
                            if (content.length > 100) {
                                builder.append(
                                    content.replace("\\s+".toRegex(), " ")
                                        .trim()
                                        .take(100)
                                        .trim()
                                )
                            }
                            else {
                                builder.append(content.trim())
                            }
                        }

                        val message = builder.toString()

                        val report = if (exception != null) {
                            try {
                                // prefix the original exception's message with the report details
                                val field = Throwable::class.java.getDeclaredField("detailMessage")
                                field.isAccessible = true
                                field.set(
                                    exception,
                                    StringBuilder(message)
                                        .apply {
                                            exception.message
                                                ?.takeIf { it.isNotBlank() }
                                                ?.also { detail ->
                                                    append('\n')
                                                    append(detail)
                                                }
                                        }
                                        .toString()
                                )
                                exception
                            }
                            catch (fault: Throwable) {
                                // If the message cannot be replaced, the report wraps the
                                // exception with the built message instead.
                                Exception(message, exception)
                            }
                        }
                        else {
                            // Without an exception, the report is a plain Exception carrying the
                            // message, created here so its stack trace points into this method.
                            Exception(message)
                        }

                        kotlin.runCatching {
                            crashlytics.recordException(report)
                        }
                            .onFailure { it.printStackTrace() }
                    }
            }
        }

        // call default handler
        kotlin.runCatching {
            // task.failure() always runs before the listeners; its exception is logged, not
            // rethrown.
            task.failure(errorCode, suggestionCode, exception)
        }
            .onFailure { logError(task, it) }

        // call local listeners
        task.listeners
            ?.forEach {
                kotlin.runCatching {
                    it.onFailure(task, errorCode, suggestionCode, exception)
                }
                    .onFailure { logError(task, it) }
            }

        // call global listeners
        if (task.flags and HttpClientTask.FLAG_SKIP_GLOBAL_TASK_LISTENERS == 0) {
            mGlobalTaskListeners
                ?.forEach {
                    kotlin.runCatching {
                        it.onFailure(task, errorCode, suggestionCode, exception)
                    }
                        .onFailure { logError(task, it) }
                }
        }

        // reset states
        synchronized(task) {
            // The state stays STATE_ERROR; only the references are released.
            task.context = null
            task.looper = null
            task.okHttpClient = null
            task.okHttpCall = null
        }
    }

    /**
     * Delivers cancellation to task.cancelled() and the local and global listeners, each isolated
     * by runCatching. It neither checks nor changes the task's state, and with FLAG_FORK it
     * re-posts itself as message 2 from other threads.
     */
    internal fun cancel(@NonNull task: HttpClientTask, @HttpClientFlags flags: Int) {
        if (flags and FLAG_FORK != 0) {
            val l = task.looper ?: Looper.getMainLooper()

            if (l.thread != Thread.currentThread()) {
                // switch to looper-thread
                synchronized(mHandlers) {
                    mHandlers.getOrPut(l) { Handler(l) }
                }
                    .also {
                        it.obtainMessage(2, task).sendToTarget()
                        return
                    }
            }
        }

        // call default handler
        kotlin.runCatching {
            task.cancelled()
        }
            .onFailure { logError(task, it) }

        // call local listeners
        task.listeners
            ?.forEach {
                kotlin.runCatching {
                    it.onCancelled(task)
                }
                    .onFailure { logError(task, it) }
            }

        // call global listeners
        if (task.flags and HttpClientTask.FLAG_SKIP_GLOBAL_TASK_LISTENERS == 0) {
            mGlobalTaskListeners
                ?.forEach {
                    kotlin.runCatching {
                        it.onCancelled(task)
                    }
                        .onFailure { logError(task, it) }
                }
        }

        // clear context, looper and client
        synchronized(task) {
            task.context = null
            task.looper = null
            task.okHttpClient = null
        }
    }

    /**
     * Shared zero-length body with no content type. executeTask compares against it by identity to
     * detect a missing task body.
     */
    private val mEmptyRequestBody = object : RequestBody() {
        override fun contentType() = null
        override fun contentLength() = 0L
        override fun writeTo(sink: BufferedSink) {}
    }

    /**
     * Stores only the hash of the trimmed, lower-cased host; null, empty and whitespace-only hosts
     * are ignored. isTimeHost normalises the same way, so matching ignores case and surrounding
     * spaces.
     */
    @JvmStatic
    public fun registerTimeHost(@Nullable host: String?) {
        val hostCode = host
            ?.takeIf { TextUtils.getTrimmedLength(it) != 0 }
            ?.let { it.trim { char -> char == ' ' }.lowercase(Locale.ENGLISH).hashCode() }
            ?: return

        synchronized(this) {
            mTimeHosts
            .let { hosts ->
                if (hosts == null)
                    mTimeHosts = intArrayOf(hostCode)
                else {
                    // Sorted insert: binarySearch returns -(insertion point) - 1 when the hash is
                    // absent, so inv() gives the slot, and a hash already present changes nothing.
                    // Example: [10, 30] with 20 gives position -2 and index 1; copyOf yields [10,
                    // 30, 0], arraycopy shifts it to [10, 30, 30], and setting the slot gives [10,
                    // 20, 30].
                    val position = hosts.binarySearch(hostCode)
                    if (position < 0) {
                        val index = position.inv()
                        mTimeHosts = hosts.copyOf(hosts.size + 1)
                            .apply {
                                // Nothing is shifted when the new hash goes at the end.
                                if (index + 1 < size) {
                                    System.arraycopy(this, index, this, index + 1, size - index - 1)
                                }
                                this[index] = hostCode
                            }
                    }
                }
            }
        }
    }

    /**
     * Looks up a URL by its host name only; port and scheme are ignored.
     */
    public fun isTimeHost(@NonNull url: URL): Boolean = isTimeHost(url.host)

    /**
     * False for null or blank hosts and before any host is registered.
     */
    public fun isTimeHost(@Nullable host: String?): Boolean =
        host.takeIf { it.isNullOrBlank() == false }
        ?.let { it.trim { char -> char == ' ' }.lowercase(Locale.ENGLISH).hashCode() }
        ?.let { hostCode ->
            mTimeHosts
                ?.takeIf { it.isEmpty() == false }
                ?.let { it.binarySearch(hostCode) >= 0 }
        }
        ?: false

    /**
     * Sets the server clock from the response Date header and saves it to pathToTime.
     */
    private fun updateServerTime(@NonNull task: HttpClientTask, @NonNull response: Response, @HttpClientFlags flags: Int) {
        if (flags and FLAG_TAKE_TIME == 0 && !isTimeHost(response.request.url.host)) {
            return
        }

        // A header that fails to parse is logged and ends the method, because the return inside
        // onFailure leaves updateServerTime itself.
        kotlin.runCatching {
            response.headers
                .getDate("date")
        }
            .onFailure { error ->
                if (task.logLevel <= WARN) {
                    if (task.logLevel <= DEBUG) {
                        Log.println(WARN, task.logTag, "failed to parse response date\n${error.stackTraceString}")
                    }
                    else {
                        Log.println(WARN, task.logTag, "failed to parse response date")
                    }
                }

                return
            }
            .getOrNull()
            ?.time
            ?.also { time ->
                if (time > 0L) {
                    // Dates at or before the epoch are ignored. The clock and its anchor are
                    // updated together under the object lock.
                    synchronized(this) {
                        serverTime = time
                        // Anchor for the getter, which returns Date + elapsedRealtime() - anchor.
                        // The anchor subtracts the wall-clock time since the response arrived and
                        // half the round trip. Example: sent 1000, received 1400, wall clock 1500
                        // gives anchor = elapsed - 100 - 200, so serverTime reads Date + 300 right
                        // after this line.
                        mServerTimeRealClock = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - response.receivedResponseAtMillis) - (response.receivedResponseAtMillis - response.sentRequestAtMillis) / 2

                        pathToTime
                            ?.runCatching {
                                // Saves the adjusted clock and the current wall clock in the
                                // format the pathToTime setter restores; write failures are
                                // printed and ignored.
                                writeText("${serverTime}:${System.currentTimeMillis()}")
                            }
                            ?.onFailure { it.printStackTrace() }
                    }
                }
            }
        ?: let {
            if (task.logLevel <= WARN) {
                // getDate returns null for a missing or unparsable Date header, and the clock then
                // stays unchanged.
                Log.println(WARN, task.logTag, "failed to parse response date, got null")
            }
        }
    }

    /**
     * Wraps a response body stream to count consumed bytes into task.contentPosition, which the
     * resume logic uses as the next Range start. It also resets task.readTries on every successful
     * read, so the read retry limit counts only failures without progress.
     */
    private class ProgressInputStream(@NonNull private val delegate: InputStream, @NonNull private val task: HttpClientTask) : InputStream() {
        override fun read(): Int {
            return delegate.read()
                .also {
                    // -1 marks the end of the stream and is not counted.
                    if (it != -1) {
                        task.contentPosition++
                        task.readTries = 0
                    }
                }
        }

        override fun read(@NonNull buffer: ByteArray, offset: Int, length: Int): Int {
            return delegate
                .read(buffer, offset, length)
                .also {
                    // A zero-byte read also resets readTries, while -1 leaves both fields
                    // unchanged. Example: reading 8192 bytes at position 5000 moves it to 13192.
                    if (it >= 0) {
                        if (it > 0) {
                            task.contentPosition += it
                        }

                        task.readTries = 0
                    }
                }
        }

        override fun close() {
            delegate.close()
        }

        override fun available(): Int {
            return delegate.available()
        }

        override fun skip(count: Long): Long {
            return delegate
                .skip(count)
                .also {
                    // Skipped bytes count as consumed, so a resume starts after them.
                    if (it > 0) {
                        task.contentPosition += it
                    }

                    task.readTries = 0
                }
        }
    }

}
