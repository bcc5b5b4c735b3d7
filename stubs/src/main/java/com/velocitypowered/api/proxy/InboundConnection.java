// Stand-in for Velocity's API (not served by any reachable registry): only what RenroFen uses.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;

public interface InboundConnection {
    InetSocketAddress getRemoteAddress();
}
