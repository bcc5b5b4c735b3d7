// Stand-in for Velocity's API (not served by any reachable registry): only what RenroFen uses.
package com.velocitypowered.api.event.proxy;

/** Fired once the proxy has loaded its plug-ins. */
public final class ProxyInitializeEvent {
}
