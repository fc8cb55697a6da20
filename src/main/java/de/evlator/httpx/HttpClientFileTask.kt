/*
 * Downloads a response body into a local file and records disk problems in error instead of
 * throwing them. The constructor rejects a path that exists but is not a file, or that has no
 * parent, and create turns that rejection into a null result. onProcess checks free space against
 * the expected size, creates missing parent directories and opens the file with RandomAccessFile.
 * It then copies the stream at contentPosition through a reused buffer while state is
 * STATE_EXECUTING, and finally truncates and syncs the file. The file is deleted on cancellation
 * or on any recorded error, and the buffer is dropped on finish, cancellation and failure.
 */
package de.evlator.httpx

import android.util.Log
import de.evlator.httpx.internal.logError
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.URL
import java.text.StringCharacterIterator

abstract class HttpClientFileTask @JvmOverloads constructor(val file: File, private val bufferSize: Int = 16384) : HttpClientTask() {
    /**
     * Allocated on the first onProcess call and cleared when processing ends, so an idle task
     * holds no buffer.
     */
    private var buffer: ByteArray? = null
    /**
     * Only this class can set it; every failing branch of onProcess stores one of the companion
     * codes here before returning.
     */
    @HttpClientFileTaskError
    var error: Int = ERROR_OK
        private set

    /** Marks values of [error]: [ERROR_OK], [ERROR_NOT_A_FILE], [ERROR_UNRESOLVABLE_PATH], [ERROR_NO_SPACE],
     * [ERROR_CREATE_OR_ACCESS_FILE], [ERROR_SET_SIZE] or [ERROR_WRITING]*/
    @Retention(AnnotationRetention.SOURCE)
    annotation class HttpClientFileTaskError

    init {
        // The checks use the absolute form, so a relative name such as "a.bin" gets the working
        // directory as its parent instead of failing the parent check.
        val file = file.absoluteFile
        if (file.exists() && !file.isFile)
            throw IOException("path '$file' is not a file")
        if (file.parentFile == null)
            throw IOException("path '$file' has no parent directory")
        resumable()
    }

    override fun onProcess(inputStream: InputStream) {
        // The init block already checked this, but the path may have become a directory since.
        val fileSize = if (file.exists() && !file.isFile) {
            if (logLevel <= Log.DEBUG)
                Log.d(logTag, "[$id] '$file' already exists is not a file")
            error = ERROR_NOT_A_FILE
            return
        } else file.length()
        // Resolve existing parent directory for free space calculation.
        var path: File? = file.absoluteFile
        // Walks up until an existing ancestor is found, since usableSpace is only asked of an
        // existing path.
        while (path?.exists() == false)
            path = path.parentFile
        if (path == null) {
            if (logLevel <= Log.DEBUG)
                Log.d(logTag, "[$id] failed to resolve '$file'")
            error = ERROR_UNRESOLVABLE_PATH
            return
        }
        val freeSpace = path.usableSpace
        val contentLength = contentSize
        if (logLevel <= Log.VERBOSE) {
            Log.v(logTag, "[$id] local-file-size: ${if (file.exists()) "${fileSize} (${humanReadableByteCountBin(fileSize)})" else "not created"}")
            Log.v(logTag, "[$id] content-size: ${if (contentLength == -1L) "undetermined" else "${contentLength} (${humanReadableByteCountBin(contentLength)})"}")
            Log.v(logTag, "[$id] usable-space: ${freeSpace} (${humanReadableByteCountBin(freeSpace)})")
            Log.v(logTag, "[$id] total-space: ${path.totalSpace} (${humanReadableByteCountBin(path.totalSpace)})")
        }
        // With a known size, a download fails when the bytes still missing exceed the free space.
        // Example: content 100 MB, local file 30 MB, free 50 MB gives 70 > 50, so ERROR_NO_SPACE.
        // When no free space is reported, any file shorter than the content fails.
        if (    contentLength >= 0 && (
                    freeSpace  > 0 && contentLength - fileSize > freeSpace ||
                    freeSpace <= 0 && fileSize < contentLength
                )
        ) {
            error = ERROR_NO_SPACE
            delete(file, true)
            return
        }
        val parent = file.parentFile
        if (    parent != null &&
            !mkdirs(parent)
        ) {
            error = ERROR_CREATE_OR_ACCESS_FILE
            return
        }
        val io = try {
            RandomAccessFile(file, "rw")
        } catch (e: Throwable) {
            logError(e)
            error = ERROR_CREATE_OR_ACCESS_FILE
            delete(file, true)
            return
        }
        // An empty body truncates a leftover file to zero length and syncs it, without reading the
        // stream.
        if (contentLength == 0L) {
            if (fileSize != 0L) {
                try {
                    io.setLength(contentLength)
                } catch (e: Throwable) {
                    logError(e)
                    error = ERROR_SET_SIZE
                }
                if (error == ERROR_OK) {
                    try {
                        io.fd.sync()
                    } catch (e: Throwable) { /* ignore */ }
                }
            }
            try {
                io.close()
            } catch (e: Throwable) {
                logError(e)
            }
            if (error != ERROR_OK)
                delete(file, true)
            return
        }
        var buffer = buffer
        if (buffer == null) {
            buffer = ByteArray(bufferSize)
            this.buffer = buffer
        }
        // Writing starts at contentPosition, so a resumed download overwrites from that offset and
        // keeps the earlier bytes.
        io.seek(contentPosition)
        loop@while (state == STATE_EXECUTING) {
            try {
                val bytesRead = inputStream.read(buffer, 0, buffer.size)
                when {
                    // The end of the stream ends the copy normally; a read of zero bytes just
                    // tries again.
                    bytesRead == -1 -> break@loop
                    bytesRead >  0  -> {
                        try {
                            io.write(buffer, 0, bytesRead)
                        } catch (e: Throwable) {
                            logError(e)
                            error = when {
                                // A failed write counts as out-of-space only if free space was
                                // reported and less than one buffer is left; otherwise it is a
                                // plain write error.
                                freeSpace <= 0 || path.usableSpace >= buffer.size -> ERROR_WRITING
                                else -> ERROR_NO_SPACE
                            }
                            break@loop
                        }
                        continue@loop
                    }
                    else     -> continue@loop
                }
            } catch (e: Throwable) {
                // Read errors are passed on to the caller.
                try {
                    io.close()
                } catch (ignored: Throwable) { /* ignore */ }
                throw e
            }
        }
        if (!isCancelled && error == ERROR_OK) {
            val pos = contentPosition
            // Cuts off old bytes beyond the end position, for example a 500-byte leftover file
            // whose download ends at 300 is set to 300 bytes.
            if (pos < fileSize) {
                try {
                    io.setLength(pos)
                } catch (e: Throwable) {
                    logError(e)
                    error = ERROR_SET_SIZE
                }
            }
            if (error == ERROR_OK) {
                try {
                    io.fd.sync()
                } catch (e: Throwable) { /* ignore */ }
            }
        }
        io.close()
        this.buffer = null
        // A cancelled or failed copy leaves no partial file behind.
        if (isCancelled || error != ERROR_OK)
            delete(file, true)
    }

    internal override fun finish() {
        super.finish()
        buffer = null
    }

    internal override fun cancelled() {
        super.cancelled()
        buffer = null
    }

    internal override fun failure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        super.failure(errorCode, suggestionCode, exception)
        buffer = null
    }

    companion object {
        const val ERROR_OK = 0
        const val ERROR_NOT_A_FILE = 1
        const val ERROR_UNRESOLVABLE_PATH = 2
        const val ERROR_NO_SPACE = 3
        const val ERROR_CREATE_OR_ACCESS_FILE = 4
        const val ERROR_SET_SIZE = 5
        const val ERROR_WRITING = 6

        private fun humanReadableByteCountBin(bytes: Long): String {
            // Long.MIN_VALUE has no positive counterpart, so it is clamped before taking the
            // absolute value.
            val absB = if (bytes == Long.MIN_VALUE) Long.MAX_VALUE else Math.abs(bytes)
            if (absB < 1024) {
                return "$bytes B"
            }
            var value = absB
            val ci = StringCharacterIterator("KMGTPE")
            var i = 40
            // Each step divides the value by 1024 and moves to the next unit letter, so the
            // printed number is value / 1024 in the chosen unit.
            while (i >= 0 && absB > 0xfffccccccccccccL shr i) {
                value = value shr 10
                ci.next()
                i -= 10
            }
            value *= java.lang.Long.signum(bytes).toLong()
            return String.format("%.1f %ciB", value / 1024.0, ci.current())
        }

        @JvmStatic
        @JvmOverloads
        fun create(url: String, file: File, bufferSize: Int = 16384): HttpClientFileTask? = try {
            object : HttpClientFileTask(file, bufferSize) {
                /**
                 * Prefers the last response URL, so a later request goes to the address from the
                 * previous response.
                 */
                override val url: URL
                    get() = lastResponseUrl ?: url.toURL()
            }
        } catch (e: IOException) {
            // Only the IOException from the init checks is caught; that is when create returns
            // null.
            logError(HttpClient.logLevel, HttpClient.logTag, e)
            null
        }

        private fun mkdirs(path: File): Boolean {
            if (!path.exists()) {
                // Search for the topmost missing directory.
                var ancestor: File? = path
                var topmostMissing: File? = path
                // Finds the highest directory that mkdirs would create, so that directory can be
                // removed again on failure.
                while (ancestor != null && !ancestor.exists()) {
                    topmostMissing = ancestor
                    ancestor = ancestor.parentFile
                }
                if (ancestor == null)
                    return false
                else if (!path.mkdirs()) {
                    // mkdirs also returns false when the directory already exists, so an existing
                    // directory still counts as success.
                    if (path.isDirectory)
                        return true
                    else {
                        // Remove the topmost missing directory again, if it was created and is empty.
                        topmostMissing?.run { delete(path = this, deleteOnlyEmpty = true) }
                        return false
                    }
                }
            }
            return true
        }

        private fun delete(path: File, deleteOnlyEmpty: Boolean) {
            if (path.exists()) {
                // A non-empty directory is kept when only empty ones may go; otherwise its
                // contents are deleted recursively before the directory itself.
                if (    path.isDirectory &&
                    path.listFiles()?.takeIf { it.isNotEmpty() }?.run {
                        // Abort the deletion, if required conditions are matched.
                        if (deleteOnlyEmpty) return else forEach { delete(path = it, deleteOnlyEmpty = false) }
                    } != null
                ) { /* do nothing */ }
                // Delete the file or empty directory.
                path.delete()
            }
        }
    }
}
