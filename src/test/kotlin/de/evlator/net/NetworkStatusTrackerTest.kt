package de.evlator.net

import android.net.ConnectivityManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NetworkStatusTrackerTest {

    @Test
    fun followsConnectivityWhileListenersAreRegistered() {
        val context = RuntimeEnvironment.getApplication()
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(connectivityManager)
        assertEquals(NetworkStatusTracker.CONNECTED, NetworkStatusTracker.connectionStatus(context))

        val statuses = mutableListOf<Int>()
        val listener = object : NetworkStatusTracker.OnNetworkConnectionStatusChangeListener {
            override fun onNetworkConnectionStatusChanged(connectionStatus: Int) { statuses += connectionStatus }
        }
        NetworkStatusTracker.registerOnNetworkChangeListener(context, listener)
        assertEquals(1, shadow.networkCallbacks.size)

        // The default network goes away: the callback reports it lost.
        val network = connectivityManager.activeNetwork!!
        shadow.setActiveNetworkInfo(null)
        shadow.networkCallbacks.forEach { it.onLost(network) }
        assertEquals(NetworkStatusTracker.NOT_CONNECTED, NetworkStatusTracker.connectionStatus())

        // The last listener leaving is told UNKNOWN; the callbacks go once the main looper handles message 0.
        NetworkStatusTracker.unregisterOnNetworkChangeListener(listener)
        assertEquals(listOf(NetworkStatusTracker.CONNECTED, NetworkStatusTracker.NOT_CONNECTED, NetworkStatusTracker.UNKNOWN), statuses)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadow.networkCallbacks.isEmpty())
        assertEquals(NetworkStatusTracker.UNKNOWN, NetworkStatusTracker.connectionStatus(context, registeredOnly = true))
    }

    @Test
    fun networkTrackerReleasesItsCallbackWhenTheLastListenerLeaves() {
        val context = RuntimeEnvironment.getApplication()
        val shadow = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val listener = object : OnNetworkChangeListener {
            override fun onNetworkChanged(connectionStatus: Int) {}
        }
        repeat(2) {
            NetworkTracker.addOnNetworkChangeListener(context, listener)
            assertEquals(1, shadow.networkCallbacks.size)
            NetworkTracker.removeOnNetworkChangeListener(context, listener)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shadow.networkCallbacks.isEmpty())
        }
    }

    @Test
    fun checksIp6AddressBlocks() {
        assertTrue("1:2:3:4:5:6:7:8".isIP6Address())
        assertTrue("2001:db8::1".isIP6Address())
        assertFalse("1:2:3".isIP6Address())
    }
}
