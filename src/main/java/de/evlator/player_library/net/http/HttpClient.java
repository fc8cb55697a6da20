/*
 * Sends HTTP GET and POST requests through HttpURLConnection and reports each result to an
 * HttpClientTask. The execute overloads turn a form map or a string into a byte body and all lead
 * to the byte-array overload. That overload checks the network, resolves flags, optionally appends
 * device-info query parameters and normalises the URL. It then runs an InternalHttpClientTask
 * inline or on a cached thread pool. The runner retries transient socket failures, exchanges
 * cookies through a CookieManager, follows 301/302 itself, decodes gzip or deflate bodies and
 * records the server clock from the Date header, which the time getters then read. prepare must
 * run before any request that adds device info, since it alone fills sDeviceInfo; it also sets the
 * user agent.
 */
package de.evlator.player_library.net.http;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.evlator.player_library.R;
import de.evlator.player_library.io.GrowingByteArrayOutputStream;
import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.net.INetworkListener;
import de.evlator.player_library.net.NetworkStatusTracker;
import de.evlator.player_library.util.DebugFlags;
import de.evlator.player_library.util.Helper;
import de.evlator.player_library.util.Log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class HttpClient {

    /**
     * Option bits for execute. FORK runs the request on the pool thread. ADD_DEVICE_INFO appends
     * the device-info query parameters. TAKE_TIME records the server clock from the response's
     * Date header. Each _AUTO variant does the same only when the URL host was passed to
     * registerTimeHost.
     */
    public static final int FLAG_FORK                   = 0x0001;
    public static final int FLAG_ADD_DEVICE_INFO        = 0x0002;
    public static final int FLAG_ADD_DEVICE_INFO_AUTO   = 0x0004;
    public static final int FLAG_TAKE_TIME              = 0x0008;
    public static final int FLAG_TAKE_TIME_AUTO         = 0x0010;

    /**
     * Requests revalidation of a cached result
     */
    public static final int FLAG_REVALIDATE_CACHE       = 0x0020;
    /**
     * Does not make use of cached result
     */
    public static final int FLAG_NO_CACHE               = 0x0040;

    /**
     * Defaults, i.e. add device info and take time
     */
    public static final int FLAG_DEFAULTS               = FLAG_ADD_DEVICE_INFO | FLAG_TAKE_TIME;

    /**
     * Defaults but add/take only for registered time hosts
     */
    public static final int FLAG_DEFAULTS_AUTO          = FLAG_ADD_DEVICE_INFO_AUTO | FLAG_TAKE_TIME_AUTO;

    /**
     * Internal bit that execute sets when it is called on the main thread without FLAG_FORK. It
     * moves the request to the pool and, like FLAG_FORK, makes error() post failures to the main
     * thread. Its value is distinct from every public flag bit.
     */
    private static final int FLAG_FORK_FORCED = 0x0080;

    /**
     * Source-only marker for int parameters that take the public FLAG_ values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HttpClientFlags {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface HttpClientInternalFlags {}

    /**
     * Bit in sFlags marking that prepare has completed.
     */
    private static final int PFLAG_INITIALIZED = 0x0001;

    private static final String TAG = "HttpClient";
    /**
     * Cached pool: threads are created on demand and reused while idle, so forked requests do not
     * queue behind one another; every worker carries the same fixed name.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "HttpClient-Pool-Worker");
        }
    });

    /**
     * User-Agent value that prepare sets from a string resource; requests omit the header while it
     * is null.
     */
    static String sUserAgent;
    /**
     * Main-thread handler that delivers the failures error() posts from pool threads.
     */
    static final Handler sForegroundHandler;
    /**
     * Unmodifiable, insertion-ordered device parameters built by prepare; execute appends them as
     * query parameters in that order.
     */
    static Map<String, String> sDeviceInfo;
    /**
     * Last Date header in epoch milliseconds, 0 until a FLAG_TAKE_TIME response carried one; the
     * time getters treat 0 as unknown.
     */
    static long sServerTime;
    /**
     * elapsedRealtime value estimated to match the moment sServerTime was valid, so the server
     * clock advances with the monotonic clock rather than the adjustable wall clock.
     */
    static long sServerTimeRealClock;

    /**
     * Shared manager with its default store. Requests without a client use it, and so does any
     * client until setCookieManager replaces it.
     */
    private static final CookieManager sCookieManager;
    /**
     * Lower-cased hosts for which the _AUTO flags take effect; access is guarded by synchronizing
     * on the set itself.
     */
    private static final HashSet<String> sTimeHosts = new HashSet<String>();

    static final int MSG_TASK_SUCCESS = 1;
    static final int MSG_TASK_FAILURE = 2;

    /**
     * Volatile so the unlocked first check in prepare sees an initialized bit that another thread
     * has set.
     */
    private static volatile int sFlags;
    private static HttpClient sInstance;

    /**
     * Manager that run uses when this instance is passed as client; it starts as the shared
     * sCookieManager.
     */
    private CookieManager cookieManager = sCookieManager;

    static {
        // default cookie handler whose store keeps no cookies
        CookieManager.setDefault(new CookieManager(new CookieStore() {

            // Discards every cookie; the null checks keep the CookieStore contract of rejecting
            // null arguments.
            @Override
            public void add(URI uri, HttpCookie cookie) {
                if (cookie == null)
                    throw new NullPointerException("cookie is null");
            }

            @Override
            public List<HttpCookie> get(URI uri) {
                if (uri == null)
                    throw new NullPointerException("uri is null");

                return Collections.emptyList();
            }

            @Override
            public List<HttpCookie> getCookies() {
                return Collections.emptyList();
            }

            @Override
            public List<URI> getURIs() {
                return Collections.emptyList();
            }

            @Override
            public boolean remove(URI uri, HttpCookie cookie) {
                if (cookie == null)
                    throw new NullPointerException("cookie is null");

                return false;
            }

            @Override
            public boolean removeAll() {
                return false;
            }
        }, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        // The process-wide default installed above never holds cookies. Cookies are therefore sent
        // and stored only through the explicit get and put calls in run, using this manager or a
        // client's own.
        sCookieManager = new CookieManager();
        // Runs on the main looper. MSG_TASK_SUCCESS calls onFinish, and MSG_TASK_FAILURE calls
        // onFailure with no title or message. Any other code returns false, so it is not consumed.
        sForegroundHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {

                    case MSG_TASK_SUCCESS:
                        ((HttpClientTask)msg.obj).onFinish();
                        return true;

                    case MSG_TASK_FAILURE:
                        ((HttpClientTask)msg.obj).onFailure(null, null);
                        return true;
                }

                return false;
            }
        });
    }

    private HttpClient() {
        super();
    }

    /**
     * Store of the shared manager. Cookies added here, for example from createCookie, go out on
     * requests that use the shared manager.
     */
    public static CookieStore getCookieStore() {
        return sCookieManager.getCookieStore();
    }

    /**
     * Double-checked initialisation: the volatile read skips the lock once setup is done, and the
     * second check under the class lock stops two threads from both building the device info. An
     * absent resource string falls back to an empty user agent.
     */
    public static void prepare(Context context, boolean allowBenchmarks) {
        if ((sFlags & PFLAG_INITIALIZED) == 0) {
            synchronized (HttpClient.class) {
                if ((sFlags & PFLAG_INITIALIZED) == 0) {
                    final String defaultUserAgent = context.getString(R.string.pit_user_agent);
                    sUserAgent = defaultUserAgent == null ? "" : defaultUserAgent;

                    createDeviceInfo(context);

                    sFlags |= PFLAG_INITIALIZED;
                }
            }
        }
    }

    /**
     * Lower-cases with a fixed locale so that matching in execute, which lowers the URL host the
     * same way, ignores case. An empty host is ignored. Hosts are compared without a port, as
     * Uri.getHost returns them.
     */
    public static void registerTimeHost(final String host) {
        if (host.length() > 0) {
            final String lower = host.toLowerCase(Locale.ENGLISH);

            synchronized (sTimeHosts) {
                sTimeHosts.add(lower);
            }
        }
    }

    /**
     * GET with no task, client or flags, so the response is fetched and dropped. It moves to the
     * pool only when called on the main thread.
     */
    public static void execute(Context context, String url) {
        execute(context, url, (String)null, (byte[])null, null, null, 0);
    }

    public static void execute(Context context, String url, HttpClientTask task, HttpClient client, @HttpClientFlags final int flags) {
        execute(context, url, (String)null, (byte[])null, task, client, flags);
    }

    public static void execute(Context context, String url, Map<String, String> properties, HttpClientTask task, HttpClient client, @HttpClientFlags final int flags) {
        execute(context, url, null, properties, task, client, flags);
    }

    /**
     * Joins percent-encoded key=value pairs with '&' in the map's iteration order. For example,
     * {"q": "a b", "n": "1"} gives q=a%20b&n=1. A null map sends no body. An empty map gives an
     * empty body, which still makes the request a POST, and the form content type is applied
     * unless contentType was given.
     */
    public static void execute(Context context, String url, String contentType, Map<String, String> properties, HttpClientTask task, HttpClient client, @HttpClientFlags final int flags) {
        byte[] data = null;

        if (properties != null) {
            final StringBuilder formData = new StringBuilder();

            for (Map.Entry<String, String> property : properties.entrySet()) {
                if (formData.length() > 0)
                    formData.append('&');

                formData.append(Uri.encode(property.getKey()));
                formData.append('=');
                formData.append(Uri.encode(property.getValue()));
            }

            // Copies exactly the remaining bytes, since the encoder's backing array may be longer
            // than its content.
            final ByteBuffer buffer = Charset.forName("UTF-8").encode(CharBuffer.wrap(formData));
            data = new byte[buffer.remaining()];
            buffer.get(data);

            if (contentType == null)
                contentType = "application/x-www-form-urlencoded";
        }

        execute(context, url, contentType, data, task, client, flags);
    }

    /**
     * Null data keeps the request a GET unless contentType is set. An empty string becomes the
     * shared empty array: still a POST, with Content-Length 0.
     */
    public static void execute(Context context, String url, String contentType, String data, HttpClientTask task, HttpClient client, @HttpClientFlags final int flags) {
        byte[] dataBytes = null;

        if (data != null) {
            if (data.length() > 0)
                dataBytes = data.getBytes(Charset.forName("UTF-8"));
            else
                dataBytes = Helper.EMPTY_BYTE_ARRAY;
        }

        execute(context, url, contentType, dataBytes, task, client, flags);
    }

    /**
     * With no network reported, FailureNetworkDown is set and onFailure runs directly on the
     * caller's thread before anything else happens.
     */
    public static void execute(Context context, String url, String contentType, byte[] data, HttpClientTask task, HttpClient client, @HttpClientFlags final int flags) {
        if (!NetworkStatusTracker.isNetworkUp(context)) {
            if (task != null) {
                task.mState = HttpClientTaskState.FailureNetworkDown;
                task.onFailure(null, null);
            }

            return;
        }

        int internalFlags = flags;

        // An _AUTO bit counts only when its explicit counterpart is absent, that is when (flags &
        // (X | X_AUTO)) == X_AUTO. If the lower-cased host is registered, the explicit bit is
        // added for each _AUTO bit present.
        if (((flags & (FLAG_ADD_DEVICE_INFO | FLAG_ADD_DEVICE_INFO_AUTO)) == FLAG_ADD_DEVICE_INFO_AUTO) || ((flags & (FLAG_TAKE_TIME | FLAG_TAKE_TIME_AUTO)) == FLAG_TAKE_TIME_AUTO)) {
            final String host = Uri.parse(url).getHost();

            if (host != null) {
                synchronized (sTimeHosts) {
                    if (sTimeHosts.contains(host.toLowerCase(Locale.ENGLISH))) {
                        if ((flags & FLAG_ADD_DEVICE_INFO_AUTO) != 0)
                            internalFlags |= FLAG_ADD_DEVICE_INFO;

                        if ((flags & FLAG_TAKE_TIME_AUTO) != 0)
                            internalFlags |= FLAG_TAKE_TIME;
                    }
                }
            }
        }

        // Requires prepare to have run, since only prepare assigns sDeviceInfo. The device
        // parameters are added after any existing query parameters.
        if ((internalFlags & FLAG_ADD_DEVICE_INFO) != 0) {
            final Uri.Builder builder = Uri.parse(url).buildUpon();
            String uriStr;

            for (Map.Entry<String, String> entry : sDeviceInfo.entrySet())
                builder.appendQueryParameter(entry.getKey(), entry.getValue());

            uriStr = builder.toString();

            int idx;
            if (((idx = uriStr.indexOf(':')) >= 0) && !"://".equals(uriStr.substring(idx, idx + 3)) && ":/".equals(uriStr.substring(idx, idx + 2)))
                uriStr = uriStr.substring(0, idx) + "://" + uriStr.substring(idx + 2);

            url = uriStr;
        }

        URL javaUrl;
        final URI uri;

        try {
            javaUrl = new URL(url);
            // Runs of slashes in the path collapse to one, so "/a//b///c" becomes "/a/b/c", and
            // the URL is rebuilt by substituting the cleaned path into the string.
            final String path = javaUrl.getPath().replaceAll("\\/\\/+", "/");

            if (!javaUrl.getPath().equals(path))
                javaUrl = new URL(url.replace(javaUrl.getPath(), path));

            // Converting to URI rejects URLs that URL accepts but URI cannot represent, so the
            // task fails with FailureURL before any connection is made.
            uri = javaUrl.toURI();

            if (task != null)
                task.mUrl = url;
        }
        catch (MalformedURLException ex) {
            Log.e(TAG, ".run()", ex);

            if (task != null) {
                task.setErrorState(HttpClientTaskState.FailureURL);
                task.onFailure(null, null);
            }

            return;
        }
        catch (URISyntaxException ex) {
            Log.e(TAG, ".run()", ex);

            if (task != null) {
                task.setErrorState(HttpClientTaskState.FailureURL);
                task.onFailure(null, null);
            }

            return;
        }

        // Android refuses network I/O on the main thread, so a main-thread caller without
        // FLAG_FORK is forced onto the pool. The separate bit records this for error().
        if (((internalFlags & FLAG_FORK) == 0) && (Looper.getMainLooper().getThread() == Thread.currentThread()))
            internalFlags |= FLAG_FORK_FORCED;

        // Forked runs return at once. Otherwise run executes inline, and every callback happens
        // before execute returns.
        if ((internalFlags & (FLAG_FORK | FLAG_FORK_FORCED)) != 0) {
            synchronized (sExecutorService) {
                sExecutorService.execute(new InternalHttpClientTask(javaUrl, uri, contentType, data, task, client, internalFlags));
            }
        }
        else
            new InternalHttpClientTask(javaUrl, uri, contentType, data, task, client, internalFlags).run();
    }

    /**
     * Advances the last server Date by the monotonic time elapsed since sServerTimeRealClock.
     * Example: Date 1,000,000 recorded with clock 1,200 returns 1,004,000 when elapsedRealtime is
     * 5,200.
     */
    public static synchronized long getServerTime() {
        return sServerTime > 0 ? sServerTime + SystemClock.elapsedRealtime() - sServerTimeRealClock : 0;
    }

    public static synchronized long getServerTimeLocalDiff() {
        // Local wall clock minus the estimated server time, positive when the device clock runs
        // ahead. A local time of 1,005,000 against an estimate of 1,004,000 gives 1,000.
        return sServerTime > 0 ? System.currentTimeMillis() - sServerTime - SystemClock.elapsedRealtime() + sServerTimeRealClock : 0;
    }

    public static synchronized long getLocalTime() {
        // Current local time plus the same difference that getServerTimeLocalDiff computes. With
        // local 1,005,000 and a server estimate of 1,004,000, it returns 1,006,000.
        if (sServerTime > 0) {
            long time = System.currentTimeMillis();
            return time + time - sServerTime - SystemClock.elapsedRealtime() + sServerTimeRealClock;
        }

        return 0;
    }

    /**
     * Server time if known, local time otherwise.
     */
    public static long getTime() {
        return sServerTime > 0 ? getServerTime() : System.currentTimeMillis();
    }

    /**
     * {@link #getTime()} in seconds.
     */
    public static int getTimeInt() {
        // Integer division truncates, so 1,004,999 ms gives 1,004.
        return (int)(getTime() / 1000L);
    }

    /**
     * Returns the shared singleton instance.
     */
    public static HttpClient acquire(Context context) {
        // Creates the instance lazily under the class lock, and every caller receives that same
        // object. A setCookieManager call on it therefore affects all users of the acquired
        // instance.
        if (sInstance == null)
            synchronized (HttpClient.class) {
                if (sInstance == null)
                    sInstance = new HttpClient();
            }

        return sInstance;
    }

    /**
     * Returns the same singleton as acquire, not a new instance.
     */
    public static HttpClient newInstance(Context context) {
        return acquire(context);
    }

    /**
     * Takes the URL prefix from path and the path segment from host. Parameters are then added as
     * query parameters, and anchor is appended as raw query text.
     */
    public static String formatUrl(String path, String host, Map<String, String> parameters, String anchor) {

        // no path given
        if (path == null)
            return null;

        Uri uri;

        if (path.endsWith("%s")) { // path containing formatting string as suffix

            // insert host into formatting string
            if (host != null)
                uri = Uri.parse(String.format(path, host));
            // no host provided -> use '/' as placeholder
            else
                uri = Uri.parse(String.format(path, "/"));
        } else {

            final Uri hostUri = Uri.parse(path);

            // no previous path, simply set new one
            if (hostUri.getEncodedPath() == null || hostUri.getEncodedPath().length() == 0)
                uri = hostUri.buildUpon().encodedPath(Uri.parse(host).getEncodedPath()).build();
                // append new path to previous ones
            else
                uri = hostUri.buildUpon().appendEncodedPath(Uri.parse(host).getEncodedPath()).build();
        }

        if (parameters != null) {

            final Uri.Builder uriBuilder = uri.buildUpon();

            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                uriBuilder.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
            uri = uriBuilder.build();
        }

        String uriString = uri.toString();
        // The anchor text goes into the query, not after '#'. "…/a" plus "y=2" gives "…/a?y=2",
        // and "…/a?x=1" gives "…/a?x=1&y=2". A trailing '&' is not doubled.
        if (anchor != null) { // append anchor

            if (uriString.lastIndexOf('?') < 0) {
                uriString += "?" + anchor;
            } else {
                if (!uriString.endsWith("&"))
                    uriString += "&";

                uriString += anchor;
            }
        }

        return uriString;
    }

    private static void createDeviceInfo(Context context) {
        final Map<String, String> info = new LinkedHashMap<String, String>();
        final Resources resources = context.getResources();

        // Starts from the DisplayMetrics size. Where a default display exists, getRealSize
        // overwrites it with the full size, including areas taken by system bars.
        Point displaySize;
        {
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            displaySize = new Point(metrics.widthPixels, metrics.heightPixels);

            final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

            if (wm != null) {
                final Display display = wm.getDefaultDisplay();

                if (display != null)
                    display.getRealSize(displaySize);
            }
        }

        // The larger side is reported as width and the smaller as height, so the values do not
        // depend on orientation. A 1080×1920 portrait screen and a 1920×1080 landscape screen both
        // give width 1920 and height 1080.
        info.put("displayWidth", Integer.toString(Math.max(displaySize.x, displaySize.y)));
        info.put("displayHeight", Integer.toString(Math.min(displaySize.x, displaySize.y)));
        info.put("displayDensity", Integer.toString(resources.getDisplayMetrics().densityDpi));

        // Buckets are checked from the largest down. An undefined size (0) is below
        // SCREENLAYOUT_SIZE_SMALL, so it matches no bucket and adds no displaySize key.
        final int screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
            info.put("displaySize", "xlarge");
        else if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            info.put("displaySize", "large");
        else if (screenSize >= Configuration.SCREENLAYOUT_SIZE_NORMAL)
            info.put("displaySize", "normal");
        else if (screenSize >= Configuration.SCREENLAYOUT_SIZE_SMALL)
            info.put("displaySize", "small");

        info.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        sDeviceInfo = Collections.unmodifiableMap(info);
    }

    public static CookieManager getDefaultCookieManager() {
        return sCookieManager;
    }

    /**
     * Performs one request, including retries and redirects, and reports the outcome to the task.
     */
    private static class InternalHttpClientTask implements Runnable, INetworkListener {

        private static final String TAG = "InternalHttpClientTask";

        private final URL url;
        private final URI uri;
        private final String contentType;
        private final byte[] postData;
        private final HttpClientTask task;
        private final HttpClient client;
        /**
         * Flags after execute resolved the _AUTO bits and possibly added FLAG_FORK_FORCED. run
         * reads them for cache and time handling, and error reads them to choose the delivery
         * thread.
         */
        private int flags;

        InternalHttpClientTask(URL url, URI uri, String contentType, byte[] postData, HttpClientTask task, HttpClient client, @HttpClientFlags final int flags) {
            this.url = url;
            this.uri = uri;
            this.task = task;
            this.client = client;
            this.contentType = contentType;
            this.postData = postData;
            this.flags = flags;
        }

        @Override
        public void run() {
            // A task cancelled before the run starts gets no callback.
            if ((task != null) && task.mState.isCancelled())
                return;

            // A client's own manager takes precedence over the shared one.
            final CookieManager cookieManager = client != null ? client.cookieManager : sCookieManager;
            // Body buffer for non-stream tasks. It is created on the first read and cleared on
            // later attempts, so a retry does not keep earlier bytes.
            GrowingByteArrayOutputStream buffer = null;
            // Local copy that redirects replace, while the field keeps the first URL.
            URL url = this.url;

            // connectionFails counts transient failures while opening or connecting, and is reset
            // once a response arrives. networkFails counts transient failures in the rest of the
            // exchange and is never reset; it allows three retries before the task fails.
            int connectionFails = 0;
            int networkFails = 0;

            try {
                // Each pass is one attempt. Cancellation is checked before every attempt, and a
                // cancelled task leaves the loop without a callback.
                while ((task == null) || !task.mState.isCancelled()) {
                    if (DebugFlags.HTTPCLIENT_URL) {
                        // Holding the class lock keeps the log lines of concurrent requests from
                        // interleaving.
                        synchronized (HttpClient.class) {
                            if ((contentType == null) && (postData == null))
                                Log.v(TAG, "GET: " + url);
                            else {
                                Log.v(TAG, "POST: " + url);
                                if (DebugFlags.HTTPCLIENT_POST_DATA) {
                                    if (contentType != null)
                                        Log.v(TAG, "TYPE: " + contentType);
                                    if (postData != null)
                                        Log.v(TAG, "DATA: " + new String(postData, Charset.forName("UTF-8")));
                                }
                            }

                            Log.v(TAG, "----");
                        }
                    }

                    final HttpURLConnection connection;
                    try {
                        final URLConnection uc = url.openConnection();

                        // A non-HTTP scheme yields another connection type and fails at once.
                        if (uc instanceof HttpURLConnection)
                            connection = (HttpURLConnection)uc;
                        else {
                            Log.e(TAG, ".run() - unexpected connection object");
                            error(task, HttpClientTaskState.FailureConnection);
                            return;
                        }

                        // Both limits apply per operation. When one expires,
                        // SocketTimeoutException is raised, which the retry logic treats as
                        // transient.
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(15000);
                    }
                    catch (IOException ex) {
                        // Only SocketTimeoutException, SocketException or EOFException is retried,
                        // and the third such failure gives up. Any other IOException fails at
                        // once, because || short-circuits before the counter is incremented.
                        if (!(ex instanceof SocketTimeoutException) && !(ex instanceof SocketException) && !(ex instanceof EOFException) || (++connectionFails >= 3)) {
                            Log.e(TAG, ".run() - failed to create connection object", ex);
                            error(task, HttpClientTaskState.FailureConnection);
                            return;
                        }

                        continue;
                    }

                    try {
                        // Any content type or body, even an empty one, makes the request a POST.
                        // setDoOutput is enabled only for a non-empty body, so an empty POST
                        // declares Content-Length 0 and never opens the output stream.
                        if ((contentType != null) || (postData != null)) {
                            try {
                                connection.setRequestMethod("POST");
                            }
                            catch (ProtocolException ex) {
                                Log.e(TAG, ".run() - POST method wasn't accepted for connection object", ex);
                                error(task, HttpClientTaskState.FailureConnection);
                                return;
                            }

                            if (contentType != null)
                                connection.addRequestProperty("Content-Type", contentType);

                            if ((postData != null) && (postData.length > 0)) {
                                connection.addRequestProperty("Content-Length", Integer.toString(postData.length));
                                connection.setDoOutput(true);
                            } else
                                connection.addRequestProperty("Content-Length", "0");
                        }

                        if (sUserAgent != null)
                            connection.addRequestProperty("User-Agent", sUserAgent);
                        // Both encodings are requested explicitly, and the body is decoded below
                        // according to Content-Encoding.
                        connection.addRequestProperty("Accept-Encoding", "gzip,deflate");

                        connection.setDoInput(true);

                        try {
                            // Asks the manager which cookie headers match this URL and adds only
                            // the first value of each. Failures are ignored, and the request goes
                            // out without cookies.
                            final Map<String, List<String>> cookies = cookieManager.get(url.toURI(), connection.getRequestProperties());

                            for (Map.Entry<String, List<String>> cookie : cookies.entrySet()) {
                                if (!cookie.getValue().isEmpty())
                                    connection.addRequestProperty(cookie.getKey(), cookie.getValue().get(0));
                            }
                        }
                        catch (IOException | URISyntaxException ignored) {}

                        // NO_CACHE wins when both cache flags are set.
                        if ((flags & FLAG_NO_CACHE) != 0)
                            connection.addRequestProperty("Cache-Control", "no-cache");
                        else if ((flags & FLAG_REVALIDATE_CACHE) != 0)
                            connection.addRequestProperty("Cache-Control", "max-age=0");

                        final long requestTime;
                        final long responseTime;

                        // Together with the timestamp taken after the response code, this brackets
                        // the round trip for the server-time estimate.
                        requestTime = SystemClock.elapsedRealtime();
                        try {
                            connection.connect();
                        }
                        catch (IOException ex) {
                            // The same transient rule as when opening: the third transient
                            // failure, or any other IOException, fails with FailureConnection.
                            if (((ex instanceof SocketTimeoutException) || (ex instanceof SocketException) || (ex instanceof EOFException)) && (++connectionFails < 3))
                                continue;

                            Log.e(TAG, ".run() - failed to connect", ex);
                            error(task, HttpClientTaskState.FailureConnection);
                            return;
                        }

                        // The body is written after connect and before getResponseCode, which
                        // completes the request and reads the status line.
                        if ((postData != null) && (postData.length > 0)) {
                            final OutputStream outputStream = connection.getOutputStream();

                            outputStream.write(postData);
                            outputStream.flush();
                            outputStream.close();
                        }

                        final int responseCode = connection.getResponseCode();

                        responseTime = SystemClock.elapsedRealtime();

                        // a response was received, connection retries start over
                        connectionFails = 0;

                        // HttpURLConnection reports -1 when the response is not valid HTTP.
                        if (responseCode == -1) {
                            error(task, HttpClientTaskState.FailureUnknown);
                            return;
                        }

                        Log.v(TAG, "CODE: " + responseCode);
                        Log.v(TAG, "----");

                        // Only a positive Date is used. The server time is taken as the midpoint
                        // of the round trip: a request at 1,000 and a response at 1,400 store
                        // 1,400 - 200 = 1,200 as sServerTimeRealClock.
                        if ((flags & FLAG_TAKE_TIME) != 0) {
                            final long time = connection.getDate();

                            if (time > 0)
                                synchronized (HttpClient.class) {
                                    sServerTime = time;
                                    sServerTimeRealClock = responseTime - ((responseTime - requestTime) / 2);
                                }
                        }

                        try {
                            // Cookies are stored against the connection's final URL, which can
                            // differ from url after redirects the connection followed itself. A
                            // URI conversion failure is only logged.
                            cookieManager.put(connection.getURL().toURI(), connection.getHeaderFields());
                        } catch (URISyntaxException ex) {
                            Log.e(TAG, ".run() - error extracting cookies", ex);
                        }


                        InputStream stream;

                        // Only 200 is read as a body. 404 has its own failure state, and any other
                        // code not handled below fails as non-OK.
                        if (responseCode == HttpURLConnection.HTTP_OK)
                            stream = new BufferedInputStream(connection.getInputStream(), 8192);
                        else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            error(task, HttpClientTaskState.FailureNotFoundStatusCodeReceived);
                            return;
                        }
                        else if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
                            final String newLocation = connection.getHeaderField("Location");

                            if ((newLocation == null) || (newLocation.length() <= 0)) {
                                error(task, HttpClientTaskState.FailureNonOkStatusCodeReceived);
                                return;
                            }

                            url = new URL(newLocation);
                            connectionFails = 0;
                            continue;
                        }
                        else {
                            error(task, HttpClientTaskState.FailureNonOkStatusCodeReceived);
                            return;
                        }

                        try {
                            String encoding;

                            encoding = connection.getHeaderField("Content-Encoding");

                            // gzip and deflate get decoders; deflate expects the zlib header,
                            // since nowrap is false. With no header the stream stays as is, and
                            // any other value fails with FailureUnknown.
                            if (encoding != null) {
                                if (encoding.equalsIgnoreCase("gzip"))
                                    stream = new GZIPInputStream(stream);
                                else if (encoding.equalsIgnoreCase("deflate"))
                                    stream = new InflaterInputStream(stream, new Inflater(false));
                                else {
                                    connection.disconnect();
                                    error(task, HttpClientTaskState.FailureUnknown);
                                    return;
                                }
                            }

                            // Stream tasks read the live response inside onProcess while the
                            // connection is open. Other tasks have the whole body copied into
                            // buffer, and their onProcess runs after the loop.
                            if (task instanceof HttpClientStreamTask) {
                                task.mState = HttpClientTaskState.Processing;
                                task.onProcess(stream);
                            } else {
                                if (buffer == null)
                                    buffer = new GrowingByteArrayOutputStream();
                                else
                                    buffer.clear();

                                StreamUtil.pump(stream, buffer);
                            }
                        } finally {
                            // Runs even when onProcess or the copy throws, and before the
                            // connection is disconnected.
                            stream.close();
                        }

                        break;
                    }
                    catch (IOException ex) {
                        // Fails without retry, unlike the transient types below.
                        if (ex instanceof UnknownHostException) {
                            Log.e(TAG, ".run() - failed to connect", ex);
                            error(task, HttpClientTaskState.FailureConnection);
                            return;
                        }

                        // Transient errors while sending, reading the status or reading the body
                        // continue with the next pass, and the fourth such failure in the run
                        // fails the task. Other IOExceptions, including MalformedURLException from
                        // a Location value, are rethrown to the outer handler.
                        if ((ex instanceof SocketTimeoutException) || (ex instanceof SocketException) || (ex instanceof EOFException)) {

                            if (++networkFails > 3) {
                                Log.e(TAG, ".run() - error while retrieving data", ex);
                                error(task, HttpClientTaskState.FailureConnection);
                                return;
                            }
                        }
                        else
                            throw ex;
                    }
                    finally {
                        // Runs for every attempt, whether it breaks, continues or returns.
                        connection.disconnect();
                    }
                }

                // A task cancelled during the exchange gets no callback here.
                if ((task != null) && !task.mState.isCancelled()) {
                    if (!(task instanceof HttpClientStreamTask)) {
                        task.mState = HttpClientTaskState.Processing;
                        task.onProcess(buffer.getInputStream());
                    }

                    // If onProcess left the state at Processing, the task is marked Done after
                    // onFinish. If onProcess changed the state, onFinish still runs and the new
                    // state is kept.
                    if (task.mState == HttpClientTaskState.Processing) {
                        task.onFinish();
                        task.mState = HttpClientTaskState.Done;
                    } else
                        task.onFinish();
                }
            }
            catch (Throwable tr) {
                Log.e(TAG, ".run() - unhandled exception", tr);

                if ((task == null) || task.mState.isFailure())
                    return;

                if (task.mState == HttpClientTaskState.Loading) {
                    if (!NetworkStatusTracker.isNetworkUp(null))
                        task.mState = HttpClientTaskState.FailureNetworkDown;
                    else
                        task.mState = HttpClientTaskState.FailureUnknown;

                    task.onFailure("Übertragungsfehler", "Es ist ein Übertragunsfehler aufgetreten. Bitte versuchen Sie es später erneut.");
                } else if (task.mState == HttpClientTaskState.Processing) {
                    task.mState = HttpClientTaskState.FailureProcessing;
                    task.onFailure("Übertragungsfehler", "Es ist ein Übertragunsfehler aufgetreten. Bitte versuchen Sie es später erneut.");
                } else {
                    task.mState = HttpClientTaskState.FailureUnknown;
                    task.onFailure("Übertragungsfehler", "Es ist ein unbekannter Fehler aufgetreten. Bitte versuchen Sie es später erneut.");
                }
            }
        }

        /**
         * Records the failure state first. onFailure then goes through sForegroundHandler to the
         * main thread when the run was forked, or is called directly when the run is on the
         * caller's thread. A null task is ignored.
         */
        private void error(HttpClientTask task, HttpClientTaskState state) {
            if (task != null) {
                task.setErrorState(state);

                if ((flags & (FLAG_FORK | FLAG_FORK_FORCED)) != 0)
                    Message.obtain(sForegroundHandler, MSG_TASK_FAILURE, task).sendToTarget();
                else
                    task.onFailure(null, null);
            }
        }

        @Override
        public void onNetworkDown() {}

        @Override
        public void onNetworkUp() {}
    }

    /**
     * Builds a version-0 cookie scoped to the URI's host and path. Added to getCookieStore, it is
     * sent on later requests to that host and path.
     */
    public static HttpCookie createCookie(URI uri, String name, String value) {
        final HttpCookie cookie = new HttpCookie(name, value);

        cookie.setVersion(0);
        cookie.setDomain(uri.getHost());
        cookie.setPath(uri.getPath());

        return cookie;
    }

    public CookieManager getCookieManager() {
        return this.cookieManager;
    }

    /**
     * Returns the previous manager. The new one applies to every later request that passes this
     * instance as client.
     */
    public CookieManager setCookieManager(CookieManager cookieManager) {
        final CookieManager oldCookieManager = this.cookieManager;

        this.cookieManager = cookieManager;
        return oldCookieManager;
    }

    /**
     * Does nothing; the singleton and the pool stay alive.
     */
    public static void release() {
        // no-op
    }
}
