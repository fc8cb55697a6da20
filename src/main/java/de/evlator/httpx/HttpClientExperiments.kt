package de.evlator.httpx

/**
 * Switches for behaviour that is off unless an app turns it on.
 */
object HttpClientExperiments {
    /**
     * Default of [HttpClientJsonReaderTask]'s `throwJsonError`: rethrow a JSON error from onProcess (the task fails)
     * instead of only keeping it in `jsonException`.
     */
    @JvmStatic
    var alwaysThrowJsonError: Boolean = false

    /**
     * Crashlytics non-fatal reports carry the request and response URLs, the error code and the response code
     * instead of the error code with the request path and query.
     */
    @JvmStatic
    var extendedCrashlyticsNonFatalReports: Boolean = false
}
