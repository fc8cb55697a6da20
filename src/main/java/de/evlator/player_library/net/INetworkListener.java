/*
 * Callbacks for when the network goes down and comes back up.
 */
package de.evlator.player_library.net;

public interface INetworkListener {
    void onNetworkDown();

    void onNetworkUp();
}
