/*
 * Checks that updateTimeStringTile sets a tile's label text and colour according to where now
 * falls against a broadcast's availability window: before, around and after its start, while
 * running, and after its end.
 */
package de.evlator.wse.utils

import androidx.core.content.res.ResourcesCompat
import de.evlator.widget.TextView
import de.evlator.wse.data.BroadcastAsset
import de.lorvanix.wsesportapp.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TimeLabelTest {
    private val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** A broadcast from [startSec] to [endSec] seconds from now. */
    private fun asset(startSec: Int, endSec: Int) = BroadcastAsset.fromJson(JSONObject().put("assetId", "t")
        .put("availabilityStartTime", utc.format(System.currentTimeMillis() + startSec * 1000L))
        .put("availabilityEndTime", utc.format(System.currentTimeMillis() + endSec * 1000L)))!!

    @Test
    fun tileLabelFollowsStartAndEndOfTheBroadcast() {
        val view = TextView(RuntimeEnvironment.getApplication())
        val accent = ResourcesCompat.getColor(view.resources, R.color.colorAccent, null)
        val plain = ResourcesCompat.getColor(view.resources, R.color.textColorPrimary, null)
        // Starts two hours ahead; held in a val because its expected label is its own
        // startTimeFmt.
        val later = asset(2 * 3600, 4 * 3600)
        // Offsets are seconds from now: -3600 and 5430 give a broadcast running for an hour with
        // 90.5 minutes left, expected as "⬤ Noch 1 Std. und 30 Min."; -7200 and -300 ended five
        // minutes ago.
        for ((asset, text, color) in listOf(
            Triple(later, later.startTimeFmt, plain),
            Triple(asset(9 * 60 + 30, 3600), "In 10 Min.", accent),
            Triple(asset(-60, 3600), "⬤ Jetzt", accent),
            Triple(asset(-(10 * 60 + 30), 3600), "⬤ Seit 10 Min.", accent),
            Triple(asset(-3600, 90 * 60 + 30), "⬤ Noch 1 Std. und 30 Min.", accent),
            Triple(asset(-3600, 19 * 60 + 30), "⬤ Noch 20 Min.", accent),
            Triple(asset(-7200, -300), "Sendung vorbei", plain))) {
            // One view serves every case, so each case also checks that the call replaces the
            // previous case's text and colour, as in the last case, which goes from accent back to
            // plain.
            updateTimeStringTile(asset, view)
            assertEquals(text, view.text.toString())
            assertEquals(color, view.currentTextColor)
        }
    }
}
