/*
 * Callback that receives an integer connection status from NetworkTracker.
 */
package de.evlator.net

interface OnNetworkChangeListener {
    fun onNetworkChanged(connectionStatus: Int)
}
