package de.evlator.httpx

import kotlin.jvm.JvmStatic

/**
 * Contains HttpClient error codes.
 */
object HttpClientErrorCodes {

    /**
     * Default error code no error
     */
    const val NONE = 4

    /**
     * Error while creating client instance
     */
    const val PREPARE_CLIENT_INSTANCE = 13

    /**
     * Error while creating URL instance
     */
    const val PREPARE_URL = 14

    /**
     * Unexpected error while creating URL instance
     */
    const val PREPARE_URL_UNEXPECTED = 15

    /**
     * Error while extracting username and password
     */
    const val PREPARE_URL_EXTRACT_AUTH = 16

    /**
     * Unexpected error while extracting username and password
     */
    const val PREPARE_URL_EXTRACT_AUTH_UNEXPECTED = 17

    /**
     * Error while creating request builder instance
     */
    const val PREPARE_REQUEST_BUILDER = 18

    /**
     * Request url is null
     */
    const val PREPARE_REQUEST_BUILDER_URL_NULL = 19

    /**
     * Request url is invalid
     */
    const val PREPARE_REQUEST_BUILDER_URL_ILLEGAL = 20

    /**
     * Unexpected error while setting request url
     */
    const val PREPARE_REQUEST_BUILDER_URL_UNEXPECTED = 21

    /**
     * Error while setting http header authorization
     */
    const val PREPARE_REQUEST_BUILDER_HEADER_AUTHORIZATION = 22

    /**
     * Error while set empty request body
     */
    const val PREPARE_REQUEST_BUILDER_POST_EMPTY = 23

    /**
     * Error while set request body
     */
    const val PREPARE_REQUEST_BUILDER_POST = 24

    /**
     * Error while set put request body
     */
    const val PREPARE_REQUEST_BUILDER_PUT = 25

    /**
     * Error while set empty put request body
     */
    const val PREPARE_REQUEST_BUILDER_PUT_EMPTY = 26

    /**
     * Method must be (POST or PUT)
     */
    const val PREPARE_REQUEST_BUILDER_POST_PUT_ELSE = 27

    /**
     * Error while setting resume part
     */
    const val PREPARE_REQUEST_BUILDER_RESUME_HEAD = 28

    /**
     * Error while setting resume part
     */
    const val PREPARE_REQUEST_BUILDER_RESUME_RANGE = 29

    /**
     * Error while setting user agent
     */
    const val PREPARE_REQUEST_BUILDER_USER_AGENT = 30

    /**
     * Error while preparing task request
     */
    const val PREPARE_REQUEST_BUILDER_TASK_REQUEST_PREPARE = 31

    /**
     * Error while building request
     */
    const val PREPARE_REQUEST_BUILDER_BUILD = 32

    /**
     * Error while preparing request builder within client
     */
    const val PREPARE_REQUEST_BUILDER_TASK_CLIENT_PREPARE = 54

    /**
     * Unhandled error while executing the call
     */
    const val EXECUTE_CALL_UNHANDLED = 33

    /**
     * Unhandled error while processing the call
     */
    const val PROCESS_CALL_UNHANDLED = 34

    /**
     * Fired if the thread is interrupted while delaying a HTTP request.
     */
    const val INTERRUPTED_DELAY = 35

    /**
     * Error while processing the response (1XX)
     */
    const val RESPONSE_CODE_1XX_UNHANDLED = 36

    /**
     * Error while processing the response (2XX)
     */
    const val RESPONSE_CODE_2XX_UNHANDLED = 37

    /**
     * Error while processing the response (3XX)
     */
    const val RESPONSE_CODE_3XX_UNHANDLED = 38

    /**
     * Error while processing the response (4XX)
     */
    const val RESPONSE_CODE_4XX_UNHANDLED = 39

    /**
     * Error while processing the response (5XX)
     */
    const val RESPONSE_CODE_5XX_UNHANDLED = 40

    /**
     * Error while processing the response (LXX)
     */
    const val RESPONSE_CODE_LXX_UNHANDLED = 41

    /**
     * Error while processing the response (HXX)
     */
    const val RESPONSE_CODE_HXX_UNHANDLED = 42

    /**
     * Server has returned a response with no body
     */
    const val RESPONSE_NO_BODY = 43

    /**
     * Server has returned a partial response, but we did not request for a partial response
     */
    const val RESPONSE_UNWANTED_PARTIAL = 45

    /**
     * Unknown server side exception
     */
    const val RESPONSE_UNKNOWN_EXCEPTION = 47

    /**
     * No service associated with specified host
     */
    const val REQUEST_ROUTE_NOT_FOUND = 48

    /**
     * Client session timed out or underlying TCP connection timed out
     */
    const val REQUEST_TIMEOUT = 49

    /**
     * Connect to the remote server failed
     */
    const val REQUEST_CONNECT = 50

    /**
     * Remote server responded with invalid protocol violation
     */
    const val REQUEST_PROTOCOL = 51

    /**
     * Could not resolve key (e.g. hostname)
     */
    const val REQUEST_UNKNOWN_HOST = 52

    /**
     * Unknown client side exception
     */
    const val REQUEST_UNKNOWN_EXCEPTION = 53

    /**
     * The device is offline
     */
    const val TEST_CONNECTION_OFFLINE = 55

    /**
     * No client authenticating certificate is found
     */
    const val REQUEST_SSL_PEER_UNVERIFIED = 56

    /**
     * Error during handshake with SSL peer
     */
    const val REQUEST_SSL_HANDSHAKE = 57

    /**
     * SSL protocol error (e.g. Bad certificate, CLIENT_ERROR on certificate revocation, ...)
     */
    const val REQUEST_SSL_PROTOCOL = 58

    /**
     * Decryption or encryption error while doing SSL encryption
     */
    const val REQUEST_SSL_KEY = 59

    /**
     * Unknown client side SSL exception
     */
    const val REQUEST_SSL_UNKNOWN_EXCEPTION = 60

    /**
     * CertPathValidatorException is thrown during certificate validation (e.g.: self signed,
     * certificate chain broken, ...)
     */
    const val REQUEST_SECURITY_CERT_PATH_VALIDATOR = 61

    /**
     * CertificateExpiredException is thrown if certificate is expired
     */
    const val REQUEST_SECURITY_CERTIFICATE_EXPIRED = 62

    /**
     * CertificateNotYetValidException is thrown if certificate is not yet valid
     */
    const val REQUEST_SECURITY_CERTIFICATE_NOT_YET_VALID = 63

    /**
     * CertificateRevokedException is thrown if certificate is revoked
     */
    const val REQUEST_SECURITY_CERTIFICATE_REVOKED = 64

    /**
     * Unknown client side security certificate exception
     */
    const val REQUEST_SECURITY_CERTIFICATE_UNKNOWN_EXCEPTION = 65

    /**
     * Unknown client side security exception
     */
    const val REQUEST_SECURITY_UNKNOWN_EXCEPTION = 66

    /**
     * No valid context found, cannot determine network state
     */
    const val PREPARE_NETWORK_NO_CONTEXT = 67

    /**
     * No network is available
     */
    const val PREPARE_NETWORK_NONE_AVAILABLE = 68

    /**
     * Error while preparing request builder for a HEAD request
     */
    const val PREPARE_REQUEST_BUILDER_HEAD = 69

    /**
     * Task was started but not finished
     */
    const val FINISH_TASK = 70

    /**
     * Task finish listener was executed but task was not finished
     */
    const val FINISH_TASK_LISTENER = 71

    /**
     * Global finish listener was executed but task was not finished
     */
    const val FINISH_GLOBAL_LISTENER = 72

    /**
     * Task init method was executed without responsibility for task
     */
    const val PREPARE_TASK_INIT = 73

    /**
     * Checks if a task encountered an error caused by connectivity problems.
     *
     * @param errorCode The error code to check.
     *
     * @see REQUEST_CONNECT see {@link REQUEST_CONNECT}
     * @see REQUEST_PROTOCOL see {@link REQUEST_PROTOCOL}
     * @see REQUEST_ROUTE_NOT_FOUND see {@link REQUEST_ROUTE_NOT_FOUND}
     * @see REQUEST_TIMEOUT see {@link REQUEST_TIMEOUT}
     * @see REQUEST_UNKNOWN_HOST see {@link REQUEST_UNKNOWN_HOST}
     *
     * @return True if the error code signals the host could not be reached.
     */
    @JvmStatic
    fun isNotReachable(errorCode: Int): Boolean {
        // The offline codes (55 and 68) also count as not reachable, through the fallback to
        // isOffline. A new offline code added there changes this result as well.
        return when (errorCode) {
            // REQUEST_PROTOCOL counts as unreachable here but does not qualify in
            // qualifiesForTestConnection. The two unknown-exception codes qualify there but are
            // not counted here. The two sets differ, so a change to one does not carry over to the
            // other.
            REQUEST_ROUTE_NOT_FOUND,
            REQUEST_TIMEOUT,
            REQUEST_CONNECT,
            REQUEST_PROTOCOL,
            REQUEST_UNKNOWN_HOST,
                -> true
            else -> isOffline(errorCode)
        }
    }

    /**
     * Translates HTTP status code to error code.
     *
     * @param httpCode HTTP status code to translate
     *
     * @return Error code
     */
    @JvmStatic
    fun httpCodeToErrorCode(httpCode: Int): Int {
        // The result is a code of this object, not the HTTP status. Only 100 to 103 keep their
        // number. From 200 on, the listed statuses map onto the consecutive values 104 to 161, so
        // 200 gives 104, 404 gives 127 and 511 gives 161. Callers must not compare the result with
        // raw HTTP status numbers.
        return when (httpCode) {
            100 -> RESPONSE_CODE_CONTINUE // 100
            101 -> RESPONSE_CODE_SWITCHING_PROTOCOLS // 101
            102 -> RESPONSE_CODE_PROCESSING // 102
            103 -> RESPONSE_CODE_EARLY_HINTS // 103
            // This is the first branch where the returned value differs from the status it
            // matches: 200 gives 104.
            200 -> RESPONSE_CODE_OK // 200
            201 -> RESPONSE_CODE_CREATED // 201
            202 -> RESPONSE_CODE_ACCEPTED // 202
            203 -> RESPONSE_CODE_NON_AUTHORITATIVE_INFORMATION // 203
            204 -> RESPONSE_CODE_NO_CONTENT // 204
            205 -> RESPONSE_CODE_RESET_CONTENT // 205
            206 -> RESPONSE_CODE_PARTIAL_CONTENT // 206
            207 -> RESPONSE_CODE_MULTI_STATUS // 207
            208 -> RESPONSE_CODE_ALREADY_REPORTED // 208
            // 226 is the only status above 208 in the 2xx range that has a branch.
            226 -> RESPONSE_CODE_IM_USED // 226
            300 -> RESPONSE_CODE_MULTIPLE_CHOICES // 300
            301 -> RESPONSE_CODE_MOVED_PERMANENTLY // 301
            302 -> RESPONSE_CODE_FOUND // 302
            303 -> RESPONSE_CODE_SEE_OTHER // 303
            304 -> RESPONSE_CODE_NOT_MODIFIED // 304
            305 -> RESPONSE_CODE_USE_PROXY // 305
            306 -> RESPONSE_CODE_SWITCH_PROXY // 306
            307 -> RESPONSE_CODE_TEMPORARY_REDIRECT // 307
            308 -> RESPONSE_CODE_PERMANENT_REDIRECT // 308
            400 -> RESPONSE_CODE_BAD_REQUEST // 400
            401 -> RESPONSE_CODE_UNAUTHORIZED // 401
            402 -> RESPONSE_CODE_PAYMENT_REQUIRED // 402
            403 -> RESPONSE_CODE_FORBIDDEN // 403
            404 -> RESPONSE_CODE_NOT_FOUND // 404
            405 -> RESPONSE_CODE_METHOD_NOT_ALLOWED // 405
            406 -> RESPONSE_CODE_NOT_ACCEPTABLE // 406
            407 -> RESPONSE_CODE_PROXY_AUTHENTICATION_REQUIRED // 407
            408 -> RESPONSE_CODE_REQUEST_TIMEOUT // 408
            409 -> RESPONSE_CODE_CONFLICT // 409
            410 -> RESPONSE_CODE_GONE // 410
            411 -> RESPONSE_CODE_LENGTH_REQUIRED // 411
            412 -> RESPONSE_CODE_PRECONDITION_FAILED // 412
            413 -> RESPONSE_CODE_PAYLOAD_TOO_LARGE // 413
            414 -> RESPONSE_CODE_URI_TOO_LONG // 414
            415 -> RESPONSE_CODE_UNSUPPORTED_MEDIA_TYPE // 415
            416 -> RESPONSE_CODE_RANGE_NOT_SATISFIABLE // 416
            417 -> RESPONSE_CODE_EXPECTATION_FAILED // 417
            418 -> RESPONSE_CODE_IM_A_TEAPOT // 418
            // 419 and 420 have no branch, so they reach the range fallback below.
            421 -> RESPONSE_CODE_MISDIRECTED_REQUEST // 421
            422 -> RESPONSE_CODE_UNPROCESSABLE_ENTITY // 422
            423 -> RESPONSE_CODE_LOCKED // 423
            424 -> RESPONSE_CODE_FAILED_DEPENDENCY // 424
            426 -> RESPONSE_CODE_UPGRADE_REQUIRED // 426
            428 -> RESPONSE_CODE_PRECONDITION_REQUIRED // 428
            429 -> RESPONSE_CODE_TOO_MANY_REQUESTS // 429
            431 -> RESPONSE_CODE_REQUEST_HEADER_FIELDS_TOO_LARGE // 431
            451 -> RESPONSE_CODE_UNAVAILABLE_FOR_LEGAL_REASONS // 451
            500 -> RESPONSE_CODE_INTERNAL_SERVER_ERROR // 500
            501 -> RESPONSE_CODE_NOT_IMPLEMENTED // 501
            502 -> RESPONSE_CODE_BAD_GATEWAY // 502
            503 -> RESPONSE_CODE_SERVICE_UNAVAILABLE // 503
            504 -> RESPONSE_CODE_GATEWAY_TIMEOUT // 504
            505 -> RESPONSE_CODE_HTTP_VERSION_NOT_SUPPORTED // 505
            506 -> RESPONSE_CODE_VARIANT_ALSO_NEGOTIATES // 506
            507 -> RESPONSE_CODE_INSUFFICIENT_STORAGE // 507
            508 -> RESPONSE_CODE_LOOP_DETECTED // 508
            510 -> RESPONSE_CODE_NOT_EXTENDED // 510
            511 -> RESPONSE_CODE_NETWORK_AUTHENTICATION_REQUIRED // 511
            else -> when {
                // A status without its own branch falls back to the code for its hundred. 419, for
                // example, gives RESPONSE_CODE_4XX_UNHANDLED (39). The ranges do not overlap, so
                // their order does not change the result.
                httpCode in 100..199 -> RESPONSE_CODE_1XX_UNHANDLED
                httpCode in 200..299 -> RESPONSE_CODE_2XX_UNHANDLED
                httpCode in 300..399 -> RESPONSE_CODE_3XX_UNHANDLED
                httpCode in 400..499 -> RESPONSE_CODE_4XX_UNHANDLED
                httpCode in 500..599 -> RESPONSE_CODE_5XX_UNHANDLED
                // Any value below 100, including zero and negatives, gives
                // RESPONSE_CODE_LXX_UNHANDLED (41). Anything from 600 up gives
                // RESPONSE_CODE_HXX_UNHANDLED (42). Every Int therefore maps to some code, and
                // none of them is NONE.
                httpCode < 100 -> RESPONSE_CODE_LXX_UNHANDLED
                else -> RESPONSE_CODE_HXX_UNHANDLED
            }
        }
    }

    /**
     * Checks if a task encountered an error caused by offline mode.
     *
     * @see TEST_CONNECTION_OFFLINE see {@link TEST_CONNECTION_OFFLINE}
     * @see PREPARE_NETWORK_NONE_AVAILABLE see {@link PREPARE_NETWORK_NONE_AVAILABLE}
     *
     * @param errorCode error code to test
     *
     * @return If the error code signals the device was offline.
     */
    @JvmStatic
    fun isOffline(errorCode: Int): Boolean {
        // Exactly two codes count as offline: TEST_CONNECTION_OFFLINE (55) and
        // PREPARE_NETWORK_NONE_AVAILABLE (68). isNotReachable relies on this check for them.
        return errorCode == TEST_CONNECTION_OFFLINE || errorCode == PREPARE_NETWORK_NONE_AVAILABLE
    }

    /**
     * Checks if a task with specified error code qualifies for a ping test.
     *
     * @see REQUEST_ROUTE_NOT_FOUND see {@link REQUEST_ROUTE_NOT_FOUND}
     * @see REQUEST_TIMEOUT see {@link REQUEST_TIMEOUT}
     * @see REQUEST_CONNECT see {@link REQUEST_CONNECT}
     * @see RESPONSE_UNKNOWN_EXCEPTION see {@link RESPONSE_UNKNOWN_EXCEPTION}
     * @see REQUEST_UNKNOWN_HOST see {@link REQUEST_UNKNOWN_HOST}
     * @see REQUEST_UNKNOWN_EXCEPTION see {@link REQUEST_UNKNOWN_EXCEPTION}
     *
     * @param errorCode error code to test
     *
     * @return If task qualifies for a ping test
     */
    @JvmStatic
    fun qualifiesForTestConnection(errorCode: Int): Boolean {
        // The offline codes are not included, so an offline result never qualifies for the ping
        // test. Of the unknown codes, only RESPONSE_UNKNOWN_EXCEPTION and
        // REQUEST_UNKNOWN_EXCEPTION qualify. The SSL and security unknown codes return false.
        return when (errorCode) {
            RESPONSE_UNKNOWN_EXCEPTION,
            REQUEST_ROUTE_NOT_FOUND,
            REQUEST_TIMEOUT,
            REQUEST_CONNECT,
            REQUEST_UNKNOWN_HOST,
            REQUEST_UNKNOWN_EXCEPTION,
                -> true
            else -> false
        }
    }

    // Response Error Codes are based on the IANA HTTP Status Code Registry
    /**
     * Information
     */
    const val RESPONSE_CODE_CONTINUE = 100 // 100

    /**
     * The values 100 to 161 run without gaps, in the order of the HTTP status each stands for. The
     * trailing comment gives that status. No other code in this object falls in this range, so a
     * code from here can always be told apart from the preparation, request and security codes.
     */
    const val RESPONSE_CODE_SWITCHING_PROTOCOLS = 101 // 101

    const val RESPONSE_CODE_PROCESSING = 102 // 102

    const val RESPONSE_CODE_EARLY_HINTS = 103 // 103

    /**
     * Successful
     */
    const val RESPONSE_CODE_OK = 104 // 200

    /**
     * From here on, the value no longer equals the HTTP status, because the registry skips numbers
     * that this sequence does not. The trailing comment is the only record of which status the
     * value belongs to.
     */
    const val RESPONSE_CODE_CREATED = 105 // 201

    const val RESPONSE_CODE_ACCEPTED = 106 // 202

    const val RESPONSE_CODE_NON_AUTHORITATIVE_INFORMATION = 107 // 203

    const val RESPONSE_CODE_NO_CONTENT = 108 // 204

    const val RESPONSE_CODE_RESET_CONTENT = 109 // 205

    const val RESPONSE_CODE_PARTIAL_CONTENT = 110 // 206

    const val RESPONSE_CODE_MULTI_STATUS = 111 // 207

    const val RESPONSE_CODE_ALREADY_REPORTED = 112 // 208

    /**
     * 226 follows 208 directly, as the value 113. The statuses 209 to 225 have no constant and map
     * to RESPONSE_CODE_2XX_UNHANDLED.
     */
    const val RESPONSE_CODE_IM_USED = 113 // 226

    /**
     * Redirection
     */
    const val RESPONSE_CODE_MULTIPLE_CHOICES = 114 // 300

    const val RESPONSE_CODE_MOVED_PERMANENTLY = 115 // 301

    const val RESPONSE_CODE_FOUND = 116 // 302

    const val RESPONSE_CODE_SEE_OTHER = 117 // 303

    const val RESPONSE_CODE_NOT_MODIFIED = 118 // 304

    const val RESPONSE_CODE_USE_PROXY = 119 // 305

    /**
     * 306 has its own constant here, so it maps to 120 and not to the 3XX fallback.
     */
    const val RESPONSE_CODE_SWITCH_PROXY = 120 // 306

    const val RESPONSE_CODE_TEMPORARY_REDIRECT = 121 // 307

    const val RESPONSE_CODE_PERMANENT_REDIRECT = 122 // 308

    /**
     * Client Error
     */
    const val RESPONSE_CODE_BAD_REQUEST = 123 // 400

    const val RESPONSE_CODE_UNAUTHORIZED = 124 // 401

    const val RESPONSE_CODE_PAYMENT_REQUIRED = 125 // 402

    const val RESPONSE_CODE_FORBIDDEN = 126 // 403

    const val RESPONSE_CODE_NOT_FOUND = 127 // 404

    const val RESPONSE_CODE_METHOD_NOT_ALLOWED = 128 // 405

    const val RESPONSE_CODE_NOT_ACCEPTABLE = 129 // 406

    const val RESPONSE_CODE_PROXY_AUTHENTICATION_REQUIRED = 130 // 407

    const val RESPONSE_CODE_REQUEST_TIMEOUT = 131 // 408

    const val RESPONSE_CODE_CONFLICT = 132 // 409

    const val RESPONSE_CODE_GONE = 133 // 410

    const val RESPONSE_CODE_LENGTH_REQUIRED = 134 // 411

    const val RESPONSE_CODE_PRECONDITION_FAILED = 135 // 412

    const val RESPONSE_CODE_PAYLOAD_TOO_LARGE = 136 // 413

    const val RESPONSE_CODE_URI_TOO_LONG = 137 // 414

    const val RESPONSE_CODE_UNSUPPORTED_MEDIA_TYPE = 138 // 415

    const val RESPONSE_CODE_RANGE_NOT_SATISFIABLE = 139 // 416

    const val RESPONSE_CODE_EXPECTATION_FAILED = 140 // 417

    const val RESPONSE_CODE_IM_A_TEAPOT = 141 // 418

    /**
     * 421 follows 418 directly, as the value 142. 419 and 420 have no constant and map to
     * RESPONSE_CODE_4XX_UNHANDLED.
     */
    const val RESPONSE_CODE_MISDIRECTED_REQUEST = 142 // 421

    const val RESPONSE_CODE_UNPROCESSABLE_ENTITY = 143 // 422

    const val RESPONSE_CODE_LOCKED = 144 // 423

    const val RESPONSE_CODE_FAILED_DEPENDENCY = 145 // 424

    /**
     * 425 is skipped, so 426 takes 146. A status inserted here later would need a value outside
     * 100 to 161, or the values after it would have to shift, which changes codes callers may
     * already store.
     */
    const val RESPONSE_CODE_UPGRADE_REQUIRED = 146 // 426

    const val RESPONSE_CODE_PRECONDITION_REQUIRED = 147 // 428

    const val RESPONSE_CODE_TOO_MANY_REQUESTS = 148 // 429

    const val RESPONSE_CODE_REQUEST_HEADER_FIELDS_TOO_LARGE = 149 // 431

    const val RESPONSE_CODE_UNAVAILABLE_FOR_LEGAL_REASONS = 150 // 451

    /**
     * Server Error
     */
    const val RESPONSE_CODE_INTERNAL_SERVER_ERROR = 151 // 500

    const val RESPONSE_CODE_NOT_IMPLEMENTED = 152 // 501

    const val RESPONSE_CODE_BAD_GATEWAY = 153 // 502

    const val RESPONSE_CODE_SERVICE_UNAVAILABLE = 154 // 503

    const val RESPONSE_CODE_GATEWAY_TIMEOUT = 155 // 504

    const val RESPONSE_CODE_HTTP_VERSION_NOT_SUPPORTED = 156 // 505

    const val RESPONSE_CODE_VARIANT_ALSO_NEGOTIATES = 157 // 506

    const val RESPONSE_CODE_INSUFFICIENT_STORAGE = 158 // 507

    const val RESPONSE_CODE_LOOP_DETECTED = 159 // 508

    /**
     * 509 is skipped, so 510 takes 160 and 509 maps to RESPONSE_CODE_5XX_UNHANDLED.
     */
    const val RESPONSE_CODE_NOT_EXTENDED = 160 // 510

    /**
     * 161 is the highest value in this object. A newly mapped status needs a value that no
     * constant here already uses, and it needs a matching branch in httpCodeToErrorCode. Without
     * that branch, the fallback range code is returned.
     */
    const val RESPONSE_CODE_NETWORK_AUTHENTICATION_REQUIRED = 161 // 511
}
