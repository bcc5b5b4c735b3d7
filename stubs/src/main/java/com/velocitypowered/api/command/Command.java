// Stand-in for Velocity's API (not served by any reachable registry): only what RenroFen uses.
package com.velocitypowered.api.command;

/** A command that can be registered with the CommandManager. */
public interface Command {
}
