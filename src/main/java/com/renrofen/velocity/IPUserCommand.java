/*
 * Manages a list of player names that may bypass the checks, using the database manager's
 * in-memory set. execute tests the "renrofen.user" permission, then dispatches on the first
 * argument to add, remove, list or check a name, with each reply built from message keys. suggest
 * offers tab completions from the same stored names or from online players. hasPermission repeats
 * the permission test.
 */
package com.renrofen.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

public class IPUserCommand implements SimpleCommand {
    private final RenroFenVelocity plugin;

    public IPUserCommand(RenroFenVelocity plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(SimpleCommand.Invocation invocation) {
        final CommandSource source = invocation.source();
        String[] args = invocation.arguments();
        final VelocityMessages messages = plugin.getMessages();
        VelocityDatabaseManager db = plugin.getDatabaseManager();
        // Tested here as well as in hasPermission, so execute on its own also refuses sources
        // without the permission.
        if (!plugin.getLuckPerms().has(source, "renrofen.user")) {
            source.sendMessage(messages.get("general.no-permission"));
            return;
        }
        if (args.length == 0) {
            source.sendMessage(Component.text("\u00a7eUsage: /vpnuser <add|remove|list|check> [player]"));
            return;
        }
        String yes = "\u00a7aYes";
        String no = "\u00a7cNo";
        switch (args[0].toLowerCase()) {
            case "add":
                // A missing player argument ends the command with no reply, unlike the no-argument
                // case, which prints usage.
                if (args.length < 2) {
                    return;
                }
                // addBypassPlayer returns false when the lowercased name is already stored, which
                // picks the already-bypassed message instead of added.
                source.sendMessage(db.addBypassPlayer(args[1])
                        ? messages.get("vpnuser.added", "player", args[1])
                        : messages.get("vpnuser.already-bypassed", "player", args[1]));
                break;
            case "remove":
                if (args.length < 2) {
                    return;
                }
                source.sendMessage(db.removeBypassPlayer(args[1])
                        ? messages.get("vpnuser.removed", "player", args[1])
                        : messages.get("vpnuser.not-found", "player", args[1]));
                break;
            case "list":
                // Entries come from a HashSet of lowercased names, so the list prints in no fixed
                // order and not in the casing used when they were added.
                if (db.getBypassPlayers().isEmpty()) {
                    source.sendMessage(messages.get("vpnuser.list-empty"));
                    break;
                }
                source.sendMessage(messages.get("vpnuser.list-header", "count",
                        String.valueOf(db.getBypassPlayers().size())));
                db.getBypassPlayers()
                        .forEach(name -> source.sendMessage(messages.get("vpnuser.list-entry", "player", name)));
                break;
            case "check":
                if (args.length < 2) {
                    return;
                }
                source.sendMessage(messages.get("vpnuser.check-header", "player", args[1]));
                // The lookup lowercases the name, so "Steve" and "steve" give the same Yes or No.
                source.sendMessage(messages.get("vpnuser.check-bypass", "value",
                        db.isBypassPlayer(args[1]) ? yes : no));
                break;
            default:
                source.sendMessage(Component.text("\u00a7eUsage: /vpnuser <add|remove|list|check> [player]"));
                break;
        }
    }

    @Override
    public List<String> suggest(SimpleCommand.Invocation invocation) {
        String[] args = invocation.arguments();
        // With zero or one argument, all four subcommands are returned unfiltered by any partial
        // text.
        if (args.length <= 1) {
            return List.of("add", "remove", "list", "check");
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("check"))) {
            // Copied into a new list, so the completions are the stored names as they are now, all
            // lowercase.
            return new ArrayList<>(plugin.getDatabaseManager().getBypassPlayers());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("add")) {
            return plugin.getServer().getAllPlayers().stream().map(Player::getUsername)
                    .collect(Collectors.toList());
        }
        return List.of();
    }

    @Override
    public boolean hasPermission(SimpleCommand.Invocation invocation) {
        return plugin.getLuckPerms().has(invocation.source(), "renrofen.user");
    }
}
