/*
 * Opens broadcast details from the first themed row of the home screen and checks the detail list:
 * header image, title block, watch button, subtitle, description, ad and more broadcasts. Links
 * leaving the app are read from AppDriver.externalIntents after a click. The provider popup is
 * read through reflection from FragmentDetail's private popupWindow field. The same fragment must
 * then show another broadcast when a more-broadcasts tile is tapped. Every holder is fetched by
 * scrolling to its position and pumping the app first.
 */
package de.evlator.wse.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.evlator.wse.AppDriver
import de.evlator.wse.data.BroadcastAsset
import de.evlator.wse.data.DataVault
import de.evlator.wse.model.adapter.HomeRecyclerAdapter
import de.lorvanix.wsesportapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    /**
     * Binds the server port when the test instance is created; stop releases it.
     */
    private val app = AppDriver()
    private lateinit var core: ActivityCore

    @After
    fun stop() = app.stop()

    @Test
    fun broadcastTileOpensDetailWithWatchButtonAdAndMoreBroadcasts() {
        core = app.startToCore()
        // The broadcasts of the first available row; both broadcasts tested are picked from it.
        val row = DataVault.getFilteredAssetsForRow(DataVault.getAvailableRowIds()[0])

        // a broadcast with a web link, its channel shown by logo: the button opens the link
        val tennis = row.first { it.sourceId == "src-2" && it.mediaContentUrl != null }
        var detail = openFromHome(tennis)
        assertEquals(tennis.title, core.findViewById<TextView>(R.id.navigation_bar_title).text.toString())
        assertTrue(core.findViewById<View>(R.id.nav_id_home).isSelected)
        // Seven items in adapter order, with view type 7 at position 3, between types 3 and 4.
        assertEquals(listOf(1, 2, 3, 7, 4, 5, 6), (0 until detail.adapter!!.itemCount).map { detail.adapter!!.getItemViewType(it) })
        // Waits up to 5 s for the header image to load wider than 100 px.
        assertTrue(app.waitFor(5_000) { (holderAt(detail, 0).findViewById<ImageView>(R.id.image).drawable?.intrinsicWidth ?: 0) > 100 })
        val title = holderAt(detail, 1)
        assertEquals(tennis.title, title.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("${tennis.startTimeFmtDetail} bis ca. ${tennis.endTimeFmt}", title.findViewById<TextView>(R.id.date_time).text.toString())
        // src-2 has a channel logo, so the logo view is visible.
        assertEquals(View.VISIBLE, title.findViewById<View>(R.id.channel_image).visibility)
        assertEquals(tennis.competitionStringSortOf, title.findViewById<TextView>(R.id.subTitle).text.toString())
        val web = holderAt(detail, 2).findViewById<TextView>(R.id.text)
        // The button names the channel, and its click opens mediaContentUrl outside the app.
        assertEquals("bei Sportkanal Zwei ansehen", web.text.toString())
        assertEquals(tennis.mediaContentUrl, linkOf(web))
        assertEquals(tennis.subTitle, holderAt(detail, 3).findViewById<TextView>(R.id.subTitle).text.toString())
        assertEquals(tennis.description, holderAt(detail, 4).findViewById<TextView>(R.id.text).text.toString())
        // The ad at position 5 opens the click URL of ad slider 0.
        assertEquals(DataVault.getAdSliderForAdPos(0)!!.clickUrl, linkOf(holderAt(detail, 5)))
        val more = holderAt(detail, 6).findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(DataVault.getMoreBroadcastsFor(tennis).size, more.adapter!!.itemCount)
        // More broadcasts share a sport type with the shown one and never include it.
        assertTrue(DataVault.getMoreBroadcastsFor(tennis).all { it.hasMatchingSportTypeWatchMiId(tennis) && it.id != tennis.id })
        // the tiles' holders recycled and bound again still show their channels' logos
        val logos = { (0 until more.childCount).map { more.getChildAt(it).findViewById<ImageView>(R.id.channel_image) }.filter { it.visibility == View.VISIBLE } }
        assertTrue(logos().isNotEmpty() && app.waitFor(5_000) { logos().all { it.drawable != null } })
        // Rebinding every tile must load the logos again.
        more.adapter!!.notifyDataSetChanged()
        app.pump(300)
        assertTrue(logos().isNotEmpty() && app.waitFor(5_000) { logos().all { it.drawable != null } })

        // back to home; a broadcast whose channel has no logo and whose links are stream providers
        core.onBackPressed()
        assertTrue(app.waitFor { top() is FragmentHome })
        // A src-3 broadcast with at least two stream providers; its channel has no logo.
        val football = row.first { it.sourceId == "src-3" && it.streamProvider.size > 1 }
        detail = openFromHome(football)
        // With no logo, the channel name follows the time after a bullet.
        assertEquals("${football.startTimeFmtDetail} bis ca. ${football.endTimeFmt} \u2022 Regio Sport", holderAt(detail, 1).findViewById<TextView>(R.id.date_time).text.toString())
        val button = holderAt(detail, 2).findViewById<TextView>(R.id.text)
        assertEquals("bei Regio Sport ansehen", button.text.toString())

        // the popup lists the providers; back closes it first, then the screen
        button.performClick()
        app.pump(200)
        // The popup is non-null only after the button click has created it.
        var popup = popup()!!
        assertTrue(popup.isShowing)
        assertEquals(button.text.toString(), popup.contentView.findViewById<TextView>(R.id.header).text.toString())
        // Provider rows are the container children tagged with their URL string; other children
        // have no String tag.
        val items = popup.contentView.findViewById<ViewGroup>(R.id.container).let { c -> (0 until c.childCount).map { c.getChildAt(it) }.filter { it.tag is String } }
        assertEquals(football.streamProvider.map { it.url }, items.map { it.tag })
        assertEquals(football.streamProvider.map { it.name }, items.map { it.findViewById<TextView>(R.id.text).text.toString() })
        // Back closes the popup first and leaves the detail on top.
        core.onBackPressed()
        app.pump(200)
        assertFalse(popup.isShowing)
        assertTrue(top() is FragmentDetail)

        button.performClick()
        app.pump(200)
        popup = popup()!!
        // Container child 3 is the second provider's row. Clicking it opens that provider's URL
        // and dismisses the popup.
        assertEquals(football.streamProvider[1].url, linkOf(popup.contentView.findViewById<ViewGroup>(R.id.container).getChildAt(3)))
        assertFalse(popup.isShowing)

        // a tile of "more broadcasts" shows its broadcast in the same screen
        val fragment = top() as FragmentDetail
        val next = DataVault.getMoreBroadcastsFor(football)[0]
        // The detail's last item holds the more list, and its first tile is tapped.
        holderAt(holderAt(detail, detail.adapter!!.itemCount - 1).findViewById(R.id.recycler_view), 0).performClick()
        app.pump(300)
        // The same fragment stays on top and shows the next broadcast.
        assertSame(fragment, top())
        assertEquals(next.id, fragment.asset!!.id)
        assertEquals(next.title, holderAt(detail, 1).findViewById<TextView>(R.id.title).text.toString())
    }

    /** Clicks [view] and returns the link the app opened outside. */
    private fun linkOf(view: View): String? {
        view.performClick()
        app.pump(200)
        // The data of the newest external intent, or null if none has been started.
        return app.externalIntents.lastOrNull()?.dataString
    }

    private fun top() = core.supportFragmentManager.findFragmentById(R.id.main)

    /**
     * Reads FragmentDetail's private popupWindow field from the fragment on top.
     */
    private fun popup() = FragmentDetail::class.java.getDeclaredField("popupWindow").apply { isAccessible = true }.get(top()) as PopupWindow?

    /** Clicks the home tile of [asset] in the first row and returns the detail list once it shows. */
    private fun openFromHome(asset: BroadcastAsset): RecyclerView {
        // The home list is the first child of R.id.main.
        val home = core.findViewById<ViewGroup>(R.id.main).getChildAt(0) as RecyclerView
        // Scans home items in order, binding each one, until the first ViewHolderTheme is found.
        val theme = (0 until home.adapter!!.itemCount).firstNotNullOf { (home.let { h -> h.scrollToPosition(it); app.pump(150); h.findViewHolderForAdapterPosition(it) }) as? HomeRecyclerAdapter.ViewHolderTheme }
        val tiles = theme.itemView.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until tiles.adapter!!.itemCount).asSequence().map { holderAt(tiles, it) }.first { it.findViewById<TextView>(R.id.title)?.text?.toString() == asset.title }.performClick()
        assertTrue(app.waitFor { top() is FragmentDetail })
        app.pump(500)
        // The detail must show the broadcast whose tile was clicked.
        val shown = (top() as FragmentDetail).asset!!
        assertEquals(asset.id, shown.id)
        return top()!!.requireView().findViewById(R.id.recycler_view)
    }

    /**
     * Returns the item view, not the holder, after scrolling to the item and binding it.
     */
    private fun holderAt(list: RecyclerView, pos: Int): View {
        list.scrollToPosition(pos)
        app.pump(150)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }
}
