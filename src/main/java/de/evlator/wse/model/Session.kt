package de.evlator.wse.model

import android.content.Context
import android.os.SystemClock
import de.evlator.wse.app.Application
import java.lang.ref.WeakReference

/**
 * Holds process-wide session state: the application context and the two background/foreground time
 * markers.
 */
object Session {
    private const val TAG = "Session"

    /**
     * Maximal allowed time in background in msec.
     */
    const val MAX_ALLOWED_DOWN_TIME_MS = 15 * 60 * 1000L

    /**
     * Memorize application reference within the application context.
     */
    private var sContextRef: WeakReference<Context>? = null

    /**
     * The point in time where the application has been send into background.
     */
    private var downAt = 0L

    /**
     * The point in time where the application has been brought to foreground.
     */
    private var upAt = 0L

    /**
     * Initialize the application instance.
     *
     * @param ctx
     * Reference to the context to initialize.
     */
    fun initialize(ctx: Context) {
        // Only the application context is kept, so an activity passed in is never held by this
        // singleton.
        val context = ctx.applicationContext

        synchronized(Session::class.java) {
            // Identity check: the reference is replaced only when it is unset, has been cleared,
            // or points at another context.
            if (null == sContextRef || sContextRef!!.get() !== context) {
                sContextRef = WeakReference(context)
            }
        }
    }

    /**
     * Obtain the actual context to use.
     *
     * @return Reference to the actual applications' context.
     */
    val context: Context? get() {
        // When the weak reference is unset or cleared, falls back to the application instance and
        // caches its context again.
        return sContextRef?.get()
            ?: Application.instance?.applicationContext?.also {
                synchronized(Session::class.java) { sContextRef = WeakReference(it) }
            }
    }

    /**
     * Refresh the [downAt] and reset the [upAt] marker.
     *
     * @param context
     * Context.
     */
    fun startIdle(@Suppress("UNUSED_PARAMETER") context: Context) {
        // Clearing upAt after setting downAt means needsRestart judges only by the background
        // duration while idle.
        refreshDownAtTime()

        // Clear up time marker
        clearUpTime()
    }

    /**
     * Refresh the [upAt] and reset the [downAt] marker.
     *
     * @param context
     * Context.
     */
    internal fun stopIdle(@Suppress("UNUSED_PARAMETER") context: Context) {
        // Clear down time marker
        clearDownTime()

        // ...and refresh the "upAt"
        refreshUpAtTime()
    }

    /**
     * Check for the necessity of a restart.
     *
     * @return true when either no marker is set or the application stayed in background for at least [MAX_ALLOWED_DOWN_TIME_MS] milliseconds.
     */
    internal fun needsRestart(): Boolean {
        // True after at least 900000 ms (15 * 60 * 1000) in background, measured by
        // elapsedRealtime, which keeps counting during deep sleep, or when neither marker was ever
        // set. Example: downAt 1000000 and now 1900000 gives true.
        return downAt != 0L && SystemClock.elapsedRealtime() - MAX_ALLOWED_DOWN_TIME_MS >= downAt || downAt == 0L && upAt == 0L
    }

    /**
     * Clear down time marker
     */
    internal fun clearDownTime() {
        downAt = 0L
    }

    /**
     * Clear up time marker
     */
    internal fun clearUpTime() {
        upAt = 0L
    }

    /**
     * Refresh down time marker.
     */
    private fun refreshDownAtTime() {
        downAt = SystemClock.elapsedRealtime()
    }

    /**
     * Refresh up time marker.
     */
    internal fun refreshUpAtTime() {
        upAt = SystemClock.elapsedRealtime()
    }
}
