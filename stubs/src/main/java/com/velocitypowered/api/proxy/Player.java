// Stand-in for Velocity's API (not served by any reachable registry): only what RenroFen uses.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import net.kyori.adventure.text.Component;

/** A player connected to the proxy. */
public interface Player extends CommandSource, InboundConnection {
    String getUsername();
    void disconnect(Component reason);
}
