package de.evlator.wse.app

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.evlator.player_library.widget.PlayerWidget
import de.evlator.wse.AppDriver
import de.evlator.wse.data.DataVault
import de.lorvanix.wsesportapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoPromotionTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    @Test
    fun tapPlaysTheVideoPromotionSecondTapPausesScrollingAwayReleasesAndKeepsThePosition() {
        // Robolectric has no H.264 decoder: the host's stand-in one, which hands the samples through
        val avc = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel4 }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                .setProfileLevels(arrayOf(avc)).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        ShadowMediaCodec.addDecoder("stand-in.avc", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output -> output.put(input) })

        val home = app.startToCore().findViewById<ViewGroup>(R.id.main).getChildAt(0) as RecyclerView
        val slider = home.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.recycler_view)
        val video = DataVault.promotions.indexOfFirst { it.type == "video" }
        slider.scrollToPosition(video)
        app.pump(300)
        val holder = slider.findViewHolderForAdapterPosition(video)!!
        val player = holder.javaClass.getDeclaredField("playerInstance").apply { isAccessible = true }.get(holder) as PlayerWidget
        val poster = holder.itemView.findViewById<View>(R.id.image)
        val playPause = holder.itemView.findViewById<View>(R.id.ic_play_pause)
        val tap = { holder.itemView.findViewById<View>(R.id.glass_plane).performClick() }

        tap()
        assertTrue(app.waitFor(10_000) { player.duration == 2000L && player.currentPosition > 0 })
        assertTrue(player.isPlaying)
        assertEquals(View.GONE, poster.visibility)
        assertEquals(View.GONE, playPause.visibility)
        assertNull(ShadowToast.getTextOfLatestToast())

        tap()
        app.pump(300)
        val pausedAt = player.currentPosition
        assertFalse(player.isPlaying)
        assertEquals(View.VISIBLE, playPause.visibility)

        slider.scrollToPosition(0)
        app.pump(300)
        assertEquals(-1L, player.duration)
        assertEquals(pausedAt, player.currentPosition)

        slider.scrollToPosition(video)
        app.pump(300)
        tap()
        assertTrue(app.waitFor(10_000) { player.currentPosition > pausedAt })
        // the one player layout in the promotion's container
        val container = holder.itemView.findViewById<ViewGroup>(R.id.media_container)
        assertEquals(1, container.childCount)
        assertEquals(de.evlator.player_library.R.id.pit_root_layout, container.getChildAt(0).id)

        // the slider's holders are recycled and bound again: the poster shows until the video plays again
        slider.adapter!!.notifyDataSetChanged()
        app.pump(300)
        assertEquals(View.VISIBLE, slider.findViewHolderForAdapterPosition(video)!!.itemView.findViewById<View>(R.id.image).visibility)
    }
}
