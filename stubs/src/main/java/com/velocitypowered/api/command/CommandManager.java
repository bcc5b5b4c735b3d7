// Stand-in for Velocity's API (not served by any reachable registry): only what RenroFen uses.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);
    void register(CommandMeta meta, Command command);
}
