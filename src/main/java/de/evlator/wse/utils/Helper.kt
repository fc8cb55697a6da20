/*
 * Date, hashing, URL and display helpers. Helper keeps one template calendar each for
 * Europe/Berlin and UTC and hands out clones, which its date methods build on together with
 * SimpleDateFormat. The top-level functions extend Uri.Builder and String to build data and image
 * URLs with paging and availability-window parameters. They also attach a SHA-256 checksum over a
 * key, the last path segment and the query payload, open links in another app, and fill a tile's
 * start or remaining-time label.
 */
package de.evlator.wse.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Browser
import android.text.TextUtils
import androidx.core.content.res.ResourcesCompat
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.data.BroadcastAsset
import de.evlator.wse.data.DataVault

import java.net.MalformedURLException
import java.net.URL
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

    fun getCalendarInstance() = calendar.clone() as Calendar
    fun getCalendarInstanceUTC() = calendarUTC.clone() as Calendar

    /**
     * The URL loses one leading slash and is cut at its first dot, and non-empty data is appended
     * before hashing. For example, "/api/items.json" with data "x" hashes "api/itemsx". The result
     * is 64 lowercase hex characters, or null for a null or empty URL or a digest failure.
     */
    fun createSha256ForRequest(data: String?, rawUrl: String?): String? {
        if (rawUrl.isNullOrEmpty())   return null
        var url = rawUrl!!

        if (url.startsWith("/")) url = url.substring(1)
        if (url.contains(".")) url = url.substring(0, url.indexOf("."))
        var rawInput = "$url"
        if (!data.isNullOrEmpty()) rawInput += data
        try {
            val bytes = MessageDigest.getInstance("SHA-256").digest(rawInput.toByteArray(Charset.forName("UTF-8")))
            return with(StringBuilder()) {
                bytes.forEach {
                    // Masking with 0xFF maps a negative byte into 0..255, and one-digit values get
                    // a leading 0 so each byte yields two characters: -1 becomes "ff" and 10
                    // becomes "0a".
                    val hex = Integer.toHexString(0xFF and it.toInt())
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
        // Toasts need the main thread. From any other thread the call re-posts itself there,
        // through the activity when there is one and otherwise through a main-looper Handler, and
        // then returns.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            if (context is Activity)    context.runOnUiThread { showToast(context, text) }
            else    Handler(Looper.getMainLooper()).post { showToast(context, text) }
            return
        }

        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns the first non-null argument, or null when all arguments are null or none are given.
     */
    fun <T> selectNotNull(vararg ts: T?): T? {
        ts.forEach { if (it != null) return it }
        return null
    }

    /**
     * Same as selectNotNull, except that empty sequences are skipped as well.
     */
    fun <T> selectNotEmpty(vararg strings: T?): T? where T:CharSequence? {
        strings.forEach { if (!it.isNullOrEmpty()) return it }
        return null
    }

    /**
     * A string matches only if parsing and formatting it again gives back the identical text, so
     * "1-5" against "MM-dd" (formatted back as "01-05") is rejected. A parse failure or an invalid
     * pattern also yields false.
     */
    fun isOfFormat(date: String?, format: String?): Boolean {
        if (date.isNullOrEmpty() || format.isNullOrEmpty())   return false

        val sdf = SimpleDateFormat(format, Locale.ENGLISH)
        try { if (date != sdf.format(sdf.parse(date))) return false } catch (ignore: Throwable) { return false }

        return true
    }

    /**
     * Uses the same round-trip check as isOfFormat, but with the German locale, so any month or
     * day names in the text are read in German.
     */
    fun getDateFormatted(date: String?, format: String): Date? {
        if (date.isNullOrEmpty() || format.isNullOrEmpty())   return null

        val sdf = SimpleDateFormat(format, Locale.GERMAN)
        try { if (date != sdf.format(sdf.parse(date))) return null } catch (ignore: Throwable) { return null }

        return sdf.parse(date)
    }

    fun getDateString(timeStampInMillis: Long, format: String): String? {
        val calendar = getCalendarInstance()
        calendar.timeInMillis = timeStampInMillis

        return getDateString(calendar.time, format)
    }

    /**
     * SimpleDateFormat is built without an explicit zone, so the text uses the JVM default time
     * zone. An invalid pattern returns null.
     */
    fun getDateString(date: Date, format: String): String? {
        return try {
            SimpleDateFormat(format, Locale.GERMAN).format(date)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Counts calendar-day boundaries in the Berlin zone, not 24-hour spans: 23:00 and 01:00 of the
     * next day differ by 1.
     */
    fun getDaysDiff(timeStampLeft: Long, timeStampRight: Long): Int {
        val l = getCalendarInstance()    ;   l.timeInMillis = timeStampLeft
        val r = getCalendarInstance()    ;   r.timeInMillis = timeStampRight

        return getDaysDiff(l, r)
    }

    /**
     * Within one year the result is the day-of-year difference. Across years, the earlier calendar
     * goes first: the days left in its year are added, then each full year in between at its
     * actual length, then the later day-of-year. The sign is flipped back if the two were swapped.
     */
    fun getDaysDiff(left: Calendar, right: Calendar): Int {
        var result = false  ;   var diff: Int

        // the passed calendars themselves are advanced while counting
        var left = left   ;  var right = right
        if (right.get(YEAR) != left.get(YEAR)) {
            // result records the swap so the returned sign stays right minus left.
            if (right.get(YEAR) < left.get(YEAR))    {  result = true  ;  val t = left  ;  left = right  ;  right = t  }

            var actualMaxLeft = left.getActualMaximum(DAY_OF_YEAR)
            // From day 360 of a 365-day year to day 5 of the next year: 365 - 360 = 5, plus 5
            // gives 10.
            diff = (actualMaxLeft - left.get(DAY_OF_YEAR))
            left.add(YEAR, 1)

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

    /**
     * Compares year and day of year in the Berlin zone, so instants one minute apart across Berlin
     * midnight count as different days.
     */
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

    /**
     * -1 marks a string that fails getDateFormatted's exact round-trip check.
     */
    fun getTimeStampInMillis(s: String, format: String): Long {
        val dateAsDate = getDateFormatted(s, format)
        return dateAsDate?.let { getTimeStampInMillis(it) } ?: -1
    }

    /**
     * Integer division truncates the milliseconds, so 1999 ms gives 1 s.
     */
    fun getTimeStampInSek(date: Date): Long {
        return getCalendarInstance().let { it.time = date  ;  it.timeInMillis / 1000 }
    }

    fun getTimeStampInSek(s: String, format: String): Long {
        val dateAsDate = getDateFormatted(s, format)
        return dateAsDate?.let { getTimeStampInSek(it) } ?: -1
    }

    /**
     * Month names come from the default locale's DateFormatSymbols. Calendar MONTH is 0-based, so
     * it indexes the array directly.
     */
    fun getMonthYearFormatted(date: Date): String {
        return getCalendarInstance().let { it.time = date  ;  DateFormatSymbols.getInstance().months[it.get(MONTH)] + " " + it.get(YEAR) }
    }

    /**
     * Kotlin's split keeps empty pieces, so the count is the number of pieces minus one: "a,b,,"
     * split on "," gives 4 pieces and 3 occurrences. Overlapping matches are not counted, so "aaa"
     * holds "aa" once.
     */
    fun countSubString(s: String, sub: String): Int {
        return s.split(sub).size - 1
    }

}

private const val API_KEY = ""

/**
 * Requests up to 1000 items from offset 0 in a single page.
 */
fun Uri.Builder.appendCalendarDataParams(): Uri.Builder {
    appendQueryParameter("numberOfItems", "1000")
    .appendQueryParameter("paginationOffset", "0")
    .appendQueryParameter("paginationLimit", "1000")

    return this
}

/**
 * date is in Unix seconds. The window starts at Berlin midnight of that day. When dayCount is 0 or
 * more, it ends at 23:59:59 Berlin time dayCount days later, so 0 covers one whole Berlin day.
 * Both bounds are sent as UTC fields without a zone suffix; at UTC+2, Berlin midnight is sent as
 * 22:00:00 of the previous UTC day.
 */
fun Uri.Builder.appendTimeWindow(date: Int, dayCount: Int = -1): Uri.Builder {
    val cal = Helper.getCalendarInstance()
    cal.timeInMillis = date * 1000L
    cal[Calendar.HOUR_OF_DAY] = 0
    cal[Calendar.MINUTE] = 0
    cal[Calendar.SECOND] = 0
    cal[Calendar.MILLISECOND] = 0
    // The clone holds the same instant. Setting its zone next changes only how the fields are
    // read, which turns Berlin wall-clock time into UTC fields.
    val calUtc = (cal.clone() as Calendar).apply { timeInMillis = cal.timeInMillis }

    calUtc.timeZone = TimeZone.getTimeZone("UTC")

    var data = String.format(
        Locale.ENGLISH, "%04d-%02d-%02dT%02d:%02d:%02d",
        calUtc[Calendar.YEAR], calUtc[Calendar.MONTH] + 1,
        calUtc[Calendar.DAY_OF_MONTH], calUtc[Calendar.HOUR_OF_DAY],
        calUtc[Calendar.MINUTE], calUtc[Calendar.SECOND]
    )

    appendQueryParameter("windowOfAvailabilityStart", data)

    // The default of -1 leaves out the end bound.
    if (dayCount > -1) {
        // MILLISECOND is still 0 from the start step, so the end lands on a whole second.
        cal.add(Calendar.DAY_OF_YEAR, dayCount)
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59

        // The UTC copy is moved to the new instant before its fields are read again.
        calUtc.timeInMillis = cal.timeInMillis

        data = String.format(
            Locale.ENGLISH, "%04d-%02d-%02dT%02d:%02d:%02d",
            calUtc[Calendar.YEAR], calUtc[Calendar.MONTH] + 1,
            calUtc[Calendar.DAY_OF_MONTH], calUtc[Calendar.HOUR_OF_DAY],
            calUtc[Calendar.MINUTE], calUtc[Calendar.SECOND]
        )

        appendQueryParameter("windowOfAvailabilityEnd", data)
    }


    return this
}

/**
 * Appends a "checksum" query parameter built from the key, the last path segment
 * (without extension) and the last "data" or "params" query value.
 */
fun putDataUrlChecksum(url: String, key: String = API_KEY): String {
    var url = url
    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(key)) {
        val u = Uri.parse(url)

        // The URL comes back unchanged when it has no path segment or the segment starts with a
        // dot. Otherwise the segment is cut at its first dot, so "items.json" becomes "items".
        var checksumFile = u.lastPathSegment ?: return url

        var index = checksumFile.indexOf('.')
        if (index == 0) return url

        if (index > 0) {
            checksumFile = checksumFile.substring(0, index)
        }


        var checksumQuery: String? = null
        val q = u.queryParameterNames
        // data takes precedence over params when both are present, and when a name repeats only
        // its last value counts. With neither present, the checksum covers only the key and the
        // file name.
        if (q.contains("data")) {
            val list = u.getQueryParameters("data")
            checksumQuery = list.last()
        } else if (q.contains("params")) {
            val list = u.getQueryParameters("params")
            checksumQuery = list.last()
        }

        val checksum = createChecksum(checksumFile, checksumQuery, key)

        // createChecksum returns null only when hashing fails, and in that case the URL is
        // returned without a checksum.
        if (!TextUtils.isEmpty(checksum)) {
            url = u.buildUpon().appendQueryParameter("checksum", checksum).toString()
        }
    }

    return url
}

/**
 * Strings starting with "http" pass through unchanged. Other strings are appended, as
 * already-encoded paths, to the media base URL; the result is null when that base is null.
 */
fun String.buildImageUrl() = if (this.startsWith("http"))
        this
    else
        DataVault.mediaBaseUrl
            ?.let(Uri::parse)?.buildUpon()
            ?.appendEncodedPath(this)?.toString()

fun String.insertAuth(name: String?, pass: String?): String {
    var s = this
    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pass)) {
        val idx = s.indexOf("://").takeIf { it > 0 }?.let { it + 3 } ?: return s
        val prefix = s.substring(0, idx)
        val postfix = s.substring(idx)

        s = prefix + name + ":" + pass + "@" + postfix
    }

    return s
}

/**
 * Works like buildImageUrl, but on DataVault.sDataBaseUri, and one leading slash is removed before
 * the path is appended.
 */
fun String.buildDataUrl() = if (this.startsWith("http"))
        this
    else
        DataVault.sDataBaseUri?.let {
            val v = if (this.startsWith("/")) this.substring(1) else this
            Uri.parse(it).buildUpon()
            .appendEncodedPath(v).toString()
        }

@Throws(MalformedURLException::class)
fun URL.appendChecksum(key: String = API_KEY): URL {
    val url = putDataUrlChecksum(this.toString(), key)
    return URL(url)
}

/**
 * Hashes key + path, plus the query when it is non-empty, as UTF-8 SHA-256 into 64 lowercase hex
 * characters, the same encoding as Helper.createSha256ForRequest. Returns null when the digest
 * cannot be computed.
 */
fun createChecksum(path: String, query: String?, key: String): String? {
    var source = key + path
    if (!TextUtils.isEmpty(query)) {
        source += query
    }

    try {
        val bytes = MessageDigest.getInstance("SHA-256")
                .digest(source.toByteArray(charset("UTF-8")))

        val builder = StringBuilder()
        for (b in bytes) {
            var hex = Integer.toHexString(0xff and b.toInt())
            if (hex.length == 1) {
                builder.append('0')
            }
            builder.append(hex)
        }
        return builder.toString()
    } catch (e: Throwable) {
        e.printStackTrace()
    }

    return null
}

/**
 * Null or empty URLs are ignored. FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity
 * start the viewer, and EXTRA_APPLICATION_ID tells the browser which app sent the link. When no
 * app can handle the link, the exception goes to Log.e and a short German toast is shown.
 */
fun openLinkExternal(ctx: Context, url: String?) {
    if (!TextUtils.isEmpty(url)) {
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            i.putExtra(Browser.EXTRA_APPLICATION_ID, ctx.packageName)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            ctx.startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Log.e(ctx, e)

            Toast.makeText(
                ctx,
                "Es konnte keine passende App gefunden werden.",
                Toast.LENGTH_SHORT
            ).show()
        }

    }
}

/**
 * Chooses the tile text from the seconds until start and end, checked in order. At 30 minutes or
 * more before start it shows the start time; below that it shows "In N Min." rounded up. After the
 * end it shows that the broadcast is over. While live it shows "Jetzt" for the first 3 minutes,
 * "Seit N Min." up to 16 minutes, then hours and minutes while more than an hour remains, then
 * minutes rounded up. The accent color marks the imminent and live states.
 */
internal fun updateTimeStringTile(asset: BroadcastAsset, view: TextView) {
    try {
        var startsIn = 0L
        // run is inline, so each return inside it leaves updateTimeStringTile itself and skips the
        // fallback at the end.
        run {
            val cal = Helper.getCalendarInstance()
            cal.time = asset.startDate!!
            startsIn = (cal.timeInMillis - System.currentTimeMillis()) / 1000L

            if (startsIn >= 30 * 60L) {
                view.text = asset.startTimeFmt
                view.setTextColor(ResourcesCompat.getColor(view.resources, R.color.textColorPrimary, null))
                return
            }

            if (startsIn >= 0L) {
                // With 89 s to go the text reads "In 2 Min.", because 89 / 60 + 1 = 2.
                view.text = "In ${startsIn / 60 + 1L} Min."
                view.setTextColor(ResourcesCompat.getColor(view.resources, R.color.colorAccent, null))
                return
            }
        }

        var endsIn = 0L
        run {
            val cal = Helper.getCalendarInstance()
            cal.time = asset.endDate!!
            endsIn = (cal.timeInMillis - System.currentTimeMillis()) / 1000L

            if (endsIn < 0L) {
                view.text = "Sendung vorbei"
                view.setTextColor(ResourcesCompat.getColor(view.resources, R.color.textColorPrimary, null))
                return
            }

            view.setTextColor(ResourcesCompat.getColor(view.resources, R.color.colorAccent, null))
            if (startsIn > -3 * 60L) {
                view.text = "⬤ Jetzt"
                return
            }

            if (startsIn > -16 * 60L) {
                // startsIn is negative here, so -600 s shows "Seit 10 Min.".
                view.text = "⬤ Seit ${(-startsIn) / 60} Min."
                return
            }

            if (endsIn > 60 * 60L) {
                // endsIn 5430 s gives 1 Std. and 30 Min., because 5430 / 3600 = 1 and 5430 / 60 %
                // 60 = 30.
                view.text = "⬤ Noch ${endsIn / (60 * 60)} Std. und ${(endsIn / 60) % 60} Min."
                return
            }

            // An endsIn of exactly 0 matches no branch and falls through to the start-time
            // fallback.
            if (endsIn > 0L) {
                view.text = "⬤ Noch ${endsIn / 60 + 1L} Min."
                return
            }
        }
    } catch (t: Throwable) {
        // A null startDate or endDate throws at !! and ends up here, so the tile shows the start
        // time in the primary color.
        t.printStackTrace()
    }

    view.setTextColor(ResourcesCompat.getColor(view.resources, R.color.textColorPrimary, null))
    view.text = asset.startTimeFmt
}
