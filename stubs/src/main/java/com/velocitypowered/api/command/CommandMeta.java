// Stand-in for Velocity's API (not served by any reachable registry): only what RenroFen uses.
package com.velocitypowered.api.command;

import java.util.Collection;

/** The aliases of a command and the plug-in that owns it. */
public interface CommandMeta {
    Collection<String> getAliases();

    interface Builder {
        Builder plugin(Object plugin);
        CommandMeta build();
    }
}
