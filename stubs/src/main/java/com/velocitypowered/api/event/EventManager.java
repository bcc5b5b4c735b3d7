// Stand-in for Velocity's API (not served by any reachable registry): only what RenroFen uses.
package com.velocitypowered.api.event;

public interface EventManager {
    void register(Object plugin, Object listener);
}
