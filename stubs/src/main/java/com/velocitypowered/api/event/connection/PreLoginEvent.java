// Stand-in for Velocity's API (not served by any reachable registry): only what RenroFen uses.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.InboundConnection;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/** Fired before a player logs in; a denied result refuses the connection with its reason. */
public final class PreLoginEvent {

    private final InboundConnection connection;
    private final String username;
    private PreLoginComponentResult result = PreLoginComponentResult.allowed();

    public PreLoginEvent(InboundConnection connection, String username) {
        this.connection = connection;
        this.username = username;
    }

    public InboundConnection getConnection() { return connection; }
    public String getUsername() { return username; }
    public PreLoginComponentResult getResult() { return result; }
    public void setResult(PreLoginComponentResult result) { this.result = result; }

    public static final class PreLoginComponentResult {
        private final Component reason;

        private PreLoginComponentResult(Component reason) { this.reason = reason; }

        public static PreLoginComponentResult allowed() { return new PreLoginComponentResult(null); }
        public static PreLoginComponentResult denied(Component reason) { return new PreLoginComponentResult(reason); }

        public Optional<Component> getReasonComponent() { return Optional.ofNullable(reason); }
    }
}
