package de.evlator.wse.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Helper {
    private val calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"))!!
    private val calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"))!!

    /**
     * Callers get clones, so the shared calendars are never mutated. A clone keeps the time from
     * when Helper was first used, so callers set their own time.
     */
    fun getCalendarInstance() = calendar.clone() as Calendar
    fun getCalendarInstanceUTC() = calendarUTC.clone() as Calendar

    fun createSha256ForRequest(data: String?, rawUrl: String?): String? {
        if (rawUrl.isNullOrEmpty())   return null
        var url = rawUrl!!

        // The hash input is the URL without a leading slash, cut at its first dot, then data. For
        // example, "/api/list.json" with data "x" hashes "api/listx".
        if (url.startsWith("/")) url = url.substring(1)
        if (url.contains(".")) url = url.substring(0, url.indexOf("."))
        var rawInput = "$url"
        if (!data.isNullOrEmpty()) rawInput += data
        try {
            val bytes = MessageDigest.getInstance("SHA-256").digest(rawInput.toByteArray(Charset.forName("UTF-8")))
            return with(StringBuilder()) {
                bytes.forEach {
                    val hex = Integer.toHexString(0xFF and it.toInt())
                    // Pads single-digit bytes, e.g. 0x0A becomes "0a", so the result is always 64
                    // hex characters.
                    if (hex.length == 1)    append('0')
                    append(hex)
                }
                toString()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun showToast(context: Context, text: String) {
        // Off the main thread the call reposts itself, so the toast is always shown on the main
        // thread.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            if (context is Activity)    context.runOnUiThread { showToast(context, text) }
            else    Handler(Looper.getMainLooper()).post { showToast(context, text) }
            return
        }

        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    fun <T> selectNotNull(vararg ts: T?): T? {
        ts.forEach { if (it != null) return it }
        return null
    }

    fun <T> selectNotEmpty(vararg strings: T?): T? where T:CharSequence? {
        strings.forEach { if (!it.isNullOrEmpty()) return it }
        return null
    }

    fun isOfFormat(date: String?, format: String?): Boolean {
        if (date.isNullOrEmpty() || format.isNullOrEmpty())   return false

        val sdf = SimpleDateFormat(format, Locale.ENGLISH)
        // The round trip rejects strings that only parse leniently or with different padding, e.g.
        // day 30 of February formats back to a different date.
        try { if (date != sdf.format(sdf.parse(date))) return false } catch (ignore: Throwable) { return false }

        return true
    }

    fun getDateFormatted(date: String?, format: String): Date? {
        if (date.isNullOrEmpty() || format.isNullOrEmpty())   return null

        // German month and day names, unlike isOfFormat, which uses English. Parsing uses the
        // device's default time zone.
        val sdf = SimpleDateFormat(format, Locale.GERMAN)
        try { if (date != sdf.format(sdf.parse(date))) return null } catch (ignore: Throwable) { return null }

        return sdf.parse(date)
    }

    fun getDateString(timeStampInMillis: Long, format: String): String? {
        val calendar = getCalendarInstance()
        calendar.timeInMillis = timeStampInMillis

        return getDateString(calendar.time, format)
    }

    fun getDateString(date: Date, format: String): String? {
        return try {
            SimpleDateFormat(format, Locale.GERMAN).format(date)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    fun getDaysDiff(timeStampLeft: Long, timeStampRight: Long): Int {
        val l = getCalendarInstance()    ;   l.timeInMillis = timeStampLeft
        val r = getCalendarInstance()    ;   r.timeInMillis = timeStampRight

        return getDaysDiff(l, r)
    }

    fun getDaysDiff(left: Calendar, right: Calendar): Int {
        var result = false  ;   var diff: Int

        // the passed calendars themselves are advanced while counting
        var left = left   ;  var right = right
        // Counts calendar days and ignores the time of day. Across years the earlier calendar is
        // swapped to the left and the result negated.
        if (right.get(YEAR) != left.get(YEAR)) {
            if (right.get(YEAR) < left.get(YEAR))    {  result = true  ;  val t = left  ;  left = right  ;  right = t  }

            var actualMaxLeft = left.getActualMaximum(DAY_OF_YEAR)
            diff = (actualMaxLeft - left.get(DAY_OF_YEAR))
            left.add(YEAR, 1)

            // Each full year in between adds its actual length, 365 or 366. For example, the last
            // day of one year to the first of the next gives 0 + 1 = 1.
            while (left.get(YEAR) < right.get(YEAR)) {   actualMaxLeft = left.getActualMaximum(DAY_OF_YEAR)   ;   diff += actualMaxLeft  ;   left.add(YEAR, 1) }
            diff += right.get(DAY_OF_YEAR)
        }
        else    diff = (right.get(DAY_OF_YEAR) - left.get(DAY_OF_YEAR))

        return (if (result) -diff else diff)
    }

    fun getDaysDiff(l: Date, r: Date): Int {
        val cl = getCalendarInstance()    ;   cl.time = l
        val cr = getCalendarInstance()    ;   cr.time = r

        return getDaysDiff(cl, cr)
    }

    fun isSameDay(l: Date, r: Date): Boolean {
        val cl = getCalendarInstance()    ;   cl.time = l
        val cr = getCalendarInstance()    ;   cr.time = r

        return (cl.get(YEAR) == cr.get(YEAR) && cl.get(DAY_OF_YEAR) == cr.get(DAY_OF_YEAR))
    }

    fun toDate(timeInMillis: Long): Date {
        return getCalendarInstance().let { it.timeInMillis = timeInMillis  ;  it.time }
    }

    fun getTimeStampInMillis(date: Date): Long {
        return getCalendarInstance().let { it.time = date  ;  it.timeInMillis }
    }

    fun getTimeStampInMillis(s: String, format: String): Long {
        val dateAsDate = getDateFormatted(s, format)
        // Returns -1 when the string does not match the format.
        return dateAsDate?.let { getTimeStampInMillis(it) } ?: -1
    }

    fun getTimeStampInSek(date: Date): Long {
        return getCalendarInstance().let { it.time = date  ;  it.timeInMillis / 1000 }
    }

    fun getTimeStampInSek(s: String, format: String): Long {
        val dateAsDate = getDateFormatted(s, format)
        return dateAsDate?.let { getTimeStampInSek(it) } ?: -1
    }

    fun getMonthYearFormatted(date: Date): String {
        // The month name comes from the device's default locale.
        return getCalendarInstance().let { it.time = date  ;  DateFormatSymbols.getInstance().months[it.get(MONTH)] + " " + it.get(YEAR) }
    }

    fun countSubString(s: String, sub: String): Int {
        // Counts non-overlapping matches, e.g. "a,b,,c" with "," gives 3.
        return s.split(sub).size - 1
    }

}
