// Stand-in for Velocity's API (not served by any reachable registry): only what RenroFen uses.
package com.velocitypowered.api.command;

import java.util.List;

/** A command that gets its arguments split on spaces. */
public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) { return List.of(); }

    default boolean hasPermission(Invocation invocation) { return true; }

    interface Invocation {
        CommandSource source();
        String[] arguments();
    }
}
