package app.core

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Hands a throwable to the loggers registered in [LoggerRegistry] for [priority]. A failing logger
 * above debug priority is reported at debug priority.
 */
fun logThrowable(priority: Int, t: Throwable?) {
    LoggerRegistry.loggers[priority]?.toList()?.forEach {
        try {
            it.logThrowable(t)
        } catch (e: Throwable) {
            if (priority > Log.DEBUG)
                logThrowable(Log.DEBUG, e)
        }
    }
}

/** Hands a message to the loggers registered for [priority]. */
fun logMessage(priority: Int, message: String) {
    LoggerRegistry.loggers[priority]?.toList()?.forEach {
        try {
            it.log(message)
        } catch (e: Throwable) {
            if (priority > Log.DEBUG)
                logThrowable(Log.DEBUG, e)
        }
    }
}

/** Hands a message and its cause to the loggers registered for [priority]. */
fun logMessage(priority: Int, message: String, t: Throwable?) {
    LoggerRegistry.loggers[priority]?.toList()?.forEach {
        try {
            it.logWithThrowable(message, t)
        } catch (e: Throwable) {
            if (priority > Log.DEBUG)
                logThrowable(Log.DEBUG, e)
        }
    }
}

fun log(priority: Int, t: Throwable?) = logThrowable(priority, t)
fun log(message: String) = logMessage(Log.INFO, message)
fun log(t: Throwable?) = logThrowable(Log.ERROR, t)
fun log(priority: Int, message: String) = logMessage(priority, message)
fun log(priority: Int, message: String, t: Throwable?) = logMessage(priority, message, t)

fun logWithPriority(priority: Int, t: Throwable?) = logThrowable(priority, t)
fun recordThrowable(priority: Int, t: Throwable?) = logThrowable(priority, t)
fun logStackTrace(priority: Int, t: Throwable?) = logThrowable(priority, t)
fun report(priority: Int, t: Throwable?) = logThrowable(priority, t)
fun report(t: Throwable?) = logThrowable(Log.ERROR, t)

fun logVerbose(message: String) = logMessage(Log.VERBOSE, message)
fun logVerbose(t: Throwable?) = logThrowable(Log.VERBOSE, t)
fun logDebug(message: String) = logMessage(Log.DEBUG, message)
fun logDebug(t: Throwable?) = logThrowable(Log.DEBUG, t)
fun logInfo(message: String) = logMessage(Log.INFO, message)
fun logInfo(t: Throwable?) = logThrowable(Log.INFO, t)
fun logWarning(message: String) = logMessage(Log.WARN, message)
fun logWarning(t: Throwable?) = logThrowable(Log.WARN, t)
fun logWarning(message: String, t: Throwable?) = AppLogger.logWarning(message, t)
fun logError(t: Throwable?) = logThrowable(Log.ERROR, t)
fun logError(message: String) = logMessage(Log.ERROR, message)

@JvmName("logErrorExt")
fun Throwable.logError() = logThrowable(Log.ERROR, this)
fun logIssue(message: String, t: Throwable?) = logMessage(Log.WARN, message, t)

/** Logs an exception that is reported as an error. */
fun logException(t: Throwable?) = logThrowable(Log.ERROR, t)
fun logException(priority: Int, t: Throwable?) = logThrowable(priority, t)
fun recordException(t: Throwable?) = logThrowable(Log.ERROR, t)
fun reportException(t: Throwable?) = logThrowable(Log.ERROR, t)

/** Leaves a trace of a step that led to a later failure. */
fun logBreadcrumb(t: Throwable?) = logThrowable(Log.INFO, t)

fun Throwable.logIt() = logThrowable(Log.ERROR, this)
fun Throwable.logIfDebug() = logThrowable(Log.DEBUG, this)

/** The throwable's stack trace as text. */
val Throwable.stackTraceString: String
    get() = try {
        StringWriter().also { writer ->
            PrintWriter(writer).use { printStackTrace(it) }
        }.toString()
    } catch (e: Throwable) {
        "Unable to get stack trace: ${e.message ?: e.javaClass.name}"
    }

@JvmName("stackTraceStringOf")
fun stackTraceString(t: Throwable) = t.stackTraceString
fun stackTraceOf(t: Throwable) = t.stackTraceString
fun stackTrace(t: Throwable) = t.stackTraceString
fun stackTraceText(t: Throwable) = t.stackTraceString

/** The throwable's message, or its class name when it has none. */
fun describeError(t: Throwable?) = t?.let { it.message ?: it.javaClass.name }

/** Java view of the logging functions for callers that log with a priority. */
object ErrorLog {
    @JvmStatic
    fun log(priority: Int, t: Throwable?) = logThrowable(priority, t)
}

/** Number of activities of the app on screen now (started and not stopped), as SessionListener counts them. */
val activityCount: Int
    get() = app.display.cachedPrimaryColor

/**
 * A log of what the user did, kept in memory for debug builds' on-screen log: each entry is an HTML
 * line (colours in font tags), also written to the debug log as plain text.
 */
object DebugLog {
    private const val MAX_ENTRIES = 200

    private val entries = ArrayDeque<CharSequence>()

    /** The newest entries last. */
    @JvmStatic
    val lines: List<CharSequence>
        get() = synchronized(entries) { entries.toList() }

    @JvmStatic
    fun log(html: String, t: Throwable?) {
        synchronized(entries) {
            entries.addLast(html)
            while (entries.size > MAX_ENTRIES) entries.removeFirst()
        }
        val plain = html.replace(Regex("<[^>]*>"), "")
        if (t != null) logMessage(android.util.Log.DEBUG, plain, t) else logDebug(plain)
    }

    @JvmStatic
    fun clear() = synchronized(entries) { entries.clear() }
}

/** One line per record for the feedback log file: time, level, logger, message and any stack trace. */
class LogFormatter : java.util.logging.Formatter() {
    private val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US)

    override fun format(record: java.util.logging.LogRecord): String {
        val time = synchronized(dateFormat) { dateFormat.format(java.util.Date(record.millis)) }
        val text = StringBuilder()
            .append(time).append(' ')
            .append(record.level.name).append(' ')
            .append(record.loggerName ?: "").append(": ")
            .append(formatMessage(record))
            .append('\n')
        record.thrown?.let { text.append(android.util.Log.getStackTraceString(it)).append('\n') }
        return text.toString()
    }
}

@JvmName("logExceptionExt")
fun Throwable.logException() = logThrowable(Log.ERROR, this)

@JvmName("logInfoExt")
fun String.logInfo() = logMessage(Log.INFO, this)
