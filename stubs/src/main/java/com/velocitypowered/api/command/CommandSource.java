// Stand-in for Velocity's API (not served by any reachable registry): only what RenroFen uses.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/** The console or a player that runs a command. */
public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
