// Stand-in for Velocity's API (not served by any reachable registry): only what RenroFen uses.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;

import java.util.Collection;

public interface ProxyServer {
    EventManager getEventManager();
    CommandManager getCommandManager();
    Collection<Player> getAllPlayers();
}
