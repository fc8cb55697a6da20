/*
 * Writes messages to Android's Log at error, warning, info, debug and verbose levels through two
 * groups of overloads. Task overloads take the threshold and tag from an HttpClientTask and print
 * only when the task's level is at or below the message level. Tag overloads take an explicit
 * threshold and tag and go through checkedLogPrintln, where Log.isLoggable can enable output that
 * the threshold would block. Message lambdas run only once printing is decided, and exceptions are
 * appended as text by stackTraceString.
 */
package de.evlator.httpx.internal

import android.util.Log
import de.evlator.httpx.HttpClientTask
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Writes [msg] (and the stack trace of [exception], if given) when [logLevel] reaches [allowedLogLevel].
 */
private inline fun logPrintln(
    allowedLogLevel: Int,
    logLevel: Int,
    tag: String,
    exception: Throwable? = null,
    msg: () -> String,
) {
    // Android levels rise from VERBOSE (2) to ERROR (6), so a threshold of INFO (4) prints WARN
    // (5) but skips DEBUG (3).
    if (allowedLogLevel <= logLevel) {
        if (exception != null) {
            Log.println(logLevel, tag, msg() + "\n" + exception.stackTraceString)
        } else {
            Log.println(logLevel, tag, msg())
        }
    }
}

/**
 * Checks for output enablement using the specified minimum logging level.
 * Checks for output enablement using [Log.isLoggable] for [logLevel].
 * The stack trace is only attached when debug output is enabled.
 */
@PublishedApi internal inline fun checkedLogPrintln(
    allowedLogLevel: Int,
    logLevel: Int,
    tag: String,
    exception: Throwable? = null,
    msg: () -> String,
) {
    @Suppress("NAME_SHADOWING")
    var allowedLogLevel = allowedLogLevel
    // When the threshold would block this message, Log.isLoggable for the tag decides instead; if
    // it allows logLevel, the threshold is lowered to logLevel. For example, a threshold of ERROR,
    // a DEBUG message and a tag loggable at DEBUG set allowedLogLevel to DEBUG, and the message
    // prints.
    if (allowedLogLevel > logLevel) {
        if (!Log.isLoggable(tag, logLevel)) {
            return
        }
        allowedLogLevel = logLevel
    }

    // The stack trace is kept only if the threshold is DEBUG or lower, or the tag is loggable at
    // DEBUG; otherwise msg() is printed alone and the exception is dropped.
    val ex = if (exception != null && (allowedLogLevel <= Log.DEBUG || Log.isLoggable(tag, Log.DEBUG))) exception else null
    if (allowedLogLevel <= logLevel) {
        if (ex != null) {
            Log.println(logLevel, tag, msg() + "\n" + ex.stackTraceString)
        } else {
            Log.println(logLevel, tag, msg())
        }
    }
}

/**
 * Logs the task id and the exception message; the stack trace is only attached
 * when the task logs at debug level or below.
 */
private inline fun uncheckedLogPrintln(logLevel: Int, task: HttpClientTask, exception: Throwable?) {
    val taskLogLevel: Int = task.logLevel
    val tag: String = task.logTag
    // Unlike checkedLogPrintln, there is no Log.isLoggable fallback: only the task's own level
    // decides both printing and the stack trace.
    val ex =
        if (exception != null && task.logLevel <= Log.DEBUG) exception
        else null
    if (taskLogLevel <= logLevel) {
        if (ex != null) {
            // For task id 7 and an exception with message "timeout", this prints "[7] timeout"
            // followed by the trace; with no exception, only "[7] " is printed.
            Log.println(logLevel, tag, "[${task.id}] ${exception?.message ?: ""}\n${ex.stackTraceString}")
        } else {
            Log.println(logLevel, tag, "[${task.id}] ${exception?.message ?: ""}")
        }
    }
}

/**
 * Logs [msg]; the stack trace is only attached when the task logs at debug level or below.
 */
@PublishedApi internal inline fun uncheckedLogPrintln(
    logLevel: Int,
    task: HttpClientTask,
    exception: Throwable?,
    msg: () -> String,
) {
    val taskLogLevel: Int = task.logLevel
    val tag = task.logTag
    // Same trace rule as the overload above, but the text comes from msg alone, without the task
    // id prefix.
    val ex =
        if (exception != null && task.logLevel <= Log.DEBUG) exception
        else null
    if (taskLogLevel <= logLevel) {
        if (ex != null) {
            Log.println(logLevel, tag, msg() + "\n" + ex.stackTraceString)
        } else {
            Log.println(logLevel, tag, msg())
        }
    }
}

/**
 * Logs "[id] message" at ERROR using the task's level and tag; with no exception, the text is just
 * the bracketed id.
 */
fun logError(task: HttpClientTask, exception: Throwable? = null) {
    uncheckedLogPrintln(Log.ERROR, task, exception)
}

/**
 * [logError] for the task itself, as its subclasses call it.
 */
@JvmName("logTaskError")
fun HttpClientTask.logError(exception: Throwable?) = logError(this, exception)

/**
 * Being inline, msg is inlined at the call site and evaluated only when the task's level allows
 * ERROR.
 */
inline fun logError(
    task: HttpClientTask,
    exception: Throwable? = null,
    msg: () -> String,
) {
    uncheckedLogPrintln(Log.ERROR, task, exception, msg)
}

/**
 * The logged text is the exception's message, or an empty string when there is no exception or it
 * has no message.
 */
fun logError(allowedLogLevel: Int, logTag: String, exception: Throwable? = null) {
    checkedLogPrintln(
        allowedLogLevel, Log.ERROR, logTag,
        exception,
        { exception?.message ?: "" },
    )
}

/**
 * msg runs only if the threshold or Log.isLoggable permits ERROR for logTag.
 */
inline fun logError(
    allowedLogLevel: Int,
    logTag: String,
    exception: Throwable? = null,
    msg: () -> String,
) {
    checkedLogPrintln(allowedLogLevel, Log.ERROR, logTag, exception, msg)
}

fun logWarning(task: HttpClientTask, exception: Throwable? = null) {
    uncheckedLogPrintln(Log.WARN, task, exception)
}

inline fun logWarning(
    task: HttpClientTask,
    exception: Throwable? = null,
    msg: () -> String,
) {
    uncheckedLogPrintln(Log.WARN, task, exception, msg)
}

fun logWarning(allowedLogLevel: Int, logTag: String, exception: Throwable? = null) {
    // Mixes positional and named arguments, which requires each argument to stay in its
    // parameter's position.
    checkedLogPrintln(
        allowedLogLevel,
        logLevel = Log.WARN,
        logTag,
        exception,
        msg = { exception?.message ?: "" },
    )
}

inline fun logWarning(
    allowedLogLevel: Int,
    logTag: String,
    exception: Throwable? = null,
    msg: () -> String,
) {
    checkedLogPrintln(allowedLogLevel, Log.WARN, logTag, exception, msg)
}

fun logInfo(task: HttpClientTask, exception: Throwable? = null) {
    uncheckedLogPrintln(Log.INFO, task, exception)
}

inline fun logInfo(
    task: HttpClientTask,
    exception: Throwable? = null,
    msg: () -> String,
) {
    uncheckedLogPrintln(Log.INFO, task, exception, msg)
}

fun logInfo(allowedLogLevel: Int, logTag: String, exception: Throwable? = null) {
    checkedLogPrintln(
        allowedLogLevel,
        logLevel = Log.INFO,
        logTag,
        exception,
        msg = { exception?.message ?: "" },
    )
}

inline fun logInfo(
    allowedLogLevel: Int,
    logTag: String,
    exception: Throwable? = null,
    msg: () -> String,
) {
    checkedLogPrintln(allowedLogLevel, Log.INFO, logTag, exception, msg)
}

fun logDebug(task: HttpClientTask, exception: Throwable? = null) {
    uncheckedLogPrintln(Log.DEBUG, task, exception)
}

inline fun logDebug(
    task: HttpClientTask,
    exception: Throwable? = null,
    msg: () -> String,
) {
    uncheckedLogPrintln(Log.DEBUG, task, exception, msg)
}

fun logDebug(allowedLogLevel: Int, logTag: String, exception: Throwable? = null) {
    checkedLogPrintln(
        allowedLogLevel,
        logLevel = Log.DEBUG,
        logTag,
        exception,
        msg = { exception?.message ?: "" },
    )
}

inline fun logDebug(
    allowedLogLevel: Int,
    logTag: String,
    exception: Throwable? = null,
    msg: () -> String,
) {
    checkedLogPrintln(allowedLogLevel, Log.DEBUG, logTag, exception, msg)
}

fun logVerbose(task: HttpClientTask, exception: Throwable? = null) {
    uncheckedLogPrintln(Log.VERBOSE, task, exception)
}

inline fun logVerbose(
    task: HttpClientTask,
    exception: Throwable? = null,
    msg: () -> String,
) {
    uncheckedLogPrintln(Log.VERBOSE, task, exception, msg)
}

fun logVerbose(allowedLogLevel: Int, logTag: String, exception: Throwable? = null) {
    checkedLogPrintln(
        allowedLogLevel,
        logLevel = Log.VERBOSE,
        logTag,
        exception,
        msg = { exception?.message ?: "" },
    )
}

inline fun logVerbose(
    allowedLogLevel: Int,
    logTag: String,
    exception: Throwable? = null,
    msg: () -> String,
) {
    checkedLogPrintln(allowedLogLevel, Log.VERBOSE, logTag, exception, msg)
}

/**
 * Renders the full trace, including causes, as printed by printStackTrace.
 */
val Throwable.stackTraceString: String
    get() {
        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        printStackTrace(printWriter)
        // Flushing moves any text still buffered in the PrintWriter into the StringWriter before
        // it is read.
        printWriter.flush()
        return stringWriter.toString()
    }
